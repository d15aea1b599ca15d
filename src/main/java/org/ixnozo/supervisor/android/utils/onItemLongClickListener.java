/*
 * Callback that receives the adapter position of a long-pressed list item.
 */
package org.ixnozo.supervisor.android.utils;

/**
 * 列表项长按监听，position为适配器中的位置
 */
public interface onItemLongClickListener {
	void onItemLongClick(int position);
}
