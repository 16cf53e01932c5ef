/*
 * Lets the user choose a travel date, a start site and an end site, then opens the ticket purchase
 * screen. Values pass between screens through static fields in Constants rather than intent
 * extras: the calendar leaves passTime, site fetches fill SiteAll, the site picker leaves
 * ChoiceSiteName, and the Next button writes passStartSite, passEndSite and passTime before
 * starting BuyTicker. Site lists are fetched on a background thread, which posts a message to
 * handler; the handler hides the spinner and opens ChoicePlace on the UI thread. The type extra
 * decides which fields start filled or locked and what Back does.
 */
package com.nordetix.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalActivity;

public class BusActivity extends FinalActivity implements View.OnClickListener{
	
	/**
	 * Starts empty, and the end-site and Next branches both need length > 1, so neither proceeds
	 * until the calendar returns a date or type 3 presets one.
	 */
	private String choiceDate = "";
	private TextView tv_today, tv_start, tv_end;
	private Intent intent;
	private ProgressBar pb; 
	private int type = 1; 	//1为购票  2为车票提醒设置始发站 3为车票提醒设置终点

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bus);
		initView();
	}

	@Override
    protected void onStart() {
        super.onStart();
    }
	@Override
	protected void onRestart() {
		super.onRestart();
		// The site picker reports back only through Constants.choiceType and
		// Constants.ChoiceSiteName, so the pick is applied when this activity restarts, not
		// through a result. A picker left without a pick leaves the name empty and the field as it is.
		if(Constants.choiceType == 1 && Constants.ChoiceSiteName.length() > 0)
			tv_start.setText(Constants.ChoiceSiteName);
		else if(Constants.choiceType == 2 && Constants.ChoiceSiteName.length() > 0)
			tv_end.setText(Constants.ChoiceSiteName);
		Log.i("OnLineNordeTix","Bus onRestart");
	}

	/**
	 * A snapshot of the start and end text, taken when the date row or Next is tapped or preset in
	 * initView; onActivityResult writes these back into the fields.
	 */
	private String name, endName;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("OnLineNordeTix","Bus onActivityResult,起点站："+name+" -- 终点站："+endName+" 静态缓存：name");
		switch (requestCode) {
		// The calendar leaves its pick in Constants.passTime. The start and end fields are reset
		// from name and endName, the sites shown when the date row was tapped.
		case 1:
			choiceDate = Constants.passTime;
			tv_today.setText(choiceDate);
			
			tv_start.setText(name);
			tv_end.setText(endName);
			break;

		default:
			break;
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
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Clearing the shared pick keeps it out of the next screen that reads it, such as a type 2
		// BusActivity, whose initView uses it as the preset end site.
		Constants.ChoiceSiteName = "";
	}

	private void initView() {
		findViewById(R.id.bus_rl_date).setOnClickListener(this);
		findViewById(R.id.bus_rl_start).setOnClickListener(this);
		findViewById(R.id.bus_rl_end).setOnClickListener(this);
		findViewById(R.id.bus_btn_next).setOnClickListener(this);
		findViewById(R.id.ticket_right).setOnClickListener(this);
		tv_today = (TextView) findViewById(R.id.bus_tv_today);
		tv_start = (TextView) findViewById(R.id.bus_et_start);
		tv_end  = (TextView) findViewById(R.id.bus_et_end);
		pb = (ProgressBar) findViewById(R.id.bus_pb);
		// The spinner is hidden until a network fetch starts.
		pb.setVisibility(View.GONE);
		// The launching Intent must carry an extras bundle. If the key is absent the value is 0,
		// which matches neither preset branch, and Back then just finishes.
		type  = getIntent().getExtras().getInt("type");
		// For type 2 the pending pick becomes the fixed end site and is consumed by clearing it;
		// the end row is locked and My tickets is hidden.
		if(type == 2){
			endName = Constants.ChoiceSiteName;
			Constants.ChoiceSiteName = "";
			tv_end.setText(endName);
			findViewById(R.id.bus_rl_end).setClickable(false);
			findViewById(R.id.ticket_right).setVisibility(View.GONE);
		}
		// Type 3 restores date, start and end from the values the Next button last stored.
		if(type == 3){
			name = Constants.passStartSite;
			endName = Constants.passEndSite;
			choiceDate = Constants.passTime;
			tv_today.setText(choiceDate);
			tv_start.setText(name);
			tv_end.setText(endName);
			findViewById(R.id.ticket_right).setVisibility(View.GONE);
		}
	}

	/**
	 * Created while the activity is constructed on the main thread, so messages from the fetch
	 * threads are handled on the UI thread. what 2 opens the picker in start mode (passType 1)
	 * only if sites came back; what 3 opens it in end mode without checking the list.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				pb.setVisibility(View.GONE);
				setData();
				break;
			case 2:
				pb.setVisibility(View.GONE);
				// An empty result for type 2 means no start site serves the chosen end site, so
				// the message says tickets to that site are not open.
				if (Constants.SiteAll != null && Constants.SiteAll.size() > 0)
					startActivity(new Intent().setClass(BusActivity.this, ChoicePlace.class).putExtra("passType", 1));
				else if(type == 2)
					Toast.makeText(BusActivity.this, "到该站点的车票暂时不开放哦~", Toast.LENGTH_SHORT).show();
				else
					Toast.makeText(BusActivity.this, "获取站点信息失败", Toast.LENGTH_SHORT).show();
				break;
			case 3:
				pb.setVisibility(View.GONE);
				startActivity(new Intent().setClass(BusActivity.this, ChoicePlace.class).putExtra("passType", 2));
				break;
			}
		}
	};

	/**
	 * 默认绑定获取到的第一个站点
	 */
	@SuppressWarnings("unchecked")
	private void setData() {
		// Binds the "name" entry of the first fetched site map.
		if (Constants.SiteAll != null && Constants.SiteAll.size() > 0) {
			tv_start.setText(Constants.SiteAll.get(0).get("name").toString());
		} else {
			Toast.makeText(BusActivity.this, "获取站点信息失败" + Constants.errorCode,
					Toast.LENGTH_LONG).show();
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ticket_right:		//我的车票
			Commons.jump(this, MyTicker.class);
			break;
		case R.id.bus_rl_date:		//选择日期
			name = tv_start.getText().toString().trim();
			endName = tv_end.getText().toString().trim();
			intent = new Intent(this, CalendarActivity.class);
			// Request code 1 is the one onActivityResult handles.
			startActivityForResult(intent, 1);
			break;
		case R.id.bus_rl_start:		//选择起点
			if (Commons.IsNetwork(getApplicationContext())) {
				// Cleared before the fetch so onRestart applies only a pick made in the coming
				// picker.
				Constants.ChoiceSiteName = "";
				pb.setVisibility(View.VISIBLE);
				new Thread() {
					@Override
					public void run() {
						// Type 1 lists every start site; the other types list only start sites for
						// the end site in Constants.SiteID.
						if(type == 1)	//从购票界面跟车票提醒界面都需要选择起点，获取的站点不用
							Constants.SiteAll = Commons.getStartSites();
						else
							Constants.SiteAll = Commons.getStartSitesByEndSite(Constants.SiteID);
						
						
						Message msg = Message.obtain();
						msg.what = 2;
						handler.sendMessage(msg);
					};
				}.start();
			} else {
				notNetWar();
			}
			break;
		case R.id.bus_rl_end:		//选择终点
			if (choiceDate.length() > 1) {
				if (Commons.IsNetwork(getApplicationContext())) {
					Constants.ChoiceSiteName = "";
					// Captured as a final local so the thread uses the text shown at tap time.
					final String startSite = tv_start.getText().toString().trim();
					if (TextUtils.isEmpty(startSite)) {
						Toast.makeText(this, "请选择起点", Toast.LENGTH_SHORT).show();
						return;
					}
					pb.setVisibility(View.VISIBLE);
					new Thread() {
						@Override
						public void run() {
							// End sites depend on both the chosen start and the date.
							Constants.SiteAll = Commons.getEndSites(startSite, choiceDate);
							
							Message msg = Message.obtain(); 
							msg.what = 3;
							handler.sendMessage(msg);
						}
					}.start();
				} else {
					notNetWar();
				}
			} else {
				Toast.makeText(this, "请选择日期", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.bus_btn_next:
			if (choiceDate.length() > 1) {
				if (Commons.IsNetwork(getApplicationContext())) {
					name = tv_start.getText().toString().trim();
					endName = tv_end.getText().toString().trim();
					if (name.length() < 1) {
						Toast.makeText(this, "请选择起点", Toast.LENGTH_SHORT).show();
					} else if (endName.length() < 1) {
						Toast.makeText(this, "请选择终点", Toast.LENGTH_SHORT).show();
					} else {
						// Compared after trimming, as exact text.
						if(name.equals(endName))	//检测起点是否等于终点
							Toast.makeText(this, "起点终点不能一种哦~~", Toast.LENGTH_SHORT).show();
						else{
							intent = new Intent(this, BuyTicker.class);
							// Written before startActivity so the next screen can read them, and
							// so a type 3 screen can restore them.
							Constants.passStartSite = name;
							Constants.passEndSite = endName;
							Constants.passTime = choiceDate;
							startActivity(intent);
						}
					}
				} else {
					notNetWar();
				}
			} else {
				Toast.makeText(this, "请选择日期", Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}

	//无网络提示框
	private void notNetWar() {
		// The button only dismisses the dialog; the user stays on this screen.
		new AlertDialog.Builder(this)
				.setTitle(R.string.not_net)
				.setMessage(R.string.notnetwarning)
				.setPositiveButton(R.string.sure,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {

							}
						}).show();
	}

	// 捕捉返回事件按钮
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A repeat count of 0 acts on the first press only, not on repeats while Back is held.
		// Type 1 exits the app and the other types close this screen; either way the event is then
		// passed to super.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if(type == 1){		//type为1时退出应用，否则关闭当前界面
				Log.d("OnLineNordeTix", "在bus activity中退出");
				Commons.ExitApplication(this);
			}
			else{
				finish();
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
