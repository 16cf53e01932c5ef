/*
 * Lists products for the scene and params taken from Constants.Extras, loading them in pages of 20
 * into a QuickReturnListView. A worker thread runs getProductData, which posts each page to the
 * handler; on the main thread the handler appends the page, moves index to the new list size and
 * refreshes the adapter. After the first non-empty page a scroll listener is attached. It starts
 * the next load when scrolling stops with the footer visible, unless every product is already
 * loaded or a load is running. Tapping a product stores its map in Constants.CellInfo and opens
 * ProductDetailActivity.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.view.QuickReturnListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

public class ProductListActivity extends FinalActivity implements
		View.OnClickListener {
	/**
	 * Looked up in initView, not injected, because it needs the QuickReturnListView cast.
	 */
	private QuickReturnListView lv_list;

	@ViewInject(id = R.id.pl_progress)
	ProgressBar progress;
	@ViewInject(id = R.id.pl_title_text)
	TextView title_text;

	private ArrayList<HashMap<String, Object>> productInfo = new ArrayList<HashMap<String, Object>>();
	/**
	 * Read from Constants.Extras in initView and sent with every page request.
	 */
	private String scene = "";
	private String params = "";

	/**
	 * Set when a request returns zero rows; the footer then shows the no-more text instead of
	 * loading.
	 */
	private boolean isAllLoad = false;
	/** Set on the main thread when a page load starts and cleared by the handler, so one load runs at a time. */
	private boolean isLoading = false;
	/**
	 * Attaches the scroll listener only once, after the first non-empty page, so no bottom-of-list
	 * load can start before data exists.
	 */
	private boolean isAlreadySetListAttr = false;
	/**
	 * Offset of the next page and page size; after a first page of 20 rows, the next request
	 * starts at 20.
	 */
	private int index = 0;
	private int count = 20;
	private ProductAdapter adapter;

	/* Footer MoreView */
	private ProgressBar foot_progress;
	private TextView foot_tv;

	/**
	 * Message 1 adds the page in msg.obj to the list; message 2 shows the "no more" toast. Any
	 * message hides the progress bars and ends the load.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE);
			foot_progress.setVisibility(View.GONE);
			isLoading = false;
			switch (msg.what) {
			case 1:
				productInfo.addAll((ArrayList<HashMap<String, Object>>) msg.obj);
				// index comes from the list size rather than adding count, so after 20 rows plus a
				// short page of 13, the next request starts at 33.
				index = productInfo.size();
				adapter.notifyDataSetChanged();
				
				// After the next layout, lets the quick-return list recompute its scroll height for
				// the new rows once.
				lv_list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@Override
					public void onGlobalLayout() {
						lv_list.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						lv_list.computeScrollY();
					}
				});

				if (!isAlreadySetListAttr) {
					lv_list.setOnScrollListener(new scrollListener());
					isAlreadySetListAttr = true;
				}

				break;
			case 2:
				Toast.makeText(ProductListActivity.this, "没有更多商品啦",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_list);
		initView();
		initData();
	}

	private void initView() {
		lv_list = (QuickReturnListView) findViewById(R.id.pl_lv);
		findViewById(R.id.pl_back).setOnClickListener(this);
		// The starting intent must carry extras with a "title" entry, since getExtras() is null
		// without extras.
		String proTitle = getIntent().getExtras().getString("title");
		title_text.setText(proTitle);
		scene = Constants.Extras.get("scene");
		params = Constants.Extras.get("params");

		// MoreView
		View foot_view = LayoutInflater.from(this).inflate(
				R.layout.discount_list_foot, null);
		foot_progress = (ProgressBar) foot_view
				.findViewById(R.id.discount_list_foot_pb);
		foot_progress.setVisibility(View.GONE);
		foot_tv = (TextView) foot_view
				.findViewById(R.id.discount_list_foot_no_more);
		foot_tv.setVisibility(View.GONE);
		// The footer is added before setAdapter, which older Android versions require.
		lv_list.addFooterView(foot_view);

		// List Call Back
		lv_list.setOnItemClickListener(new ItemListener());
		adapter = new ProductAdapter();
		lv_list.setAdapter(adapter);
	}

	private void initData() {
		// The first load uses the centre progress bar and leaves isLoading unset, which is
		// harmless because the scroll listener is not attached yet.
		progress.setVisibility(View.VISIBLE);
		new Thread() {
			public void run() {
				getProductData();
			}
		}.start();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pl_back:
			Commons.CallKeyBack(ProductListActivity.this);
			break;
		}
	}

	/**
	 * Runs on a worker thread and hands the page to the handler, which adds it to productInfo on
	 * the main thread, where the adapter reads it.
	 */
	private void getProductData() {
		ArrayList<HashMap<String, Object>> temp = Commons.getDiscountInfo(
				"GetProductInfo", scene, params, "", "", index, count);
		// An empty page marks the list as fully loaded; any non-empty page clears that mark.
		int length = temp.size();
		if (length > 0) {
			isAllLoad = false;
		} else {
			isAllLoad = true;
		}

		// With no products at all, message 3 is sent, which the handler does not match, so only
		// the progress bars are hidden.
		if (index + length > 0) {
			handler.obtainMessage(1, temp).sendToTarget();
		} else {
			handler.obtainMessage(3).sendToTarget();
		}
	}

	// List CallBack
	class ItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			// 点击底部加载栏时不跳转
			if (position >= productInfo.size()) {
				return;
			}
			Intent intent = new Intent(ProductListActivity.this,
					ProductDetailActivity.class);
			// CellInfo must be set before startActivity, because the detail screen reads it in
			// onCreate.
			Constants.CellInfo = productInfo.get(position);
			startActivity(intent);
		}
	}

	// Adapter
	class ProductAdapter extends BaseAdapter {
		/**
		 * One bitmap loader per adapter, using the same disk cache path as the detail screen.
		 */
		FinalBitmap fb;

		public ProductAdapter() {
			fb = FinalBitmap.create(ProductListActivity.this);
			fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		}

		@Override
		public int getCount() {
			return productInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return productInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call without reusing convertView.
			View view = LayoutInflater.from(ProductListActivity.this).inflate(
					R.layout.discount_list_item, null);
			ImageView iv = (ImageView) view.findViewById(R.id.rli_iv_photo);
			TextView tv_name = (TextView) view
					.findViewById(R.id.rec_list_business_name);
			TextView tv_name_des = (TextView) view
					.findViewById(R.id.rec_list_fav_name);
			HashMap<String, Object> disMap = productInfo.get(position);
			String url = (String) disMap.get("SmallImageUrl");
			String name = (String) disMap.get("ProductName");
			String shopNum = (String) disMap.get("ShopCount");
			String shopInfo = "";
			// The second line gets placeholder text only when ShopCount is missing or "0"; any
			// other count leaves it empty.
			if (shopNum == null || "0".equals(shopNum)) {
				shopInfo = "暂无信息";
			}
			fb.display(iv, url);
			tv_name.setText(name);
			tv_name_des.setText(shopInfo);
			return view;
		}

	}

	// 监听滚动
	class scrollListener implements AbsListView.OnScrollListener {
		@SuppressLint("NewApi")
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		// 停止滚动且滑到底部时加载下一页
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Loading waits until scrolling stops.
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				System.out.println(view.getLastVisiblePosition() + "==="
						+ view.getCount());
				// getCount includes the footer, so with 20 products the count is 21 and a load
				// starts when position 20, the footer, is the last visible row.
				if (view.getLastVisiblePosition() == view.getCount() - 1) {
					if (isAllLoad) {
						foot_progress.setVisibility(View.GONE);
						foot_tv.setVisibility(View.VISIBLE);
					} else if (!isLoading) {
						// Set on the main thread before the thread starts, so a second idle event
						// cannot start a parallel request.
						isLoading = true;
						foot_progress.setVisibility(View.VISIBLE);
						foot_tv.setVisibility(View.GONE);
						new Thread() {
							public void run() {
								getProductData();
							}
						}.start();
					}
				}
			}
		}
	}
}
