/*
 * A popup that shows a hint image for voice recording, full window width, below an anchor view.
 * The host activity's window is dimmed to 0.6 while it shows. The alpha returns to 1 through
 * dismissView or the dismiss listener, which also covers the back key and outside taps.
 */
package org.ixnozo.supervisor.android.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.DeviceUtils;

/**
 * 新增记录时录音操作提示视图
 */
public class AddRecordHintView extends PopupWindow {
	
	//布局容器视图
	private View conentView;
	//提示图片
	private ImageView ivAddRecordHint;
	//记录当前上下文
	private Activity context;
	
	public AddRecordHintView(Activity context) {
		super();
		this.context = context;
		//装载视图
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
        conentView = inflater.inflate(R.layout.add_record_hint_view, null);
  
        // 设置添加记录录音操作提示图层视图  
        this.setContentView(conentView);
      //获取组件
      	ivAddRecordHint = (ImageView) conentView.findViewById(R.id.iv_addRecordHint);
		// 设置添加记录录音操作提示弹出框的宽度和高度    
        this.setWidth(DeviceUtils.getWindowWidth(context));
        // The height follows the content, and the width comes from DeviceUtils.
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);  

        // Focusable plus outside-touchable lets the back key and outside taps close the popup,
        // which triggers the dismiss listener.
        this.setFocusable(true);    
        this.setOutsideTouchable(true);    
        this.update(); 
        // 按返回键或点击外部关闭时也恢复背景
        this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
	}
	
	/**弹出添加记录录音操作提示图层
	 */
	public void showPopupWindow(View parent) {
		//背景变暗
		backgroundAlpha(0.6f);
        //显示所在位置
        showAsDropDown(parent, parent.getLayoutParams().width / 2, -50);
	}
	
	/**
	 * 影藏视图，并且渐变背景
	 */
	public void dismissView(){
		backgroundAlpha(1f);
		dismiss();
	}
	/**
	 * 背景颜色渐变
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha){
		// The alpha applies to the whole activity window, so 1f is needed afterwards to undo the
		// dimming.
		WindowManager.LayoutParams layoutParams = context.getWindow().getAttributes();
		layoutParams.alpha = bgAlpha;
        context.getWindow().setAttributes(layoutParams);
	}
}
