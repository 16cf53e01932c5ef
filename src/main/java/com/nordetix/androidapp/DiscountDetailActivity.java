/*
 * Shows one discount read from the shared Constants.CellInfo map and lets the user comment on it,
 * share it or put it in the bag. onCreate puts back a saved copy of that map if there is one. Then
 * initView wires listeners and hides the optional sections, initData copies values out of the map
 * and starts background threads for related shops, products and comments, and setData fills the
 * header. Each thread stores its list and posts a numbered message to handler, which fills that
 * section on the main thread. Opening a related shop or product replaces Constants.CellInfo, and
 * onDestroy empties it, so the private cellInfo reference is what gets saved and bagged.
 */
package com.nordetix.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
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

/**
 * Listens for both radio-group changes and clicks; every listener set in initView routes to
 * onClick.
 */
public class DiscountDetailActivity extends FinalActivity implements RadioGroup.OnCheckedChangeListener ,View.OnClickListener{

	/**
	 * Link to the full shop list; setShopData shows it only when shopCount is above 2.
	 */
	@ViewInject(id = R.id.dd_about_discount_more)
	RelativeLayout rl_shop_more;
	// 优惠图片
	@ViewInject(id = R.id.dd_head_img)
	ImageView discount_iv;
	// 优惠图片
	@ViewInject(id = R.id.dd_head_img_anim)
	ImageView discount_iv_anim;
	// 优惠名称
	@ViewInject(id = R.id.dd_head_name)
	TextView discount_name;
	// 商户名称
	@ViewInject(id = R.id.dd_discount_info1)
	TextView discount_info1;
	// 截止日期
	@ViewInject(id = R.id.dd_discount_info2)
	TextView discount_info2;
	// 下面的描述内容
	@ViewInject(id = R.id.dd_description)
	TextView discount_description;

	// 店铺列表
	@ViewInject(id = R.id.dd_about_discount)
	ListView lv_shop;
	// 商品画廊
	private AlignLeftGallery gallery;

	// 评论
	@ViewInject(id = R.id.dd_comment_title)
	TextView tv_comment_num;

	/**
	 * The three bottom buttons are wired to onClick in initView and handled there.
	 */
	private RadioButton rb_comment;
	private RadioButton rb_share;
	private RadioButton rb_bag;
	/**
	 * Badge showing Constants.notLookNum; hidden when the counter is 0, and inputMyBag raises it
	 * after a save.
	 */
	@ViewInject(id = R.id.rlf_btn_notlookNum)
	Button btn_notlookNum;
	@ViewInject(id = R.id.dd_about_one_title)
	TextView tv_pro_num;
	@ViewInject(id = R.id.dd_about_two_title)
	TextView tv_shop_num;
	/**
	 * Share panel; hidden at start, shown by the share button once a user or ICCID is set, or
	 * after login returns with a UserID.
	 */
	private RelativeLayout rl_share;
	private FinalBitmap fb;
	private IWXAPI api;
	/**
	 * Rebuilt for each WeChat share; holds only the latest request.
	 */
	private SendMessageToWX.Req req;
	private String imgUrl = null;
	private String bigImgUrl = null;
	private String disName = null;
	private String merName = null;
	private String description = null;
	/**
	 * Used as a string for requests, share links and the bag lookup, but parsed with
	 * Integer.parseInt when saving, so a non-numeric id throws there.
	 */
	private String disID = null;
	private String TypeID = null;
	/**
	 * Picks the branch in inputMyBag; null or empty counts as TYPE_NORMAL.
	 */
	private String discountType = null;// 优惠类型
	/**
	 * Passed unchanged by the TYPE_NORMAL branch of inputMyBag; the TYPE_NORDETIX branch builds
	 * its own local code.
	 */
	private String ExchangeCode = "";// 优惠券号
	private Animation shareAnim;
	private Animation inputMyBagAnim;
	@ViewInject(id =R.id.dd_gallery_right_img)
	ImageButton iv_pro_more;

