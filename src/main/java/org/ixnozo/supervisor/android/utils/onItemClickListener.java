/*
 * Callback that receives the adapter position of a tapped list item.
 */
package org.ixnozo.supervisor.android.utils;

/**
 * 列表项点击监听，position为适配器中的位置
 */
public interface onItemClickListener {
	void onItemClick(int position);
}
