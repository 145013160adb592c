/*
 * Runs one area of an evaluation. onCreate either loads an existing evaluation or creates one,
 * sometimes only after a location round trip that ends in onActivityResult. load then builds one
 * QuestionView per item of the area. The navigation buttons go to another area through
 * openCategory, which starts a new instance of this activity and finishes the current one, so each
 * area change replaces the screen. Photo questions go through requestPermission, which parks the
 * question, evaluation and layout in static fields until onRequestPermissionsResult shows the
 * PhotoDialog. Camera, gallery and preview results come back through onActivityResult to the
 * current PhotoDialog instance.
 */
package br.com.brivaro.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.activity.task.SaveCategoryTask;
import br.com.brivaro.model.Category;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Item;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.view.QuestionView;
import br.com.brivaro.view.dialog.CategoryDialog;
import br.com.brivaro.view.dialog.PhotoDialog;

import java.sql.SQLException;

/**
 * Mostra as questoes de uma area da avaliacao. Sem "evaluationId" cria a avaliacao da loja
 * "shopId" na versao "versionId", com a posicao inicial pedida a LocationRetrieverNativeActivity
 * (a menos que "doNotDisturb"); "categoryId" escolhe a area, senao a primeira pela ordem.
 */
public class EvaluationCategoryActivity extends Activity implements View.OnClickListener {

	/**
	 * Request code checked in onRequestPermissionsResult; callbacks carrying any other code are
	 * ignored there.
	 */
	private static final int REQUEST_PERMISSION = 300;

	// Questao que aguarda as permissoes de camera e armazenamento
	private static Item permissionQuestion;
	/**
	 * Static because requestPermission is static and accepts any Activity; the permission callback
	 * reads these back from here.
	 */
	private static Evaluation permissionEvaluation;
	private static RelativeLayout permissionLayout;

