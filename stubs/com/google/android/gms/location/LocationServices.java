// Stand-in for Google Play services' LocationServices: the API token and the geofencing API stand-in.
package com.google.android.gms.location;

public class LocationServices {
    /**
     * A plain Object here, not an Api as in Play services.
     */
    public static final Object API = new Object();
    public static final GeofencingApi GeofencingApi = new GeofencingApi();
}
