/*
 * Shows one unfinished evaluation as a tappable row with the shop title, optional address, start
 * date and checklist version name, all filled in once when the row is built. Tapping the row
 * offers to continue or delete the checklist. Continuing opens EvaluationCategoryActivity for the
 * evaluation. Deleting asks twice for confirmation, then deletes through EvaluationService, writes
 * a log entry, reloads the owning ShopActivity, empties the row and clears the completed flags on
 * the shop and its version. The database helper comes from OpenHelperManager in the three-argument
 * constructor, which must run before any of this.
 */
package br.com.brivaro.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.activity.EvaluationCategoryActivity;
import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.model.Category;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.model.Shop;
import br.com.brivaro.model.ShopVersion;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.utils.StringUtil;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;

import java.sql.SQLException;

public class EvaluationOpen extends RelativeLayout {
	
	/**
	 * These labels are both the chooser's items and the values its listener compares against, so
	 * changing one label changes both what is shown and what is matched.
	 */
	public final static String CONTINUAR_AVALIACAO = "Continuar Checklist";
	public final static String EXCLUIR_AVALIACAO = "Excluir Checklist";
	
	/**
	 * Typed as ShopActivity because a successful delete calls its reload().
	 */
	private ShopActivity context;
	private Evaluation evaluation;
	/**
	 * Inflating with this view as the root returns that root, so this field is the row itself and
	 * emptying it empties the row.
	 */
	private RelativeLayout layout;
	private Shop shop;
	private DBHelper helper;

	/**
	 * Builds an empty row only: context, evaluation, shop and helper stay null and nothing is
	 * inflated.
	 */
	public EvaluationOpen(Context context) {
		super(context);
	}
	
	/**
	 * Fields and helper are set before inflate() because it reads the shop, the evaluation and the
	 * helper.
	 */
	public EvaluationOpen(Evaluation evaluation, ShopActivity context, Shop shop) {
		super(context, null);
		this.context = context;
		this.evaluation = evaluation;
		this.shop = shop;
		helper = OpenHelperManager.getHelper(context, DBHelper.class);
		inflate();
	}
	
	/**
	 * Sends the evaluation id and a doNotDisturb flag set to true as extras to the category
	 * screen.
	 */
	private void abrirAvaliacao(){
		Intent intent = new Intent(this.context, EvaluationCategoryActivity.class);
		intent.putExtra("evaluationId", this.evaluation.getId());
		intent.putExtra("evaluationId", this.evaluation.getId());
		intent.putExtra("doNotDisturb", true);
		this.context.startActivity(intent);
	}
	
	/**
	 * Two dialogs in a row: "Sim" on the first only opens the second warning, and only "Sim" on
	 * the second deletes; "Não" on either just closes it.
	 */
	private void excluirAvaliacao(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this.context);
		alert.setMessage("Você tem certeza que deseja remover esta avaliação?");
		alert.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setTitle("ATENÇÃO!");
				alert.setMessage("Ao remover essa avaliação não terá como voltar atrás. Tem certeza que deseja remover?");
				alert.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						EvaluationService evaluationService = new EvaluationService(context);
						// A SQLException at any step skips the rest; for example, if the delete
						// fails, no log, reload, toast or flag reset happens.
						try{
							evaluationService.delete(evaluation.getId(), false);
							LogChecklist.create(context, "Checklist Excluído", evaluation.getId().toString(), evaluation.getShop_id().toString());
							context.reload();
							Toast.makeText(context, "Avaliação excluida com sucesso.", Toast.LENGTH_LONG).show();
							// Clears the row's contents so the deleted evaluation disappears from
							// this view.
							layout.removeAllViews();
							
							//Marca a versão da loja e a loja como não concluídas
							UpdateBuilder<ShopVersion, Integer> updateBuilder = helper.getShopVersionDao().updateBuilder();
						    // update the value of your field(s)
						    updateBuilder.updateColumnValue("completed", false);
						    // Only the ShopVersion row matching both the evaluation's shop and
						    // version is reset.
						    updateBuilder.where().eq("shopId", evaluation.getShop_id()).and().eq("versionId", evaluation.getVersion_id());
						    updateBuilder.update();
						    
						    UpdateBuilder<Shop, Integer> uBuilder = helper.getShopDao().updateBuilder();
						    // update the value of your field(s)
						    uBuilder.updateColumnValue("completed", false);
						    // The shop itself is matched by its id alone.
						    uBuilder.where().eq("id", evaluation.getShop_id());
						    uBuilder.update();
							
						} catch (SQLException e){e.printStackTrace();}						
					}
				});
				alert.setNegativeButton("Não", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				alert.show();
			}
		});
		alert.setNegativeButton("Não", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alert.show();
	}
	
	
	
	private void inflate(){
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layout = (RelativeLayout) inflater.inflate(R.layout.evaluation_view_open, this);
	
	    // Each tap builds a new chooser dialog listing the two option labels.
	    layout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final CharSequence[] options = {EvaluationOpen.CONTINUAR_AVALIACAO, EvaluationOpen.EXCLUIR_AVALIACAO};
				builder.setTitle("Selecione").setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The chosen index is mapped back to its label, and the label decides the
						// action.
						if (options[which].equals(EvaluationOpen.CONTINUAR_AVALIACAO)) {
							abrirAvaliacao();
						} else if (options[which].equals(EvaluationOpen.EXCLUIR_AVALIACAO)) {
						    excluirAvaliacao();
						}
					}
				}); 
				builder.create();
			    builder.show();
			}
		 });
		String shopName = this.shop.getNameComplete();	
		String shopNameTitle = shopName;
		
		// A name such as "Shop A;Main St" gives the title "Shop A" and the address "Main St"; any
		// text after a second ';' is dropped, and "Shop A;" has an empty address.
		if(shopName.contains(";")){
			// With a name such as ";Main St", the title becomes empty and the address "Main St".
			shopNameTitle = shopName.split(";")[0];
			String shopAddress = shopName.split(";", -1)[1];
			
			TextView textAddress = (TextView) layout.findViewById(R.id.evaluation_shop_address);
			textAddress.setText(shopAddress);
			textAddress.setSelected(true);			
		} else {
			// Without ';', the address view is hidden with GONE so it takes no space.
			layout.findViewById(R.id.evaluation_shop_address).setVisibility(View.GONE);
		}
		
		TextView textTitle = (TextView) layout.findViewById(R.id.evaluation_shop);
		textTitle.setText(shopNameTitle);
		textTitle.setSelected(true);
		
		TextView date = (TextView) layout.findViewById(R.id.evaluation_date);
		// The start date is formatted for display by StringUtil.
		date.setText(StringUtil.dateTimeFormatedToView(this.evaluation.getStart_date()));
						
		TextView version = (TextView) layout.findViewById(R.id.evaluation_version);
		
		// A query failure is only printed; the row still shows, with the version line left empty.
		try {			
			QueryBuilder<Category, Integer> queryBuilderCategories = this.helper.getCategoryDao().queryBuilder();
			queryBuilderCategories.where().eq("version_id", this.evaluation.getVersion_id());
			queryBuilderCategories.orderBy("order", true);
			// The version name is read from the first category by order for the evaluation's
			// version; if no category matches, the version line stays empty.
			Category category = this.helper.getCategoryDao().queryForFirst(queryBuilderCategories.prepare());			
			if (category != null) {
				version.setText(category.getVersion_name());
			}
		} catch (SQLException e) {	e.printStackTrace(); }
		version.setSelected(true);
		
	}	
}
