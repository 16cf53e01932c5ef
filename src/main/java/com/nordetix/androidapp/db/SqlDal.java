/*
 * Wraps one SQLite database file as a lazily created singleton and holds the app's local
 * favourites. Saved shops live in MyShop and saved discounts in TB_Favourite, both keyed by
 * UserId. Cached detail text for a discount or shop lives in DisAndShopInfo under a string DSID.
 * getInstance runs init once, which opens the file, creates the two local tables, adds a UserId
 * column to TB_Favourite when it is absent and reads the locale. Read methods build lists or maps
 * from cursors. Write methods run parameterised statements and either log or swallow failures.
 */
package com.nordetix.androidapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Log;

import cn.com.zentetix.CJFBeanFactory;
import cn.com.zentetix.ChineseJF;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 数据操作辅助类
 * 
 */
public class SqlDal {
	private static volatile SqlDal INSTANCE;
	private static Object INSTANCE_LOCK = new Object();
	/**
	 * Obtained in init from CJFBeanFactory; it is not used by any method in this class.
	 */
	private ChineseJF chineseJF;
	private SQLiteDatabase db;
	/**
	 * Locale code read in init; traditional is derived from it.
	 */
	private String language;
	ArrayList<HashMap<String, Object>> listGDWTP = new ArrayList<HashMap<String, Object>>();
	private boolean traditional = false;

