/*
 * Map screen for one station. It makes sure the application's shared map manager exists before the
 * layout inflates the MapView, then fetches all start sites on a background thread. Each site
 * whose name equals the "pkss" extra is sent to a handler, which on the main thread adds a bus
 * marker and centres the map on it. The MapView is resumed, paused and destroyed together with the
 * activity.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nordetix.androidapp.config.Commons;

import java.util.HashMap;

/**
 * 站点地图：标题为extra "pkss"的站名，地图以该站（始发站数据中的经纬度）为中心并标出。
 */
public class RouteLine extends Activity {
	private MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BMapApiDemoApp app = (BMapApiDemoApp) getApplication();
		// The manager is created once and kept on the application object, so later screens reuse
		// it. It is set up before setContentView so that the MapView is inflated with a manager in
		// place.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new BMapApiDemoApp.MyGeneralListener());
		}
		setContentView(R.layout.route_line);
		((TextView) getWindow().getDecorView().findViewWithTag("title")).setText(getIntent().getStringExtra("pkss"));
		mMapView = (MapView) findViewById(R.id.routeline_baidumap);
		mMapView.getController().setZoom(15);
		final String siteName = getIntent().getStringExtra("pkss");
		new Thread() {
			@Override
			public void run() {
				for (HashMap<String, Object> site : Commons.getStartSites()) {
					// Each matching name posts its own message, so duplicate names add several
					// markers and the last one handled sets the centre. With no match the map
					// stays uncentred at zoom 15; if the fetch fails, getStartSites gives an empty
					// list and nothing is posted.
					if (site.get("name").equals(siteName)) {
						handler.sendMessage(handler.obtainMessage(1, site));
					}
				}
			}
		}.start();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			HashMap<?, ?> site = (HashMap<?, ?>) msg.obj;
			// Degrees are scaled to the integer micro-degrees GeoPoint takes; for example, a
			// latitude of 22.5 becomes 22500000.
			GeoPoint point = new GeoPoint((int) (Double.parseDouble(site.get("latitude").toString()) * 1E6),
					(int) (Double.parseDouble(site.get("longitude").toString()) * 1E6));
			ItemizedOverlay<OverlayItem> overlay = new ItemizedOverlay<OverlayItem>(getResources().getDrawable(R.drawable.location_bus), mMapView);
			overlay.addItem(new OverlayItem(point, site.get("name").toString(), site.get("des").toString()));
			mMapView.getOverlays().add(overlay);
			mMapView.getController().setCenter(point);
		}
	};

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
