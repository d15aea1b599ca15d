/*
 * Shows a list of messages, one message_list_item row per entry in messageList. The type given at
 * construction selects the mode. Type 1 labels the person column with the sender string and shows
 * a read or unread dot; any other value labels it with the receiver string and hides the dot.
 * updateMsgList swaps in a new list, while appendMsgList adds to the list already held, and both
 * then ask the list view to redraw.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Message;
import org.ixnozo.supervisor.android.utils.StringUtils;

/**
 * @类名: MessageListAdapter 
 * @描述: 消息列表适配器
 */
public class MessageListAdapter extends BaseAdapter {
	private Context context;
	/**
	 * Must be non-null: getCount, getView and appendMsgList use it without a check.
	 */
	private ArrayList<Message> messageList;
	private int type;
	private LayoutInflater layoutInflater;
	
	public MessageListAdapter(Context context, ArrayList<Message> messageList, 
			int type)
	{
		this.context = context;
		this.messageList = messageList;
		this.type = type;
		this.layoutInflater = LayoutInflater.from(context);
	}
	
	/**
	 * 刷新消息列表
	 * @param messageList
	 */
	public void updateMsgList(ArrayList<Message> messageList)
	{
		this.messageList = messageList;
		notifyDataSetChanged();
	}
	
	/**
	 * 增加消息列表
	 * @param messageList
	 */
	public void appendMsgList(ArrayList<Message> messageList)
	{
		// Adds into the held list object itself, so the list passed to the constructor or to
		// updateMsgList grows as well; new messages come after the existing ones.
		this.messageList.addAll(messageList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return messageList.size();
	}

	@Override
	public Object getItem(int position) {
		return messageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		Message message = messageList.get(position);
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.message_list_item, null);
			
			holder.unReadDot = (ImageView)convertView.findViewById(R.id.iv_unRead);
			holder.ivStickTag = (ImageView)convertView.findViewById(R.id.iv_stickTag);
			holder.tvTitle = (TextView)convertView.findViewById(R.id.tv_title);
			holder.tvReceiver = (TextView)convertView.findViewById(R.id.tv_receiver);
			holder.tvTime = (TextView)convertView.findViewById(R.id.tv_time);
			holder.tvUserHint = (TextView) convertView.findViewById(R.id.tv_userHint);
			convertView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The title passes through StringUtils.replaceSpacing before display.
		holder.tvTitle.setText(StringUtils.replaceSpacing(message.getTitle()));
		holder.tvTime.setText(message.getSendTime());
		//消息的提示
		holder.tvUserHint.setText(type==1?context.getResources().getString(R.string.sender):
			context.getResources().getString(R.string.receiver));
		
		// isRead 0 shows the unread icon; any other value shows the read icon.
		if(type == 1)//只有接收的才需要读取标识
		{
			//未读已读图标
			if(message.getIsRead()==0)
			{
				holder.unReadDot.setImageResource(R.mipmap.unread);
			}
			else
			{
				holder.unReadDot.setImageResource(R.mipmap.read);
			}
		}
		else
		{
			holder.unReadDot.setVisibility(View.GONE);
		}
		
		//发件人或收件人
		String person = "";
		// A null or empty name array leaves the column blank, and one name is shown as is. With
		// more names, the first name is followed by 等 and the count, so the names A, B and C give
		// A等3人.
		if(message.getUsername() != null)
		{
			if(message.getUsername().length == 1){
				person = message.getUsername()[0];
			}
			if(message.getUsername().length>1){
				person = message.getUsername()[0]+"等"+message.getUsername().length+"人";
			}
		}
		holder.tvReceiver.setText(person);
		
		return convertView;
	}
	
	/**
	 * Caches the six views of a row so recycled rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView unReadDot;
		ImageView ivStickTag;
		TextView tvTitle;
		TextView tvReceiver;
		TextView tvTime;
		TextView tvUserHint;
	}
}
