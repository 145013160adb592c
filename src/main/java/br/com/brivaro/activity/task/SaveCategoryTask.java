/*
 * Validates, without saving, the items of the first evaluation passed to execute, and tells the
 * screen which items fail. doInBackground first broadcasts CLEAN, rebuilds invalidIds and runs
 * validate, then broadcasts INVALID_<id> for each failing item. Its result drives onPostExecute:
 * null after an exception, empty when all items pass, non-empty otherwise. The progress dialog
 * opened in onPreExecute shows the messages published from validate. It is dismissed only when the
 * user taps OK on the dialog that follows.
 */
package br.com.brivaro.activity.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.view.listener.GPSTracker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.acra.ACRA;

public class SaveCategoryTask extends AsyncTask<Evaluation, String, List<Integer>> {
	
	public static final Integer NO_ERROR = 0;
	public static final Integer ERROR_GENERAL = 1;
	public static final Integer ERROR_VALIDATION = 2;
	
	private Activity context;
	private ProgressDialog progress;
	private GPSTracker gps;
	private List<Integer> invalidIds;
	private String errorTrace;
	
	public SaveCategoryTask(Activity activity) {
		this.context = activity;
	}
	
	@Override
	protected List<Integer> doInBackground(Evaluation... params) {
		// Sent before validation so receivers can clear marks from an earlier run before the new
		// INVALID_ broadcasts arrive.
		Intent cleanIntent = new Intent("CLEAN");
		context.sendBroadcast(cleanIntent);
		
		invalidIds = null;
		// Must be a fresh list before validate, which appends to it; keeping the old list would
		// also report items from a previous run.
		invalidIds = new ArrayList<Integer>();
		try{
			// With no arguments this throws, which leads to the general error dialog.
			Evaluation evaluation = params[0];
			if(!validate(evaluation)){
	    		Log.d("invalidIds", invalidIds.toString());
	    		// For example, if items 3 and 8 fail, this sends INVALID_3 and INVALID_8 and the
	    		// task returns [3, 8].
	    		for(Integer id : invalidIds){
	    			Log.d("invalidIds", id.toString());
	        		Intent intent = new Intent("INVALID_"+id);
	        		context.sendBroadcast(intent);
	    		}
			}
		}
		catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
			// Kept for showGeneralErrorDialog, which appends it to its message.
			errorTrace = e.getMessage()+ " - trace:"+Arrays.toString(e.getStackTrace());
			e.printStackTrace();
			return null;
		}
		
		return invalidIds;
	}
	
	/**
	 * An item fails when its answer is missing for its type: FLOAT and INT need a non-empty
	 * result, TEXT a non-empty result_aux, and STANDARD and DOUBLE a chosen option. Items of other
	 * types are checked for an image only when the version id is 7. A required comment or photo
	 * applies to every type. Each failing item's id is added once, and true is returned only if no
	 * item fails.
	 */
	public Boolean validate(Evaluation evaluation){
		this.publishProgress("Iniciando validação dos dados...");
		Boolean validated = true;
		for(Item item : evaluation.getItems()){
			Boolean validatedItem = true;
			if(item.getType() == Item.TYPE_STANDARD || item.getType() == Item.TYPE_DOUBLE || item.getType() == Item.TYPE_FLOAT || item.getType() == Item.TYPE_INT || item.getType() == Item.TYPE_TEXT){
				if(item.getType() == Item.TYPE_FLOAT || item.getType() == Item.TYPE_INT){
					if(item.getResult().getResult() == null || item.getResult().getResult().equals(""))
						validatedItem = false;
				} else if(item.getType() == Item.TYPE_TEXT){
					if(item.getResult().getResult_aux() == null || item.getResult().getResult_aux().equals(""))
						validatedItem = false;
				}
				else if(item.getResult().getOption() == null)
					validatedItem = false;
				
			} else if(evaluation.getVersion_id() == 7){
				if(!item.hasImage()){
					validatedItem = false;
				}
			}
			
			if(item.getComentario_obrigatorio()){
				if(!item.getResult().hasComment()){
					validatedItem = false;
				}
			}
			
			if(item.getFoto_obrigatoria() && !item.hasImage())
				validatedItem = false;
			
			if(!validatedItem){
				validated = false;
				invalidIds.add(item.getId());
			}
		}
		this.publishProgress("Validacão dos dados concluída...");
		return validated;
	}
	
	@Override
	protected void onPreExecute() {
		progress = new ProgressDialog(context);
		progress.setMessage("Aguarde...");
		progress.show();
	}

	@Override
	protected void onPostExecute(List<Integer> result) {
		// The null and size checks cover every possible result, so exactly one dialog is shown.
		if(result == null)
			showGeneralErrorDialog();
		else if(result.size() == 0)
			showFinishDialog();
		else if(result.size() > 0)
			showValidationErrorDialog();
	}
	
	private void showValidationErrorDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage("Existem pendências para concluir esta área.");
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progress.dismiss();
			}
		});
		dialog.show(); 
	}
	
	private void showFinishDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage("Área validada com sucesso.");
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progress.dismiss();
			}
		});
		dialog.show(); 
	}
	
	private void showGeneralErrorDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage("Erro ao salvar os dados da avaliação. Message: " +  errorTrace);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progress.dismiss();
			}
		});
		dialog.show(); 
	}

	@Override
	protected void onProgressUpdate(String... values) {
		progress.setMessage(values[0]);
	}
	

}
