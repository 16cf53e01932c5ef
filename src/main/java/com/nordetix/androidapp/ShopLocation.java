/*
 * Lets the user view a shop's stored position on a map and submit a corrected one. The shop fields
 * come from the shared Constants.CellInfo map and are drawn as one marker. A background thread
 * measures the visible map area and loads up to ten nearby stations, then hands them to the UI
 * thread as handler message 1. After the error button is pressed, isChangeShopLocation turns on
 * edit mode: touches pick a point, the point is reverse-geocoded through MySearchListener into
 * currentShopLocal, and the submit button sends currentPoint to the server on another thread.
 * Handler messages 3 and 4 report the result.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapController;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.search.MKAddrInfo;
import com.baidu.mapapi.search.MKBusLineResult;
import com.baidu.mapapi.search.MKDrivingRouteResult;
import com.baidu.mapapi.search.MKPoiResult;
import com.baidu.mapapi.search.MKSearch;
import com.baidu.mapapi.search.MKSearchListener;
import com.baidu.mapapi.search.MKShareUrlResult;
import com.baidu.mapapi.search.MKSuggestionResult;
import com.baidu.mapapi.search.MKTransitRouteResult;
import com.baidu.mapapi.search.MKWalkingRouteResult;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 用户编辑，确定店铺地址
 * */
public class ShopLocation extends Activity implements View.OnClickListener{

	/**
	 * Application object that holds the map manager, so all screens share one manager.
	 */
	private BMapApiDemoApp app;
    private MapView mMapView;
    private MapController mMapController;
    /**
     * Static, so the popup view is shared by every instance of this activity; it is rebuilt in
     * initView and attached to the map in setShopMarker.
     */
    static View mPopView = null;
    /**
     * Stored shop position, built in initMapView from CellInfo. Edit mode returns the map to this
     * point.
     */
    private GeoPoint point;//地址坐标
    /**
     * Point picked in edit mode, set by getShopNewPoint and read when the correction is submitted.
     */
    private GeoPoint currentPoint;//当前选定位置坐标
    /**
     * Full display size in pixels, filled by getScreenSize before any layout work.
     */
    private int screenWidth,screenHeight;
    
    private TextView tv_shopName;//店铺名称，底部显示
    private Button btn_submit;//提交店铺位置
    private Button btn_error;//报告位置错误
    
    private RelativeLayout rl_location;
    private Button iv_current_location;//转到当前坐标
    private TextView tv_location;//当前定位的地址
    
    private String shopName,shopLocal,currentShopLocal,shopType;
    private String shopID;
    public String siteName;
    
    /**
     * Shop position in degrees, sent as the center of the nearby-station query.
     */
    private double rangeLat,rangeLon;
    
    public MKSearch mSearch = null;	// 搜索模块
    /**
     * 当前标志物
     * */
    OverlayItem shopItem=null;
    /**
     * One overlay holds the station markers and the shop marker; its item indices match
     * allNearSitesList, which onTap relies on.
     */
    OverlayT overitem=null;
    /**
     * 店铺标志与站点标志
     * */
    private Drawable marker,site_marker;
    /**
     * 附近所有站点
     * */
    private ArrayList<HashMap<String, Object>> allNearSitesList=new ArrayList<HashMap<String, Object>>();
    /**
     * true----错误提交
     * */
    private boolean isChangeShopLocation=false;
    /**
     * Created lazily on the first lookup and reused, so repeated touches reuse one dialog.
     */
    private ProgressDialog pDialog=null;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before any content is set, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getScreenSize();
    	app = (BMapApiDemoApp)this.getApplication();
        // The manager is created and initialized only when no earlier screen has done it.
        if (app.mBMapManager == null) {
            app.mBMapManager = new BMapManager(this);
            /**
             * 如果BMapManager没有初始化则初始化BMapManager
             */
            app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",new BMapApiDemoApp.MyGeneralListener());
        }
        setContentView(R.layout.shoplocation);    
        initView();
        initMapView();
        
