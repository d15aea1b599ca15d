/*
 * Renders the items of one report module as rows showing each item's title, reusing rows through a
 * ViewHolder stored in the view tag. ReportModuleAdapter creates one instance for each module row,
 * and update replaces the list and redraws the rows.
 */
package org.ixnozo.supervisor.android.adapter;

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
import org.ixnozo.supervisor.android.model.ReportModuleItem;

public class ReportModuleItemAdapter extends BaseAdapter{
	private Context context;
	private List<ReportModuleItem> labelModuleItemList = new ArrayList<ReportModuleItem>();
	

	public ReportModuleItemAdapter(Context context,List<ReportModuleItem> labelModuleItemList){
		this.context = context;
		// The list passed in replaces the empty default and is kept by reference, not copied.
		this.labelModuleItemList = labelModuleItemList;
	}
	
	public void update(List<ReportModuleItem> labelModuleItemList){
		this.labelModuleItemList = labelModuleItemList;
		this.notifyDataSetChanged();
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
		// Position doubles as the id, so an item's id changes if the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView= LayoutInflater.from(context).inflate(R.layout.report_item_list_item, null);
			holder.tvContent = (TextView)convertView.findViewById(R.id.tv_text);
			holder.ivChooseIcon = (ImageView)convertView.findViewById(R.id.iv_chooseIcon);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		ReportModuleItem labelModuleItem = labelModuleItemList.get(position);
		
		// Only the item's title is bound on each call.
		holder.tvContent.setText(labelModuleItem.getTitle());
		
		return convertView;
	}
	
	private static class ViewHolder{
		TextView tvContent;
		ImageView ivChooseIcon;
	}
	

}
