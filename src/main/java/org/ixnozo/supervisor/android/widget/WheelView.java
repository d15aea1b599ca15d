/*
 * Draws the inherited gallery's rows, then draws two horizontal lines on top of them, framing the
 * row on the vertical centre line. The lines span the padded width in a light grey.
 */
package org.ixnozo.supervisor.android.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

/**
 * 时间选择用的滚轮：竖直滚动的TosGallery，中间选中的一行上下各画一条分隔线
 */
public class WheelView extends TosGallery {

	private Paint mLinePaint;

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mLinePaint = new Paint();
		mLinePaint.setColor(0xFFCCCCCC);
		// The stroke width follows the screen density but is never less than one pixel.
		mLinePaint.setStrokeWidth(Math.max(1f, getResources().getDisplayMetrics().density));
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (getChildCount() == 0) {
			return;
		}
		// 各行等高，分隔线固定在中间一行的上下边
		int itemHeight = getChildAt(0).getHeight();
		float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float top = centerY - itemHeight / 2f;
		float bottom = centerY + itemHeight / 2f;
		canvas.drawLine(getPaddingLeft(), top, getWidth() - getPaddingRight(), top, mLinePaint);
		canvas.drawLine(getPaddingLeft(), bottom, getWidth() - getPaddingRight(), bottom, mLinePaint);
	}
}
