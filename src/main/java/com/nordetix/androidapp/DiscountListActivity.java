/*
 * Shows a server-fed, paged list of discounts, narrowed by an area ID and a type ID, and opens a
 * tapped row in a detail screen. initData() resets paging, bumps the load number and starts a
 * thread running getInstanceData(). That method fetches the next page, appends it to a copy of the
 * rows so far, and posts the list to the handler, tagged with the load number. The handler drops
 * replies from an older load, swaps the rows into the adapter's list and calls setData(). Reaching
 * the footer fetches the next page, and picking a popup menu item changes one ID and restarts from
 * page one.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.view.QuickReturnListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalBitmap;

/**
 * 
 * 优惠列表
 * 
 */
@SuppressLint("NewApi")
public class DiscountListActivity extends Activity implements OnClickListener {

	/**
	 * Full-screen spinner that initData() shows while the first page of a selection loads; the
	 * handler hides it for any message of the current load.
	 */
	private ProgressBar progress;
	private QuickReturnListView lv_list;
	private LinearLayout ll_selector;// 选择商圈和分类
	private RelativeLayout rl_allarea, rl_allcategory;
	private TextView tv_area, tv_category;
	private DiscountAdapter adapter;

	/**
	 * Both item groups live in one popup; onClick makes one visible and the other invisible before
	 * opening it.
	 */
	private LinearLayout ll_menu_area, ll_menu_category;// 菜单项容器
	// 菜单项
	private RelativeLayout rl_jsz, rl_ss, rl_tlw, rl_st, rl_yl, rl_tm, rl_wj,
			rl_zh;
	private TextView tv_jsz_num, tv_ss_num, tv_tlw_num, tv_st_num, tv_yl_num,
			tv_tm_num, tv_wj_num, tv_zh_num;// 菜单项中的数量
	private RelativeLayout rl_fsbb, rl_hzhl, rl_scdz, rl_myjj, rl_shyp, rl_sjsm,
			rl_tsms, rl_zbsb;
	private TextView tv_fsbb_num, tv_hzhl_num, tv_scdz_num, tv_myjj_num,
			tv_shyp_num, tv_sjsm_num, tv_tsms_num, tv_zbsb_num;
	private String strArea = "所有商圈";
	private String strCategory = "所有分类";
	/**
	 * Area and type filters sent with every request. They are set from the launch extras, then
	 * replaced by menu picks; "no_category" is turned into an empty area ID.
	 */
	private String AreaID = "";
	private String TypeID = "";
	private PopupWindow disMenu;
	private View menuView;
	/**
	 * Taken from the launch extras and passed to the request unchanged.
	 */
	private String Scene = "";
	private String Params = "";

	/**
	 * Footer widgets: a spinner while a next page is requested, and a text once a page has come
	 * back empty.
	 */
	private ProgressBar foot_progress;
	private TextView foot_tv;

	/**
	 * index is the offset of the next page and equals the number of rows held after each reply;
	 * count is the page size, reset to 20 by initData().
	 */
	private int index, count = 20;
	/**
	 * Tracks whether the popup is meant to be open, so that menuDisplay() toggles between showing
	 * and dismissing it.
	 */
	private boolean isMenuShow = false;

	/**
	 * Backing list of the adapter. The handler refills it on the UI thread and initData() replaces
	 * it.
	 */
	private ArrayList<HashMap<String, Object>> discountInfo = new ArrayList<HashMap<String, Object>>();
	/**
	 * Set when a request returns no rows; the scroll listener then shows the footer text instead
	 * of requesting more.
	 */
	private boolean isAllLoad = false;
	/**
	 * Keeps the scroll listener from being attached more than once, on the first delivery of rows.
	 */
	private boolean isAlreadySetListAttr = false;
	// 正在加载下一页；筛选条件每变一次 loadNo 加一，旧请求的结果不再显示
	private boolean isLoading = false;
	private int loadNo = 0;

