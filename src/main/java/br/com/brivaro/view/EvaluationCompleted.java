/*
 * A card built on EvaluationOpen whose tap shows a two-entry chooser. The view entry starts
 * EvaluationCategoryActivity with the evaluation's id, so that activity loads the evaluation
 * instead of creating one. The send entry shows a SyncDialog built once with the card.
 */
package br.com.brivaro.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import br.com.brivaro.activity.EvaluationCategoryActivity;
import br.com.brivaro.activity.ShopActivity;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Shop;
import br.com.brivaro.view.dialog.SyncDialog;

/**
 * Card for a completed checklist, sent or not, shown in ShopActivity; tapping it offers to view it
 * read-only or to send it.
 */
public class EvaluationCompleted extends EvaluationOpen {

	public final static String VISUALIZAR_AVALIACAO = "Visualizar Checklist";
	public final static String ENVIAR_AVALIACAO = "Enviar Checklist";

	public EvaluationCompleted(final Evaluation evaluation, final ShopActivity context, Shop shop) {
		super(evaluation, context, shop);
		// Built once per card, so every send choice reuses the same dialog.
		final SyncDialog syncDialog = new SyncDialog(context, evaluation);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final CharSequence[] options = { VISUALIZAR_AVALIACAO, ENVIAR_AVALIACAO };
				new AlertDialog.Builder(context).setTitle("Selecione").setItems(options, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The choice is matched by its label text; the only other entry opens the
						// sync dialog.
						if (options[which].equals(VISUALIZAR_AVALIACAO)) {
							Intent intent = new Intent(context, EvaluationCategoryActivity.class);
							intent.putExtra("evaluationId", evaluation.getId());
							intent.putExtra("doNotDisturb", true);
							// ShopActivity is not finished here, unlike in openCategory, so back
							// returns to the shop list.
							context.startActivity(intent);
						} else {
							syncDialog.show();
						}
					}
				}).show();
			}
		});
	}
}
