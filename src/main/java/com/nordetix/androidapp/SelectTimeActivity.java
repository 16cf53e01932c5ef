/*
 * Lets the user pick an opening and a closing hour on two wheels of 24 labels from "01:00" to
 * "24:00". Each choice is written into the static Constants.OpenTime and Constants.CloseTime; no
 * result is returned. A wheel writes on each change only while it is not being scrolled, and once
 * more when scrolling ends. The close wheel's scroll-end handler moves closing to "24:00" when it
 * is not after opening, and the button only closes the page.
 */
package com.nordetix.androidapp;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.nordetix.androidapp.config.Constants;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class SelectTimeActivity extends Activity implements View.OnClickListener {
	private WheelView open_time;
	private WheelView close_time;
	/**
	 * Wheel index i shows hour i+1, so index 8 is "09:00" and index 23 is "24:00".
	 */
	private final String Content[] = new String[] { "01:00", "02:00", "03:00",
			"04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00",
			"11:00", "12:00", "13:00", "14:00", "15:00", "16:00", "17:00",
			"18:00", "19:00", "20:00", "21:00", "22:00", "23:00", "24:00" };
	private Button btn_sure;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.time_selector);
		initView();
	}
	
	private void initView(){
		open_time = (WheelView) findViewById(R.id.open_time);
		close_time = (WheelView) findViewById(R.id.close_time);

		btn_sure = (Button) findViewById(R.id.time_selector_btn);
		btn_sure.setOnClickListener(this);

		open_time.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {// 开始滚动
				openTimeScrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {// 结束滚动
				openTimeScrolling = false;
				Constants.OpenTime = Content[open_time.getCurrentItem()];
			}
		});

		open_time.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// Changes fired during a drag are ignored here; the value is taken once in
				// onScrollingFinished.
				if (!openTimeScrolling) {
					Constants.OpenTime = Content[open_time.getCurrentItem()];
				}
			}
		});

		close_time.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				closeTimeScrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				closeTimeScrolling = false;
				int openTimeIndex = open_time.getCurrentItem();
				int closeTimeIndex = close_time.getCurrentItem();
				// Example: opening at index 9 ("10:00") and closing scrolled to index 7 ("08:00")
				// moves closing to index 23, so CloseTime becomes "24:00". Only the close wheel's
				// scroll end runs this check.
				if (openTimeIndex >= closeTimeIndex) {
					close_time.setCurrentItem(23);
				}
				Constants.CloseTime = Content[close_time.getCurrentItem()];
			}
		});

		close_time.addChangingListener(new OnWheelChangedListener() {

			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!closeTimeScrolling) {
					Constants.CloseTime = Content[close_time.getCurrentItem()];
				}
			}
		});

		open_time.setVisibleItems(24);
		close_time.setVisibleItems(24);

		// set view adapter
		ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this,
				Content);
		adapter.setTextSize(18);
		// 默认选中09:00与21:00
		open_time.setViewAdapter(adapter);
		close_time.setViewAdapter(adapter);
		open_time.setCurrentItem(8);
		close_time.setCurrentItem(20);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.time_selector_btn:// 完成,返回时间点击事件
			finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Set by each wheel's scrolling listener and read by the change listener of the same wheel.
	 */
	private boolean openTimeScrolling = false;
	private boolean closeTimeScrolling = false;

}
