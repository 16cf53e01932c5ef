/*
 * Signs a user in with a phone number or email plus a password, or through Sina or Tencent Weibo
 * authorization, and asks the server for a forgotten password. initData first clears the previous
 * session: photo, UserID, nickName and account info. Each network call runs on a worker thread
 * that stores its result in a field (getPWresult, loginResult, hm, list) and then posts a `what`
 * code to handler. The handler runs on the main thread, dismisses the matching dialog and shows
 * the outcome or leaves the screen.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.umeng.analytics.MobclickAgent;
import com.weibo.sdk.android.Weibo;
import com.weibo.sdk.android.WeiboAuthListener;
import com.weibo.sdk.android.WeiboDialogError;
import com.weibo.sdk.android.WeiboException;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class LoginActivity extends FinalActivity implements View.OnClickListener{

	private String loginName,password;
	/**
	 * getPWresult is written by the worker before it posts message 1, and the handler reads it
	 * then; 0 means success. getType is 1 for a phone number and 2 for an email.
	 */
	private int getPWresult,getType;
	/**
	 * 2 when the photo URL ends in "png", otherwise 1. The value is passed to downLoadImage.
	 */
	private int myPhotoType;
	
	@ViewInject(id = R.id.txtRegPasswd)
	EditText et_password;
	
	@ViewInject(id = R.id.txtRegPhoneNbr)
	EditText et_phoneNum;
	
	/**
	 * A positive loginResult is the signed-in user's ID, and 0 or less means failure. reqCode is
	 * the request code that onActivityResult accepts.
	 */
	private int loginResult = 0,reqCode=Constants.intentRequestCode;
	/**
	 * pdForUpdata is built once in initData and reused for recovery, sync and third-party login.
	 * myDialog is created anew by each login attempt.
	 */
	public ProgressDialog pdForUpdata;
	public ProgressDialog myDialog;
	private String deviceID;//手机ID
	private int isShowICCID;

	/**
	 * hm holds the login reply, read through the keys Result, NickName, FaceImage and ErrorDes.
	 * list holds the Weibo binding info that hindInfoToXml stores.
	 */
	private HashMap<String, Object> hm;
	private ArrayList<HashMap<String, Object>> list;
	
	// sina微博相关
	private Weibo weibo;//新浪微薄
	/**
	 * The key and callback URL go to Weibo.getInstance. The token, expiry and uid are filled in by
	 * AuthDialogListener.onComplete.
	 */
	private String appSinaKey="YOUR_SINA_APP_KEY",appSinaCallbackUrl="http://app.example/callback",sinaToken,sinaEndTime,uID;

	
	Handler handler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1: 
				// Password recovery result. getPWresult was set by the worker before it sent this
				// message, and obj carries the server's errdesc.
				pdForUpdata.dismiss();
				if (getPWresult == 0) {
					// 成功提示
					Toast.makeText(LoginActivity.this, R.string.down_phone,
							Toast.LENGTH_SHORT).show();
				} else {
					String errDes = (String) msg.obj;
					Commons.MessageBox(LoginActivity.this, errDes);
				}
				break;

			// Login succeeded and no local bag or shop data exists, so the screen closes at once
			// while the worker goes on syncing.
			case 2: 
				myDialog.dismiss();
				Commons.CallKeyBack(LoginActivity.this);
				break;
				
			// Login succeeded and local data exists, so sync runs here behind pdForUpdata and then
			// posts message 5 to close the screen.
			case 3: 
				myDialog.dismiss();
				pdForUpdata.show();
				//登录成功进行抵用券与商品的同步

				new Thread(){
					public void run() {
						try {
							Commons.createDiscountCloudParams(getApplicationContext());
							Commons.createShopCloudParams(getApplicationContext());
							
							Message msg = Message.obtain();
							msg.what = 5;
							handler.sendMessage(msg);	
						} catch (Exception e) {
							e.printStackTrace();
						}	
				};
			}.start();
				break;
				
			// obj is either the server's ErrorDes or the fixed failure text sent from the catch in
			// loginService.
			case 4: 
				myDialog.dismiss();
				String error = (String) msg.obj;
				Commons.MessageBox(LoginActivity.this, error);
				break;
				
				
			case 5: 
				pdForUpdata.dismiss();
				
				Commons.CallKeyBack(LoginActivity.this);
				
				break;
			
			// End of a Sina or Tencent login. This closes only this activity with finish, unlike
			// cases 2 and 5.
			case 6: 
				pdForUpdata.dismiss();
				LoginActivity.this.finish();
				break;
				
			
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		
		initData();
		initView();
		initSinaShare();//初始化新浪微博对象
		initStatical();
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Only a reply to reqCode with result code 2 is handled. Its intent goes to
		// dealWithTencentInfo off the main thread, and message 6 then closes the screen.
		if(requestCode==reqCode && resultCode==2){
			pdForUpdata.show();
			new Thread(){
				public void run() {
					Commons.dealWithTencentInfo(LoginActivity.this.getApplicationContext(), data);						
					
					Message msg = Message.obtain();
					msg.what = 6;
					handler.sendMessage(msg);
				};
			}.start();
		}
	};
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Same first-press-only check as a normal back press, but leaving goes through
		// CallKeyBack.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			event.startTracking();
			Commons.CallKeyBack(LoginActivity.this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void initData() {
		// Built once so every handler case shows and dismisses the same instance.
		pdForUpdata = new ProgressDialog(this);
		pdForUpdata.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		pdForUpdata.setTitle(getString(R.string.warning));
		pdForUpdata.setMessage(getString(R.string.data_refreshing));
		pdForUpdata.setCancelable(true);
		pdForUpdata.setProgressStyle(R.drawable.nordetix_logo);
		// 获取手机设备ID
		TelephonyManager tm = (TelephonyManager) this.getBaseContext().getSystemService(
				Context.TELEPHONY_SERVICE);
		// Sent along with each password login in loginService.
		deviceID = tm.getDeviceId(); // 设备 ID
		
		// 清空上次登录的记录
		Commons.delePhoto();// 删除头像
		// Reset before any login attempt, so a failed attempt leaves no earlier user signed in.
		Constants.UserID = 0;// 用户ID=0
		Constants.nickName = "";// 昵称为空
		Commons.deleAccountInfo(getApplicationContext());//删除虚拟钱包与积分
		// Set up empty so both are non-null before a worker thread replaces them.
		hm = new HashMap<String, Object>();
		list = new ArrayList<HashMap<String, Object>>();
	}
	
	private void initView(){
		// 监听==================
		findViewById(R.id.login_btn_forgetpassword).setOnClickListener(this);
		findViewById(R.id.btnLoginCommit).setOnClickListener(this);// 提交登录
		findViewById(R.id.btnToReg).setOnClickListener(this);
		findViewById(R.id.btnLoginReturn).setOnClickListener(this);// 返回首页
		findViewById(R.id.rl_login_btn_tencent).setOnClickListener(this);
		findViewById(R.id.rl_login_btn_sina).setOnClickListener(this);
		
	}
	
	private void initStatical(){
		MobclickAgent.onEvent(LoginActivity.this, "Login");
		MobclickAgent.onError(this);
	}
	
	private void initSinaShare(){
		// =====SINA微博登录============================
		weibo=Weibo.getInstance(appSinaKey,appSinaCallbackUrl);		
	}
	
	/**
	 * onComplete reads access_token, expires_in and uid from the bundle, saves the token, binds
	 * the account and posts message 6. The other three callbacks are empty, so a failed or
	 * cancelled authorization changes nothing on screen.
	 */
	class AuthDialogListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			
			sinaToken = values.getString("access_token");//取得新浪的access_token
			sinaEndTime = values.getString("expires_in");//取得过期时间
			uID=values.getString("uid");
			
			Log.i("OnLineNordeTix", "新浪微博授权返回,时间 = "+sinaEndTime);
			pdForUpdata.show();
			new Thread(){
				public void run() {
					//保存新浪access_token与失效时间
					Commons.saveSinaOauthInfo(LoginActivity.this, sinaToken, sinaEndTime);
					// Binds with the current Constants.UserID together with the Sina uid, token
					// and expiry, and stores the returned list locally.
					list=Commons.weiboBind(Constants.UserID, 2, 2, uID, "", sinaToken, sinaEndTime);//绑定Bind
					Commons.hindInfoToXml(getApplicationContext(), list);
				
					//登录成功进行抵用券与商品的同步
					new Thread(){
						public void run() {
							try {
								Commons.createDiscountCloudParams(LoginActivity.this);
								
							} catch (Exception e) {
								e.printStackTrace();
							}
							Commons.createShopCloudParams(LoginActivity.this);
						}
					}.start();
					
					Message msg = Message.obtain();
					msg.what = 6;
					handler.sendMessage(msg);
					
				};
			}.start();
			
		}

		@Override
		public void onError(WeiboDialogError e) {
		}

		@Override
		public void onCancel() {
			
		}

		@Override
		public void onWeiboException(WeiboException e) {
		}

	}
	

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnLoginReturn: // 返回主页
			Commons.CallKeyBack(LoginActivity.this);
			break;
		case R.id.login_btn_forgetpassword:
			// The dialog is shown first, and each early exit below dismisses it before its break.
			pdForUpdata.show();
				// 判断手机网络是否已连接
				if (Commons.IsNetwork(getApplicationContext())) {
					loginName = et_phoneNum.getText().toString().trim();

					if (TextUtils.isEmpty(loginName)) {
						pdForUpdata.dismiss();
						Commons.MessageBox(LoginActivity.this,
								R.string.register_MobilephoneNULL);
						break;
					} else{
					// The input must be a valid phone number or email. Otherwise the nickNotGetPW
					// prompt appears and nothing is sent.
					if (!Commons.isPhoneNumberValid(loginName) && !Commons.isEmail(loginName)) {
						pdForUpdata.dismiss();
						Commons.MessageBox(LoginActivity.this,
								R.string.nickNotGetPW);
						break;
					}

					// The phone test runs first, so input that passes both tests is treated as a
					// phone number (getType 1).
					if (Commons.isPhoneNumberValid(loginName))// 是否输入正确的手机号码
						getType = 1;
					else if (Commons.isEmail(loginName))// 是否输入正确的邮箱
						getType = 2;
					else {
						Commons.MessageBox(LoginActivity.this,
								R.string.register_MobileValid);
						pdForUpdata.dismiss();
						break;
					}
					
					// The dialog is closed before the request starts. Case 1 of the handler
					// dismisses it again when the reply arrives.
					pdForUpdata.dismiss();
					
					// 新建线程
					new Thread() {
						public void run() {
							try {
								JSONObject resultJson = Commons.getPassWords(
										loginName, getType);
								Log.d("OnLineNordeTix", "忘记密码返回结果：" + resultJson.toString());
								 // A non-numeric result throws into the catch, which only logs it,
								 // so no message 1 is sent.
								 getPWresult = Integer.valueOf(resultJson
										.getString("result"));

								String errorDes = resultJson.optString("errdesc");

								//传送消息
								Message msg = Message.obtain();
								msg.what = 1;// 此线程传送
								msg.obj = errorDes;
								handler.sendMessage(msg);
							} catch (Exception e) {
								e.printStackTrace();
							}
						};
					}.start();
					}
				} else {
					pdForUpdata.dismiss();
					Commons.MessageBox(LoginActivity.this, R.string.not_net);
				}
			break;
		case R.id.btnLoginCommit: // 登录提交
			// 判断手机网络是否已连接
			if (Commons.IsNetwork(getApplicationContext())) {
				// 判断输入内容，提交登录等操作
				loginService();
			} else {
				Commons.MessageBox(LoginActivity.this,
						R.string.not_net);
			}
			break;
		case R.id.btnToReg:
			if (Commons.IsNetwork(getApplicationContext())) {
				Commons.jump(LoginActivity.this, RegisterActivity.class);
			} else {
				Commons.MessageBox(LoginActivity.this,
						R.string.not_net);
			}

			break;
		case R.id.rl_login_btn_sina:// 新浪微博授权登录
			weibo.authorize(LoginActivity.this, new AuthDialogListener());	
			break;
		case R.id.rl_login_btn_tencent:// 腾讯微博授权登录
			Commons.OAuthTencent(LoginActivity.this);
			break;

		default:
			break;
		}
	}

	// 百汇堡登录
	private void loginService() {
		// The username is checked before the password, so only the first empty field is reported.
		loginName = et_phoneNum.getText().toString().trim();
		password = et_password.getText().toString().trim();
		// check
		if (TextUtils.isEmpty(loginName)) {
			Commons.MessageBox(LoginActivity.this, R.string.login_usernamenull);
		} else if (TextUtils.isEmpty(password)) {
			Commons.MessageBox(LoginActivity.this, R.string.register_PassWordsNULL);
		} else {
			myDialog = ProgressDialog.show(LoginActivity.this,
					getString(R.string.warning), getString(R.string.login_ing),
					true);
			// Cancelling closes only the dialog; the worker thread keeps running and still posts
			// its message.
			myDialog.setCancelable(true);

			// 新建线程
			new Thread() {
				
				public void run() {
					try {
						Message msg = Message.obtain();
						hm = Commons.loginService(loginName, password, deviceID);
						// For example, "1024" makes user 1024 signed in, and "0" or "-1" takes the
						// failure branch.
						loginResult = Integer.parseInt(hm.get("Result").toString());
						Log.d("OnLineNordeTix", "loginResult:" + loginResult);

						if (loginResult > 0) {
							// LoginResult获取成功！
							// 更新用户ID
							Constants.UserID = loginResult;
							// 更新用户NICKNAME
							Constants.nickName = hm.get("NickName").toString();
							
							//获取头像的URL地址
							Constants.photoUrl = hm.get("FaceImage").toString();
							
							// For example, ".../face.png" gives 2 and ".../face.jpg" gives 1.
							if(Constants.photoUrl.endsWith("png")){
								myPhotoType = 2;
							}else{
								myPhotoType = 1;
							}
							
							//下载头像文件
							Log.i("OnLineNordeTix", "开始下载头像");
							Commons.downLoadImage(Constants.photoUrl, myPhotoType, "myUHBPhoto.jpg");	
							
							// 发送消息（更新用户昵称，头像）
							if (MineActivity.SyncHandler != null)
								MineActivity.SyncHandler.obtainMessage(3).sendToTarget();

							// Looks for local bag or shop rows under the user ID as a string. If
							// any exist, message 3 syncs behind a dialog; if not, message 2 closes
							// the screen and sync runs here on the worker.
							if (SqlDal.getInstance().isMybagHave(Constants.UserID+"")|| SqlDal.getInstance().isMyShopHave(Constants.UserID+""))
							{
								msg.what = 3;
								handler.sendMessage(msg);	
							}
							else {
								msg.what = 2;
								handler.sendMessage(msg);	
								//登录成功进行抵用券与商品的同步
								Log.i("OnLineNordeTix", "开始云同步");
								Commons.createDiscountCloudParams(LoginActivity.this);
								Commons.createShopCloudParams(LoginActivity.this);
							}
							
							// 将用户ID写入XML文件中
							Commons.writeUserIDToXml(getApplication(),loginResult, Constants.nickName);

							Log.i("OnLineNordeTix", "开始获取绑定微博信息");
							// Fetches binding info for the new user ID with empty token fields,
							// then writes the returned list locally.
							list = Commons.weiboBind(loginResult, 1, 0, "", "","", "");
							Log.i("OnLineNordeTix", "开始写入xml文件中");
							Commons.hindInfoToXml(getApplicationContext(), list);

						} else {
							// 登录失败
							String errorDes = (String) hm.get("ErrorDes");															
							
							//传送消息
							msg.what = 4;
							// The server's ErrorDes text, which case 4 shows in a message box.
							msg.obj = errorDes;
							handler.sendMessage(msg);

						}
					} catch (Exception e) {
						// A failure before the login succeeded, such as a non-numeric Result, closes
						// myDialog with message 4.
						e.printStackTrace();
						if (loginResult <= 0)
							handler.obtainMessage(4, "登录失败").sendToTarget();
					}
				};
			}.start();// 线程结束
		}
	}
}
