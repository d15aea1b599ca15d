/*
 * Abstract base for the app's activities: onCreate hides the title bar, fills the shared context
 * and handler, sets up StatService sessions and starts JPushInterface, then calls the subclass
 * hook doOnCreate. Each lifecycle callback calls the framework method first and then a hook, so
 * subclasses put per-screen work in doOnCreate, doOnResume, doOnStop and doDestroy. onKeyDown
 * turns the back key into a press-twice-to-exit guard when a subclass returns true from couldBack.
 */
package org.ixnozo.supervisor.android.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.baidu.mobstat.StatService;

import java.io.File;

/**
 * Activity的基类。增加了对百度移动统计的支持。需要进行状态检测的任务都需在
 * {@link BaseActivity#doOnResume()}中执行。
 */
public abstract class BaseActivity extends Activity {

	protected Context context;
	protected Handler handler;
	protected File captureImageFile;

	/** 照相. **/
	protected static final int REQ_TAKE_IMAGE = 0x01;
	/** 第三方选图. **/
	protected static final int REQ_PICK_IMAGE = 0x02;
	/** 照相或第三方裁剪完图片后的再裁剪. **/
	protected static final int REQ_CROP_IMAGE = 0x03;
	/**
	 * Time of the last back press that showed the exit hint, in milliseconds; 0 means no pending
	 * press, so the first press always shows the hint.
	 */
	private Long mLastEventTime = 0L;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/***********************************************************************************
		 * 用法（在代码上和需要加统计的页面上加上如下代码）：
		 * 
		 * StatService.onResume(context);------在onResume 函数中加上本行，用于做session计算
		 * 用法（在代码上和需要加统计的页面上加上如下代码）：
		 * 
		 * StatService.onPause(context);------在onPause 函数中加上本行，用于做session计算
		 * ***********************************************************************************/
		// 去掉标题

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.context = this;
		this.handler = new Handler();
		StatService.setSessionTimeOut(30);
		StatService.setDebugOn(true);
		// 初始化极光推送
		JPushInterface.init(getApplicationContext());
		// Runs after the window feature request and field setup, so subclasses can use context and
		// handler in doOnCreate.
		doOnCreate();
	}

	/**
	 * Activity中的个性化逻辑重写此方法。
	 */
	protected abstract void doOnCreate();

	@Override
	protected void onResume() {
		super.onResume();
		StatService.onResume(this);
		doOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		StatService.onPause(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		doOnStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		doDestroy();
	}

	protected void doDestroy() {

	}

	protected void doOnResume() {

	}

	protected void doOnStop() {

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Example: presses at 10000 and 13000 ms; the first shows the toast and stores 10000, the
		// second is 3000 ms later so the activity finishes, while a press at 16000 would show the
		// toast again.
		if (couldBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			// 如果按下的是返回键
			if ((System.currentTimeMillis() - mLastEventTime) > 5000) {
				// 如果距离上次按下时超过5秒，则提示处理
				Toast.makeText(context, "再按一次返回键将退出督导APP!", Toast.LENGTH_SHORT).show();
				mLastEventTime = System.currentTimeMillis();
			} else {
				// 如果在5秒钟内则关闭页面，并清空计时
				mLastEventTime = 0L;
				this.finish();

			}
			// The key is consumed in both branches, so default back handling never runs while
			// couldBack is true.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 返回true时需在5秒内连按两次返回键才关闭页面，否则走Activity默认的返回方式。
	 */
	protected boolean couldBack() {
		return false;
	}
}
