/*
 * Shows the detail of one saved discount from the user's bag, read from the static
 * Constants.CellInfo map that the calling screen fills. onCreate must run initView, initData and
 * setData in that order: initData creates the image loader that setData and the adapters use. When
 * their counts are above zero, initData starts worker threads that load related shops (from the
 * web or the local store) and related products (local store only). These threads post messages 1
 * and 2 to the handler, which fills the shop list and the product gallery on the UI thread. A
 * click on an item puts that item in Constants.CellInfo and opens its detail screen, and onDestroy
 * resets CellInfo to an empty map.
 */
package com.nordetix.androidapp;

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
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.customview.AlignLeftGallery;
import com.nordetix.customview.ListItemView;
import com.nordetix.map.util.Utility;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

public class MyBagDiscount extends FinalActivity implements View.OnClickListener {

	@ViewInject(id = R.id.dd_head_img) ImageView discount_iv;// 优惠图片
	@ViewInject(id = R.id.dd_head_name) TextView discount_name;// 店铺名称
	@ViewInject(id = R.id.dd_discount_info1) TextView discount_info1;// 优惠信息一
	@ViewInject(id = R.id.dd_discount_info2) TextView discount_info2;// 优惠信息二
	@ViewInject(id = R.id.dd_description) TextView discount_description;// 优惠描述
	@ViewInject(id = R.id.dd_about_discount) ListView lv_shop;// listview of 店铺
	@ViewInject(id = R.id.dd_about_discount_more) RelativeLayout rl_shop_more;
	@ViewInject(id = R.id.dd_product_gallery) AlignLeftGallery gallery;// 相关商品
	@ViewInject(id = R.id.dd_about_two) LinearLayout ll_about2;
	@ViewInject(id = R.id.dd_about_one) LinearLayout ll_about1;
	@ViewInject(id = R.id.dd_about_one_title) TextView tv_pro_num;
	@ViewInject(id = R.id.dd_about_two_title) TextView tv_shop_num;
	@ViewInject(id = R.id.dd_gallery_right_img) ImageView iv_pro_more;
	@ViewInject(id = R.id.dd_detail_exchange_code) TextView discount_exchange_code;

	private String imgUrl = null;
	private String bigImgUrl = null;
	private String disName = null;
	private String merName = null;
	private String description = null;
	private String disID = null;
	private String TypeID = null;
	private String discountType = null;
	private String ExchangeCode="";
	/**
	 * Parsed from CellInfo strings in initData. They stay 0 if parsing fails, and then neither
	 * related section is loaded.
	 */
	private int shopCount;
	private int proCount;
	
	/**
	 * Filled on worker threads and read by the adapters only after the handler message for that
	 * list arrives.
	 */
	ArrayList<HashMap<String, Object>> shopInfo = new ArrayList<HashMap<String, Object>>();// 相关店铺
	ArrayList<HashMap<String, Object>> productInfo = new ArrayList<HashMap<String, Object>>();// 相关商品

