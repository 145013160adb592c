/*
 * ORMLite row for one photo file, linked to a Result through result_id. The id is generated on
 * insert, so getId stays null until the row is created. update writes the whole row back through
 * the DBHelper obtained from OpenHelperManager.
 */
package br.com.brivaro.model;

import android.content.Context;

import br.com.brivaro.orm.DBHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Photo of a result: the path of its file in the evaluation folder, and whether it was sent.
 */
@DatabaseTable
public class Image {
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private String path;
    @DatabaseField
    private Integer result_id;
    /**
     * New rows start as not sent.
     */
    @DatabaseField(defaultValue = "false")
    private Boolean uploaded;

    public Integer getId() {
        return id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public void setResult_id(Integer result_id) {
        this.result_id = result_id;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public void update(Context context) throws SQLException {
        DBHelper dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        dbHelper.getImageDao().update(this);
    }
}
