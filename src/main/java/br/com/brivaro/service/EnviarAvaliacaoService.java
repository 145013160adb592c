/*
 * Uploads one stored evaluation to the server in the background and reports the outcome by
 * broadcast. onStartCommand reads the evaluation id and the batch flags "todas" and "ultima",
 * loads the evaluation, and runs an AsyncTask from a new thread. The task sends the answers first,
 * then every image of the results that have images, marking each uploaded image. Progress and the
 * final status go out as "REOPEN_PROGRESS" broadcasts; in batch mode each unit is tallied in the
 * Flash counters and a summary is broadcast only for the last unit. The DB helper is taken in
 * onCreate and released in onDestroy, which follows stopSelf in sendStatus.
 */
package br.com.brivaro.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.Result;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.utils.Flash;
import br.com.brivaro.utils.Session;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.acra.ACRA;

public class EnviarAvaliacaoService extends Service {

	Evaluation evaluation;
	private DBHelper helper;
	public static final Integer COMPLETED_SUCCESS = 1;
	public static final Integer COMPLETED_FAILED = 2;
	private EvaluationService evaluationService;
	private boolean todas;
	/**
	 * Shared with the inner task: set true when any image upload returns false or throws, so
	 * onPostExecute reports partial success or counts the unit as failed.
	 */
	private Boolean noImage = false;
	private boolean ultima;

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		helper = OpenHelperManager.getHelper(getApplicationContext(), DBHelper.class);
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {

		Log.i("DEBUGSERVICE", "START COMMAND");

		// getInt returns 0 when the key is absent.
		Integer evaluationId = intent.getExtras().getInt("evaluationId");

		// If reading the flags throws, the run is treated as a single unit that is also the last.
		try {
			this.todas = intent.getExtras().getBoolean("todas");
			this.ultima = intent.getExtras().getBoolean("ultima");
		} catch (Exception e) {
			e.printStackTrace();
			this.ultima = true;
			this.todas = false;
		}

		evaluationService = new EvaluationService(getApplicationContext());

		evaluation = evaluationService.getEvaluation(evaluationId);

		// Holds the outer evaluation field, which is read again later by the task's image upload
		// and by onPostExecute.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				EnviarAvaliacaoServiceTask task = new EnviarAvaliacaoServiceTask(getApplicationContext(), ultima);
				task.execute(evaluation);
			}
		});
		thread.start();

		// Not restarted after the system kills it: a restart would come without the intent.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		OpenHelperManager.releaseHelper();
		super.onDestroy();
	}

	/**
	 * Runs the upload off the UI thread; each publishProgress becomes a broadcast through
	 * onProgressUpdate.
	 */
	public class EnviarAvaliacaoServiceTask extends AsyncTask<Evaluation, String, Integer> {

		private Context context;
		public final Integer STATUS_SUCESSO = 1;
		public final Integer STATUS_FALHA = 2;
		public final Integer STATUS_BLOCKED = 3;
		private EvaluationService evaluationService;
		private boolean ultima;

		public EnviarAvaliacaoServiceTask(Context context, boolean ultima) {
			this.context = context;
			this.ultima = ultima;
			evaluationService = new EvaluationService(context);
		}

		@Override
		protected Integer doInBackground(Evaluation... evaluations) {

			Evaluation evaluationReceived = evaluations[0];

			publishProgress("Enviando respostas...");

			// Tri-state result: null means blocked (already approved by the supervisor), false
			// means failed, and true means the answers were sent.
			Boolean sendQuestions = evaluationService.sendQuestions(evaluationReceived, context);

			if (sendQuestions == null) {
				return STATUS_BLOCKED;
			}

			if (sendQuestions) {
				publishProgress("Respostas Enviadas.");

				publishProgress("Procurando por imagens...");
				// Counts images across results and keeps only results that have any, so progress
				// can read "Enviando imagem 2/5".
				int countImages = 0;
				List<Result> resultList = new ArrayList<Result>();
				for (Result result: evaluationReceived.getResults()) {
					if (result.getImages().size() > 0) {
						countImages += result.getImages().size();
						resultList.add(result);
					}
				}

				Integer imageIndex = 1;
				if (countImages > 0) {
					publishProgress(countImages + " Imagens encontradas...");
					for (Result result : resultList) {
						for (Image image : result.getImages()) {
							try {
								publishProgress("Enviando imagem " + imageIndex + "/" + countImages + "...");
								// Sends the enterprise id from the session with the id of the
								// outer evaluation; a false return leaves the image unmarked for a
								// later retry.
								if (evaluationService.sendImage(result, image, Session.getString("KEY_ENTERPRISE", "KEY_ENTERPRISE_ID", context), evaluation.getId())){
									image.setUploaded(true);
									image.update(context);
								}else{
									noImage = true;
								}
							} catch (Exception e) {
								// A failing image is reported silently and counts as not sent; the
								// loop moves on, so one bad image does not abort the rest.
								noImage = true;
								ACRA.getErrorReporter().handleSilentException(e);
								e.printStackTrace();
                            }
							imageIndex++;
						}
					}
				} else {
					publishProgress(resultList.size() + " Nenhuma Imagem Encontrada...");
				}

				// Success is returned even if some images failed; that case reaches onPostExecute
				// only through noImage.
				return STATUS_SUCESSO;
			}

			return STATUS_FALHA;
		}

		@Override
		protected void onPreExecute() {
			publishProgress("Aguarde...");
		}

		@Override
		protected void onPostExecute(Integer result) {

			// se nao for "enviar todas" e a operacao acabar com sucesso
			if (result == STATUS_SUCESSO && !todas) {
				if (noImage) {
					try {
						Log.d("noImage", noImage+"");
						evaluation.setIs_synchronized(false);
						evaluation.update(context);
					} catch (SQLException e) {
						e.printStackTrace();
					}
					sendStatus("Avaliação enviada parcialmente.", COMPLETED_SUCCESS);
					Log.d("avaliacao", "1");
				}else{
					sendStatus("Avaliação enviada com sucesso.", COMPLETED_SUCCESS);
					Log.d("avaliacao", "2");
				}
			}

			// se nao for "enviar todas" e der falhar
			else if (result == STATUS_FALHA && !todas) {
				sendStatus("Falha ao enviar a avaliação. Avaliação enviada parcialmente, por favor tente reenviar o backup após checar sua conexão com a internet.", COMPLETED_FAILED);
			}

			// se nao for "enviar todas" e estiver bloqueado
			else if (result == STATUS_BLOCKED && !todas) {
				sendStatus("Avaliação já aprovada pelo supervisor, não será necessário sincronizar novamente.", COMPLETED_FAILED);
			}

			// caso seja "enviar todas"
			else if (todas) {
				Log.d("isLast service", "" +ultima);
				if (!ultima) { // se nao for a ultima
					// In both branches a non-last unit broadcasts an empty message with
					// COMPLETED_SUCCESS, so the status alone does not show this unit's outcome;
					// that is only toasted and counted in Flash.
					if (result == STATUS_SUCESSO && !noImage) {
						sendStatus("", COMPLETED_SUCCESS);
						Toast.makeText(context,
										"Unidade " + evaluation.getNameShop(helper) + " enviada com sucesso.",
										Toast.LENGTH_LONG).show();
						Flash.numSucesso++;
					} else {
						try {
							// A unit that failed or lost images, the last one too, is marked
							// unsynchronized again so it can be resent later.
							evaluation.setIs_synchronized(false);
							evaluation.update(context);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						sendStatus("", COMPLETED_SUCCESS);
						Toast.makeText(context, "Falha ao enviar unidade " + evaluation.getNameShop(helper),
								       Toast.LENGTH_LONG).show();
						Flash.numFalha++;
					}
				} else { // se for a ultima
					if (result == STATUS_SUCESSO && !noImage) {
						Toast.makeText(context,
								       "Unidade " + evaluation.getNameShop(helper) + " enviada com sucesso.",
								       Toast.LENGTH_LONG).show();
						Flash.numSucesso++;
					} else {
						try {
							evaluation.setIs_synchronized(false);
							evaluation.update(context);
						} catch (SQLException e) {
							e.printStackTrace();
						}
						Toast.makeText(context, "Falha ao enviar unidade " + evaluation.getNameShop(helper),
								       Toast.LENGTH_LONG).show();
						Flash.numFalha++;
					}

					// Counters are static and accumulate across units; for example, three units
					// with one failure give total 3, errors 1, successes 2.
					int total = Flash.numFalha+Flash.numSucesso;
					sendStatus("Total de avaliações: "+total+"\nAvaliações com erro: "+Flash.numFalha+"\nAvaliações enviadas com sucesso: "+Flash.numSucesso, COMPLETED_SUCCESS);
				}
			}
		}

		@Override
		protected void onProgressUpdate(String... values) {
			// Progress broadcasts carry only a message, with no status or ultima extras, which
			// lets a receiver tell them apart from final ones.
			Intent intentBD = new Intent("REOPEN_PROGRESS");
			intentBD.putExtra("message", values[0]);

			sendBroadcast(intentBD);
		}

		/**
		 * Stores the message as the session flash, broadcasts it with the status and this task's
		 * ultima flag, then stops the service; each branch of onPostExecute calls this at most
		 * once, so this ends the run.
		 */
		protected void sendStatus(String values, Integer status) {

			Log.d("sendStatus", "vai enviar");
			Intent intentBD = new Intent("REOPEN_PROGRESS");
			intentBD.putExtra("message", values);
			intentBD.putExtra("status", status);
			intentBD.putExtra("ultima", ultima);

			Session.setFlash(getApplicationContext(), values);
			sendBroadcast(intentBD);

			EnviarAvaliacaoService.this.stopSelf();
		}
	}
}
