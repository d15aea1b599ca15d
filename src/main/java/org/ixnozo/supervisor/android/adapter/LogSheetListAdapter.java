/*
 * Feeds a grid of log sheet records, drawing each cell from log_sheet_list_item. When
 * ConstantUtils.isAdmin is false, position 0 is an extra add cell and each later position maps to
 * list index position - 1. For admins, positions map one to one, so getCount, getItem and getView
 * must all apply the same offset. The type given at construction picks one of four colour, icon
 * and label sets, used for both the add cell and the record cells. Clicks and long clicks on a
 * cell's fl_layout are passed by raw position to the listeners set through the two setters.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DateTimeUtils;
import org.ixnozo.supervisor.android.utils.onItemClickListener;
import org.ixnozo.supervisor.android.utils.onItemLongClickListener;

/**
 * @类名: LogSheetListAdapter
 * @描述: 日志报告信息GridView适配器
 */
public class LogSheetListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * The empty initial list is always overwritten by the constructor, and update later swaps the
	 * whole reference.
	 */
	private List<Record> logSheetList = new ArrayList<Record>();
	/**
	 * Selects the style set; any value other than RECORD, SUGGESTION or EVENT falls through to the
	 * report style in both branches of getView.
	 */
	private int type = ConstantUtils.RECORD;
	/**
	 * Optional; the click handlers in getView check for null, so clicks made before a listener is
	 * set are ignored.
	 */
	private onItemClickListener mItemClickListener;
	private onItemLongClickListener mItemLongClickListener;

	public LogSheetListAdapter(Context context, List<Record> logSheetList, int type) {
		this.context = context;
		this.logSheetList = logSheetList;
		this.type = type;
	}

	/**
	 * 刷新数据
	 * 
	 * @param logSheetList
	 */
	public void update(List<Record> logSheetList) {
		// Replaces the reference rather than editing items; notifyDataSetChanged then makes the
		// grid query getCount again and rebind the visible cells.
		this.logSheetList = logSheetList;
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Non-admins get one extra cell for adding, so an empty list still yields one cell, and 3
		// records give 4 cells; admins get exactly the list size.
		return ConstantUtils.isAdmin ? logSheetList.size() : logSheetList.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		// Mapped as in getView: the non-admin add cell holds no record.
		if (position == 0 && !ConstantUtils.isAdmin) {
			return null;
		}
		// Example: for a non-admin, position 1 reads record 0; for an admin, position 1 reads
		// record 1.
		return logSheetList.get(ConstantUtils.isAdmin ? position : position - 1);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Views are inflated and looked up only for a new cell; a recycled cell reuses the holder
		// stored as its tag.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.log_sheet_list_item, null);
			holder.llAddLayout = (LinearLayout) convertView.findViewById(R.id.ll_addLayout);
			holder.llBg = (LinearLayout) convertView.findViewById(R.id.ll_bg);
			holder.flSheetLayout = (FrameLayout) convertView.findViewById(R.id.fl_sheetLayout);
			holder.flLayout = (FrameLayout) convertView.findViewById(R.id.fl_layout);
			holder.ivAdd = (ImageView) convertView.findViewById(R.id.iv_add);
			holder.ivType = (ImageView) convertView.findViewById(R.id.iv_type);
			holder.ivNotCommit = (ImageView) convertView.findViewById(R.id.iv_notCommit);
			holder.tvAdd = (TextView) convertView.findViewById(R.id.tv_add);
			holder.tvAddType = (TextView) convertView.findViewById(R.id.tv_addType);
			holder.tvLabel1 = (TextView) convertView.findViewById(R.id.tv_label1);
			holder.tvLabel2 = (TextView) convertView.findViewById(R.id.tv_label2);
			holder.tvType = (TextView) convertView.findViewById(R.id.tv_type);
			holder.tvTime = (TextView) convertView.findViewById(R.id.tv_time);
			convertView.setTag(holder);
		} else {
			// A recycled cell may have been the add cell or may still show another record's
			// labels. The add views are hidden and both label texts cleared before rebinding, so a
			// record with fewer than two labels shows none of the old ones.
			holder = (ViewHolder) convertView.getTag();

			// 隐藏添加布局
			holder.llAddLayout.setVisibility(View.GONE);
			holder.ivAdd.setVisibility(View.GONE);
			holder.tvAddType.setVisibility(View.GONE);
			holder.tvAdd.setVisibility(View.GONE);
			holder.tvLabel1.setText("");
			holder.tvLabel2.setText("");
		}

		// 显示添加布局
		if (position == 0 && !ConstantUtils.isAdmin) {
			holder.llAddLayout.setVisibility(View.VISIBLE);
			holder.ivAdd.setVisibility(View.VISIBLE);
			holder.tvAddType.setVisibility(View.VISIBLE);
			holder.tvAdd.setVisibility(View.VISIBLE);
			holder.flSheetLayout.setVisibility(View.GONE);

			if (this.type == ConstantUtils.RECORD) {
				holder.tvAddType.setText(context.getResources().getString(R.string.record));
				holder.tvAdd.setTextColor(context.getResources().getColor(R.color.light_blue));
				holder.ivAdd.setImageResource(R.mipmap.add_record);
			} else if (this.type == ConstantUtils.SUGGESTION) {
				holder.tvAddType.setText(context.getResources().getString(R.string.suggestion));
				holder.tvAdd.setTextColor(context.getResources().getColor(R.color.light_green));
				holder.ivAdd.setImageResource(R.mipmap.add_suggestion);
			} else if (this.type == ConstantUtils.EVENT) {
				holder.tvAddType.setText(context.getResources().getString(R.string.event));
				holder.tvAdd.setTextColor(context.getResources().getColor(R.color.red_almost));
				holder.ivAdd.setImageResource(R.mipmap.add_event);
			} else {
				holder.tvAddType.setText(context.getResources().getString(R.string.report2));
				holder.tvAdd.setTextColor(context.getResources().getColor(R.color.text_color_blue));
				holder.ivAdd.setImageResource(R.mipmap.add_report);
			}
		} else {
			// Record cell: the sheet block is shown again because a recycled add cell had hidden
			// it.
			holder.llAddLayout.setVisibility(View.GONE);
			holder.flSheetLayout.setVisibility(View.VISIBLE);

			if (this.type == ConstantUtils.RECORD) {
				holder.llBg.setBackgroundColor(context.getResources().getColor(R.color.light_blue));
				holder.ivType.setImageResource(R.mipmap.icon_record_new);
				holder.tvType.setText(context.getResources().getString(R.string.record));
			} else if (this.type == ConstantUtils.SUGGESTION) {
				holder.llBg.setBackgroundColor(context.getResources().getColor(R.color.light_green));
				holder.ivType.setImageResource(R.mipmap.icon_suggestion_new);
				holder.tvType.setText(context.getResources().getString(R.string.suggestion));
			} else if (this.type == ConstantUtils.EVENT) {
				holder.llBg.setBackgroundColor(context.getResources().getColor(R.color.red_almost));
				holder.ivType.setImageResource(R.mipmap.icon_event_new);
				holder.tvType.setText(context.getResources().getString(R.string.event));
				holder.ivNotCommit.setImageResource(R.mipmap.not_commit);
			} else {
				holder.llBg.setBackgroundColor(context.getResources().getColor(R.color.text_color_blue));
				holder.ivType.setImageResource(R.mipmap.icon_report_new);
				holder.tvType.setText(context.getResources().getString(R.string.report2));
			}

			// Same offset as getItem: for non-admins, position 0 is the add cell, so records start
			// at position 1.
			Record myRecord = this.logSheetList.get(ConstantUtils.isAdmin ? position : position - 1);

			// 是否提交了该记录
			if (myRecord.getStatus() == 0) {
				holder.ivNotCommit.setVisibility(View.VISIBLE);
			} else {
				holder.ivNotCommit.setVisibility(View.GONE);
			}

			List<SlidingModuleItem> labelInfo = myRecord.getLabelInfo();
			// A null or empty label list leaves both label views blank, since they were cleared on
			// reuse. One label fills the first view, and two or more fill both, ignoring the rest;
			// each name is prefixed with ". ".
			if (labelInfo != null) {
				switch (labelInfo.size()) {
				case 1:
					holder.tvLabel1.setText(String.format(". %s", labelInfo.get(0).getName()));
					break;
				case 0:
					break;
				default:
					holder.tvLabel1.setText(String.format(". %s", labelInfo.get(0).getName()));
					holder.tvLabel2.setText(String.format(". %s", labelInfo.get(1).getName()));
					break;
				}
			}

			// The last-modified value is turned into display text by
			// DateTimeUtils.getDateToString.
			holder.tvTime.setText(DateTimeUtils.getDateToString(myRecord.getLastModifyTime()));
		}

		// Listeners are set again on every bind so a recycled cell reports its current position.
		// That position is the raw grid position, which includes the add cell for non-admins, so
		// the receiver must apply the same offset.
		holder.flLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(position);
				}
			}
		});

		holder.flLayout.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (mItemLongClickListener != null) {
					mItemLongClickListener.onItemLongClick(position);
				}
				// Returns true even when no listener is set, so the long press is always consumed
				// and no ordinary click follows it.
				return true;
			}
		});

		return convertView;
	}

	/**
	 * 设置单击
	 * 
	 * @param mItemClickListener
	 */
	public void setOnItemClickListener(onItemClickListener mItemClickListener) {
		this.mItemClickListener = mItemClickListener;
	}

	/**
	 * 设置长按事件
	 * 
	 * @param mItemLongClickListener
	 */
	public void setOnItemLongClickListener(onItemLongClickListener mItemLongClickListener) {
		this.mItemLongClickListener = mItemLongClickListener;
	}

	/**
	 * 
	 * @类名: ViewHolder
	 * @描述: Gridview Item View
	 */
	private static class ViewHolder {
		/**
		 * Holds the view lookups for one cell; it is created once per inflated view and kept as
		 * that view's tag.
		 */
		LinearLayout llAddLayout, llBg;
		ImageView ivAdd, ivType, ivNotCommit;
		FrameLayout flSheetLayout, flLayout;
		TextView tvAdd, tvAddType, tvLabel1, tvLabel2, tvType, tvTime;
	}
}
