/*
 * Drives the evaluation's finalize screen through Robolectric and reads every outcome back from
 * the database through the DBHelper DAOs. Each test seeds data, opens FinalizeActivity on a new
 * evaluation with the finalize helper, then presses its buttons. Saving is tested two ways. In one
 * it must stop at the areas dialog without asking for the location screen. In the other it goes
 * on: the requested LocationRetrieverActivity is started by hand, fed GPS fixes, and its result
 * intent is handed back to the finalize screen, which must then complete and log the evaluation.
 * Leaving with back must keep the typed fields.
 */
package br.com.brivaro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

public class FinalizeActivityTest extends AppTest {

    /**
     * The screen is started with the evaluation's id as the "evaluationId" extra. The helper
     * returns only once the comment field is in the view tree, so callers never touch the form
     * before loading has filled it.
     */
    private FinalizeActivity finalize(Evaluation evaluation) throws Exception {
        FinalizeActivity activity = start(FinalizeActivity.class, intent(FinalizeActivity.class, "evaluationId", evaluation.getId()));
        waitFor("the evaluation", () -> activity.findViewById(R.id.field_comment) != null);
        return activity;
    }

    @Test
    public void responsibleAndCommentAreKeptOnBack() throws Exception {
        // seed returns the DBHelper, which later reads the saved row back from the database.
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        FinalizeActivity activity = finalize(evaluation);
        // The title shows the name of the evaluation's shop, not the checklist's.
        assertEquals("Loja Centro", ((TextView) activity.findViewById(R.id.text_title)).getText().toString());
        ((EditText) activity.findViewById(R.id.field_responsible)).setText("Carlos Gerente");
        ((EditText) activity.findViewById(R.id.field_comment)).setText("Loja organizada");
        // Back must both finish the screen and persist the two typed fields. The row is queried
        // again afterwards, so the checks see what reached the database rather than the in-memory
        // object.
        activity.findViewById(R.id.btn_back).performClick();
        assertTrue(activity.isFinishing());
        Evaluation saved = helper.getEvaluationDao().queryForId(evaluation.getId());
        assertEquals("Carlos Gerente", saved.getResponsible());
        assertEquals("Loja organizada", saved.getComment());
    }

    /** Save stops at the areas dialog, and nothing is completed. */
    private void saveStopsAtTheAreas(FinalizeActivity activity, Evaluation evaluation) throws Exception {
        // The areas dialog is recognised by its categories view, since the latest dialog alone
        // could be any dialog.
        activity.findViewById(R.id.btn_save).performClick();
        waitFor("the areas dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.categories) != null);
        // No request for a result means the location screen was never asked for, so the save went
        // no further than the check.
        assertEquals(null, shadowOf(activity).getNextStartedActivityForResult());
        // Reading the flag from a fresh query proves the row was not marked completed.
        assertFalse(helper().getEvaluationDao().queryForId(evaluation.getId()).getIs_completed());
    }

    @Test
    public void pendingAreasStopTheSave() throws Exception {
        seed("ana");
        // With no item answered, every area is pending.
        Evaluation evaluation = newEvaluation();
        saveStopsAtTheAreas(finalize(evaluation), evaluation);
    }

    @Test
    public void anAreaThatCannotBeCheckedStopsTheSave() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        answerAll(evaluation);
        FinalizeActivity activity = finalize(evaluation);
        // The result row is deleted only after the screen has loaded with every item answered. The
        // save must still stop on the area that lost its answer.
        helper.getResultDao().delete(helper.getResultDao().queryForEq("item_id", 100));
        saveStopsAtTheAreas(activity, evaluation);
    }

    @Test
    public void leavingBeforeTheDataIsLoadedKeepsTheScreenWorking() throws Exception {
        seed("ana");
        Evaluation evaluation = newEvaluation();
        ShadowLocationManager manager = gps();
        SQLiteDatabase database = helper().getWritableDatabase();
        database.beginTransaction(); // the screen's loading waits for it
        // setup() runs the whole create-to-resume cycle and pause() follows at once, all while the
        // open transaction keeps the loading from finishing.
        ActivityController<FinalizeActivity> controller = Robolectric.buildActivity(FinalizeActivity.class,
                intent(FinalizeActivity.class, "evaluationId", evaluation.getId())).setup().pause();
        // Ending the transaction lets the held-back loading complete on the already paused screen.
        database.endTransaction();
        waitFor("the evaluation", () -> controller.get().findViewById(R.id.field_comment) != null);
        // The open evaluation's end position is tracked from the start
        manager.simulateLocation(fix(-22.95, -47.1, 0));
        idle();
        // The first coordinate of a fix is stored as X. Here -22.95 lands in X_end even though the
        // screen is paused.
        assertEquals("-22.95", helper().getEvaluationDao().queryForId(evaluation.getId()).getX_end());
    }

    @Test
    public void saveTakesTheEndPositionAndCompletes() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        answerAll(evaluation);
        FinalizeActivity activity = finalize(evaluation);
        activity.findViewById(R.id.btn_save).performClick();
        // peek leaves the request in place, so the get on the next line can take it.
        waitFor("the location screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LocationRetrieverActivity.ACTIVITY_ID, request.requestCode);

        // The end position: two different fixes reach LocationRetrieverActivity
        LocationRetrieverActivity locationActivity = start(LocationRetrieverActivity.class, request.intent);
        // The waiting text on the main message shows that the location search has begun, so the
        // fixes below are not sent before anyone listens.
        waitFor("the search", () -> ((TextView) locationActivity.findViewById(R.id.mainMsg)).getText().toString().startsWith("Aguarde"));
        ShadowLocationManager manager = gps();
        manager.simulateLocation(fix(-22.90, -47.06, 0));
        idle();
        // Only this second fix is kept as the end position: X_end reads -22.91, not -22.90.
        manager.simulateLocation(fix(-22.91, -47.07, 20000));
        idle();
        assertEquals("Localização obtida com sucesso!", ((TextView) locationActivity.findViewById(R.id.mainMsg)).getText().toString());
        // The continue button appears only after a successful fix. Clicking it sets the result
        // intent that carries the "Location" parcelable.
        Button next = locationActivity.findViewById(R.id.btn_loc_2);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        Intent result = shadowOf(locationActivity).getResultIntent();
        assertNotNull(result.getParcelableExtra("Location"));

        // The result is delivered as RESULT_OK under the original request, so the finalize screen
        // handles it as the answer to its own request.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        // Completion happens after the result arrives, so the test polls the database instead of
        // checking at once.
        waitFor("the completed evaluation", () -> helper.getEvaluationDao().queryForId(evaluation.getId()).getIs_completed());
        Evaluation completed = helper.getEvaluationDao().queryForId(evaluation.getId());
        assertNotNull(completed.getEnd_date());
        assertEquals("-22.91", completed.getX_end());
        // The log's second entry, index 1, must record the completion action.
        assertEquals("Checklist Concluído", helper.getLogDao().queryForAll().get(1).getAcao());
        waitFor("the success message", () -> message(dialog()).equals("Avaliação concluída com sucesso."));

        // Reopening a completed evaluation gives a read-only screen: save is hidden and the
        // comment field is disabled.
        FinalizeActivity readOnly = finalize(completed);
        assertEquals(View.GONE, readOnly.findViewById(R.id.btn_save).getVisibility());
        assertFalse(readOnly.findViewById(R.id.field_comment).isEnabled());
    }

}
