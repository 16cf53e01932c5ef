/*
 * Collects a new shop's name, category, address, phone, opening days and hours and toilet answer,
 * then posts them to the server as a SubmitShop request. FinalActivity fills the @ViewInject
 * fields when setContentView runs, which is why initView() is called after it. The category
 * dialog, the week popup, the chained time pickers and the radio group each write their choice
 * into fields of this class. submmit() validates these and starts a background thread that sends
 * the JSON. That thread hands a message to handler, which hides the progress bar, shows the
 * outcome and calls Commons.CallKeyBack on the main thread.
 */
package com.nordetix.androidapp;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.TimePicker.OnTimeChangedListener;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import net.tsz.afinal.FinalActivity;
import net.tsz.afinal.annotation.view.ViewInject;

import org.json.JSONObject;

public class AddShopActivity extends FinalActivity implements OnClickListener, OnCheckedChangeListener {
	@ViewInject(id = R.id.addmerchant_radiogroup)
	RadioGroup rg_button;
	@ViewInject(id = R.id.addmerchant_name_edit)
	EditText et_name;
	@ViewInject(id = R.id.addmerchant_location_edit)
	EditText et_location;
	@ViewInject(id = R.id.addmerchant_call_edit)
	EditText et_phone;
	@ViewInject(id = R.id.addmerchant_category_edit)
	TextView tv_shop_category;
	@ViewInject(id = R.id.as_pb)
	ProgressBar progress;// 进度条
	@ViewInject(id = R.id.addmerchant_time_hour)
	TextView tv_time;
	@ViewInject(id = R.id.addmerchant_time_week)
	TextView tv_week;
	@ViewInject(id = R.id.rl_addmerchant_time_hour)
	RelativeLayout rl_time_select;
	@ViewInject(id = R.id.addmerchant_category)
	RelativeLayout rl_category_select;
	@ViewInject(id = R.id.addmerchant_location)
	RelativeLayout rl_location_select;

	private String shopId;
	private String name;
	/**
	 * Code of the chosen shop category, set by selectCategory() and sent as TypeID.
	 */
	private String category;
	private String location;
	private String phone;
	private String time;
	/**
	 * Copied as strings from Constants once in initView(), so a later change to Constants is not
	 * seen by this screen.
	 */
	private String latitude;
	private String longtude;

	/**
	 * Week selector layout, inflated once and reused by every PopupWindow that selectWeek()
	 * creates, so its checkboxes keep their state between openings.
	 */
	private View menuView;
	private PopupWindow week_pop;// 星期选择的popwindow
	@ViewInject(id = R.id.rl_addmerchant_time_week)
	RelativeLayout rl_week_select;
	private CheckBox cb_monday, cb_tuesday, cb_wednesday, cb_thursday, cb_friday, cb_saturday, cb_sunday;
	/**
	 * Set when selectWeek() opens the popup and cleared when it or the popup's confirm closes it;
	 * an outside-touch dismissal leaves it true, which is why selectWeek() also checks
	 * isShowing().
	 */
	private boolean isWinShow = false;

	/**
	 * Opening and closing time. The defaults read 8:00-24:00, and the pickers overwrite them as
	 * their wheels move.
	 */
	private int startHour = 8;
	private int endHour = 24;
	private int startMin = 0;
	private int endMin = 0;

