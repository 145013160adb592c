/*
 * Stand-in for Google Play services' fused location (not served by any registry here): updates
 * are handed on to Android's own LocationManager, GPS provider.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> listeners = new HashMap<>();

        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener handOn = listener::onLocationChanged;
            // Updates come only from the GPS provider on the main looper, and the priority is not
            // applied, while the fused provider chooses its sources by priority.
            manager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(),
                    request.getSmallestDisplacement(), handOn, Looper.getMainLooper());
            listeners.put(listener, handOn);
        }

        public synchronized void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            android.location.LocationListener handOn = listeners.remove(listener);
            if (handOn != null) {
                manager(client).removeUpdates(handOn);
            }
        }

        private static LocationManager manager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
