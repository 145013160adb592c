/*
 * Runs the same location dialog on top of LocationRetriever, which is started with this activity
 * as its LocationResult callback and reports back through gotLocation. Each step sets the view
 * through setWindowState, and a fix older than five minutes counts as a failure. One failure leads
 * to a retry offer, and a failure after the retry ends in an unavailable message. The dismiss
 * button then returns either the fix in a "Location" extra or a "doNotDisturb" flag, both with
 * RESULT_OK.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.Chronometer;
import android.widget.TextView;

import br.com.brivaro.R;
import br.com.brivaro.utils.LocationRetriever;

import java.util.Date;

public class LocationRetrieverNativeActivity extends Activity implements LocationRetriever.LocationResult {
    public static final int ACTIVITY_ID = 2153672; //unique id for the activity to retrieve its result
    private static final long LOCATION_MAX_TIME_DELTA = 1000 * 60 * 5; //delta maximo de 5 minutos para a localizacao

    enum WindowState {
        FIRST_TRY, EXTRA_TRY, SUCCESS, FAILURE, TRY_AGAIN
    }

    /**
     * extraTries counts down from this value and is never reset, so TRY_AGAIN can appear once and
     * FAILURE follows after that.
     */
    private final int TOTAL_TRIES = 1;
    private int extraTries = TOTAL_TRIES;
    private Location location;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_location_retriever);
        setFinishOnTouchOutside(false);
        tryGetLocation();
    }

    //altera a visibilidade do grupo de botoes
    private void setButtonsGroupDispaly(boolean visible) {
        // Hides or shows the layout holding both buttons, on top of each button's own visibility.
        findViewById(R.id.loc_btn_layout).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    //altera o estado da view conforme a etapa da busca de localizacao
    private void setWindowState(WindowState state) {
        TextView textView = (TextView) findViewById(R.id.mainMsg);
        Button dismissButton = (Button) findViewById(R.id.btn_loc_1);
        Button retryButton = (Button) findViewById(R.id.btn_loc_2);
        Chronometer chronometer = getChronometer();

        // FIRST_TRY and EXTRA_TRY hide the buttons and restart the chronometer from zero; the
        // other states stop it and label the buttons for their step.
        switch (state) {
            case FIRST_TRY:
                textView.setText(R.string.searching_location);
                setButtonsGroupDispaly(false);
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                break;
            case EXTRA_TRY:
                textView.setText(R.string.tip_localization);
                setButtonsGroupDispaly(false);
                chronometer.setBase(SystemClock.elapsedRealtime());
                chronometer.start();
                break;
            case TRY_AGAIN:
                textView.setText(R.string.get_better_signal_localization);
                dismissButton.setVisibility(View.VISIBLE);
                dismissButton.setText(R.string.give_up_localization);
                retryButton.setVisibility(View.VISIBLE);
                retryButton.setText(R.string.retry_localization);
                setButtonsGroupDispaly(true);
                chronometer.stop();
                break;
            case SUCCESS:
                textView.setText(R.string.success_localization);
                retryButton.setVisibility(View.GONE);
                dismissButton.setVisibility(View.VISIBLE);
                dismissButton.setText(R.string.continuar);
                setButtonsGroupDispaly(true);
                chronometer.stop();
                break;
            // FAILURE lands in this default branch: only the dismiss button stays, labelled OK,
            // and with no stored fix it gives up.
            default:
                textView.setText(R.string.unavailable_localization);
                retryButton.setVisibility(View.GONE);
                dismissButton.setVisibility(View.VISIBLE);
                dismissButton.setText(R.string.ok);
                setButtonsGroupDispaly(true);
                chronometer.stop();
                break;
        }
    }

    public Chronometer getChronometer() {
        return (Chronometer) findViewById(R.id.crono);
    }

    //define o resultado da atividade
    public void setResult(Location location) {
        Intent i = new Intent();
        i.putExtra("Location", location);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /* CALLBACKS*/
    //callback para chamada bem sucedida
    public void success(final Location location) {
        // The view change is posted to the UI thread, and the fix is kept for the dismiss button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setWindowState(WindowState.SUCCESS);
            }
        });
        this.location = location;
    }

    // callback para desistencia de busca de localizacao
    public void giveUp() {
        Intent i = new Intent();
        i.putExtra("doNotDisturb", true);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    //botao de dispensar
    public void dismiss(View view) {
        // After a success the dismiss button acts as "continuar", so a stored fix decides between
        // returning it and giving up.
        if (location == null) {
            giveUp();
        } else {
            setResult(location);
        }
    }

    //botao de nova tentativa
    public void retry(View view) {
        tryGetLocation();
    }

    //callback para falha de busca de localização
    public void onError() {
        // Post-decrement tests the old value: with 1 the test is 1 > 0 and leaves 0, giving
        // TRY_AGAIN; the next error tests 0 > 0 and leaves -1, giving FAILURE.
        if (extraTries-- > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setWindowState(WindowState.TRY_AGAIN);
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setWindowState(WindowState.FAILURE);
                }
            });
        }
    }

    //tenta obter a localizacao
    public void tryGetLocation() {
        // extraTries equals TOTAL_TRIES only before any error, so every later try shows the
        // EXTRA_TRY tip.
        if (extraTries == TOTAL_TRIES) {
            setWindowState(WindowState.FIRST_TRY);
        } else {
            setWindowState(WindowState.EXTRA_TRY);
        }
        LocationRetriever locationRetriever = new LocationRetriever();
        if (!locationRetriever.getLocation(LocationRetrieverNativeActivity.this, this)) {
            //a busca nao pode ser iniciada
            onError();
        }
    }

    @Override
    public void gotLocation(Location locationArg) {
        if (locationArg == null) {
            onError();
        } else {
            Date currentTime = new Date();  //current time
            Date locationTime = new Date(locationArg.getTime()); //location time
            // For example, a fix taken 6 minutes ago gives 360000 ms, which is above the 300000
            // limit, so it is treated as no fix.
            long difference = currentTime.getTime() - locationTime.getTime();   //difference between the two (should be < 1000 * 60 * 5(5 minutes))
            if (difference > LOCATION_MAX_TIME_DELTA) {
                locationArg = null;
            }

            if (locationArg == null) {
                onError();
            } else {
                success(locationArg);
            }
        }
    }
}
