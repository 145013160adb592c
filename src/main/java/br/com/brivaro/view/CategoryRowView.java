/*
 * One row of the area list. For an area, it shows the name and, when errors is above zero, a count
 * of pending items. The last row shows a fixed label and never reads its category. A tap replaces
 * the current activity: an area row goes to that area through openCategory, and the last row opens
 * FinalizeActivity for the same evaluation.
 */
package br.com.brivaro.view;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brivaro.R;
import br.com.brivaro.activity.EvaluationCategoryActivity;
import br.com.brivaro.activity.FinalizeActivity;
import br.com.brivaro.model.Category;

/**
 * Row of the areas dialog: the area's name and its pending items, opening the area. The last row,
 * with no area, opens the final data of the evaluation.
 */
public class CategoryRowView extends LinearLayout implements View.OnClickListener {

	private Activity context;
	private Category category;
	private Integer evaluationId;
	private boolean last;

	public CategoryRowView(Activity context, Category category, Integer evaluationId, boolean last) {
		super(context);
		this.context = context;
		this.category = category;
		this.evaluationId = evaluationId;
		this.last = last;
		LayoutInflater.from(context).inflate(R.layout.category_row, this);
		TextView name = (TextView) findViewById(R.id.category_name);
		// category may be null on the last row, because it is read only when last is false.
		if (last) {
			name.setText("Dados finais");
		} else {
			name.setText(category.getName());
			if (category.getErrors() > 0) {
				((TextView) findViewById(R.id.category_pending)).setText(category.getErrors() + " pendência(s)");
			}
		}
		setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if (last) {
			Intent intent = new Intent(context, FinalizeActivity.class);
			intent.putExtra("evaluationId", evaluationId);
			context.startActivity(intent);
			// Finishes the caller, as openCategory does, so this screen is replaced rather than
			// stacked.
			context.finish();
		} else {
			EvaluationCategoryActivity.openCategory(context, evaluationId, category.getId());
		}
	}
}