	@ViewInject(id = R.id.dd_about_one)
	LinearLayout ll_about1;
	@ViewInject(id = R.id.dd_about_two)
	LinearLayout ll_about2;
	@ViewInject(id =R.id.dd_comment_content)
	RelativeLayout rl_comment;
	@ViewInject(id =R.id.dd_comment_uname)
	TextView tv_comment_uname;
	@ViewInject(id =R.id.dd_comment_time)
	TextView tv_comment_date;
	@ViewInject(id =R.id.dd_comment_content_tv)
	TextView tv_comment_content;
	/**
	 * 产品、店铺、评论数量
	 */
	private int proCount = 0;
	/**
	 * The counts come as strings from the map; if parsing fails they keep 0 and the matching
	 * section is never loaded.
	 */
	private int shopCount = 0;
	private int commCount = 0;
	/**
	 * Replaced wholesale by the worker thread; ShopAdapter is created only after message 1
	 * arrives, so it reads the new list.
	 */
	private ArrayList<HashMap<String, Object>> shopInfo = new ArrayList<HashMap<String, Object>>();
	private ArrayList<HashMap<String, Object>> productInfo = new ArrayList<HashMap<String, Object>>();
	// 本优惠的数据：打开相关店铺或商品会替换 Constants.CellInfo
	private HashMap<String, Object> cellInfo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discount_detail);
		// The static map may by now hold another item or an empty map, so the copy written in
		// onSaveInstanceState is put back before initData reads it.
		if (savedInstanceState != null)
			Constants.CellInfo = (HashMap<String, Object>) savedInstanceState.getSerializable("CellInfo");
		// Order matters: initData sets view text and starts threads whose results touch views, and
		// setData needs the fields and FinalBitmap that initData prepares.
		initView();
		initData();
		setData();
	}
    //统计页面
	@Override
	protected void onPause(){
		MobclickAgent.onPause(this);
		super.onPause();
	}
	@Override
	public void onResume() {
		// Re-read on every resume so the badge follows the shared counter after other screens
		// change it.
		if(Constants.notLookNum==0)
		{
			btn_notlookNum.setVisibility(View.INVISIBLE);
		}
		else
		{
			btn_notlookNum.setText(Constants.notLookNum+"");
		}
		super.onResume();
		MobclickAgent.onResume(this);
	}
	@Override
	public void onRestart() {
		super.onRestart();
		// Rebuilds the comment preview from Constants.CommentInfo on return without a new request,
		// showing the first entry that list now holds.
		setCommentData();
	}

	private void initView() {
		Log.d("OnLineNordeTix","1.初始化视图");
		// The gallery has no ViewInject annotation, so it is looked up by hand.
		gallery = (AlignLeftGallery)findViewById(R.id.dd_product_gallery);

		findViewById(R.id.dd_back).setOnClickListener(this);
		btn_notlookNum.setOnClickListener(this);

		rb_comment = (RadioButton)findViewById(R.id.dd_rb_comment);
		rb_share = (RadioButton)findViewById(R.id.dd_rb_share);
		rb_bag = (RadioButton)findViewById(R.id.dd_rb_bag);
		rb_comment.setOnClickListener(this);
		rb_share.setOnClickListener(this);
		rb_bag.setOnClickListener(this);

		findViewById(R.id.fav_btn_weixin).setOnClickListener(this);
		findViewById(R.id.fav_btn_weixin1).setOnClickListener(this);
		findViewById(R.id.fav_btn_weibo).setOnClickListener(this);
		findViewById(R.id.fav_btn_cancel_share).setOnClickListener(this);
		
		iv_pro_more.setOnClickListener(this);
		findViewById(R.id.dd_about_discount_more).setOnClickListener(this);
		rl_share = (RelativeLayout) findViewById(R.id.fav_rl_share);
		rl_share.setVisibility(View.GONE);
		if(Constants.notLookNum==0)
		{
			btn_notlookNum.setVisibility(View.INVISIBLE);
		}
		else
		{
			btn_notlookNum.setText(Constants.notLookNum+"");
		}
		// Related products, shops and the comment preview stay hidden until their data arrive and
		// are non-empty.
		ll_about1.setVisibility(View.GONE);
		ll_about2.setVisibility(View.GONE);
		rl_comment.setVisibility(View.GONE);
		rl_comment.setOnClickListener(this);
		lv_shop.setOnItemClickListener(new ItemShopListener());
		gallery.setOnItemClickListener(new ItemProductListener());
		Log.d("OnLineNordeTix","2.初始化视图");
	}

	private void initData() {
		Log.d("OnLineNordeTix","3.初始化数据");
		api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
		api.registerApp("YOUR_WECHAT_APP_ID");
		shareAnim = AnimationUtils.loadAnimation(this, R.anim.anim_change_photo);
		inputMyBagAnim = AnimationUtils.loadAnimation(this, R.anim.input_my_bag_anim);
		// Kept separately because Constants.CellInfo is replaced when a related item opens and
		// emptied in onDestroy; this reference is what gets saved and bagged.
		cellInfo = Constants.CellInfo;
		imgUrl = (String) Constants.CellInfo.get("SmallImageUrl");
		bigImgUrl = (String) Constants.CellInfo.get("BigImageUrl");
		disName = (String) Constants.CellInfo.get("DiscountName");
		merName = (String) Constants.CellInfo.get("MerchantName");
		description = (String) Constants.CellInfo.get("DiscountDetail");
		discountType= (String) Constants.CellInfo.get("DiscountType");

		fb = FinalBitmap.create(this);
		// FinalBitmap caches images on disk under this path and shows no_img when a load fails.
		fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		fb.configLoadfailImage(R.drawable.no_img);//添加一张失败图片
		// 获取数据，ID,产品个数，店铺个数
		try
		{
		// One catch covers all five reads: a failure stops the rest, e.g. a missing ProductCount
		// leaves proCount, shopCount and commCount all at 0.
		disID = (String) Constants.CellInfo.get("DiscountID");
		TypeID =(String)  Constants.CellInfo.get("TypeID");
		proCount = Integer.valueOf((String) Constants.CellInfo.get("ProductCount"));
		shopCount = Integer.valueOf((String) Constants.CellInfo.get("ShopCount"));
		commCount = Integer.valueOf((String) Constants.CellInfo.get("CommentCount"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("OnLineNordeTix", "店铺总数：" + shopCount + "产品总数：" + proCount+" 评论总数："+commCount);
		// Each fetch starts only for a positive count, so a zero count sends no request and leaves
		// its section hidden.
		if (shopCount > 0) {
			getShopAbout();
		}
		if (proCount > 0) {
			getProductAbout();
		}
		if(commCount>0)
		{
			// For example commCount 5 gives "5条评论".
			tv_comment_num.setText(commCount+"条评论");
			getComment();
		}
		else
		{
			tv_comment_num.setText("");
		}
		Log.d("OnLineNordeTix","4.初始化数据");
	}
    //查看大图
	public void toBigImg(View v)
	{
		Log.d("OnLineNordeTix","显示大图");
		// bigImgUrl is null when the map has no BigImageUrl entry.
		Commons.FullScreenImage(this, bigImgUrl);
	}
	//获取评论
	private void getComment()
	{
		new Thread(){
			public void run() {
				// The call runs off the main thread; the result goes into the shared
				// Constants.CommentInfo and message 3 makes setCommentData run on the main thread.
				Constants.CommentInfo=Commons.getCommentInfo("TYPE_DISCOUNT",disID,"0",String.valueOf(commCount));
				handler.obtainMessage(3).sendToTarget();
			};
		}.start();
	}
	private void getShopAbout() {
		new Thread() {
			public void run() {
				// The shop request passes 0 and 2 as its last arguments, against 0 and 20 for
				// products.
				shopInfo = Commons.getDiscountInfo("GetShopInfo", "SCENE_DISCOUNT", disID, "", TypeID, 0, 2);
				Log.d("OnLineNordeTix", "店铺数目，内容：" + shopInfo.size() + shopInfo.toString());
				handler.obtainMessage(1).sendToTarget();
			}
		}.start();
	}

	private void getProductAbout() {
		new Thread() {
			public void run() {
				productInfo = Commons.getDiscountInfo("GetProductInfo", "SCENE_DISCOUNT", disID, "",TypeID, 0, 20);
				Log.d("OnLineNordeTix", "商品数目，内容：" + productInfo.size()	+ productInfo.toString());
				handler.obtainMessage(2).sendToTarget();
			}
		}.start();
	}

	/**
	 * Created while the activity is built on the main thread, so handleMessage runs there; codes
	 * 1, 2 and 3 fill shops, products and the comment preview, and other codes are ignored.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			Log.d("OnLineNordeTix","获取数据完毕，设置数据");
			switch (msg.what) {
			case 1:
				setShopData();
				break;
			case 2:
				setProductData();
				break;
			case 3:
				setCommentData();
				break;
			}
		}

	};

	private void setCommentData() {
		Log.d("OnLineNordeTix","5.评论");
		// Only the first comment is previewed; an empty list leaves rl_comment hidden.
		if (Constants.CommentInfo.size() > 0) {
			rl_comment.setVisibility(View.VISIBLE);
			HashMap<String, Object> commInfo=Constants.CommentInfo.get(0);
			String uname=(String) commInfo.get("UserName");
			String date=(String) commInfo.get("CommentDate");
			String content=(String) commInfo.get("Content");
			tv_comment_uname.setText(uname);
    		tv_comment_date.setText(Commons.timestampToDate(date));
			tv_comment_content.setText(content);			
		}
		Log.d("OnLineNordeTix","6.评论");
	}
	private void setShopData() {
		Log.d("OnLineNordeTix","6.店铺数据");
		// shopCount is the total from the map, not the fetched size: with 5 shops and 2 fetched,
		// two rows show plus the more link.
		if(shopCount>2)
		{
			rl_shop_more.setVisibility(View.VISIBLE);
			rl_shop_more.setOnClickListener(this);
		}
		if (shopInfo.size() > 0) {
			ll_about2.setVisibility(View.VISIBLE);
		}
		tv_shop_num.setText(shopCount + "家相关店铺");
		lv_shop.setAdapter(new ShopAdapter());
		Utility utility = new Utility();
		utility.setListViewHeightBasedOnChildren(lv_shop);
		Log.d("OnLineNordeTix","7.店铺数据");
	}

	/**
	 * Feeds the product gallery from productInfo as it stands when the gallery asks.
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
			String url = (String) productInfo.get(position).get("SmallImageUrl");
			// Inflates a fresh item on every call and loads SmallImageUrl through FinalBitmap.
			View view = LayoutInflater.from(DiscountDetailActivity.this).inflate(R.layout.detailgalleryitem, null);
			ImageView iv = (ImageView) view.findViewById(R.id.gallery_item_image);
			fb.display(iv, url);
			return view;
		}

	}

	/**
	 * Row content is drawn by ListItemView with type TYPE_SHOP.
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
			View view = LayoutInflater.from(DiscountDetailActivity.this).inflate(R.layout.discount_list_item, null);
			HashMap<String, Object> discountMap = shopInfo.get(position);
			String type = "TYPE_SHOP";
			new ListItemView(fb).setListItemView(DiscountDetailActivity.this, view, discountMap, type);
			return view;
		}

	}

	private void setProductData() {
		Log.d("OnLineNordeTix","8.商品");
		if (productInfo.size() > 0) {
			ll_about1.setVisibility(View.VISIBLE);
		}
		// Shows the total from the map, which can be larger than the number of fetched products.
		tv_pro_num.setText(proCount + "个相关产品");
		gallery.setAdapter(new ProductAdapter());
		Log.d("OnLineNordeTix","8.商品");
	}

	private void setData() {
		Log.d("OnLineNordeTix","9.setdata");
		Log.d("OnLineNordeTix","优惠图片地址："+imgUrl);
		// The overlay image gets the same picture so that inputMyBag can animate it.
		fb.display(discount_iv, imgUrl);
		fb.display(discount_iv_anim, imgUrl);
		discount_name.setText(disName);
		discount_info1.setText( merName);
		String time = (String) Constants.CellInfo.get("ExpireDate");
		// ExpireDate is optional; without it the second info line keeps its layout text.
		if (time != null) {
			time = Commons.timestampToDate(time);
			discount_info2.setText("截止时间：" + time);
		}
		// Strips HTML to plain text and overwrites description, so shares send the plain form.
		description=Html.fromHtml(description).toString();
		discount_description.setText(description);
		Log.d("OnLineNordeTix","10.setdata");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Empties the shared map when this screen is destroyed; a recreated instance relies on the
		// copy saved in onSaveInstanceState.
		Constants.CellInfo = new HashMap<String, Object>();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves cellInfo rather than Constants.CellInfo, which may point to a related shop or
		// product by now.
		outState.putSerializable("CellInfo", cellInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Reached after the login started by share with request code 1; requestCode and resultCode
		// are ignored and only UserID is checked, so an ICCID alone shows the failure toast here.
		if (Constants.UserID > 0) {
			rl_share.setAnimation(shareAnim);
			rl_share.setVisibility(View.VISIBLE);
		} else {
			Toast.makeText(this, "登陆失败！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dd_back:// 回退
			finish();
			break;
		case R.id.dd_rb_comment:
			Intent i = new Intent(this,AddCommentActivity.class);
			i.putExtra("id", disID);
			i.putExtra("title", disName);
			i.putExtra("type", "TYPE_DISCOUNT");
			startActivity(i);
			break;
		case R.id.dd_rb_share:// 分享
			// Sharing needs a UserID or an ICCID; with neither, login starts for a result handled
			// in onActivityResult.
			if (Constants.UserID == 0 && Constants.ICCID == 0) {
				startActivityForResult(new Intent().setClass(this, LoginActivity.class).putExtra("isshow", 0), 1);
			} else {
				rl_share.setAnimation(shareAnim);
				rl_share.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.dd_rb_bag:// 放入包包
			inputMyBag();
			break;
		case R.id.rlf_btn_notlookNum:// 查看通知
			Commons.jump(this, MybagActivity.class);
			break;
		case R.id.dd_gallery_right_img:// 更多商品
			moreProduct();
			break;
		case R.id.dd_about_discount_more:// 更多店铺
			moreShop();
			break;
		case R.id.dd_comment_content:// 查看评论
			Intent intent=new Intent(this,CommentActivity.class);
			intent.putExtra("id", disID);
			intent.putExtra("title", disName);
			startActivity(intent);
			break;
		// 微信分享
		case R.id.fav_btn_weixin:// wx 朋友圈分享---------------------------------
			rl_share.setVisibility(View.GONE);
			// Without WeChat installed, a dialog offers an install link and a cancel button that
			// does nothing.
			if (api.isWXAppInstalled()) {
				WXWebpageObject webpage = new WXWebpageObject();
				// The shared link ends with the discount id.
				webpage.webpageUrl = "http://www.shop.example/yh/detail/?yid" + "=" + disID;

				WXMediaMessage msg = new WXMediaMessage(webpage);
				// The timeline share puts the description into the title as well and adds a
				// thumbnail; the chat share further down has neither.
				msg.title = "推荐一个很好的优惠给你哦\n" + description;
				msg.description = "[" + disName + "] " + description + "\n" + imgUrl;
				Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.reocmmond_mark);
				msg.setThumbImage(thumb);

				req = new SendMessageToWX.Req();
				// The current time in milliseconds labels this request.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				// WXSceneTimeline posts to the timeline; the chat branch uses WXSceneSession.
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				api.sendReq(req);
			} else {
				new AlertDialog.Builder(this).setMessage("啊哦~~您好像没有安装微信哦~~").setPositiveButton("安装", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("https://cdn2.down.apk.gfan.com/asdf/Pfiles/2012/11/3/67340_057b88df-4760-429c-bffe-b9a62bc5623b.apk");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}

				}).setNegativeButton(R.string.update_cancle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
			break;
		case R.id.fav_btn_weixin1:// wx 朋友分享------------------------------------
			rl_share.setVisibility(View.GONE);
			if (api.isWXAppInstalled()) {
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = "http://www.shop.example/yh/detail/?yid" + "=" + disID;

				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = "推荐一个很好的优惠给你哦";
				msg.description = "[" + disName + "] " + description + "\n" + imgUrl;

				req = new SendMessageToWX.Req();
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				req.scene = SendMessageToWX.Req.WXSceneSession;
				api.sendReq(req);
			} else {
				new AlertDialog.Builder(this).setMessage("啊哦~~您好像没有安装微信哦~~").setPositiveButton("安装", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Uri uri = Uri.parse("https://cdn2.down.apk.gfan.com/asdf/Pfiles/2012/11/3/67340_057b88df-4760-429c-bffe-b9a62bc5623b.apk");
						Intent it = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(it);
					}
				}).setNegativeButton(R.string.update_cancle, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
			break;
		// 微博分享----------------------
		case R.id.fav_btn_weibo:
			rl_share.setVisibility(View.GONE);
			// The weibo share gets everything in extras, and the same imgUrl goes into both
			// shareImageUrl and localImage.
			Intent toShare = new Intent(this, ShareActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("MerchantName", merName);
			bundle.putString("shareTitle", disName);
			bundle.putString("shareImageUrl", imgUrl);
			bundle.putString("bigImgeUrl",bigImgUrl);
			bundle.putString("DisountUrl", "http://www.shop.example/yh/detail/?yid" + "=" + disID);
			bundle.putString("localImage", imgUrl);
			toShare.putExtras(bundle);
			startActivity(toShare);
			break;
		case R.id.fav_btn_cancel_share:// 取消分享
			rl_share.setVisibility(View.GONE);
			break;
		default:
			break;
		}
	}

	class ItemShopListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if (!Commons.IsNetwork(DiscountDetailActivity.this)) {// 如果没有网络
				Toast.makeText(DiscountDetailActivity.this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT).show();
			} else {
	
				// Swapping the shared map before the jump is how the detail screen receives its
				// item; this is why cellInfo is kept apart.
				Constants.CellInfo = shopInfo.get(position);
				Commons.jump(DiscountDetailActivity.this, ShopDetailActivity.class);
			}
		}

	}

	class ItemProductListener implements AlignLeftGallery.IOnItemClickListener {

		@Override
		public void onItemClick(int position) {
			if (!Commons.IsNetwork(DiscountDetailActivity.this)) {// 如果没有网络
				Toast.makeText(DiscountDetailActivity.this, "糟糕，好像木有网络~", Toast.LENGTH_SHORT).show();
			} else {
				Constants.CellInfo = productInfo.get(position);
				Commons.jump(DiscountDetailActivity.this, ProductDetailActivity.class);
			}
		}
	}

	private void moreShop() {
		// Stores the scene and discount id through Commons before the list screen starts, since
		// the intent carries only a title.
		Commons.setJumpHashMap("", "", "SCENE_DISCOUNT", disID);
		Intent i = new Intent(this, ShopListActivity.class);
		i.putExtra("title", "相关店铺");
		startActivity(i);
	}

	private void moreProduct() {
		Commons.setJumpHashMap("", "", "SCENE_DISCOUNT", disID);
		Intent i = new Intent(this, ProductListActivity.class);
		i.putExtra("title", "相关商品");
		startActivity(i);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.dd_rb_comment:
			Intent intent=new Intent(this,CommentActivity.class);
			intent.putExtra("id",disID );
			intent.putExtra("type", "TYPE_DISCOUNT");
			intent.putExtra("title", disName);
			startActivity(intent);
			rb_comment.setChecked(false);
			break;
		case R.id.dd_rb_share:
			rl_share.setVisibility(View.VISIBLE);
			rb_comment.setChecked(false);
			break;
		case R.id.dd_rb_bag:
			if(Constants.UserID>0)
			{
			inputMyBag();}
			else
			{
				Commons.jump(this, LoginActivity.class);
			}
			rb_comment.setChecked(false);
			break;
		default:
			break;
		}
	}

	/**
	 * 添加到我的背包
	 */
	private void inputMyBag() {
		// Without a UserID or an ICCID, login opens and nothing is stored, though the event below
		// is still logged.
		if (Constants.UserID == 0 && Constants.ICCID == 0) {
			Intent intent = new Intent(this, LoginActivity.class);
			intent.putExtra("isshow", 0);
			startActivity(intent);
		} else {
			// 判断是否已经收藏
			if (SqlDal.getInstance().GetBagByID(disID).size() > 0) {
				Toast.makeText(this, getString(R.string.already_inputbag), Toast.LENGTH_SHORT).show();
				return;
			}
			// 判断优惠的类型
			if ("TYPE_NORMAL".equals(discountType) || TextUtils.isEmpty(discountType)) {
				// Normal discounts are stored with an empty code.
				SqlDal.getInstance().InsertFavourite(Integer.parseInt(disID), "");
				boolean flag = Commons.saveDiscountDetail(disID, shopInfo,productInfo,cellInfo);
				Log.d("OnLineNordeTix","保存详细信息到本地："+flag);
				discount_iv_anim.startAnimation(inputMyBagAnim);// 启动动画
				// The badge counter is shared, so other screens see the new count.
				Constants.notLookNum++;
				btn_notlookNum.setVisibility(View.VISIBLE);
				btn_notlookNum.setText(Constants.notLookNum + "");
				Toast.makeText(this, getString(R.string.input_success), Toast.LENGTH_SHORT).show();
				Commons.createDiscountCmd(getApplicationContext(), disID, ExchangeCode);
			} else if ("TYPE_NORDETIX".equals(discountType)) {

				int user = 0;
				// The code owner is UserID when set, otherwise ICCID.
				if (Constants.UserID == 0) {
					user = Constants.ICCID;
				} else {
					user = Constants.UserID;
				}
				// 产生优惠码
				String ExchangeCode = Commons.getString(6, disID, "0") + "-" + Commons.getString(6, String.valueOf(user), "0");
				// 存储优惠信息到本地
				SqlDal.getInstance().InsertFavourite(Integer.parseInt(disID), ExchangeCode);
				Log.d("OnLineNordeTix","开始存储优惠信息");
				boolean flag =Commons.saveDiscountDetail(disID, shopInfo,productInfo,cellInfo);
				Log.d("OnLineNordeTix","保存详细信息到本地："+flag);
				discount_iv_anim.startAnimation(inputMyBagAnim);// 启动动画
				Constants.notLookNum++;
				btn_notlookNum.setVisibility(View.VISIBLE);
				btn_notlookNum.setText(Constants.notLookNum + "");

				Toast.makeText(this, getString(R.string.input_success), Toast.LENGTH_SHORT).show();

				Commons.createDiscountCmd(getApplicationContext(), disID, ExchangeCode);
			}
		}

		// Logged on every call that does not return early, including the login path and discount
		// types that match neither branch and save nothing.
		MobclickAgent.onEvent(DiscountDetailActivity.this, "Bag");// 添加到包包
	}
}
