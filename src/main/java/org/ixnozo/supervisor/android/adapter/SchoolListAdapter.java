/*
 * Binds DutySchool records to the shorter school_list_item rows, which show only the school name
 * and four counts. Rows are recycled through a ViewHolder stored as the view tag. update replaces
 * the held list reference and calls notifyDataSetChanged to redraw.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.DutySchool;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class SchoolListAdapter extends BaseAdapter {

	private Context context;
	private List<DutySchool> schoolList;
	private LayoutInflater layoutInflater;

	public SchoolListAdapter(Context context, List<DutySchool> schoolList) {
		this.context = context;
		this.schoolList = schoolList;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public void update(List<DutySchool> dutySchoolList) {
		this.schoolList = dutySchoolList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return schoolList.size();
	}

	@Override
	public Object getItem(int position) {
		return schoolList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the row id, so ids change whenever the list passed to update is
		// reordered.
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final DutySchool curSchool = schoolList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.school_list_item,
					null);

			viewHolder.tvSchoolName = (TextView) convertView
					.findViewById(R.id.tv_SchoolName);
			viewHolder.tvRecordNum = (TextView) convertView
					.findViewById(R.id.tv_recordNum);
			viewHolder.tvSuggestionNum = (TextView) convertView
					.findViewById(R.id.tv_suggestionNum);
			viewHolder.tvEventNum = (TextView) convertView
					.findViewById(R.id.tv_eventNum);
			viewHolder.tvReportNum = (TextView) convertView
					.findViewById(R.id.tv_reportNum);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Schools without a name are logged by id at debug level under the tag "tag". They then
		// skip the binding below.
		if(StringUtils.isEmpty(curSchool.getName())){
			Log.d("tag",curSchool.getId());
		}
		// As in the expand adapter, a nameless school leaves a recycled row showing its previous
		// contents. Here, unlike that adapter, the name is shown in full without truncation.
		if (StringUtils.isNotEmpty(curSchool.getName())) {
			viewHolder.tvSchoolName.setText(curSchool.getName());
			// Each count goes through String.valueOf so setText receives text rather than an int
			// that would be read as a resource id.
			viewHolder.tvRecordNum.setText(String.valueOf(curSchool.getRecordNum()));
			viewHolder.tvSuggestionNum.setText(String.valueOf(curSchool.getSuggestionNum()));
			viewHolder.tvEventNum.setText(String.valueOf(curSchool.getEventNum()));
			viewHolder.tvReportNum.setText(String.valueOf(curSchool.getReportNum()));
		}

		return convertView;
	}

	/**
	 * Holds the views looked up once per inflated row so they can be reused on later binds.
	 */
	private static class ViewHolder {
		ImageView ivSchoolAvatar;
		TextView tvSchoolName;
		TextView tvEventNum;
		TextView tvRecordNum;
		TextView tvReportNum;
		TextView tvSuggestionNum;
	}

}
