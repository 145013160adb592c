/*
 * Base class for the Robolectric tests. It starts one shared AuditServer on port 80 on first use
 * and fills the session and database as a first login would. It also builds evaluations and
 * answers, starts activities, drives the GPS and dialogs, and waits on the main looper while
 * background threads work. After each test, releaseDatabase drops every reference to the ORMLite
 * helper, so the next test opens a new one.
 */
package br.com.brivaro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import auditserver.AuditServer;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.Result;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.AuthService;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.utils.Session;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * Shared set-up: the server stand-in, the data of a logged-in user, and waiting for the app's
 * background threads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * One server for the whole test JVM, created on first use and never stopped in this class.
     */
    private static AuditServer server;

    protected final Application app = RuntimeEnvironment.getApplication();

    protected static synchronized AuditServer server() throws Exception {
        if (server == null) {
            // The server's data comes from a JSON file, and uploaded photos are written under
            // target/audit-server/photos.
            server = new AuditServer(new File("stubs/server/data.json"), new File("target/audit-server/photos"));
            server.start(80);
        }
        return server;
    }

    /** What a first login of that user stores, without the network. */
    protected DBHelper seed(String login) throws Exception {
        // Reparsed from its text into an org.json JSONObject, the type that Session.auth and
        // updateInfo take.
        JSONObject document = new JSONObject(server().document(login).toString());
        Session.auth(document, app);
        new AuthService(app).updateInfo(document, app);
        return helper();
    }

    /**
     * OpenHelperManager counts each getHelper call; releaseDatabase gives all of them back.
     */
    protected DBHelper helper() {
        return OpenHelperManager.getHelper(app, DBHelper.class);
    }

    /** A new evaluation of shop 5 in version 1, as the shop flow creates it. */
    protected Evaluation newEvaluation() throws Exception {
        EvaluationService service = new EvaluationService(app);
        return service.getEvaluation(service.createEvaluation(5, 1, "-22.9", "-47.06"));
    }

    /** Answers every item of the evaluation validly, with a photo file for item 111, which requires one. */
    protected void answerAll(Evaluation evaluation) throws Exception {
        DBHelper helper = helper();
        // Every result row gets the same option, number, text and comment, whatever its item type,
        // and each row is saved.
        for (Result result : helper.getResultDao().queryForEq("evaluation_id", evaluation.getId())) {
            result.setOption(2);
            result.setResult("12");
            result.setResult_aux("texto");
            result.setComment("ok");
            result.update(app);
        }
        File photo = File.createTempFile("pic_111_", ".jpg");
        // A few bytes go into a temporary file, so the photo path exists on disk.
        Files.write(photo.toPath(), new byte[] { (byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9 });
        Image image = new Image();
        image.setPath(photo.getPath());
        // Links the photo to the result of item 111 in this evaluation; if no such row exists,
        // queryForFirst gives null and getId throws.
        image.setResult_id(helper.getResultDao().queryBuilder().where().eq("evaluation_id", evaluation.getId()).and()
                .eq("item_id", 111).queryForFirst().getId());
        helper.getImageDao().create(image);
    }

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible, so onCreate has already run
        // when this returns.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected Intent intent(Class<?> type, Object... extras) {
        Intent intent = new Intent(app, type);
        // The extras alternate key and value and need an even count. For example, "evaluationId",
        // 7, "doNotDisturb", true puts an int and a boolean. A null value skips its key, so
        // getSerializableExtra later reads null for it. Any value that is neither an Integer nor
        // null is cast to Boolean.
        for (int i = 0; i < extras.length; i += 2) {
            Object value = extras[i + 1];
            if (value instanceof Integer) {
                intent.putExtra((String) extras[i], (Integer) value);
            } else if (value != null) {
                intent.putExtra((String) extras[i], (Boolean) value);
            }
        }
        return intent;
    }

    /** The device's GPS, switched on. */
    protected ShadowLocationManager gps() {
        ShadowLocationManager manager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        manager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    /** A GPS fix taken the given milliseconds from now. */
    protected static Location fix(double latitude, double longitude, long later) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Both clocks move by later, so a larger later makes a newer location. With later values
        // of 0 and 5000, the second location's getTime is 5000 ms greater, and getTime is the
        // value LocationRetriever compares on timeout.
        location.setTime(System.currentTimeMillis() + later);
        // Milliseconds times 1,000,000 gives nanoseconds, so 5000 ms becomes 5,000,000,000 ns.
        location.setElapsedRealtimeNanos(later * 1000000L);
        return location;
    }

    protected static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    /** Presses a button of the latest dialog, as a user would. */
    protected static void press(int which) {
        // which is a DialogInterface button constant such as BUTTON_POSITIVE; idling afterwards
        // runs the work the click posted.
        dialog().getButton(which).performClick();
        idle();
    }

    protected static String message(AlertDialog dialog) {
        // String.valueOf turns a null message into the text "null" instead of throwing.
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Gives up after 15 seconds and polls every 20 ms. Each round idles first, so work posted
        // through runOnUiThread by background threads runs before the condition is checked.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    @After
    public void releaseDatabase() throws Exception {
        // Reads OpenHelperManager's private static helper field by reflection. Each releaseHelper
        // drops one reference, and the field becomes null once the count reaches zero, so the loop
        // undoes every getHelper made during the test.
        Field helper = OpenHelperManager.class.getDeclaredField("helper");
        helper.setAccessible(true);
        while (helper.get(null) != null) {
            OpenHelperManager.releaseHelper();
        }
    }
}
