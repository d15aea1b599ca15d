/*
 * Lists Topic forum posts, showing stick and essence badges, a title, content rendered from HTML
 * with expression markup, the publisher, a relative publish time, a reply count and a rounded
 * avatar. appendTopicList supports paging by adding new topics to the list the adapter already
 * holds. getView recycles rows through a ViewHolder tag and resets every view on each bind.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.Topic;
import org.ixnozo.supervisor.android.utils.BitmapUtils;
import org.ixnozo.supervisor.android.utils.DateTimeUtils;
import org.ixnozo.supervisor.android.utils.FaceUtils;
import org.ixnozo.supervisor.android.utils.HtmlUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class TopicListAdapter extends BaseAdapter {

	private Context context;
	private List<Topic> topicList;
	private LayoutInflater layoutInflater;

	public TopicListAdapter(Context context, List<Topic> topicList) {
		this.context = context;
		this.topicList = topicList;
		this.layoutInflater = LayoutInflater.from(context);
	}

	public void appendTopicList(List<Topic> topicList) {
		// The new topics are added into the same list object that was passed to the constructor,
		// so that list must support addAll. A null argument throws a NullPointerException.
		this.topicList.addAll(topicList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return topicList.size();
	}

	@Override
	public Object getItem(int position) {
		return topicList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		Topic curTopic = topicList.get(position);
		if (convertView == null) {

			viewHolder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.topic_list_item, null);

			viewHolder.ivEssenceTag = (ImageView) convertView
					.findViewById(R.id.iv_essenceTag);
			viewHolder.ivStickTag = (ImageView) convertView
					.findViewById(R.id.iv_stickTag);
			viewHolder.ivPublisherAvatar = (ImageView) convertView
					.findViewById(R.id.iv_publisherAvatar);
			viewHolder.tvTopicName = (TextView) convertView
					.findViewById(R.id.tv_topicName);
			viewHolder.tvTopicContent = (TextView) convertView
					.findViewById(R.id.tv_topicContent);
			viewHolder.tvPublisher = (TextView) convertView
					.findViewById(R.id.tv_publisherName);
			viewHolder.tvPublishTime = (TextView) convertView.findViewById(R.id.tv_publishTime);
			viewHolder.tvReplyNum = (TextView) convertView.findViewById(R.id.tv_replyNum);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A badge shows only when the value is exactly 1; any other value hides it. Both badges
		// are set on every bind, so recycled rows never keep stale badges.
		viewHolder.ivStickTag.setVisibility(curTopic.getStick() == 1 ? View.VISIBLE
				: View.GONE);
		viewHolder.ivEssenceTag.setVisibility(curTopic.getEssence() == 1 ? View.VISIBLE
				: View.GONE);
		viewHolder.tvTopicName.setText(StringUtils.replaceSpacing(curTopic.getTitle()));
		
		// FaceUtils first converts expression markup in the content. Html.fromHtml then parses the
		// result, using HtmlUtils' image getter for img tags and no tag handler.
		Spanned spanned = Html.fromHtml(FaceUtils.getInstance().getExpressionText(context, curTopic.getContent()),
				HtmlUtils.getImageGetter(context), null);
		// Long content is cut to its first 200 characters, so a 350-character span shows only 200.
		// Spans of 200 characters or fewer are shown whole.
		viewHolder.tvTopicContent.setText(spanned.length()>200 ? spanned.subSequence(0, 200) : spanned);
		
		viewHolder.tvPublisher.setText(curTopic.getRealName());
		// The publish time is stored as a string and parsed to a long, which throws
		// NumberFormatException if it is not numeric. formatTime receives it together with the
		// current clock time.
		viewHolder.tvPublishTime.setText(DateTimeUtils.formatTime(Long.parseLong(curTopic.getPublishTime()),System.currentTimeMillis()));
		// The reply count is followed by a fixed label.
		viewHolder.tvReplyNum.setText(curTopic.getReplyNum()+" 回复");
		// This is called on every bind. In Universal Image Loader, init does nothing once a
		// configuration is already set, so only the first call takes effect.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		// The avatar URL is built by putting the topic's portrait value into a fixed upload path.
		BitmapUtils.displayImageCorner(String.format("https://uploads.example/Public/upload/%s", curTopic.getPortrait()),viewHolder.ivPublisherAvatar);
		return convertView;
	}

	private static class ViewHolder {
		ImageView ivPublisherAvatar;
		ImageView ivEssenceTag;
		ImageView ivStickTag;
		TextView tvTopicName;
		TextView tvTopicContent;
		TextView tvPublisher;
		TextView tvPublishTime;
		TextView tvReplyNum;
	}
}
