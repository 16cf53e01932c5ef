/*
 * Shows the signed-in user's profile screen (name, avatar and counts of saved discounts, shops and
 * tickets) or a login prompt when no user id is set. Each resume rebinds the views. For a
 * signed-in user it then loads the three lists on a worker thread and posts code 1 to the instance
 * handler, which fills the counts on the UI thread. The public static SyncHandler can receive sync
 * progress for the bag and shop labels from outside this class. Nickname edits and avatar uploads
 * also run on threads and report back through the handler's codes. The avatar flow chains activity
 * results: camera or gallery, then crop, then compress and upload.
 */
package com.nordetix.androidapp;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.androidapp.db.SqlDal;
import com.nordetix.androidapp.db.SqliteOperation;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

/**
 * 我 界面
 * 
 */
public class MineActivity extends FinalActivity implements android.view.View.OnClickListener{
	
	@ViewInject(id = R.id.not_login)
	RelativeLayout rl_noLogin;// 没登录状态layout
	
	@ViewInject(id = R.id.already_login)
	RelativeLayout rl_alreadyLogin;// 登录后状态layout
	@ViewInject(id = R.id.mine_rl_bag)
	RelativeLayout rl_bag; // 我的优惠卡包
	
	@ViewInject(id = R.id.mine_rl_shop)
	RelativeLayout rl_my_shop; // 我的商铺
	@ViewInject(id = R.id.mine_rl_ticket)
	RelativeLayout rl_ticket; // 我的优惠通兑券
	@ViewInject(id = R.id.mine_rl_pwd_change)
	RelativeLayout rl_pwd_change; // 密码修改
	@ViewInject(id = R.id.mine_rl_socia_band)
	RelativeLayout rl_social; // 第三方账号绑定
	
	/**
	 * Request codes given to startActivityForResult and matched in onActivityResult: PHOTOHRAPH
	 * for the camera, PHOTOZOOM for the gallery pick, PHOTORESOULT for the crop step and LOGIN for
	 * the login screen.
	 */
	public static final int NONE = 0;

	public static final int PHOTOHRAPH = 1;// 拍照

	public static final int PHOTOZOOM = 2; // 缩放

	public static final int PHOTORESOULT = 3;// 结果

	public static final int LOGIN = 4; // 请求登陆

	
	public static final String IMAGE_UNSPECIFIED = "image/*";

	/**
	 * Static avatar bitmap shared with the upload thread, which assigns it before posting code 4;
	 * exit clears it and onDestroy hands it to Commons.freeBmp.
	 */
	private static Bitmap photo = null;

	/**
	 * Sync progress counters read by SyncHandler. When Current differs from Count the label shows
	 * progress, so BagCurrent 3 with BagCount 10 gives "同步中(3/10)"; equal values show only the
	 * total, such as "(10条)".
	 */
	public static int BagCount = 0;
	public static int BagCurrent = 0;
	public static int ShopCount = 0;
	public static int ShopCurrent = 0;
	public static Handler SyncHandler = null;
	
	@ViewInject(id = R.id.mine_head_rl_choicephoto)
	RelativeLayout rl_change_head; // 头部获取头像的选择

	private Animation anim_changePhoto;// 显示获取头像的方式的动画

	private Button btn_camera; // 拍照

	private Button btn_local; // 本地相册

	private Button btn_cancel; // 取消button

	@ViewInject(id = R.id.mine_pb)
	ProgressBar progress;

	/**
	 * These labels are static so that SyncHandler can reach them. They stay null until initView
	 * runs, which is why SyncHandler checks them before use.
	 */
	private static TextView tv_bag_num;

	private static TextView tv_shop_num;

	private static TextView tv_ticket_num;

	private static TextView tv_user_name;

	/**
	 * Written by the loading thread in initData and read on the UI thread after message 1 arrives.
	 */
	private static int bagNumber;
	private static int shopNumber;
	private static int ticketNumber;

	@ViewInject(id = R.id.mine_user_head)
	static ImageView user_head;

	@ViewInject(id = R.id.my_info_rewrite)
	ImageView nick_rewrite; // 修改昵称

	@ViewInject(id = R.id.nick_name_edit)
	EditText nick_edit; // 昵称

