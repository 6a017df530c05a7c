/*
 * Deletes every record in the location DAO for the geolocation's context, then reports true to the
 * callback.
 */
package com.dorbefen.locationmanager.adapter;

class DestroyLocationsTask implements Runnable {
    TSCallback callback;
    final BackgroundGeolocation geolocation;
    public DestroyLocationsTask(BackgroundGeolocation aGeolocation, TSCallback aCallback) {
        geolocation = aGeolocation;
        callback = aCallback;
    }
    @Override
    public void run() {
        BackgroundGeolocation.getLocationDAO(geolocation.context).deleteAll();
        callback.success(true);
    }
}
