package com.nordetix.androidapp.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.nordetix.androidapp.DiscountDetailActivity;
import com.nordetix.androidapp.ImageToWebUrl;
import com.nordetix.androidapp.ProductDetailActivity;
import com.nordetix.androidapp.R;
import com.nordetix.androidapp.ShopDetailActivity;
import com.nordetix.androidapp.utils.FileOperation;
import com.nordetix.androidapp.utils.FileUtils;
import com.nordetix.utils.JsonUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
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

	private static final String DB_DIR = "/data/data/com.nordetix.androidapp/nordetix/";

	// 新版本的下载地址（服务器返回）
	private static String newVersionUrl = "";

	// ======================== 版本与设备 ========================

	public static String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	public static String getDevicedId(Context context) {
		String id = null;
		try {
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
		return l.getLanguage() + "-" + l.getCountry();
	}

	/**
	 * 创建本地数据库 nordetix.db 及 SqlDal 读取而不自建的表
	 */
	public static void copyDatabase(Context context) {
		new File(DB_DIR).mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(DB_DIR + "nordetix.db", null);
		db.execSQL("create table if not exists TB_Favourite(DiscountID INTEGER,ExchangeCode TEXT,CreateDate TEXT)");
		db.execSQL("create table if not exists TB_Discount(DiscountID INTEGER,EndDate TEXT)");
		db.execSQL("create table if not exists TB_Shop(ShopTimeStamp INTEGER)");
		db.close();
	}

	/**
	 * 获取服务器上的版本信息，失败时为空对象
	 */
	public static JSONObject getNewVersion(Context context) {
		JSONObject data = new JSONObject();
		try {
			data.put("Version", getVersionName(context));
			data.put("Platform", "android");
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(data, "GetNewVersion")));
			if ("0".equals(result.getString("result"))) {
				return result.getJSONObject("data");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new JSONObject();
	}

	/**
	 * 服务器版本比当前版本新时标记并提示更新
	 */
	public static void checkVersionInfo(Activity activity, JSONObject serverInfo) {
		String serverVersion = serverInfo.optString("VersionName", "");
		String[] s = serverVersion.split("\\.");
		String[] c = getVersionName(activity).split("\\.");
		int diff = 0;
		for (int i = 0; diff == 0 && i < Math.max(s.length, c.length); i++) {
			diff = Integer.compare(i < s.length ? parseInt(s[i]) : 0, i < c.length ? parseInt(c[i]) : 0);
		}
		Constants.IsHaveNewVersion = diff > 0;
		if (Constants.IsHaveNewVersion) {
			Constants.NewVersionMsg = serverInfo.optString("VersionDesc", "");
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
						if (!TextUtils.isEmpty(newVersionUrl)) {
							activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newVersionUrl)));
						}
					}
				}).setNegativeButton("以后再说", null).show();
	}

	// ======================== 网络与服务器 ========================

	public static boolean IsNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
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
			byte[] body = (JsonUtils.MESSAGE + "=" + URLEncoder.encode(jsonData, "UTF-8")).getBytes("UTF-8");
			conn = (HttpURLConnection) new URL(JsonUtils.URL).openConnection();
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
			String result = bos.toString("UTF-8");
			Log.d("OnLineNordeTix", func(jsonData) + " 返回：" + result);
			return result;
		} catch (Exception e) {
			Log.d("OnLineNordeTix", "请求失败：" + e);
			return "";
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static String func(String jsonData) {
		try {
			return new JSONObject(jsonData).optString("Function");
		} catch (JSONException e) {
			return "";
		}
	}

	/**
	 * 获取首页布局；原始数据 {"ModelInfo":[...]} 存入 Constants.HistoryHomePageLayout；失败返回 null
	 */
	public static ArrayList<HashMap<String, Object>> getHomePageContent() {
		try {
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(new JSONObject(), "GetHomePageContent")));
			if (!"0".equals(result.getString("result"))) {
				return null;
			}
			JSONObject data = result.getJSONObject("data");
			ArrayList<HashMap<String, Object>> list = JsonArray2List(data.getJSONArray("ModelInfo"));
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
		String key = "GetShopInfo".equals(func) ? "ShopRespo"
				: "GetProductInfo".equals(func) ? "ProductRespo" : "DiscountRespo";
		try {
			JSONObject data = new JSONObject();
			data.put("Scene", scene);
			data.put("Params", params == null ? "" : params);
			data.put("AreaID", areaID == null ? "" : areaID);
			data.put("TypeID", typeID == null ? "" : typeID);
			data.put("Index", index);
			data.put("Count", count);
			JSONObject result = new JSONObject(getHttpResult(getFinalJsonData(data, func)));
			if ("0".equals(result.getString("result"))) {
				JSONObject rows = result.getJSONObject("data");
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
			if (obj == null) {
				continue;
			}
			HashMap<String, Object> map = new HashMap<String, Object>();
			Iterator<String> keys = obj.keys();
			while (keys.hasNext()) {
				String k = keys.next();
				Object v = obj.opt(k);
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
			new FileUtils().SaveImage(imageUrl, DB_DIR, imageUrl.substring(imageUrl.lastIndexOf('/') + 1), false);
		}
	}

	// ======================== 跳转 ========================

	public static void setJumpHashMap(String areaID, String typeID, String scene, String params) {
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
		activity.overridePendingTransition(R.anim.anim_enter, R.anim.anim_exit);
	}

	/**
	 * 按图片的目标打开页面：优惠、商品、店铺（数据已在 Constants.CellInfo）或网页
	 */
	public static void jumpPageByTarget(Activity activity, String target, String params) {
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
		activity.overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
	}

	public static void ExitApplication(Activity activity) {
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
			return new SimpleDateFormat("yyyy-MM-dd").format(new Date(Long.parseLong(time.trim()) * 1000));
		} catch (NumberFormatException e) {
			return time;
		}
	}

	public static void freeBmp(Bitmap bmp) {
		if (bmp != null && !bmp.isRecycled()) {
			bmp.recycle();
		}
	}

	// ======================== 优惠、评论（issue 3） ========================

	// TODO issue 3
	public static String getDiscountNameByArea(String areaID) {
		return "";
	}

	// TODO issue 3
	public static String getDiscountNameByCategory(String typeID) {
		return "";
	}

	// TODO issue 3
	public static ArrayList<HashMap<String, Object>> getCommentInfo(String type, String id, String index, String count) {
		return new ArrayList<HashMap<String, Object>>();
	}

	// TODO issue 3
	public static boolean CommitComment(String type, String id, String comment) {
		return false;
	}

	// TODO issue 3
	public static void FullScreenImage(Activity activity, String url) {
	}

	// TODO issue 3
	public static boolean saveDiscountDetail(String disID, ArrayList<HashMap<String, Object>> shops,
			ArrayList<HashMap<String, Object>> products, HashMap<String, Object> cell) {
		return false;
	}

	// TODO issue 3
	public static void createDiscountCmd(Context context, String disID, String exchangeCode) {
	}

	// TODO issue 3
	public static String getString(int len, String value, String pad) {
		return value;
	}

	// ======================== 店铺、商品（issue 4） ========================

	// TODO issue 4
	public static String getDistance(String lat, String lon) {
		return "";
	}

	// TODO issue 4
	public static int GetDistance(double lat1, double lon1, double lat2, double lon2) {
		return 0;
	}

	// TODO issue 4
	public static Drawable getShopMark(int typeId, Context context) {
		return null;
	}

	// TODO issue 4
	public static ArrayList<HashMap<String, Object>> getNearSites(String lat, String lon, String width,
			String height, String count) {
		return new ArrayList<HashMap<String, Object>>();
	}

	// TODO issue 4
	public static int updateShopLocation(String shopID, String lat, String lon) {
		return 1;
	}

	// TODO issue 4
	public static HashMap<String, Object> updateShopImage(Bitmap bmp, String shopID) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("result", "1");
		return map;
	}

	// TODO issue 4
	public static boolean saveShopDetail(String shopID, ArrayList<HashMap<String, Object>> discountInfo,
			ArrayList<HashMap<String, Object>> productInfo, HashMap<String, Object> cellInfo) {
		return false;
	}

	// TODO issue 4
	public static void createShopCmd(Context context, String shopID) {
	}

	// TODO issue 4
	public static void setBehavesToList(Context context, String sitem, String itemobj, String remark, int type) {
	}

	// TODO issue 4
	public static String addProduct(JSONObject product) {
		return null;
	}

	// ======================== 搜索（issue 5） ========================

	// TODO issue 5
	public static ArrayList<HashMap<String, Object>> getLenovoData(String key) {
		return new ArrayList<HashMap<String, Object>>();
	}

	// TODO issue 5
	public static HashMap<String, Object> getSearchResult(String key, String type, int index, int count) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("SearchResult", new JSONArray());
		map.put("Type", type);
		map.put("DiscountCount", "0");
		map.put("ProductCount", "0");
		map.put("ShopCount", "0");
		map.put("ShopFilter", new JSONArray());
		return map;
	}

	// ======================== 账号（issue 6） ========================

	// TODO issue 6
	public static HashMap<String, Object> loginService(String loginName, String password, String deviceID) {
		return new HashMap<String, Object>();
	}

	// TODO issue 6
	public static JSONObject getPassWords(String loginName, int getType) {
		return new JSONObject();
	}

	// TODO issue 6
	public static boolean isPhoneNumberValid(String phone) {
		return false;
	}

	// TODO issue 6
	public static boolean isEmail(String email) {
		return false;
	}

	// TODO issue 6
	public static void writeUserIDToXml(Context context, int userID, String nickName) {
	}

	// TODO issue 6
	public static void clearUserIDToXml(Context context) {
	}

	// TODO issue 6
	public static String getNickNameFromXml(Context context) {
		return "";
	}

	// TODO issue 6
	public static void deleAccountInfo(Context context) {
	}

	// TODO issue 6
	public static void delePhoto() {
	}

	// TODO issue 6
	public static void downLoadImage(String url, int type, String fileName) {
	}

	// TODO issue 6
	public static Bitmap getMyPhoto(Context context, String fileName) {
		return null;
	}

	// TODO issue 6
	public static Bitmap toOvalBitmap(Bitmap bmp) {
		return bmp;
	}

	// TODO issue 6
	public static int upMyPhoto(Bitmap bmp) {
		return 1;
	}

	// TODO issue 6
	public static ArrayList<HashMap<String, Object>> weiboBind(int userID, int action, int platform, String uid,
			String openKey, String token, String expiresIn) {
		return new ArrayList<HashMap<String, Object>>();
	}

	// TODO issue 6
	public static void hindInfoToXml(Context context, ArrayList<HashMap<String, Object>> list) {
	}

	// TODO issue 6
	public static void saveSinaOauthInfo(Context context, String token, String expiresIn) {
	}

	// TODO issue 6
	public static void clearOauthSinaInfo(Context context) {
	}

	// TODO issue 6
	public static void OAuthTencent(Activity activity) {
	}

	// TODO issue 6
	public static void dealWithTencentInfo(Context context, Intent data) {
	}

	// TODO issue 6
	public static void clearOauthTencent(Context context) {
	}

	// TODO issue 6
	public static void MessageBox(Context context, String msg) {
	}

	// TODO issue 6
	public static void MessageBox(Context context, int resId) {
	}

	// ======================== 包包与同步（issue 7） ========================

	// TODO issue 7
	public static void createDiscountOrder(Context context, String cmd) {
	}

	// TODO issue 7
	public static void createShopOrder(Context context, String cmd) {
	}

	// TODO issue 7
	public static void createDiscountCloudParams(Context context) {
	}

	// TODO issue 7
	public static void createShopCloudParams(Context context) {
	}

	// TODO issue 7
	public static String getCurTime() {
		return "";
	}

	// TODO issue 7
	public static HashMap<String, Object> getMap(String json) {
		return new HashMap<String, Object>();
	}

	// ======================== 车票（issue 8） ========================

	/**
	 * 车票接口的应答 {"result","errdesc","data"}；没有应答时为 null，Constants.errorCode 记为 "-1"
	 */
	private static JSONObject ticketReply(JSONObject data, String func) {
		try {
			return new JSONObject(getHttpResult(getFinalJsonData(data, func)));
		} catch (JSONException e) {
			Constants.errorCode = "-1";
			return null;
		}
	}

	/**
	 * 车票接口的列表数据；失败时为空列表并记下 Constants.errorCode
	 */
	private static ArrayList<HashMap<String, Object>> ticketRows(JSONObject data, String func) {
		JSONObject reply = ticketReply(data, func);
		if (reply != null && "0".equals(reply.optString("result"))) {
			return JsonArray2List(reply.optJSONArray("data"));
		}
		if (reply != null) {
			Constants.errorCode = reply.optString("result");
		}
		return new ArrayList<HashMap<String, Object>>();
	}

	/**
	 * 车票接口的单条数据（各值为 String）；失败时为 null 并记下 Constants.errorCode
	 */
	private static HashMap<String, Object> ticketMap(JSONObject data, String func) {
		JSONObject reply = ticketReply(data, func);
		if (reply != null && "0".equals(reply.optString("result"))) {
			JSONArray one = new JSONArray();
			one.put(reply.optJSONObject("data"));
			return JsonArray2List(one).get(0);
		}
		if (reply != null) {
			Constants.errorCode = reply.optString("result");
		}
		return null;
	}

	/**
	 * 所有始发站：id、name、des、latitude、longitude
	 */
	public static ArrayList<HashMap<String, Object>> getStartSites() {
		return ticketRows(new JSONObject(), "GetStartSites");
	}

	/**
	 * 能到达该终点站的始发站
	 */
	public static ArrayList<HashMap<String, Object>> getStartSitesByEndSite(String endSiteID) {
		JSONObject data = new JSONObject();
		try {
			data.put("EndSiteID", endSiteID == null ? "" : endSiteID);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ticketRows(data, "GetStartSitesByEndSite");
	}

	/**
	 * 从始发站出发、当天可到达的终点站，另带班次 classes（逗号分隔）
	 */
	public static ArrayList<HashMap<String, Object>> getEndSites(String startSite, String date) {
		JSONObject data = new JSONObject();
		try {
			data.put("StartSite", startSite);
			data.put("Date", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ticketRows(data, "GetEndSites");
	}

	/**
	 * 线路详情：lineid、classes、linestart、linestartdesc、end、enddesc、adultfare、childrenfare、elderfare、remark；
	 * 没有该线路或末班车已过时为 null
	 */
	public static HashMap<String, Object> getTickerInfo(Context context, String startSite, String endSite, String date) {
		JSONObject data = new JSONObject();
		try {
			data.put("StartSite", startSite);
			data.put("EndSite", endSite);
			data.put("Date", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ticketMap(data, "GetTickerInfo");
	}

	/**
	 * 线路当天的余票数，失败为 0
	 */
	public static int getVotesRemainning(String lineID, String classes, String date) {
		JSONObject data = new JSONObject();
		try {
			data.put("LineID", lineID);
			data.put("Classes", classes);
			data.put("Date", date);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		HashMap<String, Object> votes = ticketMap(data, "GetVotesRemainning");
		return votes == null ? 0 : parseInt(votes.get("votes").toString());
	}

	/**
	 * 下单：返回订单号；被拒绝时返回 "0"，原因码记在 Constants.orderResultNum；没有应答时返回 ""
	 */
	public static String getOrderNum(String lineID, String allFlights, String date, String startSite, String endSite,
			int allTicketNums, int adultNum, int childNum, int olderNum, int tpNum, int allMoney, String moneyType,
			String ticketKind, String userID, String nickName) {
		JSONObject data = new JSONObject();
		try {
			data.put("LineID", lineID);
			data.put("Classes", allFlights);
			data.put("Date", date);
			data.put("StartSite", startSite);
			data.put("EndSite", endSite);
			data.put("TicketNum", allTicketNums);
			data.put("AdultNum", adultNum);
			data.put("ChildNum", childNum);
			data.put("ElderNum", olderNum);
			data.put("RoundNum", tpNum);
			data.put("Money", allMoney);
			data.put("MoneyType", moneyType);
			data.put("TicketKind", ticketKind);
			data.put("UserID", userID);
			data.put("NickName", nickName);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		JSONObject reply = ticketReply(data, "GetOrderNum");
		if (reply == null) {
			return "";
		}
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
		JSONObject data = new JSONObject();
		try {
			data.put("OrderID", orderNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ticketMap(data, "OrderQuery");
	}

	/**
	 * 用户已支付订单的车票（SqliteOperation.setMyTicket 所读的键）；失败为空列表
	 */
	public static ArrayList<HashMap<String, Object>> getMyTicketsFromService(int userID) {
		JSONObject data = new JSONObject();
		try {
			data.put("UserID", String.valueOf(userID));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ticketRows(data, "GetMyTicketsFromService");
	}

	/**
	 * 在后台线程把车票的二维码存到 TickerDetails 读取的目录（文件名为地址最后一个 "/" 之后的部分）
	 */
	public static void downLoadAllQRImage(Context context, final ArrayList<HashMap<String, Object>> tickets) {
		final ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>(tickets);
		new Thread() {
			@Override
			public void run() {
				for (HashMap<String, Object> ticket : list) {
					String url = String.valueOf(ticket.get("qrImageUrl"));
					new FileOperation().SaveImage(url, DB_DIR, url.substring(url.lastIndexOf("/") + 1));
				}
			}
		}.start();
	}

	/**
	 * 把车票转发到手机：result_msg；失败为 null 并记下 Constants.errorCode
	 */
	public static HashMap<String, Object> sendMoile(String exchangeCode, String phoneNum) {
		JSONObject data = new JSONObject();
		try {
			data.put("Code", exchangeCode);
			data.put("Phone", phoneNum);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return ticketMap(data, "SendMoile");
	}

	public static String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
	}

	public static String getDateIndcludeMin() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	// ======================== 更多（issue 9） ========================

	// TODO issue 9
	public static JSONObject updateFeedBack(String email, String message) {
		return new JSONObject();
	}

	// TODO issue 9
	public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
		return new byte[0];
	}

	// TODO issue 9
	public static void uploadBehave(Context context, ArrayList<HashMap<String, Object>> list, String userID, int type) {
	}
}
