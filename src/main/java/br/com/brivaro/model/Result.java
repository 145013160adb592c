/*
 * ORMLite row holding one item's answer in one evaluation, linked by item_id and evaluation_id.
 * The setters change only the object in memory; nothing reaches the table until update writes the
 * whole row back. clear empties the answer fields but keeps the ids, date and prodId, so a cleared
 * answer stays as a row. images is an in-memory list that addImage appends to.
 */
package br.com.brivaro.model;

import android.content.Context;

import br.com.brivaro.orm.DBHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.Date;
import java.util.List;

/**
 * Answer of one item in one evaluation. Numbers are kept in result, text in result_aux and the
 * chosen button in option; prodId is the id the server gave it. The images are not stored here.
 */
@DatabaseTable
public class Result {
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private Integer item_id;
    @DatabaseField
    private Integer evaluation_id;
    @DatabaseField
    private String result;
    @DatabaseField
    private String result_aux;
    @DatabaseField
    private Integer option;
    @DatabaseField
    private String comment;
    /**
     * Only read through getDate; nothing in this class sets it.
     */
    @DatabaseField
    private Date date;
    @DatabaseField
    private Integer prodId;

    private List<Image> images;

    public Integer getId() {
        return id;
    }

    public void setItem_id(Integer item_id) {
        this.item_id = item_id;
    }

    public Integer getEvaluation_id() {
        return evaluation_id;
    }

    public void setEvaluation_id(Integer evaluation_id) {
        this.evaluation_id = evaluation_id;
    }

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public String getResult_aux() {
        return result_aux;
    }

    public void setResult_aux(String result_aux) {
        this.result_aux = result_aux;
    }

    public Integer getOption() {
        return option;
    }

    public void setOption(Integer option) {
        this.option = option;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Date getDate() {
        return date;
    }

    public Integer getProdId() {
        return prodId;
    }

    public void setProdId(Integer prodId) {
        this.prodId = prodId;
    }

    public List<Image> getImages() {
        return images;
    }

    public void setImages(List<Image> images) {
        this.images = images;
    }

    /**
     * Needs setImages to have set a list first; on a null list this throws NullPointerException.
     */
    public void addImage(Image image) {
        images.add(image);
    }

    /**
     * An empty comment counts as none, the same as null.
     */
    public boolean hasComment() {
        return comment != null && !comment.equals("");
    }

    /**
     * Apaga a resposta e o comentario; as fotos sao apagadas por EvaluationService.clearQuestion
     */
    public void clear() {
        // Changes only the object; call update afterwards to store the cleared row.
        option = null;
        result = null;
        result_aux = null;
        comment = null;
    }

    public void update(Context context) throws SQLException {
        DBHelper dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        dbHelper.getResultDao().update(this);
    }
}
