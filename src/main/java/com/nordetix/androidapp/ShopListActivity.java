package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.view.QuickReturnListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

public class ShopListActivity extends FinalActivity implements
		SensorEventListener , View.OnClickListener {

	/**
	 * These fields are static and shared, so each new instance of this screen overwrites them.
	 * MenuItemClickListener also changes areaID.
	 */
	public static String scene = "";//场景
	public static String params = "";// 网络请求参数
	public static String areaID = "";// 区域id
	public static String typeID = "";
	@ViewInject(id = R.id.ap_rl_not_hk)
	RelativeLayout rl_not_HK;
	@ViewInject(id = R.id.discount_lv)
	QuickReturnListView lv_list;
	@ViewInject(id = R.id.discount_title_text)
	TextView tv_title;
	@ViewInject(id = R.id.discount_title_title)
	RelativeLayout rl_title_title;
	@ViewInject(id = R.id.discount_title_icon)
	ImageView title_icon;
	@ViewInject(id = R.id.discount_pb)
	ProgressBar progress;
	String title = "";
	private View popView;
	private PopupWindow ppWind;
	private SoundPool soundPool;
	private int music;
	private SensorManager sensorManager;
	private Bitmap bmp;
	private ArrayList<HashMap<String, Object>> list;
	private ShopAdapter adapter;
	private ProgressBar foot_progress;
	private TextView foot_tv;
	/**
	 * index is the paging offset sent with each request, and count is the page size. index always
	 * equals list.size() after a load.
	 */
	int index = 0;
	int count = 20;
	private boolean isAllLoad = false;
	private boolean flag = true;
	private boolean isLoadingData = false;
	private boolean isShow = false;
	private boolean isAlreadySetListAttr = false;
	/**
	 * Numbers the list that initData makes; each load carries the number of the list it was
	 * started for, so that a page of a list replaced since then is dropped.
	 */
	private int loadNo = 0;

	/**
	 * Receives results from getShopData on the UI thread, where the page is appended to list.
	 * A result for a list that a category pick has replaced is dropped; otherwise it always hides
	 * the main progress bar first, whatever the message code.
	 */
	Handler handler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			if (msg.arg1 != loadNo)
				return;
			progress.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				isLoadingData = false;
				ArrayList<HashMap<String, Object>> temp = (ArrayList<HashMap<String, Object>>) msg.obj;
				isAllLoad = temp.size() == 0;
				list.addAll(temp);
				index = list.size();
				rl_not_HK.setVisibility(View.GONE);
				adapter.notifyDataSetChanged();
				/* 布局完成后重新计算列表的滚动高度 */
				lv_list.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {
							@Override
							public void onGlobalLayout() {
								lv_list.computeScrollY();
							}
						});
				// The scroll listener is attached once, after the first successful load. Paging
				// therefore can't start before any data exists.
				if (!isAlreadySetListAttr) {
					lv_list.setOnScrollListener(new scrollListener());
					isAlreadySetListAttr = true;
				}
				break;
			case 3:
				isLoadingData = false;
				isAllLoad = true;
				rl_not_HK.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		};
	};

	class scrollListener implements AbsListView.OnScrollListener {

		@Override
		@SuppressLint("NewApi")
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		@SuppressLint("NewApi")
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				System.out.println(view.getLastVisiblePosition() + "==="
						+ view.getCount());
				// Counts reaching the last position, the footer view included, as the end of the
				// list. Nothing loads until scrolling stops there.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (!isLoadingData) {
						if (isAllLoad) {
							foot_progress.setVisibility(View.GONE);
							foot_tv.setVisibility(View.VISIBLE);
						} else {
							foot_progress.setVisibility(View.VISIBLE);
							foot_tv.setVisibility(View.GONE);
							isLoadingData = true;
							final int load = loadNo;
							new Thread() {
								public void run() {
									getShopData(load);
								};
							}.start();
						}
					}
				}

			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_list);
		initView();
		initData();
		initStatical();
	}

	@Override
	protected void onPause() {
		// unregister listener
		sensorManager.unregisterListener(this);
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onStop() {
		// unregister listener
		sensorManager.unregisterListener(this);
		super.onStop();
		Log.i("OnLineNordeTix", "onStop方法");
	}

	@Override
	protected void onDestroy() {
		Commons.freeBmp(bmp);
		super.onDestroy();
	}

	private void initView() {
		// The starting activity must pass a "title" extra. Without extras getExtras() returns null
		// and this line throws.
		title = getIntent().getExtras().getString("title");
		tv_title.setText(title);
		tv_title.setOnClickListener(this);
		title_icon.setImageResource(R.drawable.icon_to_down);
		rl_not_HK.setVisibility(View.GONE);
		findViewById(R.id.discount_back).setOnClickListener(this);
		findViewById(R.id.discount_location).setOnClickListener(this);
		popView = LayoutInflater.from(this).inflate(
				R.layout.shop_list_popup, null);
		View foot_view = LayoutInflater.from(this).inflate(
				R.layout.discount_list_foot, null);
		foot_progress = (ProgressBar) foot_view
				.findViewById(R.id.discount_list_foot_pb);
		foot_progress.setVisibility(View.GONE);
		foot_tv = (TextView) foot_view
				.findViewById(R.id.discount_list_foot_no_more);
		foot_tv.setVisibility(View.GONE);
		lv_list.addFooterView(foot_view);
		lv_list.setOnItemClickListener(new ItemListener());
		/*****传递过来的字段******/
		try {
			areaID = Constants.Extras.get("areaID");
			typeID = Constants.Extras.get("typeID");
			scene = Constants.Extras.get("scene");
			params = Constants.Extras.get("params");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Only the location scene lets the title open the category menu. MapType is set here so
		// that ShopListMapActivity, opened later, can read it from Constants.
		if (!"SCENE_LOCATION".equals(scene)) {
			tv_title.setClickable(false);
			title_icon.setVisibility(View.GONE);
			Constants.MapType=ShopListMapActivity.ListAboutType;
		}else{
			Constants.MapType=ShopListMapActivity.ListNearType;
		}
	}

	private void initData() {
		list = new ArrayList<HashMap<String, Object>>();
		index = 0;
		adapter = new ShopAdapter();
		lv_list.setAdapter(adapter);
		soundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 5);
		music = soundPool.load(this, R.raw.shake_sound_male, 1);
		sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
		progress.setVisibility(View.VISIBLE);
		isLoadingData = true;
		final int load = ++loadNo;
		new Thread() {
			public void run() {
				getShopData(load);
			};
		}.start();

	}

	private void initStatical() {
		MobclickAgent.onEvent(this, "RoundDiscount");
		MobclickAgent.onError(this);
		Commons.setBehavesToList(this, "7", "0", "0", 1);
	}

	class ItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The position matches list because the footer is added after the list items. The
			// footer's position is list.size(), which has no entry, so a tap on it opens nothing.
			if (position >= list.size()) {
				return;
			}
			Constants.CellInfo = list.get(position);
			Intent intent = new Intent();
			intent.setClass(ShopListActivity.this, ShopDetailActivity.class);
			startActivity(intent);
		}

	}

	@Override
	public void onRestart() {
		super.onRestart();
	}

	/**
	 * Toggles the category popup; isShow tracks whether it is open. Each opening builds a new
	 * PopupWindow and new click listeners.
	 */
	private void setTitle() {
		if (isShow) {
			title_icon.setImageResource(R.drawable.icon_to_down);
			if (ppWind != null) {
				ppWind.dismiss();
			}
			isShow = false;
		} else {
			isShow = true;
			title_icon.setImageResource(R.drawable.icon_to_up);
			ppWind = new PopupWindow(popView, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			ppWind.showAtLocation((View) findViewById(R.id.shop_list),
					Gravity.TOP, 0, 0);
			ppWind.setFocusable(true);
			ppWind.setBackgroundDrawable(new BitmapDrawable());
			ppWind.setOutsideTouchable(true);
			popView.setOnClickListener(new MenuItemClickListener());
			popView.findViewById(R.id.slp_gouwu).setOnClickListener(
					new MenuItemClickListener());
			popView.findViewById(R.id.slp_fengjing).setOnClickListener(
					new MenuItemClickListener());
			popView.findViewById(R.id.slp_meishi).setOnClickListener(
					new MenuItemClickListener());
			popView.findViewById(R.id.slp_jiudian).setOnClickListener(
					new MenuItemClickListener());
			popView.findViewById(R.id.slp_duihuan).setOnClickListener(
					new MenuItemClickListener());
		}
	}
	
	class MenuItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String preTitle = "附近-";
			switch (v.getId()) {
			case R.id.slp_gouwu:
				title = preTitle + "购物";
				areaID = "1";
				break;
			case R.id.slp_fengjing:
				title = preTitle + "景点";
				areaID = "44";
				break;
			case R.id.slp_jiudian:
				title = preTitle + "酒店";
				areaID = "3";
				break;
			case R.id.slp_meishi:
				title = preTitle + "美食";
				areaID = "2";
				break;
			case R.id.slp_duihuan:
				title = preTitle + "兑换";
				areaID = "60";
				break;
			// Clicks on popView itself, outside the five items, only close the popup and change
			// nothing.
			default:
				isShow = false;
				title_icon.setImageResource(R.drawable.icon_to_down);
				ppWind.dismiss();
				return;
			}
			isShow = false;
			ppWind.dismiss();
			title_icon.setImageResource(R.drawable.icon_to_down);
			tv_title.setText(title);
			// A category pick resets list and index through initData and loads the new areaID from
			// offset 0; a load still running for the old list is dropped when it ends. It also builds
			// a new adapter, SoundPool and sensor manager each time.
			initData();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.discount_back:
			Commons.CallKeyBack(this);
			break;
		case R.id.discount_title_text:
			setTitle();
			break;
		case R.id.discount_location:
			if (list.size() > 0) {
				// This hands a copy of the list to the map screen through a static field, as the
				// map appends the shops it fetches itself. It only does so once at least one shop
				// has loaded.
				Constants.AllShopList = new ArrayList<HashMap<String, Object>>(list);
				Intent intent = new Intent(this, ShopListMapActivity.class);
				intent.putExtra("title", title);
				startActivity(intent);
			}
			break;
		default:
			break;
		}
	}

	class ShopAdapter extends BaseAdapter {

		FinalBitmap fb;

		@SuppressWarnings({ "deprecation", "static-access" })
		public ShopAdapter() {
			fb = fb.create(ShopListActivity.this);
			// Images are cached on disk under this app-private path. configLoadingImage shows
			// no_img until the real image is loaded.
			fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
			fb.configLoadingImage(R.drawable.no_img);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(ShopListActivity.this)
						.inflate(R.layout.discount_list_item, null);
				viewHolder.iv = (ImageView) convertView
						.findViewById(R.id.rli_iv_photo);
				viewHolder.tv_title = (TextView) convertView
						.findViewById(R.id.rec_list_business_name);
				viewHolder.tv_shop_name = (TextView) convertView
						.findViewById(R.id.rec_list_fav_name);
				viewHolder.ll_place = (LinearLayout) convertView
						.findViewById(R.id.rec_location_info);
				viewHolder.ll_about = (LinearLayout) convertView
						.findViewById(R.id.rec_discount_number_info);
				viewHolder.tv_about1 = (TextView) convertView
						.findViewById(R.id.rec_number_info1);
				viewHolder.tv_about2 = (TextView) convertView
						.findViewById(R.id.rec_number_info2);
				viewHolder.tv_location = (TextView) convertView
						.findViewById(R.id.res_location_text);
				viewHolder.tv_discount = (TextView) convertView
						.findViewById(R.id.rec_tv_discount);
				viewHolder.tv_distance = (TextView) convertView
						.findViewById(R.id.rec_tv_distance);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			// Every field is read as a String. A non-String value in the map would throw
			// ClassCastException here.
			HashMap<String, Object> data = list.get(position);
			String SmallImageUrl = (String) data.get("SmallImageUrl");
			String ShopName = (String) data.get("ShopName");
			String Address = (String) data.get("Address");
			String Latitude = (String) data.get("Latitude");
			String Longitude = (String) data.get("Longitude");
			String DiscountCount = (String) data.get("DiscountCount");
			String ProductCount = (String) data.get("ProductCount");
			Log.d("OnLineNordeTix", "------------图片地址：" + SmallImageUrl);
			fb.display(viewHolder.iv, SmallImageUrl);
			viewHolder.ll_place.setVisibility(View.VISIBLE);
			viewHolder.ll_about.setVisibility(View.VISIBLE);
			viewHolder.tv_location.setText(Address);
			viewHolder.tv_title.setText(ShopName);
			viewHolder.tv_distance.setText(Commons.getDistance(Latitude,
					Longitude));
			viewHolder.tv_about1.setText(ProductCount + "个商品");
			viewHolder.tv_about2.setText(DiscountCount + "条优惠");
			// The discount badge is hidden only when the count is exactly "0". A null count still
			// shows it.
			if ("0".equals(DiscountCount)) {
				viewHolder.tv_discount.setVisibility(View.GONE);
			} else {
				viewHolder.tv_discount.setVisibility(View.VISIBLE);
			}
			return convertView;
		}
	}

	class ViewHolder {
		public ImageView iv;
		public TextView tv_title;
		public TextView tv_location;
		public TextView tv_shop_name;
		public LinearLayout ll_place;
		public LinearLayout ll_about;
		public TextView tv_discount;
		public TextView tv_distance;
		public TextView tv_about1;
		public TextView tv_about2;
	}

	/**
	 * Runs on a worker thread, both from initData and from the scroll listener, for the list
	 * numbered load. It fetches the page from offset index (page size count) and hands it to the
	 * handler, which appends it to list and sets index to list.size(). For example, after two
	 * full pages index becomes 40. An empty page sets isAllLoad, so the footer shows "no more" on
	 * the next scroll to the end. The callers set isLoadingData before the start, so that the
	 * scroll listener starts no second load; only the handler clears it again, on message 1 or 3.
	 */
	private void getShopData(int load) {
		ArrayList<HashMap<String, Object>> temp = Commons.getDiscountInfo(
				"GetShopInfo", scene, params, areaID, typeID, index, count);
		Log.d("OnLineNordeTix", "获取附近店铺请求经纬度：" + params);
		int length = temp.size();
		// Message 1 means the list holds at least one shop with this page, even when this page was
		// empty. Message 3 means nothing was ever loaded, and it shows the "not found" layout.
		if (index + length > 0) {
			handler.obtainMessage(1, load, 0, temp).sendToTarget();
		} else {
			handler.obtainMessage(3, load, 0).sendToTarget();
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onSensorChanged(SensorEvent event) {}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 按下键盘上返回按钮
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			Commons.CallKeyBack(this);
		}
		return super.onKeyDown(keyCode, event);
	}

}
