package com.nordetix.androidapp.config;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 全局共享的静态数据：各界面之间通过这些字段传递数据。
 */
public class Constants {
	// 版本与设备
	public static String Version = "";
	public static String Indentify = "";
	public static boolean IsHaveNewVersion = false;
	public static String NewVersionMsg = "";

	// 用户
	public static int UserID = 0;
	public static int ICCID = 0;
	public static String nickName = "";
	public static String photoUrl = "";
	public static int intentRequestCode = 1;

	// 位置
	public static double Lantitude = 0;
	public static double Longtitude = 0;

	// 首页
	public static ArrayList<HashMap<String, Object>> ModelInfo = new ArrayList<HashMap<String, Object>>();
	public static String HistoryHomePageLayout = "";
	public static String HisttoryHomePageRespo = "";

	// 优惠、店铺、商品
	public static HashMap<String, Object> CellInfo = new HashMap<String, Object>();
	public static HashMap<String, String> Extras = new HashMap<String, String>();
	public static ArrayList<HashMap<String, Object>> CommentInfo = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> AllShopList = new ArrayList<HashMap<String, Object>>();
	public static int MapType = 0;
	public static String SearchKey = "";
	public static int notLookNum = 0;
	public static int notLookShopNum = 0;

	// 我的
	public static ArrayList<HashMap<String, Object>> MyDisInfo = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> MyShopInfo = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> MyTicketInfo = new ArrayList<HashMap<String, Object>>();
	public static HashMap<String, String> MyBagDisExchange = new HashMap<String, String>();
	public static boolean isDiscountCloudNow = true;
	public static boolean isShopCloudNow = true;

	// 车票
	public static String passStartSite = "";
	public static String passEndSite = "";
	public static String passTime = "";
	public static String errorCode = "";
	public static String orderResultNum = "";
	public static HashMap<String, Object> orderInfo = new HashMap<String, Object>();
	public static ArrayList<HashMap<String, Object>> allTicketInfos = new ArrayList<HashMap<String, Object>>();
	public static ArrayList<HashMap<String, Object>> SiteAll = new ArrayList<HashMap<String, Object>>();
	public static String SiteID = "";
	public static String ChoiceSiteName = "";
	public static int choiceType = 0;
	public static String sendResult = "";
	public static String OpenTime = "";
	public static String CloseTime = "";
	public static boolean isShowPhoneAgain = true;
	public static boolean isDestory = false;
	public static boolean isSendPhoneUpdate = false;
	public static boolean isChangeAccount = false;
	public static boolean isBuyAgain = false;
	public static boolean isRegister = false;
}
