/*
 * Handles the score buttons of one question: the constructor lights the saved option, hides the
 * not-evaluated button for required items and wires clicks only while the evaluation is open. A
 * click can pass through two confirmation dialogs before execOnClick saves the option on a
 * background thread: the first when changing an existing answer, the second when marking not
 * evaluated would lose a comment, plan or photo. Image changes are posted to the UI thread.
 * Lighting or dimming the not-evaluated button also disables or restores the comment, plan and
 * photo buttons through the base helpers.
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

public class StandardListener extends MainListener implements View.OnClickListener {
	
	private Activity context;
	private Item question;
	private RelativeLayout layout;
	/**
	 * Set when the not-evaluated button is lit, so that dimming it later restores the advanced
	 * buttons only after it had been lit.
	 */
	private boolean btnNaEnabled;
         
    public StandardListener(Item q, Activity ctx, Evaluation eva, RelativeLayout layout) {
    	super(ctx, eva); 	
    	
    	// Elementos importantes
        this.question = q;
        this.context = ctx; 
        this.layout = layout;       
        
        // Oculta o botao de Nao Avaliado quando o item e obrigatorio
        if( q.getRequired() == true )
        	layout.findViewById(R.id.score_6).setVisibility(View.GONE);     
        
        // Caso exista resultado, ativa o botao correspondente
        if( q.getResult().getOption() != null )
        	enableButton( q.getResult().getOption() );
        
        // Define os listeners somente se a avaliação NAO estiver completa
        if( eva.getIs_completed() == false) {
        	// Without this, the buttons of a completed evaluation still show the saved option but
        	// ignore taps.
        	setListeners();
        }
    }    
    
    private void setListeners() {
    	
    	LinearLayout layoutButtons = (LinearLayout) layout.findViewById(R.id.question_score_button);
        for(int i=0;i<layoutButtons.getChildCount();i++){           
        	ImageView imageView = (ImageView) layoutButtons.getChildAt(i); 
        	imageView.setOnClickListener(this);
        }
    }
    
    private void enableButton(Integer option) {
    	
    	LinearLayout layoutButtons = (LinearLayout) layout.findViewById(R.id.question_score_button);
    	
        for(int i=0;i<layoutButtons.getChildCount();i++){           
        	ImageView imageView = (ImageView) layoutButtons.getChildAt(i);
        	
        	// Tags are matched as text, so option 2 lights the child tagged score_2 and dims every
        	// other child, with one posted update per button.
        	if(imageView.getTag().equals("score_"+option)) {           		
        		enableButton( imageView );           		           		
        	}else{	                    		
        		disableButton( imageView );
        	}           	
        }
    	
    }
    
	@Override
	public void onClick(final View v) {
		
		// Caso ja exista alguma opcao marcada, alerta
		if ( question.getResult().getOption() != null ) {
			
			// This is asked only when an option is already saved; answering yes continues to
			// validateOption, and answering no leaves the answer unchanged.
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);  
			dialog.setMessage("Deseja realmente alterar a resposta?");  
			dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {  
					
					// Trata o click do usuario 
					validateOption(v);
				}
			});  
			dialog.setNegativeButton("N\u00e3o", new DialogInterface.OnClickListener() {  
			  	public void onClick(DialogInterface dialog, int id) {  
			  		dialog.dismiss();  
			  	}  
			});  
			dialog.show();			
						
		}else{
			// Caso nao tenha opcao, tratamento padrao
			validateOption(v);
		}

	}
	
	/**
	 * Second check, specific to the not-evaluated button: marking it on an item with a comment,
	 * plan or photo clears that data through EvaluationService before saving.
	 */
	private void validateOption(final View v) {
		
		// Verifica se o botao de Não Avaliado foi clicado e possui itens avançados (dados excluiveis)
		if ( v.getTag().toString().equals("score_6") && question.hasAdvancedItens() == true ) {
			
			// Alerta o usuario
			AlertDialog.Builder dialog = new AlertDialog.Builder( context );  
			dialog.setMessage("Este item possui coment\u00e1rio, plano de a\u00e7\u00e3o ou foto. Se voc\u00ea marcar como 'N\u00e3o Avaliada' isso ser\u00e1 perdido. Deseja Continuar?");  
			dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {  
				public void onClick(DialogInterface dialog, int which) {
					
					// Limpa o resultado
					EvaluationService evaluationService = new EvaluationService( context );  
					// A failed clear is only printed; execOnClick still runs and saves the new
					// option.
					try {
						evaluationService.clearQuestion( question.getResult() );
					} catch (SQLException e) {
						e.printStackTrace();
					}
					
					// Continua com o onClick normalmente
					execOnClick(v);
				}
			});  
			dialog.setNegativeButton("N\u00e3o", new DialogInterface.OnClickListener() {  
			  	public void onClick(DialogInterface dialog, int id) {  
			  		dialog.dismiss();  
			  	}  
			});  
			dialog.show();
			
		}else{		
			execOnClick(v);
		}

	}
	
	public void execOnClick(final View v) {
		
		// The database write runs on a new thread. The option number is the seventh character of
		// the tag, so score_4 gives 4, which means only single-digit options can be parsed.
		final Thread t = new Thread(new Runnable() {  
	        public void run() {  
				
				// Retorna o numero da opcao do BTN
	        	Integer option = Integer.valueOf( v.getTag().toString().substring(6,7) );
				
				// Recupera o objeto a ser atualizado
				Result resultItem = question.getResult();
				
				try {
					
					// Seta a opcao
					resultItem.setOption( option );
					resultItem.update(context);	                    	
                	
					// Habilita o item clicado
					enableButton(option);
					
				} catch (final SQLException e) { 
					// After a failed write the option goes back to null in memory and enableButton
					// is skipped, so the buttons keep their old images.
					resultItem.setOption(null);
					// O Toast precisa ser exibido na thread de UI
					context.runOnUiThread( new Runnable() {
						public void run() {
							Toast.makeText(context, "Falha ao salvar op\u00e7\u00e3o: " + e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
					e.printStackTrace();
				}
				
				// Runs after success and failure alike.
				recalcPercent();
	        }  
	    });        
	    t.start();	
	}
	
	// Habilita o BTN clicado
    private void enableButton(final ImageView imageView) {    	
    	context.runOnUiThread( new Runnable() {  
    		public void run() {
				if(imageView.getTag().toString().equals("score_1"))
					imageView.setImageResource(R.drawable.btn1_up);
				else if(imageView.getTag().toString().equals("score_2"))
					imageView.setImageResource(R.drawable.btn2_up);
				else if(imageView.getTag().toString().equals("score_3"))
					imageView.setImageResource(R.drawable.btn3_up);
				else if(imageView.getTag().toString().equals("score_4"))
					imageView.setImageResource(R.drawable.btn4_up);
				else if(imageView.getTag().toString().equals("score_6")) {
					imageView.setImageResource(R.drawable.na_up);
					// Remembered so that the later disableButton call for this button knows to
					// restore the advanced options.
					btnNaEnabled = true;
					disableAdvancedOptions(layout);
				}
    		}  
   	    });				
	}
    
    // Limpa o BTN
    private void disableButton(final ImageView imageView) {
    	context.runOnUiThread( new Runnable() {  
    		public void run() {
				if(imageView.getTag().toString().equals("score_1")){
					imageView.setImageResource(R.drawable.btn1_down);
					noRequiredFoto(imageView, layout, question);
				}else if(imageView.getTag().toString().equals("score_2")){
					imageView.setImageResource(R.drawable.btn2_down);
					noRequiredFoto(imageView, layout, question);
				}else if(imageView.getTag().toString().equals("score_3")){
					imageView.setImageResource(R.drawable.btn3_down);
					noRequiredFoto(imageView, layout, question);
				}else if(imageView.getTag().toString().equals("score_4")){
					imageView.setImageResource(R.drawable.btn4_down);
					noRequiredFoto(imageView, layout, question);
				}else if(imageView.getTag().toString().equals("score_6")){
					imageView.setImageResource(R.drawable.na_down);	
					// The advanced buttons are restored only if not-evaluated had been lit, so
					// dimming it while another option stays chosen leaves them untouched.
					if( btnNaEnabled ) {
						enableAdvancedOptions(layout);
						btnNaEnabled = false;
					}
					// Runs after enableAdvancedOptions, which resets the photo button to its plain
					// image, so the photo state (attached, required or optional) is redrawn on
					// top.
					noRequiredFoto(imageView, layout, question);
				}
    		}  
   	    });		
	}

}
