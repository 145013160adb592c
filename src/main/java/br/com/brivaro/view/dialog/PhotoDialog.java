/*
 * Lets the user attach photos to one checklist item of an evaluation: it launches the camera or
 * opens a preview grid, copies each chosen picture into external storage, rotates and shrinks it,
 * and records it as an Image both in the item's result list and in the database. setImageFromCam
 * reads the file at mImageCaptureUri, which doTakePhotoAction sets before starting the camera, so
 * it depends on that call having run on the same object; the static instance kept by getInstance
 * lets that object be found again later. File work runs on a background thread, and the photo
 * button in the supplied layout is then updated on the UI thread.
 */
package br.com.brivaro.view.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.adapter.ImageAdapter;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.Item;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.utils.StringUtil;
import br.com.brivaro.view.QuestionView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.List;

import org.acra.ACRA;

public class PhotoDialog implements View.OnClickListener {

	/**
	 * Request codes for the two sources; PICK_FROM_GALLERY is one above, 7778, so the two never
	 * clash.
	 */
	public static final int PICK_FROM_CAMERA = 7777;
	public static final int PICK_FROM_GALLERY = PICK_FROM_CAMERA + 1;

	private Activity activity;
	private Evaluation evaluation;

	private Item question;

	private Dialog dialog;

	private DBHelper helper;
	private RelativeLayout layout;
	private ProgressDialog progressDialog;

	/**
	 * File URI of the camera's temporary output, set by doTakePhotoAction and read by
	 * setImageFromCam and saveImage, so on a freshly built object it is null.
	 */
	private Uri mImageCaptureUri;

	/**
	 * Last object built by getInstance(...); dismissDialog clears it, but the completed-evaluation
	 * close path leaves it set.
	 */
	private static PhotoDialog instance;

	/**
	 * Order matters: question and evaluation must be set before createDialog reads them, and the
	 * completed customisation runs last because it looks up a view in the dialog, which
	 * createDialog always builds for a completed evaluation.
	 */
	public PhotoDialog(Activity context, Item question, Evaluation eva,
			RelativeLayout layout) {
		this.activity = context;
		this.evaluation = eva;
		this.layout = layout;
		setQuestion(question);
		createDialog(this.activity);
		if (eva.getIs_completed()) {
			customizeToEvaluationCompleted();
		}
	}

	private void customizeToEvaluationCompleted() {
		dialog.findViewById(R.id.btn_from_cam).setVisibility(View.GONE);
	}

	/**
	 * With no images yet, the camera is launched at once and no Dialog is built, so dialog stays
	 * null and show() does nothing. A completed evaluation takes no photo: it gets the preview.
	 */
	private void createDialog(Activity context) {
		if (!evaluation.getIs_completed() && (question.getResult().getImages() == null
				|| question.getResult().getImages().size() == 0)) {
			doTakePhotoAction();
		} else {
			dialog = new Dialog(context);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			openPreview();
		}
	}

	/**
	 * Shows nothing when no dialog was built (the camera was launched directly) or when the
	 * result's option equals 6.
	 */
	public void show() {
		if (dialog != null
				&& (question.getResult().getOption() == null || question
						.getResult().getOption() != 6)) {
			dialog.show();
		}

	}

	@Override
	public void onClick(View v) {
		// Save and close share one path; during an open evaluation dismissDialog also refreshes
		// the photo button and clears the static instance, while a completed one only dismisses.
		switch (v.getId()) {

		case R.id.btn_from_cam:
			doTakePhotoAction();
			break;
		case R.id.btn_save:
		case R.id.btn_close:
			if (!evaluation.getIs_completed())
				dismissDialog();
			else {
				dialog.dismiss();
				System.gc();
			}
			break;
		}
	}

