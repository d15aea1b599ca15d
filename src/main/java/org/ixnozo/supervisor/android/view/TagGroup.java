/*
 * Shows string tags as rounded, outlined TextViews that flow left to right and wrap onto new
 * lines. setTags rebuilds the children. onMeasure and onLayout apply the same wrapping rule, so
 * the height worked out while measuring matches the lines placed in layout. Both skip children
 * that are GONE.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.ixnozo.supervisor.android.utils.DeviceUtils;

/**
 * 标签组：把标签显示成一个个圆角小块，一行放不下就换行。
 * 标签本身不可点击，点到标签上也由整个标签组的点击事件处理。
 */
public class TagGroup extends ViewGroup {

	// 标签之间的水平、垂直间距
	private int horizontalSpacing;
	private int verticalSpacing;

	public TagGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 8 dp between tags on a line and 6 dp between lines, converted to pixels once at
		// construction.
		horizontalSpacing = DeviceUtils.dp2px(getContext(), 8);
		verticalSpacing = DeviceUtils.dp2px(getContext(), 6);
	}

	/**
	 * 用给定的标签替换现有的全部标签，空数组即清空
	 */
	public void setTags(String... tags) {
		// Removes every current child, including any added by other means, before adding the new
		// tags in order.
		removeAllViews();
		for (String tag : tags) {
			addView(createTagView(tag));
		}
	}

	private TextView createTagView(String text) {
		TextView tagView = new TextView(getContext());
		tagView.setText(text);
		tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
		// The text and the 1 dp border share one color, on a white fill with 12 dp corners.
		tagView.setTextColor(0xFF3A8FD9);
		tagView.setSingleLine(true);
		int paddingH = DeviceUtils.dp2px(getContext(), 10);
		int paddingV = DeviceUtils.dp2px(getContext(), 3);
		tagView.setPadding(paddingH, paddingV, paddingH, paddingV);
		GradientDrawable background = new GradientDrawable();
		background.setColor(0xFFFFFFFF);
		background.setStroke(DeviceUtils.dp2px(getContext(), 1), 0xFF3A8FD9);
		background.setCornerRadius(DeviceUtils.dp2px(getContext(), 12));
		tagView.setBackground(background);
		return tagView;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		// 一行可用的宽度，不限宽时不换行
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: widthSize - getPaddingLeft() - getPaddingRight();

		// lineWidth and lineHeight describe the line being filled; usedWidth is the widest line so
		// far; height sums the finished lines and their gaps.
		int lineWidth = 0, lineHeight = 0, usedWidth = 0, height = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			// Each tag may be at most one line wide. The max(…, 0) keeps the size from going
			// negative when padding is wider than the given width. Height is left unconstrained.
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(maxLineWidth, 0),
					widthMode == MeasureSpec.UNSPECIFIED ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// A new line starts only when the line already holds a tag and adding the spacing and
			// this tag would overflow. A tag wider than the line still takes a line by itself.
			// With 300 px lines and 8 px spacing, tags of 120 and 120 fit (248); a third of 100
			// would make 356, so it starts a new line and the first line's height plus the
			// vertical spacing is added.
			if (lineWidth > 0 && lineWidth + horizontalSpacing + childWidth > maxLineWidth) {
				// 换行
				height += lineHeight + verticalSpacing;
				lineWidth = 0;
				lineHeight = 0;
			}
			lineWidth += (lineWidth > 0 ? horizontalSpacing : 0) + childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
			usedWidth = Math.max(usedWidth, lineWidth);
		}
		// Adds the last line, which the loop never closes. With no visible children this adds 0,
		// leaving only the padding.
		height += lineHeight;

		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		height += getPaddingTop() + getPaddingBottom();
		// resolveSize keeps the result within EXACTLY or AT_MOST limits set by the parent.
		setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
				resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft();
		int y = getPaddingTop();
		int lineHeight = 0;
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int childWidth = child.getMeasuredWidth();
			int childHeight = child.getMeasuredHeight();
			// x already includes the spacing after the previous tag, so this test matches the one
			// in onMeasure and the lines break at the same tags. x > left padding means the line
			// is not empty.
			if (x > getPaddingLeft() && x + childWidth > maxRight) {
				x = getPaddingLeft();
				y += lineHeight + verticalSpacing;
				lineHeight = 0;
			}
			child.layout(x, y, x + childWidth, y + childHeight);
			x += childWidth + horizontalSpacing;
			lineHeight = Math.max(lineHeight, childHeight);
		}
	}
}
