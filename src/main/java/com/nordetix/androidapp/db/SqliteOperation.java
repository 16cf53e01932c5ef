/*
 * Wraps a single SQLiteDatabase opened directly from a fixed file path and shares it through a
 * lazily built singleton, so getInstance must be used to get an opened instance. It provides
 * writes and full-table reads for two five-column log tables, a one-row cache of first-page data,
 * and a ticket table that is replaced wholesale from server-shaped maps and read back as display
 * maps keyed by the names the views use. Opening the database also checks for the line_notice
 * column in MyTicket and adds it when absent, so the tables must already exist at that path.
 */
package com.nordetix.androidapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.nordetix.androidapp.config.Constants;

import java.util.ArrayList;
import java.util.HashMap;

public class SqliteOperation {

	/**
	 * volatile so a thread that sees a non-null INSTANCE also sees the database field init has
	 * set.
	 */
	private static volatile SqliteOperation INSTANCE = null;
	private static Object INSTANCE_LOCK = new Object();
	private SQLiteDatabase db;
	
	public static SqliteOperation getInstance() {
		if (INSTANCE == null) {
			synchronized (INSTANCE_LOCK) {
				if (INSTANCE == null) {
					// init runs before INSTANCE is assigned, so no caller can receive an instance
					// whose db is still null.
					SqliteOperation operation = new SqliteOperation();
					operation.init();
					INSTANCE = operation;
				}
			}
		}
		return INSTANCE;
	}

