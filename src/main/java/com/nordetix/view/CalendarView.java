package com.nordetix.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.MonthDisplayHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.Calendar;

/**
 * 月历：星期一行，下面6周×7天。上月的日期用Color.GRAY，下月的用Color.LTGRAY，本月的用黑色，今天用红色。
 * 抬起手指时把点到的格子交给OnCellTouchListener。
 */
public class CalendarView extends View {
	private static final String[] WEEK = { "日", "一", "二", "三", "四", "五", "六" };

	public interface OnCellTouchListener {
		void onTouch(Cell cell);
	}

	private Calendar mRightNow;
	private MonthDisplayHelper mHelper;
	private Cell[][] mCells = new Cell[6][7];
	private OnCellTouchListener mOnCellTouchListener;
	private final Paint mWeekPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float mTextSize;
	public Drawable mDecoraClick = new ColorDrawable(0x5533B5E5);// 选中日期的底色

	public CalendarView(Context context) {
		this(context, null);
	}

	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTextSize = 16 * context.getResources().getDisplayMetrics().scaledDensity;
		mWeekPaint.setTextSize(mTextSize);
		mWeekPaint.setColor(Color.DKGRAY);
		mWeekPaint.setTextAlign(Paint.Align.CENTER);
		mRightNow = Calendar.getInstance();
		mHelper = new MonthDisplayHelper(mRightNow.get(Calendar.YEAR), mRightNow.get(Calendar.MONTH));
	}

	public void setOnCellTouchListener(OnCellTouchListener listener) {
		mOnCellTouchListener = listener;
	}

	public int getYear() {
		return mHelper.getYear();
	}

	public int getMonth() {
		return mHelper.getMonth();
	}

	public void previousMonth() {
		mHelper.previousMonth();
		mRightNow.set(mHelper.getYear(), mHelper.getMonth(), 1);
		mDecoraClick.setBounds(0, 0, 0, 0);
		initCells();
		invalidate();
	}

	public void nextMonth() {
		mHelper.nextMonth();
		mRightNow.set(mHelper.getYear(), mHelper.getMonth(), 1);
		mDecoraClick.setBounds(0, 0, 0, 0);
		initCells();
		invalidate();
	}

	public Calendar getDate() {
		return mRightNow;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		setMeasuredDimension(width, resolveSize(width / 7 * 7, heightMeasureSpec));
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		initCells();
	}

	/** 按当前月份和控件大小排出 6×7 个格子，第一行留给星期。 */
	private void initCells() {
		int cellWidth = getWidth() / 7;
		int cellHeight = getHeight() / 7;
		Calendar today = Calendar.getInstance();
		for (int row = 0; row < 6; row++) {
			int[] days = mHelper.getDigitsForRow(row);
			for (int column = 0; column < 7; column++) {
				int color;
				if (!mHelper.isWithinCurrentMonth(row, column)) {
					color = row == 0 ? Color.GRAY : Color.LTGRAY;
				} else if (mHelper.getYear() == today.get(Calendar.YEAR) && mHelper.getMonth() == today.get(Calendar.MONTH)
						&& days[column] == today.get(Calendar.DAY_OF_MONTH)) {
					color = Color.RED;
				} else {
					color = Color.BLACK;
				}
				Rect bound = new Rect(column * cellWidth, (row + 1) * cellHeight, (column + 1) * cellWidth, (row + 2) * cellHeight);
				mCells[row][column] = new Cell(days[column], bound, mTextSize, color);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP && mOnCellTouchListener != null) {
			for (Cell[] week : mCells) {
				for (Cell day : week) {
					if (day != null && day.hitTest((int) event.getX(), (int) event.getY())) {
						mOnCellTouchListener.onTouch(day);
						return true;
					}
				}
			}
		}
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int cellWidth = getWidth() / 7;
		int cellHeight = getHeight() / 7;
		float y = cellHeight / 2f - (mWeekPaint.ascent() + mWeekPaint.descent()) / 2;
		for (int column = 0; column < 7; column++) {
			canvas.drawText(WEEK[column], column * cellWidth + cellWidth / 2f, y, mWeekPaint);
		}
		mDecoraClick.draw(canvas);
		for (Cell[] week : mCells) {
			for (Cell day : week) {
				if (day != null)
					day.draw(canvas);
			}
		}
	}
}
