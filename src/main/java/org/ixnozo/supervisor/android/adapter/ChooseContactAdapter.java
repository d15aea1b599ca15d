package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;

/**
 * Shows one name per row. The list is held by reference, so changes the caller makes to it appear
 * on the next redraw.
 */
public class ChooseContactAdapter extends BaseAdapter {
	private List<String> contactList = new ArrayList<String>();
	private Context context;
	
	private static class ViewHolder{
		TextView tvName;
	}
	
	public ChooseContactAdapter(Context context, List<String> contactList){
		this.context = context;
		this.contactList = contactList;
	}
	
	/**
	 * Replaces the backing list rather than copying it, then redraws.
	 */
	public void update(List<String> contactList){
		this.contactList = contactList;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return contactList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		final String contact = contactList.get(position);
		if (convertView == null){
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(R.layout.choose_contact_item, null);
			holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			
			// The holder is kept on the row so that recycled rows skip findViewById.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tvName.setText(contact);
		
		return convertView;
	}

}
