package com.nordetix.customview;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * 靠左对齐的Gallery：选中项排在最左边，而不是居中。
 * Gallery把选中项放在自身宽度的中间，所以这里把自身的左边界向左延伸 mShift
 * （可见宽度减去一项的宽度），中间点正好落在左边第一项的中间；延伸出去的部分不画。
 */
@SuppressWarnings("deprecation")
public class AlignLeftGallery extends Gallery {

	public interface IOnItemClickListener {
		void onItemClick(int position);
	}

	private int mShift = 0;// 左边界延伸的宽度

	public AlignLeftGallery(Context context) {
		super(context);
	}

	public AlignLeftGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AlignLeftGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(final IOnItemClickListener listener) {
		super.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(position);
			}
		});
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		setLeft(l - mShift);
		super.onLayout(changed, l - mShift, t, r, b);
		View selected = getSelectedView();
		int shift = selected == null ? 0 : Math.max(0, r - l - getPaddingLeft() - getPaddingRight() - selected.getWidth());
		if (shift != mShift) {
			mShift = shift;
			post(new Runnable() {
				@Override
				public void run() {
					requestLayout();
				}
			});
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		canvas.save();
		canvas.clipRect(mShift, 0, getWidth(), getHeight());
		super.dispatchDraw(canvas);
		canvas.restore();
	}
}
