/*
 * Lists labels with a check mark and lets the user toggle them. Each tap flips the label's own
 * ifChoose flag, adds the label to or removes it from chooseLabels, and passes that list with the
 * key choose to the callback. That callback is set by setCallChooseLabelBack and must be set
 * before the first tap. getView draws the check mark from the label's flag, so redraws keep the
 * state.
 */
package org.ixnozo.supervisor.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Label;
import org.ixnozo.supervisor.android.utils.CallBack;

public class LabelAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Context context;
	private List<Label> labels;
	private CallBack<String, List<Label>> chooseCallBack;
	/**
	 * Holds only labels toggled on by taps in this adapter; update does not clear it, and a label
	 * that arrives already marked chosen is not in it until it is tapped off and on again.
	 */
	private List<Label> chooseLabels = new ArrayList<Label>();
	public LabelAdapter(Context context, List<Label> labels) {
		this.context = context;
		this.labels = labels;
		layoutInflater = LayoutInflater.from(context);
	}
	public void update(List<Label> labels){
		this.labels = labels;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return labels.size();
	}
	@Override
	public Object getItem(int position) {
		return labels.get(position);
	}
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Label label = labels.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.choose_tab_item, null);
			holder.ivChoose = (ImageView) convertView.findViewById(R.id.iv_choose);
			holder.tvTabName = (TextView) convertView.findViewById(R.id.tv_tabName);
			holder.rlLayout = (RelativeLayout) convertView.findViewById(R.id.rl_layout);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.ivChoose.setVisibility(View.GONE);
		}
		holder.tvTabName.setText(label.getName());
		if (label.isIfChoose()) {
			holder.ivChoose.setVisibility(View.VISIBLE);
		} else {
			holder.ivChoose.setVisibility(View.GONE);
		}
		// The listener is set on every bind, so it always acts on the label and holder of the
		// current position and not on a recycled view's earlier row.
		holder.rlLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!label.isIfChoose()) {
					holder.ivChoose.setVisibility(View.VISIBLE);
					label.setIfChoose(true);
					chooseLabels.add(label);
				} else {
					holder.ivChoose.setVisibility(View.GONE);
					label.setIfChoose(false);
					// Removal uses Label's equals, and removing a label that is not in the list
					// leaves the list unchanged.
					chooseLabels.remove(label);
				}
				// The same list instance is passed each time, so the receiver sees later toggles
				// through it.
				chooseCallBack.execute("choose", chooseLabels);
			}
		});
		return convertView;
	}
	private static class ViewHolder {
		ImageView ivChoose;
		RelativeLayout rlLayout;
		TextView tvTabName;
	}
	public void setCallChooseLabelBack(CallBack<String, List<Label>> chooseCallBack) {
		this.chooseCallBack = chooseCallBack;
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
}
