/*
 * Tests photos on item answers: the camera flow and its runtime permissions, where a kept photo
 * and its backup copy end up, preview and removal through PhotoActivity, gallery picks, read-only
 * evaluations, and PicturesActivity. Before each test, a content provider of the test's own is
 * registered under MediaStore's authority, so gallery and media lookups are answered here.
 * takePhoto acts as the camera: it writes a JPEG at the output path the app asked for, then
 * returns RESULT_OK. Outcomes are checked on image rows and on the files on disk.
 */
package br.com.brivaro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import br.com.brivaro.AppTest;
import br.com.brivaro.R;
import br.com.brivaro.activity.EvaluationCategoryActivity;
import br.com.brivaro.activity.PhotoActivity;
import br.com.brivaro.activity.PicturesActivity;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.Item;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.EvaluationService;
import br.com.brivaro.view.dialog.PhotoDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class PhotoTest extends AppTest {

    /** The device's media provider, which files the camera's file:// target (apps below target 30). */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        @Override
        public boolean onCreate() {
            // Returning true tells the platform the provider loaded.
            return true;
        }

        /** A picked item's file path, given by the test as the uri's "path". */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // A Uri without a "path" parameter gets no cursor, and the app treats that as having
            // no access to the media.
            if (uri.getQueryParameter("path") == null) {
                return null;
            }
            // The cursor takes whatever columns the caller asked for but fills a single value, so
            // it fits a query for one column only.
            MatrixCursor cursor = new MatrixCursor(projection);
            cursor.addRow(new Object[] { uri.getQueryParameter("path") });
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void mediaProvider() {
        // Registered before every test, so each test's media lookups reach MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    /** The camera: writes a photo where the app asked for it and answers RESULT_OK. */
    static void takePhoto(Activity activity) throws Exception {
        // Taking the request consumes it, so each call answers a different camera launch.
        ShadowActivity.IntentForResult camera = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        File file = new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        // An all-black 1600 by 1200 JPEG is written at the app's own target file.
        ImageIO.write(new BufferedImage(1600, 1200, BufferedImage.TYPE_INT_RGB), "jpg", file);
        // No data intent is returned, since the photo is delivered through the file named in
        // EXTRA_OUTPUT.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void photoIsAskedForKeptTwiceAndRemoved() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        EvaluationCategoryActivity estoque = start(EvaluationCategoryActivity.class, intent(EvaluationCategoryActivity.class,
                "evaluationId", evaluation.getId(), "categoryId", 11));
        // Child 1 of the questions list in category 11 is the item the photo is taken for.
        QuestionView extintores = (QuestionView) ((ViewGroup) estoque.findViewById(R.id.questions)).getChildAt(1);

        extintores.findViewById(R.id.btn_photo).performClick();
        // The first tap only asks for the camera permission; no camera is started yet.
        assertEquals(Manifest.permission.CAMERA, shadowOf(estoque).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Robolectric does not deliver the permission answer itself, so the grant is passed to the
        // activity by hand.
        estoque.onRequestPermissionsResult(shadowOf(estoque).getLastRequestedPermission().requestCode,
                shadowOf(estoque).getLastRequestedPermission().requestedPermissions,
                new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });
        takePhoto(estoque);
        waitFor("the photo", () -> helper.getImageDao().countOf() == 1);
        Image image = helper.getImageDao().queryForAll().get(0);
        File kept = new File(image.getPath());
        // The backup keeps the same file name under backups/ and the evaluation id.
        File backup = new File(Environment.getExternalStorageDirectory(), ".checklist_gerp/backups/" + evaluation.getId() + "/" + kept.getName());
        assertEquals(new File(Environment.getExternalStorageDirectory(), ".checklist_gerp/" + evaluation.getId()), kept.getParentFile());
        assertTrue(kept.exists());
        assertTrue(backup.exists());
        // No temporary capture file may be left at the root of external storage.
        assertEquals(0, Environment.getExternalStorageDirectory().list((dir, name) -> name.startsWith("tmp_contact_")).length);

        // The preview grid opens the photo, and PhotoActivity removes it
        extintores.findViewById(R.id.btn_photo).performClick();
        Dialog preview = ShadowDialog.getLatestDialog();
        GridView grid = preview.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());
        // The grid cell is built through the adapter and clicked, which starts PhotoActivity for a
        // result.
        grid.getAdapter().getView(0, null, grid).performClick();
        ShadowActivity.IntentForResult open = shadowOf(estoque).getNextStartedActivityForResult();
        assertEquals(PhotoActivity.PREVIEW_PICTURE, open.requestCode);
        PhotoActivity photo = start(PhotoActivity.class, open.intent);
        photo.findViewById(R.id.btn_remove_photo).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        Intent removed = shadowOf(photo).getResultIntent();
        // The removal only takes effect once PhotoActivity's result reaches the category screen,
        // which then drops both the row and the file.
        shadowOf(estoque).receiveResult(open.intent, Activity.RESULT_OK, removed);
        assertEquals(0, helper.getImageDao().countOf());
        assertFalse(kept.exists());
    }

    @Test
    public void aCameraWithoutItsFileAddsNothingAndGalleryPhotosStay() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        Image kept = new Image();
        // A photo already on file for item 111's result, which later steps must not lose.
        kept.setPath(File.createTempFile("pic_111_", ".jpg").getPath());
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", new File(kept.getPath()));
        kept.setResult_id(helper.getResultDao().queryForEq("item_id", 111).get(0).getId());
        helper.getImageDao().create(kept);
        // Permissions are granted up front, so the camera button starts the camera with no
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        EvaluationCategoryActivity estoque = start(EvaluationCategoryActivity.class, intent(EvaluationCategoryActivity.class,
                "evaluationId", evaluation.getId(), "categoryId", 11));
        ((ViewGroup) estoque.findViewById(R.id.questions)).getChildAt(1).findViewById(R.id.btn_photo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_from_cam).performClick();
        // The camera answers OK but leaves no file
        ShadowActivity.IntentForResult camera = shadowOf(estoque).getNextStartedActivityForResult();
        // The target file is deleted before the OK answer, so the camera reports success without a
        // photo.
        new File(((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()).delete();
        shadowOf(estoque).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor("the processing", () -> !ShadowDialog.getLatestDialog().isShowing());
        // The count stays at 1, the photo added before; the empty capture adds no row.
        assertEquals(1, helper.getImageDao().countOf());

        // A photo picked from the gallery is copied and stays there
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "vitrine.jpg");
        picked.getParentFile().mkdirs();
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        // The "path" query parameter is the value MediaProvider.query reads back as the picked
        // file.
        PhotoDialog.getInstance().setImageFromGallery(Uri.parse("content://media/external/images/media/1?path=" + picked.getPath()));
        waitFor("the copy", () -> helper.getImageDao().countOf() == 2);
        // A gallery photo is copied, so the source file is left in place.
        assertTrue(picked.exists());
        // Without a path the provider returns no cursor, which ends in the refusal toast.
        PhotoDialog.getInstance().setImageFromGallery(Uri.parse("content://media/external/images/media/2"));
        waitFor("the refusal", () -> "Sem permissão para acessar midia.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aCompletedEvaluationShowsPhotosAndTakesNone() throws Exception {
        seed("ana");
        Evaluation evaluation = newEvaluation();
        // Set only in memory; the dialog is given this object directly.
        evaluation.setIs_completed(true);
        // The dialog is built for the first item of category 11.
        Item item = new EvaluationService(app).loadFullItensByCategory(11, evaluation).get(0);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PhotoDialog.getInstance(activity, item, evaluation, null).show();
        // Showing the dialog for a completed evaluation must not launch the camera.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_from_cam).getVisibility());
    }

    @Test
    public void picturesActivityTakesThePhotoOfOneResult() throws Exception {
        DBHelper helper = seed("ana");
        Evaluation evaluation = newEvaluation();
        Integer resultId = helper.getResultDao().queryForEq("item_id", 111).get(0).getId();
        // The screen receives the result, the question and the evaluation through extras, and on
        // opening it launches the camera itself, as takePhoto expects.
        PicturesActivity pictures = start(PicturesActivity.class, intent(PicturesActivity.class,
                "resultId", resultId, "questionId", 111, "evaluationId", evaluation.getId()));
        takePhoto(pictures);
        waitFor("the photo", () -> pictures.isFinishing());
        List<Image> images = helper.getImageDao().queryForEq("result_id", resultId);
        assertEquals(1, images.size());
        assertTrue(new File(images.get(0).getPath()).exists());
        // After the photo, the screen finishes without asking for another camera shot.
        assertNull(shadowOf(pictures).getNextStartedActivityForResult());
        assertEquals(Activity.RESULT_OK, shadowOf(pictures).getResultCode());
        // The status extra is read as an int, with 0 as the default when it is missing.
        assertEquals((int) QuestionView.STATUS_BLUE, shadowOf(pictures).getResultIntent().getIntExtra("status", 0));
    }
}
