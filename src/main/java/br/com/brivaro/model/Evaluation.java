/*
 * Persists an evaluation record as a table row through ORMLite annotations. The row holds shop,
 * user and version ids, start and end dates, completion and synchronization flags, free text, a
 * float value and two pairs of coordinate strings. The category tree and the completion percentage
 * live only in memory. The category list must be set with setCategories before getResults,
 * getItems or recalcPercent is called, because each of them walks the categories and their items.
 * update gets and releases the shared DBHelper itself, while getNameShop uses a helper the caller
 * passes in.
 */
package br.com.brivaro.model;

import android.content.Context;

import br.com.brivaro.orm.DBHelper;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@DatabaseTable
public class Evaluation {
    /**
     * ORMLite fills this key from the database when the row is created, so it stays null on an
     * object that was never inserted.
     */
    @DatabaseField(generatedId = true)
    private Integer id;
    @DatabaseField
    private Integer shop_id;
    @DatabaseField
    private Integer user_id;
    @DatabaseField
    private Integer version_id;
    @DatabaseField
    private Date start_date;
    @DatabaseField
    private Date end_date;
    /**
     * The column default of false applies when the field is still null at insert time.
     */
    @DatabaseField(defaultValue = "false")
    private Boolean is_completed;
    @DatabaseField
    private String comment;
    @DatabaseField
    private String responsible;
    @DatabaseField
    private String token;
    @DatabaseField
    private Float value;
    @DatabaseField
    private Integer prodId;

    @DatabaseField
    public String x;
    @DatabaseField
    public String y;
    @DatabaseField
    private String x_end;
    @DatabaseField
    private String y_end;
    
    /**
     * Like is_completed, this defaults to false when it is left null on insert.
     */
    @DatabaseField(defaultValue = "false")
    private Boolean is_synchronized;
    
    /**
     * This is not a column, so it is null on a freshly loaded row until recalcPercent or
     * setPercCompleted assigns it.
     */
    private Integer percCompleted;

    /**
     * This is not a column and must be set by the caller; getResults, getItems and recalcPercent
     * iterate it without a null check.
     */
    private List<Category> categories;


    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public Integer getShop_id() {
        return shop_id;
    }

    public void setShop_id(Integer shop_id) {
        this.shop_id = shop_id;
    }

    public Integer getUser_id() {
        return user_id;
    }

    public void setUser_id(Integer user_id) {
        this.user_id = user_id;
    }

    public Integer getVersion_id() {
        return version_id;
    }

    public void setVersion_id(Integer version_id) {
        this.version_id = version_id;
    }

    public Date getStart_date() {
        return start_date;
    }

    public void setStart_date(Date start_date) {
        this.start_date = start_date;
    }

    public Date getEnd_date() {
        return end_date;
    }

    public void setEnd_date(Date end_date) {
        this.end_date = end_date;
    }

    public Boolean getIs_completed() {
        return is_completed;
    }

