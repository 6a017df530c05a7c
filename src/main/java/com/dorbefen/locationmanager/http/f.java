/*
 * Provides a static method onResponse that returns its argument unchanged.
 */
package com.dorbefen.locationmanager.http;

// Stands in for a string decoder that no file holds: it returns its argument unchanged.
class f {
    static String onResponse(String s) {
        return s;
    }
}
