/*
 * Sets up crash reporting with Crashlytics through Fabric and with ACRA when the app process
 * starts, then runs a one-time cleanup of backup folders on external storage. The cleanup runs
 * only when the versao string resource reads "2.1", and it stays in that one method. A
 * SQLException from it is printed and startup carries on.
 */
package br.com.brivaro;

import android.app.Application;
import android.os.Environment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

@ReportsCrashes(formKey = "")
public class MyApplication extends Application {

    private List<String> diretorioExistentes;

    @Override
    public void onCreate() {
        super.onCreate();
        // Both reporters are set up before the cleanup, so a crash during it can be reported.
        Fabric.with(this, new Crashlytics());
        ACRA.init(this);

        try {
            verificaImagensParaApagar();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void verificaImagensParaApagar() throws SQLException {
        Log.d("teste", "1");
        // On any other version value the method does nothing beyond its first log line.
        if (this.getString(R.string.versao).equals("2.1")) {
            {
                Log.d("teste", "2");
                // Scans the numbered folders 1 through 99 under .checklist_gerp/backups; a missing
                // number is skipped, not treated as the end.
                for (int i = 1; i < 100; i++) {

                    File f = new File(Environment.getExternalStorageDirectory() + "/.checklist_gerp/backups/" + i + "/");
                    if (f.exists()) {
                        Log.d("teste", "3");
                        // listFiles returns null when the path is not a readable directory.
                        File[] files = f.listFiles();
                        if (files != null && files.length > 0) {
                            Log.d("teste", "4");
                            for (File file : files) {
                                file.delete();
                            }
                        }
                        // File.delete on a directory succeeds only when it is empty, so a folder
                        // that still holds a subdirectory with contents, or a file that failed to
                        // delete, is left in place.
                        f.delete();
                    }

                }
            }
        }
    }
}