	/**
	 * Built in initData with a disk cache path and a load-fail image, and then shared by setData
	 * and both adapters.
	 */
	private FinalBitmap fb;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_detail);

		initView();
		initData();
		setData();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * 初始化控件
	 */
	private void initView() {
		findViewById(R.id.dd_back).setOnClickListener(this);
		// The bottom bar, the header animation view and both related sections start hidden; the
		// exchange code and the sections appear only when their data exists.
		findViewById(R.id.dd_bottom_bar).setVisibility(View.GONE);
		iv_pro_more.setOnClickListener(this);
		discount_exchange_code.setVisibility(View.GONE);// 隐藏优惠券兑换码
		findViewById(R.id.dd_head_img_anim).setVisibility(View.GONE);

		ll_about2.setVisibility(View.GONE);// 默认隐藏相关商家
		ll_about1.setVisibility(View.GONE);// 默认隐藏相关商品

		lv_shop.setOnItemClickListener(new ItemShopListener());// 相关商家的监听
		gallery.setOnItemClickListener(new ItemProductListener());// 相关商品的监听
	}

	/**
	 * 给全局变量赋值
	 */
	private void initData() {
		imgUrl = (String) Constants.CellInfo.get("SmallImageUrl");// 小图url
		bigImgUrl = (String) Constants.CellInfo.get("BigImageUrl");// 大图url
		disName = (String) Constants.CellInfo.get("DiscountName");// 优惠名字
		merName = (String) Constants.CellInfo.get("MerchantName");// 商家名称
		description = (String) Constants.CellInfo.get("DiscountDetail");// 优惠描述
		discountType = (String) Constants.CellInfo.get("DiscountType");// 优惠类型
		fb = FinalBitmap.create(this);// 初始化图片加载器
		fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		fb.configLoadfailImage(R.drawable.no_img);
		// Integer.valueOf throws NumberFormatException on a null or non-numeric count such as
		// "abc". Because of that, a bad ProductCount also skips the ShopCount parse and the
		// exchange-code display.
		try {
			disID = (String) Constants.CellInfo.get("DiscountID");// 优惠ID
			TypeID = (String) Constants.CellInfo.get("TypeID");// 优惠TypeID
			proCount = Integer.valueOf((String) Constants.CellInfo.get("ProductCount"));// 相关商品数量
			shopCount = Integer.valueOf((String) Constants.CellInfo.get("ShopCount"));// 相关店铺数量
			// 显示优惠券兑换码
			String disExchange = Constants.MyBagDisExchange.get(disID);
			if (disExchange != null && !"".equals(disExchange)) {
				disExchange = "兑换码："+disExchange;
				discount_exchange_code.setText(disExchange);
				discount_exchange_code.setVisibility(View.VISIBLE);//显示优惠券兑换码
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// With a count of 0 no thread starts, so that section keeps the hidden state set in
		// initView.
		if (shopCount > 0) {// 如果相关店铺大于0
			getShopAbout();// 店铺接口获取数据
		}
		if (proCount > 0) {// 如果相关商品大于0
			getProductAbout();// 商品接口获取数据
		}
	}

	/**
	 * 获取店铺数据
	 */
	private void getShopAbout() {
		new Thread() {
			public void run() {
				try {
					// Online, the web call asks for the shop window starting at 0 with size 2.
					// Offline, the code reads the cached JSON strings stored under disID +
					// "discount_shop" and turns each one into a map with Commons.getMap.
					if (Commons.IsNetwork(MyBagDiscount.this)) {
						shopInfo = Commons.getDiscountInfo("GetShopInfo",
								"SCENE_DISCOUNT", disID, "", TypeID, 0, 2);// web接口补全数据，取前两个店铺
					} else {
						ArrayList<String> temp = SqlDal.getInstance().getDisAndShopInfo(disID+"discount_shop");
						Log.d("OnLineNordeTix","本地相关店铺："+temp.size());
						for (int i = 0; i < temp.size(); i++) {
							String jsonString = temp.get(i);
							HashMap<String, Object> mp = Commons.getMap(jsonString);
							shopInfo.add(mp);
						}
					}
					// Posted only after the list is fully built; an exception skips the message,
					// so the shop section stays hidden.
					handler.obtainMessage(1).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public void toBigImg(View v) {

	}

	/**
	 * 获取商品数据
	 */
	private void getProductAbout() {
		new Thread() {
			public void run() {
				try {
					// Products always come from the local store, under the key disID +
					// "discount_product", whether or not a network is available.
					ArrayList<String> temp = SqlDal.getInstance().getDisAndShopInfo(disID+"discount_product");
					for (int i = 0; i < temp.size(); i++) {
						String jsonString = temp.get(i);
						HashMap<String, Object> mp = Commons.getMap(jsonString);
						productInfo.add(mp);
					}
					handler.obtainMessage(2).sendToTarget();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Created when the activity object is built on the main thread, so handleMessage runs where
	 * the views may be changed: message 1 fills shops and message 2 fills products.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setShopData();
				break;
			case 2:
				setProductData();
				break;
			}
		}
	};

	/**
	 * 显示店铺数据
	 */
	private void setShopData() {
		// The "more" row appears only when the reported total is above the two loaded. For
		// example, shopCount 5 shows it and shopCount 2 does not; its click reaches onClick as
		// dd_about_discount_more.
		if (shopCount > 2) {// 相关店铺大于两个,显示更多
			rl_shop_more.setVisibility(View.VISIBLE);
			rl_shop_more.setOnClickListener(this);
		}
		// The section's visibility depends on the items actually loaded, but the label shows the
		// count that CellInfo reports, so the two can differ.
		if(shopInfo.size()>0){
			ll_about2.setVisibility(View.VISIBLE);// 显示相关店铺
		}
		tv_shop_num.setText(shopCount + "家相关店铺");// 显示相关店铺数量

		lv_shop.setAdapter(new DiscountAdapter());
		new Utility().setListViewHeightBasedOnChildren(lv_shop);
	}

	/**
	 * 显示商品数据
	 */
	private void setProductData() {
		if(productInfo.size()>0){
			ll_about1.setVisibility(View.VISIBLE);// 显示相关商品
		}
		tv_pro_num.setText(proCount + "个相关产品");// 显示相关商品数量
		gallery.setAdapter(new ProductAdapter());// 产品
	}

	/**
	 * 设置视图数据
	 */
	private void setData() {
		// 图片地址
		Log.d("OnLineNordeTix", "优惠图片地址："+imgUrl);
		fb.display(discount_iv, imgUrl);
		discount_name.setText(merName);
		discount_info1.setText(disName);
		// The expiry line is set only when ExpireDate is present, after Commons.timestampToDate
		// converts it.
		String time = (String)Constants.CellInfo.get("ExpireDate");
		if(time!=null){
			time = Commons.timestampToDate(time);
			discount_info2.setText("截止时间："+time);
		}
		// Html.fromHtml turns the stored HTML description into plain text before it is shown.
		description = Html.fromHtml(description).toString();
		discount_description.setText(description);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Clearing the shared map means a later screen reading CellInfo does not get this
		// discount's fields.
		Constants.CellInfo = new HashMap<>();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dd_back:
			Commons.CallKeyBack(this);
			break;

		case R.id.dd_gallery_right_img:
			// Both "more" actions need a network; without one, they only show a toast.
			if (!Commons.IsNetwork(this)) {
				Toast.makeText(this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT).show();
			} else {
				moreProduct();
			}
			break;

		case R.id.dd_about_discount_more:
			if (!Commons.IsNetwork(this)) {
				Toast.makeText(this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT).show();
			} else {
				moreShop();
			}
			break;
		}
	}

	/**
	 * 更多店铺
	 */
	private void moreShop() {
		// The scene name and the discount ID are stored through Commons.setJumpHashMap for the
		// list screen, and then the list screen opens with its title.
		Commons.setJumpHashMap("", "", "SCENE_DISCOUNT", disID);
		Commons.jumpWithParam(this, ShopListActivity.class, "title","相关店铺");
	}

	/**
	 * 更多商品
	 */
	private void moreProduct() {
		Commons.setJumpHashMap("", "", "SCENE_DISCOUNT", disID);
		Commons.jumpWithParam(this, ProductListActivity.class, "title", "相关商品");
	}

	/**
	 * 店铺和优惠适配器
	 */
	class DiscountAdapter extends BaseAdapter {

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
			// A fresh row is inflated on every call without using convertView, then filled by
			// ListItemView in its TYPE_SHOP mode.
			View view = LayoutInflater.from(MyBagDiscount.this).inflate(
					R.layout.discount_list_item, null);
			HashMap<String, Object> discountMap = shopInfo.get(position);
			String type = "TYPE_SHOP";
			new ListItemView(fb).setListItemView(MyBagDiscount.this, view,discountMap, type);
			return view;
		}
	}

	class ProductAdapter extends BaseAdapter {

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
			// Each gallery item is only an image, loaded from the product's SmallImageUrl through
			// the shared loader.
			String url = (String) productInfo.get(position).get("SmallImageUrl");
			ImageView iv = (ImageView) LayoutInflater.from(MyBagDiscount.this)
					.inflate(R.layout.detailgalleryitem, null)
					.findViewById(R.id.gallery_item_image);
			fb.display(iv, url);
			return iv;
		}

	}

	/**
	 * 相关商品Item监听事件
	 */
	class ItemProductListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (!Commons.IsNetwork(MyBagDiscount.this)) {
				Toast.makeText(MyBagDiscount.this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The clicked product's map becomes CellInfo, which the product detail screen then
				// reads.
				Constants.CellInfo = productInfo.get(position);

				Commons.jump(MyBagDiscount.this, ProductDetailActivity.class);
			}
		}
	}

	/**
	 * 相关店铺Item监听事件
	 */
	class ItemShopListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			if (!Commons.IsNetwork(MyBagDiscount.this)) {
				Toast.makeText(MyBagDiscount.this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT)
						.show();
			} else {
				// The clicked shop's map replaces CellInfo in the same way before the shop detail
				// screen opens.
				Constants.CellInfo = shopInfo.get(position);
				
				Commons.jump(MyBagDiscount.this, ShopDetailActivity.class);
			}
		}
	}
}