	private void doTakePhotoAction() {
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		// Local onde a foto será temporariamente salva.
		mImageCaptureUri = Uri.fromFile(new File(Environment
				.getExternalStorageDirectory(), "tmp_contact_"
				+ String.valueOf(System.currentTimeMillis()) + "_"
				+ question.getId() + ".jpg"));

		// The file name joins the current time in milliseconds and the question id, for example
		// tmp_contact_<millis>_42.jpg; with EXTRA_OUTPUT the camera writes its full-size image to
		// that file.
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT,
				mImageCaptureUri);
		try {
			Bundle bundle = new Bundle();
			bundle.putLong("question_id", getQuestion().getId());
			// If no camera app handles the intent, the error is reported silently and nothing else
			// happens, leaving mImageCaptureUri pointing at a file that is never written.
			activity.startActivityForResult(intent, PICK_FROM_CAMERA);

		} catch (ActivityNotFoundException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Always builds a new object and replaces the stored instance with it.
	 */
	public static PhotoDialog getInstance(Activity context, Item question,
			Evaluation eva, RelativeLayout layout) {
		instance = new PhotoDialog(context, question, eva, layout);
		return instance;
	}

	public static PhotoDialog getInstance() {
		return instance;
	}

	public Item getQuestion() {
		return question;
	}

	public void setQuestion(Item question) {
		this.question = question;
	}

	/**
	 * Shows an indeterminate progress dialog, copies and resizes the camera file on a worker
	 * thread, then on the UI thread sets the photo button to the up image if the result now holds
	 * any image, else the down image, and closes both dialogs; a null path from saveImage creates
	 * no Image.
	 */
	public void setImageFromCam() {
		progressDialog = ProgressDialog.show(activity, "",
				"Processando imagem...", true);
		progressDialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				final String path = saveImage(mImageCaptureUri.getPath());
				if (path != null) {
					createImage(path);
				}
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageView image = (ImageView) layout
								.findViewById(R.id.btn_photo);
						if (question.getResult().getImages() != null
								&& question.getResult().getImages().size() > 0) {
							image.setImageResource(R.drawable.btn_photo_up);
						} else {
							image.setImageResource(R.drawable.btn_photo_down);
						}
						System.gc();
						if (dialog != null)
							dialog.dismiss();
						progressDialog.dismiss();
					}
				});
			}
		});
		thread.start();

	}

	/**
	 * Resolves the content URI to a file path through the MediaStore DATA column, then copies it
	 * as a camera shot is copied; unlike the camera path it rebuilds the preview instead of
	 * closing the dialog, so dialog must not be null here.
	 */
	public void setImageFromGallery(final Uri data) {
		progressDialog = ProgressDialog.show(activity, "",
				"Processando imagem...", true);
		progressDialog.show();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Get the Image from data
				final String[] filePathColumn = { MediaStore.Images.Media.DATA };

				Cursor cursor = activity.getContentResolver().query(
						data, filePathColumn, null, null, null);
				// The first row holds the single path of the selected item; no row, or a null
				// path, is reported to the user as missing media permission.
				String picturePath = null;
				if (cursor != null && cursor.moveToFirst()) {
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					picturePath = cursor.getString(columnIndex);
				}
				if (cursor != null) {
					cursor.close();
				}
				if (picturePath != null) {
					String path = saveImage(picturePath);
					if (path != null) {
						createImage(path);
					}
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							openPreview();
							progressDialog.dismiss();
						}
					});
				} else {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(activity,
									"Sem permissão para acessar midia.",
									Toast.LENGTH_LONG).show();
							progressDialog.dismiss();
						}
					});
				}
			}
		});
		thread.start();

	}

	/**
	 * The image joins the in-memory result list before the insert, so the list keeps it even when
	 * the insert fails; the helper is taken from OpenHelperManager with the application context.
	 */
	private void createImage(String path) {
		Image image = new Image();
		image.setPath(path);
		image.setResult_id(question.getResult().getId());
		question.getResult().addImage(image);
		try {
			DBHelper helper = OpenHelperManager
					.getHelper(activity.getApplicationContext(), DBHelper.class);
			helper.getImageDao().create(image);
		} catch (SQLException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		}

	}

	/**
	 * Button image precedence: any photo gives the up image, otherwise a required item gets the
	 * req image, otherwise the down image.
	 */
	private void dismissDialog() {
		dialog.dismiss();
		instance = null;
		ImageView image = (ImageView) layout.findViewById(R.id.btn_photo);
		if (question.getResult().getImages() != null
				&& question.getResult().getImages().size() > 0) {
			image.setImageResource(R.drawable.btn_photo_up);
		} else if (question.getRequired()) {
			image.setImageResource(R.drawable.btn_photo_req);
		} else {
			image.setImageResource(R.drawable.btn_photo_down);
		}
		System.gc();

	}

	/**
	 * Writes two copies named pic_<questionId>_<md5>.jpg: one in the per-evaluation backups folder
	 * and one in the per-evaluation folder whose path is returned. The camera's temporary file is
	 * deleted after the second copy succeeds; a photo picked from the gallery stays.
	 */
	private String saveImage(String picturePath) {
		// mkdir creates a single level, so the parent folder is made before the per-evaluation
		// folder inside it.
		File dirCheckList = new File(Environment.getExternalStorageDirectory()
				+ "/.checklist_gerp/");
		if (!dirCheckList.exists()) {
			dirCheckList.mkdir();
		}
		File directory = new File(Environment.getExternalStorageDirectory()
				+ "/.checklist_gerp/" + evaluation.getId() + "/");
		if (!directory.exists()) {
			directory.mkdir();
		}

		// The id comes from the static QuestionView.questionId at copy time, not from
		// question.getId(); hashing the path with the current time keeps repeated picks of one
		// file from sharing a name.
		String imageName = "pic_"
				+ QuestionView.questionId
				+ "_"
				+ StringUtil.md5(picturePath + System.currentTimeMillis())
				+ ".jpg";
		Intent mediaScanIntent = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File directoryBackup = getHiddenDir();

		String newDirBackup = directoryBackup.getPath() + File.separator
				+ imageName;
		Uri contentUri = Uri.fromFile(new File(newDirBackup));
		mediaScanIntent.setData(contentUri);
		activity.sendBroadcast(mediaScanIntent);
		// The backup copy is resized too, through the same ajustaFoto as the main copy.
		saveImage(picturePath, directoryBackup, true, imageName);

		File file = new File(picturePath);
		String newDir = null;
		try {
			InputStream in = new FileInputStream(file);

			newDir = directory.getPath() + File.separator + imageName;

			OutputStream out = new FileOutputStream(newDir);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
			if (mImageCaptureUri != null && picturePath.equals(mImageCaptureUri.getPath())) {
				new File(picturePath).delete();
			}
		} catch (FileNotFoundException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		} catch (IOException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		}

		// If the copy failed, newDir is null or partial, and the resize then leaves it as it is.
		ajustaFoto(newDir);
		return newDir;
	}

	/**
	 * Plain stream copy with a 1 KB buffer; errors are only printed. It returns null when the
	 * source cannot be opened, because newDir is assigned only after that, and otherwise the
	 * target path; resize true also runs ajustaFoto on the copy.
	 */
	private String saveImage(String picturePath, File directory,
			Boolean resize, String imageName) {
		File file = new File(picturePath);
		String newDir = null;
		try {
			InputStream in = new FileInputStream(file);

			newDir = directory.getPath() + File.separator + imageName;

			OutputStream out = new FileOutputStream(newDir);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (resize) {
			ajustaFoto(newDir);
		}
		return newDir;
	}

	/**
	 * Replaces the dialog content on every call, so the listeners are attached again each time;
	 * getImages() must be non-null here, and the grid gets an adapter only when it holds at least
	 * one image.
	 */
	public void openPreview() {
		dialog.setContentView(R.layout.dialog_photo_preview);
		if (question.getResult().getImages().size() > 0) {
			GridView grid = (GridView) dialog.findViewById(R.id.gridview);

			// Fill the grid
			grid.setAdapter(new ImageAdapter(activity, question.getResult()
					.getImages(), evaluation.getIs_completed()));

		}
		dialog.setCancelable(false);
		dialog.findViewById(R.id.btn_close).setOnClickListener(this);
		dialog.findViewById(R.id.btn_from_cam).setOnClickListener(this);
	}

	/**
	 * Decodes the file, reads its EXIF orientation, rotates the pixels upright, scales them down
	 * by a whole-number factor and overwrites the same file as JPEG at quality 80.
	 */
	protected void ajustaFoto(String path) {
		Bitmap bitmap = null;
		int w = 0;
		int h = 0;
		Matrix mtx = new Matrix();
		try {
			BitmapDrawable bmpDr = new BitmapDrawable(
					activity.getResources(), path);
			bitmap = bmpDr.getBitmap();
			if (bitmap == null) {
				// Nothing could be decoded: the copy failed or is partial.
				return;
			}
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			mtx = new Matrix();
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			// Any orientation other than 90, 180 or 270 degrees, flipped ones included, leaves the
			// pixels unrotated.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					mtx.postRotate(90);
				break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					mtx.postRotate(180);
				break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					mtx.postRotate(270);
				break;
				default:
					mtx.postRotate(0);
				break;
			}
		} catch (FileNotFoundException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		} catch (IOException e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		}

		Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
		try {
			FileOutputStream out = new FileOutputStream(new File(path));

			Integer fator = 1;
			// Read again after rotating because a 90 or 270 degree turn swaps width and height.
			w = rotatedBmp.getWidth();
			h = rotatedBmp.getHeight();

			// The factor comes from the longer side only. For 3264x2448, fator is 3264/800 = 4,
			// giving 816x612; a result can still exceed the 800x600 bound.
			if (w > 800 || h > 600) {
				if (w >= h) {
					fator = w / 800;
				} else {
					fator = h / 600;
				}
				// Never divide by zero when only the other side exceeds its limit
				if (fator < 1) {
					fator = 1;
				}

				// Example: a 1200x1600 portrait gives fator 1600/600 = 2, so it becomes 600x800.
				w = w / fator;
				h = h / fator;
			}

			Bitmap bmpReduzido = Bitmap.createScaledBitmap(rotatedBmp, w, h, true);
			bmpReduzido.compress(Bitmap.CompressFormat.JPEG, 80, out);
		} catch (Exception e) {
			ACRA.getErrorReporter().handleSilentException(e);
			e.printStackTrace();
		}
	}

	/**
	 * Removes the first image with the given id from the list, its file and its row, then rebuilds
	 * the preview; the break right after remove stops the for-each loop from going on over the
	 * changed list, and an unknown id only refreshes.
	 */
	public void deleteImage(int id) {
		helper = OpenHelperManager
				.getHelper(activity, DBHelper.class);
		List<Image> images = question.getResult().getImages();
		for (Image image : images) {
			if (image.getId().equals(id)) {
				images.remove(image);
				File imageFile = new File(image.getPath());
				imageFile.delete();
				try {
					helper.getImageDao().delete(image);
				} catch (SQLException e) {
					ACRA.getErrorReporter().handleSilentException(e);
					e.printStackTrace();
				}
				break;
			}
		}
		openPreview();
	}

	/**
	 * Returns the public pictures directory of the app, creating it if needed.
	 */
	private File getGalleryDir() {
		// To be safe, you should check that the SDCard is mounted
		// using Environment.getExternalStorageState() before doing this.

		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File mediaStorageDir = new File(dir, "BrivaRo");
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// Returns null when mkdirs fails, so a caller must handle a missing directory.
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Checklist", "failed to create directory");
				return null;
			}
		}
		return mediaStorageDir;
	}

	/**
	 * Builds .checklist_gerp/backups/<evaluationId> one mkdir per level; the doubled separator
	 * after the trailing slash names the same folder, and mkdir results are ignored, so the
	 * returned folder may not exist.
	 */
	private File getHiddenDir() {
		File dirCheckList = new File(Environment.getExternalStorageDirectory()	+ "/.checklist_gerp/");
		// Cria o diretorio de checklist se nao existir.
		if (!dirCheckList.exists()) {
			dirCheckList.mkdir();
		}

		File backups = new File(
				Environment.getExternalStorageDirectory() + "/.checklist_gerp/"
						+ File.separator + "backups");

		if (!backups.exists()) {
			backups.mkdir();
		}
		File directory = new File(
				Environment.getExternalStorageDirectory() + "/.checklist_gerp/"
						+ File.separator + "backups" + File.separator
						+ evaluation.getId());
		if (!directory.exists()) {
			directory.mkdir();
		}
		return directory;
	}
}
