/*
 * Edits the comment stored on one item's Result in a dialog tied to a comment button. The
 * constructor sets the button icon from any comment already saved. show fills the text box and
 * opens the dialog, except when the result's option is 6. Save writes non-blank text to the Result
 * and persists it with update. setText sets the comment and the button icon together: null or
 * empty text becomes a null comment with the "down" icon, and anything else the "up" icon. A
 * completed evaluation gets a read-only text box and no save button.
 */
package br.com.brivaro.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.Result;

import java.sql.SQLException;

public class CommentDialog implements OnClickListener {

	private Dialog dialog;
	private Context context;
	private ImageView btnComment;
	private Item question;
	private Boolean evaluationIsCompleted;
	public CommentDialog(Context ctx, Item question,
			ImageView btn, Boolean evaluationIsCompleted){
		context = ctx;
		// createDialog only uses the context it is given; question and btnComment are read later,
		// by the click handler and by setText, which needs btnComment before it runs below.
		createDialog(ctx);
		this.question = question;
		this.btnComment = btn;
		this.evaluationIsCompleted = evaluationIsCompleted;
		
		if(question.getResult().hasComment()){
			setText(question.getResult().getComment(), question.getResult());
		}
	}
	
	private void createDialog(Context context) {
		
		dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_comment);
        // Not cancelable, so only the close or save button closes it.
        dialog.setCancelable(false);
        
        dialog.findViewById(R.id.btn_close).setOnClickListener(this);
        dialog.findViewById(R.id.btn_save).setOnClickListener(this);
	}

	public void show(){
		// Example: a null option or option 3 opens the dialog, while option 6 leaves it closed.
		if(question.getResult().getOption() == null || question.getResult().getOption().intValue() != 6){
			TextView comment = (TextView) dialog.findViewById(R.id.comment);
			comment.setText(question.getResult().getComment());
			
			if(evaluationIsCompleted){
				customizeToEvaluationCompleted();
			}
			
			dialog.show();
		}
	}
	
	private void customizeToEvaluationCompleted(){
		dialog.findViewById(R.id.comment).setEnabled(false);
		dialog.findViewById(R.id.btn_save).setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			dialog.dismiss();
			break;
		case R.id.btn_save:
			
			TextView comment = (TextView) dialog.findViewById(R.id.comment);
			String textComment = comment.getText().toString();
			
			Result result = question.getResult();
			
			// Only the exact empty string is rejected, and the dialog stays open so the text can
			// be changed.
			if(textComment.equals("")){
				Toast.makeText(context, "Impossível inserir comentário em branco.", Toast.LENGTH_LONG).show();
			}else{
				
				setText(textComment, result);
				
				try {
					// If the update throws, the Result and the icon already hold the new comment
					// and the dialog stays open.
					result.update(context);
					Toast.makeText(context, "Comentário salvo.", Toast.LENGTH_SHORT).show();
					dialog.dismiss();
				} catch (SQLException e) {
					Toast.makeText(context, "Falha ao salvar comentário, " + e.getMessage(), Toast.LENGTH_SHORT).show();
					e.printStackTrace();
				}
			}
			
			break;
		}
	}
	
	private void setText(String textComment, Result result) {
		if(textComment == null || textComment.equals("") ){
			result.setComment(null);
			this.btnComment.setImageResource(R.drawable.btn_edit_down);
		}
		else{
			result.setComment(textComment);
			this.btnComment.setImageResource(R.drawable.btn_edit_up);
		}
	}
}
