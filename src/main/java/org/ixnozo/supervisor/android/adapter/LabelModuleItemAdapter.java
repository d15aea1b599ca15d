/*
 * Shows the label items of one module as rows of a name and a choose icon, and the icon follows
 * each item's choose flag. The adapter only displays items; choosing is done by
 * LabelModuleAdapter's item click listener.
 */
package org.ixnozo.supervisor.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;

public class LabelModuleItemAdapter extends BaseAdapter {
	private Context context;
	private List<SlidingModuleItem> labelModuleItemList = new ArrayList<SlidingModuleItem>();
	public LabelModuleItemAdapter(Context context, List<SlidingModuleItem> labelModuleItemList) {
		this.context = context;
		this.labelModuleItemList = labelModuleItemList;
	}
	public void update(List<SlidingModuleItem> labelModuleItemList){
		this.labelModuleItemList = labelModuleItemList;
		notifyDataSetChanged();
	}
	@Override
	public int getCount() {
		return labelModuleItemList.size();
	}
	@Override
	public Object getItem(int position) {
		return labelModuleItemList.get(position);
	}
	@Override
	public long getItemId(int position) {
		return position;
	}
	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SlidingModuleItem labelModuleItem = labelModuleItemList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.label_item_list_item, null);
			holder.tvContent = (TextView) convertView.findViewById(R.id.tv_text);
			holder.line = (TextView) convertView.findViewById(R.id.line);
			holder.ivChooseIcon = (ImageView) convertView.findViewById(R.id.iv_chooseIcon);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvContent.setText(labelModuleItem.getName());
		if (labelModuleItem.isChoose()) {
			holder.ivChooseIcon.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the icon's space, so the row layout does not shift
			// when an item is chosen.
			holder.ivChooseIcon.setVisibility(View.INVISIBLE);
		}
		return convertView;
	}
	private static class ViewHolder {
		TextView tvContent;
		TextView line;
		ImageView ivChooseIcon;
	}
}