	/**
	 * Runs on the UI thread and hides the full-screen spinner for every message of the current
	 * filter (arg1), dropping those of an earlier one. Message 1 carries the rows to show.
	 * Message 3 means no rows exist for the current filter.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			// Example: after two filter changes loadNo is 3, so a late reply tagged 2 is dropped
			// here and leaves the spinner and isLoading as they are.
			if (msg.arg1 != loadNo)
				return;
			progress.setVisibility(View.GONE);
			isLoading = false;
			switch (msg.what) {
			case 1:
				discountInfo.clear();
				// msg.obj is the complete list built on the worker thread, so the adapter gets the
				// previous rows plus the new page in one swap.
				discountInfo.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				setData();
				break;
			case 3:
				Toast.makeText(DiscountListActivity.this, "没有更多优惠啦", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.discount_list);

		// initView() must come first, because it finds the views initData() touches and reads the
		// area and type IDs that the request uses.
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		/** 友盟统计 */
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		/** 友盟统计 */
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * 初始化界面元素
	 */
	private void initView() {
		ll_selector = (LinearLayout) findViewById(R.id.dl_selector);
		rl_allarea = (RelativeLayout) findViewById(R.id.dl_selector_allarea);
		rl_allcategory = (RelativeLayout) findViewById(R.id.dl_selector_allcategory);
		tv_area = (TextView) findViewById(R.id.tv_allarea);
		tv_category = (TextView) findViewById(R.id.tv_allcategory);
		progress = (ProgressBar) findViewById(R.id.dl_progress);
		lv_list = (QuickReturnListView) findViewById(R.id.dl_lv);
		// 设置ListView底部的加载进度及加载完成提示
		View foot_view = LayoutInflater.from(this).inflate(
				R.layout.discount_list_foot, null);
		foot_progress = (ProgressBar) foot_view
				.findViewById(R.id.discount_list_foot_pb);
		foot_progress.setVisibility(View.GONE);
		foot_tv = (TextView) foot_view
				.findViewById(R.id.discount_list_foot_no_more);
		foot_tv.setVisibility(View.GONE);
		// The footer is not selectable and is added before the adapter is set below. It becomes
		// the list's last position, which the scroll listener checks for.
		lv_list.addFooterView(foot_view, null, false);
		// The popup content is inflated once and reused by every PopupWindow that menuDisplay()
		// creates.
		menuView = LayoutInflater.from(this).inflate(
				R.layout.discount_popupwindow, null);
		initMenuView();

		findViewById(R.id.dl_back).setOnClickListener(this);
		findViewById(R.id.dl).setOnClickListener(this);
		rl_allarea.setOnClickListener(this);
		rl_allcategory.setOnClickListener(this);
		// If a lookup throws, the fields not yet assigned keep their earlier values and the error
		// is only printed.
		try {
			AreaID = Constants.Extras.get("areaID");
			TypeID = Constants.Extras.get("typeID");
			Scene = Constants.Extras.get("scene");
			Params = Constants.Extras.get("params");
		} catch (Exception e) {
			e.printStackTrace();
		}
		// "no_category" hides the area and category bar and sends an empty area ID.
		if ("no_category".equals(AreaID)) {

			AreaID = "";
			ll_selector.setVisibility(View.GONE);
		} else {
			ll_selector.setVisibility(View.VISIBLE);
			Log.d("OnLineNordeTix", "列表中的商圈id：" + AreaID + " 分类id:" + TypeID);
			// These header labels come from Commons lookups; later menu picks set the labels
			// through setMenuText() instead.
			strCategory = Commons.getDiscountNameByCategory(TypeID);
			strArea = Commons.getDiscountNameByArea(AreaID);
			tv_area.setText(strArea);
			tv_category.setText(strCategory);
		}

		lv_list.setOnItemClickListener(new ListItemClickListener());
		adapter = new DiscountAdapter();
		lv_list.setAdapter(adapter);
	}

