package com.nordetix.view;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * 日历的一格：日期、位置和画它用的画笔（颜色表示属于上月、本月还是下月）。
 */
public class Cell {
	protected Rect mBound;
	protected int mDayOfMonth;
	public Paint mPaint = new Paint(Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

	public Cell(int dayOfMonth, Rect rect, float textSize, int color) {
		mDayOfMonth = dayOfMonth;
		mBound = rect;
		mPaint.setTextSize(textSize);
		mPaint.setColor(color);
		mPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void draw(Canvas canvas) {
		float y = mBound.centerY() - (mPaint.ascent() + mPaint.descent()) / 2;
		canvas.drawText(String.valueOf(mDayOfMonth), mBound.centerX(), y, mPaint);
	}

	public int getDayOfMonth() {
		return mDayOfMonth;
	}

	public boolean hitTest(int x, int y) {
		return mBound.contains(x, y);
	}

	public Rect getBound() {
		return mBound;
	}
}
