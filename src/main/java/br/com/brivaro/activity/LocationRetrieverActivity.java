/*
 * Runs a dialog that asks the fused location provider of Google Play Services for a fix within a
 * 15-second window shown by a chronometer, and hands an accepted fix back to the caller in a
 * "Location" extra. onCreate builds the client when Play Services is available and starts the
 * search two seconds later through togglePeriodicLocationUpdates, while onStart and onStop connect
 * and disconnect the client. The first fix received only becomes the reference point, and a fix is
 * accepted only when its latitude or longitude differs from it. A first timeout offers a retry and
 * a second one ends with a "doNotDisturb" result, with the flags below carrying this state between
 * the callbacks.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brivaro.R;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity itself implements the connection callbacks and the location listener, so the same
 * instance is registered on the client and passed to both the request and the removal of updates.
 */
public class LocationRetrieverActivity extends Activity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {

    public static final int ACTIVITY_ID = 1967;  // Unique id for the activity to retrieve its result

    private static final String TAG = LocationRetrieverActivity.class
            .getSimpleName();
    private TextView lblLocation;
    private Button dismissButton;
    private Button confirmButton;
    Chronometer chronometer;

    // Google client to interact with Google API
    private GoogleApiClient mGoogleApiClient;

    // boolean flag to toggle periodic location updates
    private boolean mRequestingLocationUpdates = false;

    /**
     * Reference fix for the change check in onLocationChanged; it is set from the first fix
     * received, then only from accepted fixes, and is never cleared on retry.
     */
    private Location mLastLocation;

    private LocationRequest mLocationRequest;

    // Request code for the Google Play Services error resolution dialog
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 1000;

    private TextView mainMsg;
    /**
     * Number of unchanged fixes received in the current cycle; togglePeriodicLocationUpdates
     * resets the message and the chronometer base only while it is 0, and the retry button sets it
     * back to 0.
     */
    private int count = 0;
    //proceed: whether a new search cycle is restarted after the updates stop (only when count > 0)
    //help: whether the tip message should still be shown
    private boolean proceed = false;
    private boolean help = true;
    /**
     * Set true when a search starts and false on a timeout or the dismiss button; onPause stops
     * the updates only while it is false.
     */
    private boolean searching = false;
    /**
     * Whether the first 15-second timeout has already happened, so the next timeout shows the
     * final message instead of the retry offer; a retry does not reset it, so only one retry is
     * offered.
     */
    private boolean ultima = false;
    /**
     * The accepted fix; it stays null until onLocationChanged accepts one, and the back button
     * depends on it.
     */
    private Location location;

    /*gerenciar o botao de saida de acordo com a localizacao */
    @Override
    public void onBackPressed() {
        // Back is ignored, apart from a toast, until a fix has been accepted.
        if (location == null) {
            Toast.makeText(this, "Por favor, verifique primeiro a posição GPS.", Toast.LENGTH_LONG).show();
        } else {
            if (searching) {
                // Updates are removed here while the search flag is set, because onPause leaves
                // them running in that case.
                stopLocationUpdates();
            }
            finish();
        }
    }

