/*
 * Loads every upload record from the location DAO and returns their JSON payloads to the callback
 * as one JSONArray, in the order getAll gives them. An empty store yields an empty array.
 */
package com.dorbefen.locationmanager.adapter;

import java.util.List;

import org.json.JSONArray;

import com.dorbefen.locationmanager.model.UploadRecord;

class GetLocationsTask implements Runnable {
    private TSCallback callback;
    final BackgroundGeolocation geolocation;
    public GetLocationsTask(BackgroundGeolocation aGeolocation, TSCallback aCallback) {
        geolocation = aGeolocation;
        callback = aCallback;
    }
    @Override
    public void run() {
        List<UploadRecord> locations = BackgroundGeolocation.getLocationDAO(geolocation.context).getAll();
        JSONArray jsonLocations = new JSONArray();

        for (UploadRecord record : locations) {
            jsonLocations.put(record.json);
        }
        callback.success(jsonLocations);
    }
}
