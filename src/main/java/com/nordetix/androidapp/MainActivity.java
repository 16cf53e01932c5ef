/*
 * Runs the launcher screen: a bottom radio-button tab bar whose selection swaps a child activity's
 * window into a content area, plus a hidden map used only for getting a location fix. onCreate
 * makes sure the app-wide map manager exists, shows a progress bar and starts two background
 * threads. One thread fills version and device id, prepares the databases and user data, then
 * posts message 1. The other fetches server version info and posts message 2. The UI-thread
 * handler then builds the tabs or runs the version check. Results go into static fields on
 * Constants, which other screens read.
 */
package com.nordetix.androidapp;

import android.app.ActivityGroup;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.LocationData;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.MyLocationOverlay;
import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteCreate;

import java.io.File;

import org.json.JSONObject;

/**
 * Extends ActivityGroup so each tab's activity runs under this activity's LocalActivityManager and
 * only its decor view is shown here.
 */
public class MainActivity extends ActivityGroup implements RadioGroup.OnCheckedChangeListener {
	//定义控件
	private RadioGroup radioGroupBottom = null;
	private RadioButton rb_index = null;
	private RadioButton rb_bus = null;
	private RadioButton rb_mine = null;
	/**
	 * One Intent is reused for every tab switch, so an extra put for one tab stays on it for later
	 * tabs.
	 */
	private Intent intentContents = null;
	private View viewForShowContents = null;
	private RelativeLayout.LayoutParams paramsForContents = null;
	private RelativeLayout rl_contents = null;
	private BMapApiDemoApp app = null;
    
    //定义广告界面
    private LinearLayout ll_anim;
	private Animation animation;
	
	//进行动画显示的界面跳转；
	private ProgressBar pbLoading = null;
	
	//数据库相关操作
	private SharedPreferences sharedPreferences = null;
	private String currentVersion = "";
	
	//定位相关操作
	private MapView mapViewForLocation = null;  //获取位置信息
	private LocationClient mLocClient = null;
	private MyLocationListenner myListener = new MyLocationListenner();
	
	private MyLocationOverlay myLocationOverlay = null;
	private LocationData locData = null;
	/**
	 * Only ever set to false, never back to true, so only the first non-null fix is recorded while
	 * this activity lives.
	 */
	private boolean remarkMyLocaiton = true;  //避免一次操作后多次获取到自己的位置
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The window feature must be requested before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  //对全局视图的启动必须在定义组件之前；
		super.onCreate(savedInstanceState);
		// 通过百度获取经纬度
		app = (BMapApiDemoApp)this.getApplication();
		// The manager lives on the Application so it outlives this activity. onDestroy destroys it
		// and nulls it, which makes the next onCreate build and init a fresh one.
		if (app.mBMapManager == null)
		{
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY", new BMapApiDemoApp.MyGeneralListener());
        }
		setContentView(R.layout.main);
		
		//定位操作；
		mapViewForLocation = (MapView)findViewById(R.id.main_map);
		
		
		//广告播放
		pbLoading = (ProgressBar)findViewById(R.id.main_pb);
		pbLoading.setVisibility(View.VISIBLE);
		
		//分别进行数据库操作，和其他的基础数据操作；
		new Thread()
		{
			@Override
			public void run()
			{
				dealWithOtherData();
				copyDBAndImage();
				Message msg = Message.obtain();
	        	msg.what = 1;
	        	handler.sendMessage(msg);
				
			}
		}.start();
		
