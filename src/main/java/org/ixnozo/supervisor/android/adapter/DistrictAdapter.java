package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Accepts;
import org.ixnozo.supervisor.android.model.District;
import org.ixnozo.supervisor.android.utils.CallBack;

/**
 * Expandable list with districts as groups and contacts as children. Each district has a state: 0
 * means none chosen, 1 means some, 2 means all. The chosen contact's id, real name and HX name are
 * added and removed together across three lists.
 */
public class DistrictAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<District> districtList;
    private List<Accepts> acceptList = new ArrayList<Accepts>();
    /**
     * District id mapped to its 0/1/2 state. selectInDistrict maps the same id to how many of its
     * contacts are chosen.
     */
    private Map<String, Integer> districtStatus = new HashMap<String, Integer>();
    private Map<String, Integer> selectInDistrict = new HashMap<String, Integer>();

    private LayoutInflater layoutGroup;
    private LayoutInflater layoutChild;
    private ArrayList<String> selectedDistrictId;
    //保存被选中的接收人的ID,用于最后显示
    private ArrayList<String> selectedAcceptId;
    //保存被选中的接收人的Name,用于最后显示
    private ArrayList<String> selectAcceptName;
    //保存被选中的接收人在环信的username
    private ArrayList<String> selectAcceptHXName;
    private boolean ifFirst = true; //判断是否为第一次显示列表
    private int msgOrDiscuss = 0; //如果是0则为发起短消息选择通讯录，如果是2为编辑讨论组
    /**
     * Snapshot taken in setExistAccepts. In mode 2, deselecting a whole district restores these
     * values instead of zero.
     */
    private Map<String, Integer> districtStatusOld = new HashMap<String, Integer>();
    private Map<String, Integer> selectInDistrictOld = new HashMap<String, Integer>();

    /**
     * In mode 2 this holds the ids of existing group members. Their rows are grayed, always drawn
     * as chosen, and ignore taps.
     */
    private ArrayList<String> selectedAcceptHXId;

    //回调用于获取已展开区县列表所在position
    private CallBack<Integer, Boolean> callExpandBack;
    //调用另一个类里面的方法,从而实现activity之间传值的目的
    private CallBack<String, Intent> callSelectedAcceptBack;

    public DistrictAdapter(Context context, List<District> districtList) {
        this.context = context;
        this.districtList = districtList;
        layoutGroup = LayoutInflater.from(context);
        layoutChild = LayoutInflater.from(context);
        selectedDistrictId = new ArrayList<String>();
        selectedAcceptId = new ArrayList<String>();
        selectAcceptName = new ArrayList<String>();
        selectAcceptHXName = new ArrayList<String>();
        selectedAcceptHXId = new ArrayList<String>();
    }

    //更新通讯录
    public void update(List<District> districtList) {
        this.districtList = districtList;
        notifyDataSetChanged();
    }

    //当编辑有人的讨论组时要实现之前已经选择的人能现实在通讯录上
    //此方法用来接收之前保存的 接收人ID , 接收人Name,接收人环信用户名 , 通知方式
    public void setExistAccepts(ArrayList<String> selectedAcceptId,
                                ArrayList<String> selectAcceptName,
                                ArrayList<String> selectAcceptHXName,
                                int msgOrDiscuss) {
        // The lists are kept by reference, so later taps change the caller's lists directly.
        this.selectedAcceptId = selectedAcceptId;
        this.selectAcceptName = selectAcceptName;
        this.selectAcceptHXName = selectAcceptHXName;
        this.msgOrDiscuss = msgOrDiscuss;
        // In mode 2 the incoming ids become the locked member set and the working selection and
        // its names start empty. The caller's HX name list is cleared.
        if (msgOrDiscuss == 2) {//讨论组时,需要保存已经现有所有人的环信ID
            this.selectedAcceptHXId = selectedAcceptId;
            this.selectedAcceptId = new ArrayList<String>();
            this.selectAcceptName = new ArrayList<String>();
            this.selectAcceptHXName.clear();
        }
        // Stops getGroupView from seeding zero states, so the states computed below survive.
        this.ifFirst = false;
        for (int i = 0; i < districtList.size(); i++) {
            List<Accepts> acceptsList = districtList.get(i).getUserList();
            int selectNum = 0;//记录在某区县中,在列表里被选中的人数
            // This reads the parameter, not the field. In mode 2 existing members are still
            // counted even though the working selection was emptied.
            for (int j = 0; j < acceptsList.size(); j++) {

                //selectedAcceptId在讨论组包含环信ID,在短消息中包含realID
                if (selectedAcceptId.contains(acceptsList.get(j).getId())) {
                    selectNum += 1;
                }
            }
            //如果该区县没有人被选联系人，则将该区县状态置为未选[0]；
            if (selectNum == 0) {
                // An empty district gets 0 here, because this check comes before the size
                // comparison. Example: with 5 contacts, 0 chosen gives 0, 2 chosen gives 1, and 5
                // chosen gives 2.
                districtStatus.put(districtList.get(i).getId(), 0);
                districtStatusOld.put(districtList.get(i).getId(), 0);//用于讨论组时,保存进入前的数据
            }
            //如果该区县里被选中的数量等于该区县所有联系人的数量，则将状态置为全选[2]
            else if (selectNum == acceptsList.size()) {
                districtStatus.put(districtList.get(i).getId(), 2);
                districtStatusOld.put(districtList.get(i).getId(), 2);
            }
            //否则为本区县里有联系人被选，则置为部分选中[1]
            else {
                districtStatus.put(districtList.get(i).getId(), 1);
                districtStatusOld.put(districtList.get(i).getId(), 1);
            }
            selectInDistrict.put(districtList.get(i).getId(), selectNum);
            selectInDistrictOld.put(districtList.get(i).getId(), selectNum);
        }
    }

    //刷新展开下钻列表
    public void notifyList(List<District> districtList, ArrayList<String> selectedCityId,
                           ArrayList<String> selectedAcceptId) {
        // Only the district and contact id lists are replaced. The name lists keep their current
        // contents.
        this.districtList = districtList;
        this.selectedDistrictId = selectedCityId;
        this.selectedAcceptId = selectedAcceptId;
        notifyDataSetChanged();
    }

    @Override
    public int getGroupCount() {
        return districtList.size();
    }

    @Override
    public int getChildrenCount(int i) {
        return districtList.get(i).getUserList().size();
    }

    @Override
    public Object getGroup(int i) {
        return districtList.get(i);
    }

    @Override
    public Object getChild(int i, int i2) {
        return districtList.get(i).getUserList().get(i2);
    }

    @Override
    public long getGroupId(int i) {
        // Ids are positions and are not stable across data changes.
        return i;
    }

    @Override
    public long getChildId(int i, int i2) {
        return i2;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        final District district = districtList.get(groupPosition);
        GroupViewHolder viewGroup;
        if (convertView == null) {
            viewGroup = new GroupViewHolder();
            convertView = layoutGroup.inflate(R.layout.district_list_item, null);
            viewGroup.ivChooseDistrict = (ImageView) convertView.findViewById(R.id.iv_chooseAll);
            viewGroup.ivExpand = (ImageView) convertView.findViewById(R.id.iv_expand);
            viewGroup.tvDistrictName = (TextView) convertView.findViewById(R.id.tv_districtName);
            viewGroup.tvChooseNum = (TextView) convertView.findViewById(R.id.tv_chooseNum);
            viewGroup.rlChooseAll = (RelativeLayout) convertView.findViewById(R.id.rl_chooseAll);
            viewGroup.rlExpand = (RelativeLayout) convertView.findViewById(R.id.rl_expand);
            // The first row inflated seeds every district's state and count with 0, so the lookups
            // below find a value also for groups bound to a recycled row.
            if (ifFirst) {
                for (int i = 0; i < districtList.size(); i++) {
                    districtStatus.put(districtList.get(i).getId(), 0);
                    selectInDistrict.put(districtList.get(i).getId(), 0);
                }
                ifFirst = false;
            }
            convertView.setTag(viewGroup);
        } else {
            viewGroup = (GroupViewHolder) convertView.getTag();
            //重置控件状态
            viewGroup.ivChooseDistrict.setImageResource(R.mipmap.btn_choose_default);
            viewGroup.tvChooseNum.setVisibility(View.GONE);

        }
        viewGroup.tvDistrictName.setText(district.getName());
        if (isExpanded) {
            viewGroup.ivExpand.setImageResource(R.mipmap.btn_up);
        } else {
            viewGroup.ivExpand.setImageResource(R.mipmap.btn_down);
        }
        // callExpandBack must be set before the list draws. It runs on every group bind.
        callExpandBack.execute(groupPosition, isExpanded);
        if (districtStatus != null && selectInDistrict != null) {
            String districtId = districtList.get(groupPosition).getId();
            // Unboxing needs an entry for every district id, or it throws NullPointerException.
            int districtSelectStatus = districtStatus.get(districtId);//本区县的选中情况
            int selectAmount = selectInDistrict.get(districtId);//本区县有多少人被选

            //如果本区县状态为0,选中人数为0,显示为默认状态;
            if (districtSelectStatus == 0 && selectAmount == 0) {
                viewGroup.ivChooseDistrict.setImageResource(R.mipmap.btn_choose_default);
                viewGroup.tvChooseNum.setVisibility(View.GONE);
            }
            //如果本区县选中人数小于人数,选择人数大于0,显示为部分选中;
            else if (districtSelectStatus == 1 && selectAmount > 0 &&
                    selectAmount < district.getUserList().size()) {
                viewGroup.ivChooseDistrict.setImageResource(R.mipmap.btn_choose_some);
                viewGroup.tvChooseNum.setVisibility(View.VISIBLE);
                viewGroup.tvChooseNum.setText("已选择" + selectAmount + "人");
            } else {//其余情况显示为全部选中;
                viewGroup.ivChooseDistrict.setImageResource(R.mipmap.btn_choose);
                viewGroup.tvChooseNum.setVisibility(View.VISIBLE);
                viewGroup.tvChooseNum.setText("已全选" + selectAmount + "人");
            }
        }
        //为全选区域添加单击事件,实现选择功能
        viewGroup.rlChooseAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (district == null) {

                } else {

                    int districtSize = district.getUserList().size();
                    //如果该区县的已经被全选,将所有已选信息剔除
                    if (districtStatus.get(district.getId()) == 2) {

                        //全选状态,则将已选[区县ID],区县状态整体删除,所选联系人也被整体删除.
                        selectedDistrictId.remove(district.getId());
                        //用于从讨论组进入时还原未改变前的状态
                        if (msgOrDiscuss == 2) {
                            // In mode 2, existing members stay shown as chosen, so the counts from
                            // setExistAccepts come back instead of zero.
                            districtStatus.put(district.getId(), districtStatusOld.get(district.getId()));
                            selectInDistrict.put(district.getId(), selectInDistrictOld.get(district.getId()));
                        } else {
                            districtStatus.put(district.getId(), 0);
                            selectInDistrict.put(district.getId(), 0);
                        }
                        List<Accepts> acceptsList = district.getUserList();
                        // Only contacts currently chosen are dropped. Names are removed by value,
                        // taking the first equal entry.
                        for (int k = 0; k < districtSize; k++) {
                            if (selectedAcceptId.contains(acceptsList.get(k).getId())) {
                                selectedAcceptId.remove(acceptsList.get(k).getId());
                                selectAcceptName.remove(acceptsList.get(k).getRealName());
                                selectAcceptHXName.remove(acceptsList.get(k).getHXName());
                            }
                        }
                    } else {//默认以及部分选中状态

                        //选中本区县所有联系人,区县状态变成全部选中[2];
                        selectedDistrictId.add(district.getId());
                        districtStatus.put(district.getId(), 2);
                        // The count is set to the full size even for contacts that were already
                        // chosen before.
                        selectInDistrict.put(district.getId(), districtSize);

                        List<Accepts> acceptsList = district.getUserList();
                        for (int k = 0; k < districtSize; k++) {
                            // Contacts already chosen, and locked group members, are skipped.
                            if (!selectedAcceptId.contains(acceptsList.get(k).getId())
                                    && !selectedAcceptHXId.contains(acceptsList.get(k).getId())) {
                                selectedAcceptId.add(acceptsList.get(k).getId());
                                selectAcceptName.add(acceptsList.get(k).getRealName());
                                selectAcceptHXName.add(acceptsList.get(k).getHXName());
                            }
                        }
                    }
                    updateSelectedNum();

                }
            }
        });
        return convertView;
    }

    @Override
    public View getChildView(final int groupPosition, final int itemPosition, boolean b,
                             View convertView, ViewGroup parent) {
        ChildViewHolder viewItem;
        final Accepts accept = districtList.get(groupPosition).getUserList().get(itemPosition);
        if (convertView == null) {
            viewItem = new ChildViewHolder();
            convertView = layoutChild.inflate(R.layout.accept_list_item, null);
            viewItem.llAcceptItem = (LinearLayout) convertView.findViewById(R.id.ll_acceptItem);
            viewItem.ivChooseAccept = (ImageView) convertView.findViewById(R.id.iv_choose);
            viewItem.tvAddresseeName = (TextView) convertView.findViewById(R.id.tv_addresseeName);
            viewItem.tvDutySchoolName = (TextView) convertView.findViewById(R.id.tv_dutySchoolName);
            convertView.setTag(viewItem);
        } else {
            viewItem = (ChildViewHolder) convertView.getTag();
            viewItem.ivChooseAccept.setImageResource(R.mipmap.btn_choose_default);
        }
        viewItem.tvAddresseeName.setText(accept.getRealName());
        // Contact ids are compared with the locked member set to gray out existing members.
        viewItem.llAcceptItem.setBackgroundColor(selectedAcceptHXId.contains(accept.getId()) ?
                context.getResources().getColor(R.color.bg_gray) : Color.WHITE);

        //未选时显示默认图标,已选时显示选中图标
        // Drawn as chosen if the contact is in either the working selection or the locked set.
        viewItem.ivChooseAccept.setImageResource(selectedAcceptId.contains(accept.getId())
                || selectedAcceptHXId.contains(accept.getId()) ?
                R.mipmap.btn_choose : R.mipmap.btn_choose_default);

        viewItem.llAcceptItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The state is set to 1 first. The branches below drop it to 0 or raise it to 2
                // when the count reaches either end.
                String districtId = districtList.get(groupPosition).getId();
                //因为我们是从没有人被选中起步的,所以如果有人被选中,改区县状态就是部分选择[1]
                districtStatus.put(districtId, 1);
                //已在讨论组中的人无法再点击修改;
                if (selectedAcceptHXId.contains(accept.getId())) {
                } else {
                    //如果该联系人已被选中
                    if (selectedAcceptId.contains(accept.getId())) {
                        //将该条信息剔除
                        selectedAcceptId.remove(accept.getId());
                        // Name lists are updated by value, in step with the id list.
                        selectAcceptName.remove(accept.getRealName());
                        selectAcceptHXName.remove(accept.getHXName());
                        //本区县已选人数减一
                        selectInDistrict.put(districtId, selectInDistrict.get(districtId) - 1);
                        //如果本区县的选择人数为0,就将状态还原,默认没有选择状态
                        if (selectInDistrict.get(districtId) == 0) {
                            // When the last chosen contact in the district is removed, the
                            // district returns to the none state.
                            districtStatus.put(districtList.get(groupPosition).getId(), 0);
                        }
                    } else {
                        //如果该联系人未被选中
                        selectedAcceptId.add(accept.getId());
                        selectAcceptName.add(accept.getRealName());
                        selectAcceptHXName.add(accept.getHXName());
                        // Example: with 2 of 3 chosen, tapping the third makes the count 3, which
                        // equals the size, so the state becomes 2.
                        selectInDistrict.put(districtId, selectInDistrict.get(districtId) + 1);
                        //如果本区县的选择人数等于子列表的人数时,改区县状态应为全部被选中[2]
                        if (selectInDistrict.get(districtId) == districtList.get(groupPosition).getUserList().size()) {
                            districtStatus.put(districtId, 2);
                        }
                    }
                    // Runs only for contacts that can be toggled.
                    updateSelectedNum();
                }
            }
        });
        return convertView;
    }

    private static class GroupViewHolder {
        ImageView ivChooseDistrict;
        ImageView ivExpand;
        RelativeLayout rlChooseAll;
        RelativeLayout rlExpand;
        TextView tvDistrictName;
        TextView tvChooseNum;
    }

    private static class ChildViewHolder {
        LinearLayout llAcceptItem;
        ImageView ivChooseAccept;
        TextView tvAddresseeName;
        TextView tvDutySchoolName;
    }

    @Override
    public boolean isChildSelectable(int i, int i2) {
        // Child rows must be selectable for their taps to reach the list.
        return true;
    }

    //负责刷新界面,并且存储已经选择的接收人的Name和ID并且在activity中显示出来
    private void updateSelectedNum() {
        // Redraws, then sends the three lists under "id", "real_name" and "hx_name".
        // callSelectedAcceptBack must be set before the first tap.
        notifyDataSetChanged();

        Intent intent = new Intent();
        intent.putStringArrayListExtra("id", selectedAcceptId);
        intent.putStringArrayListExtra("real_name", selectAcceptName);
        intent.putStringArrayListExtra("hx_name", selectAcceptHXName);

        callSelectedAcceptBack.execute("selected", intent);
    }

    public void setCallExpandBack(CallBack<Integer, Boolean> callExpandBack) {
        this.callExpandBack = callExpandBack;
    }

    public void setCallSelectedAcceptBack(CallBack<String, Intent> callSelectedAcceptBack) {
        this.callSelectedAcceptBack = callSelectedAcceptBack;
    }
}
