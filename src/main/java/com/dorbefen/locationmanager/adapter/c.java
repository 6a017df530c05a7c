/*
 * Provides a static run method that returns its argument unchanged.
 */
package com.dorbefen.locationmanager.adapter;

// Stands in for a string decoder that no file holds: it returns its argument unchanged.
class c {
    static String run(String s) {
        return s;
    }
}
