/*
 * Shows the photos recorded for one evaluation result in a grid and lets the user add new ones
 * with the device camera. onCreate reads the result, question and evaluation ids from the
 * launching intent and loads the matching Image rows through the ORMLite helper; when there are
 * none, it opens the camera at once. A camera result is copied on a worker thread into a hidden
 * per-evaluation folder, rotated by its EXIF tag, scaled down and stored as a new Image row, while
 * a preview result deletes one. The shared images list feeds the adapter, and finalizar returns a
 * status chosen by whether any image remains.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import br.com.brivaro.R;
import br.com.brivaro.adapter.ImageAdapter;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.EvaluationService;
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

public class PicturesActivity extends Activity implements View.OnClickListener {

	private Uri gImageCaptureUri;
	/**
	 * File the camera is asked to write to; setImageFromCam reads its path after the camera
	 * returns.
	 */
	private Uri mImageCaptureUri;
	/**
	 * Request code passed to the camera intent and matched in onActivityResult.
	 */
	public static final int PICK_FROM_CAMERA = 7777;
	public static final int PICK_FROM_GALLERY = 7778;
	/**
	 * Shared by the grid adapter, createImage on the worker thread and deleteImage; finalizar
	 * derives the returned status from its size.
	 */
	private List<Image> images;
	private DBHelper helper;
	private GridView grid;
	private ImageAdapter adapter;
	private ProgressDialog progressDialog;
	private Integer resultId;
	private Integer questionId;
	private Integer evaluationId;
	private EvaluationService evaluationService;
	private Evaluation evaluation;
	/**
	 * When true the camera button is hidden and the adapter is built in completed mode.
	 */
	private boolean completed;
	private double latitude;
	private double longitude;
	private boolean hasPicCoords;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pictures);
		
		// Extras are read as Serializable and cast, so a missing extra leaves these Integer fields
		// null.
		resultId = (Integer)getIntent().getSerializableExtra("resultId");
		questionId = (Integer)getIntent().getSerializableExtra("questionId");
		evaluationId = (Integer)getIntent().getSerializableExtra("evaluationId");
		evaluationService = new EvaluationService(this);
		evaluation = evaluationService.getEvaluation(evaluationId); 
		completed = getIntent().getBooleanExtra("completed", false);
		hasPicCoords = getIntent().getBooleanExtra("hasPicCoords", false);
		
		// load must run first because it fills images, which the size check below reads; with no
		// stored photos the camera opens straight away.
		load();
		if(images.size() == 0){
			doTakePhotoAction();
		}
		
	}

	/**
	 * Sets up the buttons and fills the grid with the Image rows whose result_id column equals
	 * resultId.
	 */
	private void load() {
		
		//esconde botao de galeria de imagens
		findViewById(R.id.btn_galeria).setVisibility(View.GONE);
		
		if(completed){
			findViewById(R.id.btn_camera).setVisibility(View.GONE);
		}else{
			findViewById(R.id.btn_camera).setOnClickListener(this);	
		}
		findViewById(R.id.btn_back).setOnClickListener(this);	
		try {
			helper = OpenHelperManager.getHelper(this, DBHelper.class);
			images = helper.getImageDao().queryForEq("result_id", resultId);			
			grid = (GridView)findViewById(R.id.gridview);
			adapter = new ImageAdapter(this, images, completed);
			grid.setAdapter(adapter);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
	}
	@Override
	public void onClick(View v) {
		
		if(v.getId() == R.id.btn_back){			
			finish();
		}else if(v.getId() == R.id.btn_camera){
			doTakePhotoAction();
		}
				
	}
	/**
	 * Starts the camera with a timestamp-named output file in external storage, such as
	 * tmp_contact_<millis>.jpg. Both URIs point to the same file, and the second EXTRA_OUTPUT
	 * replaces the first.
	 */
	private void doTakePhotoAction() {

	    final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    Long tempo = System.currentTimeMillis();
	    mImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
	            "tmp_contact_"+tempo+".jpg"));      
	    gImageCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
	            "tmp_contact_"+tempo+".jpg"));   
	    intent.putExtra(MediaStore.EXTRA_OUTPUT,
	            gImageCaptureUri);
	    intent.putExtra(MediaStore.EXTRA_OUTPUT,
	            mImageCaptureUri);        
	    try {
	        intent.putExtra("return-data", false);
	        Bundle bundle = new Bundle();
	        bundle.putLong("question_id", questionId);
	        startActivityForResult(intent, PICK_FROM_CAMERA);
	    } catch (ActivityNotFoundException e) {
	        e.printStackTrace();
	    }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
         
        // Only successful results are handled; a cancelled capture leaves the list and files
        // unchanged.
        if (requestCode == PICK_FROM_CAMERA && resultCode == RESULT_OK) {
            setImageFromCam();
            
        } else if(requestCode == PhotoActivity.PREVIEW_PICTURE && resultCode == RESULT_OK){
        	// The preview screen returns the id of the image to drop, and 0 is used when that
        	// extra is missing.
        	deleteImage(data.getIntExtra("id", 0));
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }
	/**
	 * Copying, rotating and scaling run off the UI thread behind a modal progress dialog. The grid
	 * refresh and the dismissal go back to the UI thread once the work ends, even when no path was
	 * produced.
	 */
	public void setImageFromCam(){

		progressDialog = ProgressDialog.show(PicturesActivity.this,  "", "Processando imagem...", true);
		progressDialog.show();
		Thread thread = new Thread(new Runnable() {

			public void run() {

				// false selects the hidden per-evaluation folder instead of the public Pictures
				// folder.
				String path = saveImage(mImageCaptureUri.getPath(), false);
				if (path != null) {
					createImage(path);
				}
								
				runOnUiThread(new Runnable() {
					
					public void run() {
						
						reloadImages();
						progressDialog.dismiss();
					}

				});
			}

		});
		thread.start();
		
	}
	/**
	 * Finds the image by id, then removes it from the list and deletes both its file and its
	 * database row. The loop breaks right after remove, so the for-each iterator never advances
	 * over the changed list.
	 */
	public void deleteImage(int id){
		
		helper = OpenHelperManager.getHelper(this, DBHelper.class);
		for(Image image : images){
			
			if(image.getId().equals(id)){
				
				images.remove(image);
				File imageFile = new File(image.getPath());
				imageFile.delete();
				try {
					helper.getImageDao().delete(image);
				} catch (SQLException e) {
					e.printStackTrace();
				}
				break;
			}
		}
		// Runs even when no id matched, so the activity still returns its result.
		reloadImages();
	}
	/**
	 * Besides refreshing the grid, this calls finalizar, so each capture or deletion ends the
	 * activity with a result.
	 */
	private void reloadImages(){
		
		adapter.setImages(images);
		grid.setAdapter(adapter);
		finalizar();
		
	}
	/**
	 * Names the copy from the static QuestionView.questionId and a StringUtil.md5 value of the
	 * source path plus the current time, for example pic_12_<hash>.jpg. Both branches pass resize
	 * as true.
	 */
	private String saveImage(String picturePath, Boolean galery) {
		String newDir;
		
        String imageName = "pic_"+QuestionView.questionId + "_"+StringUtil.md5(picturePath+System.currentTimeMillis())+".jpg";
        if(galery){
        	File directoryGallery = getGalleryDir();
        	newDir = saveImage(picturePath, directoryGallery, true, imageName);
        }else{
        	File directoryHidden = getHiddenDir();
        	newDir = saveImage(picturePath, directoryHidden, true, imageName);
        }
        
        return newDir;
	}
	/**
	 * Creates .checklist_gerp and then its subfolder named after evaluationId with mkdir, which
	 * makes one level only, so the parent has to exist first.
	 */
	private File getHiddenDir(){
		
		//cria pasta oculta
		File dirCheckList = new File(Environment.getExternalStorageDirectory() + "/.checklist_gerp/");
		if (!dirCheckList.exists()) {
			dirCheckList.mkdir();
		}
		// cria pasta oculta da avaliacao
		File directory = new File(Environment.getExternalStorageDirectory() + "/.checklist_gerp/" + evaluationId);
		if (!directory.exists()) {
			directory.mkdir();
		}
		return directory;
	}
	
	/**
	 * Returns null when the Pictures/BrivaRo folder is missing and can't be created.
	 */
	private File getGalleryDir(){
// External sdcard location
		File dir = Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File mediaStorageDir = new File(dir, "BrivaRo");
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				Log.d("Checklist", "failed to create directory");
				return null;
			}
		}
		return mediaStorageDir;
	}
	
	/**
	 * Called from the worker thread: it updates the shared list and adapter there, swaps the
	 * adapter in on the UI thread, and then inserts the row.
	 */
	private void createImage(String path) {
			
			Image image = new Image();
			image.setPath(path);
			image.setResult_id(resultId);
			images.add(image);
			adapter.setImages(images);
			runOnUiThread(new Runnable() {
				
				public void run() {
					grid.setAdapter(adapter);			
				}

			});
			try {
				DBHelper helper = OpenHelperManager.getHelper(this.getApplicationContext(), DBHelper.class);
				helper.getImageDao().create(image);
			} catch (SQLException e) {
				e.printStackTrace();
			}
		
	}
	
	/**
	 * Copies the file to directory/imageName and then, when resize is set, rotates and shrinks the
	 * copy in place. newDir is only set after the source opens, so a missing source leaves it null
	 * and setImageFromCam creates no row.
	 */
	private String saveImage(String picturePath, File directory, Boolean resize, String imageName){
        
        InputStream in;
        OutputStream out;
        String newDir = null;
        File file = new File(picturePath);
		
		try {
	        in = new FileInputStream(file);
	                
	        
	        newDir =  directory.getPath()+File.separator+imageName;
	        out = new FileOutputStream(newDir);
	        
	        byte[] buf = new byte[1024];
	        int len;
	        // read returns -1 at end of stream, which ends the loop.
	        while ((len = in.read(buf)) > 0){
	            out.write(buf, 0, len);
	        }
	        in.close();
	        out.close();
	        
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}catch (OutOfMemoryError e) {
			e.printStackTrace();
			// This runs on the worker thread; a toast needs the UI thread.
			runOnUiThread(new Runnable() {
				public void run() {
					Toast.makeText(PicturesActivity.this, "Sem espaço em disco!! Foto não salva!", Toast.LENGTH_LONG).show();
				}
			});
		}
		if(resize)
			ajustaFoto(newDir);
		return newDir;
	}
	/**
	 * Decodes the saved copy and rotates it by its EXIF orientation tag. It then shrinks it by an
	 * integer factor based on the longer side against 800 wide or 600 high, and rewrites the same
	 * file as JPEG at quality 80.
	 */
	protected void ajustaFoto(String path) {
		
		Bitmap bitmap = null;
		int w = 0;
		int h = 0;
		Matrix mtx = new Matrix();
		//rotaciona a foto
		try {
			BitmapDrawable bmpDr = new BitmapDrawable(this.getResources(), path);
			bitmap = bmpDr.getBitmap();
			if (bitmap == null) {
				// Nothing could be decoded: the camera wrote nothing or the copy failed.
				return;
			}
			w = bitmap.getWidth();
			h = bitmap.getHeight();
			mtx = new Matrix();
			
			// Any tag other than the three rotations leaves the matrix as identity.
			int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			 
		    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
		    	mtx.postRotate(90);
		        
		    } else if(orientation == ExifInterface.ORIENTATION_ROTATE_180){
		    	mtx.postRotate(180);
		        
		    }else if(orientation == ExifInterface.ORIENTATION_ROTATE_270){
		    	mtx.postRotate(270);
		        
		    }else if(orientation == ExifInterface.ORIENTATION_UNDEFINED){
		    	mtx.postRotate(0);
		    }
		   
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// A 90 or 270 degree rotation swaps width and height, which is why the size is read again
		// below.
		Bitmap rotatedBmp = Bitmap.createBitmap(bitmap, 0,0, w, h,mtx, true);

		// reduz e grava a foto
		try {
			FileOutputStream out = new FileOutputStream(new File(path));
			Bitmap bmpReduzido;
			Integer fator = 1;

			// Altera o tamanho da imagem
			w = rotatedBmp.getWidth();
			h = rotatedBmp.getHeight();
			// For example, with a 3264x2448 photo, w >= h gives fator 3264/800 = 4, so the result
			// is 816x612. Because of integer division, the output can stay slightly above the
			// limits.
			if (w > 800 || h > 600) {
				if (w >= h)
					fator = w / 800;
				else
					fator = h / 600;
				// evita divisao por zero quando so a altura passa do limite
				if (fator < 1)
					fator = 1;

				w = w / fator;
				h = h / fator;
			}

			bmpReduzido = Bitmap.createScaledBitmap(rotatedBmp, w, h, true);
			// Fim de altera o tamanho da imagem
			bmpReduzido.compress(Bitmap.CompressFormat.JPEG, 80, out);

		} catch (Exception e) {

			e.printStackTrace();

		}
	}
	
	
	/**
	 * Back returns through finalizar rather than cancelling, so the caller still receives the
	 * updated status.
	 */
	@Override
	public void onBackPressed() {
		
		finalizar();
		
	}
	
	/**
	 * Returns the question id, a blue status when any image is loaded or grey otherwise, and the
	 * picture-button marker, then closes the activity.
	 */
	private void finalizar(){
		
		Intent data = new Intent();
		data.putExtra("questionId", questionId);
		if(images.size() > 0){
			data.putExtra("status", QuestionView.STATUS_BLUE);
		}else {						
			data.putExtra("status",  QuestionView.STATUS_GRAY);
		}
		data.putExtra("button", QuestionView.BTN_PICTURE);
		setResult(RESULT_OK, data);
		finish();
		
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
	}
}
