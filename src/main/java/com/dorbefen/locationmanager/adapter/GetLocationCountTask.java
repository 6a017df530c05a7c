/*
 * Reports the location DAO's record count for the geolocation's context as the callback's success
 * value. This task never calls error.
 */
package com.dorbefen.locationmanager.adapter;

class GetLocationCountTask implements Runnable {
    final BackgroundGeolocation geolocation;
    private TSCallback callback;
    public GetLocationCountTask(BackgroundGeolocation aGeolocation, TSCallback aCallback) {
        geolocation = aGeolocation;
        callback = aCallback;
    }
    @Override
    public void run() {
        callback.success(BackgroundGeolocation.getLocationDAO(geolocation.context).count());
    }
}
