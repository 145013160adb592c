package br.com.brivaro.view.listener;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.Result;

import java.sql.SQLException;

public class ResultListener extends MainListener implements View.OnFocusChangeListener {
    
	private Activity context;
	private Item question;
	private Boolean isText = false;
	private EditText resultField;
         
    public ResultListener(Item q, Activity ctx, Evaluation eva, RelativeLayout layout, Boolean isT) {
    	super(ctx, eva);

    	// Elementos importantes
        this.question = q;
        this.context = ctx;
        this.isText = isT;
        
        // Recupera os campos de EDIT
        resultField = (EditText)layout.findViewById(R.id.field_result);        
        // Registered before the text is filled in, so a completed evaluation still has the
        // listener but the field is disabled below.
        resultField.setOnFocusChangeListener(this);
        
        // Caso seja TEXT ou OBS, procura pelo result_aux
        if( isText && q.getResult().getResult_aux() != null ) {
        	resultField.setText( q.getResult().getResult_aux() );
        
        // Caso nao encontre e exista valor, usa o result mesmo
        }else if (q.getResult().getResult() != null){
        	resultField.setText( q.getResult().getResult() );
        }
        
        // Desabilita o campo caso a avaliação esteja completa
        if( eva.getIs_completed() == true) {
        	customizeToEvaluationCompleted();
        }
    }
	
	private void customizeToEvaluationCompleted() {
		resultField.setEnabled(false);
	}
    
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		
		Log.i("DEBUGSERVICE","TEXT CHANGED");
		
		// Saves only when focus leaves the field, so typing alone never writes to the database.
		if(hasFocus == false) {
			EditText field = (EditText)v;
			String newTextValue = field.getText().toString();
			
            Result resultItem = question.getResult();            
           
            if( isText ) {
            	resultItem.setResult_aux(newTextValue);
            }else{
            	Integer typeQuestion = question.getType();
            	// Integer questions are rounded, so "2.5" is stored as "3" and "2.4" as "2"; an
            	// entry that is no number, such as "-", is stored as "", like an empty one.
            	if( typeQuestion == Item.TYPE_INT && !newTextValue.equals("")) {
            		try {
            			Double d = Double.valueOf(newTextValue);
            			int i = (int) Math.round(d);
            			resultItem.setResult( String.valueOf(i) );
            		} catch (NumberFormatException e) {
            			resultItem.setResult("");
            		}
            	}else{
            		resultItem.setResult( newTextValue );	
            	}
            }             
            
            // Atualiza o resultado
            try {
				resultItem.update(context);
			} catch (SQLException e) {
				// On a failed save the new value stays set on the in-memory result, unlike option
				// saves, which are reset to null.
				Toast.makeText(context, "Falha ao salvar o coment\u00e1rio: " + e.getMessage() , Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}
		// Runs on every focus change, gaining or losing focus alike.
		super.recalcPercent();
	}        
}
