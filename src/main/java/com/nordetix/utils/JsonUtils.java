/*
 * Produces the JSON request envelope as a string. Each call takes a new timestamp in whole
 * seconds, so the signature changes from call to call.
 */
package com.nordetix.utils;

import android.content.Context;
import android.os.Build;

import com.nordetix.androidapp.utils.Base64Coder;

import org.json.JSONObject;

public class JsonUtils {
	public static final String URL = "http://service.example/";
    public static final String MESSAGE = "message";

	/**
	 * Builds the signed request envelope: channel, system and version codes,
	 * an MD5 signature over them, client info and the Base64-encoded payload.
	 */
	public static String packESBUpdateData(Context context, JSONObject jObject,String req_code){
		// Whole seconds since the epoch; the same value is both sent as req_date and included in
		// the signed string, so the two always match.
		Long tsLong = System.currentTimeMillis()/1000;
		String ver  = String.valueOf(MyTools.getAppVersionCode(context));
		String req_chan = "c101";
		String req_date = tsLong.toString();
		String req_sys = "s1043";
		// The concatenation order is fixed: version, channel, date, request code, system code,
		// salt. With ver "3" and code "x1", the string starts "3c101" and then carries the date,
		// "x1" and "s1043" before the salt.
		String req_cryp = ver + req_chan + req_date + req_code + req_sys + "SIGN_SALT_PLACEHOLDER";
		JSONObject jo = new JSONObject();
		try{
		if (null==jObject){
			jo = new JSONObject();
		}
		JSONObject jObject_client =new JSONObject();
		jObject_client.put("client_system" ,"android"+ Build.VERSION.RELEASE);
		jObject_client.put("client_type","phone");
		jObject_client.put("client_ip", MyTools.getLocalIpAddress(context));
		jObject_client.put("browser","ticket");
		jo.put("req_chan", req_chan);
		jo.put("req_code", req_code);
		jo.put("req_sys", req_sys);
		jo.put("ver", ver);
		// Only the digest is sent; the concatenated string itself is not put in the envelope.
		jo.put("req_cryp",Encode.Md5(req_cryp));
		jo.put("client_message", jObject_client);
		jo.put("req_date", req_date);
		String base64Data = Base64Coder.encodeString("{}APP_SUFFIX_PLACEHOLDER");
		jo.put("data", base64Data);
		}catch(Exception e){
			// errors leave the partially filled envelope
		}
		// Because jo is created up front, this always returns a JSON string, even when an
		// exception stopped filling it partway.
		return jo.toString();
	}
}
