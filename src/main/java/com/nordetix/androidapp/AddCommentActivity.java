/*
 * Screen for posting a comment on the item named by the intent extras title, type and id. If no
 * user is logged in (Constants.UserID is 0) it opens LoginActivity for a result and closes itself
 * if UserID is still at or below zero afterwards. Sending runs Commons.CommitComment on a worker
 * thread; on success it also reloads the stored comment list, then posts what 1 or 2 to the
 * handler, which hides the progress bar and toasts the outcome on the UI thread.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

public class AddCommentActivity extends Activity implements View.OnClickListener {


	private String aboutTitle = null;
	private String id = null;
	private String type=null;
	private EditText et_comment;
	private TextView about_title;
	private ProgressBar progress;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {// 继承自父类的onCereat
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_comment);

		initView();
		setData();
		
		if(Constants.UserID == 0){
			startActivityForResult(new Intent().setClass(this, LoginActivity.class).putExtra("isshow", 0), 1);
		}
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
	public void onRestart() {
		// Repeats the view lookup, listener setup and extras reading from onCreate each time the
		// activity comes back from being stopped.
		initView();
		setData();
		
		super.onRestart();
	}

	private void initView() {
		about_title = (TextView) findViewById(R.id.ac_title_bottom_text);
		et_comment = (EditText) findViewById(R.id.ac_edit);
		progress = (ProgressBar) findViewById(R.id.ac_pb);
		progress.setVisibility(View.GONE);
		findViewById(R.id.ac_back).setOnClickListener(this);
		findViewById(R.id.ac_right).setOnClickListener(this);
	}

	private void setData() {
		// Callers must pass extras: getExtras() returns null for an intent without any, and this
		// line would then throw.
		aboutTitle = getIntent().getExtras().getString("title");
		type=getIntent().getExtras().getString("type");
		id = getIntent().getExtras().getString("id");
		about_title.setText(aboutTitle);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Runs for any return from the login screen, whatever the request or result code; only the
		// shared UserID decides whether the screen stays open.
		if(Constants.UserID <= 0){
			Toast.makeText(this, "登陆失败！", Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ac_back:
			finish();
			break;
		case R.id.ac_right:
			commit();
			break;

		default:
			break;
		}

	}

	/**
	 * Created on the UI thread, so messages posted from the worker thread are handled there and
	 * may touch the views.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				et_comment.setText("");
				Toast.makeText(AddCommentActivity.this, "评论成功啦~", Toast.LENGTH_SHORT).show();
				break;
			case 2:
				Toast.makeText(AddCommentActivity.this, "网络繁忙哦~", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		}
	};
	
	private void commit(){
		if(Constants.UserID == 0){
			Toast.makeText(this, "你没有登录吧~", Toast.LENGTH_SHORT).show();
			return;
		}
		final String comment = et_comment.getText().toString();
		if (TextUtils.isEmpty(comment)) {
			Toast.makeText(this, "总得写点什么吧~", Toast.LENGTH_SHORT).show();
			return;
		}
		progress.setVisibility(View.VISIBLE);
		new Thread() {
			@Override
			public void run() {  
				boolean isSucess = Commons.CommitComment(type, id,
						comment);
				// Defaults to 2, so any failed commit shows the busy-network toast.
				int what = 2;
				if (isSucess) {
					// Refreshes Constants.CommentInfo before signalling, so the shared list
					// already holds the new comment when the success toast appears.
					Constants.CommentInfo = Commons.getCommentInfo(type, id, "0", "100");
					what = 1;
				}
				handler.obtainMessage(what).sendToTarget();
			}
		}.start();
	}

}
