/*
 * Draws the option rows of one filter group, using the sliding_item_list_item layout. It has no
 * selection logic of its own: the isChoose flags on the SlidingModuleItem objects are changed
 * elsewhere, such as in SlidingModuleAdapter's click listener, and are only read and drawn here.
 * update replaces the list reference and redraws.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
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
import org.ixnozo.supervisor.android.model.SlidingModuleItem;

public class SlidingModuleItemAdapter extends BaseAdapter {

	private Context context;
	private List<SlidingModuleItem> slidingModuleItemList = new ArrayList<SlidingModuleItem>();
	public SlidingModuleItemAdapter(Context context, List<SlidingModuleItem> slidingModuleItemList){
		this.context = context;
		this.slidingModuleItemList = slidingModuleItemList;
	}
	
	public void update(List<SlidingModuleItem> slidingModuleItemList){
		this.slidingModuleItemList = slidingModuleItemList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return slidingModuleItemList.size();
	}
	@Override
	public Object getItem(int position) {
		return slidingModuleItemList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The row id is the index, and the outer click listener uses the click position in the
		// same way to pick the item.
		return position;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		SlidingModuleItem curSlidingModuleItem = slidingModuleItemList.get(position);
		if(convertView == null){
			// The holder caches the row's layout, text and icon views so later binds on the same
			// row skip findViewById.
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.sliding_item_list_item, null);
			
			viewHolder.llItem  = (LinearLayout) convertView.findViewById(R.id.ll_item);
			viewHolder.tvContent = (TextView) convertView.findViewById(R.id.tv_text);
			viewHolder.ivChooseIcon = (ImageView) convertView.findViewById(R.id.iv_chooseIcon);
			
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		viewHolder.tvContent.setText(curSlidingModuleItem.getName());
		// A chosen item shows the check icon on a blue background. An item that is not chosen
		// hides the icon and uses a transparent background. Both branches set the icon and the
		// background, so a recycled row never keeps the previous item's state.
		if(curSlidingModuleItem.isChoose()){
			viewHolder.ivChooseIcon.setVisibility(View.VISIBLE);
			viewHolder.llItem.setBackgroundColor(context.getResources().getColor(R.color.text_color_blue));
		}else {
			viewHolder.ivChooseIcon.setVisibility(View.GONE);
			viewHolder.llItem.setBackgroundColor(context.getResources().getColor(R.color.transparent));
		}
		
		return convertView;
	}
	
	private static class ViewHolder {
		LinearLayout llItem;
		TextView tvContent;
		ImageView ivChooseIcon;
	}

}
