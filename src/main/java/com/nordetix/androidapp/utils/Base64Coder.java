package com.nordetix.androidapp.utils;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

public class Base64Coder {

	/** 字符串的UTF-8字节转成Base64，不换行。 */
	public static String encodeString(String s) {
		return Base64.encodeToString(s.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}
}
