/*
 * Opens the payment page by POSTing the order, built from the intent extras, as form data into a
 * WebView. Links on the page then open inside the same WebView, with a progress bar shown from
 * each link click until the page finishes loading. It expects the string extras payAllMoney,
 * orderNum and allTicketNums, which OrderConfirmation puts. The return button goes through
 * Commons.CallKeyBack.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.nordetix.androidapp.config.Commons;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.util.EncodingUtils;

public class Pay extends Activity implements View.OnClickListener {
	private WebView wv;
	private WebSettings webSettings;
	private String orderPrice, orderNum, orderName, num;
	/**
	 * A fixed order type, sent with every payment request.
	 */
	private String orderType = "e_ticket_app";
	private ProgressBar pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// 去掉标题栏
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.web_page);
		findViewById(R.id.pay_btn_return).setOnClickListener(this);

		pb = (ProgressBar) findViewById(R.id.pay_pb);
		wv = (WebView) findViewById(R.id.pay_wv);
		// 订单价格
		orderPrice = getIntent().getExtras().getString("payAllMoney");
		// 订单号码
		orderNum = getIntent().getExtras().getString("orderNum");
		num = getIntent().getExtras().getString("allTicketNums");
		orderName = "星海跨境直通巴士电子票" + num + "张";
		// Only orderName is URI-encoded, because it holds non-ASCII text; the number and price go
		// in as given. For example, order "123" at price "50" gives
		// orderNumber=123&orderType=e_ticket_app&orderName=…&orderPrice=50.
		String params = "orderNumber=" + orderNum + "&orderType=" + orderType
				+ "&orderName=" + Uri.encode(orderName) + "&orderPrice=" + orderPrice;
		// The form body is sent as UTF-8 bytes, which matches the encoding used for orderName.
		wv.postUrl("https://pay.example:8083/payment/mobileTrade.action",
				EncodingUtils.getBytes(params, "UTF-8"));
		webSettings = wv.getSettings();
		// 如果访问的页面中有Javascript，则WebView必须设置支持Javascript
		webSettings.setJavaScriptEnabled(true);
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				//开启进度条
				pb.setVisibility(View.VISIBLE);
				// Returning false keeps navigation inside this WebView; the progress bar shown
				// here stays visible until onPageFinished hides it.
				return false;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// 加载完成
				pb.setVisibility(View.GONE);
				super.onPageFinished(view, url);
			}
		});
	}

	@Override
	protected void onStart() {
		super.onStart();
	}
	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.pay_btn_return:
			Commons.CallKeyBack(this);
			break;

		default:
			break;
		}
	}

}
