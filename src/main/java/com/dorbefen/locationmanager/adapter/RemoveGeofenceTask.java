package com.dorbefen.locationmanager.adapter;

class RemoveGeofenceTask implements Runnable {
    private TSCallback callback;
    private  String key;

    final BackgroundGeolocation geolocation;

    public RemoveGeofenceTask(BackgroundGeolocation geolocation, TSCallback callback) {
        this.geolocation = geolocation;
        this.callback = callback;
    }

    public RemoveGeofenceTask(BackgroundGeolocation geolocation, String key, TSCallback callback) {
        this.geolocation = geolocation;
        this.key = key;
        this.callback = callback;
    }

    @Override
    public void run() {
        // With a key, report whether it was handled; without one, handle all and report true.
        if (this.key != null) {
            if (geolocation.geofenceManager.removeGeofence(this.key)) {
                callback.success(this.key);
            } else {
                callback.error(c.run(l.run("")) + this.key + c.run(l.run("")));
            }
        } else {
            geolocation.geofenceManager.clearGeofences();
            callback.success(true);
        }
    }
}
