/*
 * Password change screen. submit checks that the old and new passwords are present and that the
 * repeated entry matches, then posts both to the server's ChangePassword function on a background
 * thread. The outcome is reduced to one string resource, which the UI thread uses to hide the
 * progress view and then either toast success and close, or show a message box. The back button
 * closes the screen with the shared back animation.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;

import org.json.JSONObject;

/**
 * 修改密码：旧密码、新密码和再次输入的新密码。
 */
public class ChangePassword extends Activity implements View.OnClickListener {
	private EditText et_old, et_new, et_again;
	private View pb;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);
		et_old = (EditText) findViewById(R.id.cp_et_oldpassword);
		et_new = (EditText) findViewById(R.id.cp_et_newpassword);
		et_again = (EditText) findViewById(R.id.cp_et_again);
		pb = findViewById(R.id.cp_pbs);
		findViewById(R.id.cp_back).setOnClickListener(this);
		findViewById(R.id.cp_btn_submit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cp_back:
			Commons.CallKeyBack(this);
			break;
		case R.id.cp_btn_submit:
			submit();
			break;
		default:
			break;
		}
	}

	private void submit() {
		final String oldPw = et_old.getText().toString().trim();
		final String newPw = et_new.getText().toString().trim();
		// Inputs are trimmed first, so entries made only of spaces count as empty; the
		// confirmation field is also trimmed before it is compared.
		if (TextUtils.isEmpty(oldPw) || TextUtils.isEmpty(newPw)) {
			Commons.MessageBox(this, R.string.register_PassWordsNULL);
		} else if (!newPw.equals(et_again.getText().toString().trim())) {
			Commons.MessageBox(this, R.string.register_PassWordsEquals);
		} else {
			pb.setVisibility(View.VISIBLE);
			// The request blocks, so it runs off the UI thread; views are touched again only
			// inside runOnUiThread.
			new Thread() {
				public void run() {
					int message;
					try {
						JSONObject data = new JSONObject();
						data.put("OldPassWord", oldPw);
						data.put("NewPassWord", newPw);
						JSONObject reply = new JSONObject(Commons.getHttpResult(Commons.getFinalJsonData(data, "ChangePassword")));
						// 服务器拒绝即旧密码不对
						message = "0".equals(reply.optString("result")) ? R.string.register_MODIFYSUESSCE : R.string.register_OldPWERROR;
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure ends here as the network message, including a reply that is
						// not JSON, such as the empty string getHttpResult returns when a request
						// fails.
						message = R.string.not_net;
					}
					final int result = message;
					runOnUiThread(new Runnable() {
						public void run() {
							pb.setVisibility(View.GONE);
							// Only the success resource closes the screen; the wrong-password and
							// network messages keep it open for another try.
							if (result == R.string.register_MODIFYSUESSCE) {
								Toast.makeText(ChangePassword.this, result, Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Commons.MessageBox(ChangePassword.this, result);
							}
						}
					});
				};
			}.start();
		}
	}
}
