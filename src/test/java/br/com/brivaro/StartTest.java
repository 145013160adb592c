/*
 * Checks start-up: the application's onCreate sets up the ACRA reporter and removes some old
 * backups. The splash shows the login form, or goes straight to the shops when a token is stored.
 */
package br.com.brivaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;

import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.activity.SplashActivity;
import br.com.brivaro.utils.Session;

import java.io.File;

import org.acra.ACRA;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTest {

    @Test
    public void applicationStartsTheReporterAndEmptiesOldBackups() throws Exception {
        // Backup folder 3 with a photo and a plain file named 4 must be removed, while folder 100
        // must stay. onCreate is then called by hand so it runs after these exist.
        File backup = new File(Environment.getExternalStorageDirectory(), ".checklist_gerp/backups/3");
        backup.mkdirs();
        new File(backup, "pic_1.jpg").createNewFile();
        File plainFile = new File(backup.getParentFile(), "4");
        plainFile.createNewFile();
        File kept = new File(Environment.getExternalStorageDirectory(), ".checklist_gerp/backups/100");
        kept.mkdirs();
        ((MyApplication) app).onCreate();
        assertFalse(backup.exists());
        assertFalse(plainFile.exists());
        assertTrue(kept.exists());
        assertNotNull(ACRA.getErrorReporter());
    }

    @Test
    public void launcherShowsTheLoginFormOrTheShopsWithAStoredToken() throws Exception {
        SplashActivity login = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(login.findViewById(R.id.btn_login));
        assertFalse(login.isFinishing());

        // Any stored token, here "abc", is enough for the splash to skip the form.
        Session.setToken("abc", app);
        SplashActivity stored = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(ShopActivity.class.getName(), shadowOf(stored).getNextStartedActivity().getComponent().getClassName());
        assertTrue(stored.isFinishing());
    }
}
