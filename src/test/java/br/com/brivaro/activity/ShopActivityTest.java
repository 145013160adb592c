/*
 * Tests the main shop screen: its welcome line, tutorial and flash message, the way evaluations
 * are split into the open, completed and sent sections, the actions on an open card, and each menu
 * entry. shopActivity starts the screen and returns once loading has shown either the tutorial or
 * at least one card. stored writes completion and sync flags onto a new evaluation. menu opens the
 * menu dialog and clicks the entry with the given text. Confirmations go through press, and
 * outcomes are read from the database, the Session, toasts and the intents the screen starts.
 */
package br.com.brivaro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brivaro.AppTest;
import br.com.brivaro.R;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.utils.Session;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ShopActivityTest extends AppTest {

    private ShopActivity shopActivity() throws Exception {
        ShopActivity activity = start(ShopActivity.class, intent(ShopActivity.class));
        // Either condition ends the wait, so the helper works with no evaluations (tutorial shown)
        // and with some (at least one card in any section).
        waitFor("the evaluations", () -> activity.findViewById(R.id.tutorial).getVisibility() == View.VISIBLE
                || ((LinearLayout) activity.findViewById(R.id.open_evaluation_rows)).getChildCount()
                + ((LinearLayout) activity.findViewById(R.id.completed_evaluation_rows)).getChildCount()
                + ((LinearLayout) activity.findViewById(R.id.backup_evaluations_rows)).getChildCount() > 0);
        return activity;
    }

    /** A new evaluation, stored as completed and sent as given. */
    private Evaluation stored(boolean completed, boolean sent) throws Exception {
        // The evaluation is first created by newEvaluation. The flags are then set and update(app)
        // writes them back, so the screen sees them when it loads.
        Evaluation evaluation = newEvaluation();
        evaluation.setIs_completed(completed);
        evaluation.setIs_synchronized(sent);
        evaluation.update(app);
        return evaluation;
    }

    private static int rows(ShopActivity activity, int id) {
        // Counts the cards in one section layout, found by its id.
        return ((LinearLayout) activity.findViewById(id)).getChildCount();
    }

    private static void menu(ShopActivity activity, String item) {
        activity.findViewById(R.id.menu).performClick();
        AlertDialog menu = dialog();
        // Entries are matched by their displayed text, so the position of an entry in the menu
        // does not matter.
        for (int i = 0; i < menu.getListView().getCount(); i++) {
            if (item.equals(menu.getListView().getItemAtPosition(i).toString())) {
                shadowOf(menu).clickOnItem(i);
                return;
            }
        }
        // An entry that is missing fails the test here rather than clicking nothing.
        throw new AssertionError("no menu item " + item);
    }

    @Test
    public void mainScreenShowsWelcomeTutorialAndFlashOnce() throws Exception {
        seed("ana");
        // The flash is stored in the Session before the screen starts, so the screen finds it as
        // it loads.
        Session.setFlash(app, "Avaliação enviada com sucesso.");
        ShopActivity activity = shopActivity();
        assertEquals("Bem Vindo(a), Ana Souza", ((TextView) activity.findViewById(R.id.welcome_text)).getText().toString());
        // The tutorial shows because the seed has no evaluations.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tutorial).getVisibility());
        waitFor("the flash message", () -> dialog() != null);
        assertEquals("Avaliação enviada com sucesso.", message(dialog()));
        // The flash is cleared once shown, so it is shown only once.
        assertNull(Session.getFlash(app));
    }

    @Test
    public void evaluationsGoToTheirSections() throws Exception {
        seed("ana");
        // Three evaluations, one open (as created), one completed but not sent, one completed and
        // sent, so that each goes to a different section.
        newEvaluation();
        stored(true, false);
        stored(true, true);
        ShopActivity activity = shopActivity();
        // The wait is for all three cards. The helper may return as soon as the first one appears.
        waitFor("three cards", () -> rows(activity, R.id.open_evaluation_rows) + rows(activity, R.id.completed_evaluation_rows)
                + rows(activity, R.id.backup_evaluations_rows) == 3);
        assertEquals(1, rows(activity, R.id.open_evaluation_rows));
        assertEquals(1, rows(activity, R.id.completed_evaluation_rows));
        assertEquals(1, rows(activity, R.id.backup_evaluations_rows));
        // With any evaluation listed, the tutorial is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.tutorial).getVisibility());
    }

    @Test
    public void aCardNeedsNeitherItsVersionNorAnAddress() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        evaluation.setVersion_id(2); // a checklist no longer among the user's
        evaluation.update(app);
        // The shop's stored name gets a trailing semicolon. The card is expected to show only the
        // text before it.
        helper.getShopDao().updateRaw("UPDATE shop SET name = 'Loja Centro;' WHERE id = 5");
        ShopActivity activity = shopActivity();
        assertEquals("Loja Centro", ((TextView) activity.findViewById(R.id.evaluation_shop)).getText().toString());
    }

    @Test
    public void applyChecklistOpensTheSearchOfTheChosenVersion() throws Exception {
        seed("ana");
        ShopActivity activity = shopActivity();
        menu(activity, "Aplicar Checklist");
        AlertDialog versions = dialog();
        // The list of versions comes from the seeded checklists, and its first label is checked.
        assertEquals("Checklist Loja", versions.getListView().getItemAtPosition(0).toString());
        shadowOf(versions).clickOnItem(0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(BuscaActivity.class.getName(), next.getComponent().getClassName());
        // The chosen version's id goes to the search screen as the "versionId" extra.
        assertEquals(1, next.getSerializableExtra("versionId"));
        // Called directly, the unit picker lists the three units of the seed.
        activity.selecioneUnidade();
        assertEquals(3, dialog().getListView().getCount());
    }

    @Test
    public void openCardContinuesOrDeletesAfterTwoConfirmations() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        ShopActivity activity = shopActivity();
        View card = ((LinearLayout) activity.findViewById(R.id.open_evaluation_rows)).getChildAt(0);

        // Tapping the card shows its action list. Entry 0 resumes the evaluation on its category
        // screen.
        card.performClick();
        shadowOf(dialog()).clickOnItem(0);
        Intent resumed = shadowOf(activity).getNextStartedActivity();
        assertEquals(EvaluationCategoryActivity.class.getName(), resumed.getComponent().getClassName());
        assertEquals(evaluation.getId(), resumed.getSerializableExtra("evaluationId"));

        card.performClick();
        // Entry 1 deletes, but only after two confirmations. After the first positive button the
        // row still exists; only the second removes it.
        shadowOf(dialog()).clickOnItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, helper.getEvaluationDao().countOf());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, helper.getEvaluationDao().countOf());
        // The delete also removes the evaluation's results and leaves no shop marked completed.
        assertEquals(0, helper.getResultDao().countOf());
        assertEquals(0, helper.getShopDao().queryForEq("completed", true).size());
        assertEquals("Avaliação excluida com sucesso.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updateShopsMakesEveryShopPendingAgain() throws Exception {
        DBHelper helper = seed("ana");
        // A raw update marks every shop version completed, so the reset afterwards has something
        // to undo.
        helper.getShopVersionDao().updateRaw("UPDATE shopversion SET completed = 1");
        ShopActivity activity = shopActivity();
        menu(activity, "Atualizar Lojas");
        press(DialogInterface.BUTTON_POSITIVE);
        // The update runs in the background, so the test waits for its toast before checking the
        // rows.
        waitFor("the shops", () -> "Lojas atualizadas com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, helper.getShopVersionDao().queryForEq("completed", true).size());
    }

    @Test
    public void changeServerNeedsThePassword() throws Exception {
        seed("ana");
        ShopActivity activity = shopActivity();
        menu(activity, "Alterar Servidor");
        AlertDialog prompt = dialog();
        ((TextView) shadowOf(prompt).getView()).setText("errada");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Senha Incorreta.", ShadowToast.getTextOfLatestToast());

        ((TextView) shadowOf(prompt).getView()).setText("gerp2");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        android.app.Dialog servers = ShadowAlertDialog.getLatestDialog();
        servers.findViewById(R.id.radioServer).findViewWithTag("2").performClick();
        servers.findViewById(R.id.btn_alterar).performClick();
        // The chosen server is stored in the Session under its radio button's tag, and MainService
        // builds its URL from it.
        assertEquals("2", Session.getServidor(app));
        assertEquals("http://www.audit-server-2.example/app/webget4.php",
                br.com.brivaro.service.MainService.getURLWebGet(app));
    }

    @Test
    public void logOffCloseAndAbout() throws Exception {
        seed("ana");
        ShopActivity activity = shopActivity();
        menu(activity, "Sobre...");
        Intent about = shadowOf(activity).getNextStartedActivity();
        // The about screen is started by hand from the intent the menu produced, because
        // Robolectric does not start it.
        AboutActivity aboutActivity = start(AboutActivity.class, about);
        assertTrue(((TextView) aboutActivity.findViewById(R.id.about_text)).getText().toString().contains("Versão 2.1"));

        menu(activity, "Fazer Logoff");
        // Confirming logoff clears the access token, opens the splash screen and finishes this
        // one.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNull(Session.getAccessToken(app));
        assertEquals(SplashActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());

        // A second screen is needed because the first one has already finished.
        ShopActivity other = shopActivity();
        menu(other, "Fechar Aplicativo");
        assertTrue(other.isFinishing());
    }

    @Test
    public void deleteSentChecklistsKeepsTheOthers() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation completed = stored(true, false);
        stored(true, true);
        ShopActivity activity = shopActivity();
        // The menu entry is handled by calling openItemSelected with its text, without opening the
        // menu dialog.
        activity.openItemSelected("Apagar Checklists Sincronizados");
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the deletion", () -> "Avaliações excluidas com sucesso.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, helper.getEvaluationDao().countOf());
        // Only the sent evaluation is removed; the completed but unsent one is the one left.
        assertEquals(completed.getId(), helper.getEvaluationDao().queryForAll().get(0).getId());
    }
}
