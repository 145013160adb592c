package br.com.brivaro.view.listener;

import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import br.com.brivaro.model.Evaluation;

import java.sql.SQLException;

/**
 * Takes a position from the network or GPS provider and, in end mode, saves the start and end
 * coordinates on the evaluation.
 */
public class GPSTracker extends Service implements LocationListener {
 
    private final Context mContext;
 
    /**
     * Zero distance and 1000 ms ask for updates about every second no matter how far the device
     * moves.
     */
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 0;
    // The minimum time between updates in milliseconds
    private static final long MIN_TIME_BW_UPDATES = 1000 * 1;
 
    // flag for GPS status
    boolean isGPSEnabled = false;
    // flag for network status
    boolean isNetworkEnabled = false;
    /**
     * The network provider is used only when it is enabled and there is an active, connected
     * network.
     */
    boolean isNetworkConnected = false;
    
    // flag for location availability
    boolean canGetLocation = false;
 
    Location location; // location
    Double latitude; // latitude
    Double longitude; // longitude
    private Evaluation evaluation;
    private boolean inicio;
    private int tempo=0;
    Double latitudeInicial; // latitude
    Double longitudeInicial; // longitude
    /**
     * Static, so the first fix recorded by any instance is kept for later instances in the process,
     * until an end tracker saves it as an evaluation's start.
     */
    static Location initialLocation;
    
    // Declaring a Location Manager
    protected LocationManager locationManager;
 
 
    public GPSTracker(Context context, Evaluation evaluation, boolean inicio) {
        this.mContext = context;
        this.evaluation=evaluation;
        this.inicio=inicio;
        getLocation();
    }
        
    public GPSTracker(Context context) {
        this.mContext = context;
        getLocation();
    }
    
    
    public Location getLocation() {
        try {
        	Log.d("LOCALIZACAO", "1");
            locationManager = (LocationManager) mContext
                    .getSystemService(LOCATION_SERVICE);
            
            // getting GPS status
            isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);
 
            // getting network status
            isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            
            //Se não tem internet, entendo
            ConnectivityManager cm =
                    (ConnectivityManager)mContext.getSystemService(mContext.CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = cm.getActiveNetworkInfo();
                if (netInfo != null) {
                	isNetworkConnected = netInfo.isConnected();
                }
            
            
            //se ambos estão desligados...
            if (!isGPSEnabled & !(isNetworkEnabled&isNetworkConnected)) {
            	Log.d("LOCALIZACAO", "2");
                // no network provider is enabled
            } else {
            	// Reset so that the GPS branch runs when the network gives no last known location.
            	location = null; 
                this.canGetLocation = true;
                if (isNetworkEnabled&isNetworkConnected) {
                	Log.d("LOCALIZACAO", "3");
                    locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                    if (locationManager != null) {
                    	Log.d("LOCALIZACAO", "4");
                        location = locationManager
                                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                        if (location != null) {
                        	Log.d("LOCALIZACAO", "5");
                            latitude = location.getLatitude();
                            longitude = location.getLongitude();
                            latitudeInicial = latitude;
                            longitudeInicial = longitude;
                            
                            // A cached fix ends the updates at once, so onLocationChanged may
                            // never run for this instance.
                            stopUsingGPS();
                        }
                    }
                }
                // if GPS Enabled get lat/long using GPS Services
                if (isGPSEnabled) {
                	Log.d("LOCALIZACAO", "6");
                    if (location == null) {
                    	Log.d("LOCALIZACAO", "7");
                        locationManager.requestLocationUpdates(
                                LocationManager.GPS_PROVIDER,
                                0,
                                MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
                        Log.d("GPS Enabled", "GPS Enabled");
                        if (locationManager != null) {
                        	Log.d("LOCALIZACAO", "8");
                            location = locationManager
                                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                latitudeInicial = latitude;
                                longitudeInicial = longitude;
                                
                                stopUsingGPS();
                            }
                        }
                    }
                }
                // A cached fix stopped the updates above; an end tracker saves it as the end.
                if (location != null && !inicio && evaluation != null) {
                    onLocationChanged(location);
                }
            }
 
        } catch (Exception e) {
            e.printStackTrace();
        }
 
        return location;
    }


    /**
     * Stop using GPS listener
     * Calling this function will stop using GPS in your app
     * */
    public void stopUsingGPS(){
        if(locationManager != null){
            locationManager.removeUpdates(GPSTracker.this);
            Log.d("LOCALIZACAO", "parou");
        }       
    }
     
