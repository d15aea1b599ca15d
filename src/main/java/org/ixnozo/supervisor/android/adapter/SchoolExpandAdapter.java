/*
 * Backs an expandable list in which each group is a district and its children are that district's
 * duty schools from getSchoolList2. A group row shows the district name, a school count, and an up
 * or down arrow that follows the expanded state. A child row shows the school's name, its duty
 * area, two supervisors with their phone numbers, and four counts. Both kinds of row reuse views
 * through holders kept in the view tag, and every call looks its position up directly in the
 * district list.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.District;
import org.ixnozo.supervisor.android.model.DutySchool;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class SchoolExpandAdapter extends BaseExpandableListAdapter {
	private Context context;
	private List<District> districtList;
	private List<DutySchool> schoolList = new ArrayList<DutySchool>();
	/**
	 * Two inflaters from the same context: one for group rows and one for child rows.
	 */
	private LayoutInflater layoutGroup, layoutChild;

	public SchoolExpandAdapter(Context context, List<District> districtList) {
		this.context = context;
		this.districtList = districtList;
		layoutGroup = LayoutInflater.from(context);
		layoutChild = LayoutInflater.from(context);
	}

	@Override
	public int getGroupCount() {
		return districtList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The district's school list is sized directly here, so it must be non-null for every
		// district.
		return districtList.get(groupPosition).getSchoolList2().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return districtList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return districtList.get(groupPosition).getSchoolList2()
				.get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Only the child position is returned, so child ids repeat across groups.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		// Ids are plain positions, so they are not stable across data changes.
		return false;
	}

	// 父项布局信息
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		District district = districtList.get(groupPosition);
		GroupViewHolder holder;
		if (convertView == null) {
			holder = new GroupViewHolder();
			convertView = layoutGroup.inflate(R.layout.district_school_expand_item,
					null);
			holder.ivExpand = (ImageView) convertView.findViewById(R.id.iv_expand);
			holder.tvDistrictName = (TextView) convertView.findViewById(R.id.tv_districtName);
			holder.tvSchoolNum = (TextView) convertView.findViewById(R.id.tv_schoolNum);
			holder.rlExpand = (RelativeLayout) convertView.findViewById(R.id.rl_expand);
			convertView.setTag(holder);
		} else {
			holder = (GroupViewHolder) convertView.getTag();
			// The count label is cleared on reuse because the code below sets it only when the
			// district has schools; without this, a district with none would show a previous row's
			// count.
			holder.tvSchoolNum.setText("");
		}
		holder.tvDistrictName.setText(district.getName());
		if(district.getSchoolList2() != null&&district.getSchoolList2().size()>0){
			// Example: five schools are shown as "共5所学校".
			holder.tvSchoolNum.setText("共" + district.getSchoolList2().size()+ "所学校");
		}

		// The arrow follows the isExpanded flag passed for this group on every bind.
		if (isExpanded)
			holder.ivExpand.setImageResource(R.mipmap.btn_up);
		else
			holder.ivExpand.setImageResource(R.mipmap.btn_down);
		return convertView;
	}

	// 子项布局信息
	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView,
			ViewGroup parent) {
		DutySchool child = districtList.get(groupPosition)
				.getSchoolList2().get(childPosition);
		ChildViewHolder holder;
		if (convertView == null) {
			holder = new ChildViewHolder();
			convertView = layoutChild.inflate(R.layout.school_list_all_item, null);
			
			holder.tvSchoolName = (TextView) convertView.findViewById(R.id.tv_SchoolName);
			holder.tvDutyDistrict = (TextView) convertView.findViewById(R.id.tv_dutyDistrict);
			holder.tvSupervisorA = (TextView) convertView.findViewById(R.id.tv_supervisorA);
			holder.tvSupervisorTelA = (TextView) convertView.findViewById(R.id.tv_supervisorTelA);
			holder.tvSupervisorB = (TextView)convertView.findViewById(R.id.tv_supervisorB);
			holder.tvSupervisorTelB = (TextView) convertView.findViewById(R.id.tv_supervisorTelB);
			
			holder.tvRecordNum = (TextView) convertView.findViewById(R.id.tv_recordNum);
			holder.tvSuggestionNum = (TextView) convertView.findViewById(R.id.tv_suggestionNum);
			holder.tvEventNum = (TextView) convertView.findViewById(R.id.tv_eventNum);
			holder.tvReportNum = (TextView) convertView.findViewById(R.id.tv_reportNum);
			convertView.setTag(holder);
		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}

		// Every field is set only for a school with a non-empty name; for any other school the row
		// comes back holding whatever text it already had.
		if (StringUtils.isNotEmpty(child.getName())) {
			// 名称超过11个字符时截断显示
			holder.tvSchoolName.setText(child.getName().length()>11?child.getName().substring(0, 11)+"...":child.getName());
			holder.tvDutyDistrict.setText(child.getDutyName());
			holder.tvSupervisorA.setText(child.getSupervisorA());
			holder.tvSupervisorTelA.setText(child.getSupervisorATel());
			holder.tvSupervisorB.setText(child.getSupervisorB());
			holder.tvSupervisorTelB.setText(child.getSupervisorBTel());
			
			// Counts are turned into strings first, because passing a bare int to setText would be
			// read as a string resource id.
			holder.tvRecordNum.setText(child.getRecordNum()+"");
			holder.tvSuggestionNum.setText(child.getSuggestionNum()+"");			
			holder.tvEventNum.setText(child.getEventNum()+"");
			holder.tvReportNum.setText(String.valueOf(child.getReportNum()));
		}

		return convertView;
	}

	// 子项是否可选中
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every school row is selectable, so child click listeners on the list receive taps.
		return true;
	}

	/**
	 * Holder for group rows, filled once when a group row is inflated.
	 */
	private static class GroupViewHolder {
		ImageView ivExpand;
		TextView tvDistrictName, tvSchoolNum;
		RelativeLayout rlExpand;
	}

	/**
	 * Holder for child rows, filled once when a child row is inflated.
	 */
	private static class ChildViewHolder {
		TextView tvSchoolName, tvDutyDistrict;
		TextView tvSupervisorA,tvSupervisorTelA;
		TextView tvSupervisorB,tvSupervisorTelB;
		TextView tvEventNum, tvReportNum, tvSuggestionNum, tvRecordNum;
	}

}
