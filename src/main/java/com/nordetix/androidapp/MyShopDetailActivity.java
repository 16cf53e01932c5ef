/*
 * Shows one shop's detail screen from the shared map Constants.CellInfo, which the caller must
 * fill before this activity starts. onCreate wires the views, reads the shop fields and counts
 * from that map, starts one background thread each for related discounts and products when their
 * counts are positive, and then fills the header. Each thread loads its list from the network, or
 * from the local database when offline, and posts a message to the main-thread handler. The
 * handler then shows that section. Tapping a row replaces CellInfo with that row's map before
 * jumping to its detail screen, and onDestroy leaves CellInfo as a new empty map.
 */
package com.nordetix.androidapp;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.customview.AlignLeftGallery;
import com.nordetix.customview.ListItemView;
import com.nordetix.map.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

/***
 *商户详情 
 */
public class MyShopDetailActivity extends FinalActivity implements View.OnClickListener {
	
	@ViewInject(id = R.id.sd_head_img) ImageView shop_iv;
	@ViewInject(id = R.id.sd_head_name) TextView shop_name;
	@ViewInject(id = R.id.sd_head_time_text) TextView shop_time;
	@ViewInject(id = R.id.sd_phone_tv_text) TextView shop_tel;
	@ViewInject(id = R.id.sd_location_tv) TextView shop_location;
	@ViewInject(id = R.id.sd_discount_gallery) AlignLeftGallery gallery;
	@ViewInject(id = R.id.sd_about_discount) ListView lv_dis;
	@ViewInject(id = R.id.sd_about_one) LinearLayout ll_about1;
	@ViewInject(id = R.id.sd_about_two) LinearLayout ll_about2;
	@ViewInject(id = R.id.sd_about_one_title) TextView tv_dis_num;
	@ViewInject(id = R.id.sd_about_two_title) TextView tv_pro_num;
	@ViewInject(id = R.id.sd_about_discount_more) RelativeLayout rl_dis_more; 
	@ViewInject(id = R.id.sd_rl_location) RelativeLayout rl_location;     //位置
	@ViewInject(id = R.id.sd_rl_phone) RelativeLayout rl_tel;			  //电话
	@ViewInject(id = R.id.sd_gallery_right_img) ImageView iv_pro_more;
	
