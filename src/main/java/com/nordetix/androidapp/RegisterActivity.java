/*
 * Registration screen with an email form and a phone form, only one of which is visible at a time
 * through the two tab buttons. From the phone form the user can first ask the server to send a
 * check code. Both commit buttons run the same checks and the same Register request, told apart by
 * a type code. On success the returned user goes into Constants and the preferences before the
 * screen closes. Each network step runs on its own thread and reports back through runOnUiThread.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;

import org.json.JSONObject;

/**
 * 注册：用邮箱，或用手机号加服务器发来的验证码；注册成功即为登录状态。
 */
public class RegisterActivity extends Activity implements View.OnClickListener {
	/**
	 * pb is the progress view shown while a registration request is running; the two rl_ views are
	 * the email and phone forms.
	 */
	private View rl_email, rl_phone, pb;
	private EditText et_email, et_email_nick, et_email_pw, et_email_pwa;
	private EditText et_phone, et_phone_ec, et_phone_nick, et_phone_pw, et_phone_pwa;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		rl_email = findViewById(R.id.register_rl_email);
		rl_phone = findViewById(R.id.register_rl_phone);
		pb = findViewById(R.id.register_pb);
		et_email = (EditText) findViewById(R.id.register_et_email_num);
		et_email_nick = (EditText) findViewById(R.id.register_et_email_nick);
		et_email_pw = (EditText) findViewById(R.id.register_et_email_password);
		et_email_pwa = (EditText) findViewById(R.id.register_et_email_passworda);
		et_phone = (EditText) findViewById(R.id.register_et_phonenum);
		et_phone_ec = (EditText) findViewById(R.id.register_et_phone_ec);
		et_phone_nick = (EditText) findViewById(R.id.register_et_phone_nick);
		et_phone_pw = (EditText) findViewById(R.id.register_et_phone_password);
		et_phone_pwa = (EditText) findViewById(R.id.register_et_phone_passworda);
		findViewById(R.id.btnRegreturn).setOnClickListener(this);
		findViewById(R.id.register_btn_email).setOnClickListener(this);
		findViewById(R.id.register_btn_phone).setOnClickListener(this);
		findViewById(R.id.register_btn_phone_getec).setOnClickListener(this);
		findViewById(R.id.register_btn_email_commit).setOnClickListener(this);
		findViewById(R.id.register_btn_phone_commit).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnRegreturn:
			Commons.CallKeyBack(this);
			break;
		case R.id.register_btn_email:
			// The two tab buttons only swap which form is visible; whatever was typed in the
			// hidden form stays there.
			rl_email.setVisibility(View.VISIBLE);
			rl_phone.setVisibility(View.GONE);
			break;
		case R.id.register_btn_phone:
			rl_email.setVisibility(View.GONE);
			rl_phone.setVisibility(View.VISIBLE);
			break;
		case R.id.register_btn_phone_getec:
			getCheckCode();
			break;
		case R.id.register_btn_email_commit:
			// Email registration passes no code field, so register sends an empty CheckCode and
			// skips the code check.
			register(et_email, et_email_nick, et_email_pw, et_email_pwa, null, "2");
			break;
		case R.id.register_btn_phone_commit:
			// Phone registration uses type "1" and hands over the check-code field.
			register(et_phone, et_phone_nick, et_phone_pw, et_phone_pwa, et_phone_ec, "1");
			break;
		default:
			break;
		}
	}

	// 请服务器把验证码发到手机
	private void getCheckCode() {
		// getCheckCode applies the same emptiness and format checks as register, so a malformed
		// number never reaches the server.
		final String phone = et_phone.getText().toString().trim();
		if (TextUtils.isEmpty(phone)) {
			Commons.MessageBox(this, R.string.register_MobilephoneNULL);
			return;
		}
		if (!Commons.isPhoneNumberValid(phone)) {
			Commons.MessageBox(this, R.string.register_MobileValid);
			return;
		}
		// The toast only says that sending has started; the result arrives later from the thread
		// below.
		Toast.makeText(this, R.string.register_sendchenckcoding, Toast.LENGTH_SHORT).show();
		new Thread() {
			public void run() {
				try {
					JSONObject data = new JSONObject();
					data.put("Phone", phone);
					// The reply is final so the UI runnable can read it; any result other than "0"
					// shows the server's errdesc text as it is.
					final JSONObject reply = new JSONObject(Commons.getHttpResult(Commons.getFinalJsonData(data, "GetCheckCode")));
					runOnUiThread(new Runnable() {
						public void run() {
							if ("0".equals(reply.optString("result")))
								Toast.makeText(RegisterActivity.this, R.string.register_sendchencksuccess, Toast.LENGTH_SHORT).show();
							else
								Commons.MessageBox(RegisterActivity.this, reply.optString("errdesc"));
						}
					});
				} catch (Exception e) {
					// Any exception, including one from parsing the empty reply of a failed
					// request, shows the generic send-failure message.
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						public void run() {
							Commons.MessageBox(RegisterActivity.this, R.string.register_sendfailed);
						}
					});
				}
			};
		}.start();
	}

	/**
	 * 检查输入后提交注册，type "1" 手机、"2" 邮箱；手机注册时 etCode 为验证码输入框。
	 */
	private void register(EditText etName, EditText etNick, EditText etPw, EditText etPwa, EditText etCode, final String type) {
		final String loginName = etName.getText().toString().trim();
		final String nickName = etNick.getText().toString().trim();
		final String password = etPw.getText().toString().trim();
		// With no code field the code is the empty string rather than null, so the request always
		// carries a CheckCode key.
		final String checkCode = etCode == null ? "" : etCode.getText().toString().trim();
		// The checks run in a fixed order and stop at the first failure: login name present, its
		// format for the type, code for phone, nickname, password, then the repeated password. For
		// example, type "2" with "a@b" fails isEmail because the domain has no dot, so the
		// email_type message is shown.
		if (TextUtils.isEmpty(loginName)) {
			Commons.MessageBox(this, R.string.register_MobilephoneNULL);
		} else if ("1".equals(type) && !Commons.isPhoneNumberValid(loginName)) {
			Commons.MessageBox(this, R.string.register_MobileValid);
		} else if ("2".equals(type) && !Commons.isEmail(loginName)) {
			Commons.MessageBox(this, R.string.email_type);
		} else if ("1".equals(type) && TextUtils.isEmpty(checkCode)) {
			Commons.MessageBox(this, R.string.register_CheckCodeNULL);
		} else if (TextUtils.isEmpty(nickName)) {
			Commons.MessageBox(this, R.string.nickNotEmpty);
		} else if (TextUtils.isEmpty(password)) {
			Commons.MessageBox(this, R.string.register_PassWordsNULL);
		} else if (!password.equals(etPwa.getText().toString().trim())) {
			Commons.MessageBox(this, R.string.register_PassWordsEquals);
		} else {
			pb.setVisibility(View.VISIBLE);
			new Thread() {
				public void run() {
					// errdesc stays null only on success, and the UI step uses that null as its
					// success signal.
					String errdesc = null;
					try {
						JSONObject data = new JSONObject();
						data.put("LoginName", loginName);
						data.put("NickName", nickName);
						data.put("PassWord", password);
						data.put("CheckCode", checkCode);
						data.put("Type", type);
						JSONObject reply = new JSONObject(Commons.getHttpResult(Commons.getFinalJsonData(data, "Register")));
						if ("0".equals(reply.optString("result"))) {
							// 注册成功即登录
							JSONObject user = reply.getJSONObject("data");
							// UserID arrives as a string and is parsed here; a non-numeric value
							// throws and is reported as a network error by the catch below.
							Constants.UserID = Integer.parseInt(user.getString("UserID"));
							Constants.nickName = user.getString("NickName");
							Constants.isRegister = true;
							// Also stored under the preference keys key_user and key_nickName
							// through Commons.
							Commons.writeUserIDToXml(getApplication(), Constants.UserID, Constants.nickName);
						} else {
							errdesc = reply.optString("errdesc");
						}
					} catch (Exception e) {
						e.printStackTrace();
						// Parse failures and rejections without usable data both land here and
						// show the not_net text.
						errdesc = getString(R.string.not_net);
					}
					final String error = errdesc;
					runOnUiThread(new Runnable() {
						public void run() {
							pb.setVisibility(View.GONE);
							if (error == null) {
								Toast.makeText(RegisterActivity.this, "注册成功", Toast.LENGTH_SHORT).show();
								finish();
							} else {
								Commons.MessageBox(RegisterActivity.this, error);
							}
						}
					});
				};
			}.start();
		}
	}
}
