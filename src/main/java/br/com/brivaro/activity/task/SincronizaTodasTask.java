/*
 * Runs in the background a query for evaluations marked completed and not synchronized, and
 * processes them in order while a connectivity check passes. For each one it sends the answers and
 * then the images of its results through EvaluationService, and it tallies successes and failures
 * in fields that onPostExecute later reads. A second thread polls the shared static Flash.texto
 * and republishes it as progress until the volatile message flag is cleared. onPreExecute must
 * create the dialog before those updates arrive, because onProgressUpdate writes into it. The
 * DBHelper taken in the constructor is released in onPostExecute.
 */
package br.com.brivaro.activity.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.Result;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.utils.ConnectionUtil;
import br.com.brivaro.utils.Flash;
import br.com.brivaro.utils.Session;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

/**
 * Sends every evaluation that is completed but not yet synchronized, one at a time, then reports
 * totals. STATUS_SUCESSO means the loop ran to the end and STATUS_FALHA that the connection was
 * lost partway through.
 */
public class SincronizaTodasTask extends AsyncTask<Evaluation, String, Integer> {

    Context context;

    /**
     * currentEvaluation is the 1-based position shown in messages such as "2/5". The totals feed
     * the summary dialog.
     */
    private int currentEvaluation;
    private int totalEvaluation;
    private int totalSuccess, totalFalha;
    ProgressDialog progressDialog;
    private Activity activity;
    private boolean noImage;
    /**
     * Written by the background worker thread and read by the polling thread, hence volatile;
     * while it is true the polling thread keeps running.
     */
    private volatile boolean message;
    /**
     * Outcome of the latest sincronizaAvaliacao call, which the switch in doInBackground reads
     * right after the call.
     */
    private int statusAtual;
    private static final int STATUS_SUCESSO = 1;
    private static final int STATUS_FALHA = 2;
    private DBHelper helper;

    /**
     * The cast requires an Activity, since onPostExecute calls recreate() on it; a plain Context
     * throws ClassCastException here. Each getHelper is paired with the releaseHelper in
     * onPostExecute.
     */
    public SincronizaTodasTask(Context context) {
        this.context = context;
        activity = (Activity) context;
        helper = OpenHelperManager.getHelper(context, DBHelper.class);
        message = true;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Sincronizando Checklists Concluídos");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(final Evaluation... evaluation) {
        try {
            //msg
            Thread threadMessage = new Thread(new Runnable() {
                public void run() {
                    while (message) {
                        if(Flash.texto != null){
                            publishProgress(Flash.texto);
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    Flash.texto = null;
                }
            });
            threadMessage.start();

            // Selects rows where is_synchronized is false and is_completed is true, which are the
            // evaluations finished on the device and not yet sent.
            final QueryBuilder<Evaluation, Integer> qbEvaluation = helper.getEvaluationDao().queryBuilder();
            qbEvaluation.where().eq("is_synchronized", false)
                    .and()

                    .eq("is_completed", true);
            List<Evaluation> evaluationList = helper.getEvaluationDao().query(qbEvaluation.prepare());
            EvaluationService service = new EvaluationService(context);
            // The counters are reset here rather than in the constructor, so the totals describe
            // only this run.
            currentEvaluation = 1;
            totalFalha = 0;
            totalSuccess = 0;
            statusAtual = 0;
            totalEvaluation = evaluationList.size();
            Log.d("evaluationList", "" + evaluationList.size());
            // With an empty list the loop is skipped, and STATUS_SUCESSO leads to a summary
            // showing zero for all three totals.
            if (totalEvaluation > 0) {
                for (Evaluation pendingEvaluation : evaluationList) {
                    // Connectivity is checked before each evaluation. If it drops, the remaining
                    // evaluations are left for a later run and the task returns STATUS_FALHA.
                    if (ConnectionUtil.isConnected(context) == true) {
                        Log.d("log", "Sincronizando avaliação " + currentEvaluation + " / " + totalEvaluation);
                        Log.d("totalSuccess", "" + totalSuccess);
                        sincronizaAvaliacao(service, pendingEvaluation);
                        Log.d("totalSuccess2", "" + totalSuccess);
                        // sincronizaAvaliacao sets statusAtual. Any value other than failure is
                        // counted as a success.
                        switch (statusAtual) {
                            case STATUS_SUCESSO:
                                totalSuccess++;
                                break;
                            case STATUS_FALHA:
                                totalFalha++;
                                // Writing is_synchronized back as false keeps this evaluation in
                                // the query result of the next run.
                                pendingEvaluation.setIs_synchronized(false);
                                pendingEvaluation.update(context);
                                break;
                            default:
                                totalSuccess++;
                                break;
                        }
                        Log.d("totalSuccess3", "" + totalSuccess);
                        currentEvaluation++;
                    } else {
                        // The polling thread is stopped on this path too, because the method
                        // returns before reaching the shared stop at the end.
                        message = false;
                        return STATUS_FALHA;
                    }
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        message = false;
        return STATUS_SUCESSO;
    }

    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // The dialog shows Flash.texto as read at this moment, not the published values, so each
        // update shows the latest message written by sincronizaAvaliacao.
        progressDialog.setMessage(Flash.texto);
    }

    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
        OpenHelperManager.releaseHelper();
        progressDialog.dismiss();
        // On STATUS_SUCESSO a summary is shown, and OK recreates the activity so the list reflects
        // the new sync state. Any other result shows a connection toast and recreates immediately.
        if (result == STATUS_SUCESSO) {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
            alertDialog.setTitle("Resultado");
            alertDialog.setMessage("Total de avaliações: " + totalEvaluation + "\n"
                    + "Avaliações com erro: " + totalFalha + "\n"
                    + "Avaliações enviadas com sucesso: " + totalSuccess);
            alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    activity.recreate();
                }
            });
            alertDialog.show();
        } else {
            Toast.makeText(context, "Verifique sua conexão com a internet.", Toast.LENGTH_LONG).show();
            activity.recreate();
        }
    }


