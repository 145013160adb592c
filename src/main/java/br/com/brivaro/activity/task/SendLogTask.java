/*
 * Sends all stored checklist log entries through AuthService in the background when there is at
 * least one. The database helper is taken in the constructor and released at the end of
 * doInBackground, on the background thread.
 */
package br.com.brivaro.activity.task;

import android.content.Context;
import android.os.AsyncTask;

import br.com.brivaro.model.LogChecklist;
import br.com.brivaro.orm.DBHelper;
import br.com.brivaro.service.AuthService;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.sql.SQLException;
import java.util.List;

public class SendLogTask extends AsyncTask<Void, String, Integer> {
	
	private AuthService authService;
	private DBHelper helper;	
	
	public SendLogTask(Context context){	
		authService = new AuthService(context);
		helper = OpenHelperManager.getHelper(context, DBHelper.class);
	}
	
	@Override
	protected Integer doInBackground(Void... params) {
		try{
			List<LogChecklist> logs = helper.getLogDao().queryForAll();
			if (logs.size() > 0){
				authService.sendLog(logs);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Also reached after an SQLException, since that catch does not return.
		OpenHelperManager.releaseHelper();
		return null;
	}

}
