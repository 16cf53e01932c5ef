/*
 * Builds the home screen from the module descriptions in Constants.ModelInfo. It first draws the
 * layout restored from the local database, then draws the page again when a worker thread delivers
 * the current layout. Each description becomes a view appended to rl_part1: a banner gallery, the
 * discount panel, the nearby panel, a single image, or a recommendation block. viewDataInfo holds
 * per-position state so listeners and late fetch results can find their views. Recommendation
 * items are fetched off the main thread and posted to handler as message 3, which applies them
 * only while their layout counter still equals layoutNo.
 */
package com.nordetix.androidapp;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.customview.AlignLeftGallery;
import com.nordetix.customview.ListItemView;
import com.nordetix.customview.PageIndicatorView;
import com.nordetix.map.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IndexActivity extends FinalActivity implements View.OnClickListener {
	private float image_scale;
	/**
	 * Both are filled by getScreenSize before any module is built. They size banners, single
	 * images and gallery cells in pixels.
	 */
	private int screen_width;
	private int screen_height;
	private ImageView youhui_icon1;
	private ImageView youhui_icon2;
	private TableLayout tl_all_youhui, tl_category_youhui;

	/**
	 * This is the width-to-height ratio of the last banner built. GalleryAdapter reads it when it
	 * creates each cell, not when the adapter is built, so every banner's cells use the value from
	 * the most recent initBannerView call.
	 */
	private float banner_scale;
	/**
	 * One FinalBitmap loads every image on the page. Its loading placeholder is a shared setting,
	 * so each caller configures it just before its own display call.
	 */
	private FinalBitmap fb;
	@ViewInject(id = R.id.et_search)
	TextView et_search;
	@ViewInject(id = R.id.index_part1)
	LinearLayout rl_part1;

	@ViewInject(id = R.id.index_pb)
	ProgressBar i_pb;
	private RelativeLayout.LayoutParams paramsForContents = null;
	private LayoutInflater inflater;
	private View view_btm;

	private View view_top;

	private View view_mid;

	/**
	 * The key is the module's index in ModelInfo. A recommendation block first stores its view,
	 * type, style, title and count here. setRespoData then replaces that with respoData, type,
	 * pageSize and pagepoint. A banner stores gallery, pagepoint and pageSize, which
	 * GalleryBindPointListener reads.
	 */
	private HashMap<Integer, HashMap<String, Object>> viewDataInfo = new HashMap<Integer,HashMap<String,Object>>();
	private SharedPreferences sharedPrefs;
	/**
	 * This is the index of the previous non-empty banner. An untitled banner placed directly after
	 * it hides its title row.
	 */
	private int oldBannerPosition;
	// 布局重建的次数：旧布局发出的推荐请求，其结果不再填充
	private int layoutNo = 0;

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Order matters here. The screen size must be known before modules are sized, and initData
		// must load the cached layout into ModelInfo so initView can draw something before the
		// network answers.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.index);
		getScreenSize();
		initData();
		initView();
		// The layout fetch runs off the main thread, and the result reaches the main thread
		// through handler. Message 1 means a new layout was stored; message 2 means the fetch
		// returned null.
		new Thread() {
			public void run() {
				ArrayList<HashMap<String, Object>> modelInfo = Commons.getHomePageContent();
				Message msg = Message.obtain();
				if (modelInfo == null) {
					msg.what = 2;
				} else {
					// ModelInfo is replaced before the message is posted, so handler case 1
					// rebuilds the page from the new list.
					Constants.ModelInfo = modelInfo;
					msg.what = 1;
				}
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * 获取旧的布局模式
	 */
	private void getOldLayout() {
		// The stored string is parsed as an object holding a "ModelInfo" array. If a JSONException
		// occurs, ModelInfo keeps whatever value it had before.
		String oldLayout = SqliteOperation.getInstance().getFirstPageData();
		Log.d("OnLineNordeTix", "历史布局数据：" + oldLayout);
		try {
			JSONArray oldArray = new JSONObject(oldLayout)
					.getJSONArray("ModelInfo");
			Constants.ModelInfo =Commons.JsonArray2List(oldArray);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		Log.d("OnLineNordeTix", "首页 onResume");
	}

	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		Log.d("OnLineNordeTix", "首页 onPause");
	}

	public void onRestart() {
		Log.d("OnLineNordeTix", "indexActivity restart");
		super.onRestart();
		Log.d("OnLineNordeTix", "首页 onRestart");
	}

	/**
	 * Constants.HistoryHomePageLayout is written to the database only when it is non-empty; an
	 * empty string skips the save.
	 */
	protected void onDestroy() {
		super.onDestroy();
		int length = Constants.HistoryHomePageLayout.length();
		if (length > 0)
			SqliteOperation.getInstance().saveFirstPageData(
					Constants.HistoryHomePageLayout);

	}

	/**
	 * This runs only from handler case 1, after a fresh, non-empty layout has arrived.
	 */
	private void initStatical() {
		MobclickAgent.onEvent(this, "IndexActivity");
		MobclickAgent.onError(this);
	}

	/**
	 * 获取activity的屏幕大小
	 */
	private void getScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screen_width = dm.widthPixels;
		screen_height = dm.heightPixels;
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		fb = FinalBitmap.create(this);
		fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		getOldLayout();
	}

	private void initView() {
		et_search.setOnClickListener(this);
		// Clears earlier modules because initView runs again when the network result arrives
		// (handler message 1); replies to their fetches are then dropped.
		rl_part1.removeAllViews();
		layoutNo++;
		paramsForContents = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.FILL_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		// Module descriptions are drawn only when the device reports a network and ModelInfo has
		// entries. Otherwise the fixed discount and nearby panels are shown instead.
		if (Commons.IsNetwork(IndexActivity.this)) {
			if (Constants.ModelInfo.size() > 0) {
				getUIStyle();
			} else {
				displayDefaultView();
			}
		} else {
			displayDefaultView();
		}
	}

	/**
	 * This is the only path that sets the inflater, view_mid and view_btm fields.
	 */
	private void displayDefaultView() {
		inflater = LayoutInflater.from(this);
		view_mid = inflater.inflate(R.layout.index_youhui, null);
		view_btm = inflater.inflate(R.layout.index_near, null);
		rl_part1.addView(view_mid, paramsForContents);
		rl_part1.addView(view_btm, paramsForContents);
		initDiscountView(view_mid);
		initNearView(view_btm);
	}

	/**
	 * 获取首页布局的数据
	 */
	private void getUIStyle() {
		// Each branch appends to rl_part1, so the order of ModelInfo is the top-to-bottom order of
		// the page. The index i is passed on so later code can reach the same entry and the same
		// viewDataInfo key.
		int modelSize = Constants.ModelInfo.size();
		for (int i = 0; i < modelSize; i++) {
			String viewType = (String) Constants.ModelInfo.get(i).get(
					"ModelName");
			Log.d("OnLineNordeTix", "视图模块类型：" + viewType);
			// The plain View is only a placeholder. The two branches that inflate a layout replace
			// it, and the other branches never use it.
			View order_view = new View(this);
			if ("Banner".equals(viewType)) {
				//加载布局在里面
				initBannerView(i);
			} else if ("DiscountGuide".equals(viewType)) {
				order_view = LayoutInflater.from(this).inflate(
						R.layout.index_youhui, null);
				rl_part1.addView(order_view, paramsForContents);
				initDiscountView(order_view);
			} else if ("NearbyPanel".equals(viewType)) {
				order_view = LayoutInflater.from(this).inflate(
						R.layout.index_near, null);
				rl_part1.addView(order_view, paramsForContents);
				initNearView(order_view);
			} else if ("Image".equals(viewType)) {
				initImageView(i);
			} else {
				//其他类型
				initRespoView(i);
			}
		}
	}

	/**
	 *其他类型的布局加载，适合优惠，所有商家，商品类型的推荐
	 */
	private void initRespoView(int position) {
		// The empty block is added at once so it keeps its place in the page order while its items
		// are still being fetched.
		View order_view = LayoutInflater.from(this).inflate(
				R.layout.index_discount_respo, null);
		rl_part1.addView(order_view, paramsForContents);
		//获取推荐信息
		HashMap<String, Object> respoMap = Constants.ModelInfo.get(position);
		String viewType = (String) respoMap.get("ModelName");
		String title = (String) respoMap.get("Title");
		String viewStyle = (String) respoMap.get("Style");
		String itemId = "";
		// The id key depends on the module type. Every type other than DiscountRespo and ShopRespo
		// reads ProductID.
		if("DiscountRespo".equals(viewType)){
			itemId = (String) respoMap.get("DiscountID");
		}else if("ShopRespo".equals(viewType)){
			itemId = (String) respoMap.get("ShopID");
		}else{
			itemId  = (String) respoMap.get("ProductID");
		}
		
		String Count = (String) respoMap.get("Count");
		// This entry is all setRespoData gets later, because the reply message carries only the
		// position.
		HashMap<String, Object> viewData = new HashMap<String, Object>();
		viewData.put("viewType", viewType);
		viewData.put("viewStyle", viewStyle);
		viewData.put("respoView", order_view);
		viewData.put("title", title);
		viewData.put("count", Count);
		this.viewDataInfo.put(position, viewData);
		
		if(Commons.IsNetwork(this)){
			int itemCount = 0;
			// A missing or empty Count requests 0 items. Text that is not a number makes
			// Integer.valueOf throw NumberFormatException.
			if(Count!=null&&!"".equals(Count)){
				itemCount = Integer.valueOf(Count).intValue();
			}
			Log.d("OnLineNordeTix", "准备获取respo数据，上传参数：类型:" + viewType+" id:"+itemId
					+" 位置："+position +" 数目："+itemCount);
			// Without a ModelName no fetch starts, and on this path the block stays as inflated.
			if(viewType!=null&&!"".equals(viewType))
			getRespoSource(viewType,itemId,position,itemCount);
		}else{
			// Without a network, the block is filled immediately on the main thread from what an
			// earlier fetch stored.
			getOldRespoData(viewType,position);
		}
	}

	/**
	 * 获取本地保存的旧数据
	 * @param viewType 数据类型
	 * @param pos 位置序号
	 */
	private void getOldRespoData(String viewType, int pos) {
		// Preferences are keyed by module type, and the stored JSON object must hold an array
		// under that same type name. Any parse or lookup exception is caught, and the block stays
		// without items.
		if(this.sharedPrefs==null){
			this.sharedPrefs = this.getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", Context.MODE_PRIVATE);
		}
		String respoData = this.sharedPrefs.getString(viewType, "");
		try {
			JSONObject jsonData = new JSONObject(respoData);
			ArrayList<HashMap<String,Object>> respoList = Commons.JsonArray2List(jsonData.getJSONArray(viewType));
			this.setRespoData(respoList,pos);
		} catch (Exception e) {
			e.printStackTrace(); 
		}
	}

	
	/**
	 * 获取RESPO模块数据
	 */
	private void getRespoSource(final String type,final String itemId,final int position,final int Count) {
		// The current layout counter is captured now so handler can ignore this reply if initView
		// rebuilds the page before it arrives.
		final int layout = layoutNo;
		new Thread(){
			public void run() {
				Log.d("OnLineNordeTix", "准备发送的viewtype："+type);
				String func = "";
				// This uses the same type-to-id mapping as initRespoView: any unknown type is
				// treated as a product request.
				if("DiscountRespo".equals(type)){
					func = "GetDiscountInfo";
				}else if("ShopRespo".equals(type)){
					func = "GetShopInfo";
				}else{
					func = "GetProductInfo";
				}
				ArrayList<HashMap<String,Object>> respoResultList = new ArrayList<HashMap<String,Object>>();
				// Count is passed as the last argument, and the ids from the module description
				// are passed as the custom parameter.
				respoResultList = Commons.getDiscountInfo(func, "SCENE_CUSTOM", 
						itemId, null, null, 0, Count);
				// sharedPrefs may be created here on the worker thread or in getOldRespoData on
				// the main thread, whichever needs it first.
				if(sharedPrefs==null){
					sharedPrefs = getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", Context.MODE_PRIVATE);
				}
				SharedPreferences.Editor edit = sharedPrefs.edit();
				// The value goes under the module type key, which is the key getOldRespoData reads
				// when offline.
				edit.putString(type, Constants.HisttoryHomePageRespo);
				edit.commit();
				// Message 3 is the recommendation-fill case in handler.
				Message msg = new Message();
				msg.what = 3;
				msg.arg1 = position;
				msg.arg2 = layout;
				msg.obj = respoResultList;
				// arg1 carries the module position so setRespoData can find its view in
				// viewDataInfo; arg2 the layout the module belongs to.
				handler.sendMessage(msg);
			};
		}.start();
	}

	/**
	 * 给RESPO模块赋值
	 */
	private void setRespoData(ArrayList<HashMap<String, Object>> respoResultList,int position) {
		// This relies on the entry initRespoView stored for this position. The entry is replaced
		// at the end of the method, so a second call for the same position finds no respoView and
		// changes nothing.
		HashMap<String, Object> TypeAndStyle = viewDataInfo.get(position);
		String respoViewType = (String) TypeAndStyle.get("viewType");
		String respoViewStyle = (String) TypeAndStyle.get("viewStyle");
		View respo = (View) TypeAndStyle.get("respoView");
		String title = (String) TypeAndStyle.get("title");
		String count = (String) TypeAndStyle.get("count");
		int Count = 0;
		if(count!=null&&!"".equals(count)){
			Count = Integer.valueOf(count);
		}
		
		if(respo!=null){
			RelativeLayout rl_gallery = (RelativeLayout) respo.findViewById(R.id.idr_rl_gallery);
			RelativeLayout rl_list = (RelativeLayout) respo.findViewById(R.id.idr_rl_list);
			AlignLeftGallery respoGallery = (AlignLeftGallery) respo.findViewById(R.id.idr_discount_gallery);
			PageIndicatorView respoPoint = (PageIndicatorView) respo.findViewById(R.id.idr_discount_point);
			ImageButton respoImgBtn = (ImageButton) respo.findViewById(R.id.gallery_right_img);
			ListView respoListView = (ListView) respo.findViewById(R.id.idr_discount_lv);
			TextView respoTitle = (TextView) respo.findViewById(R.id.tv_scroll_shop);
			LinearLayout respo_ll_more = (LinearLayout) respo.findViewById(R.id.index_ll_more);
			// The "more" row starts hidden. Only the list style can show it, and only when more
			// items came back than Count.
			respo_ll_more.setOnClickListener(this);
			respo_ll_more.setVisibility(View.GONE);
			respoTitle.setText(title);
			respoPoint.setVisibility(View.GONE);
			// The selection listener reads pagepoint and pageSize from viewDataInfo, and those are
			// written only at the end of this method.
			respoGallery.setOnItemSelectedListener(new GalleryBindPointListener(position));
			respoGallery.setOnItemClickListener(new RespoGalleryListener(position));
			respoGallery.setSelection(0);
			respoListView.setOnItemClickListener(new RespoListListener(position));
			// There are three module types and two styles. "RESPO_LIST" shows the list container,
			// and any other style shows the horizontal gallery.
			if("DiscountRespo".equals(respoViewType)){
				if("RESPO_LIST".equals(respoViewStyle)){
					rl_gallery.setVisibility(View.GONE);
					rl_list.setVisibility(View.VISIBLE);
					respoListView.setAdapter(new RespoAdapter(respoResultList,TypeAndStyle));
					new Utility().setListViewHeightBasedOnChildren(respoListView);
					// For example, with Count "5" and 6 results the "more" row appears; with 5 or
					// fewer it stays hidden.
					if(respoResultList.size()>Count){
						// The list screen receives every returned DiscountID joined by commas, not
						// only the ones shown.
						final String customParams = getrespoInfoItemId(respoResultList,"DiscountID");
						respo_ll_more.setVisibility(View.VISIBLE);
						respo_ll_more.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(IndexActivity.this, DiscountListActivity.class);
								// The jump parameters are handed over through Commons before
								// startActivity, not through the intent.
								Commons.setJumpHashMap("no_category", "", "SCENE_CUSTOM", customParams);
								startActivity(intent);
								Commons.jumpEffects(IndexActivity.this);
							}
						});
					}
				}else{
					rl_gallery.setVisibility(View.VISIBLE);
					rl_list.setVisibility(View.GONE);
					respoGallery.setFadingEdgeLength(0);
					respoGallery.setAdapter(new RespoAdapter(respoResultList,TypeAndStyle));
					// In gallery style the right arrow always opens the full list, whatever Count
					// is.
					final String customParams = getrespoInfoItemId(respoResultList,"DiscountID");
					respoImgBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(IndexActivity.this, DiscountListActivity.class);
							Commons.setJumpHashMap("no_category", "", "SCENE_CUSTOM", customParams);
							startActivity(intent);
							Commons.jumpEffects(IndexActivity.this);
						}
					});
				}
			}else if("ShopRespo".equals(respoViewType)){
				if("RESPO_LIST".equals(respoViewStyle)){
					rl_gallery.setVisibility(View.GONE);
					rl_list.setVisibility(View.VISIBLE);
					respoListView.setAdapter(new RespoAdapter(respoResultList,TypeAndStyle));
					new Utility().setListViewHeightBasedOnChildren(respoListView);
					if(respoResultList.size()>Count){
						final String customParams = getrespoInfoItemId(respoResultList,"ShopID");
						respo_ll_more.setVisibility(View.VISIBLE);
						respo_ll_more.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(IndexActivity.this,ShopListActivity.class);
								intent.putExtra("title", "相关店铺");
								Commons.setJumpHashMap("", "", "SCENE_CUSTOM", customParams);
								startActivity(intent);
								Commons.jumpEffects(IndexActivity.this);
							}
						});
					}
				}else{
					rl_gallery.setVisibility(View.VISIBLE);
					rl_list.setVisibility(View.GONE);
					respoPoint.setVisibility(View.GONE);
					// The indicator is hidden, but it is still given a page count because
					// GalleryBindPointListener calls setCurrentPage on it.
					respoPoint.setTotalPage(respoResultList.size());
					respoPoint.setCurrentPage(0);
					respoGallery.setFadingEdgeLength(0);
					respoGallery.setAdapter(new RespoAdapter(respoResultList,TypeAndStyle));
					final String customParams = getrespoInfoItemId(respoResultList,"ShopID");
					respoImgBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(IndexActivity.this, ShopListActivity.class);
							intent.putExtra("title", "相关店铺");
							Commons.setJumpHashMap("", "", "SCENE_CUSTOM", customParams);
							startActivity(intent);
							Commons.jumpEffects(IndexActivity.this);
						}
					});
				}
			}else if("ProductRespo".equals(respoViewType)){
				if("RESPO_LIST".equals(respoViewStyle)){
					rl_gallery.setVisibility(View.GONE);
					rl_list.setVisibility(View.VISIBLE);
					respoListView.setAdapter(new RespoAdapter(respoResultList,TypeAndStyle));
					new Utility().setListViewHeightBasedOnChildren(respoListView);
					if(respoResultList.size()>Count){
						final String customParams = getrespoInfoItemId(respoResultList,"ProductID");
						respo_ll_more.setVisibility(View.VISIBLE);
						respo_ll_more.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Commons.setJumpHashMap("", "", "SCENE_CUSTOM", customParams);
								// Product lists go through Commons.jumpWithParam with a title
								// extra instead of an explicit Intent.
								Commons.jumpWithParam(IndexActivity.this, ProductListActivity.class,"title", "相关商品");
							}
						});
					}
				}else{
					rl_gallery.setVisibility(View.VISIBLE);
					rl_list.setVisibility(View.GONE);
					final String customParams = getrespoInfoItemId(respoResultList,"ProductID");
					respoGallery.setFadingEdgeLength(0);
					respoGallery.setAdapter(new RespoAdapter(respoResultList,TypeAndStyle));
					respoImgBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Commons.setJumpHashMap("", "", "SCENE_CUSTOM", customParams);
							Commons.jumpWithParam(IndexActivity.this, ProductListActivity.class,"title", "相关商品");
						}
					});
				}
				
			}
			// The replacement entry holds what the item click listeners need ("respoData", "type")
			// and what GalleryBindPointListener needs ("pagepoint", "pageSize").
			HashMap<String,Object> respoDataMap = new HashMap<String, Object>();
			respoDataMap.put("respoData", respoResultList);
			respoDataMap.put("type", respoViewType);
			respoDataMap.put("pageSize", String.valueOf(respoResultList.size()));
			respoDataMap.put("pagepoint", respoPoint);
			viewDataInfo.put(position,respoDataMap);
		}
	}

	/**
	 * 获取respo模块里面的所有item  id
	 * @param infoList
	 * @param idKey
	 */
	private String getrespoInfoItemId(
			ArrayList<HashMap<String, Object>> infoList,String idKey) {
		// Each id is appended with a leading comma, and the first character is then dropped. For
		// example, ids 7 and 9 give ",7,9" and then "7,9". An empty list returns "". A null id
		// appears as the text "null" through string concatenation.
		String params = "";
		int length = infoList.size();
		if(length > 0){
			for(int i=0;i<length;i++){
				HashMap<String, Object> item = infoList.get(i);
				String itemId = (String) item.get(idKey);
				params += "," +itemId;
			}
			params = params.substring(1);
			return params;
		}
		return params;
	}

	/**
	 * 单幅图片的加载
	 */
	private void initImageView(int position) {
		// The single image comes from the module's ImageUrl, and its height follows the module's
		// Scale.
		View order_view = LayoutInflater.from(this).inflate(
				R.layout.index_image, null);
		rl_part1.addView(order_view, paramsForContents);
		TextView simple_image_title = (TextView) order_view
				.findViewById(R.id.index_simple_img_title);
		ImageView simpleImageView = (ImageView) order_view
				.findViewById(R.id.index_simple_image);
		HashMap<String, Object> simpleImageInfo = Constants.ModelInfo
				.get(position);
		
		order_view.setVisibility(View.GONE);
		String imgTitle = (String) simpleImageInfo.get("Title");
		String imgUrl = (String) simpleImageInfo.get("ImageUrl");
		String imgScale = (String) simpleImageInfo.get("Scale");
		// Scale is width over height. For example, with screen_width 720 and Scale "2.0", the
		// height is 360 and the width is 700. A missing or non-numeric Scale throws here.
		float scale = Float.valueOf(imgScale);
		int imgHeight = (int) (screen_width / scale);
		ViewGroup.LayoutParams lp = simpleImageView.getLayoutParams();
		lp.height = imgHeight;
		lp.width =screen_width-20;
		simpleImageView.setLayoutParams(lp);
		simpleImageView.setOnClickListener(new SimpleImageListener(position));
		// The loading image and maximum width are set right before display because fb is shared.
		fb.configLoadingImage(R.drawable.no_banner_img);
		fb.configBitmapMaxWidth(screen_width-20);
		fb.display(simpleImageView, imgUrl);
		simple_image_title.setText(imgTitle);
		order_view.setVisibility(View.VISIBLE);
	}

	/**
	 * The listener keeps only the module index and reads Target and CustomParams when the image is
	 * clicked.
	 */
	class SimpleImageListener implements View.OnClickListener {

		int index;
		String target = null;
		String targetParams = null;

		public SimpleImageListener(int i) {
			index = i;
		}

		@Override
		public void onClick(View v) {
			HashMap<String, Object> imageObj = Constants.ModelInfo.get(index);
			target = (String) imageObj.get("Target");
			targetParams = (String) imageObj.get("CustomParams");
			// For the three detail targets, the item is fetched first so the detail page has data.
			// Any other target jumps straight away.
			if ("TAR_DISCOUNT".equals(target)
					|| "TAR_PRODUCT".equals(target)
					|| "TAR_SHOP".equals(target)) {
				String func = "";
				if ("TAR_DISCOUNT".equals(target)) {
					func = "GetDiscountInfo";
				} else if ("TAR_PRODUCT".equals(target)) {
					func = "GetProductInfo";
				} else {
					func = "GetShopInfo";
				}
				final String f = func;
				// The dialog stays up until iHandler receives one of its three messages.
				pDialog = new ProgressDialog(IndexActivity.this);
				pDialog.show();
				new Thread() {
					@Override
					public void run() {
						try {
							ArrayList<HashMap<String, Object>> Temp = Commons
									.getDiscountInfo(f, "SCENE_CUSTOM",
											targetParams, "", "", 0, 1);
							if (Temp.size() > 0) {
								// CellInfo is set before message 1 is posted, so it is in place
								// when case 1 performs the jump.
								Constants.CellInfo = Temp.get(0);
								iHandler.obtainMessage(1).sendToTarget();
							} else {
								iHandler.obtainMessage(2).sendToTarget();
							}
						} catch (Exception e) {
							e.printStackTrace();
							iHandler.obtainMessage(3).sendToTarget();
						}
					}
				}.start();
			} else {
				Commons.jumpPageByTarget(IndexActivity.this, target,
						targetParams);
			}
		}

		/**
		 * The handler is created when the listener is constructed on the main thread, so it
		 * dismisses the dialog and jumps on the UI thread. Message 1 means the item was found, 2
		 * means the result was empty, and 3 means the fetch threw.
		 */
		Handler iHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (pDialog != null)
					pDialog.dismiss();
				switch (msg.what) {
				case 1:
					Commons.jumpPageByTarget(IndexActivity.this, target,
							targetParams);
					break;
				case 2:
					Toast.makeText(IndexActivity.this, "图片已过期", Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					Toast.makeText(IndexActivity.this, "貌似网络不给力哦",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		ProgressDialog pDialog;
	}

	/**
	 * banner图片的加载
	 * 
	 */
	private void initBannerView(int position) {
		// A banner is built only when its ItemInfo array has entries. An empty banner adds no
		// view, no viewDataInfo entry and no oldBannerPosition update.
		HashMap<String, Object> bannerMap = Constants.ModelInfo.get(position);
		String Title = (String) bannerMap.get("Title");
		String Scale = (String) bannerMap.get("Scale");
		banner_scale = Float.valueOf(Scale);// banner图片 比例
		// ItemInfo stays a JSONArray inside the module map. It is converted here and again by
		// BannerGalleryListener on every click.
		JSONArray jsonArray = (JSONArray) bannerMap.get("ItemInfo");
		ArrayList<HashMap<String, Object>> bannerImgInfoList = Commons
				.JsonArray2List(jsonArray);
		Log.d("OnLineNordeTix", "banner 长度：" + bannerImgInfoList.size());
		if (bannerImgInfoList.size() > 0) {
			View banner = LayoutInflater.from(this).inflate(
					R.layout.index_banner, null);
			rl_part1.addView(banner, paramsForContents);
			banner.setVisibility(View.GONE);
			TextView bannerTitle = (TextView) banner
					.findViewById(R.id.index_banner_title);
			TextView banner_top = (TextView) banner
					.findViewById(R.id.banner_text_top);
			TextView banner_bottom = (TextView) banner
					.findViewById(R.id.banner_text_bottom);
			bannerTitle.setText(Title);
			// For example, untitled banners at positions 0 and 1 both hide their title. An
			// untitled banner at 3 that follows one at 1 keeps its title view, with empty text.
			if ((Title == null || "".equals(Title))
					&& (position == 0 || position - 1 == oldBannerPosition)) {
				banner_top.setVisibility(View.GONE);
				bannerTitle.setVisibility(View.GONE);
			} else {
				RelativeLayout.LayoutParams banner_top_layout = (RelativeLayout.LayoutParams) banner_top.getLayoutParams();
				if(banner_top_layout!=null){
					banner_top_layout.width = screen_width;
					banner_top_layout.height = 10;
					banner_top.setLayoutParams(banner_top_layout);
					banner_top.setVisibility(View.VISIBLE);
				}
				
				bannerTitle.setText(Title);
			}
			// banner_top ends up hidden on every path, whatever the branch above did.
			banner_top.setVisibility(View.GONE);
			// A 10-pixel bottom spacer is shown under every banner except when the banner is the
			// last module on the page.
			if (position !=Constants.ModelInfo.size() - 1) {
				RelativeLayout.LayoutParams banner_bottom_layout = (RelativeLayout.LayoutParams) banner_bottom
						.getLayoutParams();
				if(banner_bottom_layout!=null){
					banner_bottom_layout.width = screen_width;
					banner_bottom_layout.height = 10;
					banner_bottom.setLayoutParams(banner_bottom_layout);
					banner_bottom.setVisibility(View.VISIBLE);
					
				} 
			}else {
				banner_bottom.setVisibility(View.GONE);
			}

			oldBannerPosition = position;
			//取到gallery 
			Gallery gallery = (Gallery) banner.findViewById(R.id.recommond_gallery);
			PageIndicatorView pagePoint = (PageIndicatorView) banner.findViewById(R.id.recommond_point);
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) gallery.getLayoutParams();
			int gwidth, gheight;
			// The gallery fills the screen width, and its height is derived from the ratio. For
			// example, 720 / 2.4 gives 300.
			if (screen_width > 0) {
				gwidth = screen_width;
				gheight = (int) (screen_width / banner_scale);
				lp.width = gwidth;
				lp.height = gheight;
				gallery.setLayoutParams(lp);
			}
			//设置点的数目
			if (bannerImgInfoList.size() > 1) {
				pagePoint.setTotalPage(bannerImgInfoList.size());// totalpage
			}
			// This entry lets GalleryBindPointListener map a gallery position back to a dot.
			HashMap<String,Object> bannerView = new HashMap<String, Object>();
			bannerView.put("gallery", gallery);
			bannerView.put("pagepoint", pagePoint);
			bannerView.put("pageSize", String.valueOf(bannerImgInfoList.size()));
			viewDataInfo.put(position, bannerView);
			
			pagePoint.setCurrentPage(0);// set current page
			gallery.setFadingEdgeLength(0);
			GalleryAdapter gAdapter = new GalleryAdapter(bannerImgInfoList);
			gallery.setAdapter(gAdapter);
			Log.d("OnLineNordeTix", "banner 总数：" + gAdapter.getCount());
			// With more than one image the count is Integer.MAX_VALUE, so starting in the middle
			// lets the user swipe both ways. For example, with 3 images the start index 1073741823
			// is divisible by 3 and shows the first image. With one image the count is 1 and the
			// selection is 0.
			gallery.setSelection(gAdapter.getCount() / 2);// 设置初始位置
			gallery.setVisibility(View.VISIBLE);
			banner.setVisibility(View.VISIBLE);
			gallery.setOnItemClickListener(new BannerGalleryListener(position));
			gallery.setOnItemSelectedListener(new GalleryBindPointListener(
					position));
		}
	}

	/**
	 * The adapter wraps the banner item list so the gallery appears endless.
	 */
	class GalleryAdapter extends BaseAdapter {
		int length = 0;
		ArrayList<HashMap<String, Object>> galleryResultList = new ArrayList<HashMap<String, Object>>();

		public GalleryAdapter(ArrayList<HashMap<String, Object>> gList) {
			this.galleryResultList = gList;
			length = gList.size();
		}

		@Override
		public int getCount() {
			// With 0 or 1 items the real count is returned, so a single image does not repeat.
			return length > 1 ? Integer.MAX_VALUE : length;
		}

		@Override
		public Object getItem(int position) {
			// A virtual position maps to a real item by modulo. For example, with 5 images,
			// position 12 maps to item 2.
			int i = position >= length ? position % length : position;
			return galleryResultList.get(i);
		}

		@Override
		public long getItemId(int position) {
			return position >= length ? position % length : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int i = position >= length ? position % length : position;
			// A new ImageView is built on every call, and convertView is not reused.
			ImageView iv = new ImageView(IndexActivity.this);
			String url = (String) galleryResultList.get(i).get("ImageUrl");
			fb.configLoadingImage(R.drawable.no_banner_img);
			fb.display(iv, url);
			// The height is recomputed from banner_scale at draw time, using the same formula as
			// the gallery's own height.
			int height = (int) (screen_width / banner_scale);
			iv.setLayoutParams(new Gallery.LayoutParams(screen_width, height));
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			return iv;
		}

	}



	/**
	 * 优惠 模块加载
	 * 
	 * @param discount
	 */
	private void initDiscountView(View discount) {
		// These fields are overwritten whenever a discount panel is built, so the tab switching in
		// onClick acts on the most recent panel.
		youhui_icon1 = (ImageView) discount.findViewById(R.id.youhui_btn_icon1);
		youhui_icon2 = (ImageView) discount.findViewById(R.id.youhui_btn_icon2);
		tl_all_youhui = (TableLayout) discount
				.findViewById(R.id.all_city_youhui_table);
		tl_category_youhui = (TableLayout) discount
				.findViewById(R.id.category_youhui_table);

		tl_all_youhui.setOnClickListener(this);
		tl_category_youhui.setOnClickListener(this);

		discount.findViewById(R.id.rl_all_youhui).setOnClickListener(this);
		discount.findViewById(R.id.rl_category_youhui).setOnClickListener(this);

		// The first argument is an area id and the second a type id, both passed through as
		// strings. The first eight entries set only a type and the last eight set only an area.
		discount.findViewById(R.id.shop_dazhe).setOnClickListener(
				new DisItemListener("", "1"));
		discount.findViewById(R.id.huazhuanghuli).setOnClickListener(
				new DisItemListener("", "2"));
		discount.findViewById(R.id.youhui_package).setOnClickListener(
				new DisItemListener("", "3"));
		discount.findViewById(R.id.children_family).setOnClickListener(
				new DisItemListener("", "4"));
		discount.findViewById(R.id.gold_watch).setOnClickListener(
				new DisItemListener("", "5"));
		discount.findViewById(R.id.phone_produce).setOnClickListener(
				new DisItemListener("", "6"));
		discount.findViewById(R.id.live_produce).setOnClickListener(
				new DisItemListener("", "7"));
		discount.findViewById(R.id.special_food).setOnClickListener(
				new DisItemListener("", "8"));
		discount.findViewById(R.id.jianshazui).setOnClickListener(
				new DisItemListener("62", ""));
		discount.findViewById(R.id.tongluowan).setOnClickListener(
				new DisItemListener("37", ""));
		discount.findViewById(R.id.zhonghuan).setOnClickListener(
				new DisItemListener("38", ""));
		discount.findViewById(R.id.wangjiao).setOnClickListener(
				new DisItemListener("63", ""));
		discount.findViewById(R.id.tunmen).setOnClickListener(
				new DisItemListener("95", ""));
		discount.findViewById(R.id.shangshui).setOnClickListener(
				new DisItemListener("104", ""));
		discount.findViewById(R.id.yuanlang).setOnClickListener(
				new DisItemListener("93", ""));
		discount.findViewById(R.id.shatian).setOnClickListener(
				new DisItemListener("97", ""));
	}

	class DisItemListener implements View.OnClickListener {
		String areaId = "";
		String typeId = "";

		public DisItemListener(String area, String type) {
			this.areaId = area;
			this.typeId = type;
		}

		@Override
		public void onClick(View v) {
			// Without a network only a toast is shown and no screen opens.
			if (!Commons.IsNetwork(IndexActivity.this)) {
				Toast.makeText(IndexActivity.this, "木有网络哦~", Toast.LENGTH_SHORT)
						.show();
			} else {
				Log.d("OnLineNordeTix", "商圈id：" + areaId + " 分类id：" + typeId);
				Intent intent = new Intent(IndexActivity.this,
						DiscountListActivity.class);
				// The filter scene carries the area and type ids with an empty custom parameter.
				Commons.setJumpHashMap(areaId, typeId, "SCENE_FILTER", "");
				startActivity(intent);
			}
		}
	}

	/**
	 * 附近模块加载
	 * 
	 * @param near
	 */
	private void initNearView(View near) {
		// Each label becomes the list screen's title. The number becomes the first jump parameter
		// of the location scene in startShopActivity.
		near.findViewById(R.id.shopping).setOnClickListener(
				new NearItemListener("附近-购物", 1));
		near.findViewById(R.id.food).setOnClickListener(
				new NearItemListener("附近-美食", 2));
		near.findViewById(R.id.hotel).setOnClickListener(
				new NearItemListener("附近-旅馆", 3));
		near.findViewById(R.id.scenery).setOnClickListener(
				new NearItemListener("附近-风景", 44));
		near.findViewById(R.id.exchange).setOnClickListener(
				new NearItemListener("附近-兑换", 60));

	}

	class NearItemListener implements View.OnClickListener {
		String title = "";
		int id;

		public NearItemListener(String Title, int nearId) {
			this.title = Title;
			this.id = nearId;
		}

		@Override
		public void onClick(View v) {
			startShopActivity(title, id);
		}
	}

	/**
	 * Besides the search box, this switches the discount panel's tabs: it shows one table, hides
	 * the other and swaps the two icon backgrounds.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.et_search:
			if (Commons.IsNetwork(IndexActivity.this)) {
				startActivity(new Intent(IndexActivity.this,
						SearchModelActivity.class));
			} else {
				Toast.makeText(IndexActivity.this, "好像木有网络哦~", Toast.LENGTH_SHORT)
						.show();
			}
			break;
		case R.id.rl_all_youhui:
			tl_all_youhui.setVisibility(View.VISIBLE);
			tl_category_youhui.setVisibility(View.GONE);
			youhui_icon1
					.setBackgroundResource(R.drawable.icon_youhui_btn_pressed);
			youhui_icon2
					.setBackgroundResource(R.drawable.icon_youhui_btn_normal);
			break;
		case R.id.rl_category_youhui:
			tl_all_youhui.setVisibility(View.GONE);
			tl_category_youhui.setVisibility(View.VISIBLE);
			youhui_icon1
					.setBackgroundResource(R.drawable.icon_youhui_btn_normal);
			youhui_icon2
					.setBackgroundResource(R.drawable.icon_youhui_btn_pressed);
			break;
		default:
			break;
		}
	}

	/**
	 * The location scene passes the id as text and the coordinates joined as "latitude,longitude".
	 */
	private void startShopActivity(String title, int id) {
		Log.d("OnLineNordeTix", "我的位置，经纬度数据："+Constants.Lantitude+","+Constants.Longtitude);
		Commons.setJumpHashMap("" + id, "", "SCENE_LOCATION",Constants.Lantitude+","+Constants.Longtitude);
		Commons.jumpWithParam(this, ShopListActivity.class, "title", title);
	}

	/**
	 * Only the first back press (repeat count 0) calls ExitApplication, and the key event still
	 * goes on to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			Log.d("OnLineNordeTix", "在index activity中退出");
			Commons.ExitApplication(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Both banner galleries and recommendation galleries use this listener, keyed by module
	 * position in viewDataInfo.
	 */
	class GalleryBindPointListener implements AdapterView.OnItemSelectedListener {

		int index = 0;

		public GalleryBindPointListener(int i) {
			index = i;
		}

		@Override
		public void onItemSelected(AdapterView<?> parent, View view,
				int position, long id) {
			// The entry is read at selection time. For a recommendation gallery, setRespoData has
			// replaced it by then, so it holds pagepoint and pageSize.
			PageIndicatorView pagePoint = (PageIndicatorView) viewDataInfo.get(index).get("pagepoint");
			String size = (String) viewDataInfo.get(index).get("pageSize");
			if(size==null) size="0";
			int pageSize = Integer.valueOf(size);
			// For example, with pageSize 3, gallery position 7 lights dot 1.
			pagePoint
					.setCurrentPage(position >= pageSize ? position
							% pageSize : position);
		}
		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	}

	class BannerGalleryListener implements AdapterView.OnItemClickListener {

		int index = 0;

		public BannerGalleryListener(int i) {
			index = i;
		}


		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
			Log.d("OnLineNordeTix", "banner被点击，开始跳转---");
			// The banner's ItemInfo is converted again on each click so the index below matches
			// what GalleryAdapter showed.
			JSONArray jsonArray =  (JSONArray) Constants.ModelInfo.get(index).get("ItemInfo");
			ArrayList<HashMap<String, Object>> bannerImgInfoList = Commons.JsonArray2List(jsonArray);
			// The same modulo mapping as GalleryAdapter turns the virtual position into a real
			// item.
			HashMap<String, Object> itemObject = bannerImgInfoList
					.get(position >= bannerImgInfoList.size() ? position
							% bannerImgInfoList.size() : position);
			target = (String) itemObject.get("Target");
			targetParams = (String) itemObject.get("CustomParams");
			Log.d("OnLineNordeTix","图片单元信息：" + itemObject.toString());

			// This follows the same flow as SimpleImageListener: the three detail targets fetch
			// one item before jumping, and other targets jump directly.
			if ("TAR_DISCOUNT".equals(target)
					|| "TAR_PRODUCT".equals(target)
					|| "TAR_SHOP".equals(target)) {
				String func = "";
				if ("TAR_DISCOUNT".equals(target)) {
					func = "GetDiscountInfo";
				} else if ("TAR_PRODUCT".equals(target)) {
					func = "GetProductInfo";
				} else {
					func = "GetShopInfo";
				}
				final String f = func;
				pDialog = new ProgressDialog(IndexActivity.this);
				pDialog.show();
				new Thread() {
					@Override
					public void run() {
						try {
							ArrayList<HashMap<String, Object>> Temp = Commons
									.getDiscountInfo(f, "SCENE_CUSTOM",
											targetParams, "", "", 0, 1);
							if (Temp.size() > 0) {
								Constants.CellInfo = Temp.get(0);
								iHandler.obtainMessage(1).sendToTarget();
							} else {
								iHandler.obtainMessage(2).sendToTarget();
							}
						} catch (Exception e) {
							e.printStackTrace();
							iHandler.obtainMessage(3).sendToTarget();
						}
					}
				}.start();
			} else {
				Commons.jumpPageByTarget(IndexActivity.this, target,
						targetParams);
			}
		}

		/**
		 * The handler is created on the main thread with this listener. Message 1 jumps, 2 reports
		 * an empty result, and 3 reports a fetch exception; each one dismisses the dialog first.
		 */
		Handler iHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (pDialog != null)
					pDialog.dismiss();

				switch (msg.what) {
				case 1:
					Commons.jumpPageByTarget(IndexActivity.this, target,
							targetParams);
					break;
				case 2:
					Toast.makeText(IndexActivity.this, "图片已过期", Toast.LENGTH_SHORT)
							.show();
					break;
				case 3:
					Toast.makeText(IndexActivity.this, "貌似网络不给力哦",
							Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		ProgressDialog pDialog;
		View view;
		String target = null;
		String targetParams = null;
	}

	/**
	 * AlignLeftGallery reports only a position, which is used directly because RespoAdapter counts
	 * real items without wrapping.
	 */
	class RespoGalleryListener implements AlignLeftGallery.IOnItemClickListener {

		int index;

		public RespoGalleryListener(int i) {
			Log.d("OnLineNordeTix", "单机监听：position:" + i);
			index = i;
		}

		@Override
		public void onItemClick(int position) {
			Log.d("OnLineNordeTix", "被点击，开始跳转---");
			Log.d("OnLineNordeTix", " respo模块中的gallery 或者list item被点击");
			HashMap<String, Object> respoInfo = viewDataInfo.get(index);
			ArrayList<HashMap<String, Object>> allItemInfoList = (ArrayList<HashMap<String, Object>>) respoInfo
					.get("respoData");
			String respoType = (String) respoInfo.get("type");
			HashMap<String, Object> itemInfo = allItemInfoList.get(position);
			// The clicked item is stored in CellInfo before the jump, and the detail screen is
			// chosen by module type, with products as the fallback.
			Constants.CellInfo = itemInfo;
			if ("ShopRespo".equals(respoType)) {
				Commons.jump(IndexActivity.this, ShopDetailActivity.class);
			} else if ("DiscountRespo".equals(respoType)) {
				Commons.jump(IndexActivity.this, DiscountDetailActivity.class);
			} else {
				Commons.jump(IndexActivity.this, ProductDetailActivity.class);
			}
		}

	}

	/**
	 * Rows are built for both the list and gallery styles of a recommendation block, with type and
	 * style taken from the initRespoView entry.
	 */
	public class RespoAdapter extends BaseAdapter {
		ArrayList<HashMap<String, Object>> respoResultList = new ArrayList<HashMap<String, Object>>();
		String respoType = "";
		String respoStyle = "";

		public RespoAdapter(ArrayList<HashMap<String, Object>> respoList,
				HashMap<String, Object> typeAndstyle) {
			super();
			this.respoResultList = respoList;
			this.respoType = (String) typeAndstyle.get("viewType");
			this.respoStyle = (String) typeAndstyle.get("viewStyle");
		}

		@Override
		public int getCount() {
			return respoResultList.size();
		}

		@Override
		public Object getItem(int position) {
			return respoResultList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// List style always uses the list-item layout. Gallery style shows an image cell for
			// products and the list-item layout for other types.
			if ("RESPO_LIST".equals(respoStyle)) {
				view = LayoutInflater.from(IndexActivity.this).inflate(
						R.layout.discount_list_item, null);
				setViewData(view, position);
			} else {
				if ("ProductRespo".equals(respoType)) {
					view = LayoutInflater.from(IndexActivity.this).inflate(
							R.layout.detailgalleryitem, null);
					ImageView iv  = (ImageView) view.findViewById(R.id.gallery_item_image);
					String imgUrl = (String) respoResultList.get(position).get("SmallImageUrl");
					// The placeholder is set for fb right before display because it is shared with
					// the banner and image modules.
					fb.configLoadingImage(R.drawable.no_img);
					fb.display(iv, imgUrl);
				} else {
					view = LayoutInflater.from(IndexActivity.this).inflate(
							R.layout.discount_list_item, null);
					setViewData(view, position);
				}
			}
			return view;
		}

		/**
		 * 给item加载数据
		 * 
		 * @param convertView
		 * @param position
		 */
		private void setViewData(View convertView, int position) {
			// The module type is mapped to the type name ListItemView expects, with products as
			// the fallback.
			String type = "";
			if ("DiscountRespo".equals(respoType)) {
				type = "TYPE_DISCOUNT";
			} else if ("ShopRespo".equals(respoType)) {
				type = "TYPE_SHOP";
			} else {
				type = "TYPE_PRODUCT";
			}
			HashMap<String, Object> respoHashMap = respoResultList.get(position);
			ListItemView lv = new ListItemView(fb);
			lv.setListItemView(IndexActivity.this, convertView, respoHashMap, type);
		}
	}


	/**
	 * This is the list-style counterpart of RespoGalleryListener, reading the same viewDataInfo
	 * keys.
	 */
	class RespoListListener implements AdapterView.OnItemClickListener {
		int index;

		public RespoListListener(int i) {
			Log.d("OnLineNordeTix", "单机监听：position:" + i);
			index = i;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			Log.d("OnLineNordeTix", "被点击，开始跳转---");
			Log.d("OnLineNordeTix", " respo模块中的gallery 或者list item被点击");
			HashMap<String, Object> respoInfo = viewDataInfo.get(index);
			ArrayList<HashMap<String, Object>> allItemInfoList = (ArrayList<HashMap<String, Object>>) respoInfo
					.get("respoData");
			String respoType = (String) respoInfo.get("type");
			HashMap<String, Object> itemInfo = allItemInfoList.get(position);
			Constants.CellInfo = itemInfo;
			if ("ShopRespo".equals(respoType)) {
				Commons.jump(IndexActivity.this, ShopDetailActivity.class);
			} else if ("DiscountRespo".equals(respoType)) {
				Commons.jump(IndexActivity.this, DiscountDetailActivity.class);
			} else {
				Commons.jump(IndexActivity.this, ProductDetailActivity.class);
			}
		}
	}
	/**
	 * The handler is created as a field on the main thread, so every case runs on the UI thread.
	 */
	private Handler handler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// Case 1 rebuilds the whole page. initView clears rl_part1 and raises layoutNo, so
				// recommendation replies still pending from the cached layout are dropped.
				if (Constants.ModelInfo.size() > 0) {
					initView();
					initStatical();
				} 
				break;
			case 2:// 貌似网络不给力哦
				Toast.makeText(IndexActivity.this, "貌似网络不给力哦",
						Toast.LENGTH_SHORT).show();
				break;
			case 3://respo数据的填充
				ArrayList<HashMap<String, Object>> respoResultList = new ArrayList<HashMap<String,Object>>();
				respoResultList = (ArrayList<HashMap<String, Object>>) msg.obj;
				// Only replies fetched for the current layout fill their block; the position in
				// arg1 selects the viewDataInfo entry.
				if (msg.arg2 == layoutNo)
					setRespoData(respoResultList,msg.arg1);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};




}
