/*
 * Tells geolocation.serviceManager that Play Services are ready. When run, it calls
 * onPlayServicesReady at once if the manager exists. Otherwise it registers itself on the default
 * EventBus and makes the call when a GooglePlayServicesConnectedEvent arrives.
 */
package com.dorbefen.locationmanager.adapter;

import com.dorbefen.locationmanager.event.GooglePlayServicesConnectedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class PlayServicesWaitTask implements Runnable {
    final BackgroundGeolocation geolocation;

    PlayServicesWaitTask(BackgroundGeolocation geolocation) {
        this.geolocation = geolocation;
    }

    @Subscribe
    public void onPlayServicesConnect(GooglePlayServicesConnectedEvent event) {
        EventBus bus = EventBus.getDefault();
        // Unregistering before the call makes the wait one-shot.
        if (bus.isRegistered(this)) {
            bus.unregister(this);
        }
        geolocation.serviceManager.onPlayServicesReady();
    }

    @Override
    public void run() {
        if (geolocation.serviceManager != null) {
            geolocation.serviceManager.onPlayServicesReady();
        } else {
            EventBus.getDefault().register(this);
        }
    }
}
