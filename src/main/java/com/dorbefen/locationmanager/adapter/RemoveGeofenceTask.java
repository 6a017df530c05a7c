/*
 * Removes geofences through the facade's GeofenceManager and reports to the callback. The
 * two-argument constructor leaves identifier null, which run treats as removing all of them. Like
 * the other tasks, it runs on the facade's executor thread.
 */
package com.dorbefen.locationmanager.adapter;

class RemoveGeofenceTask implements Runnable {
    private TSCallback callback;
    private String identifier;

    final BackgroundGeolocation geolocation;

    public RemoveGeofenceTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    public RemoveGeofenceTask(BackgroundGeolocation geolocation, String identifier, TSCallback callback) {
        this.geolocation = geolocation;
        this.identifier = identifier;
        this.callback = callback;
    }

    @Override
    public void run() {
        // With an identifier, remove that geofence; without one, remove them all.
        if (this.identifier != null) {
            if (geolocation.geofenceManager.removeGeofence(this.identifier)) {
                callback.success(this.identifier);
            } else {
                // Reached when the manager reports that it did not remove the geofence; the error
                // message contains the identifier.
                callback.error(c.run(l.run("")) + this.identifier + c.run(l.run("")));
            }
        } else {
            geolocation.geofenceManager.clearGeofences();
            callback.success(true);
        }
    }
}
