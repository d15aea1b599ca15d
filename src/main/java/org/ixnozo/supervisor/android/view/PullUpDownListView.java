/*
 * Plain list with pull-to-refresh and load-more. It delegates to PullUpDownHelper just as the
 * expandable variant does: the header is added in the constructor, the footer on the first
 * setAdapter, and every touch is seen by the helper before ListView.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * 支持下拉刷新和上拉加载更多的列表。
 * 下拉刷新的头部占列表的第0个位置，所以点击事件里的position要减1才是数据的下标。
 */
public class PullUpDownListView extends ListView {

	private PullUpDownHelper helper;

	public PullUpDownListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		helper = new PullUpDownHelper(this);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// 加载更多的底部在调用者自己的footer之后加入，只加一次
		helper.addFooterOnce();
		super.setAdapter(adapter);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		helper.onTouchEvent(ev);
		// The helper only observes; ListView still handles the event and decides the return value.
		return super.onTouchEvent(ev);
	}

	/**
	 * 设置刷新和加载更多的监听
	 */
	public void setListViewListener(IListViewListener listViewListener) {
		helper.setListener(listViewListener);
	}

	/**
	 * 是否允许下拉刷新
	 */
	public void setPullRefreshEnable(boolean enable) {
		helper.setPullRefreshEnable(enable);
	}

	/**
	 * 是否显示加载更多（点击底部或在底部上拉即加载更多）
	 */
	public void setPullLoadEnable(boolean enable) {
		helper.setPullLoadEnable(enable);
	}

	/**
	 * 显示正在刷新的头部并回调onRefresh
	 */
	public void startPullRefresh() {
		// Unlike firstFresh, this also calls the listener's onRefresh.
		helper.startRefresh();
	}

	/**
	 * 首次进入时只显示正在刷新的头部，数据由调用者自己加载
	 */
	public void firstFresh() {
		helper.showRefreshing();
	}

	/**
	 * 停止刷新，收起头部
	 */
	public void stopRefresh() {
		helper.stopRefresh();
	}

	/**
	 * 停止加载更多，底部恢复原状
	 */
	public void stopLoadMore() {
		helper.stopLoadMore();
	}

	/**
	 * 设置头部上的最近刷新时间
	 */
	public void setRefreshTime(String time) {
		helper.setRefreshTime(time);
	}

	/**
	 * 刷新和加载更多的回调
	 */
	public interface IListViewListener {
		/**
		 * Called once per refresh; stopRefresh must follow, or later pulls will not refresh again.
		 */
		void onRefresh();

		/**
		 * Called once per load; stopLoadMore must follow, or later pulls and taps are ignored.
		 */
		void onLoadMore();
	}
}
