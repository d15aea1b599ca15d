/*
 * Lists Statistics entries, showing each one's name and whether it is read, in the
 * statistic_list_item layout. A separator view named line is made visible only under the last row.
 * update swaps the list reference and calls notifyDataSetChanged.
 */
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
import org.ixnozo.supervisor.android.model.Statistics;

public class StatisticsAdapter extends BaseAdapter {
	private Context context;
	private List<Statistics> statisticsList = new ArrayList<Statistics>();

	public StatisticsAdapter(Context context,
			List<Statistics> statisticsList) {
		this.context = context;
		this.statisticsList = statisticsList;
	}

	public void update(List<Statistics> statisticsList) {
		this.statisticsList = statisticsList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return statisticsList.size();
	}

	@Override
	public Object getItem(int position) {
		return statisticsList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final Statistics curStatistics = statisticsList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.statistic_list_item, null);
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
			viewHolder.tvStatus = (TextView) convertView.findViewById(R.id.tv_status);
			// The separator is a TextView, used only to be shown or hidden by position.
			viewHolder.line = (TextView) convertView.findViewById(R.id.line);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		    // A recycled row hides the separator first, so a row that used to be the last one does
		    // not keep it. A freshly inflated row keeps whatever visibility the layout gives it.
		    viewHolder.line.setVisibility(View.GONE);
		}
		viewHolder.tvName.setText(curStatistics.getName());
		// getIsRead returns a number. 1 means read and any other value means unread, with different
		// text and colour.
		if(curStatistics.getIsRead() == 1){
			// Both the label and its colour come from resources, so both are set in each branch,
			// replacing the state of a recycled row.
			viewHolder.tvStatus.setText(context.getResources().getString(R.string.read));
			viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.light_blue));
		}else{
			viewHolder.tvStatus.setText(context.getResources().getString(R.string.unread));
			viewHolder.tvStatus.setTextColor(context.getResources().getColor(R.color.text_color_red));
		}
		// Example: with five entries, only the row at position 4 shows the separator.
		if(position == statisticsList.size()-1){
			viewHolder.line.setVisibility(View.VISIBLE);
		}

		return convertView;

	}

	private static class ViewHolder {

		TextView tvName;
		TextView tvStatus;
		TextView line;
	}
}
