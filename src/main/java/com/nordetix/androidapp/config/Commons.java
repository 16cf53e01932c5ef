/*
 * Static helpers shared by the app's screens. Every server call wraps its data in a
 * {"Function","UserID","Data"} JSON envelope, posts it as one form field, and parses a reply in
 * which a "result" of "0" means success. Small private helpers (jsonData, serverReply, ok,
 * serverRows, serverMap, ticketReply) turn replies into lists of string maps, a single map, or
 * null. Shared state lives in Constants, in MineActivity statics, in one private preferences file
 * that also queues bag and shop sync commands until the cloud sync methods upload them, and in a
 * local database under DB_DIR. The network methods block the calling thread.
 */
package com.nordetix.androidapp.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.nordetix.androidapp.DiscountDetailActivity;
import com.nordetix.androidapp.ImageToWebUrl;
import com.nordetix.androidapp.MineActivity;
import com.nordetix.androidapp.ProductDetailActivity;
import com.nordetix.androidapp.R;
import com.nordetix.androidapp.ShopDetailActivity;
import com.nordetix.androidapp.db.SqliteOperation;
import com.nordetix.androidapp.utils.FileOperation;
import com.nordetix.androidapp.utils.FileUtils;
import com.nordetix.service.UploadDataService;
import com.nordetix.utils.JsonUtils;
import com.tencent.weibo.sdk.android.component.Authorize;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

/**
 * 公共方法：跳转、网络、服务器接口、数据转换等。
 */
public class Commons {

	/**
	 * Directory holding nordetix.db and the downloaded images; copyDatabase, saveRows,
	 * downdLoadImageFromNet and downLoadAllQRImage all write under it.
	 */
	private static final String DB_DIR = "/data/data/com.nordetix.androidapp/nordetix/";

	// 新版本的下载地址（服务器返回）
	private static String newVersionUrl = "";

	// ======================== 版本与设备 ========================

	public static String getVersionName(Context context) {
		try {
			// Returns the empty string when the package info cannot be read, and checkVersionInfo
			// then treats the current version as 0.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getDevicedId(Context context) {
		String id = null;
		try {
			// getDeviceId can throw without the phone-state permission or can return null; in
			// either case the Android ID is used instead.
			id = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			Log.d("OnLineNordeTix", "无法读取设备ID：" + e);
		}
		if (id == null) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id;
	}

	public static String getLocaleLanguage() {
		Locale l = Locale.getDefault();
		// For example, a default locale of Chinese in Hong Kong gives "zh-HK", and a locale with
		// no country gives "zh-".
		return l.getLanguage() + "-" + l.getCountry();
	}

	/**
	 * 创建本地数据库 nordetix.db 及 SqlDal 读取而不自建的表
	 */
	public static void copyDatabase(Context context) {
		// The directory is created first because openOrCreateDatabase does not create missing
		// parent directories.
		new File(DB_DIR).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_DIR + "nordetix.db", null);
		// "create table if not exists" leaves existing tables and their rows untouched, so this
		// can run on every start.
		db.execSQL("create table if not exists TB_Favourite(DiscountID INTEGER,ExchangeCode TEXT,CreateDate TEXT)");
		db.execSQL("create table if not exists TB_Discount(DiscountID INTEGER,EndDate TEXT)");
		db.execSQL("create table if not exists TB_Shop(ShopTimeStamp INTEGER)");
		db.close();
	}

	/**
	 * 获取服务器上的版本信息，失败时为空对象
	 */
	public static JSONObject getNewVersion(Context context) {
		// Both a failed request and a non-zero result give an empty object, which checkVersionInfo
		// reads as version "" and therefore as no update.
		JSONObject data = jsonData("Version", getVersionName(context), "Platform", "android");
		JSONObject reply = serverReply(data, "GetNewVersion");
		JSONObject info = ok(reply) ? reply.optJSONObject("data") : null;
		return info == null ? new JSONObject() : info;
	}

	/**
	 * 服务器版本比当前版本新时标记并提示更新
	 */
	public static void checkVersionInfo(Activity activity, JSONObject serverInfo) {
		String serverVersion = serverInfo.optString("VersionName", "");
		// Versions are compared part by part as numbers, the shorter one padded with zeros and
		// non-numeric parts read as 0, stopping at the first difference. For example, server 1.10
		// against current 1.9 compares 1 with 1, then 10 with 9, so diff is positive and an update
		// is offered; 2.0 against 2 counts as equal.
		String[] s = serverVersion.split("\\.");
		String[] c = getVersionName(activity).split("\\.");
		int diff = 0;
		for (int i = 0; diff == 0 && i < Math.max(s.length, c.length); i++) {
			diff = Integer.compare(i < s.length ? parseInt(s[i]) : 0, i < c.length ? parseInt(c[i]) : 0);
		}
		// The flag is rewritten on every call, so an older or equal server version clears an
		// earlier true.
		Constants.IsHaveNewVersion = diff > 0;
		if (Constants.IsHaveNewVersion) {
			Constants.NewVersionMsg = serverInfo.optString("VersionDesc", "");
			// The URL is kept in a static so the dialog's button handler reads it when it is
			// pressed.
			newVersionUrl = serverInfo.optString("DownloadUrl", "");
			showNewVersionDialog(activity, Constants.NewVersionMsg);
		}
	}

