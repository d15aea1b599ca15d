/*
 * Binds a list of DutySchool records to rows of the school_list_all_item layout, showing the
 * school name, its duty district, two supervisors with their phone numbers, and four counts. The
 * adapter keeps a reference to the caller's list. update swaps in a new list and calls
 * notifyDataSetChanged, so the AdapterView asks getCount and getView again. getView reuses
 * recycled rows through a ViewHolder kept as the row's tag, so the findViewById lookups run only
 * when a row is first inflated.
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
import org.ixnozo.supervisor.android.model.DutySchool;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class SchoolExpandItemAdapter extends BaseAdapter {

	private Context context;
	private List<DutySchool> schoolList;
	private LayoutInflater layoutInflater;
	
	public SchoolExpandItemAdapter(Context context, List<DutySchool> schoolList){
		this.context = context;
		this.schoolList = schoolList;
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * Only the reference is replaced. Later changes made through the caller's list show up on the
	 * next redraw.
	 */
	public void update(List<DutySchool> dutySchoolList){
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
		// The id is just the position, so the same school can get a different id after update.
		return position;
	}
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final DutySchool curSchool = schoolList.get(position);
		if(convertView == null){
			viewHolder = new ViewHolder();
			// The row is inflated without a parent, so it is not attached here; the AdapterView
			// attaches the returned view itself.
			convertView = layoutInflater.inflate(R.layout.school_list_all_item, null);
			
			viewHolder.tvSchoolName = (TextView)convertView.findViewById(R.id.tv_SchoolName);
			viewHolder.tvDutyDistrict = (TextView)convertView.findViewById(R.id.tv_dutyDistrict);
			viewHolder.tvSupervisorA = (TextView)convertView.findViewById(R.id.tv_supervisorA);
			viewHolder.tvSupervisorTelA = (TextView)convertView.findViewById(R.id.tv_supervisorTelA);
			viewHolder.tvSupervisorB = (TextView)convertView.findViewById(R.id.tv_supervisorB);
			viewHolder.tvSupervisorTelB = (TextView)convertView.findViewById(R.id.tv_supervisorTelB);
			viewHolder.tvRecordNum = (TextView)convertView.findViewById(R.id.tv_recordNum);
			viewHolder.tvSuggestionNum = (TextView)convertView.findViewById(R.id.tv_suggestionNum);
			viewHolder.tvEventNum = (TextView)convertView.findViewById(R.id.tv_eventNum);
			viewHolder.tvReportNum = (TextView) convertView.findViewById(R.id.tv_reportNum);

			
			// The holder is stored as the tag so the recycled branch can get it back. The cast on
			// reuse depends on every row having been built by this method.
			convertView.setTag(viewHolder);
		}else {
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// When StringUtils.isNotEmpty rejects the name, nothing is set. A recycled row then keeps
		// the text of whichever school it showed before.
		if (StringUtils.isNotEmpty(curSchool.getName())) {
			// Long names are cut to the first 11 characters plus "...". For example, a
			// 15-character name shows as 14 characters, while a name of exactly 11 characters is
			// shown whole.
			if (curSchool.getName().length()>11) {
				viewHolder.tvSchoolName.setText(curSchool.getName().substring(0,11)+"...");
			}else{
				viewHolder.tvSchoolName.setText(curSchool.getName());
			}
			viewHolder.tvDutyDistrict.setText(curSchool.getDutyName());
			viewHolder.tvSupervisorA.setText(curSchool.getSupervisorA());
			viewHolder.tvSupervisorTelA.setText(curSchool.getSupervisorATel());
			viewHolder.tvSupervisorB.setText(curSchool.getSupervisorB());
			viewHolder.tvSupervisorTelB.setText(curSchool.getSupervisorBTel());
			// String.valueOf turns each count into text. Passing an int straight to setText would
			// make Android read it as a string resource id.
			viewHolder.tvRecordNum.setText(String.valueOf(curSchool.getRecordNum()));
			viewHolder.tvSuggestionNum.setText(String.valueOf(curSchool.getSuggestionNum()));
			viewHolder.tvEventNum.setText(String.valueOf(curSchool.getEventNum()));
			viewHolder.tvReportNum.setText(String.valueOf(curSchool.getReportNum()));
		}
		
		
		return convertView;
	}
	
	private static class ViewHolder {
		TextView tvSchoolName;
		TextView tvDutyDistrict;
		TextView tvSupervisorA;
		TextView tvSupervisorTelA;
		TextView tvSupervisorB;
		TextView tvSupervisorTelB;
		TextView tvRecordNum;
		TextView tvSuggestionNum;
		TextView tvEventNum;
		TextView tvReportNum;
	}

}