        // Reverse-geocode results for edit mode come back through MySearchListener.
        mSearch = new MKSearch();
        mSearch.init(app.mBMapManager, new MySearchListener());
    }
    
    @Override
	protected void onResume() {
		// Forwards the lifecycle to the analytics agent and to the map view so each pauses and
		// resumes with the activity.
		MobclickAgent.onResume(this);
		mMapView.onResume();
		super.onResume();
	}
    
    
    @Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		mMapView.onPause();
		super.onPause();
	}
    
    @Override
    public void onDestroy(){
    	// Releases the search module and the map view. Each is null-checked because initMapView
    	// can finish the activity early.
    	super.onDestroy();
        if(mSearch!=null){
        	mSearch.destory();
        }
        if(mMapView!=null){
        	mMapView.destroy();
        }
    }

	private void initView() {
		// Inflated once here with no parent; setShopMarker later attaches it to the map.
		mPopView = LayoutInflater.from(ShopLocation.this)
				.inflate(R.layout.popview, null);
		mPopView.findViewById(R.id.popView).setVisibility(View.GONE);
		// 店铺基本信息
		shopID = (String) Constants.CellInfo.get("ShopID");
		shopName = (String) Constants.CellInfo.get("ShopName");
		shopLocal = (String) Constants.CellInfo.get("Address");
		// A missing or empty address gets placeholder text, so shopLocal is never null when
		// updateShopLocation compares it.
		if (shopLocal == null || "".equals(shopLocal)) {
			shopLocal = "暂无地址信息";
		}
		shopType = (String) Constants.CellInfo.get("TypeID");
		tv_shopName = (TextView) findViewById(R.id.mylocation_title_bottom_text);
		tv_shopName.setText(shopName);
		// Falls back to shop type 1 when TypeID is missing or empty; a non-numeric value would
		// throw here.
		marker = Commons.getShopMark(shopType == null || "".equals(shopType) ? 1
				: Integer.valueOf(shopType), ShopLocation.this);
		site_marker=this.getResources().getDrawable(R.drawable.location_bus);

		// 返回按钮
		findViewById(R.id.mylocation_back).setOnClickListener(this);

		findViewById(R.id.m_warning_btn).setOnClickListener(this);
		//确认按钮
		btn_submit = (Button) findViewById(R.id.mylocation_right);
		btn_submit.setOnClickListener(ShopLocation.this);
		btn_submit.setVisibility(View.GONE);
		//位置错误按钮
		btn_error = (Button) findViewById(R.id.m_error);
		btn_error.setOnClickListener(ShopLocation.this);
		btn_error.setVisibility(View.GONE);
		//当前选定位置
		rl_location=(RelativeLayout)findViewById(R.id.rl_shop_current_location);
		rl_location.setVisibility(View.GONE);
		tv_location=(TextView)findViewById(R.id.tv_current_location);
		iv_current_location=(Button)findViewById(R.id.iv_current_location);
		iv_current_location.setVisibility(View.GONE);
		iv_current_location.setOnClickListener(this);

	}

    
	/**
     * 初始化地图并定位到店铺
     * */
	private void initMapView() {
		mMapView = (MapView)findViewById(R.id.mylocation_mapview);
        mMapView.getController().enableClick(true);
        // Starts at zoom level 12. The map projection from this view is later used to size the
        // station query.
        mMapView.getController().setZoom(12);
        mMapView.setBuiltInZoomControls(false);
        mMapView.setDoubleClickZooming(true);
       
        mMapController=mMapView.getController();
       
        /**
         * 获取地址经纬度
         * */
        String latStr=(String)Constants.CellInfo.get("Latitude");
        String lonStr=(String)Constants.CellInfo.get("Longitude");
    
        // Both coordinates must be present and non-empty, or the activity shows a toast and
        // finishes without markers or a station query.
        if(latStr!=null&&!"".equals(latStr)&&lonStr!=null&&!"".equals(lonStr)){
        	rangeLat=Double.valueOf(latStr);
            rangeLon=Double.valueOf(lonStr);
            
            Log.d("OnLineNordeTix", "店铺经纬度：" + rangeLat + " ---"+rangeLon);
            // The map point uses integer millionths of a degree, e.g. 31.2304 becomes 31230400;
            // the cast drops any further fraction.
            point = new GeoPoint((int)(rangeLat * 1E6), (int)(rangeLon * 1E6));
            mMapController.setCenter(point);
        } else{
        	Toast.makeText(ShopLocation.this, "店铺地址信息有误", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        
        /**设置当前地址标志**/
        setShopMarker();
      
        getNearBusSites();
      
    
        //10秒后，隐藏顶部警告
        new Thread(){
        	public void run() {
				try {
					Thread.sleep(10000);
					handler.obtainMessage(2).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			};
        }.start();
	}

	/**
	 * 设置店铺标志
	 * */
	private void setShopMarker() {
		// Clears existing overlays and sets up a fresh overlay with only the shop marker, so
		// before stations load the shop is item 0.
		overitem=new OverlayT(marker,mMapView);
        shopItem = new OverlayItem(point,shopName,"");
        shopItem.setMarker(marker);
        overitem.addItem(shopItem);
        mMapView.getOverlays().clear();
        // The popup is anchored with no geo point here; onTap later moves it onto the tapped item.
        mMapView.addView(mPopView, 
  			  new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,  MapView.LayoutParams.WRAP_CONTENT,
  			  null, MapView.LayoutParams.BOTTOM_CENTER));
        mPopView.setVisibility(View.GONE);
        
        TextView tv_name=(TextView)mPopView.findViewById(R.id.shopName);
        TextView tv_local=(TextView)mPopView.findViewById(R.id.shoplocal_tv);
        tv_name.setText(shopName);
        tv_local.setText(shopLocal);
        
  		mPopView.findViewById(R.id.popView).setVisibility(View.GONE);
  		mPopView.findViewById(R.id.popBtn).setVisibility(View.GONE);
        
        mMapView.getOverlays().add(overitem);
        mMapView.refresh();
	}
    /**
	 * 获得屏幕尺寸
	 * */
    private void getScreenSize(){
    	DisplayMetrics dm = new DisplayMetrics();    
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
    	screenWidth=dm.widthPixels;
		screenHeight=dm.heightPixels;
    }
   
    
	/**
     * 获得该地址附近的站点
     * */
    private void getNearBusSites(){
    	
        // Runs off the UI thread because it may wait and then makes a network request through
        // Commons.
        new Thread(){
        	@Override
        	public void run() {
            try{
        		GeoPoint zPoint=null;
                GeoPoint xPoint=null;
                GeoPoint yPoint=null;
                int countTimes=10;//尝试调取10次
                // Up to 10 tries, 3 s apart, until the projection turns the screen center, right
                // edge and bottom edge into map points. If every try fails, zPoint stays null, the
                // distance call throws, the outer catch logs it, and message 1 is never sent.
                for (int i = 0; i <countTimes; i++) {
                   zPoint=mMapView.getProjection().fromPixels(screenWidth/2, screenHeight/2);
                   xPoint=mMapView.getProjection().fromPixels(screenWidth, screenHeight/2);
                   yPoint=mMapView.getProjection().fromPixels(screenWidth/2, screenHeight);
                   if(zPoint!=null&&xPoint!=null&&yPoint!=null){
                	   break;
                   }
                   try {
					Thread.sleep(3000);
				   } catch (Exception e) {
					e.printStackTrace();
				   }
                }
                Log.d("OnLineNordeTix","zPoint:"+zPoint+" xxx xPoint:"+xPoint+" yyy yPoint:"+yPoint);
                
                // Distance from center to right edge and from center to bottom edge gives the
                // half-width and half-height of the visible area, sent as the search extent with a
                // limit of 10.
                int width=Commons.GetDistance(zPoint.getLatitudeE6()/1E6,zPoint.getLongitudeE6()/1E6, xPoint.getLatitudeE6()/1E6, xPoint.getLongitudeE6()/1E6);
                int height=Commons.GetDistance(zPoint.getLatitudeE6()/1E6,zPoint.getLongitudeE6()/1E6, yPoint.getLatitudeE6()/1E6, yPoint.getLongitudeE6()/1E6);
                 allNearSitesList=Commons.getNearSites(rangeLat+"",rangeLon+"",width+"",height+"","10");
                // The results are already stored in the field; the UI thread reads them when it
                // handles message 1.
                handler.obtainMessage(1).sendToTarget();
              }catch(Exception e){
            	  e.printStackTrace();
              }
          };
        }.start();
	
    }
    /**
     * 将附近的站点插入地图上
     * */
    private void setSitesToMap(){
    	
        if (allNearSitesList != null) {
            int siteLength = allNearSitesList.size();
           
            // At most 10 stations are drawn, e.g. 14 results give markers for indices 0 to 9.
            siteLength = siteLength > 10 ? 10 : siteLength;
            
            // Removes all items, including the earlier shop marker, so the shop can be added again
            // after the stations.
            if (overitem != null) {
                overitem.removeAll();
            }
            mMapView.getOverlays().clear();
            
            Log.d("OnLineNordeTix", "开始加入新的覆盖物");
            
            for (int i = 0; i < siteLength; i++) {
                HashMap<String,Object> siteMap= allNearSitesList.get(i);
                
                String Latitude=String.valueOf(siteMap.get("latitude"));
                String Longitude=String.valueOf(siteMap.get("longitude"));
                String siteName=((String)siteMap.get("name"));
                
                double lat=Double.parseDouble(Latitude);
                double lon=Double.parseDouble(Longitude);
                GeoPoint gp = new GeoPoint((int)(lat * 1E6), (int)(lon * 1E6));
              
                Log.d("OnLineNordeTix","point :"+gp.toString()+" siteName:"+siteName);
                OverlayItem item = new OverlayItem(gp,siteName,"");
                item.setMarker(site_marker);
                overitem.addItem(item);
            }
            //注意：将地址标志至于重点
            overitem.addItem(shopItem);
            mMapView.getOverlays().add(overitem);
            
            Log.d("OnLineNordeTix","覆盖物长度：" + overitem.size());
            mMapView.refresh();
            
         } else {
        	 Log.d("OnLineNordeTix", "获取数据错误");
         }
   
    }
    
    /**
     * Created on the UI thread, so background threads post here to touch views. 1 draws stations,
     * 2 hides the warning, 3 and 4 end a submission and leave edit mode.
     */
    private Handler handler=new Handler(){
    	public void handleMessage(Message msg) {
    		switch (msg.what) {
			case 1:
				setSitesToMap();
				break;
			case 2:
				findViewById(R.id.mylocation_top_warning).setVisibility(View.GONE);
			    break;	
		    case 3:
		    	isChangeShopLocation=false;
		    	Toast.makeText(ShopLocation.this, "已提交审核", Toast.LENGTH_SHORT).show();
		    	break;
			case 4:
				isChangeShopLocation=false;
				Toast.makeText(ShopLocation.this, "提交失败", Toast.LENGTH_SHORT).show();
		    	break;	    	
			}
    		
    	
    	};
    };

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mylocation_back:
			Commons.CallKeyBack(ShopLocation.this);
			break;
		case R.id.mylocation_right:
			updateShopLocation();
			break;
		case R.id.m_warning_btn:
			findViewById(R.id.mylocation_top_warning).setVisibility(View.GONE);
			break;
		case R.id.m_error:
			errorShop();
			break;
		case R.id.iv_current_location:
			// Recenters the lookup on the screen midpoint, resolving the address of the point now
			// in the middle.
			getShopNewPoint(screenWidth/2, screenHeight/2);
			break;
		
		}
	}
  
	/**
	 * 提交更改后的地址
	 * */
	private void updateShopLocation() {
		// If the looked-up address still equals the stored one, nothing is sent and the edit
		// controls are just hidden. Because errorShop seeds currentShopLocal with shopLocal, the
		// user must pick a point with a different address first.
		if (shopLocal.equals(currentShopLocal)) {
			btn_submit.setVisibility(View.GONE);
			rl_location.setVisibility(View.GONE);
			iv_current_location.setVisibility(View.GONE);
		} else {
			new AlertDialog.Builder(this)
			.setTitle(R.string.warning)
			.setMessage("确定提交？")
			.setPositiveButton("提交",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog,int which) {
							Toast.makeText(ShopLocation.this,"正在提交...",Toast.LENGTH_SHORT).show();

							new Thread() {
								public void run() {
									// Sends the picked point in degrees, e.g. 31230400 becomes
									// "31.2304". A result of 0 from Commons counts as success.
									String Lat = currentPoint.getLatitudeE6() / 1E6+ "";
									String Lon = currentPoint.getLongitudeE6()/ 1E6 + "";
									int result = Commons.updateShopLocation(shopID, Lat,Lon);
									if (result == 0) {
										handler.obtainMessage(3).sendToTarget();
									} else {
										handler.obtainMessage(4).sendToTarget();
									}
								}
							}.start();
							// The controls are hidden right away, before the background request
							// completes.
							btn_submit.setVisibility(View.GONE);
							rl_location.setVisibility(View.GONE);
							iv_current_location.setVisibility(View.GONE);
						}
					})
		    .setNegativeButton("放弃",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
					btn_submit.setVisibility(View.GONE);
					rl_location.setVisibility(View.GONE);
					iv_current_location.setVisibility(View.GONE);
				}
			}).show();

		}
	}
	
	
	/**
	 * 报告位置错误
	 * */
	private void errorShop() {
		// Enters edit mode: onTouchEvent starts picking points and the back key leaves edit mode
		// rather than closing the screen.
		isChangeShopLocation=true;
		btn_error.setVisibility(View.GONE);
		mPopView.setVisibility(View.GONE);
		rl_location.setVisibility(View.VISIBLE);
		btn_submit.setVisibility(View.VISIBLE);
		iv_current_location.setVisibility(View.VISIBLE);
		//返回原来的位置
		mMapController.setCenter(point);
		
		// Seeds the shown address with the stored one until a lookup replaces it.
		currentShopLocal=shopLocal;
		tv_location.setText(currentShopLocal);
	}

	/**
	 * Marker overlay that shows the shared popup for the tapped item, with different content for
	 * the shop and for a station.
	 */
	class OverlayT extends ItemizedOverlay<OverlayItem> {
		//用MapView构造ItemizedOverlay
		public OverlayT(Drawable mark,MapView mapView){
			super(mark,mapView);
		}
		
		protected boolean onTap(int index) {
			// Compares with the full list size, not the capped count, so with no stations loaded
			// the shop at index 0 is still found (0 >= 0).
			int count=allNearSitesList.size();

			if (index >= count) {
				TextView tv_shop_name = (TextView) mPopView.findViewById(R.id.shopName);
				tv_shop_name.setText(shopName);
				TextView tv_local = (TextView) mPopView.findViewById(R.id.shoplocal_tv);
				tv_local.setText(shopLocal);

				mPopView.findViewById(R.id.pop_rl_location).setVisibility(View.VISIBLE);
				mPopView.findViewById(R.id.popView).setVisibility(View.GONE);
				mPopView.findViewById(R.id.popBtn).setVisibility(View.GONE);
				btn_error.setVisibility(View.VISIBLE);
			}
			else{
				// Station branch: shows the station name and a button. Its click stores the
				// station name and id in Constants and opens BusActivity with type 2.
				HashMap<String,Object>  itemMap= allNearSitesList.get(index);
				final String siteName=(String)itemMap.get("name");
				Log.d("OnLineNordeTix", "站点id："+itemMap.get("id"));
			    final String siteID=String.valueOf(itemMap.get("id"));
			   
			    TextView tv_site_name = (TextView) mPopView.findViewById(R.id.shopName);
			    tv_site_name.setText(siteName+"（站）");
			    mPopView.findViewById(R.id.pop_rl_location).setVisibility(View.GONE);
			    mPopView.findViewById(R.id.popView).setVisibility(View.GONE);
			    
			    Button btn=(Button)mPopView.findViewById(R.id.popBtn);
			    btn.setVisibility(View.VISIBLE);
			    
			    btn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Log.d("OnLineNordeTix", "去购票");
						Constants.ChoiceSiteName=siteName;
						Constants.SiteID=siteID;
						Intent intent = new Intent(ShopLocation.this, BusActivity.class);
					    intent.putExtra("type", 2);
					    startActivity(intent);
						
					}
				});
			}
			// Centers the map on the tapped item and moves the popup so its bottom center sits on
			// that point.
			GeoPoint pt = this.getItem(index).getPoint();
			mMapView.getController().setCenter(pt);
			
			mMapView.updateViewLayout(mPopView, 
					new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, 
					MapView.LayoutParams.WRAP_CONTENT,
					pt,MapView.LayoutParams.BOTTOM_CENTER));
			
		    if(mPopView!=null){
	            mPopView.setVisibility(View.VISIBLE);
	        }
			return true;
			
		}
	
		/**
		 * Tapping empty map hides the popup and the error button. Returning false leaves the tap
		 * unconsumed.
		 */
		public boolean onTap(GeoPoint pt, MapView mapView){
			//点击地图空白处时隐藏弹出框
			if (mPopView != null){
				mPopView.setVisibility(View.GONE);
			}
			btn_error.setVisibility(View.GONE);
			super.onTap(pt,mapView);
			return false;
	    }
		
    }
	
	/**
	 * 基于触摸获取地址经纬度
	 * */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The activity receives only touches that no view consumed. Each such event, including
		// moves, starts a new lookup while edit mode is on.
		int x=(int)event.getX();
		int y=(int)event.getY();
		if(isChangeShopLocation){
			Log.d("OnLineNordeTix", "触摸事件：x:"+x+" y:"+y);
			getShopNewPoint(x, y);
		}
		return super.onTouchEvent(event);
	}
	
	/***
	 * 获得实际的经纬度
	 * */
	private void getShopNewPoint(int x,int y){
		try {
			// Turns screen pixels into a map point and recenters on it. The progress dialog stays
			// up until onGetAddrResult dismisses it.
			currentPoint = mMapView.getProjection().fromPixels(x, y);
			Log.d("OnLineNordeTix", "坐标经纬度：" + currentPoint.toString());
			
			mMapController.setCenter(currentPoint);
			
			if(pDialog==null){
				pDialog=new ProgressDialog(ShopLocation.this);
			}
			pDialog.show();
			mSearch.reverseGeocode(currentPoint);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bol=false;
		// A first back press in edit mode only leaves edit mode; otherwise it finishes the
		// activity. Back returns false without calling super, and other keys go to super.
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0)) {
			if(isChangeShopLocation){
				isChangeShopLocation=false;
				btn_submit.setVisibility(View.GONE);
				rl_location.setVisibility(View.GONE);
				iv_current_location.setVisibility(View.GONE);
			}else{
			   finish();
			}
		} else {
			bol = super.onKeyDown(keyCode, event);
		}
		return bol;
	}

	/**
	 * Only the reverse-geocode callback changes state; the other callbacks only log or do nothing.
	 */
	class MySearchListener implements MKSearchListener{

		@Override
		public void onGetAddrResult(MKAddrInfo res, int error) {
			
			// The dialog is dismissed on both success and error, so a failed lookup never leaves
			// it showing.
			if(pDialog!=null){
				pDialog.dismiss();
			}
			if (error != 0) {		
				Log.d("OnLineNordeTix", "错误号：" + error);
			} else {
				// Joins city, district and street with no separators into the address shown and
				// compared on submit.
				currentShopLocal=new StringBuilder(String.valueOf(res.addressComponents.city)).append(res.addressComponents.district).append(res.addressComponents.street).toString();
				Log.d("OnLineNordeTix", "得到搜索地址：" + currentShopLocal);
				tv_location.setText(currentShopLocal);
			}
			
		}

		@Override
		public void onGetBusDetailResult(MKBusLineResult result, int arg1) {
			Log.d("OnLineNordeTix", "公交路线结果 bus info:"+result);
			
		}

		@Override
		public void onGetDrivingRouteResult(MKDrivingRouteResult result,
				int arg1) {
			Log.d("OnLineNordeTix", "自驾路线结果");
			
		}

		@Override
		public void onGetPoiDetailSearchResult(int arg0, int arg1) {
			Log.d("OnLineNordeTix", "poi详情结果");
		
		}

		@Override
		public void onGetPoiResult(MKPoiResult result, int arg1, int arg2) {
			Log.d("OnLineNordeTix", "poi结果");
		
		}

		@Override
		public void onGetShareUrlResult(MKShareUrlResult arg0, int arg1,
				int arg2) {
			
		}

		@Override
		public void onGetSuggestionResult(MKSuggestionResult arg0, int arg1) {
			
		}

		@Override
		public void onGetTransitRouteResult(MKTransitRouteResult result,
				int arg1) {
		  Log.d("OnLineNordeTix", "公交路线结果2");	
		}

		@Override
		public void onGetWalkingRouteResult(MKWalkingRouteResult result,
				int arg1) {
			Log.d("OnLineNordeTix", "步行结果");
		}
		
	}

}
