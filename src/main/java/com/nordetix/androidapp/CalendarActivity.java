/*
 * Lets the user pick a travel date on a `CalendarView` and hands it back to `BuyTicker` through
 * `Constants.passTime`. The month buttons and taps on the grey cells of neighbouring months change
 * the shown month, and a tap on a day records `choiceDate` and moves the highlight there. The
 * confirm button accepts only dates from now up to 180 days ahead before storing the date and
 * finishing.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.nordetix.androidapp.config.Commons;
import com.nordetix.androidapp.config.Constants;
import com.nordetix.view.CalendarView;
import com.nordetix.view.Cell;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CalendarActivity extends Activity implements CalendarView.OnCellTouchListener
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.myclander);
		findViewById(R.id.mycalendar_btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Commons.CallKeyBack(CalendarActivity.this);
			}
		});
		// 180 days × 86400 seconds = 15552000.
		halfYear = 15552000; // 180 days in seconds
		Log.i("OnLineNordeTix", "180\u5929\u7684\u4f4d\u6570 = " + String.valueOf(halfYear).length());
		mView = (CalendarView) findViewById(R.id.calendar);
		mView.setOnCellTouchListener(this);
		
		btCenter = (Button) findViewById(R.id.btCenter);
		
		// The month from `getMonth` is shown plus one, so it counts from 0.
		btCenter.setText(mView.getYear() + "\u5e74-" + (mView.getMonth() + 1) + "\u6708");

		Button btLeft = (Button) findViewById(R.id.btnLeft);
		btLeft.setText("\u4e0a\u6708");
		Button btRight = (Button) findViewById(R.id.btRight);
		btRight.setText("\u4e0b\u6708");

		btLeft.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mView.previousMonth();
				btCenter.setText(mView.getYear() + "\u5e74-" + (mView.getMonth() + 1) + "\u6708");
			}
		});

		btRight.setOnClickListener(new Button.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mView.nextMonth();
				btCenter.setText(mView.getYear() + "\u5e74-" + (mView.getMonth() + 1) + "\u6708");
			}
		});
		
		
		findViewById(R.id.myclendar_btn_sure).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// With no day touched, `passTime` is cleared, and `BuyTicker` falls back to
					// today.
					if (choiceDate.length()==0){
						Constants.passTime = "";
						finish();
					}else {
						DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
						Date dt = df.parse(choiceDate);
						// 23:00 of the chosen day, in seconds
						long choiceTimeStamp = dt.getTime()/1000 + 82800;
						long halfYearTs = halfYear + System.currentTimeMillis()/1000;
						if (choiceTimeStamp < System.currentTimeMillis()/1000) {
							Toast.makeText(CalendarActivity.this, "\u4e0d\u80fd\u9009\u62e9\u8fc7\u53bb\u7684\u65f6\u95f4\u54e6~~~", Toast.LENGTH_LONG).show();
						}else if (choiceTimeStamp > halfYearTs) {
							Toast.makeText(CalendarActivity.this, "\u60a8\u662f\u4e0d\u662f\u9009\u9519\u65e5\u671f\u4e86?\u53ea\u80fd\u9009\u62e9\u534a\u5e74\u5185\u54e6~~~", Toast.LENGTH_LONG).show();
						}else {
							// `finish()` only schedules closing, so `passTime` is still set before
							// `BuyTicker`'s `onActivityResult` runs.
							finish();
							Constants.passTime = choiceDate;
						}
					}
						
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
		});
	}
	
	@Override
	public void onTouch(Cell cell)
	{
		// Cells of the previous and next month are told apart only by their paint color.
		int touch_color = cell.mPaint.getColor();
		// cells of the previous / next month are drawn in these colors
		if (touch_color == Color.GRAY)
		{
			mView.previousMonth();
			btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
		}
		else if (touch_color == Color.LTGRAY)
		{
			mView.nextMonth();
			btCenter.setText(mView.getYear() + "-" + (mView.getMonth() + 1));
		}
		else
		{

			Intent ret = new Intent();
			ret.putExtra("year", mView.getYear());
			ret.putExtra("month", mView.getMonth());
			ret.putExtra("day", cell.getDayOfMonth());
			
			// Month and day are not zero-padded, for example year-3-5; `SimpleDateFormat` still
			// parses this with "yyyy-MM-dd".
			choiceDate = mView.getYear() + "-" + (mView.getMonth() + 1) + "-" + cell.getDayOfMonth();
			Log.i("OnLineNordeTix", "\u9009\u62e9\u7684\u65e5\u671f = " + choiceDate);
			ecBounds = cell.getBound();
			mView.getDate();

			// Moves the highlight drawable to the touched cell's bounds, and `invalidate` redraws
			// the view with it.
			mView.mDecoraClick.setBounds(ecBounds);
			mView.invalidate();
		}
	}
	private CalendarView mView = null;
	private Button btCenter;
	private Rect ecBounds;
	private String choiceDate = ""; // chosen date, yyyy-M-d
	private long halfYear ; // 180 days in seconds
}
