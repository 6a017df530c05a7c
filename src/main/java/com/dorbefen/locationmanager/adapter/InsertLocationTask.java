/*
 * Stores one location JSON object, passing the configured maximum record count, without notifying
 * any caller. A successful insert triggers a sync when auto-sync is on; a failed insert only
 * writes a warning log that contains the location.
 */
package com.dorbefen.locationmanager.adapter;

import android.util.Log;

import com.dorbefen.locationmanager.settings.Settings;

import org.json.JSONObject;

class InsertLocationTask implements Runnable {
    final BackgroundGeolocation geolocation;

    private JSONObject location;
    public InsertLocationTask(BackgroundGeolocation aGeolocation, JSONObject aLocation) {
        geolocation = aGeolocation;
        location = aLocation;
    }
    @Override
    public void run() {
        boolean success = BackgroundGeolocation.getLocationDAO(geolocation.context).insertLocation(location, Settings.getMaxRecordsToPersist());
        if (success) {
            if (Settings.getAutoSync()) {
                geolocation.sync();
            }
        } else {
            Log.w(Keys.run(InsertLocationWithCallbackTask.decryptString("")), Keys.run(InsertLocationWithCallbackTask.decryptString("")) + location);
        }
    }

}
