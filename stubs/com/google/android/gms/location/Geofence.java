// Stand-in for Google Play services' Geofence: a circular region with its id, transitions and timings.
package com.google.android.gms.location;

public class Geofence {
    public static final int GEOFENCE_TRANSITION_ENTER = 1;
    public static final int GEOFENCE_TRANSITION_EXIT = 2;
    public static final int GEOFENCE_TRANSITION_DWELL = 4;
    public static final long NEVER_EXPIRE = -1L;

    public static class Builder {
        private final Geofence geofence = new Geofence();

        public Builder setRequestId(String requestId) {
            geofence.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            geofence.latitude = latitude;
            geofence.longitude = longitude;
            geofence.radius = radius;
            return this;
        }

        public Builder setExpirationDuration(long expirationDuration) {
            geofence.expirationDuration = expirationDuration;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            geofence.transitionTypes = transitionTypes;
            return this;
        }

        public Builder setLoiteringDelay(int loiteringDelay) {
            geofence.loiteringDelay = loiteringDelay;
            return this;
        }

        /**
         * Returns the one instance unchecked; the Play services builder throws
         * IllegalArgumentException when id, region, transitions or expiration are unset.
         */
        public Geofence build() {
            return geofence;
        }
    }

    private String requestId;
    private double latitude;
    private double longitude;
    private float radius;
    private long expirationDuration;
    private int transitionTypes;
    private int loiteringDelay;

    public String getRequestId() {
        return requestId;
    }
}
