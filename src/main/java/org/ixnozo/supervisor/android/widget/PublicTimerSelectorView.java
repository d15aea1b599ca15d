/*
 * Shows a popup at the bottom of the screen where the user picks a date on wheel views, plus an
 * hour and minute when ifNeedMinute is set, with every wheel starting at the current time. The
 * constructor inflates the layout, sizes the popup to the window width and calls init, which wires
 * the cancel and save buttons and has initTimerPicker fill the wheels. getCurrentTime, setYear and
 * initCurrent compute the starting indices, and formatData turns the wheel positions back into
 * text. Opening dims the host activity's window, and every way of closing restores it;
 * setCallTimeBack must be called before save is tapped.
 */
package org.ixnozo.supervisor.android.widget;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;

/**
 * 时间模板选择类 通用的支持年月日 时分
 */
public class PublicTimerSelectorView extends PopupWindow {
	private View conentView;
	private Activity context;
	private WheelView mYear = null;
	private WheelView mMonth = null;
	private WheelView mDay = null;
	private WheelView mHour = null;
	private WheelView mMinute = null;
	/**
	 * Starting positions for the five wheels, set by initCurrent; each stays 0 when no array entry
	 * matches the current time.
	 */
	private int yearIndex, monthIndex, dayIndex, hourIndex, minIndex;
	/**
	 * setYear fills this with 100 consecutive years starting at 2015.
	 */
	private String[] yearArray = new String[100];
	private String[] monthArray = ConstantUtils.monthArray;
	private String[] minsArray = ConstantUtils.minsArray;
	private String[] hoursArray = ConstantUtils.hoursArray;
	private String[] dateArray = ConstantUtils.dateArray;
	private Context mContext;
	private boolean ifNeedMinute;// 是否需要时分选择
	/**
	 * Receives the key "time" and the formatted selection when save is tapped.
	 */
	private CallBack<String, String> callTimeBack;

	public PublicTimerSelectorView(Activity context, boolean ifNeedMinute) {
		this.context = context;
		this.ifNeedMinute = ifNeedMinute;
		// 设置布局的参数
		conentView = LayoutInflater.from(context).inflate(R.layout.time_choice,
				null);
		this.setContentView(conentView);
		// The popup spans the full window width, and its height wraps the inflated content.
		this.setWidth(DeviceUtils.getWindowWidth(context));

		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);

