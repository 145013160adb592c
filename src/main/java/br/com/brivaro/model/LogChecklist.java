/*
 * Records an action as a log row, with evaluation and shop ids kept as strings and a formatted
 * timestamp. The static create method builds an entry stamped with the current time and inserts it
 * through the helper's log DAO. An insert failure is printed and sent silently to ACRA instead of
 * being thrown to the caller.
 */
package br.com.brivaro.model;

import android.content.Context;

import br.com.brivaro.orm.DBHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.acra.ACRA;

@DatabaseTable
public class LogChecklist {
    /**
     * create never assigns this key, so every entry it inserts carries a null id.
     */
    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private String acao;

    @DatabaseField
    private String evaluationId;

    @DatabaseField
    private String shopId;


    /**
     * create writes this as text in dd/MM/yyyy HH:mm:ss form, using the device's default time
     * zone.
     */
    @DatabaseField
    private String dataHora;


    public void setAcao(String acao) {
        this.acao = acao;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setEvaluationId(String evaluationId) {
        this.evaluationId = evaluationId;
    }

    public void setShopId(String shopId) {
        this.shopId = shopId;
    }

    public String getAcao() {
        return acao;
    }
    public String getEvaluationId() {
        return evaluationId;
    }
    public Integer getId() {
        return id;
    }

    public String getShopId() {
        return shopId;
    }

    public void setDataHora(String dataHora) {
        this.dataHora = dataHora;
    }

    public String getDataHora() {
        return dataHora;
    }

    public static void create(Context context, String acao, String id, String id_shop) {
        LogChecklist log = new LogChecklist();
        log.setAcao(acao);
        log.setEvaluationId(id);
        log.setShopId(id_shop);
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // calls.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        String dataHora = sdf.format(new Date());
        log.setDataHora(dataHora);
        DBHelper dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        try {
            dbHelper.getLogDao().create(log);
        } catch (SQLException e) {
            e.printStackTrace();
            ACRA.getErrorReporter().handleSilentException(e);
        }
        // The helper is released after the catch block, so the release also happens when the
        // insert fails with SQLException.
        OpenHelperManager.releaseHelper();
    }
}
