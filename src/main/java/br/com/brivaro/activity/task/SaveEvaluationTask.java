/*
 * Validates an evaluation with the same item rules as the category check and, only if every item
 * passes, stamps it finished and saves it with a log entry. doInBackground broadcasts CLEAN and
 * validates. It then either persists the evaluation or broadcasts INVALID_<id> for each failing
 * item. It returns null after any exception, an empty list after a save, or the failing ids.
 * onPostExecute maps these to an error, finish or pending dialog, and the finish dialog closes the
 * activity on OK.
 */
package br.com.brivaro.activity.task;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.view.listener.GPSTracker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.acra.ACRA;

public class SaveEvaluationTask extends AsyncTask<Evaluation, String, List<Integer>> {
	
	public static final Integer NO_ERROR = 0;
	public static final Integer ERROR_GENERAL = 1;
	public static final Integer ERROR_VALIDATION = 2;
	
	private Activity context;
	private ProgressDialog progress;
	private GPSTracker gps;
	private List<Integer> invalidIds;
	private String errorTrace;
	
	public SaveEvaluationTask(Activity activity) {
		this.context = activity;
	}
	
	@Override
	protected List<Integer> doInBackground(Evaluation... params) {
		Intent cleanIntent = new Intent("CLEAN");
		context.sendBroadcast(cleanIntent);
		
		invalidIds = null;
		// validate appends to this list, so it is renewed on every run.
		invalidIds = new ArrayList<Integer>();
		try{
			Evaluation evaluation = params[0];
			// Saving happens only inside this branch, so an evaluation with any failing item is
			// left unchanged in storage.
			if(validate(evaluation)){
				publishProgress("Salvando dados do Checklist...");
				// The end date is the moment of saving, set together with the completed flag
				// before the single update call.
				evaluation.setEnd_date(Calendar.getInstance().getTime());
				evaluation.setIs_completed(true);
				evaluation.update(context);
		        // Runs after the update, so an exception here returns null and shows the error
		        // dialog even though the evaluation was already saved.
		        LogChecklist.create(context, "Checklist Concluído", evaluation.getId().toString(), evaluation.getShop_id().toString());
			} else{
	    		for(Integer id : invalidIds){
	        		Intent intent = new Intent("INVALID_"+id);
	        		context.sendBroadcast(intent);
	    		}
			}
		}
		catch (Exception e) {
			// Any exception, whether from validation, update or logging, is reported silently and
			// becomes the general error dialog.
			ACRA.getErrorReporter().handleSilentException(e);
			errorTrace = e.getMessage()+ " - trace:"+e.getStackTrace();
			e.printStackTrace();
			return null;
		}
		
		return invalidIds;
	}
	
	/**
	 * FLOAT and INT items need a non-empty result, TEXT items a non-empty result_aux, and STANDARD
	 * and DOUBLE items an option. Other types need an image only when the version id is 7. The
	 * required comment and photo flags apply to every type. For example, a TEXT item with an empty
	 * result_aux and a missing required photo still adds its id only once.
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
		this.publishProgress("Validação dos dados concluída...");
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
		// An empty list only follows a successful save, since each failing item adds its id.
		if(result == null)
			showGeneralErrorDialog();
		else if(result.size() == 0)
			showFinishDialog();
		else if(result.size() > 0)
			showValidationErrorDialog();
	}
	
	private void showValidationErrorDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setMessage("Existem pendências para concluir o CheckList.");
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
		dialog.setMessage("Avaliação concluída com sucesso.");
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				progress.dismiss();
		    	// Closing the activity only here keeps the user on the form after a validation or
		    	// general error.
		    	context.finish();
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
		// Runs on the UI thread with each message passed to publishProgress.
		progress.setMessage(values[0]);
	}
	

}
