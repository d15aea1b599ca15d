/*
 * Shows a list of report modules, each row holding a title and a nested MyListView of that
 * module's items, which a ReportModuleItemAdapter serves. When a nested item is tapped, the
 * module's position, stored as the nested list's tag, and the item's position are passed to the
 * callback given to setItemCallBack. The callback field is read only at click time. update swaps
 * in a new module list and redraws the rows.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.ReportModule;
import org.ixnozo.supervisor.android.model.ReportModuleItem;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.view.MyListView;

public class ReportModuleAdapter extends BaseAdapter{
	private Context context;
	/**
	 * The empty default is replaced by the list the constructor receives.
	 */
	private List<ReportModule> labelModuleList = new ArrayList<ReportModule>();
	/**
	 * Receives the module position first and the item position second.
	 */
	private CallBack<Integer, Integer> itemCallBack;


	public ReportModuleAdapter(Context context,List<ReportModule> labelModuleList){
		this.context = context;
		this.labelModuleList = labelModuleList;
	}
	
	public void update(List<ReportModule> labelModuleList){
		this.labelModuleList = labelModuleList;
		this.notifyDataSetChanged();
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null){
			holder = new ViewHolder();
			convertView= LayoutInflater.from(context).inflate(R.layout.report_list_item, null);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
			holder.lvModule = (MyListView)convertView.findViewById(R.id.lv_module);
			convertView.setTag(holder);
		}else{
			holder = (ViewHolder)convertView.getTag();
		}
		ReportModule labelModule = labelModuleList.get(position);
		
		holder.tvTitle.setText(labelModule.getName());
		// The tag records which module this nested list shows and is rewritten on every bind, so a
		// recycled row reports its current module.
		holder.lvModule.setTag(position);
		
		// This local shadows the field of the same name and holds only this module's items. A
		// module with a null item list gets no adapter, so a recycled row shows no other module's items.
		List<ReportModuleItem> labelModuleList = labelModule.getReportList();
		if(labelModuleList != null){
			// A new item adapter is created on every bind rather than reused between rows.
			ReportModuleItemAdapter moduleItemAdapter = new ReportModuleItemAdapter(context,labelModuleList);
			holder.lvModule.setAdapter(moduleItemAdapter);
			//点击子项时回调模块位置和子项位置
			holder.lvModule.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Example: tapping the third item of the second module calls back with (1, 2).
					int modulePosition = (Integer)holder.lvModule.getTag();
					itemCallBack.execute(modulePosition, position);
				}
			});
		} else {
			holder.lvModule.setAdapter(null);
		}
		return convertView;
	}
	
	private static class ViewHolder{
		MyListView lvModule;
		TextView tvTitle;
	}
	
	/**
	 * The listeners read this field when clicked, so it can be set after the adapter is attached.
	 */
	public void setItemCallBack(CallBack<Integer, Integer> itemCallBack){
		this.itemCallBack = itemCallBack;
	}
	

}
