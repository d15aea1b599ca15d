/*
 * A bottom popup offering work, suggestion and event record types, plus a cancel button.
 * showPopupWindow dims the host activity's window to 0.3 and shows the popup at the bottom centre,
 * full window width. Cancel, the back key or an outside tap dismiss it, and the dismiss listener
 * sets the alpha back to 1. The type rows run whatever listeners the caller sets; this class does
 * not close the popup after a choice.
 */
package org.ixnozo.supervisor.android.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.DeviceUtils;

/**
 * 选择新增记录类型视图
 */
public class ChooseRecordTypeView extends PopupWindow {
	
	//布局容器视图
	private View contentView;
	//工作、建议、事件记录按钮
	private LinearLayout llWork, llSuggest, llEvent;
	private Button btnCancel;
	//记录当前上下文
	private Activity context;
	
	/**
	 * context is stored so backgroundAlpha can reach the activity window after construction.
	 */
	public ChooseRecordTypeView(final Activity context) {
		super();
		this.context = context;
		//装载视图
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);  
        contentView = inflater.inflate(R.layout.choose_record_type_view, null);
  
        // 设置类型选择弹出图层视图  
        this.setContentView(contentView);
      //获取组件
      	llWork = (LinearLayout) contentView.findViewById(R.id.ll_work);
      	llSuggest = (LinearLayout) contentView.findViewById(R.id.ll_suggest);
      	llEvent = (LinearLayout) contentView.findViewById(R.id.ll_event);
      	btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
		// 设置类型选择弹出框的宽度和高度    
        this.setWidth(DeviceUtils.getWindowWidth(context));
        this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);  

        // Focusable with outside touch on lets the back key and outside taps dismiss the popup,
        // which triggers the dismiss listener below.
        this.setFocusable(true);    
        this.setOutsideTouchable(true);    
        this.update();
        
        btnCancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//恢复背景
				backgroundAlpha(1f);
				//影藏视图
				dismiss();
			}
		});
        // 按返回键或点击外部关闭时也恢复背景
        this.setOnDismissListener(new OnDismissListener() {
			// Every dismiss passes through here, so the window is never left dimmed whichever way
			// the popup closes.
			@Override
			public void onDismiss() {
				backgroundAlpha(1f);
			}
		});
	}
	
	/**弹出类型选择图层
	 */
	public void showPopupWindow(View parent) {
		//背景变暗
		backgroundAlpha(0.3f);
        // 显示在父视图底部居中  
        this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);	
	}
	
	/**
	 * 背景颜色渐变
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha){
		// Changing the activity window's alpha darkens everything behind the popup; 1f restores
		// full opacity.
		WindowManager.LayoutParams layoutParams = context.getWindow().getAttributes();
		layoutParams.alpha = bgAlpha;
        context.getWindow().setAttributes(layoutParams);
	}
	/**
	 * 工作按钮事件监听
	 * @param onClickListener
	 */
	public void setWorkListener(View.OnClickListener onClickListener){
		// The listener receives clicks on the whole work row; it must call dismiss itself if the
		// popup should close.
		llWork.setOnClickListener(onClickListener);
	}
	/**
	 * 建议按钮事件监听
	 * @param onClickListener
	 */
	public void setSuggestListener(View.OnClickListener onClickListener){
		llSuggest.setOnClickListener(onClickListener);
	}
	/**
	 * 事件按钮事件监听
	 * @param onClickListener
	 */
	public void setEventListener(View.OnClickListener onClickListener){
		llEvent.setOnClickListener(onClickListener);
	}
}
