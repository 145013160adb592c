/*
 * Tests the shop search screens and the native location screen. Picking a shop in BuscaActivity
 * and confirming marks its shop version completed and starts EvaluationCategoryActivity. That
 * screen asks LocationRetrieverNativeActivity for a position, whose result the test hands back by
 * hand. BuscaActivityGPS lists shops by their distance from a GPS fix, and gpsAt and gpsOff set
 * what position, if any, the screens can get.
 */
package br.com.brivaro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import br.com.brivaro.AppTest;
import br.com.brivaro.R;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.orm.DBHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class BuscaActivityTest extends AppTest {

    /**
     * Sends a fix built by fix() to the simulated GPS, which passes it to the listeners registered
     * at that moment.
     */
    private void gpsAt(double latitude, double longitude) {
        gps().simulateLocation(fix(latitude, longitude, 0));
    }

    /**
     * Turns off both the GPS provider and the network provider, so neither can give a position.
     */
    private void gpsOff() {
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        manager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
    }

    private static String item(ListView list, int position) {
        return list.getAdapter().getItem(position).toString();
    }

    private static int textColor(ListView list) {
        return ((TextView) list.getAdapter().getView(0, null, list)).getCurrentTextColor();
    }

    @Test
    public void prefixSearchThenOkStartsAnEvaluationAtTheGivenPosition() throws Exception {
        DBHelper helper = seed("ana");
        BuscaActivity busca = start(BuscaActivity.class, intent(BuscaActivity.class, "versionId", 1));
        ListView list = busca.findViewById(R.id.lvUnidades);
        assertEquals(3, list.getAdapter().getCount());
        // Kept to show that filtering leaves the text colour unchanged.
        int unfilteredColor = textColor(list);

        ((EditText) busca.findViewById(R.id.etBusca)).setText("lo");
        // "lo" keeps "Loja Centro" and "Loja Norte" but drops "Mercado Sul", so the match is on
        // the start of the name and ignores case: 3 rows become 2.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(unfilteredColor, textColor(list));
        assertEquals("Loja Centro", item(list, 0));
        assertEquals("Loja Norte", item(list, 1));

        // Position 1 of the filtered list is "Loja Norte", and its dialog title puts the name
        // above a second line of shop data.
        shadowOf(list).performItemClick(1);
        TextView title = dialog().findViewById(R.id.title);
        assertEquals("Loja Norte\n11.222.333/0001-44", title.getText().toString());
        ((EditText) busca.findViewById(R.id.etBusca)).setText("");
        // With the filter cleared, position 0 refers to the unfiltered list, which the checks
        // below show is shop 5.
        shadowOf(list).performItemClick(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(helper.getShopVersionDao().queryForEq("shopId", 5).get(0).getCompleted());
        Intent evaluationIntent = shadowOf(busca).getNextStartedActivity();
        assertEquals(5, evaluationIntent.getSerializableExtra("shopId"));
        assertEquals(1, evaluationIntent.getSerializableExtra("versionId"));

        EvaluationCategoryActivity evaluationActivity = start(EvaluationCategoryActivity.class, evaluationIntent);
        ShadowActivity.IntentForResult locationRequest = shadowOf(evaluationActivity).getNextStartedActivityForResult();
        assertEquals(LocationRetrieverNativeActivity.class.getName(), locationRequest.intent.getComponent().getClassName());

        // The native location screen gives the position to the new evaluation
        gpsAt(-22.91, -47.07);
        LocationRetrieverNativeActivity locationActivity = start(LocationRetrieverNativeActivity.class, locationRequest.intent);
        gpsAt(-22.905, -47.065);
        idle();
        assertEquals(app.getString(R.string.success_localization),
                ((TextView) locationActivity.findViewById(R.id.mainMsg)).getText().toString());
        locationActivity.findViewById(R.id.btn_loc_1).performClick();
        assertTrue(locationActivity.isFinishing());
        // Robolectric does not pass results between activities, so the location screen's result
        // intent is delivered to the evaluation screen by hand.
        shadowOf(evaluationActivity).receiveResult(locationRequest.intent, Activity.RESULT_OK,
                shadowOf(locationActivity).getResultIntent());

        // The evaluation stores the position as text and belongs to shop 5. The shop is marked
        // completed, and the evaluation has one result per item, 6 in all.
        Evaluation evaluation = helper.getEvaluationDao().queryForAll().get(0);
        assertEquals("-22.905", evaluation.getX());
        assertEquals("-47.065", evaluation.getY());
        assertEquals(5, (int) evaluation.getShop_id());
        assertEquals(1, helper.getShopDao().queryBuilder().where().idEq(5).and().eq("completed", true).countOf());
        assertEquals(6, helper.getResultDao().queryForEq("evaluation_id", evaluation.getId()).size());
    }

    @Test
    public void nativeLocationOffersOneRetryThenGivesUp() throws Exception {
        gpsOff();
        LocationRetrieverNativeActivity activity = start(LocationRetrieverNativeActivity.class,
                intent(LocationRetrieverNativeActivity.class));
        TextView message = activity.findViewById(R.id.mainMsg);
        assertEquals(app.getString(R.string.get_better_signal_localization), message.getText().toString());
        activity.findViewById(R.id.btn_loc_2).performClick();
        idle();
        assertEquals(app.getString(R.string.unavailable_localization), message.getText().toString());
        activity.findViewById(R.id.btn_loc_1).performClick();
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("doNotDisturb", false));
    }

    @Test
    public void nearestShopsComeFromTheGpsFix() throws Exception {
        DBHelper helper = seed("ana");
        gpsAt(-22.96, -46.98);
        BuscaActivity busca = start(BuscaActivity.class, intent(BuscaActivity.class, "versionId", 1));
        // btn is called with a null view. With a fix available, it stores each shop version's
        // distance and starts BuscaActivityGPS, which peek detects without taking the intent.
        busca.btn(null);
        waitFor("the distances", () -> shadowOf(busca).peekNextStartedActivity() != null);
        Intent gpsIntent = shadowOf(busca).getNextStartedActivity();
        assertEquals(BuscaActivityGPS.class.getName(), gpsIntent.getComponent().getClassName());
        assertTrue(helper.getShopVersionDao().queryForEq("shopId", 6).get(0).getDistancia() > 0);

        BuscaActivityGPS nearest = start(BuscaActivityGPS.class, gpsIntent);
        ListView list = nearest.findViewById(R.id.lvUnidades);
        assertEquals(3, list.getAdapter().getCount());
        // Nearest first: "Mercado Sul", which the pick below shows is shop 6, then "Loja Centro"
        // and "Loja Norte".
        assertEquals("Mercado Sul", item(list, 0));
        assertEquals("Loja Centro", item(list, 1));
        assertEquals("Loja Norte", item(list, 2));

        shadowOf(list).performItemClick(0);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(6, shadowOf(nearest).getNextStartedActivity().getSerializableExtra("shopId"));
        assertTrue(helper.getShopVersionDao().queryForEq("shopId", 6).get(0).getCompleted());

        nearest.findViewById(R.id.etBusca).performClick();
        assertEquals(BuscaActivity.class.getName(), shadowOf(nearest).getNextStartedActivity().getComponent().getClassName());
        assertFalse(helper.getShopVersionDao().queryForEq("shopId", 5).get(0).getCompleted());
    }

    /** "Ativar GPS" opens the settings; the screen waits through them, and its Ok reads the GPS. */
    private void waitsForTheGpsSettings(ActivityController<? extends Activity> screen) {
        // Leaving for the settings is played as pause and stop, which must not finish the screen.
        // gps() is called while the screen is away, restart and resume bring it back, and its Ok
        // closes the dialog.
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen.get()).getNextStartedActivity().getAction());
        screen.pause().stop();
        assertFalse(screen.get().isFinishing());
        gps();
        screen.restart().resume();
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void bothSearchesWaitForTheGpsSettings() throws Exception {
        DBHelper helper = seed("ana");
        // Every stored distance is set to 0.5, so the check below can see whether a screen without
        // a position overwrote them.
        helper.getShopVersionDao().updateRaw("UPDATE shopversion SET distancia = 0.5");
        gpsOff();
        waitsForTheGpsSettings(Robolectric.buildActivity(BuscaActivityGPS.class, intent(BuscaActivityGPS.class, "versionId", 1)).setup());
        // Without a position the stored distances stay
        assertEquals(0.5, helper.getShopVersionDao().queryForEq("shopId", 6).get(0).getDistancia(), 0);

        // The providers are switched off again so the second screen meets the same state as the
        // first.
        gpsOff();
        ActivityController<BuscaActivity> busca = Robolectric.buildActivity(BuscaActivity.class, intent(BuscaActivity.class, "versionId", 1)).setup();
        busca.get().getLocalizacao();
        waitsForTheGpsSettings(busca);
    }
}
