/*
 * Lists online-learning resources; each row shows a study tag icon, the title, the trimmed
 * content, the creator and a formatted publish time. updateResourceList replaces the backing list,
 * while appendResourceList adds to the current one in place, so more pages can follow a first
 * load. Both methods call notifyDataSetChanged. Rows are inflated once and reused through a
 * ViewHolder kept in the view tag.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Resource;
import org.ixnozo.supervisor.android.utils.DateTimeUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

/**
 * 在线学习列表适配
 */
public class ResourceAdapter extends BaseAdapter {
    private Context context;
    private List<Resource> resourceList;
    private LayoutInflater layoutInflater;

    public ResourceAdapter(Context context, List<Resource> resourceList) {
        this.context = context;
        this.resourceList = resourceList;
        layoutInflater = LayoutInflater.from(context);
    }

    /**
     * This swaps the reference, so later appends go into the new list object.
     */
    public void updateResourceList(List<Resource> list) {
        this.resourceList = list;
        this.notifyDataSetChanged();
    }

    public void appendResourceList(List<Resource> list) {
        // Items are added to the held list itself, so that list must be mutable and any caller
        // sharing it sees the additions too.
        this.resourceList.addAll(list);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return resourceList.size();
    }

    @Override
    public Object getItem(int position) {
        return resourceList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Resource resource = resourceList.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.resource_list_item, null);
            holder.ivResourceTag = (ImageView) convertView.findViewById(R.id.iv_resourceTag);
            holder.tvResourceName = (TextView) convertView.findViewById(R.id.tv_resourceName);
            holder.tvResourceContent = (TextView) convertView.findViewById(R.id.tv_resourceContent);
            holder.tvCreator = (TextView) convertView.findViewById(R.id.tv_creator);
            holder.tvPublishTime = (TextView) convertView.findViewById(R.id.tv_publishTime);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The tag appears only when study is 1; its image then separates studied resources from
        // unstudied ones.
        holder.ivResourceTag.setVisibility(resource.getStudy() == 1 ? View.VISIBLE : View.GONE);
        // A resource counts as studied if either isStudied or haveEvaluate is 1; otherwise the
        // unstudied icon is used.
        holder.ivResourceTag.setImageResource(resource.getIsStudied() == 1 || resource.getHaveEvaluate() == 1 ? R.mipmap.icon_studied : R.mipmap.icon_unstudy);

        holder.tvResourceName.setText(StringUtils.replaceSpacing(resource.getTitle()));
        // trim is applied to the result of replaceSpacing, so any whitespace left around it is
        // dropped from the summary.
        holder.tvResourceContent.setText(StringUtils.replaceSpacing(resource.getContent()).trim());
        holder.tvCreator.setText("创建人：" + resource.getCreator());
        // The raw publish time is formatted through DateTimeUtils and shown after a label.
        holder.tvPublishTime.setText("发布时间：" + DateTimeUtils.getDateToString(resource.getPublishTime()));

        return convertView;
    }

    private static class ViewHolder {
        ImageView ivResourceTag;
        TextView tvResourceName, tvResourceContent;
        TextView tvCreator, tvPublishTime;
    }

}