	/**
	 * Day flags, the source for both the popup checkboxes and the summary text; by default Monday
	 * to Friday are selected.
	 */
	private boolean mondaySelected = true;
	private boolean tuesdaySelected = true;
	private boolean wednesdaySelected = true;
	private boolean thursdaySelected = true;
	private boolean fridaySelected = true;
	private boolean saturdaySelected = false;
	private boolean sundaySelected = false;
	/**
	 * HasToilet value sent to the server: YES, NO or UNKNOW, set by onCheckedChanged() and UNKNOW
	 * until a radio button is picked.
	 */
	private String tolit = "UNKNOW";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.addshop);
		initView();
	}

	/**
	 * 初始化数据
	 */
	private void initView() {
		// Hidden until a submission starts.
		progress.setVisibility(View.GONE);

		findViewById(R.id.addmerchant_back).setOnClickListener(this);
		findViewById(R.id.addmerchant_right).setOnClickListener(this);

		rl_location_select.setOnClickListener(this);
		rl_week_select.setOnClickListener(this);
		rl_time_select.setOnClickListener(this);
		rl_category_select.setOnClickListener(this);

		rg_button.setOnCheckedChangeListener(this);

		latitude = Constants.Lantitude + "";
		longtude = Constants.Longtitude + "";

		// Inflated with no parent because it becomes the content of a PopupWindow, not part of the
		// activity layout.
		menuView = LayoutInflater.from(this).inflate(R.layout.week_selector, null);// 加载布局文件

		cb_monday = (CheckBox) menuView.findViewById(R.id.cb_monday);
		cb_tuesday = (CheckBox) menuView.findViewById(R.id.cb_tuesday);
		cb_wednesday = (CheckBox) menuView.findViewById(R.id.cb_wsday);
		cb_thursday = (CheckBox) menuView.findViewById(R.id.cb_thursday);
		cb_friday = (CheckBox) menuView.findViewById(R.id.cb_friday);
		cb_saturday = (CheckBox) menuView.findViewById(R.id.cb_satday);
		cb_sunday = (CheckBox) menuView.findViewById(R.id.cb_sunday);

		// Must run after the checkboxes are looked up, because it dereferences cb_monday to cb_sunday.
		initWeekData();
	}

	/**
	 * 初始化星期
	 */
	private void initWeekData() {
		// Pushes each day flag onto its checkbox, then refreshes the summary, so the form first
		// shows 周一到周五.
		if (mondaySelected) {
			cb_monday.setChecked(true);
		} else {
			cb_monday.setChecked(false);
		}
		if (tuesdaySelected) {
			cb_tuesday.setChecked(true);
		} else {
			cb_tuesday.setChecked(false);
		}
		if (wednesdaySelected) {
			cb_wednesday.setChecked(true);
		} else {
			cb_wednesday.setChecked(false);
		}
		if (thursdaySelected) {
			cb_thursday.setChecked(true);
		} else {
			cb_thursday.setChecked(false);
		}
		if (fridaySelected) {
			cb_friday.setChecked(true);
		} else {
			cb_friday.setChecked(false);
		}
		if (saturdaySelected) {
			cb_saturday.setChecked(true);
		} else {
			cb_saturday.setChecked(false);
		}
		if (sundaySelected) {
			cb_sunday.setChecked(true);
		} else {
			cb_sunday.setChecked(false);
		}

		setWeekData();
	}

	/**
	 * 设置星期
	 */
	private void setWeekData() {
		// With no day selected this stays empty.
		String week_discount = "";
		// 周一到周五
		if (mondaySelected && tuesdaySelected && wednesdaySelected && thursdaySelected && fridaySelected && !saturdaySelected
				&& !sundaySelected) {
			week_discount = "周一到周五";
		}
		// 每一天
		else if (mondaySelected && tuesdaySelected && wednesdaySelected && thursdaySelected && fridaySelected && saturdaySelected
				&& sundaySelected) {
			week_discount = "每天";
		} else {
			// 某些天
			if (mondaySelected) {
				// Every later day is appended with a leading comma, so with Monday off the text
				// starts with one, e.g. Tuesday and Saturday build ,星期二,星期六.
				week_discount = "星期一";
			}
			if (tuesdaySelected) {
				week_discount += ",星期二";
			}
			if (wednesdaySelected) {
				week_discount += ",星期三";
			}
			if (thursdaySelected) {
				week_discount += ",星期四";
			}
			if (fridaySelected) {
				week_discount += ",星期五";
			}
			if (saturdaySelected) {
				week_discount += ",星期六";
			}
			if (sundaySelected) {
				week_discount += ",星期日";
			}
			// Removes only that leading comma: ,星期二,星期六 becomes 星期二,星期六, while Monday plus
			// Wednesday gives 星期一,星期三 unchanged.
			week_discount = week_discount.replaceFirst("^,", "");
		}
		Log.d("OnLineNordeTix", "更新星期选择");
		tv_week.setText(week_discount);
	}

	@Override
	protected void onResume() {
		// Umeng session statistics are paired: onResume here with onPause below, each called
		// before the super call.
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
		super.onRestart();
	}

	@Override
	public void onClick(View v) {
		// The hours row opens the opening-time picker first, which then chains to the closing-time
		// picker.
		switch (v.getId()) {
		case R.id.addmerchant_back:
			Commons.CallKeyBack(this);
			break;
		case R.id.addmerchant_right:
			submmit();
			break;
		case R.id.addmerchant_category:
			selectCategory();
			break;
		case R.id.rl_addmerchant_time_week:
			selectWeek();
			break;
		case R.id.rl_addmerchant_time_hour:
			selectTime(false);
			break;
		default:
			break;
		}
	}

	/**
	 * 选择类别
	 */
	private void selectCategory() {
		// The shop categories of the nearby menu (ShopListActivity) and their codes.
		final String[] labels = { "购物", "美食", "酒店", "景点", "兑换" };
		// codes[i] pairs with labels[i]; the dialog shows the label but stores the code, and
		// category stays null until a choice is made, which submmit() rejects.
		final String[] codes = { "1", "2", "3", "44", "60" };
		new AlertDialog.Builder(this).setTitle("选择类别")
				.setItems(labels, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						tv_shop_category.setText(labels[which]);
						category = codes[which];
					}
				}).show();
	}

	private void submmit() {
		// Phone is read but not checked, so an empty phone is sent as an empty string.
		name = et_name.getText().toString().trim();
		location = et_location.getText().toString().trim();
		phone = et_phone.getText().toString().trim();

		// Week summary, a space, then the hours, e.g. 周一到周五 and 8:30-22:00 give 周一到周五 8:30-22:00,
		// sent as OpeningTime.
		time = tv_week.getText().toString().trim() + " " + tv_time.getText().toString().trim();
		// Checks stop at the first missing field, in the order name, category, address; each shows
		// its own message and nothing is sent.
		if (TextUtils.isEmpty(name)) {
			Commons.MessageBox(this, "店铺名木有填哦~");
		} else if (TextUtils.isEmpty(category)) {
			Commons.MessageBox(this, "木有选类别呢~");
		} else if (TextUtils.isEmpty(location)) {
			Commons.MessageBox(this, "必须填地址哦~");
		} else {
			// Hidden again only by handler once the thread reports back.
			progress.setVisibility(View.VISIBLE);
			// The network calls block, so they run off the main thread, and the outcome reaches
			// the views through handler instead of being set here.
			new Thread() {
				public void run() {
					String des = null;
					// Stays -1 if an exception is thrown; handler ignores what and shows only the
					// text in obj.
					int what = -1;
					try {
						JSONObject data = new JSONObject();
						data.put("Action", "ACTION_ADD");
						data.put("ShopID", "");
						data.put("TypeID", category);
						data.put("ShopName", name);
						data.put("Address", location);
						data.put("Latitude", latitude);
						data.put("Longitude", longtude);
						data.put("SmallImage", "");
						data.put("Phone", phone);
						data.put("OpeningTime", time);
						data.put("HasToilet", tolit);

						// The payload goes through Commons.getFinalJsonData with the method name
						// SubmitShop; the reply must parse as JSON with a result field, otherwise
						// the catch reports 添加失败.
						String sendJson = Commons.getFinalJsonData(data, "SubmitShop");
						String result = Commons.getHttpResult(sendJson);

						JSONObject resultJson = new JSONObject(result);
						String resultCode = resultJson.getString("result");
						// A failure response carries no data, and its errdesc is shown below.
						String shopId = resultJson.optJSONObject("data") != null ? resultJson.getJSONObject("data").getString("ShopID") : "";

						// 重新获取刚添加的店铺信息
						String providerType = "SCENE_CUSTOM";
						String action = "GetShopInfo";
						// The returned list is only logged. Because this request runs before the
						// result code is checked, an exception here reports 添加失败 even when the
						// shop was added.
						ArrayList<HashMap<String, Object>> resultShop = ((Commons.getDiscountInfo(action, providerType, shopId, "", "",
								0, 1)));
						Log.d("OnLineNordeTix", "店家店铺结果：" + resultShop.size());

						// Result 0 is success (what 0); anything else is failure (what 1) with the
						// server's errdesc, falling back to 添加失败 when it is empty, while a missing
						// errdesc throws into the catch.
						if ("0".equals(resultCode)) {
							des = "添加成功啦";
							what = 0;
						} else {
							what = 1;
							des = resultJson.getString("errdesc");
							if (des == null || "".equals(des)) {
								des = "添加失败";
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
						des = "添加失败";
					}
					// Always sent, so the progress bar is hidden and the screen closes whether the
					// request succeeded, failed or threw.
					handler.obtainMessage(what, des).sendToTarget();
				};
			}.start();
		}
	}

	/**
	 * Built on the main thread while the activity is constructed, so handleMessage runs there and
	 * may update views.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			progress.setVisibility(View.GONE);
			String desc = (String) msg.obj;
			Toast.makeText(AddShopActivity.this, desc, Toast.LENGTH_SHORT).show();
			Commons.CallKeyBack(AddShopActivity.this);
		};
	};

	/**
	 * 选择星期
	 */
	private void selectWeek() {

		// isWinShow is tested first, so week_pop.isShowing() is not reached before the first popup
		// exists; otherwise a new PopupWindow is built around the shared menuView.
		if (isWinShow && week_pop.isShowing()) {
			if (week_pop != null) {
				week_pop.dismiss();
			}
			isWinShow = false;
		} else {
			isWinShow = true;

			// Sized to the layout's content and centred over the addshop root view.
			week_pop = new PopupWindow(menuView, WindowManager.LayoutParams.WRAP_CONTENT,
					WindowManager.LayoutParams.WRAP_CONTENT);

			week_pop.setAnimationStyle(R.style.WeekSelectAnim);
			week_pop.showAtLocation((View) findViewById(R.id.addshop), Gravity.CENTER, 0, 0);
			week_pop.setFocusable(true);
			// Outside touches only dismiss the popup when a background drawable is set. Dismissing
			// this way skips setWeekData().
			week_pop.setBackgroundDrawable(new BitmapDrawable());
			week_pop.setOutsideTouchable(true);

			// menuView itself is registered, so a tap in the popup outside any row reaches the
			// default case, which confirms and closes like week_sure.
			menuView.setOnClickListener(new MenuItemClickListener());
			menuView.findViewById(R.id.rl_one).setOnClickListener(new MenuItemClickListener());
			menuView.findViewById(R.id.rl_two).setOnClickListener(new MenuItemClickListener());
			menuView.findViewById(R.id.rl_three).setOnClickListener(new MenuItemClickListener());
			menuView.findViewById(R.id.rl_four).setOnClickListener(new MenuItemClickListener());
			menuView.findViewById(R.id.rl_five).setOnClickListener(new MenuItemClickListener());
			menuView.findViewById(R.id.rl_six).setOnClickListener(new MenuItemClickListener());
			menuView.findViewById(R.id.rl_siven).setOnClickListener(new MenuItemClickListener());
			menuView.findViewById(R.id.week_sure).setOnClickListener(new MenuItemClickListener());
		}
	}

	// 选择时间 boolean true 说明是选择关门时间，false 说明是选择开门时间
	private void selectTime(final boolean end) {
		// Called with false from the hours row; the opening dialog's OK calls it again with true,
		// and tv_time is written only after the second OK.
		String timeDes = null;
		TimePicker mTimePicker = new TimePicker(this);
		if (end) {
			timeDes = "选择关门时间";
			// Each dialog starts on the last stored value for its end of the range, so reopening
			// shows the previous choice.
			mTimePicker.setCurrentHour(endHour);
			mTimePicker.setCurrentMinute(endMin);
		} else {
			timeDes = "选择开门时间";
			mTimePicker.setCurrentHour(startHour);
			mTimePicker.setCurrentMinute(startMin);
		}
		mTimePicker.setIs24HourView(true);
		// Writes the picked time into the fields as the wheels turn, so a dialog closed without 确定
		// still keeps the new value.
		mTimePicker.setOnTimeChangedListener(new OnTimeChangedListener() {

			@Override
			public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
				if (end) {
					endHour = hourOfDay;
					endMin = minute;
				} else {
					startHour = hourOfDay;
					startMin = minute;
				}
			}
		});
		new AlertDialog.Builder(this)
				.setView(mTimePicker)
				.setTitle(timeDes)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						String startMinute = null;
						String endMinute = null;
						// 不足两位的分钟数前面补 0
						if (startMin < 10) {
							startMinute = "0" + startMin;
						} else {
							startMinute = startMin + "";
						}
						if (endMin < 10) {
							endMinute = "0" + endMin;
						} else {
							endMinute = endMin + "";
						}
						if (end) {
							// Hours are not padded: start 8:05 and end 22:30 give 8:05-22:30.
							tv_time.setText(startHour + ":" + startMinute + "-" + endHour + ":" + endMinute);
						} else {
							selectTime(true);
						}
					}
				}).show();
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Maps each of the three toilet radio buttons to its HasToilet value by id; any other id
		// leaves tolit unchanged.
		switch (checkedId) {
		case R.id.addmerchant_washroom_man:
			tolit = "YES";
			break;
		case R.id.addmerchant_washroom_woman:
			tolit = "NO";
			break;
		case R.id.addmerchant_washroom_unknow:
			tolit = "UNKNOW";
			break;
		default:
			break;
		}
	}

	/**
	 * 
	 * 弹出窗口选择星期
	 * 
	 */
	class MenuItemClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			// Each day row flips its flag and checkbox together so they stay in step; tv_week
			// changes only on confirm or a tap elsewhere in the popup.
			switch (v.getId()) {
			case R.id.rl_one:
				if (mondaySelected) {
					cb_monday.setChecked(false);
					mondaySelected = false;
				} else {
					cb_monday.setChecked(true);
					mondaySelected = true;
				}
				break;
			case R.id.rl_two:
				if (tuesdaySelected) {
					cb_tuesday.setChecked(false);
					tuesdaySelected = false;
				} else {
					cb_tuesday.setChecked(true);
					tuesdaySelected = true;
				}
				break;
			case R.id.rl_three:
				if (wednesdaySelected) {
					cb_wednesday.setChecked(false);
					wednesdaySelected = false;
				} else {
					cb_wednesday.setChecked(true);
					wednesdaySelected = true;
				}
				break;
			case R.id.rl_four:
				if (thursdaySelected) {
					cb_thursday.setChecked(false);
					thursdaySelected = false;
				} else {
					cb_thursday.setChecked(true);
					thursdaySelected = true;
				}
				break;
			case R.id.rl_five:
				if (fridaySelected) {
					cb_friday.setChecked(false);
					fridaySelected = false;
				} else {
					cb_friday.setChecked(true);
					fridaySelected = true;
				}
				break;
			case R.id.rl_six:
				if (saturdaySelected) {
					cb_saturday.setChecked(false);
					saturdaySelected = false;
				} else {
					cb_saturday.setChecked(true);
					saturdaySelected = true;
				}
				break;
			case R.id.rl_siven:
				if (sundaySelected) {
					cb_sunday.setChecked(false);
					sundaySelected = false;
				} else {
					cb_sunday.setChecked(true);
					sundaySelected = true;
				}
				break;
			// Refreshes tv_week from the flags, closes the popup and clears isWinShow.
			case R.id.week_sure:
				setWeekData();
				if (week_pop != null) {
					week_pop.dismiss();
				}
				isWinShow = false;
				break;
			default:
				setWeekData();
				if (week_pop != null) {
					week_pop.dismiss();
				}
				isWinShow = false;
				break;
			}
		}
	}
}
