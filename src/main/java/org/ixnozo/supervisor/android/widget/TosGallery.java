/*
 * Lays out adapter items as equal-height rows in a column and scrolls them. The position is kept
 * as mScroll, in item units, where item mScroll sits on the vertical centre line. A drag changes
 * mScroll directly. A release starts a Scroller animation, either a fling or a snap, which
 * mScrollRunnable steps one frame at a time and which ends by rounding mScroll to a whole item.
 * fillItems rebuilds the children for the current mScroll, reusing views keyed by their unwrapped
 * index. After a settle, a selection change or a new adapter, mNotifyRunnable is posted so the
 * listener runs once layout has finished. In cycle mode the indices run past both ends and
 * positionOf wraps them back into the adapter's range.
 */
package org.ixnozo.supervisor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;
import android.widget.SpinnerAdapter;

import java.util.HashMap;

/**
 * 竖直滚动的画廊：适配器的各项从上到下排列，选中项停在中间。
 * 可拖动、快速滑动，停下时对齐到最近的一项，然后通知选中项。
 * 子视图按从上到下的顺序排列，每个子视图的tag是它在本视图中的下标。
 */
public class TosGallery extends TosAdapterView<SpinnerAdapter> {

	// 高度不固定时显示的行数
	private static final int VISIBLE_ITEMS = 5;
	// 对齐动画时长
	private static final int SNAP_DURATION = 300;

	private SpinnerAdapter mAdapter;
	// 是否循环滚动
	private boolean mScrollCycle;
	// 非选中项的透明度
	private float mUnselectedAlpha = 1f;
	// 滚动位置，以项为单位：值为i时第i项正好在中间
	private float mScroll;
	// 每一项的高度（像素）
	private int mItemHeight;
	// 当前显示的子视图，键为未取模的项序号
	private HashMap<Integer, View> mActiveViews = new HashMap<Integer, View>();
	// 布局后需要通知选中项
	private boolean mNotifyPending;

	private Scroller mScroller;
	private VelocityTracker mVelocityTracker;
	private float mLastY;
	private int mMinFlingVelocity;
	private int mMaxFlingVelocity;

	/**
	 * The Scroller and the system fling thresholds are set up once here; the touch and fling code
	 * reads the fling thresholds.
	 */
	public TosGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		mMinFlingVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	public void setAdapter(SpinnerAdapter adapter) {
		// Cancels any running animation before resetting, so a stray frame cannot overwrite
		// mScroll = 0. mNotifyPending makes the next layout that has a row height fetch fresh
		// views and report the selection, or report nothing selected when the adapter is empty.
		mAdapter = adapter;
		stopScroll();
		mScroll = 0;
		mActiveViews.clear();
		removeAllViewsInLayout();
		mNotifyPending = true;
		requestLayout();
		invalidate();
	}

	/**
	 * 是否循环滚动（最后一项之后接着第一项）
	 */
	public void setScrollCycle(boolean scrollCycle) {
		mScrollCycle = scrollCycle;
	}

	/**
	 * 设置非选中项的透明度
	 */
	public void setUnselectedAlpha(float unselectedAlpha) {
		mUnselectedAlpha = unselectedAlpha;
	}

	/**
	 * 选中某一项
	 * @param position 适配器中的位置
	 * @param animate 已显示时是否滚动过去
	 */
	public void setSelection(int position, boolean animate) {
		int count = getCount();
		if (count == 0) {
			return;
		}
		// Out-of-range positions are clamped. For example, 12 with 10 items becomes 9, and -3
		// becomes 0.
		position = Math.max(0, Math.min(position, count - 1));
		// Animation needs both a measured row height and a laid-out view. Otherwise the scroll
		// jumps straight to the item and the notification waits for the next layout.
		if (animate && mItemHeight > 0 && getHeight() > 0) {
			float target = position;
			// Example with 10 items, mScroll at 18 (position 8) and a target position of 1: delta
			// is -7, which is below -5, so it becomes 3. The target is 21, and the scroll moves
			// forward through 9 and 0.
			if (mScrollCycle) {
				// 循环时走最近的方向
				int current = Math.round(mScroll);
				int delta = position - positionOf(current);
				if (delta > count / 2) {
					delta -= count;
				} else if (delta < -count / 2) {
					delta += count;
				}
				target = current + delta;
			}
			smoothScrollTo(target);
		} else {
			stopScroll();
			mScroll = position;
			mNotifyPending = true;
			requestLayout();
			invalidate();
		}
	}

