/*
 * Weibo share screen. It reads the merchant name, title, link and image addresses from the intent
 * extras, prefills the text box, and keeps a remaining-character counter up to date. Send requires
 * at least one of the two platform boxes to be checked. It then calls Weibo.share with the text
 * and the chosen image address and closes the screen only when that call returns true.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.weibo.sdk.android.Weibo;

import net.tsz.afinal.FinalBitmap;

/**
 * 微博分享：内容预先填好"[商家名] 标题 链接"，显示剩余字数和本地图片，选新浪/腾讯后连同大图发送。
 */
public class ShareActivity extends Activity implements View.OnClickListener {
	private EditText et_content;
	private TextView tv_surplus;
	private CheckBox cb_sina, cb_tencent;
	private String imageUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.share);
		Bundle bundle = getIntent().getExtras();
		String merchantName = bundle.getString("MerchantName");
		String shareTitle = bundle.getString("shareTitle");
		String disountUrl = bundle.getString("DisountUrl");
		imageUrl = bundle.getString("bigImgeUrl");
		// The big image is preferred; shareImageUrl is used only when no bigImgeUrl extra was
		// given.
		if (imageUrl == null)
			imageUrl = bundle.getString("shareImageUrl");

		et_content = (EditText) findViewById(R.id.share_et_content);
		tv_surplus = (TextView) findViewById(R.id.share_tv_surplus);
		cb_sina = (CheckBox) findViewById(R.id.share_btn_sina);
		cb_tencent = (CheckBox) findViewById(R.id.share_btn_tencent);
		findViewById(R.id.share_btn_send).setOnClickListener(this);
		findViewById(R.id.share_iv_cancel).setOnClickListener(this);

		// 剩余字数：最多140字
		et_content.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The counter can go negative, for example 150 characters show -10; nothing here
				// stops longer text.
				tv_surplus.setText(String.valueOf(140 - s.length()));
			}
		});
		// The watcher is attached before the text is set, so this setText also fills in the
		// counter.
		et_content.setText("[" + merchantName + "] " + shareTitle + " " + disountUrl);

		FinalBitmap fb = FinalBitmap.create(this);
		fb.configDiskCachePath("data/data/com.nordetix.androidapp/iphtos");
		// The preview shows the localImage extra, which can differ from imageUrl, the address that
		// is actually shared.
		fb.display((ImageView) findViewById(R.id.share_iv_picture), bundle.getString("localImage"));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_btn_send:
			if (!cb_sina.isChecked() && !cb_tencent.isChecked()) {
				Toast.makeText(this, "请选择要分享到的微博", Toast.LENGTH_SHORT).show();
			} else if (Weibo.share(et_content.getText().toString(), imageUrl)) {
				Toast.makeText(this, "分享成功", Toast.LENGTH_SHORT).show();
				finish();
			} else {
				Toast.makeText(this, "分享失败", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.share_iv_cancel:
			finish();
			break;
		default:
			break;
		}
	}
}