	/**
	 * Image loader created in initData. It is shared by the header, the product gallery and the
	 * discount rows.
	 */
	private FinalBitmap fb;
	/**
	 * Totals read from CellInfo. They drive the section titles and the "more" row, independent of
	 * how many rows were actually loaded.
	 */
	private int proCount,disCount;
	private String imgUrl = null,shopName = null,shopLocation = null,shopTime = null,shopTel = null;
	private String shopID = null,TypeID = null;
	/**
	 * Filled by background threads and read by the adapters only after the handler message arrives
	 * on the main thread.
	 */
	ArrayList<HashMap<String, Object>> discountInfo = new ArrayList<HashMap<String, Object>>();
	ArrayList<HashMap<String, Object>> productInfo = new ArrayList<HashMap<String, Object>>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.shop_detail);
		// The views must be wired before initData, because initData may start threads whose
		// results update these views. initData must run before setData, which needs fb and the
		// shop fields.
		initView();
		initData();
		setData();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
	
	private void initView() {
		findViewById(R.id.sd_back).setOnClickListener(this);		//返回键
		findViewById(R.id.sd_shop).setVisibility(View.GONE);
		rl_location.setOnClickListener(this);						//设置监听
		rl_tel.setOnClickListener(this);
		findViewById(R.id.sd_btn_notlookNum).setVisibility(View.GONE);
		findViewById(R.id.sd_rl_choicephoto).setVisibility(View.GONE);
		rl_dis_more.setOnClickListener(this);
		iv_pro_more.setOnClickListener(this);
		// Both related sections stay hidden until their handler step finds at least one loaded
		// row.
		ll_about1.setVisibility(View.GONE);  						// 隐藏相关优惠和商品
		ll_about2.setVisibility(View.GONE);
		lv_dis.setOnItemClickListener(new ItemDiscountListener());
		gallery.setOnItemClickListener(new ItemProductListener());
	}
	
	private void initData(){
		Constants.notLookShopNum=0;
		imgUrl = (String) Constants.CellInfo.get("SmallImageUrl");
		shopName = (String) Constants.CellInfo.get("ShopName");
		shopLocation = (String) Constants.CellInfo.get("Address");
		shopTel = (String) Constants.CellInfo.get("Phone");
		shopTime = (String) Constants.CellInfo.get("OpeningTime");
		fb = FinalBitmap.create(this);
		fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		fb.configLoadfailImage(R.drawable.no_img);
		// CellInfo must hold numeric strings for both counts. A null or non-numeric value throws
		// NumberFormatException here and stops onCreate.
		proCount = Integer.valueOf((String) Constants.CellInfo.get("ProductCount"));
		disCount = Integer.valueOf((String) Constants.CellInfo.get("DiscountCount"));
		shopID = (String) Constants.CellInfo.get("ShopID");
		TypeID = (String) Constants.CellInfo.get("TypeID");
		Log.d("OnLineNordeTix", "优惠总数："+disCount+"产品总数："+proCount);
		// A count of zero starts no thread, so that section never leaves the GONE state set in
		// initView.
		if(disCount > 0){ getDiscountAbout(); }
		if(proCount > 0){ getProductAbout(); }
	}
	
	public void updateImage(View v){}
	
	
	private void getDiscountAbout() {
		new Thread(){
			public void run() {
				if(Commons.IsNetwork(MyShopDetailActivity.this)){
					// Online, the list field is replaced by the returned list.
					discountInfo = Commons.getDiscountInfo("GetDiscountInfo", "SCENE_SHOP", shopID, "", "", 0, 2);	
				} else {
					try {
						// The offline cache key is the shop ID plus a suffix; for shop "17" it is
						// "17shop_discount". Rows are appended to the existing list.
						ArrayList<String> temp = SqlDal.getInstance().getDisAndShopInfo(shopID + "shop_discount");
						for (int i = 0; i < temp.size(); i++) {
							String jsonString = temp.get(i);
							HashMap<String, Object> mp = Commons.getMap(jsonString);
							discountInfo.add(mp);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// The UI cannot be touched from this thread, so what 1 hands the result to the
				// main-thread handler.
				handler.obtainMessage(1).sendToTarget();
			};
		}.start();
	}
	
	private void getProductAbout() {
		new Thread(){
			public void run() {
				if(Commons.IsNetwork(MyShopDetailActivity.this)){
					productInfo = Commons.getDiscountInfo("GetProductInfo", "SCENE_SHOP", shopID, "", "", 0, 2);
				} else {
					try {
						// Same offline path as discounts, with the key suffix "shop_product",
						// appending rows to productInfo.
						ArrayList<String> temp = SqlDal.getInstance().getDisAndShopInfo(shopID + "shop_product");
						for (int i = 0; i < temp.size(); i++) {
							String jsonString = temp.get(i);
							HashMap<String, Object> mp = Commons.getMap(jsonString);
							productInfo.add(mp);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				// what 2 routes to setProductData.
				handler.obtainMessage(2).sendToTarget();
			};
		}.start();
	}
	
	/**
	 * Created during field initialization on the main thread, so handleMessage runs there and can
	 * update views.
	 */
	Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setDiscountData();
				break;
			case 2:
				setProductData();
			default:
				break;
			}
		};
	};
	
	private void setDiscountData(){
		if(discountInfo.size() > 0){ ll_about1.setVisibility(View.VISIBLE); }
		// The "more" row appears only when the total exceeds 2. For example, a total of 3 shows it
		// and a total of 2 does not.
		if(disCount > 2){
			rl_dis_more.setVisibility(View.VISIBLE);
			rl_dis_more.setOnClickListener(this);
		}
		// The title uses the total from CellInfo, not discountInfo.size().
		tv_dis_num.setText(disCount + "条相关优惠");
		lv_dis.setAdapter(new DiscountAdapter());
		new Utility().setListViewHeightBasedOnChildren(lv_dis);
	}
	
	
	private void setProductData(){
		Log.d("OnLineNordeTix", "商品数目："+productInfo.size());
		if(productInfo.size() > 0){ ll_about2.setVisibility(View.VISIBLE); }
		// As with discounts, the title shows the stored total rather than the number of gallery
		// items loaded.
		tv_pro_num.setText(proCount+"个相关产品");
		gallery.setAdapter(new ProductAdapter());
	}
	
	private void setData(){
		// fb.display loads the image, and the configured no_img drawable is used if loading fails.
		fb.display(shop_iv, imgUrl);
		shop_name.setText(shopName);
		shop_time.setText(shopTime);
		shop_location.setText(shopLocation);
		shop_tel.setText(shopTel);
	}
	
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared map is replaced rather than cleared, so the next screen that reads CellInfo
		// finds it empty.
		Constants.CellInfo = new HashMap<String, Object>();
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sd_back:
			finish();
			break;
		case R.id.sd_rl_location:				//地标
			// The location screen opens only when the network is available; otherwise a toast is
			// shown.
			if (!Commons.IsNetwork(this)) {	//前提是有网、要不显示无网信息
				Toast.makeText(this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT).show();
			} else {
				Commons.jump(this,ShopLocation.class);
			}
			break;
		case R.id.sd_rl_phone:
			// Dialing happens only with a non-empty number, which is dialled as stored and shown.
			if(!"".equals(shopTel) && shopTel != null){
				Uri uri = Uri.parse("tel:"+shopTel);
				Intent it = new Intent(Intent.ACTION_CALL,uri);
				startActivity(it);
			}
			break;
		case R.id.sd_about_discount_more:
			moreDiscount();
			break;
		case R.id.sd_gallery_right_img:
			moreProduct();
			break;
		default:
			break;
		}
	}
	
	private void moreDiscount(){
		// Stores the shop scene and ID through Commons before the jump, so the list screen can
		// pick them up.
		Commons.setJumpHashMap("no_category", "" , "SCENE_SHOP", shopID);
		Commons.jump(this, DiscountListActivity.class);
	}
	
	private void moreProduct(){
		Intent intent = new Intent(this, ProductListActivity.class);
		intent.putExtra("title", "相关商品");
		// Unlike moreDiscount, this builds the intent here so it can add a title extra, then sets
		// the shared jump values before starting.
		Commons.setJumpHashMap("", "" , "SCENE_SHOP", shopID);
		startActivity(intent);
	}
	

	class DiscountAdapter extends BaseAdapter{
		@Override
		public int getCount() { return discountInfo.size(); }
		@Override
		public Object getItem(int position) { return discountInfo.get(position); }
		@Override
		public long getItemId(int position) { return position; }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates a new row on every call, and ListItemView fills it from the row map as a
			// discount item.
			View view = LayoutInflater.from(MyShopDetailActivity.this).inflate(R.layout.discount_list_item, null);
			HashMap<String, Object> discountMap = discountInfo.get(position);
			String type = "TYPE_DISCOUNT";
			new ListItemView(fb).setListItemView(MyShopDetailActivity.this, view, discountMap, type);
			return view;
		}
	}
	
	class ItemDiscountListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// The tapped row's map becomes CellInfo only when online; offline, only a toast is
			// shown and nothing is changed.
			if (Commons.IsNetwork(MyShopDetailActivity.this)) {
				Constants.CellInfo = discountInfo.get(position);
				Commons.jump(MyShopDetailActivity.this, DiscountDetailActivity.class);
			} else {
				Toast.makeText(MyShopDetailActivity.this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT).show();
			}	
		}

	}
	
	class ProductAdapter extends BaseAdapter{
		@Override
		public int getCount() { return productInfo.size(); }
		@Override
		public Object getItem(int position) { return productInfo.get(position); }
		@Override
		public long getItemId(int position) { return position; }
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each gallery cell shows only the product's small image, loaded through the shared
			// fb.
			String url = (String) productInfo.get(position).get("SmallImageUrl");
			View view = LayoutInflater.from(MyShopDetailActivity.this).inflate(R.layout.detailgalleryitem, null);
			ImageView iv = (ImageView) view.findViewById(R.id.gallery_item_image);
			fb.display(iv, url);
			return view;
		}
	}
	
	class ItemProductListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (Commons.IsNetwork(MyShopDetailActivity.this)) {
				// Passes the tapped product to ProductDetailActivity through CellInfo, the same
				// way discounts are passed.
				Constants.CellInfo = productInfo.get(position);
				Commons.jump(MyShopDetailActivity.this, ProductDetailActivity.class);
			} else {
				Toast.makeText(MyShopDetailActivity.this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT).show();
			}	
		}

	}
	
}
