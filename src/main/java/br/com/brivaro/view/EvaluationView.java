/*
 * Shows an evaluation as a one-line row made of its id, start time as dd/MM/yyyy HH:mm:ss and the
 * shop name, joined by " - " with a "Loja:" prefix before the name. Tapping the text opens
 * EvaluationCategoryActivity for that evaluation. The sync indicator is made visible only for
 * completed evaluations.
 */
package br.com.brivaro.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import br.com.brivaro.R;
import br.com.brivaro.activity.EvaluationCategoryActivity;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Shop;

public class EvaluationView extends LinearLayout implements View.OnClickListener {
	
	private Activity context;
	private Evaluation evaluation;
	private LinearLayout layout;
	private Shop shop;
	
	/**
	 * Builds an empty row; the evaluation and shop stay null and nothing is inflated.
	 */
	public EvaluationView(Context context) {
		super(context);
	}

	/**
	 * Fields are set before inflate() because it reads the evaluation and the shop.
	 */
	public EvaluationView(Activity activity, Evaluation evaluation, Shop shop) {
		super(activity, null);
		this.context = activity;
		this.evaluation = evaluation;
		this.shop = shop;
		inflate();
	}
		
	private void inflate(){
		LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.layout = (LinearLayout) inflater.inflate(R.layout.shop_view, this);

        TextView textView = (TextView) layout.findViewById(R.id.text_shop);
        CharSequence dateStart = 
                DateFormat.format("dd/MM/yyyy HH:mm:ss", this.evaluation.getStart_date());
        textView.setText(this.evaluation.getId() + " - " + dateStart + " - Loja: " + this.shop.getName());        
        textView.setOnClickListener(this);
        
        findViewById(R.id.shop_sync).setOnClickListener(this);

		// For unfinished evaluations, the action_sync view keeps whatever visibility the layout
		// gives it.
		if(this.evaluation.getIs_completed()){
			findViewById(R.id.action_sync).setVisibility(VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		// Only the row text has a case here, and it opens the evaluation's category screen.
		switch (v.getId()) {
            case R.id.text_shop:                 
                Intent intent =  new Intent(this.context, EvaluationCategoryActivity.class);
                intent.putExtra("evaluationId", this.evaluation.getId());
                this.context.startActivity(intent);
                break;  
		}
	}
}
