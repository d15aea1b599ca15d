/*
 * Lists label modules, each a title over a nested list of label items, and tracks which items the
 * user has picked. getView gives each module row a fresh LabelModuleItemAdapter over the module's
 * type list. It also sets an item click listener that flips the item's choose flag and keeps the
 * public labelIds and labelNames lists in step. After each toggle the whole outer list is redrawn,
 * which rebuilds the nested adapters so their icons follow the flags. update replaces the modules
 * and both pick lists at once.
 */
package org.ixnozo.supervisor.android.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.SlidingModule;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;
import org.ixnozo.supervisor.android.view.MyListView;

public class LabelModuleAdapter extends BaseAdapter {

	private Context context;
	private List<SlidingModule> labelModuleList = new ArrayList<SlidingModule>();
	/**
	 * Public so the caller can read the picked ids and names; the lists given to update are used
	 * and changed in place.
	 */
	public ArrayList<String> labelIds = new ArrayList<String>();
	public ArrayList<String> labelNames = new ArrayList<String>();
	
	public LabelModuleAdapter(Context context,List<SlidingModule> labelModuleList) {
		this.context = context;
		this.labelModuleList = labelModuleList;
	}
	
	public void update(List<SlidingModule> labelModuleList, ArrayList<String> labelIds, ArrayList<String> labelNames){
		this.labelModuleList = labelModuleList;
		this.labelIds = labelIds;
		this.labelNames = labelNames;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return labelModuleList.size();
	}

	@Override
	public Object getItem(int position) {
		return labelModuleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@SuppressLint("InflateParams") @Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		final ViewHolder holder;
		SlidingModule labelModule = labelModuleList.get(position);
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.label_list_item, null);
			holder.tvTitle = (TextView) convertView.findViewById(R.id.tv_title);
			holder.lvModule = (MyListView) convertView.findViewById(R.id.lv_module);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvTitle.setText(labelModule.getName());
		// the module index is read back in the item click handler
		holder.lvModule.setTag(position);
		List<SlidingModuleItem> labelModuleItemList = labelModule.getTypeList();
		// When a module has no type list, nothing is set on the nested list.
		if (labelModuleItemList != null) {
			LabelModuleItemAdapter adapter = new LabelModuleItemAdapter(context, labelModuleItemList);
			holder.lvModule.setAdapter(adapter);
			holder.lvModule.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> listView, View itemView, int itemPosition, long id) {
					// The module index comes from the tag written in the latest bind of this row.
					int modulePosition = (Integer) holder.lvModule.getTag();
					SlidingModuleItem labelModuleItem = labelModuleList.get(modulePosition).getTypeList().get(itemPosition);
					if (labelModuleItem.isChoose()) {
						labelModuleItem.setChoose(false);
						// An item marked chosen whose id is missing from labelIds only has its
						// flag cleared; otherwise the id and the name are each removed by value,
						// so an item with id 7 named A drops 7 and the first A.
						if (labelIds.contains(labelModuleItem.getId())) {
							labelIds.remove(labelModuleItem.getId());
							labelNames.remove(labelModuleItem.getName());
						}
					} else {
						labelModuleItem.setChoose(true);
						// Selection appends without a duplicate check.
						labelIds.add(labelModuleItem.getId());
						labelNames.add(labelModuleItem.getName());
					}
					// Redraws the outer list, which rebuilds the nested adapters from the updated
					// flags.
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}

	private static class ViewHolder {
		TextView tvTitle;
		MyListView lvModule;
	}
}