    /**
     * Function to get latitude
     * */
    public double getLatitude(){
        if(location != null){
            latitude = location.getLatitude();
        }
         
        // return latitude, 0 while there is no fix
        Log.d("LOCALIZACAO", "latitude: " + latitude);
        return latitude != null ? latitude : 0;
    }
     
    /**
     * Function to get longitude
     * */
    public double getLongitude(){
        if(location != null){
            longitude = location.getLongitude();
        }
         
        // return longitude, 0 while there is no fix
        Log.d("LOCALIZACAO", "longitude: " + longitude);
        return longitude != null ? longitude : 0;
    }
     
    /**
     * Function to check GPS/wifi enabled
     * @return boolean
     * */
    public boolean canGetLocation() {
        return this.canGetLocation;
    }
     
    /**
     * Function to show settings alert dialog
     * On pressing Settings button will lauch Settings Options
     * */
    public void showSettingsAlert(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
         
        // Setting Dialog Title
        alertDialog.setTitle("Configura\u00c3\u00a7\u00c3\u00a3o de GPS");
 
        // Setting Dialog Message
        alertDialog.setMessage("Seu GPS est\u00c3\u00a1 desativado. Voc\u00c3\u00aa deseja ir ao menu de configura\u00c3\u00a7\u00c3\u00b5es?");
 
        // On pressing Settings button
        alertDialog.setPositiveButton("Configura\u00c3\u00a7\u00c3\u00b5es", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog,int which) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });
 
        // on pressing cancel button
        alertDialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            dialog.cancel();
            }
        });
 
        // Showing Alert Message
        alertDialog.show();
    }
 
    @Override
    public void onLocationChanged(Location location) {
    	Log.d("LOCALIZACAO", "trocou");
    	
    	latitude = location.getLatitude();
        longitude = location.getLongitude();
        
        Log.d("LOCALIZACAO", "latitude: " + latitude);
        Log.d("LOCALIZACAO", "longitude: " + longitude);
        
        
    
    	// Only an end tracker (inicio false, with an evaluation) writes to the evaluation, copying
    	// the shared initial location as the start and this fix as the end.
    	if (!inicio && evaluation != null) {
    		Log.d("LOCALIZACAO", "8");
    	
    		Log.d("LOCALIZACAO", "inicio");
            if (this.initialLocation!=null) {
    			evaluation.setX(String.valueOf(initialLocation.getLatitude()));
    			evaluation.setY(String.valueOf(initialLocation.getLongitude()));
    			// Used once: a later evaluation's start comes from a later fix.
    			initialLocation = null;
    		}
    		
    		
    		
    		Log.d("LOCALIZACAO", "fim");
    		evaluation.setX_end(String.valueOf(latitude));
    		evaluation.setY_end(String.valueOf(longitude));
    		try {
    			Log.d("LOCALIZACAO", "update");
				evaluation.update(mContext);
				// A successful save sets tempo to 10, so the check below stops updates at once.
				tempo=10;
			} catch (SQLException e) {
				e.printStackTrace();
			}
    	}
    	
    	//se passou o tempo, ou já tem uma termianl, ou não foi possível achar outra.. então desliga.
    	if (tempo>=9) {
    		if ((latitudeInicial==null)&(latitude==null)) {
    			;
    		}
    		stopUsingGPS();
    	} else {
    		// Only the first fix since the last saved start becomes initialLocation.
    		if ((this.initialLocation==null)&(location!=null)) {
        		this.initialLocation=location;
        	}
    		tempo+=3;
    	}
    	Log.d("LOCALIZACAO", " tempo " + tempo);    	
    }
    
    public double calculateDistance(double lat1, double lng1, double lat2, double lng2) {
    	// Empty provider names; only the coordinates are used to work out the distance.
    	Location loc1 = new Location("");
    	loc1.setLatitude(lat1);
    	loc1.setLongitude(lng1);
    	 
    	Location loc2 = new Location("");
    	loc2.setLatitude(lat2);
    	loc2.setLongitude(lng2);
    	 
    	// Result is in metres, from float to double.
    	float distanceInMeters = loc1.distanceTo(loc2);
 
    	return distanceInMeters;
    	}
 
    @Override
    public void onProviderDisabled(String provider) {
    }
 
    @Override
    public void onProviderEnabled(String provider) {
 
    }
 
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
 
    }
 
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
