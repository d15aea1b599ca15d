/*
 * A title bar that inflates a layout with a left image, a right image, two right texts and a
 * middle title, and places it inside itself. It exposes those children through getters and click
 * setters, and offers setters that choose which right-side element shows.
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
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class TitleView extends RelativeLayout {

	private ImageView ivLeftImage;
	private ImageView ivRightImage;
	private TextView tvRightText;
	private TextView tvRightText2;
	private TextView tvTitleText;
	private LinearLayout llLeftLayout;
	private LinearLayout llRightLayout;
	
	/**
	 * Only the two-argument constructor inflates the layout. Through this constructor and the
	 * three-argument one every child field stays null.
	 */
	public TitleView(Context context) {
		super(context);
	}

	public TitleView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setupView(context);
	}
	
	/**
	 * The layout is inflated without a parent. Its size comes from the params passed to addView:
	 * full width and a height of DeviceUtils.dp2px(context, 50).
	 */
	private void setupView(Context context){
		// 加载标题栏布局
		View view = LayoutInflater.from(context).inflate(R.layout.title_view, null, false);

		ivLeftImage = (ImageView) view.findViewById(R.id.iv_leftImage);
		ivRightImage = (ImageView) view.findViewById(R.id.iv_rightImage);
		tvRightText = (TextView) view.findViewById(R.id.tv_rightText);
		tvRightText2 = (TextView) view.findViewById(R.id.tv_rightText2);
		tvTitleText = (TextView) view.findViewById(R.id.tv_titleText);
		llLeftLayout = (LinearLayout) view.findViewById(R.id.ll_leftLayout);
		llRightLayout = (LinearLayout) view.findViewById(R.id.ll_rightLayout);
		
		// 添加到本身的布局中
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(context, 50));
		// The child fields must be assigned before this call, because they are looked up in the
		// detached inflated view.
		addView(view, params);
	}

	public TitleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/*-------------------------------------------------
	 * getter
	 -------------------------------------------------*/
	public ImageView getLeftBtn() {
		// Returns null unless the instance was built through the two-argument constructor.
		return ivLeftImage;
	}
	public ImageView getRightBtn() {
		return ivRightImage;
	}
	public TextView getRightTextBtn() {
		return tvRightText;
	}
	public TextView getRightText2Btn() {
		return tvRightText2;
	}
	public TextView getTitleText() {
		return tvTitleText;
	}
	
	/*-------------------------------------------------
	 * setter
	 -------------------------------------------------*/
	public void setLeftLayoutOnClicker(OnClickListener leftClicker){
		// The listener goes on the whole left container, not only on its image.
		llLeftLayout.setOnClickListener(leftClicker);
	}
	public void setRightLayoutOnClicker(OnClickListener rightClicker){
		llRightLayout.setOnClickListener(rightClicker);
	}
	public void setRightTextOnClicker(OnClickListener rightTextClicker){
		tvRightText.setOnClickListener(rightTextClicker);
	}
	public void setRightText2OnClicker(OnClickListener rightTextClicker){
		tvRightText2.setOnClickListener(rightTextClicker);
	}
	public void setLeftBtnImage(int res) {
		this.ivLeftImage.setBackgroundResource(res);
	}
	public void setRightBtnImage(int res) {
		// Showing the image hides both right texts, so the image stands alone on the right.
		this.ivRightImage.setVisibility(View.VISIBLE);
		this.tvRightText.setVisibility(View.GONE);
		this.tvRightText2.setVisibility(View.GONE);
		this.ivRightImage.setBackgroundResource(res);
	}
	public void setRightBtnText(String str) {
		// Only the image is hidden here; the second text keeps whatever visibility it had.
		this.ivRightImage.setVisibility(View.GONE);
		this.tvRightText.setVisibility(View.VISIBLE);
		this.tvRightText.setText(str);
	}
	public void setRightBtnText2(String str) {
		// Only the image is hidden here; the first text keeps its visibility.
		this.ivRightImage.setVisibility(View.GONE);
		this.tvRightText2.setVisibility(View.VISIBLE);
		this.tvRightText2.setText(str);
	}
	public void setRightTextAndImage(String text, int res) {
		// Each part shows only when given a value. For example, ("Save", 0) shows the text and
		// hides the image, while ("", res) shows only the image. The second text is not touched.
		this.tvRightText.setVisibility(StringUtils.isEmpty(text) ? View.GONE : View.VISIBLE);
		this.ivRightImage.setVisibility(res==0 ? View.GONE : View.VISIBLE);
		if(StringUtils.isNotEmpty(text)){
			this.tvRightText.setText(text);
		}
		// A resource id of 0 leaves the previous background in place, though the image is already
		// hidden above.
		if(res!=0){
			this.ivRightImage.setBackgroundResource(res);
		}
	}
	public void setMiddleText(String str) {
		this.tvTitleText.setText(str);
	}
	
}
