/*
 * Builds fixed sample JSON objects for page modules, each tagged by a "ModelName" key, for use as
 * test data. Banner, image, discount-guide and nearby-panel samples are constant. The list samples
 * from getTestRespoData take their ids from getTestJSONArray and join them into one
 * comma-separated string. Every builder catches exceptions from put, prints them and returns
 * whatever object it has built so far.
 */
package com.nordetix.androidapp.config;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class TestInfo {
	/**
	 * 生成banner测试数据
	 *@return JSONObject
	 */
	public static JSONObject getBannerData(){
		JSONObject jsonInfo = new JSONObject();
		try {
			jsonInfo.put("ModelName", "Banner");
			jsonInfo.put("Title", "");
			jsonInfo.put("Scale", "3");
			JSONArray jsonItems = new JSONArray();
			JSONObject jsonItem1 = new JSONObject();
			jsonItem1.put("ImageUrl", "http://images.example:9090/upload/banner/201306/201306090144220002.jpg");
			jsonItem1.put("Target", "TAR_DISCOUNT");
			jsonItem1.put("CustomParams", "16724");
			jsonItems.put(jsonItem1);
			JSONObject jsonItem2 = new JSONObject();
			jsonItem2.put("ImageUrl", "http://images.example:9090/upload/banner/201209/201209250530490004.png");
			jsonItem2.put("Target", "TAR_DISCOUNT");
			jsonItem2.put("CustomParams", "16723");
			jsonItems.put(jsonItem2);
			jsonInfo.put("ItemInfo", jsonItems);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Log.d("OnLineNordeTix", "banner json 数据："+jsonInfo.toString());
		return jsonInfo;
	}
	
	//获取优惠指南json
	public static JSONObject getDiscountInfo(){
		JSONObject jsonInfo = new JSONObject();
		try {
			jsonInfo.put("ModelName", "DiscountGuide");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonInfo;
	}
	
	/**
	 * 获取简单Image json
	 *@return JSONObject
	 */
	public static JSONObject getSimpleImage(){
		JSONObject jsonInfo = new JSONObject();
		try {
			jsonInfo.put("ModelName", "Image");
			jsonInfo.put("Title", "测试img");
			jsonInfo.put("Scale", "3");
			jsonInfo.put("ImageUrl", "http://images.example:9090/upload/banner/201306/201306090144220002.jpg");
			jsonInfo.put("Target", "TAR_DISCOUNT");
			jsonInfo.put("CustomParams", "16724");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonInfo;
	}
	
	
	/**
	 * 获取附近面板json
	 *@return JSONObject
	 */
	public static JSONObject getNearnel(){
		JSONObject jsonInfo = new JSONObject();
		try {
			jsonInfo.put("ModelName", "NearbyPanel");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonInfo;
	}
	
	/**
	 * 根据类型,style获取测试数据
	 *@param type
	 *@param style
	 *@return JSONObject
	 */
	public static JSONObject getTestRespoData(String type,String style){
		JSONObject jsonInfo = new JSONObject();
		try {
			jsonInfo.put("ModelName", type);
			if("DiscountRespo".equals(type)){
				jsonInfo.put("Style", style);
				jsonInfo.put("Title", "测试标题discount");
				jsonInfo.put("Count", "3");
				JSONArray jsonArray = getTestJSONArray(type);
				// Each id is prefixed with a comma and the leading comma is then removed, so the
				// two discount ids become "13584,13869". The substring call relies on the array
				// being non-empty, which holds for every type getTestJSONArray handles.
				String dis = "";
				for(int i=0;i<jsonArray.length();i++){
					dis += ","+jsonArray.getString(i);
				}
				dis = dis.substring(1);
				jsonInfo.put("DiscountID", dis);
			}else if("ShopRespo".equals(type)){
				jsonInfo.put("Style", style);
				jsonInfo.put("Title", "测试标题shop");
				jsonInfo.put("Count", "3");
				JSONArray jsonArray = getTestJSONArray(type);
				String shop = "";
				for(int i=0;i<jsonArray.length();i++){
					shop += ","+jsonArray.getString(i);
				}
				// For "ShopRespo" the three ids join to "2975,2978,2979".
				shop = shop.substring(1);
				jsonInfo.put("ShopID", shop);
			}else{
				jsonInfo.put("Style", style);
				jsonInfo.put("Title", "测试标题Product");
				jsonInfo.put("Count", "3");
				JSONArray jsonArray = getTestJSONArray(type);
				String product = "";
				for(int i=0;i<jsonArray.length();i++){
					product += ","+jsonArray.getString(i);
				}
				product = product.substring(1);
				jsonInfo.put("ProductID", product);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jsonInfo;
	}
	
	
	/**
	 * 根据类型获取各自的id数据
	 *@param type
	 *@return JSONArray
	 */
	public static JSONArray getTestJSONArray(String type){
		JSONArray jArray = new JSONArray();
		try {
			if("DiscountRespo".equals(type)){
				jArray.put("13584");
				jArray.put("13869");
			}else if("ShopRespo".equals(type)){
				jArray.put("2975");
				jArray.put("2978");
				jArray.put("2979");
			}else{
				jArray.put("14622");
				jArray.put("14620");
				jArray.put("14626");
				jArray.put("14629");
				jArray.put("14630");
				jArray.put("14627");
				jArray.put("14621");
				jArray.put("14624");
				jArray.put("14628");
				jArray.put("14625");
				jArray.put("14623");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return jArray;
	}
	
}
