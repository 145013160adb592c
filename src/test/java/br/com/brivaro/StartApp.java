/*
 * Launches the app from its launcher and saves a PNG of the login screen and of the main screen.
 * The launcher activity is resolved by name through the package manager and logged in with fixed
 * credentials, and the intent it starts is followed to the next activity. screen then renders each
 * activity, and the native graphics mode makes Robolectric draw real pixels.
 */
package br.com.brivaro;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as Android would (README: mvn test -Dtest=StartApp): the server stand-in, the
 * launcher of the manifest, and a PNG of each screen under target/. Not part of the default run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @SuppressWarnings("unchecked")
    @Test
    public void start() throws Exception {
        server();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Class.forName returns an untyped class, hence the unchecked casts that the annotation
        // silences.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(type, launcher).setup().get();
        screen(splash, "screen-login.png");

        ((EditText) splash.findViewById(R.id.field_login)).setText("ana");
        ((EditText) splash.findViewById(R.id.field_password)).setText("segredo");
        splash.findViewById(R.id.btn_login).performClick();
        waitFor("the login", splash::isFinishing);
        Intent next = org.robolectric.Shadows.shadowOf(splash).getNextStartedActivity();
        Activity shops = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
        // The tutorial view becoming visible is taken as the sign that the main screen has loaded.
        waitFor("the main screen", () -> shops.findViewById(R.id.tutorial).getVisibility() == View.VISIBLE);
        screen(shops, "screen-main.png");
    }

    /**
     * Measures and lays out the window's root view at exactly 720 by 1280 and draws it into a
     * bitmap of that size. It writes the bitmap as a lossless PNG, so the quality of 100 has no
     * effect, and an empty file fails the test.
     */
    private static void screen(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target", name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(file.length() > 0);
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
