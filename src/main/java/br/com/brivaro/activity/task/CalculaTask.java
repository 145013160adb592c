/*
 * For each uncompleted shop version of one version id, computes its distance from the device's
 * current position, stores it, and then opens BuscaActivityGPS for that version. The GPS tracker
 * is created on the UI thread in onPreExecute, read in doInBackground and stopped in
 * onPostExecute. The database helper is taken in doInBackground and released in onPostExecute. The
 * next screen is opened whether or not a location was available, in which case the stored
 * distances are unchanged.
 */
package br.com.brivaro.activity.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import br.com.brivaro.activity.BuscaActivityGPS;
import br.com.brivaro.model.ShopVersion;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.AuthService;
import br.com.brivaro.view.listener.GPSTracker;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.List;

public class CalculaTask extends AsyncTask<Void, String, Integer> {

	ProgressDialog progressDialog;
	Context context;
	AuthService authService;
	Dao<ShopVersion, Integer> shopVersionDao;
	GPSTracker gps;
	Integer versionId;

	private double latitude;
	private double longitude;
	private DBHelper helper;	
	
	public CalculaTask(Context context, Integer versionId) {
		this.context = context;
		authService = new AuthService(context);
		this.versionId = versionId;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage("Verificando unidades próximas..");
		progressDialog.setCanceledOnTouchOutside(false);
		progressDialog.show();
		
		gps = new GPSTracker(context);
	}

	@Override
	protected Integer doInBackground(Void... params) {


        // Paired with releaseHelper in onPostExecute.
        helper = OpenHelperManager.getHelper(context, DBHelper.class);
        if(gps.canGetLocation()){

			latitude = gps.getLatitude();
			longitude = gps.getLongitude();

			try {

				QueryBuilder<ShopVersion, Integer> queryBuilderVersions = helper.getShopVersionDao().queryBuilder();
				// Filters on the given version id and skips shop versions already marked
				// completed.
				queryBuilderVersions.where().eq("versionId", versionId).and().eq("completed", false);
				List<ShopVersion> shopVersions = helper.getShopVersionDao().query(queryBuilderVersions.prepare());

				// Must be set before the loop because calculaDistancia saves through this field.
				shopVersionDao = helper.getShopVersionDao();
				for(ShopVersion shopVersion : shopVersions){
					calculaDistancia(shopVersion);
				}	
			} catch (SQLException e) {
				e.printStackTrace();
			}

		}

		// onPostExecute does not read the returned value.
		return null;
	}

	@Override
	protected void onPostExecute(Integer integer) {
		super.onPostExecute(integer);
		OpenHelperManager.releaseHelper();
		progressDialog.dismiss();
        gps.stopUsingGPS();

		Intent intent = new Intent(context, BuscaActivityGPS.class);
		intent.putExtra("versionId", versionId);
		context.startActivity(intent);

	}

	private void calculaDistancia(ShopVersion sv){
			// Without a fix (0.0) the stored distances are kept.
			if (latitude == 0 && longitude == 0) {
				return;
			}

			// Plain Euclidean distance on raw degrees, not metres: a device at (-23.5, -46.6) and
			// a shop at (-23.6, -46.5) give sqrt(0.01 + 0.01), about 0.1414.
			sv.distancia = Math.sqrt(Math.pow(latitude - sv.latitude, 2) + Math.pow(longitude- sv.longitude, 2));
			try {
				// Each shop version is written as soon as its distance is computed, so a failed
				// update loses only that one row.
				shopVersionDao.update(sv);
			} catch (SQLException e) {
				e.printStackTrace();
			}
	}
}
