/*
 * An immutable event carrying whether the schedule switched tracking on or off; decryptString
 * returns its argument unchanged.
 */
package com.dorbefen.locationmanager.scheduler;

/**
 * Posted when the schedule turns tracking on or off.
 */
public class ScheduleEvent {
    private boolean enabled;

    public ScheduleEvent(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    // Stands in for a string decoder that no file holds: it returns its argument unchanged.
    static String decryptString(String s) {
        return s;
    }
}
