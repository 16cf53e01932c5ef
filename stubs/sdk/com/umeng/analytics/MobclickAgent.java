// Stand-in for the Umeng analytics SDK (outside SDK): the calls the app makes, as no-ops; nothing is reported.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {
	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}

	public static void onEvent(Context context, String eventId, String label) {
	}

	public static void onError(Context context) {
	}
}
