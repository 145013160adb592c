/*
 * Binds the score buttons of one question layout (ImageViews tagged score_1, score_3 and score_6)
 * to the question's stored result. The constructor hides score_6 for required items, paints the
 * saved option and attaches click handling only while the evaluation is not completed. A click
 * asks for confirmation when an answer already exists, and again when choosing score_6 would
 * discard comments, action plans or photos. Then a background thread saves the option, repaints
 * the buttons and calls recalcPercent. All image changes are posted to the UI thread, and
 * btnNaEnabled records whether score_6 is shown pressed.
 */
package br.com.brivaro.view.listener;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.Result;
import br.com.brivaro.service.EvaluationService;

import java.sql.SQLException;

public class DoubleListener extends MainListener implements View.OnClickListener {
	private Item question;
	private Activity context;
	private RelativeLayout layout;
	/**
	 * True while score_6 is painted pressed; it lets disableButton re-enable the advanced options
	 * only when leaving that state.
	 */
	private boolean btnNaEnabled;
	
	public DoubleListener(Item question, Activity ctx, Evaluation eva, RelativeLayout layout) {
		super(ctx, eva);
		this.question = question;
		this.context = ctx;
		this.layout = layout;
		if (question.getRequired()) {
			layout.findViewById(R.id.score_6).setVisibility(View.GONE);
		}
		// Paints the saved answer before any listener is attached, so a completed evaluation still
		// shows it.
		if (question.getResult().getOption() != null) {
			enableButton(question.getResult().getOption());
		}
		
		if (!eva.getIs_completed()) {
			setListeners();
		}
	}
	
	private void setListeners() {
		LinearLayout layoutButtons = (LinearLayout) layout.findViewById(R.id.question_score_button);
		// Every child of question_score_button is cast to ImageView, so the container must hold
		// only ImageViews.
		for (int i = 0; i < layoutButtons.getChildCount(); i++) {
			ImageView imageView = (ImageView)layoutButtons.getChildAt(i);
			imageView.setOnClickListener(this);											
		}
	}
	
	private void enableButton(Integer option) {
		LinearLayout layoutButtons = (LinearLayout) layout.findViewById(R.id.question_score_button);
		for (int i = 0; i < layoutButtons.getChildCount(); i++) {
			ImageView imageView = (ImageView)layoutButtons.getChildAt(i);
			// Tags are matched as score_ plus the option; for example, option 3 presses score_3
			// and releases the other buttons.
			if (imageView.getTag().equals("score_" + option)) {
				enableButton(imageView);
			} else {
				disableButton(imageView);
			}
		}
	}
	
	public void onClick(final View v) {
		// An existing answer is replaced only after the user confirms; v is final so that the
		// dialog callback can use it.
		if (question.getResult().getOption() != null) {
			AlertDialog.Builder d = new AlertDialog.Builder(context);
			d.setMessage("Deseja realmente alterar a resposta?");
			d.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface d, int id) {
					validateOption(v);
	            }
	        });
			d.setNegativeButton("Não", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface d, int id) {
	                d.dismiss();
	            }
	        });
	        d.show();			
		} else {
			validateOption(v);
		}
	}
	
	private void validateOption(final View v) {
		if (v.getTag().toString().equals("score_6") && question.hasAdvancedItens()) {
			AlertDialog.Builder d = new AlertDialog.Builder(context);
			d.setMessage("Este item possui comentário, plano de ação ou foto. Se você marcar como 'Não Avaliada' isso será perdido. Deseja Continuar?");
			d.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface d, int id) {
					EvaluationService evaluationService = new EvaluationService(context);
					try {
						// A failed clear is only printed; the new option is still saved.
						evaluationService.clearQuestion(question.getResult());
					} catch (SQLException e) {
						e.printStackTrace();
					}
					execOnClick(v);
				}
			});
			d.setNegativeButton("Não", new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface d, int id) {
	                d.dismiss();
	            }
	        });
	        d.show();					
		} else {
			execOnClick(v);
		}
	}
	
	public void execOnClick(final View v) {
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				// Characters 6 to 7 of the tag are its single digit, so score_6 gives 6; tags need
				// exactly one digit after the prefix.
				Integer option = Integer.valueOf(v.getTag().toString().substring(6,7));
				Result result = question.getResult();
				try {
					result.setOption(option);
					result.update(context);						
					enableButton(option);
				} catch (SQLException e) {
					// Resets the option in memory only; the buttons keep their previous look, and
					// recalcPercent below still runs.
					result.setOption(null);
					final String message = "Falha ao salvar opção: " + e.getMessage();
					// Toasts must be shown from the UI thread
					context.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(context, message, Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				}
				recalcPercent();
			}
		});
		thread.start();
	}
	
	private void enableButton(final ImageView imageView) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Tags other than the three known ones are left unchanged.
				if (imageView.getTag().toString().equals("score_1")) {
					imageView.setImageResource(R.drawable.btn1_up);
				} else if (imageView.getTag().toString().equals("score_3")) {
					imageView.setImageResource(R.drawable.btn3_up);
				} else if (imageView.getTag().toString().equals("score_6")) {
					imageView.setImageResource(R.drawable.na_up);
					// Choosing score_6 records the pressed state and calls disableAdvancedOptions
					// on the layout.
					btnNaEnabled = true;
					disableAdvancedOptions(layout);
				}				
			}
		});
	}
	
	private void disableButton(final ImageView imageView) {
		context.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (imageView.getTag().toString().equals("score_1")) {
					imageView.setImageResource(R.drawable.btn1_down);
				} else if (imageView.getTag().toString().equals("score_3")) {
					imageView.setImageResource(R.drawable.btn3_down);
				} else if (imageView.getTag().toString().equals("score_6")) {
					imageView.setImageResource(R.drawable.na_down);
					// Only a score_6 that was shown pressed re-enables the advanced options, so
					// releasing an already released score_6 does nothing more.
					if (btnNaEnabled) {
						enableAdvancedOptions(layout);
						btnNaEnabled = false;
					}
				}				
			}
		});
	}
	
	
}
