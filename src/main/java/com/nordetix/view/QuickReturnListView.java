package com.nordetix.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

/**
 * 可以算出整个列表滚动高度的ListView。
 */
public class QuickReturnListView extends ListView {
	private int mHeight;// 整个列表的高度

	public QuickReturnListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 由已显示条目的高度算出整个列表的高度：未显示的条目按已显示条目的平均高度计。
	 */
	public void computeScrollY() {
		int childCount = getChildCount();
		int count = getAdapter() == null ? 0 : getAdapter().getCount();
		if (childCount == 0) {
			mHeight = 0;
			return;
		}
		int sum = 0;
		for (int i = 0; i < childCount; i++) {
			View child = getChildAt(i);
			sum += child.getHeight() + getDividerHeight();
		}
		mHeight = sum * count / childCount;
	}
}
