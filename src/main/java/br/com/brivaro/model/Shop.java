/*
 * ORMLite row for a shop, keyed by an id assigned from outside. Only the packed name string is
 * stored. Each field getter, such as getName or getCnpj, wraps that string in a fresh ShopVersion
 * and lets it pick the field, so the splitting rules live only in ShopVersion. getNameComplete
 * returns the raw packed string.
 */
package br.com.brivaro.model;

import android.content.Context;

import br.com.brivaro.orm.DBHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

/**
 * Shop row. The name holds name;CNPJ;state;city;address;district and is read as in ShopVersion.
 */
@DatabaseTable
public class Shop {
    @DatabaseField(id = true)
    private Integer id;
    @DatabaseField
    private String name;
    @DatabaseField(defaultValue = "false")
    private Boolean completed;

    /**
     * A new object on every call, so each getter splits the string again; nothing is cached.
     */
    private ShopVersion fields() {
        ShopVersion shopVersion = new ShopVersion();
        shopVersion.setName(name);
        return shopVersion;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getNameComplete() {
        return name;
    }

    public String getName() {
        return fields().getName();
    }

    public String getCnpj() {
        return fields().getCnpj();
    }

    public String getAdress() {
        return fields().getAdress();
    }

    public String getDistrict() {
        return fields().getDistrict();
    }

    public String getCity() {
        return fields().getCity();
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    public void update(Context context) throws SQLException {
        DBHelper dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        dbHelper.getShopDao().update(this);
    }
}
