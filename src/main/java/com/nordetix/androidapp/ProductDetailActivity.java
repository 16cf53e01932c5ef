/*
 * Shows one product taken from the shared Constants.CellInfo map: its image, its name and its
 * description with HTML markup removed, plus up to two related discounts and two related shops.
 * Each related list is fetched on its own background thread, which stores the rows in a field and
 * posts message 1 or 2 to the handler, which fills the matching section on the main thread.
 * Constants.CellInfo works as a static hand-off slot: onCreate reads it (refilling it from the
 * saved bundle on recreation), onDestroy resets it to an empty map, and the item listeners
 * overwrite it before opening a detail screen. The "more" rows pass proID through
 * Commons.setJumpHashMap to the full list screens.
 */
package com.nordetix.androidapp;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.customview.ListItemView;
import com.nordetix.map.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

public class ProductDetailActivity extends FinalActivity implements
		View.OnClickListener {

	@ViewInject(id = R.id.fd_head_img)
	ImageView product_iv;
	@ViewInject(id = R.id.fd_head_name)
	TextView product_name;
	@ViewInject(id = R.id.fd_description)
	TextView product_description;

	/**
	 * Related-item lists; the adjacent "more" rows are revealed only when the matching total
	 * exceeds the two rows requested.
	 */
	@ViewInject(id = R.id.pd_about_discount)
	ListView lv_dis;
	@ViewInject(id = R.id.pd_about_shop)
	ListView lv_shop;
	@ViewInject(id = R.id.pd_about_discount_more)
	RelativeLayout rl_dis_more;
	@ViewInject(id = R.id.pd_about_shop_more)
	RelativeLayout rl_shop_more;

	/**
	 * Section containers, hidden in initView and shown only once their fetch returns at least one
	 * row.
	 */
	@ViewInject(id = R.id.fv_about_one)
	LinearLayout ll_about1;
	@ViewInject(id = R.id.fv_about_two)
	LinearLayout ll_about2;
	@ViewInject(id = R.id.fv_about_one_title)
	TextView tv_dis_num;
	@ViewInject(id = R.id.fv_about_two_title)
	TextView tv_shop_num;

	/**
	 * Copied out of Constants.CellInfo in initData and shown by setData.
	 */
	private String imgUrl = null;
	private String proName = null;
	private String proDescription = null;
	private String proID = null;

	private String TypeID = null;

	/** The product this screen was opened with; kept for a recreation after onDestroy cleared CellInfo. */
	private HashMap<String, Object> cellInfo;

	private FinalBitmap fb;

	/**
	 * Total counts parsed from CellInfo strings; they decide whether a fetch runs and set the
	 * section titles.
	 */
	private int disCount;

	private int shopCount;

	/**
	 * Replaced as a whole by the fetch threads; the adapters read whichever list is current.
	 */
	ArrayList<HashMap<String, Object>> discountInfo = new ArrayList<HashMap<String, Object>>();

	ArrayList<HashMap<String, Object>> shopInfo = new ArrayList<HashMap<String, Object>>();

	/**
	 * Built during construction on the main thread, so handleMessage and the set...Data methods it
	 * calls run on the UI thread.
	 */
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 1:
				setDiscountData();
				break;
			case 2:
				setShopData();
				break;
			}
		};
	};

	/**
	 * setContentView must come first so the injected views exist. CellInfo is restored before
	 * initData because initData reads it, and after onDestroy a recreated screen would otherwise
	 * find the empty map.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail);
		initView();

		if (savedInstanceState != null)
			Constants.CellInfo = (HashMap<String, Object>) savedInstanceState
					.getSerializable("CellInfo");
		initData();
		setData();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the map captured in initData rather than the static field, which item clicks
		// overwrite and onDestroy clears.
		outState.putSerializable("CellInfo", cellInfo);
	}

	private void initView() {
		findViewById(R.id.pd_back).setOnClickListener(this);
		rl_dis_more.setOnClickListener(this);
		rl_shop_more.setOnClickListener(this);
		ll_about1.setVisibility(View.GONE);
		ll_about2.setVisibility(View.GONE);

		lv_dis.setOnItemClickListener(new ItemListener());
		lv_shop.setOnItemClickListener(new ShopItemListener());
	}

	/**
	 * ShopCount and DiscountCount must be numeric strings, because Integer.valueOf throws
	 * NumberFormatException on anything else, including null.
	 */
	private void initData() {
		cellInfo = Constants.CellInfo;
		imgUrl = (String) Constants.CellInfo.get("SmallImageUrl");
		fb = FinalBitmap.create(this);
		fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");

		proName = (String) Constants.CellInfo.get("ProductName");
		proDescription = (String) Constants.CellInfo.get("ProductDetail");
		proDescription = Html.fromHtml(proDescription).toString();

		shopCount = Integer.valueOf((String) Constants.CellInfo
				.get("ShopCount"));

		disCount = Integer.valueOf((String) Constants.CellInfo
				.get("DiscountCount"));

		proID = (String) Constants.CellInfo.get("ProductID");

		TypeID = (String) Constants.CellInfo.get("TypeID");
		Log.d("OnLineNordeTix", "优惠总数：" + disCount + "店铺总数：" + shopCount);
		// With a total of 0 no thread starts, so that section stays GONE.
		if (disCount > 0)
			getDiscountAbout();
		if (shopCount > 0)
			getShopAbout();
	}

	private void getDiscountAbout() {
		new Thread() {
			public void run() {
				// As in the product list's index and count arguments, offset 0 and size 2 ask for
				// only the first two rows.
				discountInfo = Commons.getDiscountInfo("GetDiscountInfo",
						"SCENE_PRODUCT", proID, "", TypeID, 0, 2);
				handler.obtainMessage(1).sendToTarget();
			}
		}.start();
	}

	private void getShopAbout() {
		new Thread() {
			public void run() {
				shopInfo = Commons.getDiscountInfo("GetShopInfo",
						"SCENE_PRODUCT", proID, "", TypeID, 0, 2);
				handler.obtainMessage(2).sendToTarget();
			}
		}.start();
	}

	/**
	 * With disCount 5, two rows show and the "more" row appears; with disCount 2, no "more" row
	 * appears. The height helper runs after setAdapter so it sees the new rows.
	 */
	private void setDiscountData() {
		if (disCount > 2)
			rl_dis_more.setVisibility(View.VISIBLE);
		if (discountInfo.size() > 0)
			ll_about1.setVisibility(View.VISIBLE);
		tv_dis_num.setText(disCount + "条相关优惠");
		lv_dis.setAdapter(new DiscountAdapter());
		Utility utility = new Utility();
		utility.setListViewHeightBasedOnChildren(lv_dis);
	}

	/**
	 * Mirrors setDiscountData for shops, with its own total, container and "more" row.
	 */
	private void setShopData() {
		if (shopCount > 2)
			rl_shop_more.setVisibility(View.VISIBLE);
		if (shopInfo.size() > 0)
			ll_about2.setVisibility(View.VISIBLE);
		tv_shop_num.setText(shopCount + "家相关店铺");
		lv_shop.setAdapter(new ShopAdapter());
		Utility utility = new Utility();
		utility.setListViewHeightBasedOnChildren(lv_shop);
	}

	private void setData() {
		fb.display(product_iv, imgUrl);
		product_name.setText(proName);
		product_description.setText(proDescription);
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
	public void onDestroy() {
		super.onDestroy();
		// After this, Constants.CellInfo holds an empty map instead of this product.
		Constants.CellInfo = new HashMap<String, Object>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pd_back:
			finish();
			break;
		case R.id.pd_about_discount_more:
			moreDiscount();
			break;
		case R.id.pd_about_shop_more:
			moreShop();
			break;
		}

	}

	/**
	 * Uses "no_category" as the first jump value, while moreShop passes an empty string and also
	 * adds a title extra.
	 */
	private void moreDiscount() {
		Commons.setJumpHashMap("no_category", "", "SCENE_PRODUCT", proID);
		Intent intent = new Intent(ProductDetailActivity.this,
				DiscountListActivity.class);
		startActivity(intent);

	}

	private void moreShop() {

		Intent intent = new Intent(ProductDetailActivity.this,
				ShopListActivity.class);
		Commons.setJumpHashMap("", "", "SCENE_PRODUCT", proID);
		intent.putExtra("title", "相关店铺");
		startActivity(intent);

	}

	/**
	 * Inflates a new row on every call without reusing convertView; ListItemView fills the row as
	 * TYPE_DISCOUNT.
	 */
	class DiscountAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return discountInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return discountInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(ProductDetailActivity.this)
					.inflate(R.layout.discount_list_item, null);
			HashMap<String, Object> discountMap = discountInfo.get(position);
			String type = "TYPE_DISCOUNT";
			ListItemView itemView = new ListItemView(fb);
			itemView.setListItemView(ProductDetailActivity.this, convertView,
					discountMap, type);
			return convertView;
		}

	}

	/**
	 * Without network only a toast is shown; otherwise the clicked map is placed in
	 * Constants.CellInfo before the jump, so the detail screen can read it.
	 */
	class ItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean statu = Commons
					.IsNetwork(ProductDetailActivity.this);
			if (!statu) {
				Toast.makeText(ProductDetailActivity.this, "糟糕，好像木有网络~",
						Toast.LENGTH_SHORT).show();
			} else {
				Constants.CellInfo = discountInfo.get(position);
				Commons.jump(ProductDetailActivity.this,
						DiscountDetailActivity.class);
			}
		}

	}

	/**
	 * Uses the same row layout as the discounts, filled as TYPE_SHOP.
	 */
	class ShopAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return shopInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return shopInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			convertView = LayoutInflater.from(ProductDetailActivity.this)
					.inflate(R.layout.discount_list_item, null);
			HashMap<String, Object> shopMap = shopInfo.get(position);
			String type = "TYPE_SHOP";
			ListItemView itemView = new ListItemView(fb);
			itemView.setListItemView(ProductDetailActivity.this, convertView,
					shopMap, type);
			return convertView;
		}
	}
	
	class ShopItemListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			boolean statu = Commons
					.IsNetwork(ProductDetailActivity.this);
			if (!statu) {
				Toast.makeText(ProductDetailActivity.this, "糟糕，好像木有网络~",
						Toast.LENGTH_SHORT).show();
			} else {
				Constants.CellInfo = shopInfo.get(position);
				Commons.jump(ProductDetailActivity.this,
						ShopDetailActivity.class);
			}
		}

	}

}
