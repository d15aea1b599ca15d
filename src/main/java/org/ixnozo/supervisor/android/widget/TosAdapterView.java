/*
 * Base for view groups that keep one selected adapter item. Subclasses provide the adapter binding
 * and the selected position, then call the two fire methods, which pass each event on to the one
 * registered listener.
 */
package org.ixnozo.supervisor.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * 由适配器提供子视图、带选中项的视图组，选中项停稳后通知OnItemSelectedListener
 */
public abstract class TosAdapterView<T extends Adapter> extends ViewGroup {

	/**
	 * Holds a single listener. Setting another one replaces it, and setting null silences both
	 * fire methods.
	 */
	private OnItemSelectedListener mOnItemSelectedListener;

	public TosAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract void setAdapter(T adapter);

	/**
	 * @return 选中项在适配器中的位置，没有数据时为-1
	 */
	public abstract int getSelectedItemPosition();

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		mOnItemSelectedListener = listener;
	}

	/**
	 * 通知选中了某一项
	 */
	protected void fireOnSelected(View view, int position, long id) {
		// With no listener set, the event is dropped, so subclasses can fire without checking
		// first.
		if (mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onItemSelected(this, view, position, id);
		}
	}

	/**
	 * 通知没有选中项（没有数据）
	 */
	protected void fireOnNothingSelected() {
		if (mOnItemSelectedListener != null) {
			mOnItemSelectedListener.onNothingSelected(this);
		}
	}

	/**
	 * 选中项的回调，view为选中项的子视图，position为它在适配器中的位置
	 */
	public interface OnItemSelectedListener {
		/**
		 * parent is the view that fired, and id is whatever the subclass passes, such as the
		 * adapter's item id.
		 */
		void onItemSelected(TosAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(TosAdapterView<?> parent);
	}
}
