// Stand-in for the Tencent Weibo sign-in (outside SDK): returns result code 2 with ACCESS_TOKEN/EXPIRES_IN/OPEN_ID from the JVM settings stub.tencent.token/expires/openid, or RESULT_CANCELED when stub.tencent.token is unset.
package com.tencent.weibo.sdk.android.component;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class Authorize extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String token = System.getProperty("stub.tencent.token");
		if (token == null) {
			setResult(RESULT_CANCELED);
		} else {
			Intent data = new Intent();
			data.putExtra("ACCESS_TOKEN", token);
			data.putExtra("EXPIRES_IN", System.getProperty("stub.tencent.expires", ""));
			data.putExtra("OPEN_ID", System.getProperty("stub.tencent.openid", ""));
			setResult(2, data);
		}
		finish();
	}
}
