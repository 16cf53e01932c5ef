package com.nordetix.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 页码圆点：共 totalPage 个点，当前页的点高亮。
 */
public class PageIndicatorView extends View {
	private int totalPage = 0;
	private int currentPage = 0;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float radius;// 圆点半径
	private final float space;// 圆点间距

	public PageIndicatorView(Context context) {
		this(context, null);
	}

	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = context.getResources().getDisplayMetrics().density;
		radius = 3 * density;
		space = 8 * density;
	}

	public void setTotalPage(int totalPage) {
		this.totalPage = totalPage;
		requestLayout();
		invalidate();
	}

	public void setCurrentPage(int currentPage) {
		this.currentPage = currentPage;
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = (int) (totalPage * 2 * radius + Math.max(0, totalPage - 1) * space) + getPaddingLeft() + getPaddingRight();
		int height = (int) (2 * radius) + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float allWidth = totalPage * 2 * radius + Math.max(0, totalPage - 1) * space;
		float x = (getWidth() - allWidth) / 2 + radius;
		float y = getHeight() / 2f;
		for (int i = 0; i < totalPage; i++) {
			paint.setColor(i == currentPage ? Color.WHITE : Color.GRAY);
			canvas.drawCircle(x, y, radius, paint);
			x += 2 * radius + space;
		}
	}
}
