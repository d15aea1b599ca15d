package org.ixnozo.supervisor.android.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.DeviceUtils;

/**
 * A panel with choose-photo, take-photo and cancel buttons, inflated from add_pic_bottom_view. The
 * caller supplies each button's click listener through a setter. Only the one- and two-argument
 * constructors call setupView; the three-argument one leaves the buttons unset, so the setters
 * need one of the other two.
 */
public class AddPicBottomView extends LinearLayout {
	
	private LinearLayout takeImageLayout;
	private Button pickBtn;
	private Button takeBtn;
	private Button cancelBtn;
	
	public AddPicBottomView(Context context) {
		super(context);
		setupView(context);
	}
	public AddPicBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}
	@TargetApi(19)
	public AddPicBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
	
	
	private void setupView(Context context){
		LinearLayout layout = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.add_pic_bottom_view, null);
		takeImageLayout = (LinearLayout) layout.findViewById(R.id.layout_take);
		// Stretching the take-image section to the full window width makes it span the screen
		// whatever this view's own parameters are.
		takeImageLayout.setLayoutParams(new LinearLayout.LayoutParams(DeviceUtils.getWindowWidth(context), LinearLayout.LayoutParams.WRAP_CONTENT));
		
		pickBtn = (Button) layout.findViewById(R.id.btn_choose_pic);
		takeBtn = (Button) layout.findViewById(R.id.btn_take_pic);
		cancelBtn = (Button) layout.findViewById(R.id.btn_cancel);
		
		// The inflated root was built without a parent, so it appears only once added here.
		addView(layout);
	}
	
	public void setPickBtnClickListener(View.OnClickListener onClickListener){
		pickBtn.setOnClickListener(onClickListener);
	}
	
	public void setTakeBtnClickListener(View.OnClickListener onClickListener){
		takeBtn.setOnClickListener(onClickListener);
	}
	
	public void setCancelBtnClickListener(View.OnClickListener onClickListener){
		cancelBtn.setOnClickListener(onClickListener);
	}
	/**
	 * 是否显示照片类型选择项<br/>
	 * 显示（调用照相机）：true<br/>
	 * 不显示（调用选择照片）：false
	 * @param isShow
	 */
	public void showTakeImageLayout(boolean isShow){
		// GONE also frees the section's space, so the panel shrinks, unlike INVISIBLE.
		takeImageLayout.setVisibility(isShow?VISIBLE:GONE);
	}
}
