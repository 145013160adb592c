/*
 * Exercises the jobs that talk to the server: login, sending completed evaluations one at a time
 * or as a batch, reloading the checklists and refreshing the shops. Each test builds its data with
 * AppTest helpers such as seed, newEvaluation and answerAll, drives the real activities or
 * services under Robolectric, and uses waitFor to let background work finish. It then checks the
 * database through helper(), the Session preferences, and what server() recorded. The private
 * helpers chain in order: completed writes an evaluation, shops waits for its card, and
 * sendFirstCard sends that card and returns the final dialog text.
 */
package br.com.brivaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.LinearLayout;

import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.activity.SplashActivity;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.model.Result;
import br.com.brivaro.model.ShopVersion;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.AuthService;
import br.com.brivaro.service.EnviarAvaliacaoService;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.utils.Session;

import com.google.gson.JsonObject;

import java.io.File;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The jobs that talk to the server, against the stand-in. */
public class OnlineTest extends AppTest {

    /**
     * Fills in the credentials and presses login, then returns once either outcome is visible: the
     * activity finishing on success, or any toast on refusal. Callers check isFinishing and the
     * latest toast themselves.
     */
    private SplashActivity login(String user, String password) throws Exception {
        server();
        // A stored token sends the splash straight to the shops, as StartTest shows, so it is
        // cleared to get the form every time.
        Session.clearToken(app);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ((EditText) splash.findViewById(R.id.field_login)).setText(user);
        ((EditText) splash.findViewById(R.id.field_password)).setText(password);
        // Without this reset, a toast left by an earlier attempt would end the wait below at once.
        ShadowToast.reset();
        splash.findViewById(R.id.btn_login).performClick();
        waitFor("the login", () -> splash.isFinishing() || ShadowToast.shownToastCount() > 0);
        return splash;
    }

