/*
 * Shows the about screen, putting the app name and, on a second line, the version string from
 * resources into its text view.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import br.com.brivaro.R;

public class AboutActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		((TextView) findViewById(R.id.about_text)).setText(getString(R.string.app_name) + "\nVersão " + getString(R.string.versao));
	}
}
