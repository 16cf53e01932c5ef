/*
 * On each start request, uploads locally stored statistics in two batches: first the saved user
 * behaviours, tagged 1, then the saved location track, tagged 2. Both batches are read from the
 * SqliteOperation singleton and sent with the current Constants.UserID, and an empty or null batch
 * is skipped.
 */
package com.nordetix.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteOperation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 文件作用:用于上传数据至服务器
 */
public class UploadDataService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.i("OnLineApp", "上传数据服务开始");
		//上传存储的用户行为
		ArrayList<HashMap<String, Object>> behaviesList=SqliteOperation.getInstance().getStaticalBehaviesFromDB();
		// The upload is skipped when the database returns null or an empty list.
		if(behaviesList!=null&&behaviesList.size()>0){
			Commons.uploadBehave(getApplicationContext(), behaviesList, String.valueOf(Constants.UserID),
					1);
		}
		if(behaviesList!=null){
			// The behaviour list is emptied before the same variable is pointed at the location
			// records.
			behaviesList.clear();
		}
		//上传用户轨迹
		behaviesList=SqliteOperation.getInstance().getStaticalMyLocationFromDB();
		if(behaviesList!=null&&behaviesList.size()>0){
			Commons.uploadBehave(getApplicationContext(), behaviesList, String.valueOf(Constants.UserID),
					2);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
