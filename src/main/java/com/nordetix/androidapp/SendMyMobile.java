/*
 * Forwards a ticket, identified by the exchange code passed in as the "ticketEC" extra, to a phone
 * number the user types or picks from contacts. A typed number longer than 10 characters reveals a
 * second field that must match, while a picked number skips that check. The static
 * Constants.isShowPhoneAgain holds this choice, and isBacked lets edits after a pick bring the
 * check back. send validates the number, asks for confirmation, and calls Commons.sendMoile on a
 * background thread. The result reaches the Handler through the hm field, and onDestroy resets the
 * shared Constants state.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 在线-转发到我的手机--页面
 */
@SuppressLint("HandlerLeak") public class SendMyMobile extends Activity implements View.OnClickListener {
    private Button btn_send;//发送按钮    
    private EditText et_phoneNum,et_phoneNumAgain;//手机号码，再次确认手机号码
    private String phoneNum;//手机号
    private ProgressBar pb; // 正在加载对话框
    /**
     * Result of Commons.sendMoile, replaced by the worker thread and read by the handler after
     * message 1.
     */
    private HashMap<String, Object> hm = new HashMap<String, Object>();    
    private String exchangeCode = "";//接收上一个页面传过来的兑换码数据
    /**
     * True after a contact pick, until the number is cut to 10 characters or fewer.
     */
    private boolean isBacked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.send_to_mobile);
        initView();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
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
        // These static values outlive this page, so they are reset for the next time it opens.
        Constants.isShowPhoneAgain = true;
        Constants.errorCode = "";
    }

    private void initView(){
    	exchangeCode = getIntent().getExtras().getString("ticketEC");
    	Log.i("OnLineNordeTix", "发送到我的手机页面的兑换码 = " + exchangeCode);
    	// An empty code only shows a warning; the page stays usable.
    	if(exchangeCode.length()<1){
    		Toast.makeText(this, "获取兑换码失败，请在我的车票页面进行刷新~~~", Toast.LENGTH_LONG).show();
    	}
    	
        findViewById(R.id.sm_btn_back).setOnClickListener(this);
        findViewById(R.id.sm_btn_contact).setOnClickListener(this);
        btn_send = (Button)findViewById(R.id.sm_btn_sureSend);
        btn_send.setOnClickListener(this);
        et_phoneNum = (EditText)findViewById(R.id.sm_et_phoneNum);
        
        // 文本框发生改变时，开启监听
        et_phoneNum.addTextChangedListener(textWatcher);
        
        et_phoneNumAgain = (EditText) findViewById(R.id.sm_et_phoneNumAgain);
        // Hidden until afterTextChanged sees more than 10 characters while confirmation is
        // required.
        et_phoneNumAgain.setVisibility(View.GONE);
        
        pb = new ProgressBar(this);
    }

	@Override
	public void onClick(View v) {
		switch(v.getId()){
			case R.id.sm_btn_back://返回键
				Commons.CallKeyBack(this);
			break;
			case R.id.sm_btn_contact://联系人图标
				// Cleared before the picker opens, so the number it fills in does not reveal the
				// confirm field; request code 1 is matched in onActivityResult.
				Constants.isShowPhoneAgain = false;
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.setType("vnd.android.cursor.item/phone_v2");
                startActivityForResult(intent, 1);
			break;

			case R.id.sm_btn_sureSend://发送
				
				phoneNum = et_phoneNum.getText().toString().trim();
				String phoneAgain = et_phoneNumAgain.getText().toString().trim();
				
				// Both fields are trimmed before they are compared; without confirmation only the
				// first field is used.
				if(Constants.isShowPhoneAgain){
					if(phoneNum.equals(phoneAgain)){
						send();
					}else{
						Toast.makeText(this, "两次号码不一致，请确认~~", Toast.LENGTH_LONG).show();
						return;
					}
				}else{
					send();
				}
				
			break;
		}
	}

    private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			Log.d("SendMyMobile", "onTextChanged====");
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			Log.d("SendMyMobile", "beforeTextChanged====");
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			int num = et_phoneNum.getText().toString().length();
			// Example: typing the 11th digit shows the confirm field, unless the number came from
			// contacts.
			if(num>10){
				if( Constants.isShowPhoneAgain){
					et_phoneNumAgain.setVisibility(View.VISIBLE);
				}
			}
			// After a pick, shortening the number to 10 characters or fewer requires confirmation
			// again, and the field appears once the number is back above 10.
			if( (num <= 10) && isBacked){
				Constants.isShowPhoneAgain = true;
				isBacked = false;
			}
		
		}
	};

	private void send() {
		if(Commons.IsNetwork(getApplicationContext())){
			//提交手机号进行转票
			if (this.phoneNum.startsWith("+86")
					|| this.phoneNum.startsWith("86")) {
				this.phoneNum = phoneNum.replace("+86", "");
			}
			if (null == phoneNum|| !Commons.isPhoneNumberValid(phoneNum)|| 
					phoneNum.length()!=11) {// 手机号为空时，或者不是正确的手机号，都会弹出提示并不执行任务
				Toast.makeText(this, "号码格式不正确，请确定！", Toast.LENGTH_SHORT).show();
			}else{
				
				new AlertDialog.Builder(this)
				.setMessage("本车票在无网络状态下也可正常使用，是否继续转发？")
				.setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
			
								// The worker assigns hm before posting message 1, and the handler
								// reads hm on the main thread.
								pb.setVisibility(View.VISIBLE);
								// 开启新线程
								new Thread() {
									@Override
									public void run() {
										// 提交转发请求
										hm = Commons.sendMoile(exchangeCode, phoneNum);
										Message msg = Message.obtain();
										msg.what = 1;
										handler.sendMessage(msg);
									}
			
								}.start();
								
							}
						}).setNegativeButton("取消",new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,int which) {
											}
										}).show();		
			}
		}else{
			
			new AlertDialog.Builder(this)
			.setTitle(R.string.not_net)
			.setMessage(R.string.notnetwarning)
			.setPositiveButton(R.string.sure,new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,int which) {
				}
			}).show();
		}
	}
    
    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data){
    	Cursor c = null;
    	if(reqCode == 1){
			try {
				if(data != null){
					// With no returned data the cursor stays null, yet the flags below are still
					// set.
					c = getContentResolver().query(data.getData(), null, null, null,null);
				}
				if(c!=null){
					c.moveToFirst();
					// The first row's NUMBER has dashes and "+86" removed before it fills the box;
					// that setText runs the watcher while isShowPhoneAgain is already false.
					String number = c.getString(c.getColumnIndexOrThrow(Phone.NUMBER)).replace("-", "").replace("+86", "");
					c.close();
					et_phoneNum.setText(number);
				}
				Constants.isShowPhoneAgain = false;
				et_phoneNumAgain.setVisibility(View.GONE);
				isBacked = true;
				
			} catch (Exception e) {
				// A failure is only printed, which leaves the flags and the field as they were.
				e.printStackTrace();
			}
        }
    	super.onActivityResult(reqCode, resultCode, data);
    }
   
    // handler类接收数据
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // 发送完成后隐藏加载控件
                	pb.setVisibility(View.GONE);
                	Log.i("OnLineNordeTix", "转发的结果 = "+String.valueOf(hm));
					// A non-empty map must hold "result_msg". A result containing "成功" makes the
					// send button unclickable so it cannot be pressed again. An empty or null map
					// shows Constants.errorCode instead.
					if (hm != null && hm.size() >= 1) {
                        // 取出转发结果
						String sendResult = hm.get("result_msg").toString();
						Constants.sendResult = sendResult;// 记录转发结果
						Toast.makeText(SendMyMobile.this, "转发"+sendResult, Toast.LENGTH_LONG).show();
						
						if(sendResult.contains("成功")){
							btn_send.setClickable(false);
						}
                    } else {
                        Toast.makeText(SendMyMobile.this, "转发失败,错误代码 = "+Constants.errorCode, Toast.LENGTH_LONG).show();
                    }
                break;
            }
        }
    };
}
