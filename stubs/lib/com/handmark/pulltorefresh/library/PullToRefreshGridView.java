/*
 * Stand-in for the pull-to-refresh UI library: a GridView that can be pulled past its top or bottom to refresh.
 * The XML element's attributes (columns, spacing, padding...) are the grid's.
 */
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.GridView;
import android.widget.ListAdapter;

public class PullToRefreshGridView extends PullToRefreshBase<GridView> {

	public PullToRefreshGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected GridView createRefreshableView(Context context, AttributeSet attrs) {
		GridView grid = new GridView(context, attrs);
		// The id is this view's, not the grid's.
		grid.setId(View.NO_ID);
		return grid;
	}

	public void setAdapter(ListAdapter adapter) {
		getRefreshableView().setAdapter(adapter);
	}

	@Override
	protected boolean isReadyForPullStart() {
		GridView grid = getRefreshableView();
		Adapter adapter = grid.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (grid.getFirstVisiblePosition() > 0) {
			return false;
		}
		View first = grid.getChildAt(0);
		return first != null && first.getTop() >= grid.getPaddingTop();
	}

	@Override
	protected boolean isReadyForPullEnd() {
		GridView grid = getRefreshableView();
		Adapter adapter = grid.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		if (grid.getLastVisiblePosition() < adapter.getCount() - 1) {
			return false;
		}
		View last = grid.getChildAt(grid.getChildCount() - 1);
		return last != null && last.getBottom() <= grid.getHeight() - grid.getPaddingBottom();
	}
}