    /**
     * One user is walked through an empty form, a wrong password, a good login and a repeat login,
     * and then the test switches to another user; each step keeps the database of the step before.
     */
    @Test
    public void loginLoadsTheUsersDataAndSendsTheStoredLogs() throws Exception {
        SplashActivity empty = login("", "");
        assertEquals("Falha ao efetuar Login: Preencha usuário e senha.", ShadowToast.getTextOfLatestToast());
        assertFalse(empty.isFinishing());
        SplashActivity wrong = login("ana", "errada");
        assertEquals("Falha ao efetuar Login: usuário ou senha inválidos.", ShadowToast.getTextOfLatestToast());
        assertFalse(wrong.isFinishing());

        // A log stored before the login must be sent and removed by it, which the wait on an empty
        // log table and the check on server().getLogs() below prove.
        LogChecklist.create(app, "Criou Checklist", "1", "5");
        SplashActivity splash = login("ana", "segredo");
        assertEquals(ShopActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        DBHelper helper = helper();
        assertEquals("Ana Souza", Session.getString("KEY_USER", "KEY_USER_NAME", app));
        // These counts are the server's data for "ana": 2 categories, 6 items, 3 shops and 3 shop
        // versions.
        assertEquals(2, helper.getCategoryDao().countOf());
        assertEquals(6, helper.getItemDao().countOf());
        assertEquals(3, helper.getShopDao().countOf());
        assertEquals(3, helper.getShopVersionDao().countOf());
        // The logs go out in the background, so the table is polled until it is empty instead of
        // being checked once.
        waitFor("the logs", () -> helper.getLogDao().countOf() == 0);
        assertTrue(server().getLogs().toString().contains("Criou Checklist"));

        // The same user again keeps the data and takes the new token
        String firstToken = Session.getAccessToken(app);
        // This local evaluation must survive a second login by the same user, which the count of 1
        // below checks.
        newEvaluation();
        login("ana", "segredo");
        assertFalse(firstToken.equals(Session.getAccessToken(app)));
        assertEquals(1, helper.getEvaluationDao().countOf());

        // Another user recreates the tables with that user's checklists
        login("bruno", "senha123");
        // After the switch the session holds the other user's id and the evaluations are gone,
        // while categories and shops now come from that user's checklist.
        assertEquals("8", Session.getId(app));
        assertEquals(0, helper.getEvaluationDao().countOf());
        assertEquals("Checklist Depósito", helper.getCategoryDao().queryForAll().get(0).getVersion_name());
        assertEquals(1, helper.getShopDao().countOf());
    }

    /** A completed evaluation of that shop, every item answered. */
    private Evaluation completed(int shopId) throws Exception {
        EvaluationService service = new EvaluationService(app);
        Evaluation evaluation = service.getEvaluation(service.createEvaluation(shopId, 1, "-22.9", "-47.0"));
        answerAll(evaluation);
        evaluation.setIs_completed(true);
        evaluation.setEnd_date(new Date());
        // This name lets sendOneEvaluationFromItsCard find this evaluation among those the server
        // stored.
        evaluation.setResponsible("Carlos");
        evaluation.update(app);
        return evaluation;
    }

    /**
     * The cards are filled after setup returns, so this waits until the completed list or the open
     * list holds at least one.
     */
    private ShopActivity shops() throws Exception {
        ShopActivity activity = Robolectric.buildActivity(ShopActivity.class).setup().get();
        waitFor("the cards", () -> ((LinearLayout) activity.findViewById(R.id.completed_evaluation_rows)).getChildCount()
                + ((LinearLayout) activity.findViewById(R.id.open_evaluation_rows)).getChildCount() > 0);
        return activity;
    }

    /** Sends the first completed card as the user would, and runs the service Android would start. */
    private String sendFirstCard(ShopActivity activity) throws Exception {
        ((LinearLayout) activity.findViewById(R.id.completed_evaluation_rows)).getChildAt(0).performClick();
        // The card's second menu entry, once confirmed, is the one that starts the send service
        // checked below.
        shadowOf(dialog()).clickOnItem(1);
        press(DialogInterface.BUTTON_POSITIVE);
        // Robolectric records started services without running them, so the intent is taken and
        // EnviarAvaliacaoService is started with it by hand.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(EnviarAvaliacaoService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(EnviarAvaliacaoService.class, service).create().startCommand(0, 1);
        // Both the success text and the refusal text begin with "Avalia", so this one wait covers
        // every outcome of a single send.
        waitFor("the result", () -> dialog() != null && message(dialog()).startsWith("Avalia"));
        return message(dialog());
    }

    /**
     * The evaluation for shop 5 is accepted. It is flagged synchronized locally, the server keeps
     * all 6 results, and exactly one photo is uploaded.
     */
    @Test
    public void sendOneEvaluationFromItsCard() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = completed(5);
        ShopActivity activity = shops();
        assertEquals("Avaliação enviada com sucesso.", sendFirstCard(activity));
        Evaluation sent = helper.getEvaluationDao().queryForId(evaluation.getId());
        assertTrue(sent.getIs_synchronized());
        // Takes the last evaluation the server stored for shop 5 with responsible "Carlos". reduce
        // keeps the last match, and get fails the test if there is none.
        JsonObject stored = server().getEvaluations().stream()
                .filter(e -> e.get("idLoja").getAsInt() == 5 && e.get("responsavel").getAsString().equals("Carlos"))
                .reduce((a, b) -> b).get();
        assertEquals(6, stored.getAsJsonArray("resultado").size());
        // The photo belongs to the result for item 111, so the server's photo directory must hold
        // a non-empty folder named after its prodId.
        Result withPhoto = helper.getResultDao().queryForEq("item_id", 111).get(0);
        assertTrue(new File(server().getPhotoDir(), withPhoto.getProdId().toString()).list().length > 0);
        assertEquals(1, helper.getImageDao().queryForEq("uploaded", true).size());
    }