	private EvaluationService evaluationService;
	/**
	 * Stays null while the location is awaited, and onClick returns early until load sets it.
	 */
	private Evaluation evaluation;
	/**
	 * The area on screen: the first category of the evaluation returned for the requested
	 * categoryId.
	 */
	private Category category;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_evaluation_category);
		evaluationService = new EvaluationService(this);
		findViewById(R.id.btn_prev).setOnClickListener(this);
		findViewById(R.id.btn_next).setOnClickListener(this);
		findViewById(R.id.btn_areas).setOnClickListener(this);
		findViewById(R.id.btn_validate).setOnClickListener(this);

		// getSerializableExtra, not getIntExtra, so a missing id reads as null rather than as a
		// default number.
		Integer evaluationId = (Integer) getIntent().getSerializableExtra("evaluationId");
		if (evaluationId != null) {
			load(evaluationId);
		} else if (getIntent().getBooleanExtra("doNotDisturb", false)) {
			create(null);
		} else {
			// The location comes back in onActivityResult, which then calls create; until then
			// evaluation stays null.
			startActivityForResult(new Intent(this, LocationRetrieverNativeActivity.class),
					LocationRetrieverNativeActivity.ACTIVITY_ID);
		}
	}

	/**
	 * Latitude is stored as x and longitude as y, both as strings and both null without a
	 * location. On success the new id is written into the intent, so a recreated activity, which
	 * gets the same intent, loads this evaluation instead of creating another. A SQLException
	 * shows a toast and closes the screen.
	 */
	private void create(Location location) {
		Integer shopId = (Integer) getIntent().getSerializableExtra("shopId");
		Integer versionId = (Integer) getIntent().getSerializableExtra("versionId");
		String x = location == null ? null : String.valueOf(location.getLatitude());
		String y = location == null ? null : String.valueOf(location.getLongitude());
		try {
			Integer evaluationId = evaluationService.createEvaluation(shopId, versionId, x, y);
			getIntent().putExtra("evaluationId", evaluationId);
			load(evaluationId);
		} catch (SQLException e) {
			e.printStackTrace();
			Toast.makeText(this, "Falha ao criar a avaliação: " + e.getMessage(), Toast.LENGTH_LONG).show();
			finish();
		}
	}

	/**
	 * Takes the first category of the returned evaluation as this screen's area and adds one
	 * QuestionView per item, in list order.
	 */
	private void load(Integer evaluationId) {
		evaluation = evaluationService.getEvaluation(evaluationId,
				(Integer) getIntent().getSerializableExtra("categoryId"));
		category = evaluation.getCategories().get(0);
		((TextView) findViewById(R.id.text_title)).setText(category.getName());
		LinearLayout questions = (LinearLayout) findViewById(R.id.questions);
		for (Item item : category.getItens()) {
			questions.addView(new QuestionView(this, item, evaluation));
		}
	}

	/**
	 * Abre a area categoryId da avaliacao no lugar da tela atual.
	 */
	public static void openCategory(Activity activity, Integer evaluationId, Integer categoryId) {
		// The evaluationId extra makes onCreate load rather than create, and finishing the caller
		// keeps area screens from piling up on the back stack.
		Intent intent = new Intent(activity, EvaluationCategoryActivity.class);
		intent.putExtra("evaluationId", evaluationId);
		intent.putExtra("categoryId", categoryId);
		intent.putExtra("doNotDisturb", true);
		activity.startActivity(intent);
		activity.finish();
	}

	@Override
	public void onClick(View v) {
		// O foco passa ao botao, e o campo em edicao grava a resposta ao perder o foco
		v.setFocusableInTouchMode(true);
		v.requestFocus();
		// Taps that come before load only move the focus.
		if (evaluation == null) {
			return;
		}
		// The neighbouring areas are looked up within the evaluation's version by the current
		// area's id and order.
		Integer versionId = evaluation.getVersion_id();
		if (v.getId() == R.id.btn_prev) {
			Integer prevId = evaluationService.getPrevCategoryId(versionId, category.getId(), category.getOrder());
			if (prevId != null) {
				openCategory(this, evaluation.getId(), prevId);
			} else {
				Toast.makeText(this, "Esta é a primeira área.", Toast.LENGTH_SHORT).show();
			}
		} else if (v.getId() == R.id.btn_next) {
			Integer nextId = evaluationService.getNextCategoryId(versionId, category.getId(), category.getOrder());
			if (nextId != null) {
				openCategory(this, evaluation.getId(), nextId);
			} else {
				new CategoryDialog(this, evaluation).show();
			}
		} else if (v.getId() == R.id.btn_areas) {
			new CategoryDialog(this, evaluation).show();
		} else if (v.getId() == R.id.btn_validate) {
			new SaveCategoryTask(this).execute(evaluation);
		}
	}

	@Override
	protected void onPause() {
		// Clearing the focus here has the same effect as the focus change in onClick: a field
		// still being edited saves its answer before the screen leaves.
		View focused = getCurrentFocus();
		if (focused != null) {
			focused.clearFocus();
		}
		super.onPause();
	}

	/**
	 * Pede as permissoes de camera e armazenamento; o PhotoDialog da questao abre quando forem
	 * concedidas.
	 */
	public static void requestPermission(Activity context, Item question, Evaluation evaluation, RelativeLayout layout) {
		// Each call overwrites the three fields, so only the latest question gets its dialog.
		permissionQuestion = question;
		permissionEvaluation = evaluation;
		permissionLayout = layout;
		context.requestPermissions(new String[] { Manifest.permission.CAMERA,
				Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_PERMISSION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// A null question means nothing is pending, or the pending request was already served.
		if (requestCode != REQUEST_PERMISSION || permissionQuestion == null) {
			return;
		}
		// Every permission must be granted. One refusal shows the toast and leaves
		// permissionQuestion set, so a later grant under this request code still opens that
		// question's dialog.
		for (int grant : grantResults) {
			if (grant != PackageManager.PERMISSION_GRANTED) {
				Toast.makeText(this, "Sem permissão para usar a câmera.", Toast.LENGTH_LONG).show();
				return;
			}
		}
		PhotoDialog.getInstance(this, permissionQuestion, permissionEvaluation, permissionLayout).show();
		// Cleared after the dialog is shown, so a repeated callback does nothing.
		permissionQuestion = null;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The location answer is used whatever its result code. A null intent or a missing
		// Location extra creates the evaluation with no coordinates.
		if (requestCode == LocationRetrieverNativeActivity.ACTIVITY_ID) {
			create(data == null ? null : data.getParcelableExtra("Location"));
		} else if (resultCode != RESULT_OK || PhotoDialog.getInstance() == null) {
			return;
		} else if (requestCode == PhotoDialog.PICK_FROM_CAMERA) {
			PhotoDialog.getInstance().setImageFromCam();
		} else if (requestCode == PhotoDialog.PICK_FROM_GALLERY) {
			PhotoDialog.getInstance().setImageFromGallery(data.getData());
		} else if (requestCode == PhotoActivity.PREVIEW_PICTURE) {
			// PhotoActivity returns the id of the photo to delete; the id reads as 0 when the
			// extra is absent.
			PhotoDialog.getInstance().deleteImage(data.getIntExtra("id", 0));
		}
	}
}
