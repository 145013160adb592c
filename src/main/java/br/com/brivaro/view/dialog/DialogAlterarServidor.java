/*
 * Lets the user choose a server from a radio group in a dialog. On confirm, the checked button's
 * tag is passed to Session.setServidor together with the activity. A toast then shows the button's
 * text and the dialog closes. The close button just dismisses it.
 */
package br.com.brivaro.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.utils.Session;

public class DialogAlterarServidor implements OnClickListener {

	private Activity activity;
	private Dialog dialog;
	private RadioGroup radioServer;
	
	public DialogAlterarServidor(Activity context){
		activity = context;
		createDialog(activity);
	}
	
	private void createDialog(Activity context) {
		dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_servidor);
        
        dialog.findViewById(R.id.btn_close).setOnClickListener(this);
        dialog.findViewById(R.id.btn_alterar).setOnClickListener(this);
		radioServer = (RadioGroup)dialog.findViewById(R.id.radioServer);
		
	}

	public void show(){
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			dialog.dismiss();
			break;
		case R.id.btn_alterar:
			
			saveForm();
			
			break;
		}
	}
	
	private void saveForm() {
		
		// Each radio button's tag holds the value stored in the session, and its text is used only
		// for the confirmation toast.
		int selected = radioServer.getCheckedRadioButtonId();
		
		RadioButton v = (RadioButton) dialog.findViewById(selected);
		
		Session.setServidor(v.getTag().toString(), activity);
		
		Toast.makeText(activity, "Selecionado: "+v.getText(), Toast.LENGTH_LONG).show();
		
		dialog.dismiss();
		
	}
}
