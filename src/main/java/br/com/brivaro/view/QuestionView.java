/*
 * Renders one checklist item as a row whose layout and answer listener depend on the item's type.
 * It shows the question text and registers a broadcast receiver that turns the text red and bold
 * on "INVALID_<item id>" and restores it on "CLEAN". It also wires the comment, action-plan, photo
 * and help buttons to dialogs built on first tap and reused after that. For completed evaluations,
 * the comment and photo buttons are disabled when there is nothing to show. The receiver is
 * unregistered when the row leaves the window.
 */
package br.com.brivaro.view;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.brivaro.R;
import br.com.brivaro.activity.EvaluationCategoryActivity;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.view.dialog.CommentDialog;
import br.com.brivaro.view.dialog.PhotoDialog;
import br.com.brivaro.view.dialog.PlanActionDialog;
import br.com.brivaro.view.dialog.TextDialog;
import br.com.brivaro.view.listener.DoubleListener;
import br.com.brivaro.view.listener.ResultListener;
import br.com.brivaro.view.listener.StandardListener;

public class QuestionView extends RelativeLayout implements View.OnClickListener
{
	public static final Integer BTN_COMMENT = 1;
	public static final Integer BTN_ACTION_PLAN = 2;
	public static final Integer BTN_PICTURE = 3;
	public static final Integer EXECUTE_SUB = 333;
	
	public static final Integer STATUS_GRAY = 1;
	public static final Integer STATUS_BLUE = 2;
	
	/**
	 * Static, so all rows share it: it holds the id of the item whose photo button was tapped most
	 * recently.
	 */
	public static Integer questionId;
	private Activity context;
	private Item question;	
	private Evaluation evaluation;
	
	private RelativeLayout layout;	
	private BroadcastReceiver broadcastChangeButton;
	
	private ImageView btnComment;
	private ImageView btnActionPlan;
	private CommentDialog commentDialog;
	private PlanActionDialog planActionDialog;
	private TextDialog helpDialog;
	private TextView text;
	
	public QuestionView(Context context) {
		super(context);
	}
	
	/**
	 * Fields are set before inflate() because it and the methods it calls read the evaluation and
	 * the item.
	 */
	public QuestionView(Activity context, Item question, Evaluation eva) {
		super(context, null);
		
		this.context = context;
		this.question = question;
		this.evaluation = eva;

		inflate(context, question);
	}


	
	private void inflate(Activity context, Item q){
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The item type must be one of the five handled here; otherwise layout stays null and
		// setQuestion fails on its first lookup.
		if(q.getType().equals(Item.TYPE_STANDARD)){
			layout = (RelativeLayout) inflater.inflate(R.layout.question_view_standard, this);
	    	new StandardListener(q, context, this.evaluation, layout);
		} else if(q.getType().equals(Item.TYPE_DOUBLE)){
			layout = (RelativeLayout) inflater.inflate(R.layout.question_view_double, this);
            new DoubleListener(q, context, this.evaluation, layout);
		} else if(q.getType().equals(Item.TYPE_TEXT)){
			layout = (RelativeLayout) inflater.inflate(R.layout.question_view_text, this);
			// Text items pass true as the last listener argument; float and integer items pass
			// false.
			new ResultListener(q, context, this.evaluation, layout, true);            
		} else if(q.getType().equals(Item.TYPE_FLOAT)){
			layout = (RelativeLayout) inflater.inflate(R.layout.question_view_float, this);  
			new ResultListener(q, context, this.evaluation, layout, false);           
		} else if(q.getType().equals(Item.TYPE_INT)){
			layout = (RelativeLayout) inflater.inflate(R.layout.question_view_integer, this);	
			new ResultListener(q, context, this.evaluation, layout, false);  
		}
		
		setQuestion(q);

		// The details view is shown only when the evaluation's version id equals 7.
		if(this.evaluation.getVersion_id() == 7) {

			layout.findViewById(R.id.question_details).setVisibility(View.VISIBLE);

		}
		
		// This runs after setQuestion, so the completed-state changes override the click listeners
		// and icons set there.
		if(this.evaluation.getIs_completed()){
			customizeToEvaluationCompleted();
		} else {
			customizeButtons();
		}
		
	}
	
	private void customizeButtons(){
	}

	/**
	 * In a completed evaluation, a button with nothing behind it, meaning no comment or no image,
	 * gets a disabled icon and loses its click listener, so it can't open an empty dialog.
	 */
	private void customizeToEvaluationCompleted(){
		//Checa se existe comentário
		if(!this.question.getResult().hasComment()){
			ImageView btnEdit = (ImageView) layout.findViewById(R.id.btn_edit_comment);
			btnEdit.setImageResource(R.drawable.btn_edit_disabled);
			btnEdit.setOnClickListener(null);

		}
		//checa imagem
		if(this.question.getResult().getImages().size() == 0){
			ImageView btnPhoto = (ImageView) layout.findViewById(R.id.btn_photo);
			btnPhoto.setImageResource(R.drawable.btn_photo_disabled);
			btnPhoto.setOnClickListener(null);
		}
	}

