/*
 * Captures the device's position and saves it onto an evaluation while a cancellable progress
 * dialog is shown. The dialog is built in the constructor and shown in onPreExecute.
 * doInBackground reads the GPS tracker, writes the coordinates and persists the evaluation. It
 * returns SUCCESS or FAILURE, which onPostExecute turns into a toast.
 */
package br.com.brivaro.activity.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import br.com.brivaro.model.Evaluation;
import br.com.brivaro.view.listener.GPSTracker;

import java.sql.SQLException;

public class LocalizacaoTask extends AsyncTask<Void, String, Integer> {

	private static final int SUCCESS = 1;
	private static final int FAILURE = 2;
	private Context context;
	private ProgressDialog progressDialog;
	private boolean inicio;
	private Evaluation evaluation;

	public LocalizacaoTask(Context context, Evaluation evaluation, boolean inicio) {
		this.context = context;
		this.evaluation = evaluation;
		this.inicio = inicio;
		
		progressDialog = new ProgressDialog(context);
		progressDialog.setTitle("GPS");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.setMessage("Procurando por localização...");
		// Cancel only dismisses the dialog; the task itself keeps running and its toast still
		// appears.
		progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, "Cancelar", new DialogInterface.OnClickListener() {				
			@Override
			public void onClick(DialogInterface dialog, int id) {
				progressDialog.dismiss();
			}
		});
	}

	@Override
	protected void onPreExecute() {
		progressDialog.show();
	}

	@Override
	protected Integer doInBackground(Void... params) {
		GPSTracker gps = new GPSTracker(context);
		if(gps.canGetLocation()){
			gps.getLatitude();
			Log.d("LOCALIZACAO", "1");
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}).start();
			
			// Latitude goes into X and longitude into Y, both stored as strings.
			evaluation.setX(String.valueOf(gps.getLatitude()));
			evaluation.setY(String.valueOf(gps.getLongitude()));
			gps.stopUsingGPS();
			try {
				evaluation.update(context);
				// SUCCESS is returned only when the update succeeds; an SQLException or an
				// unavailable location gives FAILURE.
				return SUCCESS;
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
		return FAILURE;
	}

	@Override
	protected void onPostExecute(Integer integer) {
		super.onPostExecute(integer);
		progressDialog.dismiss();
		// doInBackground always returns one of the two codes, so unboxing here never meets null.
		if(integer.intValue() == SUCCESS){
			Toast.makeText(context, "Localizacao captada com sucesso", Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(context, "Falha ao captar localização", Toast.LENGTH_LONG).show();
	}

}
