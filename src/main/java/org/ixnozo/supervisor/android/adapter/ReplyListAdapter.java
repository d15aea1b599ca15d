/*
 * Binds a discussion thread to list rows: position 0 is the topic itself, and every later position
 * is a reply from the same Topic list. getView inflates reply_list_item once per row, caches its
 * views in a ViewHolder kept in the view tag, and switches between the topic block and the reply
 * block by visibility. Each reply gets a button that opens AddDiscussionActivity with the area,
 * topic, floor and user name. Images go to a nested ImageAdapter, and audio rows get a click
 * listener from audioClickListener that plays the clip and animates the voice icon.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.discuss.AddDiscussionActivity;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.Topic;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddRecordBottomView;

/**
 * 主题回复列表
 *
 */
public class ReplyListAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater layoutInflater;
    private List<Topic> replyList;
    /**
     * Sent as the "is_reply" extra whenever the reply button starts AddDiscussionActivity.
     */
    private final int IS_REPLY = 0x03;
    /**
     * These identify the thread on screen and are copied into every reply intent, so one adapter
     * serves exactly one area and topic.
     */
    private int areaId, topicId;

    /**
     * The list is held by reference rather than copied, so changes to it appear only after
     * notifyDataSetChanged is called.
     */
    public ReplyListAdapter(Context context, List<Topic> list, int areaId, int topicId) {
        this.context = context;
        this.replyList = list;
        this.areaId = areaId;
        this.topicId = topicId;
        this.layoutInflater = LayoutInflater.from(context);
    }


    @Override
    public int getCount() {
        return replyList.size();
    }

    @Override
    public Object getItem(int i) {
        return replyList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids shift whenever entries are inserted or
        // removed.
        return i;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        final ViewHolder holder;
        // Read before the recycling branch because the binding code and both click listeners below
        // close over this reply.
        final Topic reply = replyList.get(i);

        if (view == null) {
            holder = new ViewHolder();
            // Inflated with a null parent, so the inflater does not apply the layout params of the
            // row's XML root.
            view = layoutInflater.inflate(R.layout.reply_list_item, null);
            holder.llFirstItem = (LinearLayout) view.findViewById(R.id.ll_firstItem);
            holder.llOtherItem = (LinearLayout) view.findViewById(R.id.ll_otherItem);

            holder.ivStickTag = (ImageView) view.findViewById(R.id.iv_stickTag);
            holder.tvTopicName = (TextView) view.findViewById(R.id.tv_topicName);
            holder.tvCreater = (TextView) view.findViewById(R.id.tv_creater);
            holder.tvPublishTime = (TextView) view.findViewById(R.id.tv_publishTime);
            holder.lvImages = (ListView) view.findViewById(R.id.lv_images);

            holder.tvFloor = (TextView) view.findViewById(R.id.tv_floor);
            holder.tvReplyName = (TextView) view.findViewById(R.id.tv_replyName);
            holder.tvReplyTime = (TextView) view.findViewById(R.id.tv_replyTime);
            holder.tvReplyContent = (TextView) view.findViewById(R.id.tv_replyContent);
            holder.tvAudioDuration = (TextView) view.findViewById(R.id.tv_audioDuration);
            holder.ivVoiceAnim = (ImageView) view.findViewById(R.id.iv_voiceAnim);
            holder.rlAudio = (RelativeLayout) view.findViewById(R.id.rl_audio);
            holder.btnReply = (Button) view.findViewById(R.id.btn_reply);

            // Keeping the holder in the tag lets a recycled view skip all the findViewById lookups
            // on later binds.
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }


        // The first list entry is the topic post, so position 0 always shows the topic header and
        // every other position shows a numbered floor.
        if (i == 0) {
            //主题
            holder.llFirstItem.setVisibility(View.VISIBLE);
            holder.llOtherItem.setVisibility(View.GONE);

            // A stick value of 1 shows the pin icon; any other value hides it, which also resets a
            // recycled row.
            holder.ivStickTag.setVisibility(reply.getStick() == 1 ? View.VISIBLE : View.GONE);
            holder.tvTopicName.setText(reply.getTitle());
            holder.tvCreater.setText("创建人： " + reply.getRealName());
            holder.tvPublishTime.setText("发布时间： " + reply.getPublishTime());
            // tvReplyContent is shared by both blocks, so the topic body and the reply bodies use
            // the same text view.
            holder.tvReplyContent.setText(reply.getContent());

        } else {
            //回复
            holder.llFirstItem.setVisibility(View.GONE);
            holder.llOtherItem.setVisibility(View.VISIBLE);

            // Example: floor 3 is shown as "3楼".
            holder.tvFloor.setText(reply.getFloor() + "楼");
            holder.tvReplyName.setText(reply.getUserName());
            holder.tvReplyTime.setText(reply.getReplyTime());
            holder.tvReplyContent.setText(reply.getContent());

            // A fresh listener is attached on each bind, so a recycled row opens the reply screen
            // for its current reply rather than the previous one.
            holder.btnReply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, AddDiscussionActivity.class);
                    intent.putExtra("is_reply", IS_REPLY);
                    intent.putExtra("areaId", areaId);
                    intent.putExtra("topicId", topicId);
                    // Floor and user name tell the next screen which reply is being answered.
                    intent.putExtra("floor", reply.getFloor());
                    intent.putExtra("username", reply.getUserName());
                    context.startActivity(intent);
                }
            });

        }

        // Only each image's originalId is passed on.
        if (reply.getImages() != null) {
            List<String> list = new ArrayList<>();
            for (int j = 0; j < reply.getImages().size(); j++) {
                list.add(reply.getImages().get(j).getOriginalId());
            }
            ImageAdapter listAdapter = new ImageAdapter(context, list);
            holder.lvImages.setAdapter(listAdapter);
        } else {
            // Clearing the adapter keeps a recycled row from showing the previous reply's images.
            holder.lvImages.setAdapter(null);
        }

        // The duration label and click handler are bound only when an audio id exists; otherwise
        // the whole audio block is hidden.
        if (reply.getAudio() != null) {
            holder.rlAudio.setVisibility(View.VISIBLE);
            holder.tvAudioDuration.setText(StringUtils.formatAudioDuration(reply.getAudioTime()));
            holder.rlAudio.setOnClickListener(audioClickListener(holder, reply, i));
        } else {
            holder.rlAudio.setVisibility(View.GONE);
        }


        return view;

    }


    /**
     * Builds a handler bound to one row's holder and reply; getView makes a new one on every bind,
     * so it always refers to the reply currently shown.
     */
    private View.OnClickListener audioClickListener(final ViewHolder holder, final Topic reply, final int i ) {

        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only clicks on the audio block are handled; any other view id does nothing.
                switch (view.getId()) {
                    case R.id.rl_audio:

                        // The reply's audio id is substituted into a fixed URL pattern to form the
                        // stream address.
                        String uri = String.format("https://audio-server.example/Api-Index-showAudio-audio-%s.html", reply.getAudio());
                        // A new player manager is created on every click, and the adapter keeps no
                        // reference to it.
                        MediaSupportManagerImpl mediaMgr = new MediaSupportManagerImpl(context);
                        mediaMgr.startPlayer(uri);

                        AddRecordBottomView addRecordBottomView = new AddRecordBottomView(context);
                        // The animation length is the reply's audio time.
                        addRecordBottomView.setAudioPlayAnimation(holder.ivVoiceAnim, reply.getAudioTime(), 0x01);
                        break;
                }
            }
        };
    }


    /**
     * Holds the views of both the topic and the reply layouts of one row, looked up once when the
     * row is inflated.
     */
    private static class ViewHolder {
        LinearLayout llFirstItem, llOtherItem;
        ImageView ivStickTag;
        TextView tvTopicName, tvCreater, tvPublishTime, tvFloor, tvReplyName, tvReplyTime, tvReplyContent, tvAudioDuration;
        ListView lvImages;
        private ImageView ivVoiceAnim;
        Button btnReply;
        private RelativeLayout rlAudio;
    }


}
