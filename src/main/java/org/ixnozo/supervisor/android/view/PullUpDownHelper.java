/*
 * Shared pull-to-refresh and load-more behavior for a ListView. It inflates the header and footer,
 * tracks how far each is pulled, and shows one of three states on each. The owning list forwards
 * every touch to onTouchEvent, which resizes the header or pads the footer during a drag; on
 * release it starts a refresh or load and springs them back with ValueAnimators. The refreshing
 * and loading flags stay set until the caller calls stopRefresh or stopLoadMore, which blocks
 * repeated callbacks in the meantime.
 */
package org.ixnozo.supervisor.android.view;

import android.animation.ValueAnimator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.DeviceUtils;

/**
 * 下拉刷新头部与上拉加载更多底部的共用逻辑，供PullUpDownListView和PullUpDownExpandedListView使用。
 * 头部在构造时作为唯一的header加入列表（占位置0），底部在第一次setAdapter时加入（排在调用者的footer之后）。
 */
class PullUpDownHelper {

	// 手指拉动距离与头部/底部拉开距离之比
	private static final float OFFSET_RATIO = 1.8f;
	// 回弹动画时长
	private static final int SCROLL_DURATION = 300;
	// 上拉超过该距离（dp）松开即加载更多
	private static final int PULL_LOAD_MORE_DELTA = 50;

	/**
	 * States shared by header and footer: NORMAL shows the pull hint, READY the release hint,
	 * LOADING a progress bar.
	 */
	private static final int STATE_NORMAL = 0;
	private static final int STATE_READY = 1;
	private static final int STATE_LOADING = 2;

	private ListView listView;
	private PullUpDownListView.IListViewListener listener;

	// 头部
	private View header;
	private View headerContainer;
	private View headerContent;
	private ImageView ivArrow;
	private ProgressBar pbHeader;
	private TextView tvHeaderHint;
	private TextView tvHeaderTime;
	/**
	 * Height held while refreshing, and the threshold past which a release refreshes.
	 */
	private int headerContentHeight;
	/**
	 * Current height of the header container; 0 when closed.
	 */
	private int headerHeight;
	private ValueAnimator headerAnimator;

	// 底部
	private View footer;
	private View footerContent;
	private ProgressBar pbFooter;
	private TextView tvFooterHint;
	/**
	 * Current extra bottom padding from an upward pull at the end of the list.
	 */
	private int footerPull;
	private int loadMoreDelta;
	private ValueAnimator footerAnimator;
	private boolean footerAdded;

	private boolean refreshEnable = true;
	private boolean loadEnable;
	private boolean refreshing;
	private boolean loading;
	/**
	 * -1 means no drag origin is known yet; the next event sets it.
	 */
	private float lastY = -1;

