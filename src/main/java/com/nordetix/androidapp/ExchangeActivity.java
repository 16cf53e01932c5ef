/*
 * Shows the page named by the intent extra "url" in an embedded WebView with JavaScript turned on.
 * The back button closes the screen with the shared back animation.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.nordetix.androidapp.config.Commons;

/**
 * 兑换：在本页的WebView里打开extra "url"的页面。
 */
public class ExchangeActivity extends Activity {

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.exchange_activity);
		findViewById(R.id.exchange_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Commons.CallKeyBack(ExchangeActivity.this);
			}
		});
		WebView webView = (WebView) findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		// 链接在本页内打开，不交给浏览器
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Loading the URL here and returning true marks the navigation as handled by this
				// code, so the WebView performs no default handling of its own.
				view.loadUrl(url);
				return true;
			}
		});
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
