/*
 * Builds an alert with a fixed title, the given text and an OK button that only closes it.
 */
package br.com.brivaro.view.dialog;

import android.app.AlertDialog;
import android.content.Context;

/**
 * Shows the help text of a question.
 */
public class TextDialog {

	private AlertDialog dialog;

	public TextDialog(Context context, String text) {
		dialog = new AlertDialog.Builder(context).setTitle("Ajuda").setMessage(text)
				.setPositiveButton("OK", null).create();
	}

	public void show() {
		dialog.show();
	}
}