	PullUpDownHelper(ListView listView) {
		this.listView = listView;
		LayoutInflater inflater = LayoutInflater.from(listView.getContext());

		header = inflater.inflate(R.layout.pull_up_down_header, null);
		headerContainer = header.findViewById(R.id.ll_headerContainer);
		headerContent = header.findViewById(R.id.rl_headerContent);
		ivArrow = (ImageView) header.findViewById(R.id.iv_headerArrow);
		pbHeader = (ProgressBar) header.findViewById(R.id.pb_headerProgress);
		tvHeaderHint = (TextView) header.findViewById(R.id.tv_headerHint);
		tvHeaderTime = (TextView) header.findViewById(R.id.tv_headerTime);
		// Read from the layout params, so the layout must give this view a fixed height;
		// match_parent or wrap_content would read as a negative number.
		headerContentHeight = headerContent.getLayoutParams().height;
		// The header is not selectable and takes list position 0.
		listView.addHeaderView(header, null, false);
		listView.setHeaderDividersEnabled(false);

		footer = inflater.inflate(R.layout.pull_up_down_footer, null);
		footerContent = footer.findViewById(R.id.ll_footerContent);
		pbFooter = (ProgressBar) footer.findViewById(R.id.pb_footerProgress);
		tvFooterHint = (TextView) footer.findViewById(R.id.tv_footerHint);
		// The footer content stays hidden until setPullLoadEnable(true).
		footerContent.setVisibility(View.GONE);
		footerContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap loads more under the same guard as a pull, so it cannot start a second
				// load.
				startLoadMore();
			}
		});
		// 50 dp converted to pixels once.
		loadMoreDelta = DeviceUtils.dp2px(listView.getContext(), PULL_LOAD_MORE_DELTA);
	}

	void setListener(PullUpDownListView.IListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 加载更多的底部只加一次，且在调用者自己的footer之后
	 */
	void addFooterOnce() {
		// Footers keep the order they were added in, so adding here on the first setAdapter puts
		// this one after the caller's own footers; the flag stops a later setAdapter from adding
		// it twice.
		if (!footerAdded) {
			footerAdded = true;
			listView.addFooterView(footer, null, false);
		}
	}

	void setPullRefreshEnable(boolean enable) {
		refreshEnable = enable;
		// Only the content is hidden; the header view stays at list position 0.
		headerContent.setVisibility(enable ? View.VISIBLE : View.INVISIBLE);
	}

	void setPullLoadEnable(boolean enable) {
		loadEnable = enable;
		// Clears loading, so a load still pending when this is called no longer blocks new loads.
		loading = false;
		if (enable) {
			setFooterState(STATE_NORMAL);
			footerContent.setVisibility(View.VISIBLE);
		} else {
			footerContent.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示正在刷新的头部
	 */
	void showRefreshing() {
		refreshing = true;
		setHeaderState(STATE_LOADING);
		// Opens the header to its full content height. The listener is not called; startRefresh
		// adds that step.
		animateHeader(headerContentHeight);
	}

	void startRefresh() {
		showRefreshing();
		if (listener != null) {
			listener.onRefresh();
		}
	}

	void stopRefresh() {
		// Does nothing unless refreshing, so repeated calls are harmless.
		if (refreshing) {
			refreshing = false;
			setHeaderState(STATE_NORMAL);
			animateHeader(0);
		}
	}

	void startLoadMore() {
		// Refuses a second load while one is pending, whether it came from a tap or a pull.
		if (!loadEnable || loading) {
			return;
		}
		loading = true;
		setFooterState(STATE_LOADING);
		if (listener != null) {
			listener.onLoadMore();
		}
	}

	void stopLoadMore() {
		if (loading) {
			loading = false;
			setFooterState(STATE_NORMAL);
		}
	}

	void setRefreshTime(String time) {
		tvHeaderTime.setText(time);
	}

	/**
	 * 处理列表的触摸事件：列表在顶部时下拉拉开头部，在底部时上拉拉开底部，松开时按拉开的距离刷新或加载更多
	 */
	void onTouchEvent(MotionEvent ev) {
		if (lastY == -1) {
			// Sets the origin when no DOWN was seen, so the first MOVE measures from here and not
			// from -1.
			lastY = ev.getRawY();
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Raw screen coordinates, so a positive delta is downward finger movement regardless
			// of list scrolling.
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// The header branch runs at the top of the list, either when pulling down or when the
			// header is already open, so pushing up shrinks it again.
			if (refreshEnable && listView.getFirstVisiblePosition() == 0
					&& (headerHeight > 0 || deltaY > 0)) {
				cancel(headerAnimator);
				// Finger movement is divided by 1.8, so a 90 px drag adds 50 px; the int cast
				// drops the fraction on each event.
				setHeaderHeight(headerHeight + (int) (deltaY / OFFSET_RATIO));
				if (!refreshing) {
					// While refreshing, the header keeps its loading look.
					setHeaderState(headerHeight > headerContentHeight ? STATE_READY : STATE_NORMAL);
				}
				// Pins the list to the top so the drag opens the header instead of scrolling.
				listView.setSelection(0);
			} else if (loadEnable && !loading && isAtBottom() && (footerPull > 0 || deltaY < 0)) {
				// Footer branch: at the bottom, not loading, and pulling up or already pulled. The
				// sign is flipped so upward movement grows footerPull, and beyond loadMoreDelta
				// the hint switches to READY.
				cancel(footerAnimator);
				setFooterPull(footerPull - (int) (deltaY / OFFSET_RATIO));
				setFooterState(footerPull > loadMoreDelta ? STATE_READY : STATE_NORMAL);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			lastY = -1;
			// Only a real ACTION_UP, with the header pulled past its content height and no refresh
			// running, starts a refresh; CANCEL just springs the header back.
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && listView.getFirstVisiblePosition() == 0
					&& refreshEnable && !refreshing && headerHeight > headerContentHeight) {
				startRefresh();
			} else if (headerHeight > 0) {
				// Springs back to the content height while refreshing, otherwise closes fully.
				animateHeader(refreshing ? headerContentHeight : 0);
			}
			if (footerPull > 0) {
				// A release past 50 dp loads more. In every case the padding animates back to 0,
				// so only the footer's state text stays.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && footerPull > loadMoreDelta) {
					startLoadMore();
				} else if (!loading) {
					setFooterState(STATE_NORMAL);
				}
				animateFooter(0);
			}
			break;
		default:
			break;
		}
	}

	private boolean isAtBottom() {
		// getCount includes the header and the footer, so this is true once the last row, normally
		// the footer, is visible.
		return listView.getLastVisiblePosition() == listView.getCount() - 1;
	}

	private void setHeaderHeight(int height) {
		// Clamped at 0 so pushing up can never give a negative height.
		headerHeight = Math.max(height, 0);
		ViewGroup.LayoutParams lp = headerContainer.getLayoutParams();
		lp.height = headerHeight;
		headerContainer.setLayoutParams(lp);
	}

	private void setFooterPull(int pull) {
		footerPull = Math.max(pull, 0);
		// The pull is shown as bottom padding on the footer view.
		footer.setPadding(0, 0, 0, footerPull);
	}

	/**
	 * 头部高度变到目标值，列表已显示时带回弹动画
	 */
	private void animateHeader(int target) {
		cancel(headerAnimator);
		// When the list is not shown, or the height is already at the target, the height is set at
		// once with no animation.
		if (!listView.isShown() || headerHeight == target) {
			setHeaderHeight(target);
			return;
		}
		headerAnimator = ValueAnimator.ofInt(headerHeight, target);
		headerAnimator.setDuration(SCROLL_DURATION);
		headerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setHeaderHeight((Integer) animation.getAnimatedValue());
			}
		});
		headerAnimator.start();
	}

	private void animateFooter(int target) {
		cancel(footerAnimator);
		// Always animated, starting from the current pull.
		footerAnimator = ValueAnimator.ofInt(footerPull, target);
		footerAnimator.setDuration(SCROLL_DURATION);
		footerAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				setFooterPull((Integer) animation.getAnimatedValue());
			}
		});
		footerAnimator.start();
	}

	private void cancel(ValueAnimator animator) {
		// Stops a running animation from overwriting sizes that a new drag sets.
		if (animator != null) {
			animator.cancel();
		}
	}

	private void setHeaderState(int state) {
		if (state == STATE_LOADING) {
			ivArrow.setVisibility(View.INVISIBLE);
			pbHeader.setVisibility(View.VISIBLE);
			tvHeaderHint.setText(R.string.xlistview_header_hint_loading);
		} else {
			ivArrow.setVisibility(View.VISIBLE);
			pbHeader.setVisibility(View.INVISIBLE);
			// 松开即可刷新时箭头朝上
			ivArrow.animate().rotation(state == STATE_READY ? 180 : 0).setDuration(180);
			tvHeaderHint.setText(state == STATE_READY ? R.string.xlistview_header_hint_ready
					: R.string.xlistview_header_hint_normal);
		}
	}

	private void setFooterState(int state) {
		pbFooter.setVisibility(state == STATE_LOADING ? View.VISIBLE : View.GONE);
		if (state == STATE_LOADING) {
			tvFooterHint.setText(R.string.xlistview_header_hint_loading);
		} else if (state == STATE_READY) {
			tvFooterHint.setText(R.string.xlistview_footer_hint_ready);
		} else {
			tvFooterHint.setText(R.string.xlistview_footer_hint_normal);
		}
	}
}
