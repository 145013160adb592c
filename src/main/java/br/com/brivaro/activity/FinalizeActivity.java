/*
 * Shows a stored evaluation for review, saves the responsible and comment fields, and completes
 * it. onCreate loads the evaluation and its shop on a worker thread and then builds the layout on
 * the UI thread. Save validates every category on a worker thread, or goes straight to completion
 * for session id "320". Completion asks LocationRetrieverActivity for an end location, records it,
 * saves locally and hands the evaluation to SaveEvaluationTask. Incomplete evaluations are saved
 * on pause and on back, and get a new GPSTracker on destroy.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import br.com.brivaro.R;
import br.com.brivaro.activity.task.SaveEvaluationTask;
import br.com.brivaro.model.Category;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.Shop;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.utils.Session;
import br.com.brivaro.view.dialog.CategoryDialog;
import br.com.brivaro.view.listener.GPSTracker;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

/**
 * Componente de tela com as categorias a serem preenchidas. Possibilita
 * anotações sobre a contagem atual, por parte do usuário.
 * 
 */
public class FinalizeActivity extends Activity implements View.OnClickListener {
	/**
	 * Obtained in onCreate and released in onDestroy; it is used for the shop lookup.
	 */
	private DBHelper helper;
	private Evaluation evaluation;
	private Shop shop;
	private EvaluationService evaluationService;
	private CategoryDialog categoryDialog;
	private static final int SET_SIGN = 500;
	private Boolean continuarWeb;
	private ProgressDialog progressDialog;
	private GPSTracker gps;
	/**
	 * Set from the Location extra returned by LocationRetrieverActivity.
	 */
	private Location endLocation;
	/**
	 * Filled by locate only when the tracker can get a location.
	 */
	private double latitudeInicial,longitudeInicial;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		evaluationService = new EvaluationService(this);
		helper = OpenHelperManager.getHelper(this,DBHelper.class);
		load();
	}
	/**
	 * Carrega e popula o layout a partir de um avaliação recuperada da base
	 * local
	 */
	private void load() {
		// The dialog stays up until setLayout dismisses it.
		progressDialog = ProgressDialog.show(this, "","Carregando dados...", true);
		progressDialog.show();
		
		new Thread(new Runnable() {
			public void run() {
				// Runs on a worker thread; evaluation and shop are assigned here and read on the
				// UI thread only after runOnUiThread.
				Integer evaluationId = (Integer) getIntent().getSerializableExtra("evaluationId");
				evaluation = evaluationService.getEvaluation(evaluationId);
				try {
					shop = helper.getShopDao().queryForId(evaluation.getShop_id());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							try{
								// Only an incomplete evaluation with a non-zero starting X takes a
								// location; locate checks that one can be had. Any exception here
								// is swallowed so that setLayout still runs.
								if (!evaluation.getIs_completed() && Double.valueOf(evaluation.getX())!= 0){
									locate();
								} 
							} catch (Exception e){ 
							e.printStackTrace();
							}
							setLayout();
						}
					});
				} catch (SQLException e) {
					e.printStackTrace();					
				}
			}
		}).start();
		
	}
	
	/**
	 * Must run on the UI thread after evaluation and shop are set. A completed evaluation is
	 * read-only: save is hidden and both fields are disabled, while back and areas still work.
	 */
	private void setLayout(){
		setContentView(R.layout.activity_finalize);
		categoryDialog = new CategoryDialog(this, evaluation);
		TextView titleText = (TextView) findViewById(R.id.text_title);
		titleText.setText(shop.getName()); 
		progressDialog.dismiss();
		if (evaluation.getIs_completed()) {
			findViewById(R.id.btn_save).setVisibility(View.GONE);
			findViewById(R.id.field_responsible).setEnabled(false);
			findViewById(R.id.field_comment).setEnabled(false);
			
		}
		findViewById(R.id.btn_save).setOnClickListener(this);
		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_areas).setOnClickListener(this);
		((EditText) findViewById(R.id.field_responsible)).setText(evaluation.getResponsible());
		((EditText) findViewById(R.id.field_comment)).setText(evaluation.getComment());
	}
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_save) {
			 // Session id "320" skips validation and goes straight to completion.
			 if (Session.getId(this).equals("320")){
				 complete();
			 } else {
		        validate();
			 }
		} else if (v.getId() == R.id.btn_back) {
			// Back saves the typed text before closing.
			save();
			finish();
		} else if (v.getId() == R.id.btn_areas){
			categoryDialog.show();
		}
	}
	
	/**
	 * The result arrives in onActivityResult, which finishes the completion.
	 */
	private void complete() {
		Intent locIntent = new Intent(this,LocationRetrieverActivity.class);
		this.startActivityForResult(locIntent,LocationRetrieverActivity.ACTIVITY_ID);
	}

	/**
	 * Writes the end coordinates whenever endLocation is set, saves the fields, then starts
	 * SaveEvaluationTask.
	 */
	private void completeWithEndLocation() {		
		if(endLocation!=null) {			
			evaluation.setX_end(String.valueOf(endLocation.getLatitude()));
			evaluation.setY_end(String.valueOf(endLocation.getLongitude()));
		}		
		save();
		SaveEvaluationTask task = new SaveEvaluationTask(this);
		task.execute(evaluation);
	}
	
	private void validate() {
		progressDialog = ProgressDialog.show(this, "","Executando validação...", true);
		progressDialog.show();
		
		new Thread(new Runnable() {
			private boolean hasErrors;

			public void run() {
				// One failing category, or one that cannot be checked, sets hasErrors. When
				// continuarWeb is true, the flag is cleared after each category, so that setting
				// bypasses validation.
				hasErrors = false;
				// Each category's error count is stored on the category itself.
				for (Category category : evaluation.getCategories()) {
					try {						
						int errors = validateCategory(category);
						category.setErrors(errors);						
						if (errors > 0)
							hasErrors = true;
						
					} catch (Exception e) {
						hasErrors = true;
					} 
					try{
						// A null continuarWeb throws on unboxing; the empty catch leaves hasErrors
						// unchanged.
						if (continuarWeb == true) {
							hasErrors = false;						
						}
					} catch (Exception e) {						
					}
				}
				
				// Both outcomes go back to the UI thread before touching dialogs.
				if (!hasErrors){
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progressDialog.dismiss();
							complete();											
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							categoryDialog.showWithErrors();
							progressDialog.dismiss();
						}
					});
				}
			}
		}).start();		
	}
	/**
	 * Valida a categoria de avaliação, a fim de verificar a integridade nas
	 * respostas do usuário
	 * 
	 * @throws SQLException 
	 */
	protected int validateCategory(Category category) throws SQLException {
		// Counts at most one error per item. For example, an item with its option set but lacking
		// both a required comment and a required photo adds 1, not 2.
		int errors = 0;
		List<Item> itensCategory = evaluationService.loadFullItensByCategory( category.getId(), evaluation);
		for (Item item : itensCategory) {
			Boolean validatedItem = true;
			// The required value depends on the type: an option for STANDARD and DOUBLE, a
			// non-empty result for FLOAT and INT, and a non-empty result_aux otherwise. A missing
			// value counts one error and skips the comment and photo checks.
			if (item.getType() == Item.TYPE_STANDARD || item.getType() == Item.TYPE_DOUBLE) {
				if (item.getResult().getOption() == null) {
					validatedItem = false;
					errors++;					
				} else {
					if (!validateComentario(item)) {
						validatedItem = false;
					}
					if (!validateFoto(item)) {
						validatedItem = false;
					}
					if (!validatedItem) {
						errors++;
					}
				}
			} else if (item.getType() == Item.TYPE_FLOAT || item.getType() == Item.TYPE_INT){
				if (item.getResult().getResult() == null || item.getResult().getResult().equals("")) {
					validatedItem = false;
					errors++;
				} else {
					if (!validateComentario(item)) {
						validatedItem = false;
					}
					if (!validateFoto(item)) {
						validatedItem = false;
					}
					if (!validatedItem) {
						errors++;
					}
				} 	
			} else {
				if (item.getResult().getResult_aux() == null || item.getResult().getResult_aux().equals("")) {
					validatedItem = false;
					errors++;
				} else {
					if (!validateComentario(item)) {
						validatedItem = false;
					}
					if (!validateFoto(item)) {
						validatedItem = false;
					}
					if (!validatedItem) {
						errors++;
					}
				}
			} 
		}
		return errors;
	}


	@Override
	protected void onPause() {
		// An incomplete evaluation is saved whenever the screen is paused, so typed text survives
		// leaving the screen. Before the data has loaded there are no fields to save.
		if (findViewById(R.id.field_comment) != null && !evaluation.getIs_completed()) {
			save();
		}
		super.onPause();
	}

	/**
	 * Salva o status atual da avaliação
	 */
	private void save() {
		findViewById(R.id.field_comment).requestFocus();
		EditText editText = (EditText) findViewById(R.id.field_comment);
		String text = editText.getText().toString();
		evaluation.setComment(text);
		
		EditText editResponsible = (EditText) findViewById(R.id.field_responsible);
		String responsible = editResponsible.getText().toString();
		evaluation.setResponsible(responsible);
		
		
		
		try {
			// A failed update is only printed, so callers go on as if the save succeeded.
			evaluation.update(this);			
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}



	/**
	 * Fails only when a comment is required and the result or its comment is null; an empty
	 * comment string passes.
	 */
	private boolean validateComentario(Item item) {
		boolean valid = true;
		if (item.getComentario_obrigatorio()) {
			if (item.getResult() == null || item.getResult().getComment() == null ) {
				valid = false;
			}
		} 
		return valid;
		
		
	}
	
	/**
	 * The tracker is built with the evaluation and false; coordinates are copied only when a
	 * location is available.
	 */
	private void locate(){
		gps = new GPSTracker(FinalizeActivity.this,evaluation,false);
		if (gps.canGetLocation()){	
			
			latitudeInicial = gps.getLatitude();
			longitudeInicial = gps.getLongitude();
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// An incomplete evaluation gets locate once more before the helper is released.
		if (evaluation != null && !evaluation.getIs_completed()) {
			locate();
		}	
		OpenHelperManager.releaseHelper();
	}
	
	/**
	 * Fails only when a photo is required and the result has zero images.
	 */
	private boolean validateFoto(Item item) {
		boolean valid = true;
		if (item.getFoto_obrigatoria() ) {
			if (item.getResult().getImages().size() == 0) {
				valid = false;
			}
		} 
		return valid;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The end coordinates are set here only if none were stored. completeWithEndLocation still
		// runs for any request or result code, and it writes them again when a location was returned.
		if (requestCode == LocationRetrieverActivity.ACTIVITY_ID & resultCode == RESULT_OK) {
			endLocation = null;
			try {
				 endLocation = data.getParcelableExtra("Location");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (endLocation != null && evaluation.getX_end() == null) {
				evaluation.setX_end(String.valueOf(endLocation.getLatitude()));
				evaluation.setY_end(String.valueOf(endLocation.getLongitude()));
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
		completeWithEndLocation();
	}
}
