// Stand-in for Google Play services' GeofencingApi: it keeps the geofences registered for each
// PendingIntent, and a caller can read what is registered. Nothing here watches the device's position.
package com.google.android.gms.location;

import android.app.PendingIntent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeofencingApi {
    private final Map<PendingIntent, List<Geofence>> registered = new LinkedHashMap<PendingIntent, List<Geofence>>();

    public synchronized void addGeofences(GoogleApiClient client, GeofencingRequest request, PendingIntent pendingIntent) {
        List<Geofence> geofences = registered.get(pendingIntent);
        if (geofences == null) {
            geofences = new ArrayList<Geofence>();
            registered.put(pendingIntent, geofences);
        }
        // Appends duplicates of an id; Play services replaces a geofence whose request id is
        // already registered.
        geofences.addAll(request.getGeofences());
    }

    public synchronized void removeGeofences(GoogleApiClient client, PendingIntent pendingIntent) {
        registered.remove(pendingIntent);
    }

    public synchronized List<Geofence> getRegisteredGeofences() {
        List<Geofence> all = new ArrayList<Geofence>();
        for (List<Geofence> geofences : registered.values()) {
            all.addAll(geofences);
        }
        return all;
    }
}