	/**
	 * Double-checked creation; INSTANCE is set only after init has opened the database, so later
	 * calls skip the lock entirely once it is set.
	 */
	public static SqlDal getInstance() {
		if (INSTANCE == null) {
			synchronized (INSTANCE_LOCK) {
				if (INSTANCE == null) {
					SqlDal dal = new SqlDal();
					dal.init();
					INSTANCE = dal;
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * 判断指定表中某字段是否存在
	 * 
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public boolean isColumnExist(String tableName, String columnName) {
		boolean result = false;
		Cursor cursor = null;
		try {
			String sql = "select count(1) as c from sqlite_master where type ='table' and name =? and sql like ?";
			cursor = db.rawQuery(sql, new String[] { tableName.trim(),
					"%" + columnName.trim() + "%" });
			if (cursor.moveToNext()) {
				int count = cursor.getInt(0);
				if (count > 0) {
					result = true;
				}
			}
			cursor.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The db null check makes the schema setup run once per instance. The locale and converter
	 * lines run on every call, and traditional is only ever set to true, never reset.
	 */
	public void init() {
		if (db == null) {
			db = SQLiteDatabase.openOrCreateDatabase(
					"/data/data/com.nordetix.androidapp/nordetix/nordetix.db", null);
			// 创建我的店铺数据库表
			String sql = "create table if not exists MyShop(ShopID varchar(50),CreateDate date,UserId varchar(20))";
			db.execSQL(sql);
			// create my shop and discount detail info
			String detailSql = "create table if not exists DisAndShopInfo(DSID varchar(50),Info TEXT(20))";
			db.execSQL(detailSql);

			// Must run after the database is open. Adding UserId lets the per-user queries below
			// filter TB_Favourite the same way MyShop is filtered.
			boolean isExistColumn = isColumnExist("TB_Favourite", "UserId");
			Log.d("OnLineNordeTix", "-----------already has this column:"
					+ isExistColumn);
			if (isExistColumn == false) {
				// add column
				db.execSQL("alter table TB_Favourite add UserId varchar(20)");
				Log.d("OnLineNordeTix", "add column success");
			}
		}
		this.language = Commons.getLocaleLanguage();
		// traditional is true only for the two traditional-Chinese locales.
		if ("zh-HK".equals(this.language) || "zh-TW".equals(this.language))
			this.traditional = true;

		this.chineseJF = CJFBeanFactory.getChineseJF();
	}

	/**
	 * 从数据库中获取本地的优惠和店铺信息
	 * 
	 * @param id
	 * @return 本地存储的信息列表，无数据时为空列表
	 */
	public ArrayList<String> getDisAndShopInfo(String id) {
		ArrayList<String> infos = new ArrayList<String>();
		Cursor cursor = db.rawQuery(
				"select Info from DisAndShopInfo where DSID=?",
				new String[] { id });
		while (cursor.moveToNext()) {
			String info = cursor.getString(cursor.getColumnIndex("Info"));
			Log.d("OnLineNordeTix", "本地优惠和店铺存储数据：" + info);
			infos.add(info);
		}
		cursor.close();
		return infos;
	}

	/**
	 * 将优惠或店铺信息存储到数据库
	 * 
	 * @param id
	 *            优惠id或店铺id
	 * @param info
	 *            优惠和店铺信息
	 * @return 已存在或插入成功时为true
	 */
	public boolean saveDisAndShopInfo(String id, String info) {
		// Starts as true so an id that is already stored counts as success without writing. flag
		// stays false only when the insert throws.
		boolean flag = true;
		if (!isDSInfoHave(id)) {
			// 如果本地数据库中没有
			flag = false;
			String strSql = "INSERT INTO DisAndShopInfo(DSID,Info) VALUES (?,?)";
			Object[] obj = new Object[] { id, info };
			try {
				db.execSQL(strSql, obj);
				flag = true;
				Log.i("OnLineNordeTix", "插入成功");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return flag;
	}

	/**
	 * 删除指定的优惠和店铺信息
	 * 
	 * @param id
	 *            优惠id或店铺id
	 * @return 删除成功与否
	 */
	public boolean deleteDisAndShopInfo(String id) {
		boolean flag = false;
		String[] params = { id };
		try {
			db.delete("DisAndShopInfo", "DSID=?", params);
			flag = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return flag;
	}

	/**
	 * 下载图片并保存到本地
	 * 
	 * @param ImageUrl
	 *            图片的Url
	 * 
	 * @param isMatrix
	 *            是否save时压缩图片大小
	 * 
	 * @return 返回图片名字
	 */
	public String downloadAllImage(String ImageUrl, boolean isMatrix) {
		FileUtils FU = null;
		String fileName = "";
		try {
			if (!TextUtils.isEmpty(ImageUrl)) {
				fileName = ImageUrl.substring(ImageUrl.lastIndexOf('/') + 1);
				FU = new FileUtils();
				FU.SaveImage(ImageUrl, "/data/data/com.nordetix.androidapp/nordetix/", fileName,
						isMatrix);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return fileName;
	}

	// 判断是否要更新优惠或店铺详情,优惠中的DiscountID，店铺中的ShopID就是DSID
	public boolean isDSInfoHave(String id) {
		boolean flag = true;
		int num = 0;
		Cursor cursor = db
				.rawQuery(
						"select count(*) as Num from DisAndShopInfo where DSID=?",
						new String[] { String.valueOf(id) });
		while (cursor.moveToNext()) {
			num = cursor.getInt(cursor.getColumnIndex("Num"));
			Log.i("OnLineNordeTix", "我的口袋表中的数量 = " + num);
		}
		if (num == 0) {
			flag = false;
		}
		cursor.close();
		return flag;
	}

	/**
	 * 获得我的收藏店铺
	 */
	public ArrayList<HashMap<String, Object>> GetMyShopList(String userId) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = db
				.rawQuery(
						"select ShopID,CreateDate from MyShop where UserId=? order by CreateDate desc ",
						new String[] { userId });
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ShopID",
					cursor.getString(cursor.getColumnIndex("ShopID")));
			map.put("CreateDate",
					cursor.getString(cursor.getColumnIndex("CreateDate")));
			list.add(map);
		}
		cursor.close();

		return list;
	}

	/**
	 * 获得我的优惠信息
	 * 
	 * @param userId
	 *            用户id
	 * @return 优惠信息
	 */
	public ArrayList<HashMap<String, Object>> GetDiscountList(String userId) {
		// DiscountID is read as an int, while ExchangeCode and CreateDate are strings. Rows are
		// ordered by CreateDate descending.
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = db
				.rawQuery(
						"select DiscountID,ExchangeCode,CreateDate from TB_Favourite where UserId=? order by CreateDate desc ",
						new String[] { userId });
		while (cursor.moveToNext()) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("DiscountID",
					cursor.getInt(cursor.getColumnIndex("DiscountID")));
			map.put("ExchangeCode",
					cursor.getString(cursor.getColumnIndex("ExchangeCode")));
			map.put("CreateDate",
					cursor.getString(cursor.getColumnIndex("CreateDate")));
			list.add(map);
		}
		cursor.close();

		return list;
	}

	/**
	 * 获得我的收藏优惠列表，为了发送CMD
	 */
	public ArrayList<HashMap<String, Object>> getFavForCMD(String userId) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = db
				.rawQuery(
						"SELECT DiscountID,ExchangeCode,CreateDate from TB_Favourite where UserId=?",
						new String[] { userId });
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			hm.put("DiscountID",
					cursor.getInt(cursor.getColumnIndex("DiscountID")));
			// The CreateDate column is exposed under the key "EndDate" here, because
			// UpdateDiscountEndTime stores the end time in CreateDate.
			String EXC = cursor.getString(cursor.getColumnIndex("ExchangeCode"));
			hm.put("ExchangeCode", EXC);
			String endTime = cursor.getString(cursor.getColumnIndex("CreateDate"));
			hm.put("EndDate", endTime);
			list.add(hm);
		}
		cursor.close();

		return list;
	}

	/**
	 * 获得我的收藏店铺列表，为了发送CMD
	 */
	public ArrayList<HashMap<String, Object>> getShopForCMD(String userId) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		Cursor cursor = db
				.rawQuery(
						"SELECT ShopID,CreateDate from MyShop where UserId=? ",
						new String[] { userId });
		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			// Unlike GetMyShopList, ShopID is read as an int here.
			hm.put("ShopID",
					cursor.getInt(cursor.getColumnIndex("ShopID")));
			String CreateDate = cursor.getString(cursor
					.getColumnIndex("CreateDate"));
			hm.put("CreateDate", CreateDate);
			list.add(hm);
		}
		cursor.close();

		return list;
	}

	/**
	 * <根据discount取得exchangeId>.
	 * 
	 * @param disId
	 */
	public String getECbyDiscoutnID(String disId) {
		// When several rows match, the loop keeps the last one's code; with no match the result is
		// "".
		String ecode = "";
		Cursor cursor = db
				.rawQuery(
						"select ExchangeCode from TB_Favourite where DiscountID = ?",
						new String[] { String.valueOf(disId) });
		while (cursor.moveToNext()) {
			ecode = cursor.getString(cursor.getColumnIndex("ExchangeCode"));
		}
		cursor.close();
		return ecode;
	}

	/**
	 * <根据discount取得结束时间>.
	 * 
	 * @param disId
	 */
	public String getEndTimebyDiscoutnID(String disId) {
		// Reads from TB_Discount, a table this class never creates. Returns "" when no row
		// matches, or the last matching value when several do.
		String endDate = "";
		Cursor cursor = db.rawQuery("select EndDate from TB_Discount where DiscountID = ?",
				new String[] { String.valueOf(disId) });
		while (cursor.moveToNext()) {
			endDate = cursor.getString(cursor.getColumnIndex("EndDate"));
		}
		cursor.close();
		return endDate;
	}

	/**
	 * 获得优惠结束时间
	 */
	public String GetTreasureEndTime(String discountId) {
		// Returns the CreateDate column, which holds the end time written by
		// UpdateDiscountEndTime. Gives "" when the discount is not saved.
		String endTime = "";
		Cursor cursor = db
				.rawQuery(
						"select CreateDate  from TB_Favourite WHERE DiscountID = ?",
						new String[] { discountId });
		while (cursor.moveToNext()) {
			endTime = cursor.getString(cursor.getColumnIndex("CreateDate"));
		}
		cursor.close();
		return endTime;
	}

	/**
	 * 获得我的口袋
	 */
	public HashMap<String, Object> GetBagByID(String DiscountID) {
		Log.d("OnLineNordeTix", "口袋中查询优惠id："+DiscountID);
		// Each matching row overwrites the same three keys, so the map reflects the last row. It
		// is empty when the discount is not saved.
		HashMap<String, Object> map = new HashMap<String, Object>();
		Cursor cursor = db.rawQuery(
				"SELECT * FROM TB_Favourite WHERE DiscountID=? ",
				new String[] { DiscountID });
		while (cursor.moveToNext()) {
			map.put("DiscountID",
					cursor.getInt(cursor.getColumnIndex("DiscountID")));
			map.put("ExchangeCode",
					cursor.getString(cursor.getColumnIndex("ExchangeCode")));
			map.put("CreateDate",
					cursor.getString(cursor.getColumnIndex("CreateDate")));
		}
		cursor.close();
		return map;
	}

	/**
	 * Same pattern as GetBagByID: the last matching row wins and no match gives an empty map.
	 */
	public HashMap<String, Object> GetShopByID(String ShopID) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		Cursor cursor = db.rawQuery(
				"SELECT * FROM MyShop WHERE ShopID=? ",
				new String[] { ShopID });
		while (cursor.moveToNext()) {
			map.put("ShopID",
					cursor.getInt(cursor.getColumnIndex("ShopID")));
			map.put("CreateDate",
					cursor.getString(cursor.getColumnIndex("CreateDate")));
		}
		cursor.close();
		return map;
	}

	/**
	 * 
	 * 根据优惠id 取得我的收藏的优惠兑换码
	 */

	public String GetDiscountExchangeCode(String DisID) {
		String exchangeCode = "";
		Cursor cursor = db.rawQuery(
				"SELECT ExchangeCode FROM TB_Favourite WHERE DiscountID = ? ",
				new String[] { DisID });
		while (cursor.moveToNext()) {
			exchangeCode = cursor.getString(cursor
					.getColumnIndex("ExchangeCode"));
		}
		cursor.close();
		return exchangeCode;
	}

	/**
	 * 添加我的店铺信息
	 */
	public void InsertMyShop(String ShopID) {
		// CreateDate is filled by SQLite with the current local time. UserId comes from
		// Constants.UserID turned into a string, and a failed insert is only logged.
		String strSql = "INSERT INTO MyShop (ShopID,CreateDate,UserId) VALUES (?,datetime('now','localtime'),?)";
		Object[] obj = new Object[] { ShopID, Constants.UserID + "" };
		try {
			db.execSQL(strSql, obj);
			Log.i("OnLineNordeTix", "myshop插入成功");
		} catch (Exception ex) {
			Log.i("OnLineNordeTix", "插入失败");
		}
	}

	/**
	 * 添加收藏信息
	 */
	public void InsertFavourite(int DiscountID, String ExchangeCode) {
		// Same pattern as InsertMyShop; the int DiscountID is bound as an argument alongside the
		// exchange code and user id.
		String strSql = "INSERT INTO TB_Favourite (DiscountID,ExchangeCode,CreateDate,UserId) VALUES (?,?,datetime('now','localtime'),?)";
		Object[] obj = new Object[] { DiscountID, ExchangeCode,
				Constants.UserID + "" };
		try {
			db.execSQL(strSql, obj);
			Log.i("OnLineNordeTix", "插入成功");
		} catch (Exception ex) {
			Log.i("OnLineNordeTix", "插入失败");
		}
	}

	/**
	 * 删除我的店铺收藏
	 * 
	 * @param ShopID
	 */
	public void deleteMyShop(String ShopID) {
		try {
			// Also removes the cached detail row for the shop, whose DSID is the ShopID plus "shop".
			db.delete("MyShop", "ShopID=?",
					new String[] { String.valueOf(ShopID) });
			// Detail keys are built by suffix, so ShopID "7" removes DSID "7shop". Both deletes
			// share one try block, so if the first throws, the second is skipped.
			db.delete("DisAndShopInfo", "DSID=?", new String[]{ShopID+"shop"});
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * 删除我的收藏优惠
	 * 
	 * @param DiscountID
	 */
	public void deleteFavourite(int DiscountID) {
		try {
			// Removes the favourite and then three cached detail rows keyed by suffix. For
			// DiscountID 42 these are "42discount", "42discount_shop" and "42discount_product".
			db.delete(
					"TB_Favourite",
					"DiscountID=?",
					new String[] { String.valueOf(DiscountID) });
			// 删除本地数据库中收藏的优惠的详情信息
			db.delete("DisAndShopInfo", "DSID=?",
					new String[]{DiscountID+"discount"});
			// 删除优惠关联的店铺和产品详情信息
			db.delete("DisAndShopInfo", "DSID=?",
					new String[]{DiscountID+"discount_shop"});
			db.delete("DisAndShopInfo", "DSID=?",
					new String[]{DiscountID+"discount_product"});
			Log.i("OnLineNordeTix", "删除成功");
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Overwrites CreateDate for every row with this discount id. Any exception is swallowed
	 * silently.
	 */
	public void UpdateDiscountEndTime(String discountID, String endTime) {
		try {
			ContentValues val = new ContentValues();
			val.put("CreateDate", endTime);
			db.update("TB_Favourite", val, "DiscountID = ?",
					new String[] { discountID });
		} catch (Exception e) {

		}
	}

	/**
	 * Same as UpdateDiscountEndTime but for MyShop rows. Failures are silent.
	 */
	public void UpdateShopEndTime(String ShopID, String endTime) {
		try {
			ContentValues val = new ContentValues();
			val.put("CreateDate", endTime);
			db.update("MyShop", val, "ShopID = ?", new String[] { ShopID });
		} catch (Exception e) {

		}
	}

	/**
	 * Unlike InsertFavourite, this leaves CreateDate unset and stores UserID without string
	 * conversion. insert returns the new row id, or -1 on failure, and that value is only logged.
	 */
	public void dealADDResult(int disID, String exc) {

		ContentValues values = new ContentValues();
		values.put("DiscountID", disID);
		values.put("ExchangeCode", exc);
		values.put("UserId", Constants.UserID);

		long insertResult = db.insert("TB_Favourite", null, values);

		Log.i("OnLineNordeTix", "插入成功与否 = " + insertResult);
	}

	/**
	 * Leaves CreateDate unset; the insert result is only logged.
	 */
	public void dealADDShopResult(String shopID) {

		ContentValues values = new ContentValues();
		values.put("ShopID", shopID);
		values.put("UserId", Constants.UserID);
		long insertResult = db.insert("MyShop", null, values);

		Log.i("OnLineNordeTix", "插入成功与否 = " + insertResult);
	}

	/**
	 * Logs the number of rows removed. Unlike deleteMyShop, it leaves cached detail rows in
	 * DisAndShopInfo.
	 */
	public void dealDELShopResult(String shopID) {
		int result = db.delete("MyShop", "ShopID = ?", new String[] { shopID });
		Log.i("OnLineNordeTix", "删除成功与否 = " + result);
	}

	/**
	 * Removes only TB_Favourite rows and logs how many were deleted; cached discount details stay.
	 */
	public void dealDELResult(int disID) {
		int result = db.delete("TB_Favourite", "DiscountID = ?",
				new String[] { String.valueOf(disID) });
		Log.i("OnLineNordeTix", "删除成功与否 = " + result);
	}

	/**
	 * 删除全部我的店铺收藏
	 */
	public void delAllMyShop() {
		// A null where clause deletes every row for all users, not just the current one.
		int delResu = db.delete("MyShop", null, null);
		Log.i("OnLineNordeTix", "我的收藏店铺全部删除 = " + delResu);
	}

	/**
	 * 删除全部我的优惠收藏
	 */
	public void delAllFav() {
		int delResu = db.delete("TB_Favourite", null, null);
		Log.i("OnLineNordeTix", "我的口袋中优惠全部删除 = " + delResu);
	}

	/**
	 * 我的收藏优惠中的即将过期的数量,5天
	 */
	public int myBagFavEndDate() {
		// Counts joined rows for saved discounts whose EndDate falls after today and at most five
		// days ahead. Duplicate favourites for one discount each add to the count. SQLite's
		// date('now') is evaluated in UTC.
		Cursor cursor = db
				.rawQuery(
						"SELECT a.DiscountID from TB_Discount a JOIN TB_Favourite b on a.DiscountID = b.DiscountID WHERE  a.EndDate <=  date('now','+5 day') and a.EndDate > date('now')",
						null);
		int num = cursor.getCount();
		cursor.close();

		return num;
	}

	/**
	 * <获取时间戳>.
	 */
	public long getShopTimeStamp() {
		// Stays 0 when the cursor has no first row or reading it throws. The cursor is closed in
		// finally either way.
		long timeStamp = 0;
		Cursor cursor = db.rawQuery(
				"select Max(ShopTimeStamp) from TB_Shop",
				null);
		try {
			if (cursor.moveToFirst()) {
				timeStamp = cursor.getLong(0);
			}
		} catch (Exception e) {

		} finally {
			cursor.close();
		}
		return timeStamp;
	}

	/**
	 * 通过userId判断我的口袋表中是否有数据
	 * 
	 * @param userId
	 * @return
	 */
	public boolean isMybagHave(String userId) {
		// Counts this user's TB_Favourite rows. The result is true for one or more rows and false
		// for none.
		boolean flag = true;
		int myBagNum = 0;
		Cursor cursor = db
				.rawQuery(
						"select count(*) as myBagNum from TB_Favourite where UserId=?",
						new String[] { String.valueOf(userId) });
		while (cursor.moveToNext()) {
			myBagNum = cursor.getInt(cursor.getColumnIndex("myBagNum"));
			Log.i("OnLineNordeTix", "我的口袋表中的数量 = " + myBagNum);
		}
		if (myBagNum == 0) {
			flag = false;
		}
		cursor.close();
		return flag;
	}

	/**
	 * 通过userId判断我的店铺收藏表中是否有数据
	 * 
	 * @param userId
	 * @return
	 */
	public boolean isMyShopHave(String userId) {
		// Same count-based check as isMybagHave, against MyShop.
		boolean flag = true;
		int myShopNum = 0;
		Cursor cursor = db
				.rawQuery(
						"select count(*) as myShopNum from MyShop where UserId=?",
						new String[] { String.valueOf(userId) });
		while (cursor.moveToNext()) {
			myShopNum = cursor.getInt(cursor.getColumnIndex("myShopNum"));
			Log.i("OnLineNordeTix", "我的店铺收藏表中的数量 = " + myShopNum);
		}
		if (myShopNum == 0) {
			flag = false;
		}
		cursor.close();
		return flag;
	}

	/**
	 * 删除所有已经过期的优惠
	 */
	public void deleAllEndTimeFav() {
		// Deletes TB_Discount rows whose EndDate is before tomorrow's UTC date, so rows ending
		// today are removed too. Favourites in TB_Favourite are left in place.
		int result = db.delete("TB_Discount", " EndDate<date('now','+1 day') ",
				null);
		Log.i("OnLineNordeTix", "删除过期优惠 =  " + result);
	}

}