    public void setIs_completed(Boolean is_completed) {
        this.is_completed = is_completed;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getResponsible() {
        return responsible;
    }

    public void setResponsible(String responsible) {
        this.responsible = responsible;
    }

    public Float getValue() {
        return value;
    }

    public void setValue(Float value) {
        this.value = value;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    /**
     * Writes every mapped field to the row that matches id. The finally block returns the helper
     * taken by getHelper even when the update throws SQLException.
     */
    public void update(Context context) throws SQLException {
        DBHelper dbHelper = OpenHelperManager.getHelper(context, DBHelper.class);
        Dao<Evaluation, Integer> evaluationDao = dbHelper.getEvaluationDao();
        try {
            evaluationDao.update(this);
        } finally {
            OpenHelperManager.releaseHelper();
        }
    }

    public Integer getPercCompleted() {
        return percCompleted;
    }

    public void setPercCompleted(Integer percCompleted) {
        this.percCompleted = percCompleted;
    }

    /**
     * Integer division turns milliseconds into whole seconds before the narrowing cast, so
     * 1,700,000,000,999 ms gives 1700000000. A null end_date throws NullPointerException.
     */
    public int getEnd_dateTimestamp() {
        return (int) (this.end_date.getTime() / 1000);

    }

    /**
     * Uses the same seconds conversion as getEnd_dateTimestamp on start_date, but returns the int
     * boxed as Object.
     */
    public Object getStart_dateTimestamp() {
        return (int) (this.start_date.getTime() / 1000);
    }

    /**
     * Results are listed in category order and then item order, one entry per item. An entry is
     * null for any item whose result was never set.
     */
    public List<Result> getResults() {
        List<Result> results = new ArrayList<Result>();
        for (Category category : this.getCategories()) {
            for (Item item : category.getItens()) {
                results.add(item.getResult());
            }
        }
        return results;
    }

    /**
     * Flattens all categories into one list and keeps the same order as getResults, so index i in
     * both lists refers to the same item.
     */
    public List<Item> getItems() {
        List<Item> items = new ArrayList<Item>();
        for (Category category : this.getCategories()) {
            for (Item item : category.getItens()) {
                items.add(item);
            }
        }
        return items;
    }

    public Integer getProdId() {
        return prodId;
    }

    public void setProdId(Integer prodId) {
        this.prodId = prodId;
    }

    /**
     * Only items whose type is double or standard count toward the total, and other types are
     * ignored entirely. The percentage uses truncating integer division, so 2 completed out of 3
     * counted items gives 200 / 3 = 66.
     */
    public void recalcPercent() {
        Integer totalCompleted = 0;
        Integer itens = 0;
        for (Category category : this.getCategories()) {
            for (Item item : category.getItens()) {
                if (item.getType() == Item.TYPE_STANDARD || item.getType() == Item.TYPE_DOUBLE) {

                    // The three checks are tried in order: a chosen option first, then non-empty
                    // result text, then non-empty auxiliary text. Each item adds at most one to
                    // totalCompleted.
                    if (item.getResult().getOption() != null) {
                        totalCompleted++;
                    } else if (item.getResult().getResult() != null && !item.getResult().getResult().equals("")) {
                        totalCompleted++;
                    } else if (item.getResult().getResult_aux() != null && !item.getResult().getResult_aux().equals("")) {
                        totalCompleted++;
                    }

                    itens++;
                }
            }
        }

        // totalCompleted can only be above zero when at least one item was counted, so this guard
        // also keeps the division from running with itens equal to 0.
        if (totalCompleted > 0) {
            this.setPercCompleted((totalCompleted * 100) / itens);
        } else {
            this.setPercCompleted(0);
        }
    }

    /**
     * Returns the name of the first ShopVersion whose shopId equals this shop_id, through
     * ShopVersion.getName. An SQLException is printed and the empty string is returned. The caller
     * owns dbHelper, and this method does not release it.
     */
    public String getNameShop(DBHelper dbHelper) {

        String name = "";
        try {
            Dao<ShopVersion, Integer> shopVersionDao = dbHelper.getShopVersionDao();
            List<ShopVersion> shopVersionsList = shopVersionDao.queryForEq("shopId", this.getShop_id());
            ShopVersion sv = shopVersionsList.get(0);
            name = sv.getName();
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return name;
    }

    public void setIs_synchronized(Boolean is_synchronized) {
        this.is_synchronized = is_synchronized;
    }

    public Boolean getIs_synchronized() {
        return is_synchronized;
    }

    public void setX(String x) {
        this.x = x;
    }

    public void setY(String y) {
        this.y = y;
    }

    public void setX_end(String x_end) {
        this.x_end = x_end;
    }

    public void setY_end(String y_end) {
        this.y_end = y_end;
    }

    public String getX() {
        return this.x;
    }

    public String getY() {
        return this.y;
    }

    public String getX_end() {
        return this.x_end;
    }

    public String getY_end() {
        return this.y_end;
    }
}