	@Override
	public int getSelectedItemPosition() {
		// Checked first because positionOf divides by the count.
		if (getCount() == 0) {
			return -1;
		}
		return positionOf(Math.round(mScroll));
	}

	private int getCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}

	/**
	 * 未取模的项序号换成适配器中的位置
	 */
	private int positionOf(int index) {
		// Also wraps negative indices. For count 5, -1 gives ((-1 % 5) + 5) % 5 = 4. A zero count
		// would throw ArithmeticException.
		int count = getCount();
		return ((index % count) + count) % count;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Only item 0 is measured, and its height is taken as the height of every row. The view
		// asks for VISIBLE_ITEMS rows plus padding unless the spec overrides it. For example, 40px
		// rows with 10px padding top and bottom want 5*40+20 = 220px.
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		int itemWidth = 0;
		mItemHeight = 0;
		if (getCount() > 0) {
			// 用第一项量出每一项的高度
			View item = mAdapter.getView(0, null, this);
			measureItem(item, widthMode == MeasureSpec.EXACTLY
					? MeasureSpec.makeMeasureSpec(Math.max(widthSize - paddingH, 0), MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			mItemHeight = item.getMeasuredHeight();
			itemWidth = item.getMeasuredWidth();
		}
		int width = resolveSize(Math.max(itemWidth + paddingH, getSuggestedMinimumWidth()), widthMeasureSpec);
		int height = resolveSize(Math.max(mItemHeight * VISIBLE_ITEMS + paddingV, getSuggestedMinimumHeight()),
				heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	private void measureItem(View child, int widthSpec) {
		// Missing params get the match-parent/wrap-content default. MATCH_PARENT and WRAP_CONTENT
		// are negative, so only a fixed height gives an EXACTLY spec; every other case measures
		// unbounded.
		ViewGroup.LayoutParams lp = child.getLayoutParams();
		if (lp == null) {
			lp = generateDefaultLayoutParams();
			child.setLayoutParams(lp);
		}
		int heightSpec = lp.height >= 0 ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		child.measure(widthSpec, heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// The pending notification is only used up once the row height is known, or when the
		// adapter is empty. A layout that runs before measurement leaves it pending.
		if (mNotifyPending && (getCount() == 0 || mItemHeight > 0)) {
			mNotifyPending = false;
			fillItems(true);
			postNotifySelected();
		} else {
			fillItems(false);
		}
	}

	/**
	 * 按当前滚动位置摆放可见的各项
	 * @param fresh 为true时全部重新向适配器取视图，否则仍在显示的项沿用原来的视图
	 */
	private void fillItems(boolean fresh) {
		int count = getCount();
		// Views that are still visible move from oldViews into the new map. Whatever stays in
		// oldViews is no longer shown and is removed below.
		HashMap<Integer, View> oldViews = mActiveViews;
		mActiveViews = new HashMap<Integer, View>();
		// 先全部摘下，仍可见的再挂回，其余的最后移除
		detachAllViewsFromParent();
		if (count > 0 && mItemHeight > 0) {
			layoutVisibleItems(count, oldViews, fresh);
		}
		for (View view : oldViews.values()) {
			removeDetachedView(view, false);
		}
		invalidate();
	}

	private void layoutVisibleItems(int count, HashMap<Integer, View> oldViews, boolean fresh) {
		int height = getHeight();
		int left = getPaddingLeft();
		int innerWidth = getWidth() - left - getPaddingRight();
		float centerY = getPaddingTop() + (height - getPaddingTop() - getPaddingBottom()) / 2f;
		// The range reaches one row beyond each edge. Example: mScroll 2.5, 200px of content with
		// its centre at 100 and 40px rows give first = floor(2.5-2.5-1) = -1 and last =
		// ceil(2.5+2.5+1) = 6. Without cycling these are then clamped to 0 and count-1.
		int first = (int) Math.floor(mScroll - centerY / mItemHeight - 1);
		int last = (int) Math.ceil(mScroll + (height - centerY) / mItemHeight + 1);
		if (!mScrollCycle) {
			first = Math.max(first, 0);
			last = Math.min(last, count - 1);
		}
		int selectedIndex = Math.round(mScroll);
		int childIndex = 0;
		for (int i = first; i <= last; i++) {
			// Row i is offset (i - mScroll) rows from the centred row. Rows that lie wholly
			// outside the view are skipped.
			int top = Math.round(centerY - mItemHeight / 2f + (i - mScroll) * mItemHeight);
			if (top >= height || top + mItemHeight <= 0) {
				continue;
			}
			// In a fresh fill no view is taken out of oldViews, so every old view is removed
			// afterwards and each row is fetched again from the adapter.
			View child = fresh ? null : oldViews.remove(i);
			if (child != null) {
				attachViewToParent(child, childIndex, child.getLayoutParams());
			} else {
				child = mAdapter.getView(positionOf(i), null, this);
				if (child.getLayoutParams() == null) {
					child.setLayoutParams(generateDefaultLayoutParams());
				}
				addViewInLayout(child, childIndex, child.getLayoutParams(), true);
			}
			// A child is remeasured only when it asked for layout or when its width no longer
			// matches the content width.
			if (child.isLayoutRequested() || child.getMeasuredWidth() != innerWidth) {
				measureItem(child, MeasureSpec.makeMeasureSpec(Math.max(innerWidth, 0), MeasureSpec.EXACTLY));
			}
			// 子视图在本行内竖直居中
			int childTop = top + (mItemHeight - child.getMeasuredHeight()) / 2;
			child.layout(left, childTop, left + innerWidth, childTop + child.getMeasuredHeight());
			child.setTag(childIndex);
			// Only the row nearest to mScroll is fully opaque.
			child.setAlpha(i == selectedIndex ? 1f : mUnselectedAlpha);
			// The key is the unwrapped index, which is the same key mNotifyRunnable looks up with
			// Math.round(mScroll).
			mActiveViews.put(i, child);
			childIndex++;
		}
	}

	private Runnable mNotifyRunnable = new Runnable() {
		@Override
		public void run() {
			if (getCount() == 0) {
				fireOnNothingSelected();
				return;
			}
			// If no child is shown at the rounded position, no callback fires.
			View selected = mActiveViews.get(Math.round(mScroll));
			if (selected != null) {
				int position = getSelectedItemPosition();
				fireOnSelected(selected, position, mAdapter.getItemId(position));
			}
		}
	};

	/**
	 * 在当前的布局或绘制结束后通知选中项
	 */
	private void postNotifySelected() {
		// Removing any run already queued keeps at most one notification pending.
		removeCallbacks(mNotifyRunnable);
		post(mNotifyRunnable);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Returning false without items or a row height leaves the gesture unconsumed.
		if (getCount() == 0 || mItemHeight == 0) {
			return false;
		}
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			stopScroll();
			mLastY = ev.getY();
			if (getParent() != null) {
				// Once a touch starts here, the parent may not intercept the rest of the gesture.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getY() - mLastY;
			mLastY = ev.getY();
			// 手指向上拖，后面的项移到中间
			mScroll = clampScroll(mScroll - deltaY / mItemHeight);
			fillItems(false);
			break;
		case MotionEvent.ACTION_UP:
			// Velocity is in pixels per second, capped at the system maximum. Its sign is flipped
			// for the scroller because an upward swipe moves toward later items.
			mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
			float velocityY = mVelocityTracker.getYVelocity();
			recycleVelocityTracker();
			// Releases at or below the minimum fling speed only snap to the nearest item.
			if (Math.abs(velocityY) > mMinFlingVelocity) {
				fling(-velocityY);
			} else {
				snap();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			recycleVelocityTracker();
			snap();
			break;
		default:
			break;
		}
		return true;
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}

	private float clampScroll(float scroll) {
		// In cycle mode the scroll is unbounded and positionOf wraps it later. Otherwise it stays
		// within 0 to count-1.
		if (mScrollCycle) {
			return scroll;
		}
		return Math.max(0, Math.min(scroll, getCount() - 1));
	}

	/**
	 * 快速滑动，终点对齐到某一项
	 */
	private void fling(float velocity) {
		// The Scroller works in pixels, so the item scroll is multiplied by the row height. In
		// cycle mode the bounds are half of the int range.
		int startY = Math.round(mScroll * mItemHeight);
		int minY = mScrollCycle ? Integer.MIN_VALUE / 2 : 0;
		int maxY = mScrollCycle ? Integer.MAX_VALUE / 2 : (getCount() - 1) * mItemHeight;
		mScroller.fling(0, startY, 0, (int) velocity, 0, 0, minY, maxY);
		// The end of the fling is rounded to a whole row so it stops on an item. For example, a
		// final 130px with 40px rows becomes round(3.25)*40 = 120.
		mScroller.setFinalY(Math.round(mScroller.getFinalY() / (float) mItemHeight) * mItemHeight);
		startScrollAnimation();
	}

	/**
	 * 对齐到最近的一项
	 */
	private void snap() {
		smoothScrollTo(Math.round(mScroll));
	}

	private void smoothScrollTo(float target) {
		int startY = Math.round(mScroll * mItemHeight);
		int endY = Math.round(target * mItemHeight);
		// If the target is already reached in whole pixels, no animation runs and the settle
		// happens at once.
		if (startY == endY) {
			mScroll = target;
			onScrollFinished();
			return;
		}
		mScroller.startScroll(0, startY, 0, endY - startY, SNAP_DURATION);
		startScrollAnimation();
	}

	private void startScrollAnimation() {
		// Clears any queued frame so only one chain of frames runs.
		removeCallbacks(mScrollRunnable);
		postOnAnimation(mScrollRunnable);
	}

	private void stopScroll() {
		// The scroller stops where it is, and mScroll keeps its last value.
		mScroller.forceFinished(true);
		removeCallbacks(mScrollRunnable);
	}

	/**
	 * 滚动动画的每一帧
	 */
	private Runnable mScrollRunnable = new Runnable() {
		@Override
		public void run() {
			// mScroll is derived by dividing by the row height, so no frame is computed until that
			// height exists.
			if (mItemHeight == 0) {
				return;
			}
			boolean more = mScroller.computeScrollOffset();
			mScroll = mScroller.getCurrY() / (float) mItemHeight;
			// Each frame lays out the rows and schedules the next frame; the last frame settles
			// instead.
			if (more && !mScroller.isFinished()) {
				fillItems(false);
				postOnAnimation(this);
			} else {
				onScrollFinished();
			}
		}
	};

	/**
	 * 停稳后：滚动位置取整，重新取各项视图，然后通知选中项
	 */
	private void onScrollFinished() {
		int index = Math.round(mScroll);
		// In cycle mode the rounded index is wrapped, for example -1 with 5 items becomes 4, which
		// keeps mScroll within the adapter's range. The fresh fill then reloads every row from the
		// adapter.
		mScroll = mScrollCycle ? positionOf(index) : index;
		fillItems(true);
		postNotifySelected();
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	/**
	 * 各项的布局参数
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width, int height) {
			super(width, height);
		}
	}
}
