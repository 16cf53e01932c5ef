/*
 * Shows a list of stations for the user to pick as the start or the destination, chosen by the
 * integer "passType" extra: 1 selects start, and any other value gets the destination title. A
 * background thread takes the shared Constants.SiteAll list and posts message 1 to a handler on
 * the main thread, which calls setData to inflate one row per entry. Tapping a row writes its name
 * to the static Constants.ChoiceSiteName and finishes, so the caller reads the pick from that
 * field rather than from a result intent.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 在选择始发站或者目的站时使用到
 */
@SuppressLint("HandlerLeak") public class ChoicePlace extends Activity implements
		OnClickListener {

	private TextView tv_title;
	private LinearLayout ll_contents;
	private ProgressBar pb;
	private ArrayList<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
	private int siteType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choice_place);

		initView();
	}

	private void initView() {
		tv_title = (TextView) findViewById(R.id.cp_tv_title);
		ll_contents = (LinearLayout) findViewById(R.id.ce_ll_allcontents);
		findViewById(R.id.cp_btn_back).setOnClickListener(this);

		// getExtras() must be non-null here; if "passType" is absent getInt returns 0, which falls
		// to the destination title below.
		siteType = getIntent().getExtras().getInt("passType");
		// The type is kept locally for building rows and also published in a shared static field.
		Constants.choiceType = siteType;
		Log.i("OnLineNordeTix", "车站类型 = " + siteType);
		if (siteType == 1) {
			tv_title.setText(R.string.startPlace);
		} else {
			tv_title.setText(R.string.endPlace);
		}

		pb = (ProgressBar) findViewById(R.id.cep_pb);
		pb.setVisibility(View.VISIBLE);		
		
		// The list reference is set on the worker thread but read in setData only after the
		// handler receives message 1.
		new Thread() {
			public void run() {
				list = Constants.SiteAll; 
				Log.d("OnLineNordeTix", "choiceplace list size:" + list.size());
				Message msg = Message.obtain();
				msg.what = 1;
				handler.sendMessage(msg);
			}
		}.start();
	}

	/**
	 * Created during activity construction, so it is bound to the main thread's looper and setData
	 * runs where views may be touched.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				setData();
				break;
			default:
				break;
			}
		};
	};

	private void setData() {
		// The spinner is hidden before either branch, so it also disappears when the list is null.
		pb.setVisibility(View.GONE);		
		if (list != null) {
			int num = list.size();
			for (int i = 0; i < num; i++) {
				final View view = View.inflate(
						ChoicePlace.this, R.layout.choice_place_item, null);
				// Every entry must hold "name" and "des" (and "classes" for type 2); a missing key
				// makes toString throw.
				final String siteName = list.get(i).get("name").toString();
				RelativeLayout rl_item = (RelativeLayout) view.findViewById(R.id.ce_item_rl_title);
				rl_item.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {				
						// Only the static field carries the choice back; no result is set on the
						// intent.
						Constants.ChoiceSiteName = siteName;				
						finish();
					}
				});
				
				TextView tv_name = (TextView) view.findViewById(R.id.cp_item_tv_name);
								
				tv_name.setText(siteName);
				TextView tv_siteDetails = (TextView) view
						.findViewById(R.id.cp_item_tv_placeDetails);
				TextView tv_item_flight = (TextView) view
						.findViewById(R.id.cp_item_flight);
				tv_siteDetails.setText(list.get(i).get("des").toString());
				
				TextView tv_line = (TextView) view.findViewById(R.id.cp_tv_line);
				final RelativeLayout ll_allFlights = (RelativeLayout) view
						.findViewById(R.id.cpi_ll_flightsInfos);
				RelativeLayout rl_expend = (RelativeLayout) view
						.findViewById(R.id.cpi_rl_Allflights);
				rl_item.setBackgroundResource(R.drawable.youhui_white_bg);
				
				
				// Start-station rows hide the whole timetable area: the expander, its panel and
				// the line view.
				if (siteType == 1) {
					ll_allFlights.setVisibility(View.GONE);
					rl_expend.setVisibility(View.GONE);
					tv_line.setVisibility(View.GONE);
				}
				if (siteType == 2) {
					tv_line.setVisibility(View.VISIBLE);
					// "classes" is a comma-separated departure list; the full panel shows it with
					// commas turned into double spaces and starts collapsed.
					String allFlights = list.get(i).get("classes").toString();
					TextView tv_allFights = (TextView) view
							.findViewById(R.id.cp_item_allFlights);
					tv_allFights.setText(allFlights.replace(",", "  "));
					ll_allFlights.setVisibility(View.GONE);
					// Example: "07:00,12:00,18:00" (17 chars) becomes "首班07:00-末班18:00"; lists of
					// 10 chars or fewer leave the summary text untouched.
					if (allFlights.length() > 10) {
						allFlights = "首班"
								+ allFlights.substring(0, allFlights
										.indexOf(","))
								+ "-末班"
								+ allFlights.substring(allFlights
										.lastIndexOf(",") + 1);
						tv_item_flight.setText(allFlights);
					}
					
					if (siteType == 1) {
						rl_expend.setVisibility(View.GONE);
					}
					// Toggles the panel; the collapsed state shows the pressed arrow drawable, the
					// expanded state the normal one.
					rl_expend.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							ImageView iv_arrow = (ImageView) view.findViewById(R.id.cpi_iv_go);
							int state = ll_allFlights.getVisibility();
							if (state == View.VISIBLE) {
								ll_allFlights.setVisibility(View.GONE);
								iv_arrow.setBackgroundResource(R.drawable.icon_youhui_btn_pressed);
							} 
							if(state == View.GONE) {
								ll_allFlights.setVisibility(View.VISIBLE);
								iv_arrow.setBackgroundResource(R.drawable.icon_youhui_btn_normal);
							}
							
						}
					});
					
					
				}
				
				
					// A 2-pixel-high spacer added after each row to separate entries.
					TextView tv_em = new TextView(ChoicePlace.this);
					
					tv_em.setText(getString(R.string.empty));
					tv_em.setHeight(2);
				
				

				
				ll_contents.addView(view);
				ll_contents.addView(tv_em);
				

			}

		} else {
			// Reached only when Constants.SiteAll was null; an empty list just shows no rows.
			Toast.makeText(ChoicePlace.this, "获取网络数据失败~~请稍后再试", Toast.LENGTH_LONG)
					.show();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cp_btn_back:
			// The back button goes through the shared Commons helper instead of calling finish
			// directly.
			Commons.CallKeyBack(this);
			break;
		default:
			break;
		}
	}
}