	/**
	 * 初始化菜单项
	 */
	private void initMenuView() {
		ll_menu_area = (LinearLayout) menuView
				.findViewById(R.id.dl_allarea_menu);
		ll_menu_category = (LinearLayout) menuView
				.findViewById(R.id.dl_allcategory_menu);
		rl_jsz = (RelativeLayout) menuView
				.findViewById(R.id.dl_allarea_menu_jsz);
		rl_ss = (RelativeLayout) menuView.findViewById(R.id.dl_allarea_menu_ss);
		rl_tlw = (RelativeLayout) menuView
				.findViewById(R.id.dl_allarea_menu_tlw);
		rl_st = (RelativeLayout) menuView.findViewById(R.id.dl_allarea_menu_st);
		rl_yl = (RelativeLayout) menuView.findViewById(R.id.dl_allarea_menu_yl);
		rl_tm = (RelativeLayout) menuView.findViewById(R.id.dl_allarea_menu_tm);
		rl_wj = (RelativeLayout) menuView.findViewById(R.id.dl_allarea_menu_wj);
		rl_zh = (RelativeLayout) menuView.findViewById(R.id.dl_allarea_menu_zh);

		// All area and category items share one listener class, which tells them apart by view id.
		rl_jsz.setOnClickListener(new MenuItemClickListener());
		rl_ss.setOnClickListener(new MenuItemClickListener());
		rl_tlw.setOnClickListener(new MenuItemClickListener());
		rl_st.setOnClickListener(new MenuItemClickListener());
		rl_yl.setOnClickListener(new MenuItemClickListener());
		rl_tm.setOnClickListener(new MenuItemClickListener());
		rl_wj.setOnClickListener(new MenuItemClickListener());
		rl_zh.setOnClickListener(new MenuItemClickListener());

		tv_jsz_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_jsz);
		tv_ss_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_ss);
		tv_tlw_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_tlw);
		tv_st_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_st);
		tv_yl_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_yl);
		tv_tm_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_tm);
		tv_wj_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_wj);
		tv_zh_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_zh);

		rl_fsbb = (RelativeLayout) menuView
				.findViewById(R.id.dl_allcategory_menu_fsbb);
		rl_hzhl = (RelativeLayout) menuView
				.findViewById(R.id.dl_allcategory_menu_hzhl);
		rl_scdz = (RelativeLayout) menuView
				.findViewById(R.id.dl_allcategory_menu_scdz);
		rl_myjj = (RelativeLayout) menuView
				.findViewById(R.id.dl_allcategory_menu_myjj);
		rl_shyp = (RelativeLayout) menuView
				.findViewById(R.id.dl_allcategory_menu_shyp);
		rl_sjsm = (RelativeLayout) menuView
				.findViewById(R.id.dl_allcategory_menu_sjsm);
		rl_tsms = (RelativeLayout) menuView
				.findViewById(R.id.dl_allcategory_menu_tsms);
		rl_zbsb = (RelativeLayout) menuView
				.findViewById(R.id.dl_allcategory_menu_zbsb);

		rl_fsbb.setOnClickListener(new MenuItemClickListener());
		rl_hzhl.setOnClickListener(new MenuItemClickListener());
		rl_scdz.setOnClickListener(new MenuItemClickListener());
		rl_shyp.setOnClickListener(new MenuItemClickListener());
		rl_sjsm.setOnClickListener(new MenuItemClickListener());
		rl_tsms.setOnClickListener(new MenuItemClickListener());
		rl_myjj.setOnClickListener(new MenuItemClickListener());
		rl_zbsb.setOnClickListener(new MenuItemClickListener());

		tv_fsbb_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_fsbb);
		tv_hzhl_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_hzhl);
		tv_scdz_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_scdz);
		tv_myjj_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_myjj);
		tv_shyp_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_shyp);
		tv_sjsm_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_sjsm);
		tv_tsms_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_tsms);
		tv_zbsb_num = (TextView) menuView.findViewById(R.id.dl_menu_tv_fsbb);
	}

	/**
	 * 启动线程请求优惠信息
	 */
	private void initData() {
		progress.setVisibility(View.VISIBLE);
		// The list stays hidden until the handler delivers rows for this selection. If there are
		// none, only a toast appears and the list remains hidden.
		lv_list.setVisibility(View.GONE);
		// A new list object is assigned rather than the old one being cleared. Until the first
		// page of the new selection arrives, the list view stays hidden.
		discountInfo = new ArrayList<HashMap<String, Object>>();
		// Bumping loadNo makes any reply still in flight from the previous selection stale, both
		// here and in the handler.
		loadNo++;
		// Paging restarts at offset 0.
		index = 0;
		count = 20;
		// The request runs off the UI thread, and results come back only through the handler.
		new Thread() {
			public void run() {
				getInstanceData();
			}
		}.start();
	}

	/**
	 * 从服务器获取优惠信息
	 */
	private void getInstanceData() {
		// The load number is captured before the blocking request, so the check after it can tell
		// whether the selection changed in the meantime.
		int no = loadNo;
		Log.d("OnLineNordeTix", "请求参数：场景：" + Scene + " 参数：" + Params + " areaID+"
				+ AreaID + " TypeID:" + TypeID);
		// Asks for count rows starting at offset index under the current scene, params, area and
		// type.
		ArrayList<HashMap<String, Object>> page = Commons.getDiscountInfo(
				"GetDiscountInfo", Scene, Params, AreaID, TypeID, index, count);
		int length = page.size();
		// A reply to an earlier filter changes nothing; the handler drops one that comes late.
		if (no != loadNo)
			return;
		// The rows so far and this page go into a local list, which the handler puts into the
		// adapter's list on the UI thread.
		ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>(discountInfo);
		if (length > 0) {
			isAllLoad = false;
			for (int i = 0; i < length; i++) {
				// Pages are appended, never replaced, so the list only grows until initData()
				// swaps in a fresh list.
				rows.add(page.get(i));
			}
		} else {
			// An empty page marks the end. isAllLoad stays set until a later non-empty page clears
			// it.
			isAllLoad = true;
		}
		// Example: 20 rows held and a page of 15 gives index 35, so the next request starts at 35.
		// A later empty page keeps index at 35 and resends message 1 with the same rows.
		index = rows.size();
		// index is 0 only when the selection has no rows at all, which yields message 3 instead of
		// an empty list.
		if (index > 0) {
			handler.obtainMessage(1, no, 0, rows).sendToTarget();
		} else
			handler.obtainMessage(3, no, 0).sendToTarget();
	}

	/**
	 * 设置数据
	 */
	private void setData() {
		lv_list.setVisibility(View.VISIBLE);
		progress.setVisibility(View.GONE);
		adapter.notifyDataSetChanged();

		ViewTreeObserver vto = lv_list.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				lv_list.computeScrollY();// 测量ListView的高度
			}
		});
		// The scroll listener is attached only once the first rows exist, so paging cannot start
		// before then.
		if (!isAlreadySetListAttr) {
			lv_list.setOnScrollListener(new scrollListener());
			isAlreadySetListAttr = true;
		}

		Log.d("OnLineNordeTix", "listview getmeasureHeight finished");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dl_selector_allarea:
			// Only the tapped menu's group is made visible before the shared popup opens.
			ll_menu_area.setVisibility(View.VISIBLE);
			ll_menu_category.setVisibility(View.INVISIBLE);
			menuDisplay();
			break;
		case R.id.dl_selector_allcategory:
			ll_menu_area.setVisibility(View.INVISIBLE);
			ll_menu_category.setVisibility(View.VISIBLE);
			menuDisplay();
			break;
		case R.id.dl_back:
			finish();
			break;

		default:
			break;
		}
	}

	/**
	 * 设置分类和商圈菜单头的文本显示
	 */
	private void setMenuText() {
		String area, category;
		// Maps the current area ID back to its label, using the same IDs MenuItemClickListener
		// assigns. Any other value, including empty, shows the all-areas label.
		if ("62".equals(AreaID))
			area = "尖沙咀";
		else if ("37".equals(AreaID))
			area = "铜锣湾";
		else if ("104".equals(AreaID))
			area = "上水";
		else if ("93".equals(AreaID))
			area = "元朗";
		else if ("38".equals(AreaID))
			area = "中环";
		else if ("95".equals(AreaID))
			area = "屯门";
		else if ("97".equals(AreaID))
			area = "沙田";
		else if ("63".equals(AreaID))
			area = "旺角";
		else
			area = "所有商圈";

		// Same mapping for the type ID. Any unmatched value, including empty, shows the
		// all-categories label.
		if ("1".equals(TypeID))
			category = "商场打折";
		else if ("2".equals(TypeID))
			category = "化妆护理";
		else if ("3".equals(TypeID))
			category = "服饰包包";
		else if ("4".equals(TypeID))
			category = "母婴家居";
		else if ("5".equals(TypeID))
			category = "珠宝手表";
		else if ("6".equals(TypeID))
			category = "手机数码";
		else if ("7".equals(TypeID))
			category = "生活用品";
		else if ("8".equals(TypeID))
			category = "特色美食";
		else if ("9".equals(TypeID))
			category = "休闲娱乐";
		else
			category = "所有分类";

		tv_area.setText(area);
		tv_category.setText(category);
	}

	/**
	 * 分类菜单弹出和收回
	 */
	private void menuDisplay() {
		// A new PopupWindow is created each time the menu opens; closing only dismisses it.
		if (!isMenuShow) {
			isMenuShow = true;
			disMenu = new PopupWindow(menuView, LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT);
			disMenu.showAtLocation((View) findViewById(R.id.dl), Gravity.TOP, 0, 0);
			disMenu.setFocusable(true);
			disMenu.setBackgroundDrawable(new BitmapDrawable());
			disMenu.setOutsideTouchable(true);

			// Clicks on the popup's root view go to the item listener. Unless its id matches an
			// item, they land in the default branch, which only closes the menu.
			menuView.setOnClickListener(new MenuItemClickListener());
		} else {
			isMenuShow = false;
			// disMenu can be null here after the back key has cleared it.
			if (disMenu != null)
				disMenu.dismiss();
		}
	}

	/**
	 * 点击列表时触发，跳转到优惠详情界面
	 * 
	 */
	class ListItemClickListener implements OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// The chosen row's map is handed to the detail screen through a static field rather
			// than through the Intent. position is used as an index into discountInfo, so a tap on
			// the footer is ignored.
			if (position >= discountInfo.size())
				return;
			Constants.CellInfo = discountInfo.get(position);
			Commons.jump(DiscountListActivity.this,
					DiscountDetailActivity.class);
		}
	}

	/**
	 * 列表ListView的滚动触发事件，当滚动到最后一项时，请求下一页数据
	 */
	class scrollListener implements OnScrollListener {

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == SCROLL_STATE_IDLE) {
				System.out.println(view.getLastVisiblePosition() + "==="
						+ view.getCount());
				// This fires only when scrolling stops and the last visible position is the final
				// row. getCount() includes the footer view, so the footer must be on screen.
				// Further stops there before the page arrives start no request of their own.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (isAllLoad) {
						foot_progress.setVisibility(View.GONE);
						foot_tv.setVisibility(View.VISIBLE);
					} else if (!isLoading) {
						isLoading = true;
						foot_progress.setVisibility(View.VISIBLE);
						foot_tv.setVisibility(View.GONE);
						new Thread() {
							public void run() {
								// Continues from offset index, which the last reply set to the
								// number of rows held.
								getInstanceData();
							}
						}.start();
					}
				}
			}
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

	}

	/**
	 * 分类和商圈菜单内的项点击触发事件
	 * 
	 */
	class MenuItemClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Each item sets one filter and keeps the other, so a chosen area and type apply
			// together.
			switch (v.getId()) {
			case R.id.dl_allarea_menu_jsz:
				AreaID = "62";
				break;
			case R.id.dl_allarea_menu_tlw:
				AreaID = "37";
				break;
			case R.id.dl_allarea_menu_zh:
				AreaID = "38";
				break;
			case R.id.dl_allarea_menu_wj:
				AreaID = "63";
				break;
			case R.id.dl_allarea_menu_tm:
				AreaID = "95";
				break;
			case R.id.dl_allarea_menu_ss:
				AreaID = "104";
				break;
			case R.id.dl_allarea_menu_yl:
				AreaID = "93";
				break;
			case R.id.dl_allarea_menu_st:
				AreaID = "97";
				break;
			case R.id.dl_allcategory_menu_fsbb:
				TypeID = "3";
				break;
			case R.id.dl_allcategory_menu_hzhl:
				TypeID = "2";
				break;
			case R.id.dl_allcategory_menu_scdz:
				TypeID = "1";
				break;
			case R.id.dl_allcategory_menu_shyp:
				TypeID = "7";
				break;
			case R.id.dl_allcategory_menu_sjsm:
				TypeID = "6";
				break;
			case R.id.dl_allcategory_menu_tsms:
				TypeID = "8";
				break;
			case R.id.dl_allcategory_menu_myjj:
				TypeID = "4";
				break;
			case R.id.dl_allcategory_menu_zbsb:
				TypeID = "5";
				break;

			// A click from any view that is not an item closes the menu without reloading.
			default:
				if (disMenu != null)
					disMenu.dismiss();
				isMenuShow = false;
				return;
			}
			// Updates the header, starts a fresh first-page load for the new filters, then closes
			// the menu.
			setMenuText();
			initData();
			isMenuShow = false;
			if (disMenu != null)
				disMenu.dismiss();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes an open menu, else it finishes the activity; other keys take their usual
		// course. Returning false leaves the event unconsumed.
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return super.onKeyDown(keyCode, event);
		if (disMenu != null && disMenu.isShowing()) {
			disMenu.dismiss();
			// Nulling disMenu makes the next menuDisplay() call create a new window; isMenuShow is
			// reset so that call opens rather than closes.
			disMenu = null;
			isMenuShow = false;
		} else
			finish();
		return false;
	}

	/**
	 * 优惠ListView的Adapter
	 */
	class DiscountAdapter extends BaseAdapter {

		FinalBitmap fb;

		/**
		 * One FinalBitmap loader per adapter, configured with a disk cache directory and a loading
		 * image shown until each photo arrives.
		 */
		public DiscountAdapter() {
			fb = FinalBitmap.create(DiscountListActivity.this);
			fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
			fb.configLoadingImage(R.drawable.no_img);

		}

		@Override
		public int getCount() {
			// Counts only the rows in discountInfo; the footer belongs to the list view and is not
			// part of this count.
			return discountInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return discountInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The position doubles as the row id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each call inflates a new row view; the passed convertView is not reused.
			convertView = LayoutInflater.from(DiscountListActivity.this)
					.inflate(R.layout.discount_list_item, null);

			ImageView iv = (ImageView) convertView
					.findViewById(R.id.rli_iv_photo);
			TextView tv_name = (TextView) convertView
					.findViewById(R.id.rec_list_business_name);
			TextView tv_name_des = (TextView) convertView
					.findViewById(R.id.rec_list_fav_name);
			TextView tv_dis_time = (TextView) convertView
					.findViewById(R.id.rec_list_fav_endtime);

			// Each row map is read by key and its values cast to String. ExpireDate goes through
			// Commons.timestampToDate before display.
			HashMap<String, Object> disMap = discountInfo.get(position);

			String url = (String) disMap.get("SmallImageUrl");
			String name = (String) disMap.get("DiscountName");
			String merName = (String) disMap.get("MerchantName");
			String date = (String) disMap.get("ExpireDate");

			fb.display(iv, url);
			tv_name.setText(merName);
			tv_name_des.setText(name);
			tv_dis_time
					.setText("截止时间至：" + Commons.timestampToDate(date));
			return convertView;
		}

	}

}
