/*
 * IntentService handles the intents one at a time on a worker thread. Each intent is posted
 * unchanged on the default EventBus, so subscribers receive the Intent object itself.
 */
package com.dorbefen.locationmanager.geofence;

import android.app.IntentService;
import android.content.Intent;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the geofence PendingIntent and posts each intent on the EventBus.
 */
public class GeofenceService extends IntentService {
    public GeofenceService() {
        super(GeofenceService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        EventBus.getDefault().post(intent);
    }
}