    /**
     * Reloads the evaluation by id through the service, then sends its answers. On success it
     * gathers only the results that have images and uploads those images in order. Each image that
     * uploads is marked uploaded in the database. For example, two results with 2 and 3 images
     * give countImages 5 and messages "Enviando imagem 1/5" through "5/5".
     */
    private void sincronizaAvaliacao(EvaluationService evaluationService, Evaluation evaluationReceived) {
        Evaluation evaluation = evaluationService.getEvaluation(evaluationReceived.getId());
        Flash.texto = "Sincronizando avaliação " + currentEvaluation + "/" + totalEvaluation;
        // The status starts as failure, so any path that does not get the answers through counts as
        // a failed evaluation; after that, one image that is not sent makes it a failure again.
        statusAtual = STATUS_FALHA;
        Boolean sendQuestions = evaluationService.sendQuestions(evaluation, context);
        // A null and a false reply both leave STATUS_FALHA, and images are not attempted in either
        // case.
        if (sendQuestions == null) {
            statusAtual = STATUS_FALHA;
        } else if (sendQuestions) {
            statusAtual = STATUS_SUCESSO;
            int countImages = 0;
            List<Result> resultList = new ArrayList<>();
            for (Result result : evaluation.getResults()) {
                // Results without images are left out, so imageIndex and countImages count only
                // the images that are actually sent.
                if (result.getImages().size() > 0) {
                    countImages += result.getImages().size();
                    resultList.add(result);
                }
            }

            if (countImages > 0) {
                Integer imageIndex = 1;
                for (Result result : resultList) {
                    for (Image image : result.getImages()) {
                        try {
                            Flash.texto = "Sincronizando avaliação " + currentEvaluation + "/" + totalEvaluation + "\n" +
                                            "Enviando imagem " + imageIndex + "/" + countImages;
                            // The enterprise id is read from Session for each image. The
                            // evaluation id comes from the reloaded evaluation, not the one passed
                            // in.
                            if (evaluationService.sendImage(result, image,
                                    Session.getString("KEY_ENTERPRISE", "KEY_ENTERPRISE_ID", context),
                                    evaluation.getId())) {
                                image.setUploaded(true);
                                image.update(context);
                            } else {
                                noImage = true;
                                statusAtual = STATUS_FALHA;
                            }
                        } catch (Exception e) {
                            // An exception on one image is reported silently, counts as a failure,
                            // and the loop moves on to the next image.
                            statusAtual = STATUS_FALHA;
                            ACRA.getErrorReporter().handleSilentException(e);
                            e.printStackTrace();
                        }
                        imageIndex++;
                    }
                }
            } else {
                // No image upload happens, so the status stays STATUS_SUCESSO from the answers
                // upload.
                publishProgress(resultList.size() + " Nenhuma Imagem Encontrada...");
            }
        }
    }
}