	private void setQuestion(Item q){
		
		text = (TextView) layout.findViewById(R.id.question_text);
		text.setText(q.getText());
		
		IntentFilter intentFilter = new IntentFilter();
		// Each row listens for its own item; item 42, for example, reacts to "INVALID_42" only.
		intentFilter.addAction("INVALID_" + q.getId());
		// "CLEAN", sent before each validation, puts the text back to its own colour and style.
		intentFilter.addAction("CLEAN");
		// The original colour and typeface are captured before any change, so "CLEAN" can restore
		// them.
		final ColorStateList normalColor = text.getTextColors();
		final Typeface normalTypeface = text.getTypeface();

		final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context contexto, final Intent intent) {
				// The text change is posted through the activity so that it runs on the UI thread.
				context.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if ("CLEAN".equals(intent.getAction())) {
							text.setTextColor(normalColor);
							text.setTypeface(normalTypeface);
							return;
						}
						text.setTextColor(Color.RED);
						text.setTypeface(null, Typeface.BOLD);
					}
				});
			}

		};

		// A receiver is registered on the activity for every row, until the row leaves the window.
		broadcastChangeButton = broadcastReceiver;
		context.registerReceiver(broadcastReceiver, intentFilter);
				
		layout.findViewById(R.id.btn_plan).setOnClickListener(this);	    	
    	layout.findViewById(R.id.btn_photo).setOnClickListener(this);
        layout.findViewById(R.id.help_btn).setOnClickListener(this);
    	
    	ImageView image = (ImageView) layout.findViewById(R.id.btn_photo); 
    	// An uploaded image takes precedence over the required marker; with neither, the layout's
    	// icon stays.
    	if(q.hasImage()){
    		image.setImageResource(R.drawable.btn_photo_up);
    	} else if(q.getFoto_obrigatoria()){
    		image.setImageResource(R.drawable.btn_photo_req);
    	}

		this.createDialogs(q);
	}
	
	private void createDialogs(Item q){
		btnComment = (ImageView) layout.findViewById(R.id.btn_edit_comment);
		btnComment.setOnClickListener(this);	   

		// The comment icon follows the same order: an existing comment wins over the required
		// marker.
		if(this.question.getResult().hasComment()){
			this.btnComment.setImageResource(R.drawable.btn_edit_up);
		} else if(q.getComentario_obrigatorio()){
			this.btnComment.setImageResource(R.drawable.btn_edit_req);
		}
		
		this.btnActionPlan = (ImageView) layout.findViewById(R.id.btn_plan);
		this.btnActionPlan.setOnClickListener(this);

		// A null or empty help text hides the button with INVISIBLE, so it keeps its place in the
		// layout.
		if(q.getHelp_text() == null || q.getHelp_text().equals("") ){
			findViewById(R.id.help_btn).setVisibility(View.INVISIBLE);
		} 
	}

	@Override
	public void onClick(View v) {

		v.setFocusable(true); 
	    v.setFocusableInTouchMode(true);
	    v.requestFocus();

		getGPS();
		
		switch (v.getId()) {
		case R.id.help_btn:
			// Each dialog is created once and reused, so the completed flag and button passed at
			// creation stay fixed for the life of this row.
			if(helpDialog == null){
				helpDialog = new TextDialog(context, question.getHelp_text());
			} 
			helpDialog.show();			
			break;
		case R.id.btn_edit_comment:
            if(commentDialog == null) {
                commentDialog = new CommentDialog(context, question, btnComment, this.evaluation.getIs_completed());
            }
            commentDialog.show();
            break;
		case R.id.btn_plan:				
			if(planActionDialog == null) {
                planActionDialog = new PlanActionDialog(context, this.question, btnActionPlan, this.evaluation.getIs_completed());
            }
            planActionDialog.show();
			break;
		case R.id.btn_photo:
			questionId = question.getId();
			// From Android M on, the dialog opens only if both camera and storage-write
			// permissions are granted; otherwise the request goes through
			// EvaluationCategoryActivity. Earlier versions open it directly.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if(context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED && context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
					PhotoDialog.getInstance(context, question, evaluation, layout).show();
				} else {
					EvaluationCategoryActivity.requestPermission(context, question, evaluation, layout);
				}
			} else {
				PhotoDialog.getInstance(context, question, evaluation, layout).show();
			}
			break;
		}		
	}
	
	private void  getGPS() {
    }	

	/**
	 * Unregisters the receiver that setQuestion registered on the activity for this row.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		context.unregisterReceiver(broadcastChangeButton);
	}
    
}
