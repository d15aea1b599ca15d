/*
 * Binds records to grid cells, one drag_gridview_item cell per entry in recordList. Each cell
 * shows a work-type tab (record, suggestion, or event for any other value) and a trimmed content
 * preview rendered as HTML with expression images. It also shows the label name, create time, send
 * status, up to four image thumbnails and, when the record has audio, a playable voice block.
 * Tapping the thumbnail strip opens ImagePreviewPagerActivity with the original-size image URLs.
 * Tapping the voice block starts playback and its animation.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.message.ImagePreviewPagerActivity;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.FaceUtils;
import org.ixnozo.supervisor.android.utils.HtmlUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddRecordBottomView;
import org.ixnozo.supervisor.android.view.PictureDisplayView;

/**
 * @类名: RecordsAdapter
 * @描述: 拖动排序的GridView适配器
 */
public class RecordsAdapter extends BaseAdapter {
	private Context mContext;
	private List<Record> recordList;
	private LayoutInflater layoutInflater;
	
	/**
	 * GridView
	 * @param mContext
	 * @param recordList
	 */
	public RecordsAdapter(Context mContext, List<Record> recordList) {
		this.mContext = mContext;
		this.recordList = recordList;

		layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return recordList.size();
	}

	@Override
	public Object getItem(int position) {
		return recordList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.drag_gridview_item,
					null);
			holder.rlRecordGrid = (RelativeLayout) convertView
					.findViewById(R.id.rl_recordGrid);
			holder.rlShowRecord = (RelativeLayout) convertView.findViewById(R.id.rl_showRecord);
			
			holder.llTabLayout = (LinearLayout) convertView
					.findViewById(R.id.ll_tabLayout);
			holder.llImagesList = (LinearLayout) convertView
					.findViewById(R.id.ll_imagesList);
			holder.ivRecordIcon = (ImageView) convertView
					.findViewById(R.id.iv_recordIcon);
			holder.tvRecordType = (TextView) convertView
					.findViewById(R.id.tv_recordType);
			holder.tvTagName = (TextView) convertView.findViewById(R.id.tv_tagName);
			holder.tvRecordContent = (TextView) convertView.findViewById(R.id.tv_recordContent);
			holder.tvRecordStatus = (TextView) convertView.findViewById(R.id.tv_recordStatus);
			holder.ivVoiceAnim = (ImageView) convertView.findViewById(R.id.iv_voiceAnim);
			holder.tvAudioDuration = (TextView) convertView.findViewById(R.id.tv_audioDuration);
			holder.tvCreateTime = (TextView) convertView.findViewById(R.id.tv_createTime);
			// The cell root gets AbsListView layout params, the type an AbsListView parent uses
			// for its children, with full width and content height.
			holder.rlRecordGrid
					.setLayoutParams(new AbsListView.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

			convertView.setTag(holder);
		} else {
			// On reuse, the voice block is hidden and its animation cleared so a record without
			// audio does not show the previous cell's player. The thumbnails are removed because
			// this bind adds its own images again below.
			holder = (ViewHolder) convertView.getTag();
			
			//避免语音闪烁
			holder.rlShowRecord.setVisibility(View.GONE);
			holder.rlShowRecord.clearAnimation();
			
			holder.llImagesList.removeAllViews();
			holder.llImagesList.removeAllViewsInLayout();
		}

		final Record myRecord = recordList.get(position);
		if(myRecord.getWorkType() == ConstantUtils.RECORD){
			holder.ivRecordIcon.setImageResource(R.mipmap.icon_record);
			holder.llTabLayout.setBackgroundColor(mContext.getResources().getColor(R.color.light_blue));
			holder.tvRecordType.setText(R.string.record);
			
			// Preview: spacing is normalised and trimmed, cut to the first 200 characters,
			// normalised again, and expression codes are turned into markup before Html.fromHtml
			// renders it with HtmlUtils' image getter. For example, 350 characters after trimming
			// become the first 200.
			String Content = StringUtils.replaceSpacing(myRecord.getContent()).trim();
			Content = Content.length() > 200 ? Content.substring(0, 200):Content;
			Content = StringUtils.replaceSpacing(Content);
			//添加上表情转换
			Content = FaceUtils.getInstance().getExpressionText(mContext, Content);
			holder.tvRecordContent.setText(Html.fromHtml(Content,HtmlUtils.getImageGetter(mContext), null ));
		}
		else if(myRecord.getWorkType() == ConstantUtils.SUGGESTION){
			holder.ivRecordIcon.setImageResource(R.mipmap.icon_suggestion);
			holder.llTabLayout.setBackgroundColor(mContext.getResources().getColor(R.color.light_green));
			holder.tvRecordType.setText(R.string.suggestion);
			
			String Content = StringUtils.replaceSpacing(myRecord.getContent()).trim();
			Content = Content.length() > 200 ? Content.substring(0, 200):Content;
			Content = StringUtils.replaceSpacing(Content);
			//添加上表情转换
			Content = FaceUtils.getInstance().getExpressionText(mContext, Content);
			// Only the suggestion branch removes every "<img class=" occurrence before rendering.
			if(Content.contains("<img class=")){
				Content = Content.replace("<img class=", "");
			}
			holder.tvRecordContent.setText(Html.fromHtml(Content,HtmlUtils.getImageGetter(mContext), null ));
		}
		else{
			holder.ivRecordIcon.setImageResource(R.mipmap.icon_event);
			holder.llTabLayout.setBackgroundColor(mContext.getResources().getColor(R.color.light_red));
			holder.tvRecordType.setText(R.string.event);

			String Content = StringUtils.replaceSpacing(myRecord.getContent()).trim();
			Content = Content.length() > 200 ? Content.substring(0, 200):Content;
			Content = StringUtils.replaceSpacing(Content);
			//添加上表情转换
			Content = FaceUtils.getInstance().getExpressionText(mContext, Content);
			holder.tvRecordContent.setText(Html.fromHtml(Content,HtmlUtils.getImageGetter(mContext), null ));
		}
		holder.tvTagName.setText(myRecord.getLabelName());
		holder.tvCreateTime.setText(myRecord.getCreateTime());
		// A send value of 0 shows the not-sent text in red; any other value shows the sent text in
		// gray.
		if(myRecord.getSend()==0){
			holder.tvRecordStatus.setText(R.string.record_is_not_send);
			holder.tvRecordStatus.setTextColor(mContext.getResources().getColor(
					R.color.red_almost));
		}
		else{
			holder.tvRecordStatus.setText(R.string.record_is_send);
			holder.tvRecordStatus.setTextColor(mContext.getResources().getColor(
					R.color.text_color_gray));
		}
		
