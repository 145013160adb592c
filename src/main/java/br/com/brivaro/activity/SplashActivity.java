/*
 * Entry screen that goes straight to the shops when a token is stored and otherwise waits for the
 * login button. The button reads both fields on the UI thread and runs AuthService.login on a new
 * thread. It then posts the outcome back with runOnUiThread, which dismisses the progress dialog.
 * On success it starts SendLogTask and opens the shops; on failure it shows the message as a
 * toast.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.activity.task.SendLogTask;
import br.com.brivaro.service.AuthService;
import br.com.brivaro.utils.Session;

/**
 * Tela inicial: com um token guardado abre as lojas, senao mostra o login.
 */
public class SplashActivity extends Activity implements View.OnClickListener {

	/**
	 * Kept in a field so the UI runnable dismisses the same dialog that onClick showed.
	 */
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// openShops finishes this activity, so it returns before any layout is set.
		if (Session.getAccessToken(this) != null) {
			openShops();
			return;
		}
		setContentView(R.layout.activity_splash);
		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	private void openShops() {
		startActivity(new Intent(this, ShopActivity.class));
		finish();
	}

	@Override
	public void onClick(View v) {
		final String user = ((EditText) findViewById(R.id.field_login)).getText().toString();
		final String password = ((EditText) findViewById(R.id.field_password)).getText().toString();
		progressDialog = ProgressDialog.show(this, "", "Efetuando login...", true);

		// O login acessa o servidor, por isso roda fora da thread de UI
		new Thread(new Runnable() {
			public void run() {
				// This default message applies when login returns false without throwing.
				String message = "Falha ao efetuar Login: usuário ou senha inválidos.";
				boolean logged = false;
				try {
					logged = new AuthService(SplashActivity.this).login(user, password, SplashActivity.this);
				} catch (RuntimeException e) {
					message = "Falha ao efetuar Login: verifique sua conexão com a internet.";
				} catch (Exception e) {
					message = e.getMessage();
				}
				// Copied into final locals so the runnable posted to the UI thread can read them.
				final boolean success = logged;
				final String text = message;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progressDialog.dismiss();
						if (success) {
							new SendLogTask(SplashActivity.this).execute();
							openShops();
						} else {
							Toast.makeText(SplashActivity.this, text, Toast.LENGTH_LONG).show();
						}
					}
				});
			}
		}).start();
	}
}