	private static int parseInt(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	public static void showNewVersionDialog(final Activity activity, String msg) {
		new AlertDialog.Builder(activity).setTitle("发现新版本").setMessage(msg)
				.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// With an empty download URL, the update button only closes the dialog.
						if (!TextUtils.isEmpty(newVersionUrl)) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newVersionUrl)));
						}
					}
				}).setNegativeButton("以后再说", null).show();
	}

	// ======================== 网络与服务器 ========================

	public static boolean IsNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When there is no active network this is null and the method returns false.
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * 组装服务器请求：{"Function":func,"UserID":用户ID,"Data":data}
	 */
	public static String getFinalJsonData(JSONObject data, String func) {
		JSONObject json = new JSONObject();
		try {
			json.put("Function", func);
			// The current Constants.UserID goes into every request, whatever function is called.
			json.put("UserID", Constants.UserID);
			json.put("Data", data);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	/**
	 * 以表单字段 message 提交请求，返回服务器应答文本，失败为 ""
	 */
	public static String getHttpResult(String jsonData) {
		HttpURLConnection conn = null;
		try {
			// The whole JSON envelope is URL-encoded into one form field named by
			// JsonUtils.MESSAGE, so the body is that name, "=", and the encoded JSON.
			byte[] body = (JsonUtils.MESSAGE + "=" + URLEncoder.encode(jsonData, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(JsonUtils.URL).openConnection();
			// Timeouts of 15 s to connect and 30 s to read limit how long the calling thread
			// blocks.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(body);
			out.close();
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				bos.write(buf, 0, n);
			}
			in.close();
			// The reply is always decoded as UTF-8, whatever charset the server declares.
			String result = bos.toString("UTF-8");
			Log.d("OnLineNordeTix", func(jsonData) + " 返回：" + result);
			return result;
		} catch (Exception e) {
			Log.d("OnLineNordeTix", "请求失败：" + e);
			// Every failure returns the empty string, including timeouts and HTTP error statuses
			// that make getInputStream throw, so callers that parse the result as JSON get a
			// JSONException.
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * func is used only for the log line; a body that is not JSON logs an empty function name.
	 */
	private static String func(String jsonData) {
		try {
			return new JSONObject(jsonData).optString("Function");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * 请求数据：依次为键、值（值为 null 的键不放入）
	 */
	private static JSONObject jsonData(Object... keysAndValues) {
		JSONObject data = new JSONObject();
		try {
			// Arguments come in key, value pairs, and keys have to be Strings. JSONObject.put with
			// a null value removes the key, which is why null values are left out.
			for (int i = 0; i < keysAndValues.length; i += 2) {
				data.put((String) keysAndValues[i], keysAndValues[i + 1]);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return data;
	}

	/**
	 * 服务器应答 {"result","errdesc","data"}；没有应答（不是 JSON）时为 null
	 */
	private static JSONObject serverReply(JSONObject data, String func) {
		try {
			// A failed request yields "" and so null here, the same as any reply that is not JSON.
			return new JSONObject(getHttpResult(getFinalJsonData(data, func)));
		} catch (JSONException e) {
			return null;
		}
	}

	private static boolean ok(JSONObject reply) {
		// optString turns a numeric 0 into "0", so a number or a string in result both count as
		// success.
		return reply != null && "0".equals(reply.optString("result"));
	}

	/**
	 * 成功应答的 data 数组转成的列表；失败时为空列表
	 */
	private static ArrayList<HashMap<String, Object>> serverRows(JSONObject reply) {
		// A missing data field, or one that is not an array, gives an empty list through
		// JsonArray2List's null check.
		return ok(reply) ? JsonArray2List(reply.optJSONArray("data")) : new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * 成功应答的 data 对象转成的 map（同 JsonArray2List）；失败时为 null
	 */
	private static HashMap<String, Object> serverMap(JSONObject reply) {
		if (!ok(reply)) {
			return null;
		}
		// The data object is wrapped in a one-element array so it goes through the same conversion
		// rules as list rows.
		JSONArray one = new JSONArray();
		one.put(reply.optJSONObject("data"));
		return JsonArray2List(one).get(0);
	}

	/**
	 * 获取首页布局；原始数据 {"ModelInfo":[...]} 存入 Constants.HistoryHomePageLayout；失败返回 null
	 */
	public static ArrayList<HashMap<String, Object>> getHomePageContent() {
		try {
			// This method parses the reply itself instead of using serverReply, so an empty reply
			// lands in the catch and returns null.
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(new JSONObject(), "GetHomePageContent")));
			if (!"0".equals(result.getString("result"))) {
				return null;
			}
			JSONObject data = result.getJSONObject("data");
			ArrayList<HashMap<String, Object>> list = JsonArray2List(data.getJSONArray("ModelInfo"));
			// The raw data is cached only after ModelInfo has converted; a reply without ModelInfo
			// throws first and leaves the previous cache.
			Constants.HistoryHomePageLayout = data.toString();
			return list;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取优惠/店铺/商品列表；原始数据 {"DiscountRespo"|"ShopRespo"|"ProductRespo":[...]}
	 * 存入 Constants.HisttoryHomePageRespo；失败返回空列表
	 */
	public static ArrayList<HashMap<String, Object>> getDiscountInfo(String func, String scene, String params,
			String areaID, String typeID, int index, int count) {
		// The function name picks the reply key: GetShopInfo reads ShopRespo, GetProductInfo reads
		// ProductRespo, and every other function reads DiscountRespo.
		String key = "GetShopInfo".equals(func) ? "ShopRespo"
				: "GetProductInfo".equals(func) ? "ProductRespo" : "DiscountRespo";
		try {
			// Null filters are sent as empty strings so those keys are always present; a null
			// scene is left out by jsonData.
			JSONObject data = jsonData("Scene", scene, "Params", params == null ? "" : params, "AreaID",
					areaID == null ? "" : areaID, "TypeID", typeID == null ? "" : typeID, "Index", index, "Count", count);
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(data, func)));
			if ("0".equals(result.getString("result"))) {
				JSONObject rows = result.getJSONObject("data");
				// The whole data object is cached before the list is read, so a reply missing the
				// expected key still replaces the cache and then returns an empty list.
				Constants.HisttoryHomePageRespo = rows.toString();
				return JsonArray2List(rows.getJSONArray(key));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * JSON 数组转列表：嵌套数组保持 JSONArray，其余值转为 String
	 */
	public static ArrayList<HashMap<String, Object>> JsonArray2List(JSONArray array) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		if (array == null) {
			return list;
		}
		for (int i = 0; i < array.length(); i++) {
			JSONObject obj = array.optJSONObject(i);
			// Elements that are not objects are skipped, so the list can be shorter than the
			// array.
			if (obj == null) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				Object v = obj.opt(k);
				// Nested arrays keep their JSONArray type so callers can iterate them. Numbers,
				// booleans, nested objects and JSON null all become strings; for example 12
				// becomes "12" and null becomes "null".
				map.put(k, v instanceof JSONArray ? v : String.valueOf(v));
			}
			list.add(map);
		}
		return list;
	}

	/**
	 * 下载网络图片，存到本地读取图片的目录
	 */
	public static void downdLoadImageFromNet(String imageUrl) {
		if (!TextUtils.isEmpty(imageUrl)) {
			// The file name is the part after the last slash; for example, an address ending in
			// /p/a.jpg is saved as a.jpg, and an address with no slash keeps its whole text.
			new FileUtils().SaveImage(imageUrl, DB_DIR, imageUrl.substring(imageUrl.lastIndexOf('/') + 1), false);
		}
	}

	// ======================== 跳转 ========================

	public static void setJumpHashMap(String areaID, String typeID, String scene, String params) {
		// A fresh map replaces the previous one on each call, so earlier extras are dropped.
		Constants.Extras = new HashMap<String, String>();
		Constants.Extras.put("areaID", areaID);
		Constants.Extras.put("typeID", typeID);
		Constants.Extras.put("scene", scene);
		Constants.Extras.put("params", params);
	}

	public static void jump(Activity activity, Class<?> cls) {
		activity.startActivity(new Intent(activity, cls));
		jumpEffects(activity);
	}

	public static void jumpWithParam(Activity activity, Class<?> cls, String key, String value) {
		Intent intent = new Intent(activity, cls);
		intent.putExtra(key, value);
		activity.startActivity(intent);
		jumpEffects(activity);
	}

	public static void jumpEffects(Activity activity) {
		// overridePendingTransition only affects a transition when it is called right after
		// startActivity or finish.
		activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
	}

	/**
	 * 按图片的目标打开页面：优惠、商品、店铺（数据已在 Constants.CellInfo）或网页
	 */
	public static void jumpPageByTarget(Activity activity, String target, String params) {
		// Any target other than the three detail pages, null included, opens params as a web
		// address in ImageToWebUrl.
		if ("TAR_DISCOUNT".equals(target)) {
			jump(activity, DiscountDetailActivity.class);
		} else if ("TAR_PRODUCT".equals(target)) {
			jump(activity, ProductDetailActivity.class);
		} else if ("TAR_SHOP".equals(target)) {
			jump(activity, ShopDetailActivity.class);
		} else {
			jumpWithParam(activity, ImageToWebUrl.class, "url", params);
		}
	}

	public static void CallKeyBack(Activity activity) {
		activity.finish();
		// It is called after finish so the closing transition uses the back animations.
		activity.overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
	}

	public static void ExitApplication(Activity activity) {
		// 退出时上传本地存储的用户行为与轨迹
		activity.startService(new Intent(activity, UploadDataService.class));
		activity.finish();
	}

	// ======================== 工具 ========================

	/**
	 * 秒级时间戳转 "yyyy-MM-dd"
	 */
	public static String timestampToDate(String time) {
		if (TextUtils.isEmpty(time)) {
			return "";
		}
		try {
			// Seconds are multiplied by 1000 to get the milliseconds Date takes; for example,
			// "86400" is one day after the epoch, formatted in the device's time zone. Non-numeric
			// input is returned unchanged.
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(time.trim()) * 1000));
		} catch (NumberFormatException e) {
			return time;
		}
	}

	public static void freeBmp(Bitmap bmp) {
		// Because isRecycled is checked first, the same bitmap can be passed twice without error.
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	// ======================== 优惠、评论 ========================

	/**
	 * 商圈id对应的名称（与优惠列表的商圈菜单一致）
	 */
	public static String getDiscountNameByArea(String areaID) {
		// Any id not listed, null included, gives the all-areas label.
		if ("62".equals(areaID))
			return "尖沙咀";
		else if ("37".equals(areaID))
			return "铜锣湾";
		else if ("104".equals(areaID))
			return "上水";
		else if ("93".equals(areaID))
			return "元朗";
		else if ("38".equals(areaID))
			return "中环";
		else if ("95".equals(areaID))
			return "屯门";
		else if ("97".equals(areaID))
			return "沙田";
		else if ("63".equals(areaID))
			return "旺角";
		return "所有商圈";
	}

	/**
	 * 分类id对应的名称（与优惠列表的分类菜单一致）
	 */
	public static String getDiscountNameByCategory(String typeID) {
		// Any id not listed, including null and "0", gives the all-categories label.
		if ("1".equals(typeID))
			return "商场打折";
		else if ("2".equals(typeID))
			return "化妆护理";
		else if ("3".equals(typeID))
			return "服饰包包";
		else if ("4".equals(typeID))
			return "母婴家居";
		else if ("5".equals(typeID))
			return "珠宝手表";
		else if ("6".equals(typeID))
			return "手机数码";
		else if ("7".equals(typeID))
			return "生活用品";
		else if ("8".equals(typeID))
			return "特色美食";
		else if ("9".equals(typeID))
			return "休闲娱乐";
		return "所有分类";
	}

	/**
	 * 获取评论（UserName, CommentDate, Content），最新的在前；失败返回空列表
	 */
	public static ArrayList<HashMap<String, Object>> getCommentInfo(String type, String id, String index, String count) {
		// All four values are passed through as strings; a null value is left out of the request.
		return serverRows(serverReply(jsonData("Type", type, "ID", id, "Index", index, "Count", count), "GetCommentInfo"));
	}

	/**
	 * 以当前用户（Constants.UserID）发表评论
	 */
	public static boolean CommitComment(String type, String id, String comment) {
		// Only a result of "0" gives true; no reply or any other result gives false.
		return ok(serverReply(jsonData("Type", type, "ID", id, "Content", comment), "CommitComment"));
	}

	/**
	 * 全屏显示大图（布局 image_show）
	 */
	public static void FullScreenImage(Activity activity, String url) {
		final android.app.Dialog dialog = new android.app.Dialog(activity,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(R.layout.image_show);
		dialog.findViewById(R.id.is_btn).setOnClickListener(new android.view.View.OnClickListener() {
			@Override
			public void onClick(android.view.View v) {
				dialog.dismiss();
			}
		});
		// FinalBitmap loads the image into the dialog's ImageView and shows no_img if loading
		// fails; the dialog is shown without waiting for the image.
		net.tsz.afinal.FinalBitmap fb = net.tsz.afinal.FinalBitmap.create(activity);
		fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		fb.configLoadfailImage(R.drawable.no_img);
		fb.display((android.widget.ImageView) dialog.findViewById(R.id.imageshow_iv), url);
		dialog.show();
	}

	/**
	 * 把优惠及其相关店铺、商品以 JSON 存到本地（DSID：优惠id+"discount"、"discount_shop"、"discount_product"），供包包离线查看
	 */
	public static boolean saveDiscountDetail(String disID, ArrayList<HashMap<String, Object>> shops,
			ArrayList<HashMap<String, Object>> products, HashMap<String, Object> cell) {
		// The discount itself is stored under one DSID through SqlDal, while its shops and
		// products are stored one row each through saveRows.
		boolean flag = com.nordetix.androidapp.db.SqlDal.getInstance().saveDisAndShopInfo(disID + "discount",
				new JSONObject(cell).toString());
		// If saving the shop rows fails, the product rows are skipped; the result is true only
		// when all three writes succeeded.
		return saveRows(disID + "discount_shop", shops) && saveRows(disID + "discount_product", products) && flag;
	}

	/** 以 dsid 缓存每一条（saveDisAndShopInfo 每个 DSID 只存一条）：先删旧的，再逐条插入 */
	private static boolean saveRows(String dsid, ArrayList<HashMap<String, Object>> rows) {
		// Old rows are removed first so that saving again replaces them instead of adding to them.
		com.nordetix.androidapp.db.SqlDal.getInstance().deleteDisAndShopInfo(dsid);
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_DIR + "nordetix.db", null);
		try {
			for (HashMap<String, Object> row : rows) {
				// Bound parameters keep quotes inside the JSON text from ending the SQL string.
				db.execSQL("INSERT INTO DisAndShopInfo(DSID,Info) VALUES (?,?)",
						new Object[] { dsid, new JSONObject(row).toString() });
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			db.close();
		}
	}

	/**
	 * 放入包包的同步命令 ADD,优惠ID,优惠码,时间; 追加到待上传的命令集
	 */
	public static void createDiscountCmd(Context context, String disID, String exchangeCode) {
		// Each command ends with a semicolon so queued commands join into one string, for example
		// "ADD,7,X1,<time>;".
		String cmd = "ADD," + disID + "," + exchangeCode + "," + getCurTime() + ";";
		Log.i("OnLineNordeTix", "生成的命令集 = " + cmd);
		addCmd(context, "discountCmd", cmd);
	}

	/**
	 * 在 value 左边补 pad 到 len 位
	 */
	public static String getString(int len, String value, String pad) {
		// The whole pad string is inserted each time, so getString(4, "7", "0") gives "0007" and
		// getString(4, "7", "ab") gives "abab7"; a value already len long or longer comes back
		// unchanged.
		StringBuilder sb = new StringBuilder(value);
		while (sb.length() < len) {
			sb.insert(0, pad);
		}
		return sb.toString();
	}

	// ======================== 店铺、商品 ========================

	/**
	 * 当前位置（Constants.Lantitude/Longtitude）到店铺的距离，如 "850m"、"1.2km"；没有坐标时为 ""
	 */
	public static String getDistance(String lat, String lon) {
		if (TextUtils.isEmpty(lat) || TextUtils.isEmpty(lon)) {
			return "";
		}
		int m = GetDistance(Constants.Lantitude, Constants.Longtitude, Double.parseDouble(lat), Double.parseDouble(lon));
		// For example, 850 m prints "850m" and 1234 m prints "1.2km"; Locale.US keeps the decimal
		// separator a dot.
		return m < 1000 ? m + "m" : String.format(Locale.US, "%.1fkm", m / 1000.0);
	}

	/**
	 * 两点之间的距离（米）
	 */
	public static int GetDistance(double lat1, double lon1, double lat2, double lon2) {
		// Haversine formula on a sphere of radius 6371000 m, rounded to whole metres. For example,
		// two points 0.01 degrees of latitude apart come out as about 1112 m.
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return (int) Math.round(6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a)));
	}

	/**
	 * 按店铺类别取地图标志：1 购物、2 美食、3 酒店、44 景点、60 兑换
	 */
	public static Drawable getShopMark(int typeId, Context context) {
		// Type ids not listed use the generic location marker.
		int id = typeId == 1 ? R.drawable.location_shopping : typeId == 2 ? R.drawable.location_food
				: typeId == 3 ? R.drawable.location_hotel : typeId == 44 ? R.drawable.location_scene
				: typeId == 60 ? R.drawable.location_change : R.drawable.common_location;
		return context.getResources().getDrawable(id);
	}

	/**
	 * 某点附近（宽、高为半径，单位米）的站点，按距离排序；键 name、id、latitude、longitude
	 */
	public static ArrayList<HashMap<String, Object>> getNearSites(String lat, String lon, String width,
			String height, String count) {
		// The area size and count are passed to the server as given; the ordering and the keys
		// come from the reply.
		return serverRows(serverReply(jsonData("Latitude", lat, "Longitude", lon, "Width", width, "Height", height,
				"Count", count), "GetNearSites"));
	}

	/**
	 * 提交店铺的正确位置；0 为成功
	 */
	public static int updateShopLocation(String shopID, String lat, String lon) {
		try {
			JSONObject data = jsonData("ShopID", shopID, "Latitude", lat, "Longitude", lon);
			// Returns the server's numeric result. A failed request or parse, or a non-numeric
			// result, returns 1.
			return Integer.parseInt(new JSONObject(getHttpResult(getFinalJsonData(data, "UpdateShopLocation")))
					.getString("result"));
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * 上传店铺图片（JPEG，Base64）；返回 "result"（"0" 为成功）与 "errdesc"
	 */
	public static HashMap<String, Object> updateShopImage(Bitmap bmp, String shopID) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// result starts as "1", so any exception returns failure with no errdesc.
		map.put("result", "1");
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// JPEG at quality 100, then Base64 without line breaks, so the image travels as one
			// JSON string.
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, bos);
			JSONObject data = jsonData("ShopID", shopID, "ShopImage",
					android.util.Base64.encodeToString(bos.toByteArray(), android.util.Base64.NO_WRAP));
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(data, "UpdateShopImage")));
			map.put("result", result.getString("result"));
			map.put("errdesc", result.optString("errdesc"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 店铺存入本地：店铺 shopID+"shop"，相关优惠、商品每条一行 shopID+"shop_discount"、shopID+"shop_product"
	 */
	public static boolean saveShopDetail(String shopID, ArrayList<HashMap<String, Object>> discountInfo,
			ArrayList<HashMap<String, Object>> productInfo, HashMap<String, Object> cellInfo) {
		boolean ok = com.nordetix.androidapp.db.SqlDal.getInstance().saveDisAndShopInfo(shopID + "shop",
				new JSONObject(cellInfo).toString());
		// This has the same structure as saveDiscountDetail, with shop keys in place of discount
		// keys.
		return saveRows(shopID + "shop_discount", discountInfo) && saveRows(shopID + "shop_product", productInfo) && ok;
	}

	/**
	 * 排队一条店铺同步命令 "ADD,<shopID>,<yyyy-MM-dd HH:mm:ss>;"（偏好 shopCmd）
	 */
	public static void createShopCmd(Context context, String shopID) {
		addCmd(context, "shopCmd", "ADD," + shopID + "," + getCurTime() + ";");
	}

	/**
	 * 记录用户行为：type 1 存入 TB_Statical（行为），2 存入 TB_MyLocation（轨迹）
	 */
	public static void setBehavesToList(Context context, String sitem, String itemobj, String remark, int type) {
		String userID = String.valueOf(Constants.UserID);
		// The timestamp is in seconds; any type other than 1 or 2 records nothing.
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		if (type == 1) {
			SqliteOperation.getInstance().setStaticalBehavieToDB(userID, sitem, itemobj, timestamp, remark);
		} else if (type == 2) {
			SqliteOperation.getInstance().setStaticalMyLocationToDB(userID, sitem, itemobj, timestamp, remark);
		}
	}

	/**
	 * 提交商品（待审核）；返回商品ID，失败为 null
	 */
	public static String addProduct(JSONObject product) {
		try {
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(product, "AddProduct")));
			if ("0".equals(result.getString("result"))) {
				return result.getJSONObject("data").getString("ProductID");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	// ======================== 搜索 ========================

	/**
	 * 搜索联想：包含关键字的名称及其搜索结果数（SearchText, ResultCount）；失败返回空列表
	 */
	public static ArrayList<HashMap<String, Object>> getLenovoData(String key) {
		return serverRows(serverReply(jsonData("SearchText", key), "GetLenovoData"));
	}

	/**
	 * 搜索：SearchResult（JSONArray）、Type（实际返回的类型）、DiscountCount、ProductCount、ShopCount、
	 * ShopFilter（JSONArray）；失败时无结果
	 */
	public static HashMap<String, Object> getSearchResult(String key, String type, int index, int count) {
		// Defaults are filled first so every key is present; a successful reply then overwrites
		// them and adds its own keys, each value keeping its JSON type instead of being turned
		// into a string.
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SearchResult", new JSONArray());
		map.put("Type", type);
		map.put("DiscountCount", "0");
		map.put("ProductCount", "0");
		map.put("ShopCount", "0");
		map.put("ShopFilter", new JSONArray());
		try {
			JSONObject data = jsonData("SearchText", key, "Type", type, "Index", index, "Count", count);
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(data, "GetSearchResult")));
			if ("0".equals(result.getString("result"))) {
				JSONObject reply = result.getJSONObject("data");
				Iterator<String> keys = reply.keys();
				while (keys.hasNext()) {
					String k = keys.next();
					map.put(k, reply.get(k));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	// ======================== 账号 ========================

	private static final String XML = "VERSION_TWO_FOUR_FOUR_SETING";

	/**
	 * 登录：Result 为用户ID（大于0成功，否则失败，ErrorDes 为原因），另有 NickName、FaceImage
	 */
	public static HashMap<String, Object> loginService(String loginName, String password, String deviceID) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		// The defaults describe a failure, a Result of "0" with a network message; only a
		// successful reply replaces Result with the user id.
		map.put("Result", "0");
		map.put("ErrorDes", "网络不给力，请稍后再试");
		try {
			JSONObject data = jsonData("LoginName", loginName, "PassWord", password, "DeviceID",
					deviceID == null ? "" : deviceID);
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(data, "Login")));
			if ("0".equals(result.getString("result"))) {
				JSONObject user = result.getJSONObject("data");
				map.put("Result", user.getString("UserID"));
				map.put("NickName", user.getString("NickName"));
				map.put("FaceImage", user.getString("FaceImage"));
			} else {
				// A rejected login keeps Result "0" and takes the server's errdesc; if errdesc is
				// missing, getString throws and the network message stays.
				map.put("ErrorDes", result.getString("errdesc"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return map;
	}

	/**
	 * 找回密码：getType 1 手机、2 邮箱；返回 result（"0" 已发送）与 errdesc
	 */
	public static JSONObject getPassWords(String loginName, int getType) {
		try {
			JSONObject data = jsonData("LoginName", loginName, "Type", getType);
			return new JSONObject(getHttpResult(getFinalJsonData(data, "GetPassWords")));
		} catch (Exception e) {
			e.printStackTrace();
			// On failure an object shaped like a reply, with result "1", is built so callers
			// handle it like a server rejection.
			JSONObject result = new JSONObject();
			try {
				result.put("result", "1").put("errdesc", "网络不给力，请稍后再试");
			} catch (JSONException ignored) {
			}
			return result;
		}
	}

	/**
	 * 内地手机号（1开头11位）或香港手机号（5、6、9开头8位）
	 */
	public static boolean isPhoneNumberValid(String phone) {
		// matches needs the whole string to fit: "13000000000" passes as a mainland number,
		// "90000000" as a Hong Kong number, and "2000000" fails.
		return phone.matches("1[3-9]\\d{9}|[569]\\d{7}");
	}

	public static boolean isEmail(String email) {
		return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
	}

	public static void writeUserIDToXml(Context context, int userID, String nickName) {
		// commit writes synchronously, so the values are stored by the time this returns.
		context.getSharedPreferences(XML, Context.MODE_PRIVATE).edit().putInt("key_user", userID)
				.putString("key_nickName", nickName).commit();
	}

	public static void clearUserIDToXml(Context context) {
		context.getSharedPreferences(XML, Context.MODE_PRIVATE).edit().remove("key_user").remove("key_nickName")
				.commit();
	}

	public static String getNickNameFromXml(Context context) {
		return context.getSharedPreferences(XML, Context.MODE_PRIVATE).getString("key_nickName", "");
	}

	/**
	 * 删除本机保存的帐号信息（本机不存钱包与积分，只有保存的用户）
	 */
	public static void deleAccountInfo(Context context) {
		clearUserIDToXml(context);
	}

	/**
	 * 删除 SD 卡根目录下保存的头像
	 */
	public static void delePhoto() {
		// This is the same file name that hindInfoToXml downloads the account's face image to.
		new File(Environment.getExternalStorageDirectory(), "myUHBPhoto.jpg").delete();
	}

	/**
	 * 下载图片存到 SD 卡根目录；type 1 存为 JPEG，2 存为 PNG
	 */
	public static void downLoadImage(String url, int type, String fileName) {
		try {
			// Blocks on the network. If decoding fails, bmp is null and the resulting exception is
			// only logged, like any other failure here.
			InputStream in = new URL(url).openStream();
			Bitmap bmp = BitmapFactory.decodeStream(in);
			in.close();
			OutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), fileName));
			// Type 2 saves PNG data and any other type saves JPEG, whatever extension fileName
			// has.
			bmp.compress(type == 2 ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 100, out);
			out.close();
		} catch (Exception e) {
			Log.d("OnLineNordeTix", "头像下载失败：" + e);
		}
	}

	/**
	 * SD 卡根目录下的图片，没有时为 null
	 */
	public static Bitmap getMyPhoto(Context context, String fileName) {
		File file = new File(Environment.getExternalStorageDirectory(), fileName);
		// decodeFile also returns null for a file it cannot decode.
		return file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
	}

	/**
	 * 裁成椭圆（正方形图片即为圆形），null 原样返回
	 */
	public static Bitmap toOvalBitmap(Bitmap bmp) {
		if (bmp == null) {
			return null;
		}
		Bitmap oval = Bitmap.createBitmap(bmp.getWidth(), bmp.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(oval);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The oval is drawn first as a mask; SRC_IN then keeps bitmap pixels only inside it,
		// leaving the corners transparent.
		canvas.drawOval(new RectF(0, 0, bmp.getWidth(), bmp.getHeight()), paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bmp, 0, 0, paint);
		return oval;
	}

	/**
	 * 上传当前用户的头像，0 为成功
	 */
	public static int upMyPhoto(Bitmap bmp) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			JSONObject data = jsonData("Image", Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP));
			// Returns 0 only for a result of "0"; no reply, a rejection or an exception all give
			// 1.
			return ok(serverReply(data, "UpMyPhoto")) ? 0 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
		}
	}

	/**
	 * 微博绑定：action 1 查询、2 绑定（未登录时即第三方登录，服务器找到或新建帐号）、3 解除；
	 * platform 1 腾讯、2 新浪，查询时 0；返回该帐号的全部绑定（每行带 UserID、NickName、FaceImage、Platform、UID）
	 */
	public static ArrayList<HashMap<String, Object>> weiboBind(int userID, int action, int platform, String uid,
			String openKey, String token, String expiresIn) {
		try {
			// On success the list under data.BindInfo is returned; any failure gives an empty
			// list, which hindInfoToXml treats as having no bindings.
			JSONObject data = jsonData("UserID", userID, "Action", action, "Platform", platform, "UID", uid, "OpenKey", openKey,
					"Token", token, "ExpiresIn", expiresIn);
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(data, "WeiboBind")));
			if ("0".equals(result.getString("result"))) {
				return JsonArray2List(result.getJSONObject("data").getJSONArray("BindInfo"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * 记下绑定的新浪 uid、腾讯 openid；绑定属于另一帐号时（第三方登录）同密码登录一样记下该用户
	 */
	public static void hindInfoToXml(Context context, ArrayList<HashMap<String, Object>> list) {
		String sinaUid = "", tencentOpenID = "";
		for (HashMap<String, Object> bind : list) {
			// Platform values are strings because JsonArray2List converts them; if several rows
			// share a platform, the last one wins.
			if ("2".equals(bind.get("Platform"))) {
				sinaUid = (String) bind.get("UID");
			} else if ("1".equals(bind.get("Platform"))) {
				tencentOpenID = (String) bind.get("UID");
			}
		}
		// Both ids are always rewritten, so a platform absent from the list is cleared locally.
		context.getSharedPreferences(XML, Context.MODE_PRIVATE).edit().putString("sina_uid", sinaUid)
				.putString("tencent_openid", tencentOpenID).commit();
		// The first row's UserID decides whether the signed-in user has changed. If it has, the
		// app switches to that user, downloads the face image and saves the id and nickname. A
		// non-numeric UserID throws NumberFormatException.
		if (!list.isEmpty() && Constants.UserID != Integer.parseInt((String) list.get(0).get("UserID"))) {
			Constants.UserID = Integer.parseInt((String) list.get(0).get("UserID"));
			Constants.nickName = (String) list.get(0).get("NickName");
			Constants.photoUrl = (String) list.get(0).get("FaceImage");
			// A face image address ending in png is saved as PNG data, while the file name stays
			// myUHBPhoto.jpg.
			downLoadImage(Constants.photoUrl, Constants.photoUrl.endsWith("png") ? 2 : 1, "myUHBPhoto.jpg");
			writeUserIDToXml(context, Constants.UserID, Constants.nickName);
		}
	}

	public static void saveSinaOauthInfo(Context context, String token, String expiresIn) {
		context.getSharedPreferences(XML, Context.MODE_PRIVATE).edit().putString("sina_token", token)
				.putString("sina_expires_in", expiresIn).commit();
	}

	public static void clearOauthSinaInfo(Context context) {
		context.getSharedPreferences(XML, Context.MODE_PRIVATE).edit().remove("sina_uid").remove("sina_token")
				.remove("sina_expires_in").commit();
	}

	/**
	 * 打开腾讯微博授权页，结果码 2 带回 ACCESS_TOKEN、EXPIRES_IN、OPEN_ID
	 */
	public static void OAuthTencent(Activity activity) {
		// The result arrives in the calling activity's onActivityResult with this request code.
		activity.startActivityForResult(new Intent(activity, Authorize.class), Constants.intentRequestCode);
	}

	/**
	 * 保存腾讯授权并绑定（未登录时即登录）
	 */
	public static void dealWithTencentInfo(Context context, Intent data) {
		String token = data.getStringExtra("ACCESS_TOKEN");
		String expiresIn = data.getStringExtra("EXPIRES_IN");
		// The token and expiry are stored before binding; the openid is written afterwards by
		// hindInfoToXml from the server's reply.
		context.getSharedPreferences(XML, Context.MODE_PRIVATE).edit().putString("tencent_token", token)
				.putString("tencent_expires_in", expiresIn).commit();
		hindInfoToXml(context,
				weiboBind(Constants.UserID, 2, 1, data.getStringExtra("OPEN_ID"), "", token, expiresIn));
	}

	public static void clearOauthTencent(Context context) {
		context.getSharedPreferences(XML, Context.MODE_PRIVATE).edit().remove("tencent_openid")
				.remove("tencent_token").remove("tencent_expires_in").commit();
	}

	public static void MessageBox(Context context, String msg) {
		new AlertDialog.Builder(context).setTitle(R.string.warning).setMessage(msg)
				.setPositiveButton(R.string.sure, null).show();
	}

	public static void MessageBox(Context context, int resId) {
		MessageBox(context, context.getString(resId));
	}

	// ======================== 包包与同步 ========================

	/**
	 * 包包的同步命令（如 DEL,优惠ID,优惠码,时间;）追加到待上传的命令集
	 */
	public static void createDiscountOrder(Context context, String cmd) {
		addCmd(context, "discountCmd", cmd);
	}

	/**
	 * 我的店铺的同步命令（如 DEL,店铺ID,时间;）追加到待上传的命令集
	 */
	public static void createShopOrder(Context context, String cmd) {
		addCmd(context, "shopCmd", cmd);
	}

	private static void addCmd(Context context, String key, String cmd) {
		android.content.SharedPreferences sp = context.getSharedPreferences(XML, Context.MODE_PRIVATE);
		// Commands build up as one string; for example, two adds give "ADD,1,...;ADD,2,...;" until
		// sendCmd uploads them.
		sp.edit().putString(key, sp.getString(key, "") + cmd).commit();
	}

	/**
	 * 包包云同步：上传待发的命令集，取回用户的包包，使 TB_Favourite 和本地详情与之一致；进度报给“我”（消息 1）
	 */
	public static synchronized void createDiscountCloudParams(Context context) {
		// A UserID of 0 returns at once and leaves the in-progress flag unchanged.
		if (Constants.UserID == 0) {
			return;
		}
		// The flag is cleared at the start and set again only through endCloud, whether the sync
		// succeeds or not.
		Constants.isDiscountCloudNow = false;
		try {
			JSONObject data = sendCmd(context, "discountCmd", "SyncDiscount");
			if (data != null) {
				com.nordetix.androidapp.db.SqlDal dal = com.nordetix.androidapp.db.SqlDal.getInstance();
				JSONArray bag = data.getJSONArray("Bag");
				ArrayList<String> ids = ids(bag, "DiscountID");
				ArrayList<String> local = new ArrayList<String>();
				// Local favourites missing from the server's bag are deleted; those still present
				// are remembered so they are not inserted again below.
				for (HashMap<String, Object> fav : dal.getFavForCMD(Constants.UserID + "")) {
					String id = String.valueOf(fav.get("DiscountID"));
					if (ids.contains(id)) {
						local.add(id);
					} else {
						dal.deleteFavourite(Integer.parseInt(id));
					}
				}
				// Progress is a total and a done count in MineActivity statics, and report(1)
				// after each step tells its SyncHandler to redraw.
				MineActivity.BagCount = bag.length();
				MineActivity.BagCurrent = 0;
				report(1);
				for (int i = 0; i < bag.length(); i++) {
					JSONObject item = bag.getJSONObject(i);
					String id = item.getString("DiscountID");
					// Only new items insert a favourite row, but every item's details are saved
					// again, refreshing the cached copies.
					if (!local.contains(id)) {
						dal.dealADDResult(Integer.parseInt(id), item.getString("ExchangeCode"));
						dal.UpdateDiscountEndTime(id, item.getString("CreateDate"));
					}
					saveDiscountDetail(id, JsonArray2List(item.getJSONArray("Shops")),
							JsonArray2List(item.getJSONArray("Products")), getMap(item.getString("Discount")));
					MineActivity.BagCurrent++;
					report(1);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This runs after success, a failed upload or a caught exception alike, so the flag is set
		// again in each of these cases.
		endCloud(true);
	}

	/**
	 * 我的店铺云同步：同 createDiscountCloudParams，表 MyShop，进度消息 2
	 */
	public static synchronized void createShopCloudParams(Context context) {
		if (Constants.UserID == 0) {
			return;
		}
		Constants.isShopCloudNow = false;
		try {
			JSONObject data = sendCmd(context, "shopCmd", "SyncShop");
			if (data != null) {
				com.nordetix.androidapp.db.SqlDal dal = com.nordetix.androidapp.db.SqlDal.getInstance();
				JSONArray shops = data.getJSONArray("Shops");
				ArrayList<String> ids = ids(shops, "ShopID");
				ArrayList<String> local = new ArrayList<String>();
				for (HashMap<String, Object> shop : dal.getShopForCMD(Constants.UserID + "")) {
					String id = String.valueOf(shop.get("ShopID"));
					if (ids.contains(id)) {
						local.add(id);
					} else {
						dal.deleteMyShop(id);
					}
				}
				MineActivity.ShopCount = shops.length();
				MineActivity.ShopCurrent = 0;
				report(2);
				for (int i = 0; i < shops.length(); i++) {
					JSONObject item = shops.getJSONObject(i);
					String id = item.getString("ShopID");
					if (!local.contains(id)) {
						// Shop sync follows the same steps as bag sync, using shopCmd, SyncShop,
						// the Shops array and progress message 2.
						dal.dealADDShopResult(id);
						dal.UpdateShopEndTime(id, item.getString("CreateDate"));
					}
					saveShopDetail(id, JsonArray2List(item.getJSONArray("Discounts")),
							JsonArray2List(item.getJSONArray("Products")), getMap(item.getString("Shop")));
					MineActivity.ShopCurrent++;
					report(2);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		endCloud(false);
	}

	/** 上传 key 下的命令集，成功后从中去掉已发的部分；返回应答的 data，失败为 null */
	private static JSONObject sendCmd(Context context, String key, String func) throws JSONException {
		android.content.SharedPreferences sp = context.getSharedPreferences(XML, Context.MODE_PRIVATE);
		String cmd = sp.getString(key, "");
		// The snapshot cmd is what gets uploaded; commands queued while the request runs are added
		// after it.
		JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(new JSONObject().put("Cmd", cmd), func)));
		if (!"0".equals(result.getString("result"))) {
			return null;
		}
		// Only the first cmd.length characters are removed, so commands added during the request
		// stay queued for the next sync; for example, "A;" sent and "B;" added meanwhile leaves
		// "B;".
		sp.edit().putString(key, sp.getString(key, "").substring(cmd.length())).commit();
		return result.getJSONObject("data");
	}

	private static ArrayList<String> ids(JSONArray items, String key) throws JSONException {
		ArrayList<String> ids = new ArrayList<String>();
		for (int i = 0; i < items.length(); i++) {
			// A missing key throws JSONException, which ends the whole sync in the caller's catch.
			ids.add(items.getJSONObject(i).getString(key));
		}
		return ids;
	}

	private static void report(int what) {
		if (MineActivity.SyncHandler != null) {
			// With no handler registered, progress is simply not reported.
			MineActivity.SyncHandler.obtainMessage(what).sendToTarget();
		}
	}

	/** 同步结束：“我”在标志为 true 时显示它自己读出的数目，所以标志在进度消息处理完后才置上 */
	private static void endCloud(final boolean discount) {
		Runnable done = new Runnable() {
			public void run() {
				if (discount) {
					Constants.isDiscountCloudNow = true;
				} else {
					Constants.isShopCloudNow = true;
				}
			}
		};
		if (MineActivity.SyncHandler != null) {
			MineActivity.SyncHandler.post(done);
		} else {
			// With no handler, the flag is set at once on the calling thread.
			done.run();
		}
	}

	public static String getCurTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * JSON 对象转 map，值均为 String；解析失败为空 map
	 */
	public static HashMap<String, Object> getMap(String json) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		try {
			JSONObject obj = new JSONObject(json);
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				// Every value, nested objects and arrays included, is stored as its string form.
				map.put(k, String.valueOf(obj.opt(k)));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return map;
	}

	// ======================== 车票 ========================

	/**
	 * 车票接口的应答（同 serverReply）；失败时记下 Constants.errorCode：没有应答为 "-1"，否则为应答的 result
	 */
	private static JSONObject ticketReply(JSONObject data, String func) {
		JSONObject reply = serverReply(data, func);
		if (reply == null) {
			// errorCode is set only on failure; a successful reply leaves the previous code in
			// place.
			Constants.errorCode = "-1";
		} else if (!ok(reply)) {
			Constants.errorCode = reply.optString("result");
		}
		return reply;
	}

	/**
	 * 所有始发站：id、name、des、latitude、longitude
	 */
	public static ArrayList<HashMap<String, Object>> getStartSites() {
		// An empty request body; a failure gives an empty list and records errorCode.
		return serverRows(ticketReply(new JSONObject(), "GetStartSites"));
	}

	/**
	 * 能到达该终点站的始发站
	 */
	public static ArrayList<HashMap<String, Object>> getStartSitesByEndSite(String endSiteID) {
		return serverRows(ticketReply(jsonData("EndSiteID", endSiteID == null ? "" : endSiteID), "GetStartSitesByEndSite"));
	}

	/**
	 * 从始发站出发、当天可到达的终点站，另带班次 classes（逗号分隔）
	 */
	public static ArrayList<HashMap<String, Object>> getEndSites(String startSite, String date) {
		return serverRows(ticketReply(jsonData("StartSite", startSite, "Date", date), "GetEndSites"));
	}

	/**
	 * 线路详情：lineid、classes、linestart、linestartdesc、end、enddesc、adultfare、childrenfare、elderfare、remark；
	 * 没有该线路或末班车已过时为 null
	 */
	public static HashMap<String, Object> getTickerInfo(Context context, String startSite, String endSite, String date) {
		return serverMap(ticketReply(jsonData("StartSite", startSite, "EndSite", endSite, "Date", date), "GetTickerInfo"));
	}

	/**
	 * 线路当天的余票数，失败为 0
	 */
	public static int getVotesRemainning(String lineID, String classes, String date) {
		HashMap<String, Object> votes = serverMap(ticketReply(jsonData("LineID", lineID, "Classes", classes, "Date", date),
				"GetVotesRemainning"));
		// A non-numeric votes value counts as 0 through parseInt.
		return votes == null ? 0 : parseInt(votes.get("votes").toString());
	}

	/**
	 * 下单：返回订单号；被拒绝时返回 "0"，原因码记在 Constants.orderResultNum；没有应答时返回 ""
	 */
	public static String getOrderNum(String lineID, String allFlights, String date, String startSite, String endSite,
			int allTicketNums, int adultNum, int childNum, int olderNum, int tpNum, int allMoney, String moneyType,
			String ticketKind, String userID, String nickName) {
		JSONObject reply = serverReply(jsonData("LineID", lineID, "Classes", allFlights, "Date", date, "StartSite", startSite,
				"EndSite", endSite, "TicketNum", allTicketNums, "AdultNum", adultNum, "ChildNum", childNum, "ElderNum", olderNum,
				"RoundNum", tpNum, "Money", allMoney, "MoneyType", moneyType, "TicketKind", ticketKind, "UserID", userID,
				"NickName", nickName), "GetOrderNum");
		if (reply == null) {
			Constants.errorCode = "-1";
			return "";
		}
		// Unlike ticketReply, a rejection records its code in orderResultNum rather than
		// errorCode.
		if (!"0".equals(reply.optString("result"))) {
			Constants.orderResultNum = reply.optString("result");
			return "0";
		}
		return reply.optJSONObject("data").optString("order_id");
	}

	/**
	 * 订单状态：status（"2" 为已支付）、status_desc；失败为 null
	 */
	public static HashMap<String, Object> orderQuery(String orderNum) {
		return serverMap(ticketReply(jsonData("OrderID", orderNum), "OrderQuery"));
	}

	/**
	 * 用户已支付订单的车票（SqliteOperation.setMyTicket 所读的键）；失败为空列表
	 */
	public static ArrayList<HashMap<String, Object>> getMyTicketsFromService(int userID) {
		return serverRows(ticketReply(jsonData("UserID", String.valueOf(userID)), "GetMyTicketsFromService"));
	}

	/**
	 * 在后台线程把车票的二维码存到 TickerDetails 读取的目录（文件名为地址最后一个 "/" 之后的部分）
	 */
	public static void downLoadAllQRImage(Context context, final ArrayList<HashMap<String, Object>> tickets) {
		// The list is copied before the thread starts, so later changes to the caller's list do
		// not affect the downloads.
		final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(tickets);
		new Thread() {
			@Override
			public void run() {
				for (HashMap<String, Object> ticket : list) {
					String url = String.valueOf(ticket.get("qrImageUrl"));
					// A missing qrImageUrl becomes the text "null" through String.valueOf.
					new FileOperation().SaveImage(url, DB_DIR, url.substring(url.lastIndexOf("/") + 1));
				}
			}
		}.start();
	}

	/**
	 * 把车票转发到手机：result_msg；失败为 null 并记下 Constants.errorCode
	 */
	public static HashMap<String, Object> sendMoile(String exchangeCode, String phoneNum) {
		return serverMap(ticketReply(jsonData("Code", exchangeCode, "Phone", phoneNum), "SendMoile"));
	}

	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String getDateIndcludeMin() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	// ======================== 更多 ========================

	/**
	 * 提交意见反馈，返回服务器应答 {"result","errdesc",...}
	 */
	public static JSONObject updateFeedBack(String email, String message) throws JSONException {
		// If the request fails, the empty reply is not JSON, so this throws JSONException to the
		// caller.
		return new JSONObject(getHttpResult(getFinalJsonData(jsonData("Email", email, "Message", message), "UpdateFeedBack")));
	}

	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value has no effect; the bitmap is recycled only after
		// its bytes have been written.
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		if (needRecycle) {
			bmp.recycle();
		}
		return out.toByteArray();
	}

	/**
	 * 在后台线程上传用户行为（type 1）或轨迹（type 2），成功后清空对应的本地表
	 */
	public static void uploadBehave(Context context, ArrayList<HashMap<String, Object>> list, String userID,
			final int type) {
		final JSONObject data = new JSONObject();
		try {
			JSONArray rows = new JSONArray();
			for (HashMap<String, Object> row : list) {
				// Each row map becomes one JSON object in the Behaves array, built on the caller's
				// thread before the upload starts.
				rows.put(new JSONObject(row));
			}
			data.put("UserID", userID);
			data.put("Type", String.valueOf(type));
			data.put("Behaves", rows);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(data, "UploadBehave")));
					// The local table is cleared only after the server accepts the upload, so rows
					// from a failed upload stay for the next attempt.
					if ("0".equals(result.getString("result"))) {
						if (type == 1) {
							SqliteOperation.getInstance().clearMyStaticalDB();
						} else {
							SqliteOperation.getInstance().clearMyLocationDB();
						}
					}
				} catch (Exception e) {
					Log.d("OnLineNordeTix", "上传用户行为失败：" + e);
				}
			}
		}.start();
	}
}