		List<MediaFile> imageList = new ArrayList<MediaFile>();
		final List<String> imageUrlList = new ArrayList<String>();
		if(myRecord.getImages() != null){
			// At most four images are used; subList gives a view of the record's first four, so a
			// record with 6 images shows 4 thumbnails and previews the same 4.
			if(myRecord.getImages().size() > 4){
				imageList = myRecord.getImages().subList(0, 4);
			}
			else{
				imageList = myRecord.getImages();
			}
			
			// Each image yields two URLs. The thumbnail id builds the view added to the strip, and
			// the original id goes into imageUrlList for the preview, so the preview order matches
			// the strip.
			for(int i=0; i < imageList.size(); i++){
				String imageUrl = String.format("https://supervisor.example/Public/upload/"
						+ imageList.get(i).getThumbId().trim());
				holder.llImagesList.addView(PictureDisplayView.displayImage(
						mContext, imageUrl));
				imageUrl = String.format("https://supervisor.example/Public/upload/"
						+ imageList.get(i).getOriginalId().trim());
				imageUrlList.add(imageUrl);
			}
			
			// The listener is set only when the image list is non-null and captures this bind's
			// URL list. It clears the shared ConstantUtils.IF_ENABLE_DELETE flag before launching
			// the preview.
			holder.llImagesList.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
					ConstantUtils.IF_ENABLE_DELETE = false;
					Bundle bundle = new Bundle();
					// The cast holds because imageUrlList was created as an ArrayList above.
					bundle.putStringArrayList("imageUrlList", (ArrayList<String>)imageUrlList);
					intent.putExtras(bundle);
					mContext.startActivity(intent);
				}
			});
		}
		
		// The voice block is shown only for non-empty audio; otherwise it stays hidden from the
		// reuse reset or the layout's initial state.
		if(StringUtils.isNotEmpty(myRecord.getAudio()))
		{
			holder.rlShowRecord.setVisibility(View.VISIBLE);
			// A missing duration displays formatAudioDuration(0); a duration string that is not an
			// integer makes parseInt throw NumberFormatException while binding.
			if(StringUtils.isNotEmpty(myRecord.getAudioDuration()))
			{
				holder.tvAudioDuration.setText(StringUtils.formatAudioDuration(
						Integer.parseInt(myRecord.getAudioDuration())));
			}
			else
			{
				holder.tvAudioDuration.setText(StringUtils.formatAudioDuration(0));
			}
			
			// A final copy, so the anonymous listener can reach this cell's animation view.
			final ViewHolder audioHolder = holder;
			holder.rlShowRecord.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The audio id is placed into the server's audio URL pattern. Each tap creates
					// a new MediaSupportManagerImpl to play it and a new AddRecordBottomView to
					// animate ivVoiceAnim for getAudioTime.
					String audioUrl = String.format("https://supervisor.example/Api-Index-showAudio-audio-%s.html",
							myRecord.getAudio());
					new MediaSupportManagerImpl(mContext).startPlayer(audioUrl);
					new AddRecordBottomView(mContext).setAudioPlayAnimation(audioHolder.ivVoiceAnim,
							myRecord.getAudioTime(), 1);
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Caches the cell's views; it is stored as the view tag and read back on reuse.
	 */
	private static class ViewHolder {
		RelativeLayout rlRecordGrid;
		RelativeLayout rlShowRecord;
		LinearLayout llTabLayout, llImagesList;
		ImageView ivRecordIcon, ivVoiceAnim;
		TextView tvRecordType, tvTagName, tvRecordContent;
		TextView tvRecordStatus, tvAudioDuration, tvCreateTime;
	}
}