    //cria uma nova tela com a mensagem
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location_retriever);
        // Touches outside the dialog window do not close it, so it ends only through its buttons
        // or the back press.
        setFinishOnTouchOutside(false);
        dismissButton = (Button) findViewById(R.id.btn_loc_1);
        // Both buttons stay hidden until a timeout or an accepted fix gives them a label and a
        // click listener.
        dismissButton.setVisibility(View.GONE);
        confirmButton = (Button) findViewById(R.id.btn_loc_2);
        confirmButton.setVisibility(View.GONE);
        chronometer = (Chronometer) findViewById(R.id.crono);
        chronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
            @Override
            public void onChronometerTick(Chronometer cArg) {
                // Chronometer text has the form MM:SS under an hour, so characters 3 and 4 are the
                // seconds; for example "00:15" yields 15 and triggers the timeout, and resetting
                // the base restarts the count.
                int time = Integer.parseInt(chronometer.getText().subSequence(3, 5).toString());
                if (time >= 15) {
                    // First timeout: updates stop and the user may retry or give up, and ultima is
                    // set so the next timeout takes the final branch.
                    if (!ultima) {
                        chronometer.stop();
                        stopLocationUpdates();
                        searching = false;
                        proceed = false;
                        ultima = true;
                        mainMsg.setText("Localização não obtida! Gostaria de tentar novamente?");
                        dismissButton.setVisibility(View.VISIBLE);
                        confirmButton.setVisibility(View.VISIBLE);

                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Clearing the flag makes togglePeriodicLocationUpdates take its
                                // start branch, and count 0 makes it show the waiting message and
                                // reset the chronometer base again.
                                mRequestingLocationUpdates = false;
                                proceed = true;
                                count = 0;
                                chronometer.setBase(SystemClock.elapsedRealtime());
                                dismissButton.setVisibility(View.GONE);
                                confirmButton.setVisibility(View.GONE);
                                searching = true;
                                togglePeriodicLocationUpdates();
                            }
                        });
                        dismissButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                searching = false;
                                Intent i = new Intent();
                                i.putExtra("doNotDisturb", true);
                                // This result code is RESULT_FIRST_USER, not RESULT_OK, unlike
                                // the other "doNotDisturb" exit.
                                setResult(RESULT_FIRST_USER, i);
                                finish();
                            }
                        });
                    } else {
                        // Second timeout: the confirm button is reused as an OK button that ends
                        // with "doNotDisturb" and RESULT_OK, while the dismiss button stays hidden
                        // from the retry.
                        chronometer.stop();
                        stopLocationUpdates();
                        searching = false;
                        proceed = false;

                        mainMsg.setText(R.string.unavailable_localization);
                        confirmButton.setVisibility(View.VISIBLE);
                        confirmButton.setText(R.string.ok);
                        confirmButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent i = new Intent();
                                i.putExtra("doNotDisturb", true);
                                setResult(Activity.RESULT_OK, i);
                                finish();
                            }
                        });
                    }
                }
            }
        });
        mainMsg = (TextView) findViewById(R.id.mainMsg);
        if (checkPlayServices()) {
            // Building the GoogleApi client
            buildGoogleApiClient();
            createLocationRequest();
        }
        // After 2 seconds the search is started on the UI thread; runOnUiThread invokes the run
        // method of the wrapping Thread directly, so no extra thread is started.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                searching = true;
                                togglePeriodicLocationUpdates();
                            }
                        }));
            }
        }, 2000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client is null when Play Services was unavailable in onCreate; in that case onResume
        // builds and connects it later.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // After the user resolved a Play Services error, the client is built now.
        if (checkPlayServices() && mGoogleApiClient == null) {
            buildGoogleApiClient();
            createLocationRequest();
        }
        // Resuming the periodic location updates
        try {
            // Updates are restarted here only when a search is active and the client is already
            // connected; otherwise connecting lets onConnected restart them.
            if (mGoogleApiClient.isConnected()
                    && mRequestingLocationUpdates) {
                startLocationUpdates();
            } else {
                mGoogleApiClient.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Houve um erro ao conectar-se com os serviços de GPS", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // onStart reconnects the client, and onConnected then restarts the updates while
        // mRequestingLocationUpdates is set.
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        //durante a busca as atualizacoes de localizacao continuam ativas
        if (!searching) {
            stopLocationUpdates();
        }
    }

    /**
     * Method to toggle periodic location updates
     */
    private void togglePeriodicLocationUpdates() {
        // Each call schedules the tip message 7 seconds later, posted to the UI thread; it shows
        // only if no fix has arrived by then, since onLocationChanged clears help.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                if (help) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mainMsg.setText("Dica: movimente-se um pouco para tentar melhorar o sinal.");
                        }
                    });
                }
            }
        }, 1000 * 7);

        // The flag picks the direction: false starts the updates and the chronometer, true stops
        // them. For example, after the first unchanged fix (count 1, proceed true), the stop
        // branch calls this method again, which takes the start branch and requests updates anew
        // without resetting the chronometer.
        if (!mRequestingLocationUpdates) {
            if (count == 0) {
                mainMsg.setText("Aguarde por 15 segundos, tentando conexão...");
                chronometer.setBase(SystemClock.elapsedRealtime());
            }
            // Starting the location updates
            mRequestingLocationUpdates = true;
            startLocationUpdates();
            chronometer.start();
            Log.d(TAG, "Periodic location updates started!");

        } else {
            // Stopping the location updates
            mRequestingLocationUpdates = false;
            if (count == -1) {
                chronometer.stop();
            }
            stopLocationUpdates();
            if (proceed & count > 0) {
                togglePeriodicLocationUpdates();
            }
            Log.d(TAG, "Periodic location updates stopped!");
        }
    }

    /**
     * Creating google api client object
     */
    protected synchronized void buildGoogleApiClient() {
        // The client is only built here; it is connected separately, in onStart or onResume.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this).addApi(LocationServices.API).build();
    }

    /**
     * Creating location request object
     */
    protected void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        int UPDATE_INTERVAL = 10000;
        // Location updates interval in ms (10 sec)
        mLocationRequest.setInterval(UPDATE_INTERVAL);
        // The fastest rate for active location updates. Updates will never be
        // more frequent than this value
        int FATEST_INTERVAL = 5000; // 5 SEC
        mLocationRequest.setFastestInterval(FATEST_INTERVAL);
        // High accuracy priority
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Set the displacement to 10 m
        int DISPLACEMENT = 10; // 10 meters
        mLocationRequest.setSmallestDisplacement(DISPLACEMENT);
    }

    /**
     * Method to verify google play services on the device
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(this);
        // On failure the client is not built, so onResume's call on mGoogleApiClient will throw
        // and be caught, until a later onResume finds the error resolved.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                // The resolution dialog uses PLAY_SERVICES_RESOLUTION_REQUEST as its request code;
                // the activity stays open, and onResume checks again.
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Toast.makeText(getApplicationContext(),
                        "This device is not supported.", Toast.LENGTH_LONG)
                        .show();
                // An unrecoverable result closes the dialog without setting a result.
                finish();
            }
            // Returning false from a user-recoverable error leaves mGoogleApiClient null until then.
            return false;
        }
        return true;
    }

    /**
     * Starting the location updates
     */
    protected void startLocationUpdates() {
        // Any exception is only printed, so a request that fails here is repeated only through
        // onConnected or onResume.
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(
                    mGoogleApiClient, mLocationRequest, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stopping location updates
     */
    protected void stopLocationUpdates() {
        // This is reached from several paths, sometimes more than once in a row, and any exception
        // is only printed.
        try {
            LocationServices.FusedLocationApi.removeLocationUpdates(
                    mGoogleApiClient, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Google api callback methods
     */
    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.i(TAG, "Não foi possível conectar-se ao serviço de localização: " + "ConnectionResult.getErrorCode() = "
                + result.getErrorCode());
    }

    /**
     * The request is repeated only for a search already started, because
     * togglePeriodicLocationUpdates may run before the client has connected.
     */
    @Override
    public void onConnected(Bundle arg0) {
        // Once connected with google api, get the location
        if (mRequestingLocationUpdates) {
            startLocationUpdates();
        }
    }

    @Override
    public void onConnectionSuspended(int arg0) {
        // A suspended connection is reconnected at once, and onConnected then restarts the updates
        // if a search is active.
        mGoogleApiClient.connect();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Any fix, accepted or not, suppresses the pending tip message.
        help = false;
        // Assign the new location
        if (mLastLocation == null) {
            mLastLocation = location;
        }
        // A null location reaches the NullPointerException catch below, which only stops the
        // chronometer.
        try {
            //so aceita uma localizacao diferente da anterior
            boolean useLocation = location.getLatitude() != mLastLocation.getLatitude() | location.getLongitude() != mLastLocation.getLongitude();
            if (useLocation) {
                // Accepted fix: updates and the chronometer stop, so no timeout follows, the fix
                // is stored for the back button, and the confirm button becomes "Continuar", which
                // returns it in the "Location" extra.
                chronometer.stop();
                stopLocationUpdates();
                mLastLocation = location;
                this.location = location;
                mRequestingLocationUpdates = false;
                confirmButton.setVisibility(View.VISIBLE);
                mainMsg.setText("Localização obtida com sucesso!");
                confirmButton.setText("Continuar");
                confirmButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent();
                        i.putExtra("Location", location);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                });
            } else {
                // Unchanged fix: count grows, and togglePeriodicLocationUpdates sees the
                // requesting flag set, so it stops and restarts the updates while the chronometer
                // keeps running and the 15-second limit still applies.
                mainMsg.setText("Acessando GPS...");
                if (!proceed) {
                    proceed = true;
                }
                count += 1;
                togglePeriodicLocationUpdates();
            }
        } catch (NullPointerException e) {
            chronometer.stop();
            e.printStackTrace();
        }
    }
}
