/*
 * A press-and-hold voice recorder panel with a "before" layout for recording and an "after" layout
 * for the result. A long press starts recording and a frame animation. Releasing or cancelling the
 * touch stops both and asks MediaSupportManager for the file. Clips under one second are rejected
 * with a toast; longer ones are stored, shown with their duration and passed to
 * recordFileCallBack. Delete and restart go back to the before layout and send null. Play toggles
 * playback with a timed icon animation. setupView runs only in the two-argument constructor, and
 * both callbacks must be set before the buttons are used.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.media.MediaSupportManager;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.Closure;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class AddRecordBottomView extends LinearLayout {
	
	private LinearLayout beforeLayout;
	private RelativeLayout afterLayout;
	private ImageView pressRecordBtn;
	private TextView bottomText;
	private TextView timeText;
	private ImageView playBtn;
	private TextView delBtn;
	private TextView restartBtn;
	
	/**
	 * Set on long press and cleared when the press ends, so one press starts only one recording.
	 */
	private boolean isLongClick = false;
	/**
	 * Toggled by the play button and reset when the countdown animation ends, so a finished clip
	 * can be played again with one tap.
	 */
	private boolean isPlaying = false;
	private AnimationDrawable pressAnimation;
	
	private Context context;
	
	/**
	 * 媒体资源管理接口
	 */
	private MediaSupportManager mediaSupportManager;
	
	/**
	 * 回调的音频文件
	 */
	private MediaFile recordFile;
	/**
	 * Receives the file after a valid recording, and null after delete or restart.
	 */
	private Closure<MediaFile> recordFileCallBack;
	/**
	 * Called on every play tap with a null first argument and the shared manager.
	 */
	private CallBack<String, MediaSupportManager> callMediaInstanceBack;
	
	
	public AddRecordBottomView(Context context) {
		super(context);
	}
	public AddRecordBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.mediaSupportManager = MediaSupportManagerImpl.getInstance(context);
		setupView();
	}
	public AddRecordBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	private void setupView(){
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.add_record_bottom_view, null);
		beforeLayout = (LinearLayout) layout.findViewById(R.id.layout_before);
		afterLayout = (RelativeLayout) layout.findViewById(R.id.layout_after);
		pressRecordBtn = (ImageView) layout.findViewById(R.id.btn_press_record);
		bottomText = (TextView) layout.findViewById(R.id.text_bottom);
		timeText = (TextView) layout.findViewById(R.id.text_time);
		playBtn = (ImageView) layout.findViewById(R.id.btn_play);
		delBtn = (TextView) layout.findViewById(R.id.btn_del);
		restartBtn = (TextView) layout.findViewById(R.id.btn_restart);
		// Starts in the before layout; 0 ms rounds to 0 seconds for the time label.
		showBeforeLayout(true, 0);
		pressRecordBtn.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				if (!isLongClick){
					isLongClick = true;
					//开启动画并且开始录音
					setPressRecordAnimStart();
					// The current time in milliseconds names the file, so each recording gets a
					// new name.
					mediaSupportManager.startRecordFile("record", "" + System.currentTimeMillis());
				}
				// Returning true consumes the long press, so no click is reported when the finger
				// lifts.
				return true;
			}
		});
		pressRecordBtn.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//首先判断是否进入长按模式
				if (isLongClick){
					//手指抬起或手势被取消时停止动画及录音
					if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
						//停止录音以及动画
						stopAnim();
						isLongClick = false;
						mediaSupportManager.stopRecordFile(new Closure<MediaFile>() {
					
							@Override
							public void execute(MediaFile object) {
								if (object != null && object.getFile() != null){
									// Example: an 800 ms clip is rejected; recordFile keeps its
									// previous value and the before layout stays.
									if (object.getMillis() < 1000L){
										//录音时间不合格
										Toast.makeText(context, "录音时间太短!", Toast.LENGTH_SHORT).show();
										isLongClick = false;
										return;
									}
									recordFile = object;
									//显示录音完成时布局
									showBeforeLayout(false, object.getMillis());
									isLongClick = false;
									recordFileCallBack.execute(object);
								}
							}
						});
					}
				}
				// Returning false leaves the event unconsumed, so the button's own long-press
				// detection still sees every touch.
				return false;
			}
		});
		//点击删除按钮：删除录音文件
		delBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//删除录音文件及显示录音未完成时布局
				if (recordFile != null && recordFile.getFile() != null){
					// The file on disk is removed before the layout resets and the caller gets
					// null.
					recordFile.getFile().delete();
					showBeforeLayout(true, 0);
					recordFileCallBack.execute(null);
				}
			}
		});
		restartBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//重新录音
				showBeforeLayout(true, 0);
				// Unlike delete, restart keeps the file on disk and leaves recordFile as it is.
				recordFileCallBack.execute(null);
			}
		});
		
		//播放录音
		playBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (recordFile != null && recordFile.getFile() != null){
					//回调播放实例
					callMediaInstanceBack.execute(null, mediaSupportManager);
					if (!isPlaying){
						mediaSupportManager.startPlayer(recordFile.getFile().getPath());
						// Example: 2600 ms gives 2.6, rounded to 3 seconds, so
						// setAudioPlayAnimation runs for (3 + 1) × 1000 = 4000 ms.
						setAudioPlayAnimation(v, Math.round(recordFile.getMillis() / 1000.0f), 2);
						isPlaying = true;
					}else{
						mediaSupportManager.stopPlayerFile();
						// Passing 0 seconds still gives a one-second animation before the icon
						// resets.
						setAudioPlayAnimation(v, 0, 2);
						isPlaying = false;
					}
				}
			}
		});
		// The panel fills the parent's width and is only as tall as its content.
		addView(layout, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}
	/**
	 * 设置按下录音按钮时动画
	 */
	private void setPressRecordAnimStart(){
		
		pressRecordBtn.setBackgroundResource(R.drawable.recording_press_anim);
		// getBackground returns the drawable set on the line before, so the cast holds as long as
		// recording_press_anim is an animation-list.
		pressAnimation = (AnimationDrawable) pressRecordBtn.getBackground();
		pressAnimation.start();

		
	}
	
	/**
	 * 停止录音动画
	 */
	private void stopAnim(){
		if (pressAnimation != null){
			pressAnimation.stop();
			pressAnimation = null;
			// The static icon replaces the animated background.
			pressRecordBtn.setBackgroundResource(R.mipmap.icon_voice_record_3);
		}
	}
	
	/**
	 * 设置音频播放倒计时动画
	 * 
	 * @param v
	 * @param second
	 */
	public void setAudioPlayAnimation(final View v, int second, final int type) {
		// Type 1 uses the play animation and its icon; any other value, such as the 2 used here,
		// uses the pause pair.
		if (type == 1){
			v.setBackgroundResource(R.drawable.recording_play_anim);
		} else {
			v.setBackgroundResource(R.drawable.recording_play_pause_anim);
		}
		final AnimationDrawable frameAnimation = (AnimationDrawable) v.getBackground();
		// An alpha change from 1 to 1 leaves the view unchanged and serves only as a timer. Its
		// end stops the frame animation and restores the icon.
		AlphaAnimation alphaAnim = new AlphaAnimation(1, 1);
		// The extra second keeps the animation running slightly past the clip; 3 seconds lasts
		// 4000 ms.
		alphaAnim.setDuration((second + 1) * 1000L);
		v.startAnimation(alphaAnim);
		
		//监听播放动画结束状态
		alphaAnim.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				frameAnimation.start();
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				//设置播放状态对应值
				isPlaying = false;
				// 动画结束时停止动画，并且设置动画播放按钮背景资源
				frameAnimation.stop();
				if (type == 1){
					v.setBackgroundResource(R.mipmap.icon_voiceplay3);
				} else {
					v.setBackgroundResource(R.mipmap.icon_voice_play);
				}
			}
		});
	}
	
	/**
	 * 显示录制之前布局或之后布局<br/>
	 * 显示录制之前布局:true<Br/>
	 * 显示录制之后布局：false<br/>
	 * @param isShow
	 */
	public void showBeforeLayout(boolean isShow, long lengthMills){
		bottomText.setText(isShow ? R.string.msg_add_record_before : R.string.msg_add_record_after);
		// Math.round rounds half up: 1499 ms gives 1 second and 1500 ms gives 2.
		int seconds = Math.round(lengthMills / 1000.0f);
		timeText.setText(StringUtils.formatAudioDuration(seconds));
		beforeLayout.setVisibility(isShow ? VISIBLE : GONE);
		afterLayout.setVisibility(isShow ? GONE : VISIBLE);
	}
	
	
	/**
	 * 录音完成时回调
	 * @param recordFileCallBack
	 */
	public void setRecordFileCallBack(Closure<MediaFile> recordFileCallBack) {
		this.recordFileCallBack = recordFileCallBack;
	}
	/**
	 * 点击播放按钮时回调媒体资源管理实例
	 * @param callMediaInstanceBack
	 */
	public void setCallMediaInstanceBcak(
			CallBack<String, MediaSupportManager> callMediaInstanceBack) {
		this.callMediaInstanceBack = callMediaInstanceBack;
	}

	public LinearLayout getBeforeLayout() {
		return beforeLayout;
	}

	public RelativeLayout getAfterLayout() {
		return afterLayout;
	}

	public ImageView getPressRecordBtn() {
		return pressRecordBtn;
	}

	public TextView getBottomText() {
		return bottomText;
	}

	public TextView getTimeText() {
		return timeText;
	}

	public ImageView getPlayBtn() {
		return playBtn;
	}

	public TextView getDelBtn() {
		return delBtn;
	}

	public TextView getRestartBtn() {
		return restartBtn;
	}
	
}
