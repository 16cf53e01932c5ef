/*
 * Collects a feedback message and an email address, checks that both are non-empty, and sends them
 * to the server on a worker thread while an indeterminate progress dialog is shown. The worker
 * turns the reply into a Message: arg1 1 when "result" is "0", otherwise arg1 0 with the "errdesc"
 * text in obj. The main-thread handler then shows a thank-you toast and clears both fields, or
 * shows the error text. Umeng analytics is told about resume, pause, the screen opening and each
 * submit.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class FeedbackActivity extends FinalActivity implements View.OnClickListener {

	/**
	 * Written on the main thread just before the worker starts, then read by the worker when it
	 * sends the request.
	 */
	private String FeedbackMess,FeedbackEmail;
	
	@ViewInject(id=R.id.txt_feedback_mess) EditText et_message;
	
	@ViewInject(id=R.id.txt_feedback_email) EditText et_email;
	
	public ProgressDialog myDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feedback);
		
		findViewById(R.id.fb_back).setOnClickListener(this);
		findViewById(R.id.btn_feedback_submit).setOnClickListener(this);
		MobclickAgent.onEvent(FeedbackActivity.this, "FeedbackActivity");
		MobclickAgent.onError(this);
	}
	
	private void submitContents(){
		MobclickAgent.onEvent(FeedbackActivity.this, "FeedbackClick");
		// Trimming means input made only of spaces counts as empty and is rejected below.
		FeedbackMess=et_message.getText().toString().trim();
		FeedbackEmail=et_email.getText().toString().trim();
		
		// The message is checked before the email, so when both are empty only the message prompt
		// appears.
		if(TextUtils.isEmpty(FeedbackMess)){
			Commons.MessageBox(FeedbackActivity.this, "总得说点什么吧~");
		}else if(TextUtils.isEmpty(FeedbackEmail)){
			Commons.MessageBox(FeedbackActivity.this, "需要填邮箱哦~");
		}else{
			// Kept in a field so the worker thread can dismiss this same dialog when the request
			// ends.
			myDialog=ProgressDialog.show(FeedbackActivity.this, getString(R.string.warning), getString(R.string.register_sendchenckcoding),true);
			
			new Thread(){
				public void run() {
					try {
						JSONObject resultJson=Commons.updateFeedBack(FeedbackEmail, FeedbackMess);
						// getString throws if "result" is absent, which sends control to the
						// catch. optString gives an empty string when "errdesc" is absent.
						String resultCode=resultJson.getString("result");
						String error=resultJson.optString("errdesc");
						
						Message message=handler.obtainMessage();
						// Any code other than "0", for example "3", gives arg1 0 with the server's
						// errdesc as the text to show.
						if("0".equals(resultCode)){
							message.arg1=1;
						}else{
							message.arg1=0;
							message.obj=error;
						}
						handler.sendMessage(message);
					} catch (Exception e) {
						e.printStackTrace();
						// obtainMessage(what, arg1, arg2, obj) sets arg1 to 0, so the handler
						// takes its error branch and shows this fixed failure text.
						handler.obtainMessage(0, 0, 0, "提交失败").sendToTarget();
					}finally{
						// This runs in finally so the dialog closes even when the request or JSON
						// parsing throws. In that case the catch above sends the failure text.
						myDialog.dismiss();
					}
								
				};
			}.start();
			
		}
		
	}
	
	/* 开始和暂停的时候设置umeng统计
	 * 
	 * */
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
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		
		// Acting only when the repeat count is 0 means holding the key down does not call finish
		// again for each repeat.
		if(keyCode==KeyEvent.KEYCODE_BACK && event.getRepeatCount()==0){
			event.startTracking();
			FeedbackActivity.this.finish();
			overridePendingTransition(R.anim.back_enter, R.anim.back_exit);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.fb_back:
			Commons.CallKeyBack(FeedbackActivity.this);
			break;
		case R.id.btn_feedback_submit:
			submitContents();
			break;
		default:
			break;
		}
		
	}
	
	/**
	 * Created as a field on the main thread, so it is bound to the main looper and handleMessage
	 * can touch the views.
	 */
	Handler handler=new Handler(){			

		public void handleMessage(android.os.Message msg) {			
			// arg1 values: 1 is success and clears both fields, -2 shows the empty-opinion prompt,
			// 0 shows the error text in obj.
			if(msg.arg1==1){
				MobclickAgent.onEvent(FeedbackActivity.this, "FeedbackActivity","提交成功");
				Toast.makeText(FeedbackActivity.this, "谢谢你宝贵的意见啦~", Toast.LENGTH_SHORT).show();
				et_message.setText("");
				et_email.setText("");
			}
			if(msg.arg1==-2){
				Commons.MessageBox(FeedbackActivity.this, "你木有填意见哦");
			}			
			if(msg.arg1==0){
				String err=(String) msg.obj;
				Commons.MessageBox(FeedbackActivity.this, err);		    
			}
			super.handleMessage(msg);
		};
	};
	
}
