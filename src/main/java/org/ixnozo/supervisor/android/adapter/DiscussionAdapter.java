package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Discussion;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.utils.BitmapUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

/**
 * Lists discussion groups. Types "1" and "2" show only a fixed icon and a large name. Every other
 * type also shows the creator, the member count and an unread badge.
 */
public class DiscussionAdapter extends BaseAdapter {
    private Context context;
    private List<Discussion> discussionList;
    private LayoutInflater layoutInflater;
    private NetService netService;
    private List<String> realNames;
    private Map<String, String> creators = new HashMap<String, String>();


    /**
     * Swaps the list without calling notifyDataSetChanged, so the rows only redraw when something
     * else triggers a refresh.
     */
    public void updateDiscussion(List<Discussion> discussionList) {
        this.discussionList = discussionList;
    }

    /**
     * mMap maps a group id to its creator name. It replaces the old map and is not merged with it.
     */
    public void updateDiscussion(List<Discussion> discussionList, Map<String, String> mMap) {

        this.discussionList = discussionList;
        this.creators = mMap;
        notifyDataSetChanged();
    }

    public DiscussionAdapter(Context context,List<Discussion> discussionList) {
        this.context = context;
        this.discussionList = discussionList;
        layoutInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return discussionList.size();
    }

    @Override
    public Object getItem(int i) {
        return discussionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int i, View convertView, ViewGroup viewGroup) {
        final ViewHolder viewHolder;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = layoutInflater.inflate(R.layout.discussion_item, null);
            viewHolder.llDiscussionInfo = (LinearLayout) convertView.findViewById(R.id.ll_DiscussionInfo);
            viewHolder.ivDiscussionAvatar = (ImageView) convertView.findViewById(R.id.iv_DiscussionAvatar);
            viewHolder.tvDiscussionName = (TextView) convertView.findViewById(R.id.tv_DiscussionName);
            viewHolder.tvCreater = (TextView) convertView.findViewById(R.id.tv_Creater);
            viewHolder.tvMemberAmount = (TextView) convertView.findViewById(R.id.tv_MemberAmount);
            viewHolder.tvUnreadHXmsg = (TextView) convertView.findViewById(R.id.tv_unreadHXmsg);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
            //listview会复用条目,所以需重置控件的显示状态
            viewHolder.llDiscussionInfo.setVisibility(View.VISIBLE);
            viewHolder.tvUnreadHXmsg.setVisibility(View.GONE);
        }

        final Discussion discussion = discussionList.get(i);

        // Any type other than "1" or "2" falls through to the user-defined branch. Every branch
        // sets the text size, because a recycled row keeps the size of its last use.
        if (discussion.getType().equals("1")) {
            viewHolder.tvDiscussionName.setTextSize(24);
            viewHolder.llDiscussionInfo.setVisibility(View.GONE);
            viewHolder.ivDiscussionAvatar.setImageBitmap(BitmapUtils.readBitMap(context,R.mipmap.icon_dicussion_city));
        } else if(discussion.getType().equals("2")){
            viewHolder.ivDiscussionAvatar.setImageBitmap(BitmapUtils.readBitMap(context,R.mipmap.icon_dicussion_citycrea));
            viewHolder.tvDiscussionName.setTextSize(24);
            viewHolder.llDiscussionInfo.setVisibility(View.GONE);
        }else {
            viewHolder.ivDiscussionAvatar.setImageBitmap(BitmapUtils.readBitMap(context,R.mipmap.icon_dicussion_userdefined));
            viewHolder.tvDiscussionName.setTextSize(20);
            // The int is turned into a string first. Passing a bare int to setText would be read
            // as a string resource id.
            viewHolder.tvMemberAmount.setText(discussion.getMemberCount() + "");
            // A blank creator, or one containing "dudao", is shown as empty text. A value is
            // always written so that a recycled row never keeps the previous creator.
            if(StringUtils.isEmpty(creators.get(discussion.getGroupId())) || creators.get(discussion.getGroupId()).contains("dudao")){
                viewHolder.tvCreater.setText("");
            }else {
                viewHolder.tvCreater.setText(creators.get(discussion.getGroupId()));
            }
            // The chat conversation is looked up by the group id.
            EMConversation conversation = EMChatManager.getInstance().getConversation(discussion.getGroupId());
            // When there are no unread messages, the badge stays GONE from the reset done for
            // recycled rows.
            if (conversation.getUnreadMsgCount() > 0) {
                viewHolder.tvUnreadHXmsg.setVisibility(View.VISIBLE);
                viewHolder.tvUnreadHXmsg.setText(conversation.getUnreadMsgCount() + "");
            }
        }

        viewHolder.tvDiscussionName.setText(discussion.getName());
        return convertView;
    }

    private static class ViewHolder {
        ImageView ivDiscussionAvatar;
        TextView tvDiscussionName;
        TextView tvCreater;
        TextView tvMemberAmount;
        LinearLayout llDiscussionInfo;
        TextView tvUnreadHXmsg;
    }

    private AbstractVolleyErrorListener mErrorListener;


}
