/*
 * Shows Sign entries as rows holding a user name, a time and a place name, in the sign_list_item
 * layout. Rows are recycled through a ViewHolder kept in the view tag. update swaps the list
 * reference and triggers a redraw with notifyDataSetChanged.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Sign;

public class SignListAdapter extends BaseAdapter {

	private List<Sign> signList;
	private Context context;

	public SignListAdapter(Context context, List<Sign> signList) {
		this.context = context;
		this.signList = signList;
	}

	public void update(List<Sign> signList) {
		this.signList = signList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return signList.size();
	}

	@Override
	public Object getItem(int position) {
		return signList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		Sign curSign = signList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			// The inflater is obtained from the context on each new row, because this adapter does
			// not keep one in a field.
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sign_list_item, null);

			viewHolder.tvUserName = (TextView) convertView
					.findViewById(R.id.tv_userName);
			viewHolder.tvTime = (TextView) convertView
					.findViewById(R.id.tv_time);
			viewHolder.tvAddress = (TextView) convertView
					.findViewById(R.id.tv_address);

			// The holder is stored on the row so the else branch can reuse its three views without
			// new lookups.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// All three fields are set on every call, so a recycled row is fully overwritten with the
		// current sign's data.
		viewHolder.tvUserName.setText(curSign.getUserName());
		viewHolder.tvTime.setText(curSign.getTime());
		viewHolder.tvAddress.setText(curSign.getPlaceName());

		return convertView;

	}

	private static class ViewHolder {
		TextView tvUserName;
		TextView tvTime;
		TextView tvAddress;
	}

}
