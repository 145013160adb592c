/*
 * Checks the rules SaveCategoryTask applies to each kind of answer. A fully answered evaluation is
 * reloaded, one answer of one item is taken back, and the task's outcome dialog decides whether it
 * still passes. Each rule is tested against a single missing part, and one check proves that an
 * optional comment may be left out.
 */
package br.com.brivaro.activity.task;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import br.com.brivaro.AppTest;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.Result;
import br.com.brivaro.service.EvaluationService;

import java.util.function.Consumer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class ValidationRulesTest extends AppTest {

    /**
     * Set by the test and replaced on every validWithout call by a fresh load.
     */
    private Evaluation evaluation;

    /** Validates the whole evaluation after one answer of item itemId is taken back. */
    private boolean validWithout(int itemId, Consumer<Result> takeBack) throws Exception {
        // Reloading from the service makes each call start from the stored answers, not from a
        // copy changed by an earlier call.
        evaluation = new EvaluationService(app).getEvaluation(evaluation.getId());
        for (Item item : evaluation.getItems()) {
            if (item.getId() == itemId) {
                takeBack.accept(item.getResult());
            }
        }
        // A bare Activity is enough to host the task and its dialogs.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new SaveCategoryTask(activity).execute(evaluation);
        // Both outcomes end in a dialog whose message starts with one of the two prefixes. The
        // wait accepts either, and the next line tells them apart.
        waitFor("the validation", () -> dialog() != null && message(dialog()).matches("(Existem|Área).*"));
        boolean valid = message(dialog()).equals("Área validada com sucesso.");
        // The reset keeps the next call from reading this call's dialog.
        ShadowAlertDialog.reset();
        return valid;
    }

    @Test
    public void everyItemTypeNeedsItsAnswerAndTheRequiredCommentAndPhoto() throws Exception {
        seed("ana");
        evaluation = newEvaluation();
        answerAll(evaluation);
        assertFalse("standard", validWithout(100, result -> result.setOption(null)));
        assertFalse("text", validWithout(102, result -> result.setResult_aux("")));
        assertFalse("decimal", validWithout(110, result -> result.setResult("")));
        assertFalse("integer", validWithout(111, result -> result.setResult(null)));
        assertFalse("required comment", validWithout(112, result -> result.setComment(null)));
        // Item 111 needs a photo, so removing its images fails even though its number is kept.
        assertFalse("required photo", validWithout(111, result -> result.getImages().clear()));
        assertTrue("comment not required", validWithout(100, result -> result.setComment(null)));
    }
}
