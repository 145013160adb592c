/*
 * Keeps the checklist data in a local SQLite file through OrmLite. onCreate makes one table per
 * entity class, and each get...Dao method creates its Dao on first use and caches it in a field
 * until close() clears every cache. recreate drops all eight tables and then runs onCreate again.
 * recreateShops drops only the Shop and ShopVersion tables and then runs onCreate. onUpgrade is
 * empty, so raising the version keeps the existing tables unchanged.
 */
package br.com.brivaro.orm;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import br.com.brivaro.model.Category;
import br.com.brivaro.model.Evaluation;
import br.com.brivaro.model.Image;
import br.com.brivaro.model.Item;
import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.model.Result;
import br.com.brivaro.model.Shop;
import br.com.brivaro.model.ShopVersion;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

public class DBHelper extends OrmLiteSqliteOpenHelper {
	
	// name of the database file
	private static final String DATABASE_NAME = "checklistfacil.db";
	// any time you make changes to your database objects, you may have to increase the database version
	private static final int DATABASE_VERSION = 3;
	
	/**
	 * Dao caches: each stays null until its getter first runs, and close() sets it back to null.
	 */
	private Dao<Category, Integer> categoryDao = null;
	private Dao<Evaluation, Integer> evaluationDao = null;
	private Dao<Item, Integer> itemDao = null;
	private Dao<Result, Integer> resultDao = null;
	private Dao<Shop, Integer> shopDao = null;
	private Dao<ShopVersion, Integer> shopVersionDao = null;
	private Dao<Image, Integer> imageDao = null;
	private Dao<LogChecklist, Integer> logDao = null;

	public DBHelper(Context context) {
		// The null cursor factory makes SQLite use its default cursors.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
		try {
			TableUtils.createTable(connectionSource, Category.class);
			TableUtils.createTable(connectionSource, Evaluation.class);
			TableUtils.createTable(connectionSource, Item.class);
			TableUtils.createTable(connectionSource, Result.class);
			TableUtils.createTable(connectionSource, Shop.class);
			TableUtils.createTable(connectionSource, ShopVersion.class);
			TableUtils.createTable(connectionSource, Image.class);
			TableUtils.createTable(connectionSource, LogChecklist.class);
		} catch (SQLException e) {
			// onCreate cannot declare SQLException, so a failed CREATE TABLE is rethrown
			// unchecked. Tables made before the failure stay in the database.
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {

	}
	
	/**
	 * Only the first call goes to getDao; later calls return the cached field until close() resets
	 * it. The same pattern holds for every getter below.
	 */
	public Dao<Category, Integer> getCategoryDao() throws SQLException {
		if (categoryDao == null) {
			categoryDao = getDao(Category.class);
		}
		return categoryDao;
	}
	
	public Dao<Evaluation, Integer> getEvaluationDao() throws SQLException {
		if (evaluationDao == null) {
			evaluationDao = getDao(Evaluation.class);
		}
		return evaluationDao;
	}
	
	public Dao<LogChecklist, Integer> getLogDao() throws SQLException {
		if (logDao == null) {
			logDao = getDao(LogChecklist.class);
		}
		return logDao;
	}
	
	public Dao<Item, Integer> getItemDao() throws SQLException {
		if (itemDao == null) {
			itemDao = getDao(Item.class);
		}
		return itemDao;
	}
	
	public Dao<Result, Integer> getResultDao() throws SQLException {
		if (resultDao == null) {
			resultDao = getDao(Result.class);
		}
		return resultDao;
	}
	
	public Dao<Shop, Integer> getShopDao() throws SQLException {
		if (shopDao == null) {
			shopDao = getDao(Shop.class);
		}
		return shopDao;
	}
	
	public Dao<ShopVersion, Integer> getShopVersionDao() throws SQLException {
		if (shopVersionDao == null) {
			shopVersionDao = getDao(ShopVersion.class);
		}
		return shopVersionDao;
	}
	
	public Dao<Image, Integer> getImageDao() throws SQLException {
		if (imageDao == null) {
			imageDao = getDao(Image.class);
		}
		return imageDao;
	}

	@Override
	public void close() {
		// The caches are cleared after the helper closes, so a later getter builds a new Dao
		// instead of reusing one tied to the closed connection.
		super.close();
		categoryDao = null;
		evaluationDao = null;
		itemDao = null;
		resultDao = null;
		shopDao = null;
		shopVersionDao = null;
		imageDao = null;
		logDao = null;
	}
	
	public void recreate() {
		try {
			// The tables must be dropped first, because onCreate issues plain table creation. Any
			// SQLException is only printed, so the caller gets no sign of failure.
			deleteTables();
			onCreate(getWritableDatabase(), connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	public void recreateShops() {
		try {
			// The true flag ignores errors, so a missing table does not stop the drop. Only the
			// shop tables are removed here, and onCreate then runs for every entity.
			TableUtils.dropTable(connectionSource, Shop.class, true);
			TableUtils.dropTable(connectionSource, ShopVersion.class, true);
			onCreate(getWritableDatabase(), connectionSource);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Delete de todas as tabelas
	 * @throws SQLException
	 */
	private void deleteTables() throws SQLException {
		// All eight entity tables are dropped, each with errors ignored. An exception from any
		// drop skips the drops after it.
		TableUtils.dropTable(connectionSource, Category.class, true);
		TableUtils.dropTable(connectionSource, Evaluation.class, true);
		TableUtils.dropTable(connectionSource, Image.class, true);
		TableUtils.dropTable(connectionSource, Item.class, true);
		TableUtils.dropTable(connectionSource, Result.class, true);
		TableUtils.dropTable(connectionSource, Shop.class, true);
		TableUtils.dropTable(connectionSource, ShopVersion.class, true);
		TableUtils.dropTable(connectionSource, LogChecklist.class, true);
	}
}
