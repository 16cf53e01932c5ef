/*
 * Shows one page of ten shops at a time as markers on a Baidu map, with a popup for the tapped
 * shop that opens its detail screen. It starts from the list already held in
 * Constants.AllShopList. Paging buttons move between pages; a page that is not loaded yet is
 * fetched on a worker thread and passed back through the handler, which appends it and redraws.
 * Every redraw goes through setPointToMap, which reads the fields index, current and popNum. In
 * the near-me mode a location client also keeps a my-location overlay up to date.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MKMapViewListener;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapPoi;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

public class ShopListMapActivity extends Activity implements View.OnClickListener,
		MKMapViewListener {
	/**
	 * Static, so the map view and popup are shared by all instances of this activity, and the
	 * inner overlay and listener classes reach them directly.
	 */
	static MapView mMapView = null;
	private boolean isRunFindLocation = true;
	static View mPopView = null;
	/**
	 * Offset passed to the next fetch; after each load it is set to shopInfo.size(), so a new
	 * request starts right after the last entry held.
	 */
	private int index = 0;
	/**
	 * Number of shops asked for per fetch, which matches the ten markers drawn per page.
	 */
	private int count = 10;
	/**
	 * Zero-based page number; page n covers shopInfo entries n*10 up to but not including popNum.
	 */
	private int current = 0;
	/**
	 * Exclusive end of the page being drawn, capped at the list size by setPointToMap.
	 */
	private int popNum = 10;
	private ArrayList<HashMap<String, Object>> shopInfo = new ArrayList<HashMap<String, Object>>();
	private double rangeLat;// 查询位置纬度
	private double rangeLon;// 查询位置经度
	private MapController mMapController = null;
	private ProgressBar progress;
	private LocationClient mLocClient;
	private MyLocationListenner myListener = null;
	private MyLocationOverlay myLocationOverlay = null;
	private LocationData locData = null;
	private Drawable marker;
	private TextView tv_title;
	private Button ib_add;
	private Button ib_reduce;
	private TextView tv_number;
	private OverlayT itemOverlay;
	/**
	 * Values compared with Constants.MapType to choose the location overlay and the fetch query.
	 */
	public static final int ListNearType = 1;
	public static final int ListAboutType = 2;
	public static final int ListSearchType = 3;

	/**
	 * Runs on the main thread for results posted by the getShopInfo worker thread. Every message
	 * hides the progress bar; 1 brings new shops, appended here, 2 means the fetch returned none,
	 * so the page goes back to the last one shown.
	 */
	Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				// Appends to the list that shopInfo refers to; after initMap that is the same
				// object as Constants.AllShopList, so that list grows too.
				shopInfo.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				index = shopInfo.size();
				setPointToMap();
				break;

			case 2:
				Toast.makeText(ShopListMapActivity.this, "木有找到更多店铺哦~",
						Toast.LENGTH_SHORT).show();
				// addPage already moved current forward before fetching, so stepping back keeps
				// the page label and markers on a page that has data.
				reducePage();
				break;
			default:
				break;
			}

		};
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, hence before
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		// The map manager is created and initialised before setContentView inflates the layout
		// that holds the MapView.
		BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new BMapApiDemoApp.MyGeneralListener());
		}

		setContentView(R.layout.shop_map);
		rangeLat = Constants.Lantitude;
		rangeLon = Constants.Longtitude;
		initView();
		initMap();

		MobclickAgent.onError(this);
	}

	private void initView() {
		progress = (ProgressBar) findViewById(R.id.sm_pb);
		progress.setVisibility(View.GONE);

		tv_title = (TextView) findViewById(R.id.sm_title_text);
		String title = getIntent().getExtras().getString("title");
		tv_title.setText(title);

		ib_add = (Button) findViewById(R.id.sm_add_num);
		ib_add.setOnClickListener(this);

		ib_reduce = (Button) findViewById(R.id.sm_reduce_num);
		ib_reduce.setOnClickListener(this);
		ib_reduce.setVisibility(View.GONE);

		tv_number = (TextView) findViewById(R.id.sm_num_text);

		findViewById(R.id.sm_back).setOnClickListener(this);

		mPopView = super.getLayoutInflater().inflate(R.layout.popview, null);
	}

	private void initMap() {
		mMapView = (MapView) findViewById(R.id.sm_mapview);
		mMapView.setLongClickable(true);
		mMapView.getController().setZoom(13);
		mMapView.getController().enableClick(true);
		mMapView.setBuiltInZoomControls(false);
		mMapView.regMapViewListener(BMapApiDemoApp.getInstance().mBMapManager,
				this);
		mMapController = mMapView.getController();
		// 顶部对齐
		mMapView.addView(mPopView, new MapView.LayoutParams(
				MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null,
				Gravity.TOP));
		mPopView.setVisibility(View.GONE);

		marker = getResources().getDrawable(R.drawable.common_location);

		// A negative latitude or longitude from Constants is replaced by a fixed point so the map
		// still gets a center.
		if (rangeLat < 0 || rangeLon < 0) {
			rangeLat = 22.407061;
			rangeLon = 114.136963;
		}
		// The map API takes integer microdegrees, so 22.407061 degrees becomes 22407061.
		GeoPoint point = new GeoPoint((int) (rangeLat * 1E6),
				(int) (rangeLon * 1E6));
		mMapController.setCenter(point);

		// Only the near-me mode starts the location client and adds the my-location overlay; in
		// the other modes myLocationOverlay stays null.
		if (Constants.MapType == ListNearType)
			getMyLocation();

		// shopInfo is pointed at the preloaded list rather than filled by a fetch, and index is
		// set so the first fetch continues after it.
		shopInfo = Constants.AllShopList;
		index = shopInfo.size();
		setPointToMap();
	}

	private void getMyLocation() {

		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true);// 打开gps
		option.setCoorType("bd09ll"); // 设置坐标类型
		// Asks for a fix every 5 * 60 * 1000 = 300000 ms, that is every five minutes.
		option.setScanSpan(5 * 60 * 1000);

		mLocClient = new LocationClient(this);
		myListener = new MyLocationListenner();
		mLocClient.registerLocationListener(myListener);
		mLocClient.setLocOption(option);
		mLocClient.start();
		mMapView.regMapViewListener(BMapApiDemoApp.getInstance().mBMapManager,
				this);
		myLocationOverlay = new MyLocationOverlay(mMapView);
		locData = new LocationData();
		myLocationOverlay.setData(locData);
		// The overlay starts with an empty LocationData; MyLocationListenner fills in the same
		// object as fixes arrive.
		mMapView.getOverlays().add(myLocationOverlay);
		myLocationOverlay.enableCompass();

	}

	/**
	 * Fetches the next count shops, starting at index, on a background thread, using the query
	 * that matches Constants.MapType. Results are handed to the handler, which appends them to
	 * shopInfo.
	 */
	private void getShopInfo() {
		progress.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				ArrayList<HashMap<String, Object>> temp = new ArrayList<HashMap<String, Object>>();
				// If MapType matches none of the cases, temp stays empty and message 2 is sent, as
				// for a fetch with no results.
				switch (Constants.MapType) {
				case ListNearType:
					String params = new StringBuilder(String.valueOf(rangeLat))
							.append(",").append(rangeLon).toString();
					temp = Commons.getDiscountInfo("GetShopInfo",
							"SCENE_LOCATION", params, "", "",
							index, count);
					break;
				case ListAboutType:
					temp = Commons.getDiscountInfo("GetShopInfo",
							ShopListActivity.scene, ShopListActivity.params,
							ShopListActivity.areaID, ShopListActivity.typeID,
							index, count);
					break;
				case ListSearchType:
					temp = Commons.JsonArray2List((JSONArray) Commons
							.getSearchResult(Constants.SearchKey,
									"TYPE_SHOP", index, count)
							.get("SearchResult"));
					break;
				}
				// The result is passed to the main thread only as a message, so the worker never
				// touches the views or shopInfo itself.
				int length = temp.size();
				Log.d("OnLineNordeTix", "获取商铺数据长度：" + length);
				if (length > 0) {
					handler.obtainMessage(1, temp).sendToTarget();
				} else
					handler.obtainMessage(2).sendToTarget();
			};
		}.start();
	}

	/**
	 * Replaces the markers with those of the current page; the location overlay stays. For
	 * example, with current 2 and 25 shops loaded, entries 20 to 24 are drawn and popNum becomes 25.
	 */
	private void setPointToMap() {

		int listSize = shopInfo.size();
		Log.d("OnLineNordeTix", "店铺个数：" + listSize);
		Log.d("OnLineNordeTix", "开始设置地图覆盖物");

		// Clamps the page end to the list size: with current 1 and 15 shops, 20 >= 15, so popNum
		// is 15 and entries 10 to 14 are drawn.
		if ((current + 1) * 10 >= listSize)
			popNum = listSize;
		else
			popNum = (current + 1) * 10;

		Log.d("OnLineNordeTix", "标记覆盖物范围：第一个：" + (current * 10) + " 最后一个："
				+ popNum);

		itemOverlay = new OverlayT(marker);
		try {

			for (int i = current * 10; i < popNum; i++) {
				HashMap<String, Object> shopItem = shopInfo.get(i);
				String Latitude = (String) shopItem.get("Latitude");
				String Longitude = (String) shopItem.get("Longitude");
				String shopName = (String) shopItem.get("ShopName");
				int typeId = Integer.valueOf((String) shopItem.get("TypeID"));

				Log.d("OnLineNordeTix", "商铺名：" + shopName + " 纬度：" + Latitude
						+ " 经度:" + Longitude);

				// Shops without coordinates are skipped, so the overlay can hold fewer items than
				// the page range; positions keeps the mapping back to shopInfo.
				if (Latitude == null || "".equals(Latitude) || Longitude == null
						|| "".equals(Longitude))
					continue;

				double lat = Double.parseDouble(Latitude);
				double lon = Double.parseDouble(Longitude);

				GeoPoint gp = new GeoPoint((int) (lat * 1E6),
						(int) (lon * 1E6));
				OverlayItem item = new OverlayItem(gp, shopName, "");

				Log.d("OnLineNordeTix", "第" + i + "个覆盖物：" + item.toString()
						+ " 经度：" + lon + " 纬度：" + lat);
				item.setMarker(Commons.getShopMark(typeId, this));
				itemOverlay.addItem(item);
				// Recorded in the same order as addItem, so overlay item k maps to
				// positions.get(k).
				itemOverlay.positions.add(i);

				// The map recenters only when the last entry of the page has coordinates.
				if (i == (popNum - 1))
					mMapController.setCenter(gp);
			}
		} catch (Exception e) {
			// An exception in any entry ends the loop, but the markers already added are still put
			// on the map below.
			e.printStackTrace();
		}

		// Clearing also removes the location overlay, so it is added back after the shop markers
		// when it exists.
		mMapView.getOverlays().clear();
		mMapView.getOverlays().add(itemOverlay);
		if (myLocationOverlay != null)
			mMapView.getOverlays().add(myLocationOverlay);
		mMapView.refresh();
	}

	/**
	 * When the next page is already loaded it is drawn at once. Otherwise a fetch is started, and
	 * the page is drawn when message 1 arrives; while it runs, a further press does nothing.
	 */
	private void addPage() {
		// The visible progress bar marks a fetch in flight and serves as the guard against
		// overlapping requests.
		if (progress.getVisibility() == View.VISIBLE)
			return;
		// The page advances before the check. With 20 shops loaded, current goes from 1 to 2; 20 <
		// 20 fails, so shops from index 20 are fetched.
		current += 1;
		Log.d("OnLineNordeTix", "准备下一页，列表长度：" + shopInfo.size() + " 当前页码长度："
				+ current * 10);

		if ((current * 10) < shopInfo.size())
			setPointToMap();
		else
			getShopInfo();

		// The label always spans ten shops, so page 2 reads 第21-30家 even when fewer are loaded.
		int start = current * 10 + 1;
		int end = start + 9;
		String text = "第" + start + "-" + end + "家";
		tv_number.setText(text);
		ib_reduce.setVisibility(View.VISIBLE);

	}

	private void reducePage() {
		current -= 1;
		// The back button is hidden on the first page, which keeps presses from taking current
		// below zero.
		if (current == 0)
			ib_reduce.setVisibility(View.GONE);

		Log.d("OnLineNordeTix", "当前页码：" + current);
		int start = current * 10 + 1;
		int end = start + 9;
		String text = "第" + start + "-" + end + "家";
		tv_number.setText(text);

		// The earlier page is already held in shopInfo, so it is redrawn without a fetch.
		setPointToMap();

	}

	@Override
	protected void onDestroy() {
		// mLocClient exists only in the near-me mode, so it is stopped only when it was created.
		if (mLocClient != null)
			mLocClient.stop();
		mMapView.destroy();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		mMapView.onPause();
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		mMapView.onSaveInstanceState(outState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mMapView.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		mMapView.onResume();
		super.onResume();
	}

	@Override
	public void onClickMapPoi(MapPoi arg0) {

	}

	@Override
	public void onGetCurrentMap(Bitmap arg0) {

	}

	@Override
	public void onMapAnimationFinish() {

	}

	@Override
	public void onMapMoveFinish() {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sm_back:
			// Back hands off to Commons.CallKeyBack with this activity.
			Commons.CallKeyBack(this);
			break;
		case R.id.sm_add_num:
			addPage();
			break;
		case R.id.sm_reduce_num:
			reducePage();
			break;
		}

	}

	@Override
	public void onMapLoadFinish() {
	}

	public class MyLocationListenner implements BDLocationListener {
		@Override
		public void onReceiveLocation(BDLocation location) {
			// A null fix is ignored, leaving the last location on the overlay.
			if (location == null)
				return;

			locData.latitude = location.getLatitude();
			locData.longitude = location.getLongitude();
			locData.accuracy = location.getRadius();
			locData.direction = location.getDerect();

			myLocationOverlay.setData(locData);

			mMapView.refresh();
			// Every fix, not just the first, moves the map to the device location, using the same
			// microdegree conversion as the markers.
			mMapController.animateTo(new GeoPoint(
					(int) (locData.latitude * 1e6),
					(int) (locData.longitude * 1e6)));

			// isRunFindLocation makes this block run for the first fix only; later fixes skip it.
			if (location != null && isRunFindLocation == true) {
				isRunFindLocation = false;

				rangeLat = Constants.Lantitude;
				rangeLon = Constants.Longtitude;

			}
		}

		@Override
		public void onReceivePoi(BDLocation poiLocation) {

		}
	}

	/**
	 * Marker layer for a single page; positions holds the shopInfo position of each item, as
	 * entries without coordinates get no item.
	 */
	class OverlayT extends ItemizedOverlay<OverlayItem> {
		ArrayList<Integer> positions = new ArrayList<Integer>();

		public OverlayT(Drawable mark) {
			super(mark, mMapView);
		}

		protected boolean onTap(int index) {
			// Looks up the item's position in shopInfo. It is kept in a final variable so the
			// popup click listener can use it.
			final int position = positions.get(index);
			HashMap<String, Object> itemMap = shopInfo
					.get(position);
			final String Address = (String) itemMap.get("Address");
			final String Name = (String) itemMap.get("ShopName");
			System.out.println("item onTap: " + index);
			Log.d("OnLineNordeTix", "shop location :" + Address);
			GeoPoint pt = this.getItem(index).getPoint();

			TextView tv_shop_name = (TextView) mPopView
					.findViewById(R.id.shopName);
			tv_shop_name.setText(Name);

			mMapController.setCenter(pt);

			TextView tv_local = (TextView) mPopView
					.findViewById(R.id.shoplocal_tv);
			tv_local.setText(Address);

			Log.d("OnLineNordeTix", "shop name:" + Name);
			Log.d("OnLineNordeTix",
					"shop geo point :" + pt.getLatitudeE6() + " --"
							+ pt.getLongitudeE6());
			// 底部居中对齐
			mMapView.updateViewLayout(mPopView, new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT,
					MapView.LayoutParams.WRAP_CONTENT, pt, MapView.LayoutParams.BOTTOM_CENTER));
			mPopView.setVisibility(View.VISIBLE);
			// The listener is replaced on every tap, so the popup always opens the shop tapped
			// last.
			mPopView.findViewById(R.id.popView).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The chosen shop reaches ShopDetailActivity through the static
							// Constants.CellInfo, not through the intent.
							Constants.CellInfo = shopInfo.get(position);
							Intent intent = new Intent(
									ShopListMapActivity.this,
									ShopDetailActivity.class);
							startActivity(intent);
						}
					});
			return true;
		}

		public boolean onTap(GeoPoint pt, MapView mapView) {
			// Any tap on the map hides the popup; the method returns false whatever the superclass
			// call gives back.
			if (mPopView != null) {
				mPopView.setVisibility(View.GONE);
			}
			super.onTap(pt, mapView);
			return false;
		}
	}

}