	@ViewInject(id = R.id.submit_nickname)
	Button nick_submit;

	@ViewInject(id = R.id.mine_exit)
	Button exit_btn;

	@ViewInject(id = R.id.mine_login)
	Button login_btn;

	private ProgressDialog pDialog;

	

	/**
	 * Activity创建
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.mine);
		Log.d("OnLineNordeTix", "onCreate");
		//同步刷新数据
		SyncHandler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch(msg.what){
				case 1:
					if (Constants.isDiscountCloudNow)
					{
						if (tv_bag_num != null)
							tv_bag_num.setText("(" + bagNumber + "条)");
					}
					else
					{
						if (tv_bag_num != null)
						{
							if (BagCurrent == BagCount)
							tv_bag_num.setText("(" + BagCount
									+ "条)");
							else tv_bag_num.setText("同步中(" + BagCurrent
									+ "/" + BagCount + ")");
						}
						if (tv_shop_num != null)
							tv_shop_num.setText("等待同步...");
					}
					break;
				case 2:
					if (Constants.isShopCloudNow)
					{
						if (tv_shop_num != null)
							tv_shop_num.setText("(" + shopNumber + "家)"); 
					}
					else
					{
						if (tv_shop_num != null)
						{
							if (ShopCurrent == ShopCount)
							tv_shop_num.setText(
									"(" + ShopCount + "家)");
							else tv_shop_num.setText("同步中(" + ShopCurrent
									+ "/" + ShopCount + ")");
						}
					}
					break;
				}
			}
		};
	}

	/**
	 * Activity 启动后调用
	 */
	@Override
	public void onStart() {
		super.onStart();
		Log.d("OnLineNordeTix", "onStart");
	}

