/*
 * Lists the comments for one item, whose title and id arrive as intent extras, showing rows from
 * the shared static Constants.CommentInfo list through an inner adapter. onCreate finds views,
 * then reads extras, then attaches the adapter; onRestart attaches a fresh adapter so the list is
 * rebuilt from whatever CommentInfo holds on return. The title bar's right button opens
 * AddCommentActivity with the id, title and a fixed type, and Umeng analytics is told of each
 * resume and pause.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class CommentActivity extends Activity implements OnClickListener{
	private String aboutTitle = null;
	private String id = null;
	private String type = "TYPE_DISCOUNT";
	private TextView about_title;
	private ListView listView;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.comment_list);
		initView();
		// Must follow initView, since it writes the title into the view found there.
		initData();
		setData();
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
	
	/**
	 * restart listview
	 */
	@Override
	public void onRestart(){
	    // A new adapter forces the ListView to re-query the count and rows from the static list.
	    setData();
	    super.onRestart();
	}	

	private void initView(){
		about_title = (TextView)findViewById(R.id.cl_title_bottom_text);
		listView = (ListView)findViewById(R.id.cl_comment_lv);
		findViewById(R.id.cl_back).setOnClickListener(this);
		findViewById(R.id.cl_title_right).setOnClickListener(this);
	}

	private void initData(){
		aboutTitle = getIntent().getExtras().getString("title");
		id = getIntent().getExtras().getString("id");
		about_title.setText(aboutTitle);
	}

	private void setData(){
		listView.setAdapter(new CommentAdapter());
		
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cl_back:
			finish();
			break;
		case R.id.cl_title_right:
			Intent intent = new Intent(CommentActivity.this,AddCommentActivity.class);
			intent.putExtra("id", id);
			// The type sent is this literal, not the type field.
			intent.putExtra("type", "TYPE_DISCOUNT");
			intent.putExtra("title", aboutTitle);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	
	class CommentAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			// The count comes straight from the static list, so the adapter has no copy of its
			// own.
			return Constants.CommentInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return Constants.CommentInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A fresh row is inflated on every call; any recycled convertView is replaced.
			convertView = LayoutInflater.from(CommentActivity.this).inflate(R.layout.comment_list_item, null);
			
			TextView tv_uname = (TextView) convertView.findViewById(R.id.cli_comment_uname);
			TextView tv_content = (TextView) convertView.findViewById(R.id.cli_comment_content_tv);
			TextView tv_time = (TextView) convertView.findViewById(R.id.cli_comment_time);
			
			HashMap<String ,Object> commMap = Constants.CommentInfo.get(position);
			
			// Values are cast to String, so each map must hold Strings under "UserName", "Content"
			// and "CommentDate".
			String uname = (String) commMap.get("UserName");
			String content = (String) commMap.get("Content");
			String time = (String) commMap.get("CommentDate");
			
			tv_uname.setText(uname);
			tv_content.setText(content);
			// The raw "CommentDate" value is converted to display text by Commons.timestampToDate.
			tv_time.setText(Commons.timestampToDate(time));
			
			return convertView;
		}
		
	}

}
