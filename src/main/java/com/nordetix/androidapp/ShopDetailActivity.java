/*
 * Shows one shop's details from the shared Constants.CellInfo map, then fetches related discounts
 * and products on worker threads and fills their sections when the Handler gets the result
 * messages. onCreate calls initView, initData and setData in that order: views and listeners are
 * wired first, then fields are read from CellInfo and fetches start, then the header text and
 * image are set. Clicks go through onClick to navigation, dialing, the more-lists, or saving the
 * shop to the local collection. Replacing the shop photo chains a camera or gallery pick, then a
 * crop, then a preview dialog whose upload runs on a thread and reports back through handler
 * messages 3 and 4.
 */
package com.nordetix.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mapapi.BMapManager;
import com.baidu.mapapi.search.MKSearch;
import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.customview.AlignLeftGallery;
import com.nordetix.customview.ListItemView;
import com.nordetix.map.util.Utility;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.annotation.view.ViewInject;

public class ShopDetailActivity extends FinalActivity implements
		View.OnClickListener {
	@ViewInject(id = R.id.sd_head_img)
	ImageView shop_iv;
	@ViewInject(id = R.id.sd_head_img_anim)
	ImageView shop_iv_anim;
	@ViewInject(id = R.id.sd_head_name)
	TextView shop_name;
	@ViewInject(id = R.id.sd_head_time_text)
	TextView shop_time;
	@ViewInject(id = R.id.sd_location_tv)
	TextView shop_location;
	@ViewInject(id = R.id.sd_phone_tv_text)
	TextView shop_tel;
	@ViewInject(id = R.id.sd_about_one)
	LinearLayout ll_about1;
	@ViewInject(id = R.id.sd_about_one_title)
	TextView tv_dis_num;
	@ViewInject(id = R.id.sd_about_two)
	LinearLayout ll_about2;
	@ViewInject(id = R.id.sd_about_two_title)
	TextView tv_pro_num;
	@ViewInject(id = R.id.sd_discount_gallery)
	AlignLeftGallery gallery;
	@ViewInject(id = R.id.sd_about_discount)
	ListView lv_dis;
	@ViewInject(id = R.id.sd_about_discount_more)
	RelativeLayout rl_dis_more;
	@ViewInject(id = R.id.sd_gallery_right_img)
	ImageView iv_pro_more;
	@ViewInject(id = R.id.sd_rl_location)
	RelativeLayout rl_location;
	@ViewInject(id = R.id.sd_rl_phone)
	RelativeLayout rl_tel;
	@ViewInject(id = R.id.sd_btn_notlookNum)
	Button btn_notlookNum;

	private RelativeLayout rl_shop_update;
	private Button btn_camera, btn_local, btn_cancel;
	private FinalBitmap fb;
	private Bitmap shopImage;
	/**
	 * Totals read from CellInfo, not the number of fetched rows; the discount fetch asks for fewer
	 * rows than this total may hold.
	 */
	private int proCount;// 商品总数
	private int disCount;// 优惠总数

	private String imgUrl = null;
	private String shopName = null;
	private String shopLocation = null;
	private String shopTime = null;
	private String shopTel = null;
	private String shopID = null;
	private String TypeID = null;

	private Animation inputMyShopAnim;// 标签动画
	private Animation updateShopImageAnim;// 更新图片动画
	public static final String SHOP_PHOTO_NAME = "shop.jpg";
	public static final String IMAGE_UNSPECIFIED = "image/*";
	/**
	 * Request codes passed to startActivityForResult and matched again in onActivityResult; RESULT
	 * marks the crop step that follows either photo source.
	 */
	private static final int FROM_CAMERA = 1;
	private static final int FROM_LOCAL = 2;
	private static final int RESULT = 3;
	private static final int LOGIN = 4;
	private static final int CALLPHONE = 5;
	/**
	 * Replaced as a whole by the worker thread in getDiscountAbout; the adapters read it only
	 * after the handler's message arrives on the main thread.
	 */
	ArrayList<HashMap<String, Object>> discountInfo = new ArrayList<HashMap<String, Object>>();// 相关优惠数据
	ArrayList<HashMap<String, Object>> productInfo = new ArrayList<HashMap<String, Object>>();// 相关商品数据
	private MKSearch mSearch = null;// POI搜索
	/**
	 * Snapshot of Constants.CellInfo taken in initData, kept because item clicks overwrite the
	 * shared map with a discount or product row.
	 */
	private HashMap<String, Object> cellInfo;// 打开时的店铺数据
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 初始化地图
		BMapApiDemoApp app = (BMapApiDemoApp) this.getApplication();
		// The map manager lives on the application object, so it is created and initialised only
		// once and reused by later activities.
		if (app.mBMapManager == null) {
			app.mBMapManager = new BMapManager(this);
			app.mBMapManager.init("YOUR_BAIDU_MAP_KEY",
					new BMapApiDemoApp.MyGeneralListener());
		}
		setContentView(R.layout.shop_detail);
		// CellInfo is restored before initData runs, because initData reads every shop field from
		// it and would otherwise see the empty map onDestroy left behind.
		if (savedInstanceState != null) {
			Constants.CellInfo = (HashMap<String, Object>) savedInstanceState.getSerializable("CellInfo");
		}
		initView();// 初始化界面
		initData();// 初始化数据
		setData();// 设置店铺信息
	}

	class ItemDiscountListener implements AdapterView.OnItemClickListener {// 优惠listview条目点击事件
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {// position 优惠条目的索引
			// Network is checked at click time, so the detail screen is only opened while a
			// connection exists.
			if (!Commons.IsNetwork(ShopDetailActivity.this)) {
				Toast.makeText(ShopDetailActivity.this, "糟糕，好像木有网络~",
						Toast.LENGTH_SHORT).show();
			} else {
				// The clicked row is published as the shared CellInfo just before the jump;
				// cellInfo keeps this shop's own data.
				Constants.CellInfo = discountInfo.get(position);
				Commons.jump(ShopDetailActivity.this, DiscountDetailActivity.class);
			}
		}
	}

	class ItemProductListener implements// 产品gallery条目点击事件
			AlignLeftGallery.IOnItemClickListener {
		@Override
		public void onItemClick(int position) {
			Log.d("OnLineNordeTix", "产品被点击");
			if (!Commons.IsNetwork(ShopDetailActivity.this)) {
				Toast.makeText(ShopDetailActivity.this, "糟糕，好像木有网络~",
						Toast.LENGTH_SHORT).show();
			} else {
				Constants.CellInfo = productInfo.get(position);
				Commons.jump(ShopDetailActivity.this, ProductDetailActivity.class);
			}
		}
	}

	@Override
	public void onResume() {
		// Re-read on every resume so the badge matches the shared counter after returning from
		// another screen; zero hides the badge instead of showing "0".
		if (Constants.notLookShopNum == 0) {// 店铺标签数量同步
			btn_notlookNum.setVisibility(View.INVISIBLE);
		} else {
			btn_notlookNum.setVisibility(View.VISIBLE);
			btn_notlookNum.setText(Constants.notLookShopNum + "");
		}
		super.onResume();
		// 统计页面
		MobclickAgent.onResume(ShopDetailActivity.this);
	}

	private void initView() {// 初始化控件
		findViewById(R.id.sd_back).setOnClickListener(this);
		findViewById(R.id.sd_shop).setOnClickListener(this);
		rl_location.setOnClickListener(this);
		rl_tel.setOnClickListener(this);
		btn_notlookNum.setOnClickListener(this);

		inputMyShopAnim = AnimationUtils.loadAnimation(this,
				R.anim.hyperspace_jump);// 动画

		// 更新图片
		rl_shop_update = (RelativeLayout) findViewById(R.id.sd_rl_choicephoto);
		// The photo chooser panel stays hidden until updateImage shows it.
		rl_shop_update.setVisibility(View.GONE);
		btn_camera = (Button) findViewById(R.id.sd_btn_choice_camera);
		btn_local = (Button) findViewById(R.id.sd_btn_choice_local);
		btn_cancel = (Button) findViewById(R.id.sd_btn_choice_cancel);
		// 设置图片更新动画
		updateShopImageAnim = AnimationUtils.loadAnimation(this,
				R.anim.anim_change_photo);
		// 设置更多商品点击事件
		findViewById(R.id.sd_gallery_right_img).setOnClickListener(this);

		// 隐藏相关优惠和商品，数据加载完之后显示
		ll_about1.setVisibility(View.GONE);
		// Both related sections stay GONE unless a fetch returns at least one row, so a shop with
		// no results shows neither.
		ll_about2.setVisibility(View.GONE);
		// 相关优惠和商品条目点击事件
		lv_dis.setOnItemClickListener(new ItemDiscountListener());
		gallery.setOnItemClickListener(new ItemProductListener());
	}

	private void initData() {// 数据初始化
		cellInfo = Constants.CellInfo;
		imgUrl = (String) Constants.CellInfo.get("SmallImageUrl");
		shopName = (String) Constants.CellInfo.get("ShopName");
		shopLocation = (String) Constants.CellInfo.get("Address");
		// A null or empty address is replaced with placeholder text; phone, time and name are
		// shown as stored.
		if (shopLocation == null || "".equals(shopLocation)) {
			shopLocation = "暂无地址信息";
		}
		shopTel = (String) Constants.CellInfo.get("Phone");
		shopTime = (String) Constants.CellInfo.get("OpeningTime");

		// 配置图片下载控件
		fb = FinalBitmap.create(this);// 初始化FinalBitmap模块
		fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		fb.configLoadfailImage(R.drawable.no_img);

		// Both counts must be decimal strings in CellInfo; a missing or non-numeric value makes
		// Integer.valueOf throw and onCreate fail.
		proCount = Integer.valueOf((String) Constants.CellInfo
				.get("ProductCount"));
		disCount = Integer.valueOf((String) Constants.CellInfo
				.get("DiscountCount"));
		shopID = (String) Constants.CellInfo.get("ShopID");
		TypeID = (String) Constants.CellInfo.get("TypeID");
		Log.d("OnLineNordeTix", "优惠总数：" + disCount + "产品总数：" + proCount);

		// Fetches start only for positive totals, so with a count of zero the handler never fires
		// for that section.
		if (disCount > 0) {
			getDiscountAbout();// 获取相关优惠
		}
		if (proCount > 0) {
			getProductAbout();// 获取相关商品
		}
	}

	// 获取相关优惠
	private void getDiscountAbout() {
		new Thread() {
			@Override
			public void run() {
				// The trailing 0, 2 here differ from the product call's 0, 20; setDiscountData
				// shows the more link when the total exceeds 2.
				discountInfo = Commons.getDiscountInfo("GetDiscountInfo",
						"SCENE_SHOP", shopID, "", "", 0, 2);
				// Views can't be touched from this thread, so the result is handed to the handler,
				// which updates them on the main thread.
				handler.obtainMessage(1).sendToTarget();
			}
		}.start();
	}

	// 获取相关商品
	private void getProductAbout() {
		new Thread() {
			@Override
			public void run() {
				productInfo = Commons.getDiscountInfo("GetProductInfo",
						"SCENE_SHOP", shopID, "", "", 0, 20);
				handler.obtainMessage(2).sendToTarget();
			}
		}.start();
	}

	/**
	 * Created in a field initialiser while the activity is built on the main thread, so its
	 * messages run there: 1 and 2 fill the related sections, 3 and 4 report the upload outcome.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				setDiscountData();
				break;
			case 2:
				setProductData();
				break;
			case 3:// 提示上传成功
				Toast.makeText(ShopDetailActivity.this, "上传图片成功！",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:// 上传失败
				Toast.makeText(ShopDetailActivity.this, "上传图片失败啦~",
						Toast.LENGTH_SHORT).show();
				break;
			}
		};
	};

	private void setDiscountData() {
		Log.d("OnLineNordeTix", "相关优惠：" + discountInfo.size());
		if (discountInfo.size() > 0) {
			ll_about1.setVisibility(View.VISIBLE);
		}
		// The more link appears only when the total exceeds the two rows fetched; with disCount 5
		// it is shown and clickable, with 2 this code leaves it alone.
		if (disCount > 2) {
			rl_dis_more.setVisibility(View.VISIBLE);
			rl_dis_more.setOnClickListener(this);
		}
		// 为listview设置数据
		tv_dis_num.setText(disCount + "条相关优惠");
		// A new adapter is set on each call, reading discountInfo as it stands after the worker
		// replaced it.
		lv_dis.setAdapter(new DiscountAdapter());
		Utility utility = new Utility();
		utility.setListViewHeightBasedOnChildren(lv_dis);
	}

	private void setProductData() {
		Log.d("OnLineNordeTix", "商品数目：" + productInfo.size());
		if (productInfo.size() > 0) {
			ll_about2.setVisibility(View.VISIBLE);
		}
		tv_pro_num.setText(proCount + "个相关产品");
		gallery.setAdapter(new ProductAdapter());
	}

	private void setData() {// 设置店铺数据
		Log.d("OnLineNordeTix", "店铺图片地址：" + imgUrl);
		shop_name.setText(shopName);
		shop_time.setText(shopTime);
		shop_location.setText(shopLocation);
		shop_tel.setText(shopTel);
		// The same image goes into both views; the second one is what inputMyShop animates after a
		// successful save.
		if (imgUrl != null && !"".equals(imgUrl)) {
			fb.display(shop_iv, imgUrl);
			fb.display(shop_iv_anim, imgUrl);
		} else {
			// Null or empty URLs skip the loader and show the bundled placeholder directly.
			shop_iv.setImageResource(R.drawable.no_img);// 显示默认图片
			shop_iv_anim.setImageResource(R.drawable.no_img);// 显示默认图片
		}
	}

	/**
	 * Counts and items come straight from productInfo at call time, so the gallery reflects
	 * whatever list the worker last assigned.
	 */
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
			// Each call inflates a fresh row; failed image loads fall back to no_img as configured
			// in initData.
			String url = (String) productInfo.get(position).get("SmallImageUrl");
			View view = LayoutInflater.from(ShopDetailActivity.this).inflate(
					R.layout.detailgalleryitem, null);
			ImageView iv = (ImageView) view.findViewById(R.id.gallery_item_image);
			fb.display(iv, url);
			return view;
		}
	}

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
			View view = LayoutInflater.from(ShopDetailActivity.this).inflate(
					R.layout.discount_list_item, null);
			HashMap<String, Object> discountMap = discountInfo.get(position);
			String type = "TYPE_DISCOUNT";
			// Row filling is delegated to ListItemView with the shared bitmap loader and the
			// discount type tag.
			ListItemView itemView = new ListItemView(fb);
			itemView.setListItemView(ShopDetailActivity.this, view, discountMap,
					type);
			return view;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The shared map is reset to an empty map rather than null, so the next screen starts
		// without this shop's data.
		Constants.CellInfo = new HashMap<String, Object>();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The snapshot, not the shared map, is saved, since the shared map may hold a clicked
		// discount or product row by now.
		outState.putSerializable("CellInfo", cellInfo);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.sd_back:
			finish();
			break;
		case R.id.sd_shop:
			inputMyShop();
			break;
		case R.id.sd_btn_notlookNum:// 未读标签
			Commons.jump(ShopDetailActivity.this, MyShopActivity.class);
			break;
		case R.id.sd_rl_location:// 跳转到店铺位置
			// The shared map is set back to this shop first, because an earlier item click may
			// have replaced it.
			Constants.CellInfo = cellInfo;
			Commons.jump(ShopDetailActivity.this, ShopLocation.class);
			break;
		case R.id.sd_rl_phone:// 拨打店铺电话
			// A null phone passes the first test, since "".equals(null) is false, and is stopped
			// by the null check; only non-empty numbers are dialed.
			if (!"".equals(shopTel) && shopTel != null) {
				try {
					Uri uri = Uri.parse("tel:" + shopTel);
					Intent it = new Intent(Intent.ACTION_CALL, uri);
					startActivityForResult(it, CALLPHONE);
				} catch (Exception e) {
					e.printStackTrace();// 必须有电话功能的手机才可以拨号
				}
			}
			break;
		case R.id.sd_about_discount_more:// 显示更多优惠
			moreDiscount();
			break;
		case R.id.sd_gallery_right_img:// 更多商品点击事件
			moreProduct();
			break;
		}
	}

	// 更新图片
	public void updateImage(View v) {
		// The animation starts before the panel is made visible, so it plays as the chooser
		// appears.
		rl_shop_update.startAnimation(updateShopImageAnim);
		rl_shop_update.setVisibility(View.VISIBLE);
	}

	// 选择图片来源
	public void getPhoto(View v) {
		switch (v.getId()) {
		case R.id.sd_btn_choice_camera:
			fromCamera();
			break;
		case R.id.sd_btn_choice_local:
			fromLocal();
			break;
		}
		// The panel is hidden after any choice; an id not matched above only hides it.
		rl_shop_update.setVisibility(View.GONE);
	}

	// 从相机获取
	private void fromCamera() {
		// The camera path needs mounted external storage; any old photo file is deleted so
		// onActivityResult's existence check only finds the new capture.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			File picture = new File(Environment.getExternalStorageDirectory()
					+ "/" + SHOP_PHOTO_NAME);
			if (picture.exists()) {// 如果照片文件已经存在，删除
				picture.delete();
			}
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(
					MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment
							.getExternalStorageDirectory(), SHOP_PHOTO_NAME)));
			startActivityForResult(intent, FROM_CAMERA);
		} else {
			Toast.makeText(ShopDetailActivity.this, "木有SD卡哦", Toast.LENGTH_LONG).show();
		}
	}

	// 从本地相册获取
	private void fromLocal() {
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(intent, FROM_LOCAL);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("OnLineNordeTix", "activity 结果码：" + requestCode);
		// The camera writes to the EXTRA_OUTPUT file rather than returning data, so success is
		// judged by the file existing, whatever the result code.
		if (requestCode == FROM_CAMERA) {// 从相机获取图片
			Log.d("OnLineNordeTix", "开始裁剪图片");
			File picture = new File(Environment.getExternalStorageDirectory()
					+ "/" + SHOP_PHOTO_NAME);
			if (picture.exists()) {
				startPhotoZoom(Uri.fromFile(picture));
			}
		}
		// Gallery and crop results both arrive in the intent; a cancelled pick or crop returns
		// null data and is ignored.
		if (data != null) {
			if (requestCode == FROM_LOCAL) {// 读取相册缩放图片
				startPhotoZoom(data.getData());
			}
			if (requestCode == RESULT) {// 获取缩略图
				Bundle extras = data.getExtras();
				if (extras != null) {
					// 显示图片
					shopImage = extras.getParcelable("data");// 获取图片

					// 提示用户上传图片
					if (Commons.IsNetwork(getApplicationContext())
							&& shopImage != null) {
						ImageView iView = new ImageView(this);
						// A 200 by 200 preview matches the crop output size set in startPhotoZoom.
						iView.setLayoutParams(new ViewGroup.LayoutParams(200, 200));
						iView.setImageBitmap(shopImage);// 把裁剪图片设置为对话框的图片
						new AlertDialog.Builder(this)
								.setView(iView)
								.setPositiveButton(
										"上传",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												Toast.makeText(
														ShopDetailActivity.this,
														"努力上传中...",
														Toast.LENGTH_SHORT)
														.show();
												new Thread() {
													@Override
													public void run() {
														HashMap<String, Object> uploadResult = Commons
																.updateShopImage(
																		shopImage,
																		shopID);
														// The server result is parsed as a number; 0 counts
														// as success, any other value as failure.
														int result = Integer
																.valueOf((String) uploadResult
																		.get("result"));
														if (result == 0) {
															// 如果上传成功删除SHOP_PHOTO_NAME
															File picture = new File(
																	Environment
																			.getExternalStorageDirectory()
																			+ "/"
																			+ SHOP_PHOTO_NAME);
															// After a successful upload the captured file is
															// removed, so the next camera run starts clean.
															if (picture.exists()) {// 如果照片文件已经存在，删除
																picture.delete();
															}
															handler.obtainMessage(3)
																	.sendToTarget();
														} else {
															handler.obtainMessage(4)
																	.sendToTarget();
														}
													}
												}.start();
											}
										})
								.setNegativeButton("放弃",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												// Discarding frees the cropped bitmap; the upload
												// path keeps it for the worker thread.
												Commons.freeBmp(shopImage);
											}
										}).show();
					}
				}
			}
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void startPhotoZoom(Uri uri) {
		// Crop output is fixed at 200 by 200 and returned inline, so onActivityResult reads it
		// from extras instead of a file.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, IMAGE_UNSPECIFIED);
		intent.putExtra("crop", "true");
		intent.putExtra("outputX", 200);
		intent.putExtra("outputY", 200);
		intent.putExtra("return-data", true);// return-data 数据类型为 Bitmap
		startActivityForResult(intent, RESULT);
	}

	// 显示更多优惠
	private void moreDiscount() {
		// The list screen's scope is set on Commons before the start, with this shop's id.
		Commons.setJumpHashMap("no_category", "", "SCENE_SHOP", shopID);
		Intent intent = new Intent(ShopDetailActivity.this,
				DiscountListActivity.class);
		startActivity(intent);
	}

	// 显示更多商品
	private void moreProduct() {
		Intent intent = new Intent(ShopDetailActivity.this,
				ProductListActivity.class);
		intent.putExtra("title", "相关商品");
		// Same scope as moreDiscount but with an empty first argument; the title extra names the
		// list screen.
		Commons.setJumpHashMap("", "", "SCENE_SHOP", shopID);
		startActivity(intent);
	}

	// 入驻我的店铺
	private void inputMyShop() {
		// 判断用户是否登录
		if ((Constants.UserID == 0) && (Constants.ICCID == 0)) {
			// 跳转登录界面
			Intent intent = new Intent(ShopDetailActivity.this,
					LoginActivity.class);
			intent.putExtra("isshow", 0);
			startActivity(intent);
			// The zoom animations replace the default transition into the login screen.
			overridePendingTransition(R.anim.zoomin, R.anim.zoomout);
		} else {
			// 判断我的收藏店铺是否存在
			HashMap<String, Object> searchResult = SqlDal.getInstance()
					.GetShopByID(shopID);
			// The local database is checked first so the same shop is never inserted twice; a
			// duplicate only shows a toast.
			if (searchResult.size() > 0) {// 如果已经收藏 提示
				Toast.makeText(ShopDetailActivity.this,
						getString(R.string.already_inputshop),
						Toast.LENGTH_SHORT).show();
			} else {
				// 添加到我的收藏店铺
				SqlDal.getInstance().InsertMyShop(shopID);
				// 保存店铺详细信息至本地
				Commons.saveShopDetail(shopID, discountInfo, productInfo,
						cellInfo);
				// 弹出“保存成功”提示
				Toast.makeText(ShopDetailActivity.this,
						getString(R.string.save_success), Toast.LENGTH_SHORT)
						.show();
				// 入驻成功动画同时未阅读++
				shop_iv_anim.startAnimation(inputMyShopAnim);
				// The counter and badge change together here; onResume applies the same rule when
				// returning later.
				Constants.notLookShopNum++;// 店铺未阅读数量++
				btn_notlookNum.setVisibility(View.VISIBLE);
				btn_notlookNum.setText(Constants.notLookShopNum + "");
				// 添加命令方法
				Commons.createShopCmd(getApplicationContext(), shopID);
				// 友盟统计
				MobclickAgent.onEvent(this, "Bag");
			}
		}
	}
}
