/*
 * Sells bus tickets for one start/end station pair on one day. The stations and date arrive
 * through static fields on `Constants`. `getServiceData` fetches the line details and remaining
 * seats on a worker thread and posts a `Message` to `handler`, which fills the screen through
 * `setData` or closes it. The add/reduce buttons rewrite the three count fields, and each rewrite
 * fires `textWatcher`, which recomputes the total. The pay button checks the last departure time,
 * the login and the seat count, then writes the order into `Constants.orderInfo` and opens the
 * confirmation screen. Picking a new date goes through `CalendarActivity`, which writes
 * `Constants.passTime` before `onActivityResult` reloads.
 */
package com.nordetix.androidapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * Screen state for one line and date; the digit text in the three count fields is what
 * `textWatcher` reads, and the int count fields copy it.
 */
@SuppressLint("HandlerLeak")
public class BuyTicker extends Activity implements View.OnClickListener{
	private ProgressBar pb;
	private TextView tv_today, tv_startSite, tv_startSiteInfo, tv_endSite, tv_endSiteInfo, tv_allFlights, tv_flights,
								tv_adultPrace, tv_childenPrace, tv_olderPrace, tv_warning, tv_money;
	private RelativeLayout rl_allFlights;
	private EditText et_adult, et_childen, et_older;
	private Intent intent;
	private String startSite, endSite, date, allFlights;
	/**
	 * Replaced on the worker thread by the result of `getTickerInfo`; a null result sends message
	 * 2 instead of 1.
	 */
	private HashMap<String, Object> tickerDetails = new HashMap<String, Object>();
	/**
	 * Fares stay strings because `setData` copies them from the map. A missing fare is stored as
	 * "0", so `Integer.parseInt` in the watcher adds nothing for it.
	 */
	private String adultPrace = "0", childenPrace = "0", olderPrace = "0", tpPrace = "0";
	/**
	 * `votesRemaining` is written on the worker thread before message 1 is sent, and it caps the
	 * total count checked in the watcher and at payment.
	 */
	private int votesRemaining = 0, adultNum=0, chilNum=0, oldNum=0, tpNum=0, allPrace = 0;  
	/**
	 * Currency mark put before every price shown, and stored in the order as `payMoneyType`.
	 */
	private String moneyMark = "\uffe5";
	/**
	 * Taken from the "lineid" entry of the fetched details and sent with the order.
	 */
	private String lineID = "";
	/**
	 * Last departure time of the day, the text after the last comma of "classes", which the pay
	 * button compares with the current time.
	 */
	String endFlight = "";

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// A window feature must be requested before `setContentView` adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_ticker);
		// Pans the window so the focused view stays visible when the keyboard opens, instead of
		// resizing the layout.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		initView();
		
		// The previous screen passes its choices through static `Constants` fields, not through
		// Intent extras.
		startSite = Constants.passStartSite;
		endSite = Constants.passEndSite;
		date = Constants.passTime;
		// no date chosen yet: use today
		if (date.length() < 1) {
			date = Commons.getDate();
		}
		Log.i("OnLineNordeTix", "&&&&&&&\u8d77\u70b9 = " + startSite + ",\u7ec8\u70b9 = " + endSite + ",\u65f6\u95f4 = " + date);
		
