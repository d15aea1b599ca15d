/*
 * A container that inflates content_image_audio_view and exposes its text, audio icon, duration
 * label, image list and audio block for callers to fill. Only the two-argument constructor, the
 * one used by layout inflation, builds the content; the other two leave every field null. The
 * setters replace only the stored references and do not touch what is displayed.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.ixnozo.supervisor.android.R;

/**
 * 包含文字、照片和音频的内容视图
 */
public class ContentWithImageAudioView extends RelativeLayout {
	
	private Context mContext;
	private View view;
	
	/**
	 * 文字内容
	 */
	private TextView tvContent;
	private ImageView ivAudioAnim;
	private TextView tvAudioTime;
	private LinearLayout llImagesList;
	/**
	 * 音频布局：包括音频图片、时长
	 */
	private RelativeLayout rlAudio;
	
	public ContentWithImageAudioView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		setupView(mContext);
	}
	
	public ContentWithImageAudioView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public ContentWithImageAudioView(Context context) {
		super(context);
	}

	private void setupView(Context mContext){
		//绑定视图
		view = LayoutInflater.from(mContext).inflate(R.layout.content_image_audio_view, null, false);
		//文字内容
		tvContent = (TextView) view.findViewById(R.id.tv_content);
		//中间音频图标
		ivAudioAnim = (ImageView) view.findViewById(R.id.iv_audioAnim);
		//音频时长
		tvAudioTime = (TextView) view.findViewById(R.id.tv_audioTime);
		//照片列表
		llImagesList = (LinearLayout) view.findViewById(R.id.ll_imagesList);
		//音频布局：包括音频图片、时长
		rlAudio = (RelativeLayout) view.findViewById(R.id.rl_audio);
		
		//添加视图
		addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	public TextView getTvContent() {
		return tvContent;
	}

	/**
	 * Only the field changes: the TextView already in the hierarchy stays on screen, while
	 * getTvContent returns the new object.
	 */
	public void setTvContent(TextView tvContent) {
		this.tvContent = tvContent;
	}

	public ImageView getIvAudioAnim() {
		return ivAudioAnim;
	}

	public void setIvAudioAnim(ImageView ivAudioAnim) {
		this.ivAudioAnim = ivAudioAnim;
	}

	public TextView getTvAudioTime() {
		return tvAudioTime;
	}

	public void setTvAudioTime(TextView tvAudioTime) {
		this.tvAudioTime = tvAudioTime;
	}

	/**
	 * Callers add their image views to this row; it starts with whatever the layout file declares.
	 */
	public LinearLayout getLlImagesList() {
		return llImagesList;
	}

	public void setLlImagesList(LinearLayout llImagesList) {
		this.llImagesList = llImagesList;
	}

	public RelativeLayout getRlAudio() {
		return rlAudio;
	}

	/**
	 * Swapping this reference does not move the displayed audio block, so later visibility changes
	 * through the getter would affect the new object instead.
	 */
	public void setRlAudio(RelativeLayout rlAudio) {
		this.rlAudio = rlAudio;
	}

	
}
