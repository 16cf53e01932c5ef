/*
 * Shows the "more" menu screen and sends each tapped row to its target. Rating opens a web page,
 * sharing sends a webpage card through the WeChat SDK, and feedback, about and other-app open
 * their screens through Commons.jump. The exchange row posts a request with afinal's FinalHttp and
 * opens ExchangeActivity with a URL taken from the nested JSON reply. The WeChat handle is built
 * in intitView during onCreate, so the share click depends on onCreate having run first. onResume
 * shows or hides the new-version marker from the static Constants.IsHaveNewVersion flag.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;
import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.utils.JsonUtils;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalHttp;
import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoreActivity extends Activity implements View.OnClickListener {

	/**
	 * Created and registered in intitView; the share click uses it to check whether WeChat is
	 * installed and to send the request.
	 */
	private IWXAPI api;
	private Bitmap bmp;
	private SendMessageToWX.Req req;
	private TextView new_app_war;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more);
		intitView();
		MobclickAgent.onEvent(this, "MoreActivity");
		MobclickAgent.onError(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		MobclickAgent.onResume(this);
		// Checked on every resume, so the marker also follows a flag change made while another
		// screen was in front.
		if (Constants.IsHaveNewVersion) {
			new_app_war.setVisibility(View.VISIBLE);
		} else {
			new_app_war.setVisibility(View.GONE);
		}
		super.onResume();
	}

	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	/**
	 * 初始化控件
	 */
	private void intitView() {
		// The handle is registered with the same app id right after it is created, before any
		// sendReq call can use it.
		api = WXAPIFactory.createWXAPI(this, "WX_APP_ID", false);
		api.registerApp("WX_APP_ID");
		new_app_war = (TextView) findViewById(R.id.about_nordetix_new);

		findViewById(R.id.more_back).setOnClickListener(this);
		findViewById(R.id.to_score).setOnClickListener(this);
		findViewById(R.id.share_to_friends).setOnClickListener(this);
		findViewById(R.id.feed_back).setOnClickListener(this);
		findViewById(R.id.about_nordetix).setOnClickListener(this);
		findViewById(R.id.other_app).setOnClickListener(this);
		findViewById(R.id.app_exchange).setOnClickListener(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of zero limits this to the first down event of a held back key;
		// startTracking has the system follow the key through to its release.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			event.startTracking();
			Commons.CallKeyBack(this);
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.more_back:
			Commons.CallKeyBack(this);
			break;

		case R.id.to_score:
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri
					.parse("http://apk.gfan.com/Product/App235422.html"));
			startActivity(intent);
			break;

		case R.id.share_to_friends:
			if (api.isWXAppInstalled()) {
				Log.i("OnLineNordeTix", "0");
				// The drawable is decoded and then scaled to 150x150 before Commons.bmpToByteArray
				// turns it into the card's thumbnail bytes.
				bmp = BitmapFactory.decodeResource(getResources(),R.drawable.reocmmond_mark);
				bmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
				Log.i("OnLineNordeTix", "1");
				WXWebpageObject webpage = new WXWebpageObject();
				webpage.webpageUrl = "http://share.example:88/download.html";
				WXMediaMessage msg = new WXMediaMessage(webpage);
				msg.title = "推荐一个香港优惠应用哦";
				msg.description = "最新，最热的香港优惠，轻松掌握~买港货，见这么简单！";
				msg.thumbData = Commons.bmpToByteArray(bmp, true);
				Log.i("OnLineNordeTix", "2");
				req = new SendMessageToWX.Req();
				// The current time in milliseconds becomes the transaction string, so shares made
				// in different milliseconds get different ids.
				req.transaction = String.valueOf(System.currentTimeMillis());
				req.message = msg;
				api.sendReq(req);
			} else {
				// Without WeChat, the dialog's install button opens a download link with
				// ACTION_VIEW, and the cancel button only dismisses the dialog.
				new AlertDialog.Builder(this)
						.setMessage("啊哦~~您好像没有安装微信哦~~")
						.setPositiveButton("安装",
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										Uri u = Uri
												.parse("https://cdn2.down.apk.gfan.com/asdf/Pfiles/2012/11/3/67340_057b88df-4760-429c-bffe-b9a62bc5623b.apk");
										Intent it = new Intent(
												Intent.ACTION_VIEW, u);
										startActivity(it);
									}
								})
						.setNegativeButton(R.string.update_cancle,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog,
											int which) {

									}
								}).show();
			}
			break;

		case R.id.feed_back:
			Commons.jump(this, FeedbackActivity.class);
			break;

		case R.id.about_nordetix:
			Commons.jump(this, AboutUHBActivity.class);
			break;

		case R.id.other_app:
			Commons.jump(this, OtherAppActivity.class);
			break;

		case R.id.app_exchange:
			FinalHttp http = new FinalHttp();
			AjaxParams params = new AjaxParams();
			// The single "message" field holds JSON that JsonUtils.packESBUpdateData builds from
			// an empty object and the key "find_app_action_url".
			params.put("message", JsonUtils.packESBUpdateData(MoreActivity.this,new JSONObject(), "find_app_action_url"));
			Log.d("", "jsonjsonjson:http://api.example/");
			http.post("http://api.example/", params, new AjaxCallBack<String>() {
				@Override
				public void onSuccess(String t) {
					try {
						Log.d("", "jsonjsonjson:" + t);
						JSONObject json = new JSONObject(t);
						// The reply is read as two layers: an outer resp_code "1" with a data
						// object, then an inner resp_code "1" with a data array. If the outer
						// resp_code is missing, nothing happens. If the inner code is not "1", the
						// server's resp_desc is toasted. Other missing pieces show the generic
						// no-offers toast. A null dict_value also does nothing.
						if (!json.isNull("resp_code")) {
							if ("1".equals(json.getString("resp_code"))) {
								if (!json.isNull("data")){
									JSONObject data = json.getJSONObject("data");
									Log.v("", "jsonjsonjson:" + data);
									if (!data.isNull("resp_code")){
										if ("1".equals(data.getString("resp_code"))) {
											JSONArray array = data.getJSONArray("data");
											if (array != null) {
												// Only the first array entry is used; an empty array
												// makes getJSONObject(0) throw, which lands in the
												// JSONException catch and its toast.
												JSONObject jsonObject = array.getJSONObject(0);
												if (!jsonObject.isNull("dict_value")) {
													String url = jsonObject.getString("dict_value");
													Commons.jumpWithParam(MoreActivity.this, ExchangeActivity.class, "url", url);
												}
											}
										} else {
											Toast.makeText(MoreActivity.this, data.getString("resp_desc"), Toast.LENGTH_SHORT).show();
										}
									} else {
										Toast.makeText(MoreActivity.this, "暂无优惠信息", Toast.LENGTH_SHORT).show();
									}
								} else {
									Toast.makeText(MoreActivity.this, "暂无优惠信息", Toast.LENGTH_SHORT).show();
								}
							} else {
								Toast.makeText(MoreActivity.this, "暂无优惠信息", Toast.LENGTH_SHORT).show();
							}
						}
					} catch (JSONException e) {
						// A body that is not JSON, a missing inner data array or an empty array
						// all end here with the same generic toast.
						e.printStackTrace();
						Toast.makeText(MoreActivity.this, "暂无优惠信息", Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		}
	}
}
