/*
 * Provides a static method a that returns its argument unchanged.
 */
package com.dorbefen.locationmanager.http;

// Stands in for a string decoder that no file holds: it returns its argument unchanged.
class d {
    static String a(String s) {
        return s;
    }
}
