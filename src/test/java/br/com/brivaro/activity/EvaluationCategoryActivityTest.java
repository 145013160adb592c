/*
 * Tests the screen that shows one area of an evaluation's questions and saves each answer to that
 * item's Result row. area opens the screen for a category, and null gives the first area. On its
 * first call in a test, area seeds the database and creates the evaluation that later calls reuse,
 * so a test can reopen areas and see earlier answers. Questions are the QuestionView children of
 * the questions layout, and score buttons are found by their "score_N" tag. Saved values are read
 * back through result.
 */
package br.com.brivaro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import br.com.brivaro.AppTest;
import br.com.brivaro.R;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.Result;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.view.QuestionView;

import java.io.File;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class EvaluationCategoryActivityTest extends AppTest {

    /**
     * Both stay null until the first area call of a test, and JUnit makes a new instance for each
     * test, so every test starts over.
     */
    private DBHelper helper;
    private Evaluation evaluation;

    private EvaluationCategoryActivity area(Integer categoryId) throws Exception {
        if (helper == null) {
            helper = seed("ana");
            evaluation = newEvaluation();
        }
        // doNotDisturb true is the same extra the location screen returns when it gives up.
        return start(EvaluationCategoryActivity.class, intent(EvaluationCategoryActivity.class,
                "evaluationId", evaluation.getId(), "doNotDisturb", true, "categoryId", categoryId));
    }

    /**
     * The first Result of this evaluation for the item, or null when there is none.
     */
    private Result result(int itemId) throws Exception {
        return helper.getResultDao().queryBuilder().where().eq("evaluation_id", evaluation.getId()).and()
                .eq("item_id", itemId).queryForFirst();
    }

    private static QuestionView question(EvaluationCategoryActivity activity, int index) {
        return (QuestionView) ((ViewGroup) activity.findViewById(R.id.questions)).getChildAt(index);
    }

    private static View score(QuestionView question, int option) {
        return question.findViewById(R.id.question_score_button).findViewWithTag("score_" + option);
    }

    /**
     * Covers each answer type in area "Fachada": a score question (item 100), a score question
     * without option 6 (item 101) and a text question (item 102). It also covers the decimal field
     * (item 110) and the integer field (item 111) of area 11.
     */
    @Test
    public void answersOfEveryTypeAreSaved() throws Exception {
        EvaluationCategoryActivity fachada = area(null);
        assertEquals("Fachada", ((TextView) fachada.findViewById(R.id.text_title)).getText().toString());
        assertEquals(3, ((ViewGroup) fachada.findViewById(R.id.questions)).getChildCount());

        score(question(fachada, 0), 3).performClick();
        // Answers are written in the background, so the saved option is polled.
        waitFor("the standard answer", () -> Integer.valueOf(3).equals(option(100)));
        score(question(fachada, 0), 1).performClick();
        // Changing an answer that already exists asks for confirmation first.
        assertEquals("Deseja realmente alterar a resposta?", message(dialog()));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the changed answer", () -> Integer.valueOf(1).equals(option(100)));

        assertEquals(View.GONE, score(question(fachada, 1), 6).getVisibility());
        score(question(fachada, 1), 3).performClick();
        waitFor("the double answer", () -> Integer.valueOf(3).equals(option(101)));

        EditText text = question(fachada, 2).findViewById(R.id.field_result);
        text.requestFocus();
        text.setText("Vitrine limpa");
        fachada.findViewById(R.id.btn_validate).performClick();
        // The text answer lands in result_aux, not in result, once the area is validated.
        assertEquals("Vitrine limpa", result(102).getResult_aux());

        EvaluationCategoryActivity estoque = area(11);
        EditText decimal = question(estoque, 0).findViewById(R.id.field_result);
        decimal.requestFocus();
        decimal.setText("-4.5");
        EditText integer = question(estoque, 1).findViewById(R.id.field_result);
        integer.requestFocus();
        // A field's value is saved when focus leaves it, here by moving to the next field.
        assertEquals("-4.5", result(110).getResult());
        integer.setText("2.6");
        decimal.requestFocus();
        // "2.6" typed into the integer field is stored rounded, as "3".
        assertEquals("3", result(111).getResult());
        integer.requestFocus();
        integer.setText("-");
        decimal.requestFocus();
        // A lone minus sign is no number and is stored as an empty string.
        assertEquals("", result(111).getResult());
    }

    private Integer option(int itemId) throws Exception {
        return result(itemId).getOption();
    }

    /**
     * The comment and the photo are added after a first area call. The screen opened next finds
     * them, and choosing option 6 asks before clearing the comment and deleting both the image row
     * and its file.
     */
    @Test
    public void notEvaluatedAsksThenClearsCommentAndPhotos() throws Exception {
        area(null);
        Result result = result(100);
        result.setComment("Vidro quebrado");
        result.update(app);
        Image image = new Image();
        File photo = File.createTempFile("pic_100_", ".jpg");
        image.setPath(photo.getPath());
        image.setResult_id(result.getId());
        helper.getImageDao().create(image);

        EvaluationCategoryActivity fachada = area(null);
        score(question(fachada, 0), 6).performClick();
        assertTrue(message(dialog()).startsWith("Este item possui comentário"));
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the N/A answer", () -> Integer.valueOf(6).equals(option(100)));
        assertNull(result(100).getComment());
        assertEquals(0, helper.getImageDao().countOf());
        assertFalse(photo.exists());
    }

    /**
     * A blank comment only shows a toast, while a filled one is saved on the item's result with a
     * confirming toast.
     */
    @Test
    public void commentIsSavedAndABlankOneRefused() throws Exception {
        EvaluationCategoryActivity fachada = area(null);
        question(fachada, 0).findViewById(R.id.btn_edit_comment).performClick();
        Dialog comment = ShadowDialog.getLatestDialog();
        comment.findViewById(R.id.btn_save).performClick();
        assertEquals("Impossível inserir comentário em branco.", ShadowToast.getTextOfLatestToast());
        ((EditText) comment.findViewById(R.id.comment)).setText("Letreiro apagado");
        comment.findViewById(R.id.btn_save).performClick();
        assertEquals("Letreiro apagado", result(100).getComment());
        assertEquals("Comentário salvo.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionPlanNeedsItsDate() throws Exception {
        EvaluationCategoryActivity fachada = area(null);
        question(fachada, 0).findViewById(R.id.btn_plan).performClick();
        Dialog plan = ShadowDialog.getLatestDialog();
        plan.findViewById(R.id.btn_save).performClick();
        assertEquals("O preenchimento da data limite é obrigatório.", ShadowToast.getTextOfLatestToast());
        // Reset so the count below shows that a save with the date raises no toast at all.
        ShadowToast.reset();
        ((EditText) plan.findViewById(R.id.field_when)).setText("05/03/2027");
        plan.findViewById(R.id.btn_save).performClick();
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void helpShowsTheItemsText() throws Exception {
        EvaluationCategoryActivity fachada = area(null);
        question(fachada, 0).findViewById(R.id.help_btn).performClick();
        assertEquals("Observe vidros, letreiro e calçada.", message(dialog()));
        // The second question's help button is hidden but still takes up its space.
        assertEquals(View.INVISIBLE, question(fachada, 1).findViewById(R.id.help_btn).getVisibility());
    }

    /**
     * Validating with nothing answered shows the pending message and marks the first question red
     * and bold. Once all three questions are answered, validation succeeds and restores the colour
     * and typeface read at the start.
     */
    @Test
    public void validationMarksTheInvalidQuestions() throws Exception {
        EvaluationCategoryActivity fachada = area(null);
        TextView first = question(fachada, 0).findViewById(R.id.question_text);
        int normal = first.getCurrentTextColor();
        Typeface plain = first.getTypeface();
        fachada.findViewById(R.id.btn_validate).performClick();
        waitFor("the validation", () -> dialog() != null && message(dialog()).startsWith("Existem"));
        assertEquals("Existem pendências para concluir esta área.", message(dialog()));
        assertEquals(Color.RED, first.getCurrentTextColor());
        assertEquals(Typeface.BOLD, first.getTypeface().getStyle());

        score(question(fachada, 0), 3).performClick();
        score(question(fachada, 1), 3).performClick();
        EditText text = question(fachada, 2).findViewById(R.id.field_result);
        text.requestFocus();
        text.setText("Vitrine limpa");
        fachada.findViewById(R.id.btn_validate).performClick();
        waitFor("the validation", () -> message(dialog()).equals("Área validada com sucesso."));
        assertEquals(normal, first.getCurrentTextColor());
        assertEquals(plain, first.getTypeface());

        // Rows that leave the screen stop listening for the markers
        ((ViewGroup) fachada.findViewById(R.id.questions)).removeAllViews();
        // No receiver for the "CLEAN" action may remain once every row is removed from the layout.
        assertEquals(0, shadowOf(app).getRegisteredReceivers().stream().filter(r -> r.intentFilter.hasAction("CLEAN")).count());
    }

    /**
     * On the first area, previous only shows a toast, and next starts area 11 and finishes. On
     * area 11, previous goes to area 10, and next opens the areas dialog with three rows.
     */
    @Test
    public void areasNavigateAndConcludeOpensTheFinalData() throws Exception {
        EvaluationCategoryActivity fachada = area(null);
        fachada.findViewById(R.id.btn_prev).performClick();
        assertEquals("Esta é a primeira área.", ShadowToast.getTextOfLatestToast());
        fachada.findViewById(R.id.btn_next).performClick();
        assertEquals(11, shadowOf(fachada).getNextStartedActivity().getSerializableExtra("categoryId"));
        assertTrue(fachada.isFinishing());

        EvaluationCategoryActivity estoque = area(11);
        estoque.findViewById(R.id.btn_prev).performClick();
        assertEquals(10, shadowOf(estoque).getNextStartedActivity().getSerializableExtra("categoryId"));
        // A new screen for area 11 is needed, since the one before has already moved to area 10.
        EvaluationCategoryActivity last = area(11);
        last.findViewById(R.id.btn_next).performClick();
        Dialog areas = ShadowDialog.getLatestDialog();
        ViewGroup rows = areas.findViewById(R.id.categories);
        assertEquals(3, rows.getChildCount());

        // With answers still missing, completing shows the pending count per area instead of going
        // on: the second row reports 3.
        areas.findViewById(R.id.btn_complete).performClick();
        waitFor("the pending counts", () -> ((TextView) ((ViewGroup) areas.findViewById(R.id.categories)).getChildAt(0)
                .findViewById(R.id.category_pending)).getText().length() > 0);
        assertEquals("Avaliação com pendências, verifique as pendências antes de concluir.", ShadowToast.getTextOfLatestToast());
        assertEquals("3 pendência(s)", ((TextView) ((ViewGroup) areas.findViewById(R.id.categories)).getChildAt(1)
                .findViewById(R.id.category_pending)).getText().toString());

        ((ViewGroup) areas.findViewById(R.id.categories)).getChildAt(0).performClick();
        // Tapping the first row opens area 10.
        assertEquals(10, shadowOf(last).getNextStartedActivity().getSerializableExtra("categoryId"));

        // Once answerAll has answered everything, the areas button opens the same dialog, and
        // completing starts FinalizeActivity.
        answerAll(evaluation);
        EvaluationCategoryActivity complete = area(null);
        complete.findViewById(R.id.btn_areas).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_complete).performClick();
        waitFor("the final data", () -> shadowOf(complete).peekNextStartedActivity() != null);
        assertEquals(FinalizeActivity.class.getName(), shadowOf(complete).getNextStartedActivity().getComponent().getClassName());
    }
}