		//获取服务器上的版本信息；
		new Thread()
		{
			@Override
			public void run()
			{
				JSONObject serverVersionInfo = Commons.getNewVersion(MainActivity.this);
				Log.d("OnLineNordeTix", "服务器端版本信息："+serverVersionInfo.toString());
				
				//校验版本并要下载更新版本
				
				handler.obtainMessage(2, serverVersionInfo).sendToTarget();
			}
		}.start();
	}
	
	private void initView()
	{
		radioGroupBottom = (RadioGroup) findViewById(R.id.radiogroup);
		radioGroupBottom.setOnCheckedChangeListener(this);
		rb_index = (RadioButton)findViewById(R.id.main_rb_discount);
		rb_index.setChecked(true);
		rb_bus = (RadioButton)findViewById(R.id.main_rb_bus);
		rb_bus.setChecked(false);
		rb_mine = (RadioButton)findViewById(R.id.main_rb_my);
		rb_mine.setChecked(false);
		
		//初始化主界面上的一些组件数据；
		intentContents = new Intent(this, IndexActivity.class);
		// Starts the index tab by default so the content area is filled before any tab change
		// fires.
		viewForShowContents = getLocalActivityManager().startActivity("IndexActivity", intentContents).getDecorView();
		paramsForContents = new RelativeLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		rl_contents = (RelativeLayout)findViewById(R.id.main_contents);
		rl_contents.removeAllViews();
		rl_contents.addView(viewForShowContents, paramsForContents);
	}
	
	/**
	 * setFillAfter keeps the animated layout in its end state once the animation finishes.
	 */
	private void startAnim()
	{
		
		ll_anim = (LinearLayout)findViewById(R.id.main_anim);
		animation = AnimationUtils.loadAnimation(MainActivity.this, R.anim.anim_start);
		ll_anim.startAnimation(animation);
		animation.setFillAfter(true);
	}
	
	private void copyDBAndImage()
	{
		//确认数据库是否存在；
		SqliteCreate sqliteCreate = new SqliteCreate(MainActivity.this.getApplicationContext(), "myTickets.db", null, 1);
		SQLiteDatabase db = sqliteCreate.getWritableDatabase();
		db.close();
		sqliteCreate.close();
		
		//版本2.4.4新增版本
		//判断是否是第一次登陆2.4.4版本；
		sharedPreferences = getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", MODE_PRIVATE);
		// Missing keys give 0 and an empty name. A UserID of 0 later skips the cloud fetch in the
		// handler.
		Constants.UserID = sharedPreferences.getInt("key_user", 0);
		Constants.nickName = sharedPreferences.getString("key_nickName", "");
		
		// Defaults to true, so a fresh install or cleared data takes the first-launch branch.
		boolean firstLaunch = sharedPreferences.getBoolean("isLaunchV2.4.4", true);
		if (firstLaunch == true)
		{
			currentVersion = Commons.getVersionName(getApplicationContext());
			//更新数据
			SharedPreferences.Editor editor = sharedPreferences.edit();
	    	// The flag is committed before the old database is deleted and the bundled one copied.
	    	// After that the copy step is not retried on later launches, even if it fails.
	    	editor.putBoolean("isLaunchV2.4.4", false);
	    	editor.putString("currentVersion", currentVersion);
	    	editor.commit();
	    	
	    	//删除老的数据库并复制最新的数据库以及更新图片；
	    	File file = new File("/data/data/com.nordetix.androidapp/nordetix/nordetix.db");
			if (file.exists())
			{
				file.delete();
			}
			Commons.copyDatabase(getApplicationContext());
		}
	}
	
	private void dealWithOtherData()
	{
		// Called from the background thread, so these static fields are written before message 1
		// reaches the handler.
		Constants.Version = Commons.getVersionName(MainActivity.this); //获取版本号；
		Constants.Indentify = Commons.getDevicedId(this);  //获取设备唯一标示 ；
	}
	
	@Override
	protected void onStart()
	{
		super.onStart();
		// Runs on every onStart, so each return to the foreground builds a new client and overlay.
		getMyLocation();
		
	}
	
	@Override
	protected void onRestart()
	{
		super.onRestart();
	}
	
	@Override
	protected void onResume()
	{  
		mapViewForLocation.onResume();
		super.onResume();
		if (app.mBMapManager != null) {
			app.mBMapManager.start();}
		
		// Opens myTickets.db again on each resume so the helper's create or upgrade runs before
		// tabs read it.
		SqliteCreate sqliteCreate = new SqliteCreate(MainActivity.this.getApplicationContext(), "myTickets.db", null, 1);
		SQLiteDatabase db = sqliteCreate.getWritableDatabase();
		db.close();
	}
	
	@Override
	protected void onPause()
	{
		mapViewForLocation.onPause();
		super.onPause();
	}
	
	@Override
	protected void onStop()
	{
		// onStart makes and starts a new location client each time, so this one stops here.
		mLocClient.stop();
		super.onStop();
	}
	
	@Override
	protected void onDestroy()
	{
		mLocClient.stop();
		if (mapViewForLocation != null) {  
			mapViewForLocation.destroy(); }
		app = (BMapApiDemoApp)this.getApplication();
		if (app.mBMapManager != null) {
			app.mBMapManager.destroy();
			app.mBMapManager = null;
		}
		super.onDestroy();
	}

	
	//地理位置操作；
	private void getMyLocation()
	{
		mapViewForLocation.getController().setZoom(14); //设置缩放级别
		mapViewForLocation.getController().enableClick(true);    //打开点击事件
		mapViewForLocation.setBuiltInZoomControls(true);
		mapViewForLocation.setLongClickable(true);
		
		
		//设置地理位置；
		LocationClientOption option = new LocationClientOption();
		option.setOpenGps(true); // 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        // 60 * 1000 = 60000 ms, so the client asks for a fix about once a minute while started.
        option.setScanSpan(60 * 1000); // 频繁的进行定位（时间间隔）
        option.setAddrType("all"); // 获得详细的地址信息；
		
        mLocClient = new LocationClient(this);
		mLocClient.registerLocationListener(myListener);
		mLocClient.setLocOption(option);
		mLocClient.start();
		
        myLocationOverlay = new MyLocationOverlay(mapViewForLocation);
        locData = new LocationData();
        myLocationOverlay.setData(locData);
        // Clears child views, but overlays are a separate list, so the overlay is added after
        // this.
        mapViewForLocation.removeAllViews();
        mapViewForLocation.getOverlays().add(myLocationOverlay);
        myLocationOverlay.enableCompass();

        mapViewForLocation.refresh();
	}
	
	//处理后台线程发回的消息
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				pbLoading.setVisibility(View.GONE);
				startAnim();
				initView();
				//发送异步线程，获取服务器上的代金券和商家入住信息；
				if (Commons.IsNetwork(MainActivity.this) && Constants.UserID > 0)
				{
					new Thread()
					{
						@Override
						public void run()
						{
							try
							{
								Commons.createDiscountCloudParams(MainActivity.this); //获取代金券信息
							}
							catch(Exception e)
							{
								e.printStackTrace();
							}
							Commons.createShopCloudParams(MainActivity.this); //获取商家入住信息
						}
					}.start();
				}
				
				break;
			case 2:
				JSONObject serVersionInfo = (JSONObject)msg.obj;
				Commons.checkVersionInfo(MainActivity.this, serVersionInfo);
				break;
			default:
				
			}
		}
	};
	
	//定位结果；
	public class MyLocationListenner implements BDLocationListener
	{
		@Override
		public void onReceiveLocation(BDLocation location)
		{
			if (location != null)
			{
				if (remarkMyLocaiton == true)
				{
					remarkMyLocaiton = false;
					String addRess = location.getAddrStr();
					// An empty or null address becomes "0", so the logged string always has three
					// parts, e.g. "39.9,116.4,0".
					if (addRess == null || addRess.length() < 1) 
						addRess = "0";
					String mylocationinfo = String.valueOf(location.getLatitude())+","+String.valueOf(location.getLongitude())+","+addRess;
					Log.d("OnLineNordeTix", "location information:"+mylocationinfo);
				
					// These static coordinates are the only location output. The formatted string
					// above is only logged.
					Constants.Lantitude = location.getLatitude();
					Constants.Longtitude = location.getLongitude();
					Log.d("OnLineNordeTix", "我的位置经度："+Constants.Lantitude);
					Log.d("OnLineNordeTix", "我的位置纬度："+Constants.Longtitude);
					
				}
			}
		}
		
		@Override
		public void onReceivePoi(BDLocation poiLocation)
		{
			
		}
	}
	
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId)
	{
		switch(checkedId)
		{
		case R.id.main_rb_discount:
			intentContents.setClass(this, IndexActivity.class);
			viewForShowContents = getLocalActivityManager().startActivity(
					"IndexActivity", intentContents).getDecorView();
			break;
		case R.id.main_rb_bus:
			intentContents.setClass(this, BusActivity.class);
			intentContents.putExtra("type", 1);
			viewForShowContents = getLocalActivityManager().startActivity(
					"Bus", intentContents).getDecorView();
			break;
		case R.id.main_rb_my:
			intentContents.setClass(this, MineActivity.class);
			viewForShowContents = getLocalActivityManager().startActivity(
					"MoreActivity", intentContents).getDecorView();
			break;
		}
		rl_contents.removeAllViews();
		rl_contents.addView(viewForShowContents, paramsForContents);
	}
	
	@Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
	{  
        // Only the first back event counts, not auto-repeats. ExitApplication runs first, and then
        // default back handling also runs through super.
        if (keyCode == KeyEvent.KEYCODE_BACK  
                && event.getRepeatCount() == 0) {
        	Log.d("OnLineNordeTix", "在mainactivity中退出");
        	Commons.ExitApplication(MainActivity.this);
        }  
        return super.onKeyDown(keyCode, event);  
    } 
}
