/*
 * Listens on whichever of the GPS and network providers are on and starts a timer. The first
 * event, whether a location from either provider or the timeout, goes through the synchronized
 * finish. finish cancels the timer, removes the listener and hands the location to the callback.
 * It also clears locationResult, so a later location or timer run is dropped. On timeout, the
 * newer of the two last known locations is delivered.
 */
package br.com.brivaro.utils;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Busca uma posicao pelo GPS ou pela rede: entrega a primeira recebida ou, passado o tempo
 * limite, a ultima conhecida (ou null).
 */
public class LocationRetriever {

	/**
	 * 20 seconds, in milliseconds, before the last known location is used instead.
	 */
	private static final long TIMEOUT = 20000;

	public interface LocationResult {
		void gotLocation(Location location);
	}

	private LocationManager locationManager;
	private LocationResult locationResult;
	private Timer timer;

	private final LocationListener listener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			finish(location);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	/**
	 * @return false quando nenhum provedor de localizacao esta ligado
	 */
	public boolean getLocation(Context context, LocationResult result) {
		locationResult = result;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		if (!gps && !network) {
			return false;
		}
		if (gps) {
			// A minimum time and distance of zero asks for every update; the first one ends the
			// search.
			locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener);
		}
		if (network) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listener);
		}
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				Location lastNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				// Example: a GPS location with time 1000 and a network one with time 1500 gives
				// the network one. With only one of them, that one is used, and with neither the
				// callback gets null.
				if (last == null || (lastNetwork != null && lastNetwork.getTime() > last.getTime())) {
					last = lastNetwork;
				}
				// This runs on the Timer's own thread, so on timeout the callback is called off
				// the UI thread.
				finish(last);
			}
		}, TIMEOUT);
		return true;
	}

	private synchronized void finish(Location location) {
		// Null means this search has already ended, either by a location or by the timeout.
		if (locationResult == null) {
			return;
		}
		timer.cancel();
		locationManager.removeUpdates(listener);
		LocationResult result = locationResult;
		// Cleared before the callback runs, so any later listener or timer call returns at the
		// check above.
		locationResult = null;
		result.gotLocation(location);
	}
}