    /**
     * The server reports shop 6 as already approved, so the send is refused and the evaluation
     * stays unsynchronized.
     */
    @Test
    public void anApprovedEvaluationIsRefused() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = completed(6);
        ShopActivity activity = shops();
        assertEquals("Avaliação já aprovada pelo supervisor, não será necessário sincronizar novamente.", sendFirstCard(activity));
        assertFalse(helper.getEvaluationDao().queryForId(evaluation.getId()).getIs_synchronized());
    }

    /** A completed evaluation of that shop whose photo file is gone, so the photo can't be sent. */
    private Evaluation withoutItsPhoto(int shopId) throws Exception {
        // The last image row is taken as this evaluation's photo because completed has just
        // created it. The delete must succeed, and with no image rows at all the index -1 would
        // throw.
        Evaluation evaluation = completed(shopId);
        List<Image> images = helper().getImageDao().queryForAll();
        assertTrue(new File(images.get(images.size() - 1).getPath()).delete());
        return evaluation;
    }

    /**
     * Three evaluations give three outcomes: shop 5 is sent, shop 6 is refused as approved, and
     * shop 7 fails on its missing photo. That gives a total of 3, with 2 errors and 1 sent.
     */
    @Test
    public void sendAllShowsTheTotals() throws Exception {
        DBHelper helper = seed("ana");
        completed(5);
        completed(6);
        withoutItsPhoto(7);
        ShopActivity activity = shops();
        activity.findViewById(R.id.sincronizar).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the totals", () -> message(dialog()).startsWith("Total"));
        assertEquals("Total de avaliações: 3\nAvaliações com erro: 2\nAvaliações enviadas com sucesso: 1", message(dialog()));
        assertEquals(1, helper.getEvaluationDao().queryForEq("is_synchronized", true).size());
    }

    /**
     * The intent is the one for the last step of a batch: "todas" marks a batch and "ultima" its
     * last evaluation, so the service ends by producing the totals.
     */
    @Test
    public void aFailedLastEvaluationOfABatchStaysUnsent() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = withoutItsPhoto(5);
        Intent batch = new Intent(app, EnviarAvaliacaoService.class).putExtra("evaluationId", (int) evaluation.getId())
                .putExtra("todas", true).putExtra("ultima", true);
        Robolectric.buildService(EnviarAvaliacaoService.class, batch).create().startCommand(0, 1);
        // With no screen to show them, the totals are read from the Session flash. String.valueOf
        // turns a missing flash into "null", so the check stays false instead of throwing.
        waitFor("the totals", () -> String.valueOf(Session.getFlash(app)).startsWith("Total"));
        assertFalse(helper.getEvaluationDao().queryForId(evaluation.getId()).getIs_synchronized());
    }

    /**
     * Picks the update entry and confirms twice: first the choice, then the warning that begins
     * with "ATENÇÃO".
     */
    private static void updateChecklists(ShopActivity activity) {
        activity.openItemSelected("Realizar atualização dos checklists");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(message(dialog()).startsWith("ATENÇÃO"));
        press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Item 100 is deleted first, so the count of 6 after the update proves that the items were
     * reloaded.
     */
    @Test
    public void updateChecklistsAsksTwiceThenReloadsEverything() throws Exception {
        DBHelper helper = seed("ana");
        newEvaluation();
        helper.getItemDao().deleteById(100);
        ShopActivity activity = shops();
        // A refusal of the server keeps everything
        String token = Session.getAccessToken(app);
        // The server does not accept this token, so the first update fails, and the error text and
        // the evaluation that remains show that nothing was wiped.
        Session.setToken("vencido", app);
        updateChecklists(activity);
        waitFor("the refusal", () -> message(dialog()).startsWith("Erro"));
        assertEquals("Erro ao atualizar versão. Message: Resposta inválida do servidor.", message(dialog()));
        assertEquals(1, helper.getEvaluationDao().countOf());
        press(DialogInterface.BUTTON_POSITIVE);

        // With the good token back the update succeeds. It clears the evaluations, restores the
        // deleted item and clears the completed marks of the shops.
        Session.setToken(token, app);
        updateChecklists(activity);
        waitFor("the update", () -> "Versão atualizada com sucesso".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, helper().getEvaluationDao().countOf());
        assertEquals(6, helper().getItemDao().countOf());
        assertEquals(0, helper().getShopDao().queryForEq("completed", true).size());
    }

    /**
     * A leftover shop 99 in version 1 must be replaced, not merged: afterwards version 1 holds
     * exactly the server's 3 shops. A refused token makes updateShops return false.
     */
    @Test
    public void updateShopsReplacesTheShopsOfEachVersion() throws Exception {
        DBHelper helper = seed("ana");
        ShopVersion stale = new ShopVersion();
        stale.setShopId(99);
        stale.setVersionId(1);
        helper.getShopVersionDao().create(stale);
        assertTrue(new AuthService(app).updateShops());
        assertEquals(3, helper.getShopVersionDao().queryForEq("versionId", 1).size());
        assertTrue(helper.getShopVersionDao().queryForEq("shopId", 99).isEmpty());
        Session.setToken("vencido", app);
        assertFalse(new AuthService(app).updateShops());
    }
}
