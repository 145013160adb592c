/*
 * Marks every stored ShopVersion as not completed on a background thread and reports the outcome
 * to the ShopActivity that started it. onPreExecute shows a progress dialog and logs the start to
 * LogChecklist. doInBackground takes the ORMLite helper and returns UPDATE_CONCLUDED, or returns
 * ERROR_GENERAL and keeps the exception message. onPostExecute releases the helper, logs the
 * outcome and either reloads the activity or shows an error dialog.
 */
package br.com.brivaro.activity.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.model.ShopVersion;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.AuthService;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.List;

public class UpdateShopTask extends AsyncTask<Void, String, Integer> {
    private ShopActivity context;
    private ProgressDialog progress;
    /**
     * The codes are boxed Integers, and onPostExecute matches the returned value with equals, one
     * branch per code.
     */
    private Integer FAIL = 1;
    private Integer ERROR_GENERAL = 2;
    private Integer UPDATE_CONCLUDED = 3;
    private String errorTrace;
    private AuthService authService;

    public UpdateShopTask(ShopActivity context) {
        this.context = context;
        this.authService = new AuthService(this.context);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // The helper is taken on the background thread, and the releaseHelper call in
            // onPostExecute balances it.
            final DBHelper helper = OpenHelperManager.getHelper(context, DBHelper.class);
            //libera lojas
            List<ShopVersion> shopVersions = helper.getShopVersionDao().queryForAll();
            // Each row is saved on its own. An exception partway leaves earlier rows cleared and
            // later ones untouched. An empty table still returns UPDATE_CONCLUDED.
            for(ShopVersion shopVersion: shopVersions) {
                shopVersion.setCompleted(false);
                shopVersion.update(context);
            }
            return UPDATE_CONCLUDED;

        } catch (Exception e) {
            e.printStackTrace();
            // getMessage may be null, and string concatenation then shows the word "null" in the
            // error dialog.
            errorTrace = e.getMessage();
            return ERROR_GENERAL;
        }
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(context);
        progress.setMessage("Atualizando Lojas...");
        progress.show();
        LogChecklist.create(context, "Iniciou Atualização de Lojas", null, null);
    }

    @Override
    protected void onPostExecute(Integer result) {
        OpenHelperManager.releaseHelper();
        if(result.equals(UPDATE_CONCLUDED)){
            LogChecklist.create(context, "Concluiu Atualização de Lojas", null, null);
            context.reload();
            Toast.makeText(context, "Lojas atualizadas com sucesso", Toast.LENGTH_LONG).show();
            progress.dismiss();
        }else if(result.equals(FAIL)){
            LogChecklist.create(context, "Falhou Atualização de Lojas", null, null);
            Toast.makeText(context, "Falha ao atualizar loja.", Toast.LENGTH_LONG).show();
            progress.dismiss();
        }else if(result.equals(ERROR_GENERAL)){
            LogChecklist.create(context, "Erro Atualização de Lojas", null, null);
            // On this branch the progress dialog stays on screen under the alert until the user
            // presses OK.
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            dialog.setMessage("Erro ao atualizar lojas. Message: " + errorTrace);
            dialog.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,
                                        int which) {
                        dialog.dismiss();
                        progress.dismiss();
                    }
            });
            dialog.show();
        }
}

    @Override
    protected void onProgressUpdate(String... values) {
        progress.setMessage(values[0]);
    }
}
