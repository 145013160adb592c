/*
 * Shows a dialog listing the categories of the evaluation's version, with each row built by
 * CategoryRowView and one extra row appended at the end, and lets the user try to complete the
 * evaluation. The complete button, or showWithErrors, starts a worker thread that runs
 * validateCategory on every category and stores each error count on its Category. If any category
 * has errors or its validation throws, the rows are rebuilt on the UI thread so they show the new
 * counts. Otherwise FinalizeActivity is opened for this evaluation and the host activity is
 * finished. The category list is loaded once in createDialog and shared by the row building and
 * the validation thread.
 */
package br.com.brivaro.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.activity.FinalizeActivity;
import br.com.brivaro.model.Category;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.view.CategoryRowView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class CategoryDialog implements OnClickListener {

	private Dialog dialogMenu;
	private Activity context;
	private DBHelper helper;
	private List<Category> categoriesDTO;
	private	Evaluation evaluation;
	private ProgressDialog progressDialog;
	private EvaluationService evaluationService;

	public CategoryDialog(Activity context, Evaluation evaluation){
		this.context = context;
		this.evaluation = evaluation;
		helper = OpenHelperManager.getHelper(context, DBHelper.class);
		evaluationService = new EvaluationService(context);
        // Runs last because the query inside it needs the evaluation's version id and the helper
        // set above.
        createDialog();
	}
	
	private void createDialog() {
		dialogMenu = new Dialog(context);
        dialogMenu.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialogMenu.setContentView(R.layout.dialog_category);
        dialogMenu.setCancelable(true);
        
        dialogMenu.findViewById(R.id.btn_complete).setOnClickListener(this);
		dialogMenu.findViewById(R.id.btn_close).setOnClickListener(this);
		
		try {
			// Selects the categories whose version_id equals the evaluation's, ascending by the
			// "order" column; if the query throws, the trace is printed and no rows are built.
			QueryBuilder<Category, Integer> queryBuilderCategories = helper.getCategoryDao().queryBuilder();
			queryBuilderCategories.where().eq("version_id", evaluation.getVersion_id());
			queryBuilderCategories.orderBy("order", true);
			categoriesDTO = helper.getCategoryDao().query(queryBuilderCategories.prepare());
			
	        loadCategories();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	private void loadCategories() {
		LinearLayout categories = (LinearLayout) dialogMenu.findViewById(R.id.categories);
		// Clearing first lets validation rebuild the rows without stacking duplicates under the
		// old ones.
		categories.removeAllViews();
		
        for (Category category : categoriesDTO) {
			View categoryRow = new CategoryRowView(context, category,evaluation.getId(), false);
			categories.addView(categoryRow);
		}
        
        // A row with a null category and the flag set to true always follows the category rows.
        View categoryRow = new CategoryRowView(context, null,evaluation.getId(), true);
		categories.addView(categoryRow);
		
		//Caso seja para desabilitar a edição
		if(evaluation.getIs_completed()){
			dialogMenu.findViewById(R.id.btn_complete).setVisibility(View.GONE);
			dialogMenu.findViewById(R.id.btn_close).setVisibility(View.GONE);
		}
	}

	public void show(){
		dialogMenu.show();
	}
	
	public void showWithErrors(){
		// Validation runs asynchronously, so the dialog is shown before the result is known and
		// its rows are refreshed later if errors are found.
		validate();
		dialogMenu.show();
	}

	@Override
	public void onClick(View v) {
        
		if(v.getId() == R.id.btn_close){
			dialogMenu.cancel();
		}else if(v.getId() == R.id.btn_complete){
			validate();
		}

	}
	
	/**
	 * Closes the progress dialog before the category dialog, then hands the evaluation id to
	 * FinalizeActivity under "evaluationId" and finishes the host activity so Back does not return
	 * to it.
	 */
	private void complete(){
		progressDialog.dismiss();
		dialogMenu.dismiss();
		Intent intent = new Intent(context, FinalizeActivity.class);
        intent.putExtra("evaluationId", evaluation.getId());
        context.startActivity(intent);
        context.finish();
	}
	
	/**
	 * Validation runs on a worker thread, and the progress dialog stays up until the result is
	 * known. On success both dialogs are dismissed and the activity is finished.
	 */
	private void validate(){
		// Indeterminate, with an empty title; it is dismissed either in complete or in the
		// UI-thread block below.
		progressDialog = ProgressDialog.show(context, "",
				"Executando validação...", true);
		progressDialog.show();
		
        new Thread(new Runnable() {
        	
        	// Reset at the start of each run, so it reflects only the current pass over the
        	// categories.
        	private boolean hasErrors;
			@Override
			public void run() {
				hasErrors = false;
				// A category whose validation throws keeps its previous error count, and it
				// blocks completion like a category with errors.
				for(Category category : categoriesDTO){
					try {
						int errors = validateCategory(category);
						category.setErrors(errors);
						
						if(errors > 0)
							hasErrors = true;
					} catch (Exception e) {
						hasErrors = true;
					}
				}
				
				// Example: error counts of 0 and 2 set hasErrors, so the rows are reloaded instead
				// of finishing; counts of 0 and 0 lead to complete.
				if(!hasErrors)
					complete();
				else{
					// loadCategories rebuilds the rows from the same Category objects, so they
					// pick up the error counts set during this pass.
					context.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							loadCategories();
							Toast.makeText(context, "Avaliação com pendências, verifique as pendências antes de concluir.", Toast.LENGTH_SHORT).show();
                    		progressDialog.dismiss();
						}
					});
				}
			}}).start();
	}
	
	/***
	 * Executa na categoria todas as regras de obrigatoriedade.
	 * @return Numero de erros encontrados na categoria
	 * @throws SQLException
	 */
	protected int validateCategory(Category category) throws SQLException {
		// Each item adds at most one error, whether it is unanswered or breaks the comment rule,
		// the photo rule or both.
		int errors = 0;
		List<Item> itensCategory = evaluationService.loadFullItensByCategory(category.getId(), evaluation);

		for (Item item : itensCategory) {
			// Collects the comment and photo checks so an item failing both still counts as one
			// error.
			Boolean validatedItem = true;
			
			// Standard and double items count as answered once an option is chosen.
			if(item.getType() == Item.TYPE_STANDARD || item.getType() == Item.TYPE_DOUBLE){
				if(item.getResult().getOption() == null){
					//Bateu erro, cat n OK
					errors += 1;
				}
				else{
					if(!validateComentario(item))
						validatedItem = false;
					if(!validateFoto(item))
						validatedItem = false;
					
					if(!validatedItem)
						errors += 1;
				}
			}
			else if(item.getType() == Item.TYPE_FLOAT || item.getType() == Item.TYPE_INT){
				// Float and int items need a non-null, non-empty result string; an empty string
				// counts as unanswered.
				if(item.getResult().getResult() == null || item.getResult().getResult().equals("")){
					//Bateu erro
					errors += 1;
				}
				else{
					if(!validateComentario(item))
						validatedItem = false;
					if(!validateFoto(item))
						validatedItem = false;
					
					if(!validatedItem)
						errors += 1;
				}
			}
			else{
				// Every other type is judged by result_aux, with null and empty treated alike.
				if(item.getResult().getResult_aux() == null || item.getResult().getResult_aux().equals("")){
					//Bateu erro
					errors += 1;
				}
				else{
					if(!validateComentario(item))
						validatedItem = false;
					if(!validateFoto(item))
						validatedItem = false;
					
					if(!validatedItem)
						errors += 1;
				}
			}
		}
		
		return errors;
	}
	
	/**
	 * @return Retorna verdadeiro se nao individualmente nao houver erros
	 * */
	private boolean validateComentario(Item item) {
		// Fails only when a comment is required, a result exists and its comment is null;
		// CommentDialog stores blank text as null, so null means no comment was given.
		if (item.getComentario_obrigatorio() && item.getResult() != null && item.getResult().getComment() == null) 
			return false;
		else
			return true;
	}
	
	/**
	 * @return Retorna verdadeiro se nao individualmente nao houver erros
	 * */
	private boolean validateFoto(Item item) {
		// Fails when a photo is required and the result holds no images.
		if (item.getFoto_obrigatoria() && item.getResult().getImages().size() == 0) 
			return false;
		else
			return true;
	}

}
