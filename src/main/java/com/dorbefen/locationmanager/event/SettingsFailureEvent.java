/*
 * Posted with a reason when tracking cannot start, for example when GPS is disabled.
 */
package com.dorbefen.locationmanager.event;

public class SettingsFailureEvent {
    public String reason;

    public SettingsFailureEvent(String reason) {
        this.reason = reason;
    }
}
