/*
 * Shows a form for an action plan on one checklist item, with a date field that opens a date
 * picker, plus close and save buttons. The chosen date is held in mYear, mMonth (1-based) and mDay
 * and written to the date field as day/month/year. For a completed evaluation the save button is
 * hidden, the form's fields are disabled and close dismisses at once; otherwise close asks for
 * confirmation first. show does nothing when the item's result option is 6.
 */
package br.com.brivaro.view.dialog;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.model.Item;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class PlanActionDialog implements View.OnClickListener {

	private Dialog dialog;
	private Context context;
	private Item question;
	private ImageView btnActionPlan;

	
	/**
	 * Fixed at construction; it picks between read-only mode and the confirm-on-close path.
	 */
	private Boolean evaluationIsCompleted;

	private TextView mDateDisplay;
	private DatePickerDialog datePicker;

	// variables to save the user selected date
	private int mYear, mMonth, mDay;

	// the callback received when the user "sets" the date in the dialog
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		// The picker's months are 0-based, so one is added: choosing March stores mMonth 3.
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear + 1;
			mDay = dayOfMonth;
			updateDisplay();
		}
	};

	public PlanActionDialog(Context ctx, Item question,
			ImageView btnActionPlan, Boolean evaluationIsCompleted) {
		this.context = ctx;
		this.question = question;
		this.evaluationIsCompleted = evaluationIsCompleted;
		createDialog(context);
	}

	/**
	 * The content view and its listeners must be in place before fields can be found, and
	 * customizeToEvaluationCompleted runs last because it looks up views in that content.
	 */
	private void createDialog(Context context) {
		dialog = new Dialog(context);
		dialog.setCancelable(false);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));
		dialog.setContentView(R.layout.dialog_action_plan);
		dialog.findViewById(R.id.btn_close).setOnClickListener(this);
		dialog.findViewById(R.id.btn_save).setOnClickListener(this);
		final Calendar c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		// mMonth is kept 1-based, as set by the date listener
		mMonth = c.get(Calendar.MONTH) + 1;
		mDay = c.get(Calendar.DAY_OF_MONTH);

		datePicker = new DatePickerDialog(context, mDateSetListener, mYear,
				mMonth - 1, mDay);

		this.mDateDisplay = (EditText) dialog.findViewById(R.id.field_when);
		this.mDateDisplay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new picker on each click opens on the last chosen date, turning the 1-based
				// mMonth back into the picker's 0-based month.
				datePicker = new DatePickerDialog(context,
						mDateSetListener, mYear, mMonth - 1, mDay);
				datePicker.show();
			}
		});

		if (evaluationIsCompleted) {
			customizeToEvaluationCompleted();
		}
	}

	private void customizeToEvaluationCompleted() {
		dialog.findViewById(R.id.btn_save).setVisibility(View.GONE);
		dialog.findViewById(R.id.field_how).setEnabled(false);
		dialog.findViewById(R.id.field_email).setEnabled(false);
		dialog.findViewById(R.id.field_what).setEnabled(false);
		dialog.findViewById(R.id.field_howMuch).setEnabled(false);
		dialog.findViewById(R.id.field_when).setEnabled(false);
		dialog.findViewById(R.id.field_where).setEnabled(false);
		dialog.findViewById(R.id.field_who).setEnabled(false);
		dialog.findViewById(R.id.field_why).setEnabled(false);
		dialog.findViewById(R.id.field_observation).setEnabled(false);
	}

	private void updateDisplay() {
		// Example: day 5 and month 3 appear as 05/03/ followed by the four-digit year.
		this.mDateDisplay.setText(new StringBuilder().append(pad(mDay))
				.append("/").append(pad(mMonth)).append("/").append(mYear));
		datePicker = new DatePickerDialog(context, mDateSetListener, mYear,
				mMonth, mDay);
	}

	/**
	 * Only values below 10 get a leading zero; larger ones are returned as they are.
	 */
	private static String pad(int c) {
		if (c >= 10)
			return String.valueOf(c);
		else
			return "0" + String.valueOf(c);
	}

	public void show() {
		if(question.getResult().getOption() == null || question.getResult().getOption() != 6) {
			dialog.show();
		}
	}

	private void setValue(String text, int fieldId) {
		EditText textField = (EditText) dialog.findViewById(fieldId);
		textField.setText(text);
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_close:
			if (evaluationIsCompleted) {
				dialog.dismiss();
			} else {
				AlertDialog.Builder alert = new AlertDialog.Builder(context);
				alert.setMessage("Você tem certeza que deseja cancelar as alterações?");
				alert.setPositiveButton("Sim",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogAlert,
									int which) {
								dialog.dismiss();
								dialogAlert.dismiss();
							}
						});
				alert.setNegativeButton("Não",
						new DialogInterface.OnClickListener() {
							// This parameter named dialog shadows the field, so the negative
							// button closes only the alert and the form stays open.
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
				alert.show();
			}
			break;
		case R.id.btn_save:
			saveActionPlan();
			break;

		default:
			break;
		}
	}

	/**
	 * An empty date field counts as missing and shows the required-date toast; a filled one is
	 * parsed with the pattern dd/MM/yy, and a parse failure is only printed.
	 */
	private void saveActionPlan() {
		String dateField = getValue(R.id.field_when);
		if (dateField != null) {
			DateFormat formatter = new SimpleDateFormat("dd/MM/yy");
			try {
				formatter.parse(dateField);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		} else {
			Toast.makeText(context,
					"O preenchimento da data limite é obrigatório.",
					Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Returns null for empty text so callers test a single value for absence; text of only spaces
	 * is returned unchanged.
	 */
	private String getValue(int fieldId) {
		EditText text = (EditText) dialog.findViewById(fieldId);
		return text.getText().toString() != null
				&& !text.getText().toString().equals("") ? text.getText()
				.toString() : null;
	}
}
