/*
 * Bottom popup with two action buttons and a cancel button, as wide as the screen, that dims the
 * host activity's window while shown. The constructor picks the button labels by type. The dismiss
 * listener restores full opacity, so every way of closing the popup undims the window.
 */
package org.ixnozo.supervisor.android.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.DeviceUtils;

/**
 * 底部弹出的两个操作按钮加取消按钮。
 * 类型1：保存 / 提交；类型2：拍照 / 从相册选择。
 * 两个操作按钮的事件由调用者设置，调用者自己恢复背景并关闭弹出层。
 */
public class SaveRecordView extends PopupWindow {

	//布局容器视图
	private View contentView;
	//第一、第二个操作按钮和取消按钮
	private Button btn1, btn2, btnCancel;
	//记录当前上下文
	private Activity context;

	public SaveRecordView(final Activity context, int type) {
		super();
		this.context = context;
		//装载视图
		contentView = LayoutInflater.from(context).inflate(R.layout.save_record_view, null);
		this.setContentView(contentView);
		btn1 = (Button) contentView.findViewById(R.id.btn_first);
		btn2 = (Button) contentView.findViewById(R.id.btn_second);
		btnCancel = (Button) contentView.findViewById(R.id.btn_cancel);
		// Type 2 gives the photo and album labels; any other value gives save and submit.
		if (type == 2) {
			btn1.setText(R.string.take_photo);
			btn2.setText(R.string.choose_from_album);
		} else {
			btn1.setText(R.string.save);
			btn2.setText(R.string.submit);
		}
		// 宽度为屏幕宽度，高度自适应
		this.setWidth(DeviceUtils.getWindowWidth(context));
		this.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);

		// Focusable plus outside-touchable lets the back key or a tap outside dismiss the popup.
		this.setFocusable(true);
		this.setOutsideTouchable(true);
		this.update();

		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//恢复背景
				backgroundAlpha(1f);
				// dismiss also triggers the dismiss listener, which sets the alpha to 1 again.
				dismiss();
			}
		});
		// 按返回键或点击外部关闭时也恢复背景
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Runs on every dismissal, including action-button handlers that call dismiss, so
				// the alpha is always restored.
				backgroundAlpha(1f);
			}
		});
	}

	/**
	 * 在父视图所在窗口的底部弹出，背景变暗
	 */
	public void showPopupWindow(View parent) {
		// Dims before showing: 0.6 makes the whole activity window 60% opaque.
		backgroundAlpha(0.6f);
		this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * 设置所在Activity窗口的透明度
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Changes the alpha of the activity's entire window, not of a single view.
		WindowManager.LayoutParams layoutParams = context.getWindow().getAttributes();
		layoutParams.alpha = bgAlpha;
		context.getWindow().setAttributes(layoutParams);
	}

	/**
	 * 第一个按钮（保存 / 拍照）的事件监听
	 */
	public void setBtn1Listener(View.OnClickListener onClickListener) {
		btn1.setOnClickListener(onClickListener);
	}

	/**
	 * 第二个按钮（提交 / 从相册选择）的事件监听
	 */
	public void setBtn2Listener(View.OnClickListener onClickListener) {
		btn2.setOnClickListener(onClickListener);
	}
}