		// Without both station names no request is made and the screen stays empty apart from the
		// toast.
		if (startSite.length()>0 && endSite.length()>0) {
			getServiceData();
		}else {
			Toast.makeText(this, "\u7ad9\u70b9\u540d\u79f0\u4e0d\u6b63\u786e\uff0c\u8bf7\u8fd4\u56de\u9009\u62e9\u9875\u9762\u91cd\u65b0\u9009\u62e9~~", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the calendar opened from `bt_rl_today`. The new date is read from
		// `Constants.passTime`, not from the result Intent, and an empty value falls back to
		// today.
		switch (requestCode) {
		case 1:
			date = Constants.passTime;
			if (date.length() == 0) {
				date = Commons.getDate();
				
			}
			// Resetting each count to "0" fires `textWatcher` three times, so the total drops to
			// zero before the new fares load.
			et_adult.setText("0");
			et_childen.setText("0");
			et_older.setText("0");
			getServiceData();
			break;

		default:
			break;
		}
		
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		// When the shared `isDestory` flag is set, this screen closes as soon as it comes back to
		// the foreground.
		if (Constants.isDestory) {
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		// Umeng session tracking; `onResume` and `onPause` are called in pairs.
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
		
		// Clears the shared inputs so the next time this screen opens it does not reuse these
		// stations, date or error text.
		Constants.passStartSite = "";
		Constants.passEndSite = "";
		Constants.passTime = "";
		Constants.errorCode = "";
	}
	
	
	/**
	 * Wires every button to `onClick` and looks up the views that `setData` and the watcher write
	 * to.
	 */
	private void initView(){
		findViewById(R.id.bt_back).setOnClickListener(this);
		findViewById(R.id.bt_rl_today).setOnClickListener(this);
		findViewById(R.id.bt_btn_startMap).setOnClickListener(this);
		findViewById(R.id.bt_btn_endMap).setOnClickListener(this);
		findViewById(R.id.bt_rl_allFilghts).setOnClickListener(this);
		findViewById(R.id.bt_btn_goPay).setOnClickListener(this);
		findViewById(R.id.bt_adult_ticket_add).setOnClickListener(this);
		findViewById(R.id.bt_adult_ticket_reduce).setOnClickListener(this);
		findViewById(R.id.bt_child_ticket_add).setOnClickListener(this);
		findViewById(R.id.bt_child_ticket_reduce).setOnClickListener(this);
		findViewById(R.id.bt_older_ticket_add).setOnClickListener(this);
		findViewById(R.id.bt_older_ticket_reduce).setOnClickListener(this);
		
		pb = (ProgressBar) findViewById(R.id.bt_pb);
		tv_today = (TextView) findViewById(R.id.bt_tv_today);
		tv_startSite = (TextView) findViewById(R.id.bt_tv_startPlace);
		tv_startSiteInfo = (TextView) findViewById(R.id.bt_tv_startSiteDetails);
		tv_endSite = (TextView) findViewById(R.id.bt_tv_endSite);
		tv_endSiteInfo = (TextView) findViewById(R.id.bt_tv_endSiteInfo);
		tv_allFlights = (TextView) findViewById(R.id.td_bus_time_info);
		tv_flights = (TextView) findViewById(R.id.bt_first_bus_time);
		tv_adultPrace = (TextView) findViewById(R.id.bt_tv_adult_ticket_price);
		tv_childenPrace = (TextView) findViewById(R.id.bt_tv_child_ticket_price);
		tv_olderPrace = (TextView) findViewById(R.id.bt_tv_older_ticket_price);
		tv_warning = (TextView) findViewById(R.id.bt_tv_warning);
		tv_money = (TextView) findViewById(R.id.bt_tv_money);
		// Starts as a bare "0"; the watcher later writes the currency mark with the total.
		tv_money.setText("0");

		// ticket counts are changed only through the add/reduce buttons
		et_adult = (EditText) findViewById(R.id.bt_et_adultNum);
		et_adult.setText("0");
		// All three fields share one watcher. `setText("0")` runs before the listener is added, so
		// these first values do not trigger a recompute.
		et_adult.addTextChangedListener(textWatcher);
		et_adult.setFocusable(false);
		et_adult.setClickable(false);
		et_adult.setLongClickable(false);

		et_childen = (EditText) findViewById(R.id.bt_et_childNum);
		et_childen.setText("0");
		et_childen.addTextChangedListener(textWatcher);
		et_childen.setFocusable(false);
		et_childen.setClickable(false);
		et_childen.setLongClickable(false);

		et_older = (EditText) findViewById(R.id.bt_et_olderNum);
		et_older.setText("0");
		et_older.addTextChangedListener(textWatcher);
		et_older.setFocusable(false);
		et_older.setClickable(false);
		et_older.setLongClickable(false);
		
		
		rl_allFlights = (RelativeLayout) findViewById(R.id.bt_rl_allFlightsDetails);
		// The full departure list stays hidden until `bt_rl_allFilghts` toggles it.
		rl_allFlights.setVisibility(View.GONE);
		
		
		
	}

	/*
	 * Loads the ticket details of the chosen line from the server
	 */
	private void getServiceData() {
		// Network work runs off the main thread; only `handler` touches views, after it receives
		// what 1 (details found) or what 2 (null details).
		if (Commons.IsNetwork(getApplicationContext())) {
			pb.setVisibility(View.VISIBLE);
			new Thread(){
				public void run() {
					Message msg = Message.obtain();
					tickerDetails = Commons.getTickerInfo(getApplicationContext(), startSite, endSite, date);
					if (tickerDetails != null) {
						lineID = String.valueOf(tickerDetails.get("lineid"));
						// Remaining seats are looked up from the line id, the full departure list
						// and the date.
						votesRemaining = Commons.getVotesRemainning(lineID, String.valueOf(tickerDetails.get("classes")), date);
						msg.what = 1;
					}else {
						msg.what = 2;
					}
					handler.sendMessage(msg);
				}
			}.start();
		}else{
			// The button listener is empty, so the dialog only closes and no retry happens.
			new AlertDialog.Builder(BuyTicker.this)
			.setTitle(R.string.not_net)
			.setMessage(R.string.notnetwarning)
			.setPositiveButton(R.string.sure, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
		}
	}
	
	/**
	 * Created while the activity is built on the main thread, so `handleMessage` runs there and
	 * may change views. The progress bar is hidden for every message.
	 */
	Handler handler = new Handler(){
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			pb.setVisibility(View.GONE);
			switch (msg.what) {
			case 1:
				setData();
				break;
				
			case 2:
				// Appends the shared `Constants.errorCode` text and then closes the screen.
				Toast.makeText(BuyTicker.this, "\u672b\u73ed\u8f66\u5df2\u8fc7\uff0c\u6216\u5f53\u5929\u6ca1\u6709\u8be5\u73ed\u6b21\u7684\u8f66" + Constants.errorCode, Toast.LENGTH_SHORT).show();
				finish();
				break;

			default:
				break;
			}
		};
	};
	
	/**
	 * Copies the fetched map into the views. Each key read here must be present, because
	 * `toString` on a missing entry throws `NullPointerException`.
	 */
	private void setData(){
		tv_today.setText(date);
		
		// start station
		String startSiteInfo = tickerDetails.get("linestartdesc").toString();
		tv_startSite.setText(tickerDetails.get("linestart").toString());
		// An empty description leaves the layout's existing text in place.
		if (startSiteInfo.length() > 0) {
			tv_startSiteInfo.setText(startSiteInfo);
		}
		
		
		// end station
		String endSiteInfo = tickerDetails.get("enddesc").toString();
		tv_endSite.setText(tickerDetails.get("end").toString());
		if (endSiteInfo.length() > 0) {
			tv_endSiteInfo.setText(endSiteInfo);
		}
		
		// all departure times, comma separated
		allFlights = tickerDetails.get("classes").toString();
		// The last departure is the time after the last comma, or the only time. The first and last
		// departure are shown only when the list is longer than five characters, the length of one
		// "HH:mm" time. For "07:00,09:30,18:00" the first is "07:00" and endFlight is "18:00".
		endFlight = allFlights.substring(allFlights.lastIndexOf(",") + 1);
		if (allFlights.length() > 5) {
			tv_flights.setText("(\u9996\u73ed" + allFlights.substring(0, allFlights.indexOf(",")) + "-\u672b\u73ed" + endFlight + ")");
		}
		Log.i("OnLineNordeTix", "^^^^^^^^\u6240\u6709\u7684\u73ed\u6b21 = " + allFlights);
		// The full list is shown with spaces instead of commas.
		tv_allFlights.setText(allFlights.replace(",", " "));
		rl_allFlights.setVisibility(View.GONE);
		
		// fares; a ticket type without a fare is hidden
		adultPrace = tickerDetails.get("adultfare").toString();
		// Made visible first, so a row hidden by an earlier load becomes visible again when a
		// later load has a fare.
		findViewById(R.id.bt_rl_adult).setVisibility(View.VISIBLE);
		if (adultPrace.length() < 1 || adultPrace.equals("0")) {
			findViewById(R.id.bt_rl_adult).setVisibility(View.GONE);
			adultPrace = "0";
		}
		tv_adultPrace.setText(moneyMark + adultPrace + "/\u5f20");
		childenPrace = tickerDetails.get("childrenfare").toString();
		findViewById(R.id.bt_rl_child).setVisibility(View.VISIBLE);
		if (childenPrace.length() < 1 || childenPrace.equals("0")) {
			findViewById(R.id.bt_rl_child).setVisibility(View.GONE);
			childenPrace = "0";
		}
		tv_childenPrace.setText(moneyMark + childenPrace + "/\u5f20");
		olderPrace = tickerDetails.get("elderfare").toString();
		findViewById(R.id.bt_rl_older).setVisibility(View.VISIBLE);
		if (olderPrace.length() < 1 || olderPrace.equals("0")) {
			findViewById(R.id.bt_rl_older).setVisibility(View.GONE);
			olderPrace = "0";
		}
		tv_olderPrace.setText(moneyMark + olderPrace + "/\u5f20");

		String ticketInfo = tickerDetails.get("remark").toString();
		// `remark` holds HTML; `Html.fromHtml` turns it into plain text without tags.
		ticketInfo = Html.fromHtml(ticketInfo).toString();
		tv_warning.setText(ticketInfo);
	}
	
	private TextWatcher textWatcher = new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Re-reads all three fields whatever changed; they only ever hold digit strings
			// written by code.
			adultNum = Integer.parseInt(et_adult.getText().toString());
			chilNum = Integer.parseInt(et_childen.getText().toString());
			oldNum = Integer.parseInt(et_older.getText().toString());
			// If the total exceeds the seats left, only a toast is shown; the field keeps the
			// higher count and `tv_money` keeps the previous total. For example, 3 seats left with
			// counts 2, 1 and 1 gives 4 > 3, so the toast shows the 3 seats left.
			if (votesRemaining < (adultNum + chilNum + oldNum + tpNum)) {
				Toast.makeText(BuyTicker.this, "\u8fd8\u6709\u4f59\u7968" + votesRemaining + "\u5f20",Toast.LENGTH_SHORT).show();
			}else {
				// recompute the total price
				allPrace = Integer.parseInt(adultPrace) * adultNum + Integer.parseInt(childenPrace) * chilNum + Integer.parseInt(olderPrace) * oldNum;
				if (tpPrace != null) {
					allPrace += Integer.parseInt(tpPrace) * tpNum;
				}
				tv_money.setText(moneyMark + String.valueOf(allPrace));
			}

		}
	};
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_back:
			// Handled by `Commons.CallKeyBack` with this activity.
			Commons.CallKeyBack(BuyTicker.this);  
			break;
		case R.id.bt_btn_startMap:
			// Opens `RouteLine` with the station name in the "pkss" extra.
			intent = new Intent(this, RouteLine.class);
			intent.putExtra("pkss", startSite);
			startActivity(intent);
			break;
		case R.id.bt_btn_endMap:
			Intent inte = new Intent(this, RouteLine.class);
			inte.putExtra("pkss", endSite);
			startActivity(inte);
			break;
		case R.id.bt_rl_allFilghts:
			int state = rl_allFlights.getVisibility();
			if (state == View.VISIBLE) {
				rl_allFlights.setVisibility(View.GONE);
			}else {
				rl_allFlights.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.bt_rl_today:
			Intent intent = new Intent(this, CalendarActivity.class);
			// Request code 1 matches the case handled in `onActivityResult`.
			startActivityForResult(intent, 1);
			break;
		case R.id.bt_adult_ticket_add:
			// Reads the count from the field, adds one and writes it back; the `setText` fires the
			// watcher, which checks seats and recomputes. This button sets no upper limit.
			adultNum = Integer.parseInt(et_adult.getText().toString().trim());
			++adultNum;
			et_adult.setText(String.valueOf(adultNum));
			break;
		case R.id.bt_adult_ticket_reduce:
			adultNum = Integer.parseInt(et_adult.getText().toString().trim());
			// Never goes below zero; at zero "0" is written again, which still fires the watcher.
			if (adultNum>0){
				--adultNum;
				et_adult.setText(String.valueOf(adultNum));
			}else {
				et_adult.setText(String.valueOf(0));
			}
			break;
		case R.id.bt_child_ticket_add:
			chilNum = Integer.parseInt(et_childen.getText().toString().trim());
			++chilNum;
			et_childen.setText(String.valueOf(chilNum));
			break;
		case R.id.bt_child_ticket_reduce:
			chilNum = Integer.parseInt(et_childen.getText().toString().trim());
			if (chilNum>0){
				--chilNum;
				et_childen.setText(String.valueOf(chilNum));
			}else {
				et_childen.setText("0");
			}
			break;
		case R.id.bt_older_ticket_add:
			oldNum = Integer.parseInt(et_older.getText().toString().trim());
			++oldNum;
			et_older.setText(String.valueOf(oldNum));
			break;
		case R.id.bt_older_ticket_reduce:
			oldNum = Integer.parseInt(et_older.getText().toString().trim());
			if (oldNum>0){
				--oldNum;
				et_older.setText(String.valueOf(oldNum));
			}else {
				et_older.setText("0");
			}
			break;
		case R.id.bt_btn_goPay:
			// Both strings use this one pattern. With `endFlight` "18:00", buying is allowed only
			// while the current minute is before 18:00 of the chosen day.
			SimpleDateFormat myFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			try {
				String endTime = date + " " + endFlight;
				String currentTime = Commons.getDateIndcludeMin();
				Log.i("OnLineNordeTix", "endTime = " + endTime + ",currentTime" + currentTime);
				Date dateEnd = myFormatter.parse(endTime);
				Date dateCur = myFormatter.parse(currentTime);
				// the last departure of the day has not left yet
				if (dateEnd.getTime() - dateCur.getTime() > 0) {
					// A `UserID` of 0 means nobody is logged in; the login screen opens and
					// payment needs a second press afterwards.
					if (Constants.UserID == 0) { // not logged in
						
						Intent intent1 = new Intent().setClass(this, LoginActivity.class);
						startActivity(intent1);
					}else {
						// Uses the int counts last set by the buttons and the watcher.
						int allTicketsNum =  adultNum + chilNum + oldNum + tpNum;
						if (votesRemaining < allTicketsNum) {
							Toast.makeText(this, "\u8fd8\u6709\u4f59\u7968 " + votesRemaining + " \u5f20", Toast.LENGTH_SHORT).show();
						}else {
							// The order is handed on only through the shared `Constants.orderInfo`
							// map, which is filled even when zero tickets leads to the toast
							// below.
							Constants.orderInfo.put("lineID", lineID);
							Constants.orderInfo.put("pkss", startSite);
							Constants.orderInfo.put("pess", endSite);
							Constants.orderInfo.put("getDate", date);
							Constants.orderInfo.put("adultNum", adultNum);
							Constants.orderInfo.put("childNum", chilNum);
							Constants.orderInfo.put("olderNum", oldNum);
							Constants.orderInfo.put("rouNum", tpNum);
							Constants.orderInfo.put("payAllMoney", allPrace);
							Constants.orderInfo.put("payMoneyType", moneyMark);
							Constants.orderInfo.put("allFlights", allFlights);
							Constants.orderInfo.put("allTicketNum", String.valueOf(allTicketsNum));
							Log.i("OnLineNordeTix", "BuyTicket\u9875\u9762\u7684HM = " + Constants.orderInfo);
							if (allTicketsNum < 1)
							{
								Toast.makeText(this, "\u60a8\u8fd8\u6ca1\u6709\u9009\u62e9\u8d2d\u7968~~~", Toast.LENGTH_LONG).show();
							}else {
								Intent orderIntent = new Intent(BuyTicker.this, OrderConfirmation.class);
								startActivity(orderIntent);
							}
						}
					}
				}else {
					Toast.makeText(this, "\u60a8\u5df2\u7ecf\u9519\u8fc7\u6700\u540e\u4e00\u73ed\u8f66\u4e86\u54e6~~", Toast.LENGTH_SHORT).show();
				}
			} catch (ParseException e) {
				e.printStackTrace();
				Toast.makeText(this, "\u5f53\u5929\u6ca1\u6709\u8be5\u73ed\u6b21\u7684\u8f66", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	
}
