/*
 * Reads a geofence definition from a JSON config, registers it through the geolocation's geofence
 * manager and reports the outcome through the callback. On success the callback receives the
 * identifier. A missing required field throws JSONException, and registration can throw
 * IllegalArgumentException; either one ends in callback.error with the exception message.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

class AddGeofenceTask implements Runnable {
    final BackgroundGeolocation geolocation;

    private JSONObject params;
    private TSCallback callback;
    public AddGeofenceTask(BackgroundGeolocation aGeolocation, JSONObject aConfig, TSCallback aCallback) {
        geolocation = aGeolocation;
        params = aConfig;
        callback = aCallback;
    }
    @Override
    public void run() {
        try {
            // These four reads are required. A missing or mistyped value jumps to the outer catch
            // before anything is registered.
            String identifier = params.getString(Keys.run(InsertLocationWithCallbackTask.decryptString("")));
            // The radius is read as a long, so a JSON value such as 50.7 is cut to 50 before it
            // widens to float.
            float radius = params.getLong(Keys.run(InsertLocationWithCallbackTask.decryptString("")));
            double lat = params.getDouble(Keys.run(InsertLocationWithCallbackTask.decryptString("")));
            double lng = params.getDouble(Keys.run(InsertLocationWithCallbackTask.decryptString("")));

            // Optional fields fall back to a delay of 0 and false for each notify flag when their
            // key is absent.
            int loiteringDelay               = (params.has(Keys.run(InsertLocationWithCallbackTask.decryptString("")))) ? params.getInt(Keys.run(InsertLocationWithCallbackTask.decryptString(""))) : 0;
            boolean notifyOnEntry            = (params.has(Keys.run(InsertLocationWithCallbackTask.decryptString("")))) ? params.getBoolean(Keys.run(InsertLocationWithCallbackTask.decryptString(""))) : false;
            boolean notifyOnExit             = (params.has(Keys.run(InsertLocationWithCallbackTask.decryptString("")))) ? params.getBoolean(Keys.run(InsertLocationWithCallbackTask.decryptString(""))) : false;
            boolean notifyOnDwell = false;

            // The dwell flag is read only when its key exists, and only inside that branch can the
            // nested lookup overwrite the loiteringDelay read above.
            if (params.has(Keys.run(InsertLocationWithCallbackTask.decryptString("")))) {
                notifyOnDwell = params.getBoolean(Keys.run(InsertLocationWithCallbackTask.decryptString("")));
                if (params.has(Keys.run(InsertLocationWithCallbackTask.decryptString("")))) {
                    loiteringDelay = params.getInt(Keys.run(InsertLocationWithCallbackTask.decryptString("")));
                }
            }

            try {
                geolocation.geofenceManager.addGeofenceAndRegister(identifier, radius, lat, lng, notifyOnEntry, notifyOnExit, notifyOnDwell, loiteringDelay);
                callback.success(identifier);
            } catch (IllegalArgumentException e) {
                // A rejected geofence is logged and returned as an error, so success is never
                // reported for it.
                TSLog.e(Keys.run(InsertLocationWithCallbackTask.decryptString("")));
                e.printStackTrace();
                callback.error(e.getMessage());
            }
        } catch (JSONException e) {
            e.printStackTrace();
            callback.error(e.getMessage());
        }
    }
}
