/*
 * Starts components that the rest of the app never starts and checks what each one writes or
 * shows. The position task and the GPS trackers are checked on evaluation rows in the database.
 * The evaluation row view is checked on its text, its sync action and the intent it starts. The
 * sync task is checked on the progress dialog a broadcast brings back. Each test seeds data and
 * works on a bare Activity or the application context.
 */
package br.com.brivaro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import br.com.brivaro.AppTest;
import br.com.brivaro.R;
import br.com.brivaro.activity.EvaluationCategoryActivity;
import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.activity.task.LocalizacaoTask;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.view.dialog.SyncDialog;
import br.com.brivaro.view.listener.GPSTracker;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The parts that nothing in the app starts, started on their own. */
public class PartsTest extends AppTest {

    @Test
    public void localizacaoTaskStoresThePositionOnTheEvaluation() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        // The fix is simulated before the task runs.
        gps().simulateLocation(fix(-22.5, -47.5, 0));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new LocalizacaoTask(activity, evaluation, true).execute();
        waitFor("the position", () -> "Localizacao captada com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        // The fix's first coordinate is stored as the evaluation's start X.
        assertEquals("-22.5", helper.getEvaluationDao().queryForId(evaluation.getId()).getX());
    }

    @Test
    public void endTrackerStoresTheEndPosition() throws Exception {
        DBHelper helper = seed("ana");
        ShadowLocationManager manager = gps();
        new GPSTracker(app); // a search screen's tracker takes the start fix
        // The fix arrives while only the first tracker is listening, and idle lets it be handled.
        manager.simulateLocation(fix(-22.8, -47.2, 0));
        idle();
        Evaluation first = newEvaluation();
        // A tracker given an evaluation and false writes the end position: X_end gets the fix's
        // -22.8.
        new GPSTracker(app, first, false);
        assertEquals("-22.8", helper.getEvaluationDao().queryForId(first.getId()).getX_end());

        // The start fix went to the first evaluation; the next one keeps its own start
        Evaluation next = newEvaluation();
        new GPSTracker(app, next, false);
        Evaluation saved = helper.getEvaluationDao().queryForId(next.getId());
        // -22.9 comes from no fix in this test, so it is the start the new evaluation already had.
        // The end is still filled in, and Y_end takes the fix's second coordinate, -47.2.
        assertEquals("-22.9", saved.getX());
        assertEquals("-47.2", saved.getY_end());
    }

    @Test
    public void evaluationRowOpensTheEvaluation() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        // Completion is set only in memory, and the row is expected to show the sync action for
        // it.
        evaluation.setIs_completed(true);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        EvaluationView row = new EvaluationView(activity, evaluation, helper.getShopDao().queryForId(5));
        TextView text = row.findViewById(R.id.text_shop);
        // The row text starts with the evaluation id and ends with the shop part; the middle is
        // not checked.
        assertTrue(text.getText().toString().startsWith(evaluation.getId() + " - "));
        assertTrue(text.getText().toString().endsWith(" - Loja: Loja Centro"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.action_sync).getVisibility());
        // Tapping the text opens the evaluation's category screen with its id.
        text.performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(EvaluationCategoryActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(evaluation.getId(), open.getSerializableExtra("evaluationId"));
    }

    @Test
    public void syncTaskReopensItsProgressOnABroadcast() throws Exception {
        seed("ana");
        ShopActivity shops = start(ShopActivity.class, intent(ShopActivity.class));
        // The inner task is only constructed, never executed, and that is enough for the broadcast
        // to bring back a showing progress dialog.
        new SyncDialog(shops, newEvaluation()).new EnviarAvaliacao(shops);
        shops.sendBroadcast(new Intent("REOPEN_PROGRESS"));
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
