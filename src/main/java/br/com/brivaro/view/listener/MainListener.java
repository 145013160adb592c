/*
 * Shared base for the question listeners: it keeps the activity and evaluation and swaps the
 * images of the comment, plan and photo buttons, found by id inside a question's layout.
 * StandardListener calls the disable helper when the not-evaluated option is lit and the enable
 * helper when it is cleared, and refreshes the photo button through noRequiredFoto.
 */
package br.com.brivaro.view.listener;

import android.app.Activity;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import br.com.brivaro.R;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;

public class MainListener {
	
	private Activity context;
	private Evaluation evaluation;
         
    public MainListener(Activity ctx, Evaluation eva) {
    	this.context = ctx;
    	this.evaluation = eva;
    }
    
    public void setEvaluation(Evaluation evaluation) {
    	this.evaluation = evaluation;
    }
    
    /**
     * The body is empty, so the calls made after each saved answer do nothing at this level.
     */
    public void recalcPercent() {};
	
	protected void enableAdvancedOptions(RelativeLayout layout) {
		
		ImageView btnComment = (ImageView) layout.findViewById(R.id.btn_edit_comment);
		btnComment.setImageResource(R.drawable.btn_edit_down);
		
		ImageView btnPlan = (ImageView) layout.findViewById(R.id.btn_plan);
		btnPlan.setImageResource(R.drawable.btn_plan_down);
		
		ImageView btnPhoto = (ImageView) layout.findViewById(R.id.btn_photo);	
		btnPhoto.setImageResource(R.drawable.btn_photo_down);
		
	}
	
	protected void disableAdvancedOptions(RelativeLayout layout) {
		
		ImageView btnComment = (ImageView) layout.findViewById(R.id.btn_edit_comment);
		btnComment.setImageResource(R.drawable.btn_edit_disabled);
		
		ImageView btnPlan = (ImageView) layout.findViewById(R.id.btn_plan);
		btnPlan.setImageResource(R.drawable.btn_plan_disabled);
		
		ImageView btnPhoto = (ImageView) layout.findViewById(R.id.btn_photo);	
		btnPhoto.setImageResource(R.drawable.btn_photo_disabled);
		
	}
	
	/**
	 * Picks the photo button image from the item alone: an attached image wins, otherwise a
	 * required photo shows the required image and an optional one shows the plain down image.
	 */
	protected void noRequiredFoto(ImageView imageView, RelativeLayout layout, Item question) {
		ImageView photo = (ImageView) layout.findViewById(R.id.btn_photo);
				
		if( question.hasImage() ) {
			photo.setImageResource(R.drawable.btn_photo_up);
		}else if( question.getFoto_obrigatoria() ==  true && question.hasImage() == false) {
			photo.setImageResource(R.drawable.btn_photo_req);
		}else if( question.getFoto_obrigatoria() == false && question.hasImage() == false) {
			photo.setImageResource(R.drawable.btn_photo_down);
		}
	}

}