	/**
	 * 显示时刷新数据
	 */
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, not once, so the nickname editor is reset to display mode and the
		// labels, listeners and dialog are rebound each time the screen returns.
		initView();
		initData();
		// Paired with MobclickAgent.onPause in onPause so the analytics session matches the time
		// this screen is visible.
		MobclickAgent.onResume(this);
		Log.d("OnLineNordeTix", "onResume");

	}
	@Override
	protected void onPause() {
		MobclickAgent.onPause(this);
		super.onPause();
	}

	/**
	 * Activity被完全覆盖后调用
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		Log.d("OnLineNordeTix", "onRestart");
	}

	/**
	 * 销毁
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Releases the static avatar through Commons.freeBmp when the activity is destroyed.
		Commons.freeBmp(photo);
	}

	private void initView() {
		findViewById(R.id.mine_more).setOnClickListener(this);
		findViewById(R.id.mine_exit).setOnClickListener(this);
		findViewById(R.id.mine_login).setOnClickListener(this);
		// 修改昵称
		nick_rewrite.setOnClickListener(this);
		// 提交昵称修改
		nick_submit.setOnClickListener(this);
		// Display mode: the name label and edit icon are visible, while the text field and submit
		// button stay hidden until the edit icon is clicked.
		nick_rewrite.setVisibility(View.VISIBLE);
		nick_submit.setVisibility(View.GONE);
		
		nick_edit.setVisibility(View.GONE);

		// 显示获取头像方式的动画
		anim_changePhoto = AnimationUtils.loadAnimation(this,
				R.anim.anim_change_photo);
		// 隐藏获取头像方式布局
		rl_change_head.setVisibility(View.GONE);

		btn_camera = (Button) findViewById(R.id.head_btn_choice_camera);
		btn_local = (Button) findViewById(R.id.head_btn_choice_local);
		btn_cancel = (Button) findViewById(R.id.head_btn_choice_cancel);

		// 各个点击按钮设置监听器
		btn_camera.setOnClickListener(this);
		btn_local.setOnClickListener(this);
		btn_cancel.setOnClickListener(this);
		
		progress.setVisibility(View.GONE);
		
		tv_bag_num = ((TextView) findViewById(R.id.mine_tv_bag_number));
		tv_shop_num = ((TextView) findViewById(R.id.mine_tv_shop_number));
		tv_ticket_num = ((TextView) findViewById(R.id.mine_tv_ticket_number));

		tv_user_name = ((TextView) findViewById(R.id.mine_user_name));

		rl_bag.setOnClickListener(this);
		rl_my_shop.setOnClickListener(this);
		rl_ticket.setOnClickListener(this);
		rl_pwd_change.setOnClickListener(this);
		rl_social.setOnClickListener(this);

		// 个人头像点击
		user_head.setOnClickListener(this);

		// Shown by submitNickName and dismissed by handler codes 2 to 5.
		pDialog = new ProgressDialog(this);
		pDialog.setTitle("温馨提示");
		pDialog.setMessage("处理中...");
		
		tv_user_name.setText(Constants.nickName);
		nick_edit.setText(Constants.nickName);
		
		tv_user_name.setVisibility(View.VISIBLE);
		nick_rewrite.setVisibility(View.VISIBLE);
		nick_edit.setVisibility(View.GONE);
		nick_submit.setVisibility(View.GONE);
	
	}

	/**
	 * 初始化数据
	 */
	private void initData() {
		Log.d("OnLineNordeTix","用户id："+Constants.UserID+" 昵称："+Constants.nickName);
		// Any positive user id counts as signed in; exit sets it to 0, which brings back the login
		// panel. The progress bar stays visible until message 1 hides it.
		if (Constants.UserID > 0) {
			rl_noLogin.setVisibility(View.GONE);
			rl_alreadyLogin.setVisibility(View.VISIBLE);
			progress.setVisibility(View.VISIBLE);
			// The database queries run off the UI thread. Results go into the shared Constants
			// lists, their sizes go into the static counts, and message 1 then lets setData show
			// them.
			new Thread() { // 开启子线程去访问
				@Override
				public void run() {					
					// 我的优惠卡包
					Constants.MyDisInfo = SqlDal.getInstance()
							.GetDiscountList(Constants.UserID+"");
					// 我的商铺卡包
					Constants.MyShopInfo = SqlDal.getInstance()
							.GetMyShopList(Constants.UserID+"");

					// 我的优惠Ticket
					Constants.MyTicketInfo = SqliteOperation.getInstance()
							.getMyTicket(Constants.UserID+"", 0);
					
					bagNumber = Constants.MyDisInfo.size();
					shopNumber = Constants.MyShopInfo.size();
					ticketNumber = Constants.MyTicketInfo.size();


					handler.obtainMessage(1).sendToTarget();
				}
			}.start();
			
		} else {
			rl_noLogin.setVisibility(View.VISIBLE);
			rl_alreadyLogin.setVisibility(View.GONE);
		}
	}

	/**
	 * 设置用户信息
	 */
	private void setData() {
		// Falls back to the nickname stored by Commons when the in-memory one is empty.
		if (TextUtils.isEmpty(Constants.nickName)) {
			Constants.nickName = Commons
					.getNickNameFromXml(getApplicationContext());
		}
		
		tv_user_name.setText(Constants.nickName);
		nick_edit.setText(Constants.nickName);
		setUserHead();
		//我的优惠卡包
		if (Constants.isDiscountCloudNow)
			tv_bag_num.setText("(" + bagNumber +"条)"); // 显示优惠卡包个数
		//我的商铺卡包
		if (Constants.isShopCloudNow)
			tv_shop_num.setText("("+shopNumber+"家)"); // 显示我的商铺个数

		tv_ticket_num.setText("("+ticketNumber+"张)"); // 显示我的优惠通兑券个数
		
	}

	/**
	 * 用户退出登录
	 */
	private void exit() {
		// Clears the in-memory id and nickname, then the stored id, the avatar file and both
		// third-party logins. The next initData therefore shows the login panel.
		Constants.UserID= 0;
		Constants.nickName = "";
		Commons.delePhoto();
		Commons.clearUserIDToXml(getApplicationContext());
		Commons.clearOauthSinaInfo(MineActivity.this);// 清空第三方信息
		Commons.clearOauthTencent(MineActivity.this);// 清空第三方信息
		
		photo = null;
		user_head.setImageBitmap(photo);
		tv_user_name.setText("");
		tv_bag_num.setText("");
		tv_shop_num.setText("");
		tv_ticket_num.setText("");

		rl_noLogin.setVisibility(View.VISIBLE);
		rl_alreadyLogin.setVisibility(View.GONE);
	}

	/**
	 * 展示退出登录对话框
	 */
	private void exitDialogShow() {
		// The negative button has no listener, so it only closes the dialog.
		new AlertDialog.Builder(this)
				.setTitle("温馨提示").setMessage("确定退出登录？")
				.setNegativeButton("取消", null)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// 点击OK，执行退出操作
						exit();
					}
				}).show();
	}

	/**
	 * 点击事件监听
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.mine_more: // 更多
			Commons.jump(this, MoreActivity.class);
			break;
		case R.id.mine_login: // 登陆
			Intent intent = new Intent(this, LoginActivity.class);
			// The LOGIN request code makes onActivityResult rebuild the views and reload data,
			// whatever result the login screen returns.
			startActivityForResult(intent, LOGIN);
			break;
		case R.id.mine_user_head: // 用户头像
			// 显示获取头像的方式
			rl_change_head.startAnimation(anim_changePhoto);
			rl_change_head.setVisibility(View.VISIBLE);
			break;
			
		case R.id.my_info_rewrite: //修改昵称
			tv_user_name.setVisibility(View.GONE);
			nick_rewrite.setVisibility(View.GONE);
			nick_edit.setVisibility(View.VISIBLE);
			nick_submit.setVisibility(View.VISIBLE);
			break;
		case R.id.submit_nickname: //提交修改昵称
			submitNickName();
			break;
			
		case R.id.mine_rl_bag: // 我的优惠卡包
			// These rows open their lists only while their cloud flag is set; during a sync the
			// click does nothing.
			if (Constants.isDiscountCloudNow)
			Commons.jump(this, MybagActivity.class);
			break;
		case R.id.mine_rl_shop: // 我的商铺
			if (Constants.isShopCloudNow)
				Commons.jump(this, MyShopActivity.class);
			break;
		case R.id.mine_rl_ticket: // 优惠通兑券
			Commons.jump(this, MyTicker.class);
			break;
		case R.id.mine_rl_socia_band: // 第三方帐号绑定
			Commons.jump(this, SyncSetting.class);
			break;
		case R.id.mine_rl_pwd_change: // 密码修改
			Commons.jump(this, ChangePassword.class);
			break;
		case R.id.mine_exit: // 退出登录
			exitDialogShow();
			break;
		case R.id.head_btn_choice_camera: // 拍照获取头像
			fromCamera();
			break;
		case R.id.head_btn_choice_local: // 从相册中获取头像
			fromLocal();
			break;
		case R.id.head_btn_choice_cancel: // 取消当前获取头像的方式
			rl_change_head.setVisibility(View.GONE);
			break;
		}
	}
	
	/**
	 * Kept in a field so that handler code 3 can copy the accepted name into Constants once the
	 * server reply arrives.
	 */
	private String nickName = "";
	/*
	 * 提交修改后的昵称
	 */
	private void submitNickName(){
		// Shown first; every path afterwards ends in message 2 or 3, and both dismiss it.
		pDialog.show();
		nickName = nick_edit.getText().toString().trim();
		// An unchanged or blank name sends code 2 with no obj. The editor reverts to the current
		// name and no toast is shown.
		if (Constants.nickName.equals(nickName) || TextUtils.isEmpty(nickName)) {
			handler.obtainMessage(2).sendToTarget();
			return;
		}
		
		new Thread() //开启子线程去访问
		{
			@Override
			public void run()
			{
				try
				{
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("NickName", nickName);
					// The request is wrapped by Commons under the action "SubmitNickname". A
					// "result" of "0" means the name was accepted (code 3). Any other value sends
					// "errdesc" as the toast text (code 2). A network error, malformed JSON or a
					// missing key falls to the catch and shows "修改失败".
					String jsonData = Commons.getFinalJsonData(jsonObject, "SubmitNickname");
					String responseStr = Commons.getHttpResult(jsonData);
					JSONObject resJson = new JSONObject(responseStr);
					String resCode = resJson.getString("result");
							
					if ("0".equals(resCode))
					{
						handler.obtainMessage(3).sendToTarget();
					}else
					{
						String error = resJson.getString("errdesc");
						handler.obtainMessage(2,error).sendToTarget();
					}
					
				} catch (Exception e)
				{
					e.printStackTrace();
					handler.obtainMessage(2,"修改失败").sendToTarget();
				}
			}
			
		}.start();		
	}
	
	
	/**
	 * 相机获取头像
	 */
	private void fromCamera() {
		// 判断内存卡是否可用，可用的话就进行存储
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// 用来保存调用相机拍照后所生成的文件
			// 跳转到调用系统相机
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera writes into a fixed file on the external storage root, and
			// onActivityResult reads the same file name back.
			intent.putExtra(MediaStore.EXTRA_OUTPUT,
					Uri.fromFile(new File(Environment.getExternalStorageDirectory(),
							"preMyPhoto.jpg")));
			startActivityForResult(intent, PHOTOHRAPH);
		} else {
			Toast.makeText(this, "木有SD卡哦", Toast.LENGTH_LONG).show();
		}
		// The chooser panel is hidden whether or not storage was available.
		rl_change_head.setVisibility(View.GONE);
	}

	/**
	 * 本地相册获取头像
	 */
	private void fromLocal() {
		// The picked image's Uri comes back in the result data and is passed on to the crop step.
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
				IMAGE_UNSPECIFIED);
		startActivityForResult(intent, PHOTOZOOM);
		rl_change_head.setVisibility(View.GONE);
	}

	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A return from the login screen only refreshes; the photo branches below are skipped.
		if (requestCode == LOGIN) { // 由登录页面跳过来
			initView();
			initData();
		} else {
			// 拍照不需要判断返回是否为空
			if (requestCode == PHOTOHRAPH) {
				// The existence of the file, not the result data, decides whether cropping starts
				// after a camera request.
				File picture = new File(Environment.getExternalStorageDirectory()
						+ "/preMyPhoto.jpg");
				if(picture.exists())
				{
					startPhotoZoom(Uri.fromFile(picture));
				}
				
			}
			// Gallery and crop results need data. With null data nothing further happens,
			// including the super call.
			if (data != null) {
				if (requestCode == PHOTOZOOM) {
					startPhotoZoom(data.getData());
				}
				if (requestCode == PHOTORESOULT) {
					Bundle extras = data.getExtras();
					if (extras != null) {
						// Because the crop intent sets return-data, the cropped 180x180 bitmap
						// arrives as the "data" extra, not as a file.
						final Bitmap newPhoto = extras.getParcelable("data");
						Log.d("OnLineNordeTix", "新头像："+newPhoto);
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						//压缩图片质量
						if (newPhoto != null) newPhoto.compress(Bitmap.CompressFormat.JPEG, quality-qualityDrop, baos); 
						// The quality passed in drops by 2 on each crop result. The first crop
						// uses 100 - 2 = 98, the next 100 - 4 = 96, and so on. quality stays 100.
						qualityDrop += 2;
						// The upload happens only when Commons reports a network. Otherwise the
						// new bitmap is dropped and the old avatar stays.
						if(Commons.IsNetwork(getApplicationContext()))
						{							
							if(newPhoto != null)
							{
								new Thread()
								{
									@Override
									public void run()
									{
										// An upload code of 0 means success: the stored avatar
										// file is replaced with a full-quality JPEG, the camera
										// temp file is removed, the static photo is set and code 4
										// displays it. A non-zero code sends 5. An exception while
										// writing is only printed, and no message is sent.
										int upCode = Commons.upMyPhoto(newPhoto);
										Log.d("OnLineNordeTix", "上传新的图片是否成功："+upCode);
										if(upCode == 0)
										{//上传成功									
											//先删除原来的图片，再存入新的图片
											File file = new File("/mnt/sdcard/myUHBPhoto.jpg");
											try {
												if(file.exists())
												{
													Log.d("OnLineNordeTix", "删除原来的图片");
													file.delete();
												}
												
												file.createNewFile();
												Log.d("OnLineNordeTix", "存入图片");
												FileOutputStream fos = new FileOutputStream(file);
												newPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
												fos.flush();
												fos.close();
												
												//删除cache文件
												File oldFile = new File("/mnt/sdcard/preMyPhoto.jpg");
												if(oldFile.exists())
												{
													oldFile.delete();
												}
												
												photo = newPhoto;
												handler.obtainMessage(4).sendToTarget();
												
											} catch (Exception e) {
												e.printStackTrace();
											}											
										}else
										{
											handler.obtainMessage(5).sendToTarget();
										}
									}
								}.start();
							}
						}
					}
				}
				super.onActivityResult(requestCode, resultCode, data);
			}
		}
	}

	/**
	 * 剪裁图片
	 * 
	 * @param uri
	 */
	public void startPhotoZoom(Uri uri) {
		// Hands the image to a crop activity that returns a 180x180 bitmap under request code
		// PHOTORESOULT.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 可剪裁
		intent.putExtra("crop", "true");
		// 输出x,y方向大小
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		// 是否将数据保留在Bitmap中返回
		intent.putExtra("return-data", true);
		startActivityForResult(intent, PHOTORESOULT);
	}
	
	/**
	 * Base JPEG quality for the crop compression in onActivityResult, combined with qualityDrop
	 * there.
	 */
	private int quality = 100;
	private int qualityDrop = 2;
	
	/*
	 * 以Bitmap的方式设置我的头像
	 */
	private void setUserHead(){
		// Loads the saved avatar by file name and rounds it with toOvalBitmap before showing it.
		photo = Commons.getMyPhoto(getApplicationContext(),"myUHBPhoto.jpg");	
		Log.d("OnLineNordeTix","制作圆形图片");
		photo = Commons.toOvalBitmap(photo);
		Log.d("OnLineNordeTix","头像图片："+photo);
		
		user_head.setImageBitmap(photo);
	}

	/**
	 * Codes: 1 fills in the data after loading, 2 undoes the nickname edit (showing the failure text
	 * in obj when a submit fails), 3 saves the nickname,
	 * 4 shows the uploaded avatar, 5 reports an upload failure. The progress bar is hidden for
	 * every message.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				setData();
				break;
			case 2:
				pDialog.dismiss();
				tv_user_name.setText(Constants.nickName);
				nick_edit.setText(Constants.nickName);
				
				tv_user_name.setVisibility(View.VISIBLE);
				nick_rewrite.setVisibility(View.VISIBLE);
				nick_edit.setVisibility(View.GONE);
				nick_submit.setVisibility(View.GONE);
				if (msg.obj != null)
					Toast.makeText(MineActivity.this, (String) msg.obj, Toast.LENGTH_SHORT).show();
				break;
			case 3:
				pDialog.dismiss();
				// The name is committed to Constants only after the server has accepted it. It is
				// also saved under key_nickName, and commit() writes it synchronously before the
				// labels update.
				Constants.nickName = nickName;
								
				//把信息存入XML文件中	
				SharedPreferences sharedPreferences = getSharedPreferences(
						"VERSION_TWO_FOUR_FOUR_SETING", MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("key_nickName", nickName);
				editor.commit();
				
				tv_user_name.setText(Constants.nickName);
				nick_edit.setText(Constants.nickName);
				
				tv_user_name.setVisibility(View.VISIBLE);
				nick_rewrite.setVisibility(View.VISIBLE);
				nick_edit.setVisibility(View.GONE);
				nick_submit.setVisibility(View.GONE);
				Toast.makeText(MineActivity.this, "修改成功", Toast.LENGTH_SHORT).show();
				break;
			case 4:
				pDialog.dismiss();
				Log.d("OnLineNordeTix", "制作圆形图片");
				// The rounding runs on the UI thread, using the bitmap the upload thread stored in
				// photo.
				photo = Commons.toOvalBitmap(photo);
				user_head.setImageBitmap(photo);
				
				Log.d("OnLineNordeTix", "修改成功");
				Toast.makeText(MineActivity.this, "修改成功", Toast.LENGTH_SHORT).show();	
				break;
			case 5:
				pDialog.dismiss();
				Toast.makeText(MineActivity.this, "头像上传失败", Toast.LENGTH_SHORT).show();	
				break;
			}

		}

	};
	//按退出键退出应用
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Only the first back event (repeat count 0) calls Commons.ExitApplication, so repeats
		// from a held key do not. The event still goes to super, so the default back handling runs
		// as well.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			Log.d("OnLineNordeTix","在mine activity中退出");
			Commons.ExitApplication(this);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	

}
