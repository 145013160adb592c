/*
 * Persists a shop-per-version row through ORMLite, with a caller-assigned id, shop and version
 * ids, a completion flag, coordinates and a distance. The name column can pack several
 * semicolon-separated fields. getName, getCnpj, getCity, getAdress and getDistrict split it and
 * pick fields by position. Each of them falls back to the whole name when no semicolon is present.
 * update writes the object back through the shop version DAO taken from the shared helper.
 */
package br.com.brivaro.model;

import android.content.Context;

import br.com.brivaro.orm.DBHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable
public class ShopVersion {

    @DatabaseField(id = true)
    private Integer id;

    @DatabaseField
    private Integer shopId;

    @DatabaseField
    private String name;

    @DatabaseField
    private Integer versionId;

    @DatabaseField(defaultValue = "false")
    private Boolean completed;

    /**
     * latitude, longitude and distancia are public and also have accessors, so they can be read or
     * written either way.
     */
    @DatabaseField
    public double latitude;

    @DatabaseField
    public double longitude;

    @DatabaseField
    public double distancia;

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }



    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }



    public Boolean getCompleted() {
        return completed;
    }

    public void setCompleted(Boolean completed) {
        this.completed = completed;
    }

    /**
     * Returns the raw stored string without splitting it, unlike getName.
     */
    public String getNameComplete() {
        return name;
    }

    /**
     * Returns field 0 of the split, so "A;B" gives "A". A null name throws NullPointerException at
     * the contains check.
     */
    public String getName() {
        String shopName = this.name;
        if (shopName.contains(";")) {
            String[] shopFields = shopName.split(";");
            return shopFields[0];
        } else {
            return this.name;
        }

    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getId() {
        return id;
    }

    public Integer getShopId() {
        return shopId;
    }

    public Integer getVersionId() {
        return versionId;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setShopId(Integer shopId) {
        this.shopId = shopId;
    }

    public void setVersionId(Integer versionId) {
        this.versionId = versionId;
    }

    /**
     * Returns field 1, so "A;B" gives "B". String.split drops trailing empty strings, so a packed
     * name with fewer than two remaining fields throws ArrayIndexOutOfBoundsException here.
     */
    public String getCnpj() {
        String shopName = this.name;
        if (shopName.contains(";")) {
            String[] shopFields = shopName.split(";");
            return shopFields[1];
        } else {
            return this.name;
        }
    }

    /**
     * Returns field 4, so the split must leave at least five fields or the index is out of range.
     */
    public String getAdress() {
        String shopName = this.name;
        if (shopName.contains(";")) {
            String[] shopFields = shopName.split(";");
            return shopFields[4];
        } else {
            return this.name;
        }
    }

    /**
     * Returns field 5, so the split must leave at least six fields.
     */
    public String getDistrict() {
        String shopName = this.name;
        if (shopName.contains(";")) {
            String[] shopFields = shopName.split(";");
            return shopFields[5];
        } else {
            return this.name;
        }
    }
    
    


    /**
     * Joins field 3 and field 2 with " - " in that order, so "a;b;c;d" gives "d - c".
     */
    public String getCity() {
        String shopName = this.name;
        if (shopName.contains(";")) {
            String[] shopFields = shopName.split(";");
            return shopFields[3]+" - "+shopFields[2];
        } else {
            return this.name;
        }
    }

    /**
     * Writes all mapped fields to the row that matches this id, using the helper that
     * OpenHelperManager returns for the given context.
     */
    public void update(Context context) throws SQLException {
        DBHelper dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        Dao<ShopVersion, Integer> shopVersionDao = dbHelper.getShopVersionDao();
        shopVersionDao.update(this);
    }


}
