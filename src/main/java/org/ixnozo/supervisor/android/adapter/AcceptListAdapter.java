/*
 * Shows a list of Accepts entries as rows with a choose icon and a name, and lets the user tap
 * rows to toggle them in the id, real-name and HX-name lists, which the caller passes in and keeps
 * sharing. In mode 2 the given id list becomes selectedAcceptHXId: those rows are drawn gray and
 * checked, and taps on them are ignored. Each toggle redraws the list and reports all four lists
 * in an Intent through the callback, so setCallSelectedAcceptBack must be called before the first
 * tap. updateAcceptList replaces all state and reapplies the mode-2 split, while notifyAcceptList
 * swaps only the items and toggled ids.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Accepts;
import org.ixnozo.supervisor.android.utils.CallBack;

public class AcceptListAdapter extends BaseAdapter {
	private List<Accepts> acceptList;
	private Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Holds ids the user toggled; it is the caller's list object, so the add and remove calls in
	 * onClick change the caller's list directly.
	 */
	private ArrayList<String> selectedAcceptId;
	/**
	 * Holds locked ids, shown checked on a gray background; it stays empty unless mode 2 fills it.
	 */
	private ArrayList<String> selectedAcceptHXId = new ArrayList<String>();
	private ArrayList<String> selectAcceptName;
	private ArrayList<String> selectAcceptHXName;
	/**
	 * Only the value 2 is tested, in the constructor and in updateAcceptList.
	 */
	private int msgOrDiscuss = 0;
	private CallBack<String, Intent> callSelectedAcceptBack;

	public AcceptListAdapter(Context context, List<Accepts> acceptList, ArrayList<String> selectedAcceptId, ArrayList<String> selectAcceptName,
			ArrayList<String> selectAcceptHXName, int msgOrDiscuss) {
		super();
		this.context = context;
		this.acceptList = acceptList;
		this.selectedAcceptId = selectedAcceptId;
		this.selectAcceptName = selectAcceptName;
		this.selectAcceptHXName = selectAcceptHXName;
		this.msgOrDiscuss = msgOrDiscuss;
		// in mode 2 the passed ids are already group members and cannot be toggled
		if(msgOrDiscuss == 2) {
			// The caller's list becomes the locked set, and a fresh empty list takes new toggles,
			// so locked ids never appear in the "id" extra. Clearing the caller's HX-name list
			// means only newly toggled names get reported.
			selectedAcceptHXId = selectedAcceptId;
			this.selectedAcceptId = new ArrayList<String>();
			this.selectAcceptHXName.clear();
		}
		layoutInflater = LayoutInflater.from(context);
	}

	public void updateAcceptList(List<Accepts> acceptList, ArrayList<String> selectedAcceptId, ArrayList<String> selectAcceptName,
			ArrayList<String> selectAcceptHXName, int msgOrDiscuss) {
		this.acceptList = acceptList;
		this.selectedAcceptId = selectedAcceptId;
		this.selectAcceptName = selectAcceptName;
		this.selectAcceptHXName = selectAcceptHXName;
		this.msgOrDiscuss = msgOrDiscuss;
		if(msgOrDiscuss == 2) {
			selectedAcceptHXId = selectedAcceptId;
			this.selectedAcceptId = new ArrayList<String>();
			this.selectAcceptHXName.clear();
		}
		notifyDataSetChanged();
	}

	/**
	 * The name lists and the locked set stay as they were, so they match only if the new ids agree
	 * with them.
	 */
	public void notifyAcceptList(List<Accepts> acceptList, ArrayList<String> selectedAcceptId) {
		this.acceptList = acceptList;
		this.selectedAcceptId = selectedAcceptId;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return acceptList.size();
	}

	@Override
	public Object getItem(int position) {
		return acceptList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Accepts accept = acceptList.get(position);
		ViewHolder viewHolder;
		if(convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.accept_list_item, null);
			viewHolder.llAcceptItem = (LinearLayout) convertView.findViewById(R.id.ll_acceptItem);
			viewHolder.ivChoose = (ImageView) convertView.findViewById(R.id.iv_choose);
			viewHolder.tvAddresseeName = (TextView) convertView.findViewById(R.id.tv_addresseeName);
			viewHolder.tvDistrict = (TextView) convertView.findViewById(R.id.tv_district);
			viewHolder.tvDutySchoolName = (TextView) convertView.findViewById(R.id.tv_dutySchoolName);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
			// Resets the recycled icon; the line after the if-else sets it again from the current
			// selection.
			viewHolder.ivChoose.setImageResource(R.mipmap.btn_choose_default);
		}

		viewHolder.llAcceptItem.setBackgroundColor(selectedAcceptHXId.contains(accept.getId()) ? context.getResources().getColor(R.color.bg_gray) : Color.WHITE);
		viewHolder.ivChoose.setImageResource(selectedAcceptId.contains(accept.getId()) || selectedAcceptHXId.contains(accept.getId()) ? R.mipmap.btn_choose : R.mipmap.btn_choose_default);
		viewHolder.tvAddresseeName.setText(accept.getRealName());
		// A new listener is attached on every bind and captures this row's accept, so a recycled
		// row toggles its current item.
		viewHolder.llAcceptItem.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Names are removed by value, so if two selected rows share a real name,
				// deselecting either one removes the first equal string.
				if(!selectedAcceptHXId.contains(accept.getId())) {
					if(selectedAcceptId.contains(accept.getId())) {
						selectedAcceptId.remove(accept.getId());
						selectAcceptName.remove(accept.getRealName());
						selectAcceptHXName.remove(accept.getHXName());
					} else {
						selectedAcceptId.add(accept.getId());
						selectAcceptName.add(accept.getRealName());
						selectAcceptHXName.add(accept.getHXName());
					}
					updateSelectedNum();
				}
			}
		});

		return convertView;
	}

	/**
	 * Redraws so the icons follow the new selection, then sends the lists under "id", "real_name",
	 * "hx_name" and "HXid".
	 */
	private void updateSelectedNum() {
		notifyDataSetChanged();
		Intent intent = new Intent();
		intent.putStringArrayListExtra("id", selectedAcceptId);
		intent.putStringArrayListExtra("real_name", selectAcceptName);
		intent.putStringArrayListExtra("hx_name", selectAcceptHXName);
		intent.putStringArrayListExtra("HXid", selectedAcceptHXId);
		callSelectedAcceptBack.execute("selected", intent);
	}

	public void setCallSelectedAcceptBack(CallBack<String, Intent> callSelectedAcceptBack) {
		this.callSelectedAcceptBack = callSelectedAcceptBack;
	}

	/**
	 * Cached in the row's tag so recycled rows skip the findViewById lookups.
	 */
	private static class ViewHolder {
		LinearLayout llAcceptItem;
		ImageView ivChoose;
		TextView tvAddresseeName;
		TextView tvDistrict;
		TextView tvDutySchoolName;
	}
}
