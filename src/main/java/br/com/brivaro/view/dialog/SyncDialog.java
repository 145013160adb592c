/*
 * Asks the user to confirm sending one evaluation and, on confirmation, starts
 * EnviarAvaliacaoService with the evaluation id. The prompt built by show depends on connectivity
 * and on network quality, and it quotes the evaluation's approximate size. The builder field also
 * acts as a guard: while it is non-null, show does nothing, and it is cleared by the negative
 * button or by EnviarAvaliacao.onPostExecute. EnviarAvaliacao is an AsyncTask that uploads the
 * answers and then every image. It keeps a progress dialog that broadcasts can close or reopen,
 * reports the outcome and then reloads the activity.
 */
package br.com.brivaro.view.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.util.Log;

import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.model.Result;
import br.com.brivaro.service.EnviarAvaliacaoService;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.utils.ConnectionUtil;
import br.com.brivaro.utils.Session;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class SyncDialog implements DialogInterface.OnClickListener {
	private ShopActivity activity;
	private AlertDialog.Builder builder;
	private EvaluationService evaluationService;
	private Evaluation evaluation;
	private EnviarAvaliacao task;
	protected ProgressDialog progressDialog;
	
	public SyncDialog(ShopActivity context, Evaluation evaluation) {
		this.activity = context;
		this.evaluation = evaluation;
		this.evaluationService = new EvaluationService(context);
	}

	public void show() {
		Log.d("sync", "1");
		// A non-null builder means a prompt was already shown and not yet cleared, so repeated
		// calls do not stack dialogs.
		if (builder == null) {
			builder = new AlertDialog.Builder(activity);
			builder.setTitle("Enviar avaliação");
			// When offline, only an Ok button is offered; it uses the negative slot, so onClick
			// just dismisses the dialog and resets builder.
			if (!ConnectionUtil.isConnected(activity)) {
				builder.setMessage("Você não possui uma conexão ativa, para efetuar a sincronização você deve estar conectado a internet.");
				builder.setCancelable(false);
				builder.setNegativeButton("Ok", this);
			} else {
				// Stays 0 when the size query throws, so the message then reads 0kb.
				long kBytes = 0;
				try {
					kBytes = evaluationService.getBytesOfEvaluation(evaluation.getId());
				} catch (SQLException e) {
					e.printStackTrace();
				}
				// Connected, but not on a network that validNetwork accepts: the user is warned
				// about data usage before being asked.
				if (!ConnectionUtil.validNetwork(activity)) {
					builder.setMessage("Você não está conectado a uma rede de alta velocidade. A sincronização pode utilizar muito tráfego do seu pacote de dados, tamanho aproximado " + kBytes + "kb, deseja sincronizar assim mesmo? ");
					builder.setCancelable(false);
					builder.setNegativeButton("Não", this);
					builder.setPositiveButton("Sim, desejo", this);
				} else {
					builder.setMessage("Você deseja sincronizar essa avaliação agora? Tamanho aproximado " + kBytes + "kb");
					builder.setCancelable(false);
					builder.setNegativeButton("Não", this);
					builder.setPositiveButton("Sim", this);
				}
			}
			builder.show();
		}
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		switch (which) {
		case DialogInterface.BUTTON_NEGATIVE:
			dialog.dismiss();
			builder = null;
			break;
		case DialogInterface.BUTTON_POSITIVE:
			// The service receives the evaluation only by its id; builder is left set here, so
			// show stays silent until the negative button or onPostExecute clears it.
			Intent it = new Intent("ENVIAR_AVALIACAO_CHECKLIST", null);
			it.putExtra("evaluationId", this.evaluation.getId());
			it.setClass(activity, EnviarAvaliacaoService.class);
			activity.startService(it);
			dialog.dismiss();
			break;
		}
	}
	
	/**
	 * Upload task run with the evaluation as its single parameter; it returns true only when the
	 * answers and every image were sent.
	 */
	public class EnviarAvaliacao extends AsyncTask<Evaluation, String, Boolean> {
		private ProgressDialog progress;
		private EvaluationService evaluationService;
		private Activity context;
		private AlertDialog.Builder resultDialog;
		
		public EnviarAvaliacao(Activity context) {
			this.context = context;
			this.evaluationService = new EvaluationService(context);
			
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("REOPEN_PROGRESS");
						
			// Works on the outer task field, which is this task from here on.
			task = this;
			// Both receivers act on the UI thread and only while the task has not finished, so
			// broadcasts that arrive after completion change nothing.
			BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context contexto, Intent intent) {
					System.out.println("STARTED2!!!!!!!!!!!");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {					
							if (!task.getStatus().equals(Status.FINISHED)) {
								task.reopenProgress();
							}
						}
					});	
				}
			};
			
			activity.registerReceiver(broadcastReceiver, intentFilter);
			
			IntentFilter stopIntentFilter = new IntentFilter();
			stopIntentFilter.addAction("STOP_PROGRESS");
						
			BroadcastReceiver stopBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context contexto, Intent intent) {
					System.out.println("STOPED2!!!!!!!!!!!");
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {					
							if (!task.getStatus().equals(Status.FINISHED)) {
								task.destroyProgress();
							}
						}
					});	
				}
			};
			
			activity.registerReceiver(stopBroadcastReceiver, stopIntentFilter);			
		}
		
		/**
		 * Nulling progress makes onProgressUpdate and onPostExecute skip the dialog until
		 * reopenProgress creates a new one.
		 */
		public void destroyProgress() {
			if (progress != null) {
				progress.dismiss();
				progress = null;
			}
		}
		
		public void reopenProgress() {
			// Creates a fresh dialog rather than reusing the dismissed one; later progress
			// messages go to it.
			progress = new ProgressDialog(context);
			progress.setMessage("Aguarde...");
			progress.setCancelable(false);
			progress.show();
		}

		@Override
		protected Boolean doInBackground(Evaluation... params) {
			Evaluation evaluationReceived = params[0];
			// Reloads the evaluation by id, so its results and images come from storage and not
			// from the passed object.
			evaluationReceived = evaluationService.getEvaluation(evaluationReceived.getId());
			LogChecklist.create(context, "Iniciou sincronização", evaluationReceived.getId().toString(), evaluationReceived.getShop_id().toString());
			boolean ret = false; 
			publishProgress("Enviando respostas...");
			
			// If sending the answers fails, no image is tried, a failure entry is logged and false
			// is returned.
			if (evaluationService.sendQuestions(evaluationReceived, context)) {
				publishProgress("Respostas Enviadas.");
				publishProgress("Procurando por imagens...");

				// Counts the images and keeps only the results that have any; for example, results
				// with 2, 0 and 3 images give countImages 5 and two entries in resultList.
				int countImages = 0;
				List<Result> resultList = new ArrayList<Result>();
				for (Result result : evaluationReceived.getResults()) {
					if (result.getImages().size() > 0) {
						countImages += result.getImages().size();
						resultList.add(result);
					}
				}
			
				if (countImages > 0) {
					publishProgress(countImages + " Imagens encontradas...");
					
					Integer imageIndex = 1;
					for (Result result : resultList) {
						for (Image image : result.getImages()) {
							try {
								// imageIndex runs from 1 to countImages across all results, so the
								// example above shows 1/5 through 5/5.
								publishProgress("Enviando imagem " + imageIndex + "/" + countImages + "...");

								if (!evaluationService.sendImage(result, image, Session.getString("KEY_ENTERPRISE", "KEY_ENTERPRISE_ID", context), evaluationReceived.getId())) {
									// Stops at the first refused image; images already sent stay
									// marked uploaded, and no completion entry is logged.
									return false;
								} else {
									image.setUploaded(true);
									image.update(context);
								}
							} catch (Exception e) {
								// An image that could not be sent fails the send, like a refused one.
								e.printStackTrace();
								return false;
							}			
							
							imageIndex++;
						}
					}					
				} else {
					// Reached only when no result has images, so resultList.size() is always 0
					// here.
					publishProgress(resultList.size() + " Nenhuma Imagem Encontrada...");					
				}			
				
				LogChecklist.create(context, "Concluiu sincronização", evaluationReceived.getId().toString(), evaluationReceived.getShop_id().toString());				
				ret = true; 			
			} else {
				LogChecklist.create(context, "Falhou sincronização", evaluationReceived.getId().toString(), evaluationReceived.getShop_id().toString());
			}

			return ret;
		}

		@Override
		protected void onPreExecute() {
			progress = new ProgressDialog(context);
			progress.setMessage("Aguarde...");
			progress.setCancelable(false);
			progress.show();
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Built against the outer activity, not the task's own context.
			this.resultDialog = new AlertDialog.Builder(activity);
			if (result) {
				resultDialog.setMessage("Avaliação enviada com sucesso.");
				resultDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				resultDialog.show();
			} else {
				resultDialog.setMessage("Falha ao enviar a avaliação. Avaliação enviada parcialmente, por favor tente reenviar o backup após checar sua conexão com a internet.");
				resultDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				resultDialog.show();
			}
			if (progress != null) {
				progress.dismiss();
			}
			// Reloads the activity after either outcome, then clears builder so that a later show
			// builds a fresh prompt.
			activity.reload();
			builder = null;
		}

		@Override
		protected void onProgressUpdate(String... values) {
			if (progress != null) {
				// Each publishProgress call passes one string, so only values[0] is shown.
				progress.setMessage(values[0]);
			}
		}
	}
}
