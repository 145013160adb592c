/*
 * Shows a full-size image from the "path" extra and, through remove, lets the user drop it after a
 * confirmation, returning its "id" extra with RESULT_OK; back closes without setting a result.
 */
package br.com.brivaro.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import br.com.brivaro.R;

public class PhotoActivity extends Activity {

    public static final int PREVIEW_PICTURE = 10;

    private Integer id;
    private Boolean completed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photo_layout);
        ImageView image = (ImageView) findViewById(R.id.photo_full);
        Uri uri;
        Intent i = getIntent();
        String filePath = (String) i.getSerializableExtra("path");
        id = (Integer) i.getSerializableExtra("id");
        // The "completed" extra is unboxed by the check below, so callers must supply it; when it
        // is true the remove button is hidden.
        completed = (Boolean) i.getSerializableExtra("completed");

        if (completed) {
            findViewById(R.id.btn_remove_photo).setVisibility(View.GONE);
        }

        // The path string is used as-is as a URI for the ImageView.
        uri = Uri.parse(filePath);
        image.setImageURI(uri);
    }

    public void remove(View v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Você tem certeza que deseja remover esta imagem?");
        builder.setPositiveButton("Sim",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The file is not deleted here; only the id is reported back to the
                        // caller.
                        Intent i = new Intent();
                        i.putExtra("id", id);
                        setResult(Activity.RESULT_OK, i);
                        finish();
                    }
                }
        );
        builder.setNegativeButton("Não",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }
        );
        builder.show();
    }

    public void back(View v) {
        finish();
    }
}
