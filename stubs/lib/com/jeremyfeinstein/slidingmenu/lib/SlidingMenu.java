/*
 * Stand-in for the sliding menu UI library: a menu that lies behind the activity's content and is uncovered by
 * sliding the content aside. attachToActivity(activity, SLIDING_CONTENT) moves the activity's content view into
 * this view; setMenu inflates the menu layout behind it (on the left, or on the right with setMode(RIGHT)).
 * The menu is as wide as the screen less the behind offset; the content slides by dragging (from the menu's edge,
 * or anywhere with TOUCHMODE_FULLSCREEN), by toggle() and showContent(), and a tap on the content left in view
 * closes the menu. The uncovered menu is darkened by the fade degree until fully open, and the shadow drawable is
 * drawn along the content's edge.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends ViewGroup {

	private static final int LEFT = 0;
	public static final int RIGHT = 1;

	public static final int SLIDING_CONTENT = 1;

	private static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int MARGIN_DP = 48;
	private static final int DEFAULT_SHADOW_WIDTH_DP = 8;
	private static final int ANIMATION_MS = 250;

	private final FrameLayout behind;
	private final FrameLayout above;
	private final Paint fadePaint = new Paint();
	private final int touchSlop;
	private final float density;

	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private float fadeDegree;
	private Drawable shadow;
	private int shadowWidth;

	// How far the menu is open: 0 closed, 1 open.
	private float openFraction;
	// Where the menu is going: open or closed.
	private boolean menuShowing;
	private ValueAnimator animator;

	private float downX;
	private float downY;
	private float lastX;
	private float lastDx;
	private boolean dragging;

	public SlidingMenu(Context context) {
		super(context);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind);
		addView(above);
		behind.setVisibility(INVISIBLE);
		fadePaint.setColor(Color.BLACK);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		density = context.getResources().getDisplayMetrics().density;
	}

	public void setTouchModeAbove(int touchMode) {
		this.touchModeAbove = touchMode;
	}

	public void setShadowDrawable(int resId) {
		shadow = getResources().getDrawable(resId);
		shadowWidth = shadow.getIntrinsicWidth() > 0 ? shadow.getIntrinsicWidth()
				: Math.round(DEFAULT_SHADOW_WIDTH_DP * density);
		invalidate();
	}

	/** The width of content left in view when the menu is open. */
	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		requestLayout();
	}

	public void setFadeDegree(float fadeDegree) {
		this.fadeDegree = fadeDegree;
		invalidate();
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	/** Moves the activity's content view into this view, which takes its place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		if (slideStyle != SLIDING_CONTENT) {
			throw new IllegalArgumentException("slideStyle must be SLIDING_CONTENT");
		}
		if (getParent() != null) {
			throw new IllegalStateException("the sliding menu is already attached");
		}
		ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
		while (content.getChildCount() > 0) {
			View child = content.getChildAt(0);
			content.removeViewAt(0);
			above.addView(child, child.getLayoutParams());
		}
		content.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/** Inflates the menu layout behind the content, replacing any earlier menu. */
	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	public void toggle() {
		slideTo(!menuShowing);
	}

	public void showContent() {
		slideTo(false);
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	private int menuWidth() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void slideTo(boolean show) {
		menuShowing = show;
		if (animator != null) {
			animator.cancel();
		}
		float target = show ? 1f : 0f;
		if (menuWidth() == 0) {
			setOpenFraction(target);
			return;
		}
		animator = ValueAnimator.ofFloat(openFraction, target);
		animator.setDuration((long) (ANIMATION_MS * Math.abs(target - openFraction)));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setOpenFraction((Float) animation.getAnimatedValue());
			}
		});
		animator.start();
	}

	private void setOpenFraction(float fraction) {
		openFraction = Math.max(0f, Math.min(1f, fraction));
		float offset = openFraction * menuWidth();
		above.setTranslationX(mode == RIGHT ? -offset : offset);
		behind.setVisibility(openFraction > 0f ? VISIBLE : INVISIBLE);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int menuWidth = Math.max(0, width - behindOffset);
		above.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		behind.measure(MeasureSpec.makeMeasureSpec(menuWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		above.layout(0, 0, width, height);
		int menuLeft = mode == RIGHT ? width - behind.getMeasuredWidth() : 0;
		behind.layout(menuLeft, 0, menuLeft + behind.getMeasuredWidth(), height);
		setOpenFraction(openFraction);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (openFraction <= 0f) {
			return;
		}
		int width = getWidth();
		int height = getHeight();
		int edge = Math.round(mode == RIGHT ? width - openFraction * menuWidth() : openFraction * menuWidth());
		if (fadeDegree > 0f && openFraction < 1f) {
			fadePaint.setAlpha((int) (255 * fadeDegree * (1f - openFraction)));
			if (mode == RIGHT) {
				canvas.drawRect(edge, 0, width, height, fadePaint);
			} else {
				canvas.drawRect(0, 0, edge, height, fadePaint);
			}
		}
		if (shadow != null) {
			if (mode == RIGHT) {
				shadow.setBounds(edge, 0, edge + shadowWidth, height);
			} else {
				shadow.setBounds(edge - shadowWidth, 0, edge, height);
			}
			shadow.draw(canvas);
		}
	}

	// Whether x lies on the part of the content left in view beside the open menu.
	private boolean isOnContent(float x) {
		int edge = Math.round(mode == RIGHT ? getWidth() - openFraction * menuWidth() : openFraction * menuWidth());
		return mode == RIGHT ? x < edge : x > edge;
	}

	// Whether a drag that went down at x may open the closed menu.
	private boolean mayOpenFrom(float x) {
		if (touchModeAbove == TOUCHMODE_FULLSCREEN) {
			return true;
		}
		if (touchModeAbove != TOUCHMODE_MARGIN) {
			return false;
		}
		float margin = MARGIN_DP * density;
		return mode == RIGHT ? x >= getWidth() - margin : x <= margin;
	}

	// Whether the move so far is a horizontal drag that slides the menu.
	private boolean startsDrag(MotionEvent event) {
		float dx = event.getX() - downX;
		float dy = event.getY() - downY;
		if (Math.abs(dx) <= touchSlop || Math.abs(dx) <= Math.abs(dy)) {
			return false;
		}
		if (menuShowing) {
			return isOnContent(downX);
		}
		boolean opening = mode == RIGHT ? dx < 0 : dx > 0;
		return opening && mayOpenFrom(downX);
	}

	private void startDrag(MotionEvent event) {
		dragging = true;
		lastX = event.getX();
		lastDx = 0;
		if (animator != null) {
			animator.cancel();
		}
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
			dragging = false;
			// While the menu is open the content left in view takes no touches: a tap on it closes the menu.
			return menuShowing && isOnContent(downX);
		case MotionEvent.ACTION_MOVE:
			if (!dragging && startsDrag(event)) {
				startDrag(event);
			}
			return dragging;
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
			dragging = false;
			return menuShowing ? isOnContent(downX) : mayOpenFrom(downX);
		case MotionEvent.ACTION_MOVE:
			if (!dragging) {
				if (startsDrag(event)) {
					startDrag(event);
				}
				return true;
			}
			float dx = event.getX() - lastX;
			lastX = event.getX();
			if (dx != 0) {
				lastDx = dx;
			}
			int menuWidth = menuWidth();
			if (menuWidth > 0) {
				setOpenFraction(openFraction + (mode == RIGHT ? -dx : dx) / menuWidth);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (dragging) {
				dragging = false;
				// The menu goes the way it was last dragged.
				boolean open = lastDx == 0 ? openFraction > 0.5f : (mode == RIGHT ? lastDx < 0 : lastDx > 0);
				slideTo(open);
			} else if (menuShowing && event.getActionMasked() == MotionEvent.ACTION_UP && isOnContent(event.getX())) {
				showContent();
			}
			return true;
		default:
			return true;
		}
	}
}
