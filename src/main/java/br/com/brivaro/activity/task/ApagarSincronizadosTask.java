/*
 * Deletes, off the UI thread, each evaluation stored as both synchronized and completed, then
 * reports the outcome on the UI thread. The constructor takes a database helper from
 * OpenHelperManager and onPostExecute releases it, so the two calls only balance when the task is
 * executed. doInBackground hands an integer code to onPostExecute. That method dismisses the
 * progress dialog opened in onPreExecute, shows a toast and, after deletions, asks the activity to
 * reload.
 */
package br.com.brivaro.activity.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.AuthService;
import br.com.brivaro.service.EvaluationService;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class ApagarSincronizadosTask extends AsyncTask<Void, String, Integer> {

    /**
     * Result codes passed from doInBackground to onPostExecute.
     */
    private static final int SUCCESS = 1;
    private static final int NO_EVALUATION = 2;
    Context context;
    AuthService authService;
    ProgressDialog progressDialog;
    private DBHelper helper;
    private ShopActivity activity;

    public ApagarSincronizadosTask(Context context, ShopActivity activity) {
        this.context = context;
        this.activity = activity;
        authService = new AuthService(context);
        helper = OpenHelperManager.getHelper(context, DBHelper.class);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Apagando Checklists sincronizados..");
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
    }

    @Override
    protected Integer doInBackground(Void... params) {
        try {
            QueryBuilder<Evaluation, Integer> queryBuilderEvaluation = helper.getEvaluationDao().queryBuilder();
            // Only rows with both flags true qualify; a completed but unsynchronized evaluation is
            // left in place.
            queryBuilderEvaluation.where().eq("is_synchronized", true).and().eq("is_completed", true);
            List<Evaluation> evaluations = helper.getEvaluationDao().query(queryBuilderEvaluation.prepare());

            if (evaluations.size() > 0) {

                EvaluationService service = new EvaluationService(context);
                for (Evaluation evaluation : evaluations) {
                    // A failed delete is printed and the loop moves on, so the remaining
                    // evaluations are still tried and the task still returns SUCCESS.
                    try {
                        service.delete(evaluation.getId(), true);
                    } catch (SQLException e) {
                        e.printStackTrace();
                    }
                }

                return SUCCESS;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return NO_EVALUATION;
    }

    @Override
    protected void onPostExecute(Integer integer) {
        super.onPostExecute(integer);
        // Balances the getHelper call made in the constructor.
        OpenHelperManager.releaseHelper();
        progressDialog.dismiss();
        if (integer == SUCCESS) {
            Toast.makeText(context, "Avaliações excluidas com sucesso.", Toast.LENGTH_LONG).show();
            // Refreshes the activity so the deleted evaluations no longer appear in it.
            activity.reload();
        } else if (integer == NO_EVALUATION) {
            Toast.makeText(context, "Sem avaliações sincronizadas para excluir.", Toast.LENGTH_LONG).show();
        }
    }
}