	/**
	 * Does nothing when db is already open, so calling it more than once neither reopens the file
	 * nor repeats the column check.
	 */
	public void init() {
		if (null == db) {
			String dbdir = "/data/data/com.nordetix.androidapp/databases/myTickets.db";
			db = SQLiteDatabase.openOrCreateDatabase(dbdir, null);
			
			// 旧版本的表没有 line_notice 列，需补加
			boolean isExistColumn = isColumnExist("MyTicket", "line_notice");
			Log.d("OnLineNordeTix", "-----------already has this column:"+isExistColumn);
			if(!isExistColumn){
				db.execSQL("alter table MyTicket add line_notice varchar(200)");
				Log.d("OnLineNordeTix", "add column success");
			}
		}
	}
	
	
	/**
	 * 记录“我的行为统计”到本地 userid：用户ID sitem：主页面，按钮名字 itemobj：操作对象名字 timestamp：时间戳
	 * remark：操作详情（备注）
	 * 
	 * @param userid
	 * @param sitem
	 * @param itemobj
	 * @param timestamp
	 * @param remark
	 */
	public void setStaticalBehavieToDB(String userid, String sitem,
			String itemobj, String timestamp, String remark) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userid);
		cv.put("sitem", sitem);
		cv.put("itemobj", itemobj);
		cv.put("timestamp", timestamp);
		cv.put("remark", remark);
		// insert returns the new row id, or -1 on failure; the result is only logged and the
		// caller is not told.
		long result = db.insert("TB_Statical", null, cv);

		Log.i("OnLineNordeTix", "插入是否成功 = " + result);
	}

	/**
	 * 我的地理位置
	 * @param userid
	 * @param sitem
	 * @param itemobj
	 * @param timestamp
	 * @param remark
	 */
	public void setStaticalMyLocationToDB(String userid, String sitem,
			String itemobj, String timestamp, String remark) {
		ContentValues cv = new ContentValues();
		cv.put("userid", userid);
		cv.put("sitem", sitem);
		cv.put("itemobj", itemobj);
		cv.put("timestamp", timestamp);
		cv.put("remark", remark);
		// Same contract as the behaviour insert above: the row id, or -1 on failure, is logged and
		// not returned.
		long result = db.insert("TB_MyLocation", null, cv);

		Log.i("OnLineNordeTix", "插入是否成功 = " + result);
	}
	
	/**
	 * 获取“我的行为统计”
	 * 
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getStaticalBehaviesFromDB() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String sql = "SELECT * from TB_Statical";

		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			String userid = cursor.getString(cursor.getColumnIndex("userid"));
			String sitem = cursor.getString(cursor.getColumnIndex("sitem"));
			String itemobj = cursor.getString(cursor.getColumnIndex("itemobj"));
			String timestamp = cursor.getString(cursor
					.getColumnIndex("timestamp"));
			String remark = cursor.getString(cursor.getColumnIndex("remark"));

			hm.put("userid", userid);
			hm.put("sitem", sitem);
			hm.put("itemobj", itemobj);
			hm.put("timestamp", timestamp);
			hm.put("remark", remark);
			list.add(hm);
		}
		cursor.close();

		return list;
	}

	/**
	 * 保存首页数据（已有则更新，否则插入）
	 * @param data
	 */
	public void saveFirstPageData(String data) {
		// The cursor is only used to learn whether any row exists.
		Cursor cursor = db.rawQuery("select * from TB_FirstPage", null);
		
		ContentValues cv = new ContentValues();
		cv.put("pageinfo", data);
		
		if(cursor.moveToFirst()) {
			// update with no WHERE clause rewrites every row, so while only this method writes the
			// table it holds at most one row.
			db.update("TB_FirstPage", cv, null, null);
			Log.d("OnLineNordeTix", "更新成功");
		}else {
			db.insert("TB_FirstPage", null, cv);
			Log.d("OnLineNordeTix", "插入成功");
		}
		cursor.close();
	}
	
	/**
	 * 获取保存的首页数据
	 * @return
	 */
	public String getFirstPageData() {
		String data = "";
		Cursor cursor = db.rawQuery("select pageinfo from TB_FirstPage", null);
		
		if (cursor.moveToFirst()) {  
			data = cursor.getString(0);
		}
		cursor.close();
		
		return data;
	}
	
	/**
	 * “我的地理位置”
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getStaticalMyLocationFromDB() {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		String sql = "SELECT * from TB_MyLocation";

		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {
			HashMap<String, Object> hm = new HashMap<String, Object>();
			String userid = cursor.getString(cursor.getColumnIndex("userid"));
			String sitem = cursor.getString(cursor.getColumnIndex("sitem"));
			String itemobj = cursor.getString(cursor.getColumnIndex("itemobj"));
			String timestamp = cursor.getString(cursor
					.getColumnIndex("timestamp"));
			String remark = cursor.getString(cursor.getColumnIndex("remark"));

			hm.put("userid", userid);
			hm.put("sitem", sitem);
			hm.put("itemobj", itemobj);
			hm.put("timestamp", timestamp);
			hm.put("remark", remark);
			list.add(hm);
		}
		cursor.close();

		return list;
	}

	/**
	 * 清空“我的行为统计”表
	 */
	public void clearMyStaticalDB() {
		// delete with a null WHERE clause removes all rows and returns how many were removed.
		int result = db.delete("TB_Statical", null, null);

		Log.i("OnLineNordeTix", "-------删除的我的行为统计结果 = " + result);
	}
	
	/**
	 * 清空“我的地理位置”表
	 */
	public void clearMyLocationDB() {
		int result = db.delete("TB_MyLocation", null, null);

		Log.i("OnLineNordeTix", "----------删除的我的地理位置结果 = " + result);
	}


	/**
	 * 写入车票数据到本地数据库
	 * 
	 * @param userID
	 */
	public long setMyTicket(int userID, ArrayList<HashMap<String, Object>> list) {
		long isSuccess = 0;
		if (list == null) {
			return isSuccess;
		}

		int num = list.size();
		db.beginTransaction();
		try {
			// An empty list skips the delete, so the stored tickets stay as they were.
			if (num > 0) {
				// The old rows are wiped inside the transaction, so a failure during the inserts
				// below keeps them.
				db.delete("MyTicket", null, null);
			}
			for (int i = 0; i < num; i++) {
				ContentValues cv = new ContentValues();
				cv.put("UserID", userID);
			
				String orderID = list.get(i).get("order_id").toString();
				cv.put("OrderID", orderID);
				cv.put("TicketType", list.get(i).get("ticket_type").toString());
				// ticket_price must parse as an int, for example "35" is stored as 35; "35.5"
				// throws NumberFormatException.
				cv.put("MoneyNum", Integer.parseInt(list.get(i)
						.get("ticket_price").toString()));
				cv.put("ChannelName", list.get(i)
						.get("channel_name").toString());
				cv.put("ExchangeCode", list.get(i).get("code").toString());
				cv.put("StartSite", list.get(i)
						.get("station_start").toString());
				cv.put("EndSite", list.get(i).get("station_end").toString());
				cv.put("AllFlights", list.get(i).get("class_name").toString());

				String ticketState = list.get(i).get("code_status").toString();
				cv.put("TicketBuyDate", list.get(i).get("buy_time").toString());
				cv.put("GettingDate", list.get(i).get("departure_time").toString());
				cv.put("SendPhoneNum", list.get(i).get("trans_phone").toString());
			
				String moneyType = list.get(i).get("money_type").toString();
				// Only the exact string "0" selects the renminbi label; any other value, including
				// "", stores the Hong Kong dollar label.
				if ("0".equals(moneyType)) {
					cv.put("MoneyType", "人民币");
				}else {
					cv.put("MoneyType", "港币");
				}
			
				cv.put("QRImageUrl", list.get(i).get("code_imageurl").toString());
				cv.put("EndSiteInfo", list.get(i).get("endstation_remark")
						.toString());
				cv.put("StartSiteInfo", list.get(i).get("startstation_remark")
						.toString());
				cv.put("line_notice", list.get(i).get("line_notice")
						.toString());
			
				// 状态码转换为显示文字
				if (ticketState.length() > 0) {
					switch (Integer.parseInt(ticketState)) {
					case 1:
						ticketState = "已使用";
						break;
					case 2:
						ticketState = "未使用";
						break;
					case 3:
						ticketState = "已转发";
						break;
					case 4:
						ticketState = "已过期";
						break;
					case 5:
						ticketState = "已改签";
						break;
					case 6:
						ticketState = "使用中";
						break;
					default:
						ticketState = "未知状态";
						break;
					}
				}
				cv.put("TicketState", ticketState);
				// Overwritten on each pass, so only the last row's result reaches the caller.
				isSuccess = db.insert("MyTicket", null, cv);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		return isSuccess;
	}
	
	/**
	 * 判断表是否存在字段
	 * @param tableName
	 * @param columnName
	 * @return
	 */
	public boolean isColumnExist(String tableName, String columnName) {  
	    boolean result = false;  
	    try {  
	        String sql = "select count(1) as c from sqlite_master where type ='table' and name = ? and sql like ?";  
	        Cursor cursor = db.rawQuery(sql, new String[] { tableName.trim(), "%" + columnName.trim() + "%" });  
	        if (cursor.moveToNext()) {
	            int count = cursor.getInt(0);  
	            if (count > 0) {  
	                return true;  
	            }  
	        }  
	        cursor.close();  
	    } catch (Exception e) {  
	        e.printStackTrace();  
	    }  
	    return result;  
	}

	/**
	 * 从本地数据库获取用户的车票信息
	 * 
	 * @param userID
	 * @param ticketState 票状态，0=未使用，其他=非未使用
	 * @return
	 */
	public ArrayList<HashMap<String, Object>> getMyTicket(String userID, int ticketState) {
		ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		
		String sqlStr = "";
		if (ticketState == 0) {
			sqlStr = "SELECT * from MyTicket WHERE UserID = ? AND TicketState = '未使用'";
		}else {
			sqlStr = "SELECT * from MyTicket WHERE UserID = ? AND TicketState <> '未使用'";
		}
		Cursor cursor = db.rawQuery(sqlStr, new String[] { String.valueOf(userID) });

		while (cursor.moveToNext()) {
			HashMap<String, Object> myTickets = new HashMap<String, Object>();

			String allFlights = cursor.getString(cursor
					.getColumnIndex("AllFlights"));
			String endSite = cursor.getString(cursor.getColumnIndex("EndSite"));
			String endSiteInfos = cursor.getString(cursor
					.getColumnIndex("EndSiteInfo"));
			String ec = cursor.getString(cursor
					.getColumnIndex("ExchangeCode"));
			String gettingDate = cursor.getString(cursor
					.getColumnIndex("GettingDate"));
			String startSite = cursor.getString(cursor
					.getColumnIndex("StartSite"));
			String phoneNum = cursor.getString(cursor
					.getColumnIndex("SendPhoneNum"));
			String startSiteInfo = cursor.getString(cursor
					.getColumnIndex("StartSiteInfo"));
			String ticketStates = cursor.getString(cursor
					.getColumnIndex("TicketState"));
			String ticketBuyDate = cursor.getString(cursor
					.getColumnIndex("TicketBuyDate"));
			String ticketType = cursor.getString(cursor
					.getColumnIndex("TicketType"));
			String moneyType = cursor.getString(cursor
					.getColumnIndex("MoneyType"));
			String moneyNum = cursor.getString(cursor
					.getColumnIndex("MoneyNum"));
			String QRImageUrl = cursor.getString(cursor
					.getColumnIndex("QRImageUrl"));
			 
			String channelName = cursor.getString(cursor
					.getColumnIndex("ChannelName")).toString();

			// Each column that reads as NULL is replaced by "" so that callers receive only
			// non-null strings for these fields.
			if (allFlights == null) {
				allFlights = "";
			}

			if (endSite == null) {
				endSite = "";
			}

			if (endSiteInfos == null) {
				endSiteInfos = "";
			}

			if (ec == null) {
				ec = "";
			}
			if (gettingDate == null) {
				gettingDate = "";
			}
			if (startSite == null) {
				startSite = "";
			}
			if (phoneNum == null) {
				phoneNum = "";
			}
			if (startSiteInfo == null) {
				startSiteInfo = "";
			}
			if (ticketStates == null) {
				ticketStates = "";
			}
			if (ticketBuyDate == null) {
				ticketBuyDate = "";
			}
			if (ticketType == null) {
				ticketType = "";
			}
			if (moneyType == null) {
				moneyType = "";
			}
			if (moneyNum == null) {
				moneyNum = "";
			}
			if (QRImageUrl == null) {
				QRImageUrl = "";
			}
			if (channelName == null) {
				channelName = "";
			}
			 
			// The output keys differ from the column names: EndSite goes under "pess", StartSite
			// under "pkss", ExchangeCode under "ticketEC", and the money fields under "montyType"
			// and "montyNum". Callers must use these keys.
			myTickets.put("allFlights", allFlights);
			myTickets.put("pess", endSite);
			myTickets.put("ticketEC", ec);
			myTickets.put("pessInfo", endSiteInfos);
			myTickets.put("getDate", gettingDate);
			myTickets.put("pkss", startSite);
			myTickets.put("sendPhoneNum", phoneNum);
			myTickets.put("pkssInfo", startSiteInfo);
			myTickets.put("ticketState", ticketStates);
			myTickets.put("ticketBuyDate", ticketBuyDate);
			myTickets.put("ticketType", ticketType);
			myTickets.put("montyType", moneyType);
			myTickets.put("montyNum", moneyNum);
			myTickets.put("qrImageUrl", QRImageUrl);
			myTickets.put("channelName", channelName);
			list.add(myTickets);
		}
		cursor.close();

		return list;
	}
	
	/**
	 * 从本地数据库获取用户的车票信息：第一组为未使用和使用中，第二组为其他
	 * 
	 * @param userID
	 * @return
	 */
	public ArrayList<ArrayList<HashMap<String, Object>>> getMyTickets(String userID) {
		ArrayList<ArrayList<HashMap<String, Object>>> allList = new ArrayList<ArrayList<HashMap<String, Object>>>();
		
		for (int i = 0; i <= 1; i++) {
			
			ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
			
			String sqlStr = "";
			if (i == 0) {
				sqlStr = "SELECT * from MyTicket WHERE UserID = ? AND (TicketState = '未使用' OR TicketState = '使用中')";
			}else {
				sqlStr = "SELECT * from MyTicket WHERE UserID = ? AND TicketState <> '未使用' AND TicketState <> '使用中'";
			}
			Cursor cursor = db.rawQuery(sqlStr, new String[] { String.valueOf(userID) });
			
			while (cursor.moveToNext()) {
				HashMap<String, Object> myTickets = new HashMap<String, Object>();
				
				String allFlights = cursor.getString(cursor
						.getColumnIndex("AllFlights"));
				String endSite = cursor.getString(cursor.getColumnIndex("EndSite"));
				String endSiteInfos = cursor.getString(cursor
						.getColumnIndex("EndSiteInfo"));
				String ec = cursor.getString(cursor
						.getColumnIndex("ExchangeCode"));
				String gettingDate = cursor.getString(cursor
						.getColumnIndex("GettingDate"));
				String startSite = cursor.getString(cursor
						.getColumnIndex("StartSite"));
				String phoneNum = cursor.getString(cursor
						.getColumnIndex("SendPhoneNum"));
				String startSiteInfo = cursor.getString(cursor
						.getColumnIndex("StartSiteInfo"));
				String ticketStates = cursor.getString(cursor
						.getColumnIndex("TicketState"));
				String ticketBuyDate = cursor.getString(cursor
						.getColumnIndex("TicketBuyDate"));
				String ticketType = cursor.getString(cursor
						.getColumnIndex("TicketType"));
				String moneyType = cursor.getString(cursor
						.getColumnIndex("MoneyType"));
				String moneyNum = cursor.getString(cursor
						.getColumnIndex("MoneyNum"));
				String QRImageUrl = cursor.getString(cursor
						.getColumnIndex("QRImageUrl"));
				
				String channelName = cursor.getString(cursor
						.getColumnIndex("ChannelName")).toString();
				// line_notice is NULL in rows stored before the column was added.
				String useMsg = cursor.getString(cursor
						.getColumnIndex("line_notice"));

				if (allFlights == null) {
					allFlights = "";
				}
				
				if (endSite == null) {
					endSite = "";
				}
				
				if (endSiteInfos == null) {
					endSiteInfos = "";
				}
				
				if (ec == null) {
					ec = "";
				}
				if (gettingDate == null) {
					gettingDate = "";
				}
				if (startSite == null) {
					startSite = "";
				}
				if (phoneNum == null) {
					phoneNum = "";
				}
				if (startSiteInfo == null) {
					startSiteInfo = "";
				}
				if (ticketStates == null) {
					ticketStates = "";
				}
				if (ticketBuyDate == null) {
					ticketBuyDate = "";
				}
				if (ticketType == null) {
					ticketType = "";
				}
				if (moneyType == null) {
					moneyType = "";
				}
				if (moneyNum == null) {
					moneyNum = "";
				}
				if (QRImageUrl == null) {
					QRImageUrl = "";
				}
				if (channelName == null) {
					channelName = "";
				}
				
				myTickets.put("allFlights", allFlights);
				myTickets.put("pess", endSite);
				myTickets.put("ticketEC", ec);
				myTickets.put("pessInfo", endSiteInfos);
				myTickets.put("getDate", gettingDate);
				myTickets.put("pkss", startSite);
				myTickets.put("sendPhoneNum", phoneNum);
				myTickets.put("pkssInfo", startSiteInfo);
				myTickets.put("ticketState", ticketStates);
				myTickets.put("ticketBuyDate", ticketBuyDate);
				myTickets.put("ticketType", ticketType);
				myTickets.put("montyType", moneyType);
				myTickets.put("montyNum", moneyNum);
				myTickets.put("qrImageUrl", QRImageUrl);
				myTickets.put("channelName", channelName);
				// Unlike the other fields, line_notice is not defaulted to "", so this entry can
				// be null.
				myTickets.put("line_notice", useMsg);
				list.add(myTickets);
			}
			allList.add(list);
			cursor.close();
		}
		

		// Logs only the size of the first group.
		Log.i("OnLineNordeTix", "我的车票和历史记录 = " + allList.get(0).size() + "，userID = " + userID);
		return allList;
	}
	
	/**
	 * 从本地数据库获取当前用户车票的二维码图片url
	 * 
	 * @return
	 */
	public ArrayList<String> getMyTicketImagaeUrl() {
		ArrayList<String> list = new ArrayList<String>();
		
		String sqlStr = "";
		sqlStr = "SELECT * from MyTicket WHERE UserID = " + Constants.UserID ;

		Cursor cursor = db.rawQuery(sqlStr, null);
		
		while (cursor.moveToNext()) {
			
			String qrImageUrl = cursor.getString(cursor.getColumnIndex("QRImageUrl"));
			list.add(qrImageUrl);
		}
		cursor.close();

		return list;
	}

	/**
	 * Marks every row with this exchange code as 已转发, whichever user it belongs to; the logged
	 * result is the number of rows changed, 0 when nothing matches.
	 */
	public void updateMyTickets(String exchangeCode) {
		ContentValues cv = new ContentValues();
		cv.put("TicketState", "已转发");
		int result = db.update("MyTicket", cv, "ExchangeCode = ? ",
				new String[] { exchangeCode });
		Log.i("OnLineNordeTix", "转发更新数据库是否成功 = " + result);
	}

}
