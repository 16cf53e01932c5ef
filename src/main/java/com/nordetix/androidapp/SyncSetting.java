/*
 * Weibo binding settings. On every resume each checkbox is set from whether the private
 * preferences hold a Sina uid or a Tencent openid. Checking a box starts that platform's
 * authorization: a Sina dialog with a listener, or Tencent's authorize activity, whose result is
 * read in onActivityResult. Unchecking clears the local tokens and asks the server to unbind. Each
 * server call runs on a background thread, records the returned bindings through
 * Commons.hindInfoToXml, then refreshes the boxes on the UI thread.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

/**
 * 第三方帐号绑定：显示新浪、腾讯微博是否已绑定，勾选即绑定，取消勾选即解除。
 */
public class SyncSetting extends Activity implements View.OnClickListener {
	private CheckBox cb_sina, cb_tencent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sync_setting);
		cb_sina = (CheckBox) findViewById(R.id.ss_cb_sina);
		cb_tencent = (CheckBox) findViewById(R.id.ss_cb_tencent);
		cb_sina.setOnClickListener(this);
		cb_tencent.setOnClickListener(this);
		findViewById(R.id.ss_back).setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume also picks up bindings changed on other screens.
		showBindState();
	}

	// 绑定状态：偏好设置中有新浪uid / 腾讯openid 即已绑定
	private void showBindState() {
		SharedPreferences sp = getSharedPreferences("VERSION_TWO_FOUR_FOUR_SETING", MODE_PRIVATE);
		cb_sina.setChecked(!TextUtils.isEmpty(sp.getString("sina_uid", "")));
		cb_tencent.setChecked(!TextUtils.isEmpty(sp.getString("tencent_openid", "")));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ss_back:
			Commons.CallKeyBack(this);
			break;
		case R.id.ss_cb_sina:
			// A CheckBox toggles itself before its click listener runs, so a checked box here
			// means the user wants to bind.
			if (cb_sina.isChecked()) {
				Weibo.getInstance("YOUR_SINA_APP_KEY", "http://app.example/callback").authorize(this, new AuthDialogListener());
			} else {
				// The local Sina keys are cleared before the server call; unbind then rewrites
				// sina_uid and tencent_openid from the bindings the server still reports.
				Commons.clearOauthSinaInfo(this);
				unbind(2);
			}
			break;
		case R.id.ss_cb_tencent:
			if (cb_tencent.isChecked()) {
				Commons.OAuthTencent(this);
			} else {
				Commons.clearOauthTencent(this);
				unbind(1);
			}
			break;
		default:
			break;
		}
	}

	// 解除绑定（platform 1 腾讯、2 新浪）：服务器删去后记下余下的绑定
	private void unbind(final int platform) {
		new Thread() {
			public void run() {
				// Action 3 means unbind; the empty strings fill the uid, key, token and expiry,
				// which only binding uses. If the request fails, weiboBind returns an empty list,
				// and both ids are then cleared locally.
				Commons.hindInfoToXml(getApplicationContext(), Commons.weiboBind(Constants.UserID, 3, platform, "", "", "", ""));
				runOnUiThread(new Runnable() {
					public void run() {
						showBindState();
					}
				});
			};
		}.start();
	}

	// 新浪授权返回后，同登录页一样保存授权并绑定
	class AuthDialogListener implements WeiboAuthListener {
		@Override
		public void onComplete(final Bundle values) {
			new Thread() {
				public void run() {
					Commons.saveSinaOauthInfo(SyncSetting.this, values.getString("access_token"), values.getString("expires_in"));
					// Action 2 binds platform 2 (Sina) using the uid and token from the
					// authorization bundle.
					Commons.hindInfoToXml(getApplicationContext(), Commons.weiboBind(Constants.UserID, 2, 2, values.getString("uid"), "",
							values.getString("access_token"), values.getString("expires_in")));
					runOnUiThread(new Runnable() {
						public void run() {
							showBindState();
						}
					});
				};
			}.start();
		}

		@Override
		public void onError(WeiboDialogError e) {
			// Error, cancel and exception all just redraw from the preferences, which puts the
			// ticked box back to its stored state.
			showBindState();
		}

		@Override
		public void onCancel() {
			showBindState();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			showBindState();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// 腾讯授权页返回结果码2
		if (requestCode == Constants.intentRequestCode && resultCode == 2) {
			new Thread() {
				public void run() {
					// This runs off the UI thread because it saves the token and also makes the
					// binding request.
					Commons.dealWithTencentInfo(getApplicationContext(), data);
					runOnUiThread(new Runnable() {
						public void run() {
							showBindState();
						}
					});
				};
			}.start();
		}
	}
}
