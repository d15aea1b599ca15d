/*
 * Stand-in for the pull-to-refresh UI library: a view that holds a scrolling view and lets it be pulled past
 * its top or its bottom. Pulled far enough and let go, it is refreshing: the listener's onPullDownToRefresh
 * (from the top) or onPullUpToRefresh (from the bottom) is called, and onRefreshComplete ends it. A spinner
 * shows in the space the pull uncovers. Both ends can always be pulled.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public abstract class PullToRefreshBase<T extends View> extends FrameLayout {

	public interface OnRefreshListener2<V extends View> {

		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private static final int NONE = 0;
	private static final int PULL_DOWN = 1;
	private static final int PULL_UP = 2;

	// The pulled view moves by half the finger's way.
	private static final float FRICTION = 2f;
	private static final int THRESHOLD_DP = 64;
	private static final int INDICATOR_MARGIN_DP = 8;

	private final T refreshableView;
	private final ProgressBar headerIndicator;
	private final ProgressBar footerIndicator;
	private final int touchSlop;
	private final float threshold;

	private OnRefreshListener2<T> onRefreshListener;
	private int pull = NONE;
	private boolean refreshing;
	private float downX;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The attributes (padding included) are the refreshable view's: it gets them too.
		setPadding(0, 0, 0, 0);
		float density = context.getResources().getDisplayMetrics().density;
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		threshold = THRESHOLD_DP * density;
		int margin = Math.round(INDICATOR_MARGIN_DP * density);
		headerIndicator = createIndicator(context, Gravity.TOP | Gravity.CENTER_HORIZONTAL, margin);
		footerIndicator = createIndicator(context, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, margin);
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	private ProgressBar createIndicator(Context context, int gravity, int margin) {
		ProgressBar indicator = new ProgressBar(context);
		indicator.setIndeterminate(true);
		indicator.setVisibility(INVISIBLE);
		LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, gravity);
		params.topMargin = margin;
		params.bottomMargin = margin;
		addView(indicator, params);
		return indicator;
	}

	/** Makes the view to be pulled, from the attributes the XML element carries. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the view shows its very top, so a pull down may start. */
	protected abstract boolean isReadyForPullStart();

	/** Whether the view shows its very bottom, so a pull up may start. */
	protected abstract boolean isReadyForPullEnd();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
		onRefreshListener = listener;
	}

	/** Ends refreshing: the view goes back in place. */
	public final void onRefreshComplete() {
		refreshing = false;
		showPull(0f);
	}

	private void showPull(float offset) {
		refreshableView.setTranslationY(offset);
		float shown = Math.min(1f, Math.abs(offset) / threshold);
		headerIndicator.setVisibility(offset > 0f ? VISIBLE : INVISIBLE);
		headerIndicator.setAlpha(shown);
		footerIndicator.setVisibility(offset < 0f ? VISIBLE : INVISIBLE);
		footerIndicator.setAlpha(shown);
	}

	// The pull a move starts, if any: a vertical move past an end of the view the view is showing.
	private int pullStartedBy(MotionEvent event) {
		float dx = event.getX() - downX;
		float dy = event.getY() - downY;
		if (refreshing || Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
			return NONE;
		}
		if (dy > 0 && isReadyForPullStart()) {
			return PULL_DOWN;
		}
		if (dy < 0 && isReadyForPullEnd()) {
			return PULL_UP;
		}
		return NONE;
	}

	private void startPull(int direction) {
		pull = direction;
		if (getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			pull = NONE;
			return false;
		case MotionEvent.ACTION_MOVE:
			if (pull == NONE) {
				int direction = pullStartedBy(event);
				if (direction != NONE) {
					startPull(direction);
				}
			}
			return pull != NONE;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			pull = NONE;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (pull == NONE) {
				int direction = pullStartedBy(event);
				if (direction == NONE) {
					return true;
				}
				startPull(direction);
			}
			float offset = (event.getY() - downY) / FRICTION;
			showPull(pull == PULL_DOWN ? Math.max(0f, offset) : Math.min(0f, offset));
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (pull == NONE) {
				return true;
			}
			int direction = pull;
			pull = NONE;
			if (event.getActionMasked() == MotionEvent.ACTION_UP
					&& Math.abs(refreshableView.getTranslationY()) >= threshold) {
				refreshing = true;
				showPull(direction == PULL_DOWN ? threshold : -threshold);
				if (onRefreshListener != null) {
					if (direction == PULL_DOWN) {
						onRefreshListener.onPullDownToRefresh(this);
					} else {
						onRefreshListener.onPullUpToRefresh(this);
					}
				} else {
					onRefreshComplete();
				}
			} else {
				showPull(0f);
			}
			return true;
		default:
			return true;
		}
	}
}
