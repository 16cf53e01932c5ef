/*
 * About screen: on create it shows the app version, turns the start of two string resources into
 * links to two microblog pages and reports to MobclickAgent analytics. On each resume it shows the
 * new-version dialog while Constants flags one. The back button and the hardware back key both go
 * through Commons.CallKeyBack.
 */
package com.nordetix.androidapp;

import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

public class AboutUHBActivity extends FinalActivity{

	@ViewInject(id = R.id.textView1)
	TextView appVersion;

	@ViewInject(id = R.id.txtSinaWeiBo)
	TextView QQWeiBoTextView;

	@ViewInject(id = R.id.txtQQWeiBo)
	TextView SinaWeiBoTextView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_uhb);
		
		String version = "当前版本：V"+Commons.getVersionName(this);
		appVersion.setText(version);
		
		SpannableString sp_Sina = new SpannableString(getText(R.string.hk_fav_nordetix));
		// The span covers characters 0 to 9, so the string resource must be at least 10 characters
		// long or setSpan throws.
		sp_Sina.setSpan(new URLSpan("http://weibo.com/sample_shop"), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		SinaWeiBoTextView.setText(sp_Sina);
		// LinkMovementMethod makes the URLSpan react to taps; without it the text is shown but
		// clicking does nothing.
		SinaWeiBoTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		SpannableString sp_QQ = new SpannableString(getText(R.string.tecent_weibo));
		sp_QQ.setSpan(new URLSpan("http://t.qq.com/sample_shop_hk"), 0, 10, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		QQWeiBoTextView.setText(sp_QQ);
		QQWeiBoTextView.setMovementMethod(LinkMovementMethod.getInstance());
		
		MobclickAgent.onError(this);
		MobclickAgent.onEvent(this, "AboutUHB");
	}
	
	public void back(View v){
		Commons.CallKeyBack(this);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		
		// Checked on every resume, so the dialog reappears each time the screen returns while the
		// flag stays true.
		if(Constants.IsHaveNewVersion){
			Commons.showNewVersionDialog(this, Constants.NewVersionMsg);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 limits this to the first press, ignoring auto-repeats while the key
		// is held; super still receives every key.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			Commons.CallKeyBack(this);
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