		// 设置PopupWindow可获得焦点
		this.setFocusable(true);
		// 设置PopupWindow可触摸补充
		this.setOutsideTouchable(true);
		// 刷新状态
		this.update();
		// 按返回键或点击外部关闭时也恢复背景
		this.setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss() {
				// Restores full opacity however the popup closes, whether by back key, outside
				// touch or dismissView.
				backgroundAlpha(1f);
			}
		});
		// 设置取消和确定的事件处理
		init();
	}

	/**
	 * 显示popupWindow
	 * 
	 * @param parent
	 */
	public void showPopupWindow(View parent) {
		// 这里是位置显示方式,在屏幕的底部

		// 设置背景颜色变暗
		backgroundAlpha(0.6f);
		// Anchored at the bottom center with no offset; parent only supplies the window to show
		// in.
		this.showAtLocation(parent, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);

	}

	/**
	 * 隐藏
	 */
	public void dismissView() {
		backgroundAlpha(1f);
		// dismiss also runs the listener set in the constructor, which sets alpha to 1 again.
		this.dismiss();
	}

	/**
	 * 设置添加屏幕的背景透明度
	 * 
	 * @param bgAlpha
	 */
	public void backgroundAlpha(float bgAlpha) {
		// Changes the host activity's window, not the popup; the edited attributes only take
		// effect once they are passed back through setAttributes.
		WindowManager.LayoutParams lp = context.getWindow().getAttributes();
		lp.alpha = bgAlpha; // 0.0-1.0
		context.getWindow().setAttributes(lp);
	}

	/**
	 * 设置取消和确定的事件处理
	 */
	private void init() {
		TextView tv_cancle = (TextView) conentView.findViewById(R.id.tv_cancel);
		TextView tv_save = (TextView) conentView.findViewById(R.id.tv_save);
		initTimerPicker();
		// 设置按钮监听
		tv_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passes the text of the current wheel positions to the callback, then closes and
				// undims; callTimeBack must already be set.
				callTimeBack.execute("time", formatData());
				dismissView();
			}
		});
		// 设置按钮监听
		tv_cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismissView();
			}
		});
	}

	/**
	 * 初始化时间选择器
	 */
	private void initTimerPicker() {
		mYear = (WheelView) conentView.findViewById(R.id.wheel_year);
		mMonth = (WheelView) conentView.findViewById(R.id.wheel_month);
		mDay = (WheelView) conentView.findViewById(R.id.wheel_day);
		mHour = (WheelView) conentView.findViewById(R.id.wheel_hour);
		mMinute = (WheelView) conentView.findViewById(R.id.wheel_minute);

		TextView mTimerHour = (TextView) conentView
				.findViewById(R.id.tv_timer_hour);
		TextView mTimerMinute = (TextView) conentView
				.findViewById(R.id.tv_timer_minute);

		// Hour and minute wheels and their labels become visible only here; otherwise they keep
		// the visibility the layout gives them.
		if (ifNeedMinute) {
			mHour.setVisibility(View.VISIBLE);
			mMinute.setVisibility(View.VISIBLE);
			mTimerHour.setVisibility(View.VISIBLE);
			mTimerMinute.setVisibility(View.VISIBLE);
		}
		// Fills yearArray and the index fields that the setSelection calls below rely on.
		getCurrentTime();

		NumberAdapter adapterYear = new NumberAdapter(yearArray);
		NumberAdapter adapterMonth = new NumberAdapter(monthArray);
		NumberAdapter adapterDate = new NumberAdapter(dateArray);
		NumberAdapter adapterHour = new NumberAdapter(hoursArray);
		NumberAdapter adapterMins = new NumberAdapter(minsArray);

		// Only the year wheel stops at its ends; the other four wrap around.
		mYear.setScrollCycle(false);
		mMonth.setScrollCycle(true);
		mDay.setScrollCycle(true);
		mHour.setScrollCycle(true);
		mMinute.setScrollCycle(true);

		mYear.setOnItemSelectedListener(mListener);
		mMonth.setOnItemSelectedListener(mListener);
		mDay.setOnItemSelectedListener(mListener);
		mHour.setOnItemSelectedListener(mListener);
		mMinute.setOnItemSelectedListener(mListener);

		mYear.setUnselectedAlpha(.5f);
		mMonth.setUnselectedAlpha(.5f);
		mDay.setUnselectedAlpha(.5f);
		mHour.setUnselectedAlpha(.5f);
		mMinute.setUnselectedAlpha(.5f);

		mYear.setAdapter(adapterYear);
		mMonth.setAdapter(adapterMonth);
		mDay.setAdapter(adapterDate);
		mHour.setAdapter(adapterHour);
		mMinute.setAdapter(adapterMins);

		// Adapters are set first so these positions exist in each wheel.
		mYear.setSelection(yearIndex, true);
		mMonth.setSelection(monthIndex, true);
		mDay.setSelection(dayIndex, true);
		mHour.setSelection(hourIndex, true);
		mMinute.setSelection(minIndex, true);
	}

	// 时间选择适配器配置
	private class NumberAdapter extends BaseAdapter {
		/**
		 * Row height in dp, converted to pixels in the constructor so every row is 40 dp tall.
		 */
		int mHeight = 40;
		String[] mData = null;

		public NumberAdapter(String[] mData) {
			mHeight = DeviceUtils.dp2px(context, mHeight);
			this.mData = mData;
		}

		@Override
		public int getCount() {
			return mData.length;
		}

		@Override
		public Object getItem(int i) {
			return mData[i];
		}

		@Override
		public long getItemId(int i) {
			// Every row reports id 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			WheelTextView tv = null;
			// Only newly created rows get layout params, size 16 and gray text; a recycled row
			// keeps whatever size and color it last had, such as 18 from the selection listener.
			if (convertView == null) {
				tv = new WheelTextView(context);
				tv.setLayoutParams(new TosGallery.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT, mHeight));

				tv.setTextSize(16);
				tv.setGravity(Gravity.CENTER);
				tv.setTextColor(context.getResources().getColor(
						R.color.text_color_gray));
			} else {
				tv = (WheelTextView) convertView;
			}
			tv.setText(mData[position]);
			return tv;
		}
	}

	private TosAdapterView.OnItemSelectedListener mListener = new TosAdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(TosAdapterView<?> parent, View view,
				int position, long id) {
			WheelTextView tv = (WheelTextView) view;
			tv.setTextSize(18);
			tv.setTextColor(PublicTimerSelectorView.this.context.getResources()
					.getColor(R.color.text_near_black_color));
			// The view's tag is read as the row's child index; the two bounds checks keep index+1
			// and index-1 within 0 to childCount-1 before the neighbors are enlarged too.
			int index = Integer.parseInt(view.getTag().toString());
			if (index < parent.getChildCount() - 1) {
				((WheelTextView) parent.getChildAt(index + 1)).setTextSize(18);
			}

			if (index > 0) {
				((WheelTextView) parent.getChildAt(index - 1)).setTextSize(18);
			}
			formatData();
		}

		@Override
		public void onNothingSelected(TosAdapterView<?> parent) {
		}
	};

	/**
	 * 根据当前时间初始化各选择项的下标
	 */
	private void getCurrentTime() {
		// Splitting the formatted text on "-" gives six fields: year, month, day, hour, minute and
		// second; the second is never read.
		Date date = new Date();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
		String showTime = sdf.format(date);
		setYear(showTime.split("-")[0]);
		initCurrent(showTime.split("-")[1], monthArray, 1);
		initCurrent(showTime.split("-")[2], dateArray, 2);
		initCurrent(showTime.split("-")[3], hoursArray, 3);
		initCurrent(showTime.split("-")[4], minsArray, 4);
	}

	/**
	 * 初始化年
	 * 
	 * @param year
	 */
	private void setYear(String year) {
		int y = Integer.parseInt(year);
		// Since sub starts at 2015 - y and rises by one each pass, y + sub is 2015 + i for any y,
		// so entries run from 2015 through 2114.
		int sub = 2015 - y;
		for (int i = 0; i < 100; i++) {
			yearArray[i] = String.valueOf(y + sub);
			sub++;
		}
		initCurrent(year, yearArray, 0);
	}

	/**
	 * 在候选数组中定位当前时间，记录对应的选择下标
	 * 
	 * @param currentTime
	 * @param candidates
	 * @param flag 0年 1月 2日 3时 4分
	 */
	public void initCurrent(String currentTime, String[] candidates, int flag) {
		// Matching is by exact text, so an entry must have the same two-digit, zero-padded form
		// the date pattern produces; with several matches the last one wins.
		for (int i = 0; i < candidates.length; i++) {
			if (currentTime.equals(candidates[i])) {
				if (flag == 0) {
					// Computed from the year rather than from i, but the two agree because
					// yearArray[k] is 2015 + k; year 2015 + k gives index k.
					yearIndex = Integer.parseInt(currentTime) - 2015;// 从2015年开始
				} else if (flag == 1) {
					monthIndex = i;
				} else if (flag == 2) {
					dayIndex = i;
				} else if (flag == 3) {
					hourIndex = i;
				} else if (flag == 4) {
					minIndex = i;
				}
			}
		}
	}

	/**
	 * 格式化目标时间
	 * 
	 * @return
	 */
	private String formatData() {
		// Reads live wheel positions, not the stored index fields these locals shadow, so the text
		// reflects what the user has scrolled to.
		int yearIndex = mYear.getSelectedItemPosition();
		int monthIndex = mMonth.getSelectedItemPosition();
		int dayIndex = mDay.getSelectedItemPosition();
		int hourIndex = mHour.getSelectedItemPosition();
		int minIndex = mMinute.getSelectedItemPosition();
		String time = null;
		// With minutes, the result is year, month and day joined by 年, 月 and 日, then a space and
		// hour:minute; without them it ends after 日.
		if (ifNeedMinute) {
			time = String.format("%s年%s月%s日 %s:%s", yearArray[yearIndex],
					monthArray[monthIndex], dateArray[dayIndex],
					hoursArray[hourIndex], minsArray[minIndex]);
		} else {
			time = String.format("%s年%s月%s日", yearArray[yearIndex],
					monthArray[monthIndex], dateArray[dayIndex]);
		}
		return time;
	}

	public void setCallTimeBack(CallBack<String, String> callTimeBack) {
		this.callTimeBack = callTimeBack;
	}
}
