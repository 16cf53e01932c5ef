// Stand-in for the Sina Weibo SDK (a sign-in and posting service, outside SDK): authorize answers from the JVM settings stub.sina.uid/token/expires (onCancel when stub.sina.uid is unset); share keeps the last post in lastShare.
package com.weibo.sdk.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

public class Weibo {
	/** The last post: {text, imageUrl}. */
	public static volatile String[] lastShare;
	private static Weibo instance;

	public static synchronized Weibo getInstance(String appKey, String redirectUrl) {
		if (instance == null)
			instance = new Weibo();
		return instance;
	}

	public void authorize(Context context, final WeiboAuthListener listener) {
		final String uid = System.getProperty("stub.sina.uid");
		new Handler(Looper.getMainLooper()).post(() -> {
			if (uid == null) {
				listener.onCancel();
				return;
			}
			Bundle values = new Bundle();
			values.putString("uid", uid);
			values.putString("access_token", System.getProperty("stub.sina.token", ""));
			values.putString("expires_in", System.getProperty("stub.sina.expires", ""));
			listener.onComplete(values);
		});
	}

	public static boolean share(String text, String imageUrl) {
		lastShare = new String[] { text, imageUrl };
		return true;
	}
}
