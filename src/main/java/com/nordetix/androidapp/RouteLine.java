package com.nordetix.androidapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.MapView;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;

/**
 * 站点地图：标题为extra "pkss"的站名，地图以当前位置为中心。
 */
public class RouteLine extends Activity {
	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BMapApiDemoApp app = (BMapApiDemoApp) getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new BMapApiDemoApp.MyGeneralListener());
		}
		setContentView(R.layout.route_line);
		((TextView) getWindow().getDecorView().findViewWithTag("title")).setText(getIntent().getStringExtra("pkss"));
		mMapView = (MapView) findViewById(R.id.routeline_baidumap);
		mMapView.getController().setZoom(13);
		mMapView.getController().setCenter(new GeoPoint((int) (Constants.Lantitude * 1E6), (int) (Constants.Longtitude * 1E6)));
	}

	// 布局中返回按钮的 android:onClick
	public void back(View v) {
		Commons.CallKeyBack(this);
	}

	@Override
	protected void onResume() {
		mMapView.onResume();
		super.onResume();
	}

	@Override
	protected void onPause() {
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mMapView.destroy();
		super.onDestroy();
	}
}
