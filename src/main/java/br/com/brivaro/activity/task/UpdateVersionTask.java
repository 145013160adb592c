package br.com.brivaro.activity.task;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.service.EvaluationService;

/**
 * Asks EvaluationService to update the version on a background thread and reports the outcome to
 * the ShopActivity that started it. The progress dialog shown in onPreExecute cannot be dismissed
 * by the user, so it stays until onPostExecute handles the result. A normal return gives
 * UPDATE_CONCLUDED, which logs, reloads the activity and shows a toast. An exception gives
 * ERROR_GENERAL with its message in an alert.
 */
public class UpdateVersionTask extends AsyncTask<Void, String, Integer> {
    private ShopActivity context;
    private ProgressDialog progress;
    private Integer HAS_NO_UPDATE = 1;
    private Integer ERROR_GENERAL = 2;
    private Integer UPDATE_CONCLUDED = 3;
    private String errorTrace;
    private EvaluationService evaluationService;

    public UpdateVersionTask(ShopActivity context) {
        this.context = context;
        this.evaluationService = new EvaluationService(this.context);
    }

    @Override
    protected Integer doInBackground(Void... voids) {
        try {
            // Only an exception changes the outcome, since the call returns nothing that is
            // checked here.
            evaluationService.updateVersion();
            return UPDATE_CONCLUDED;

        } catch (Exception e) {
            e.printStackTrace();
            errorTrace = e.getMessage();
            return ERROR_GENERAL;
        }
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(context);
        progress.setMessage("Atualizando Versão...");
        // Disabling both the back-button cancel and outside-touch dismissal keeps the activity
        // blocked while the update runs.
        progress.setCancelable(false);
        progress.setCanceledOnTouchOutside(false);
        progress.show();
        LogChecklist.create(context, "Iniciou Atualização de Versão", null, null);
    }

    @Override
    protected void onPostExecute(Integer result) {
        // No database helper is released here, because this task never acquires one.
        if(result.equals(UPDATE_CONCLUDED)){
            LogChecklist.create(context, "Concluiu Atualização de Versão", null, null);
            context.reload();
            Toast.makeText(context, "Versão atualizada com sucesso", Toast.LENGTH_LONG).show();
            progress.dismiss();
        }else if(result.equals(HAS_NO_UPDATE)){
            LogChecklist.create(context, "Concluiu Atualização de Versão sem novos dados", null, null);
            Toast.makeText(context, "Você já possui a versão mais atual.", Toast.LENGTH_LONG).show();
            progress.dismiss();
        }else if(result.equals(ERROR_GENERAL)){
            LogChecklist.create(context, "Erro Atualização de Versão", null, null);
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            // errorTrace holds the exception message, and a null message appears as the text
            // "null".
            dialog.setMessage("Erro ao atualizar versão. Message: " + errorTrace);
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
