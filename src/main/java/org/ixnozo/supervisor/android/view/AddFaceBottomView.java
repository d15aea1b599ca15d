/*
 * A bottom panel that pages emoji grids in a ViewPager with a row of indicator dots, and edits a
 * target EditText when a grid cell is tapped. setupView runs once the layout is inflated, builds
 * one GridView per list from FaceUtils, then the dots, then the pager. The page listener keeps
 * current up to date, so a tap looks up the adapter of the visible page. A cell with a character
 * inserts that face at the cursor, and a null item deletes a face code before the cursor. Spans
 * inserted here or reported by the FaceUtils callback are kept in savedSpannableStrings.
 * setInputContent must be called before any tap can insert text.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.FaceAdapter;
import org.ixnozo.supervisor.android.adapter.ViewPagerAdapter;
import org.ixnozo.supervisor.android.model.FaceEmoji;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.FaceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class AddFaceBottomView extends RelativeLayout implements AdapterView.OnItemClickListener{
	// 底部表情
	private ViewPager viewPager;
	// 显示表情下面的小圆点
	private LinearLayout pointLayout;
	// 显示表情列表
	private List<List<FaceEmoji>> emojis;
	private List<View> pageViews;
	private ArrayList<ImageView> pointViews;
	private ArrayList<FaceAdapter> faceAdapters;
	private ViewPagerAdapter viewPagerAdapter;
	/**
	 * Index of the visible page, set by onPageSelected; onItemClick uses it to choose which
	 * adapter the tapped position belongs to.
	 */
	private int current = 0;

	private EditText inputContent;

	/**
	 * Only the two-argument constructor stores this, and setupView passes it to every GridView,
	 * dot and adapter it creates.
	 */
	private Context context;
	/**
	 * Grows on each insert and on each FaceUtils callback, and shrinks on delete; the getter hands
	 * out this same list, not a copy.
	 */
	private List<SpannableString> savedSpannableStrings = new ArrayList<>();
	
	public AddFaceBottomView(Context context) {
		super(context);
	}
	public AddFaceBottomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public AddFaceBottomView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The children view_pager and layout_points exist only after inflation, so findViewById in
		// setupView must run here and not in a constructor.
		setupView();
		
	}

	/**
	 * 设置输入的目标EditText
	 * @param editText 要插入文字的EditText
	 */
	public void setInputContent(EditText editText){
		inputContent = editText;
	}
	
	/**
	 * 获取已经保存的表情文字
	 * @return SpannableString列表
	 */
	public List<SpannableString> getSavedSpannableStrings(){
		return savedSpannableStrings;
	}
	
	private void setupView() {
		viewPager = (ViewPager) findViewById(R.id.view_pager);
		pointLayout = (LinearLayout) findViewById(R.id.layout_points);
		
		//获取表情列表
		emojis = FaceUtils.getInstance().emojiLists;
		// 将表情载入到gridview
		pageViews = new ArrayList<>();
		faceAdapters = new ArrayList<>();
		// One page per inner list; with 6 columns, a list of 20 faces fills 4 rows, the last row
		// holding 2.
		for (int i = 0; i < emojis.size(); i++) {
			GridView view = new GridView(context);
			
			FaceAdapter adapter = new FaceAdapter(context, emojis.get(i));
			view.setAdapter(adapter);
			faceAdapters.add(adapter);
			
			// Every grid shares this one listener, so onItemClick cannot tell the grids apart and
			// relies on current instead.
			view.setOnItemClickListener(this);
			view.setNumColumns(6);
			view.setBackgroundColor(Color.TRANSPARENT);
			view.setHorizontalSpacing(1);
			view.setVerticalSpacing(20);
			view.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			view.setCacheColorHint(0);
			view.setPadding(5, 5, 5, 5);
			view.setSelector(new ColorDrawable(Color.TRANSPARENT));
			view.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			view.setGravity(Gravity.CENTER);
			pageViews.add(view);
		}
		// pageViews must be filled first: the dots are counted from it and the pager adapter wraps
		// it.
		setupPointLayout();
		setupViewPager();
		// Spans that FaceUtils produces elsewhere are recorded too, so later deletes can match
		// them.
		FaceUtils.getInstance().setCallFaceBack(new CallBack<String, SpannableString>() {

			@Override
			public void execute(String ObjEvent, SpannableString objData) {
				savedSpannableStrings.add(objData);
			}
		
		});
	}


	
	private void setupViewPager(){
		viewPagerAdapter = new ViewPagerAdapter(pageViews);
		viewPager.setAdapter(viewPagerAdapter);
		// Page 0 matches the first dot, which setupPointLayout already highlights.
		viewPager.setCurrentItem(0);
		current = 0;
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				current = position;
				changePoint(position);
			}
			
			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}
			
			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}
	
	/**
	 * 当滑动表情页面时，改变指示器圆点
	 * 
	 * @param selected
	 */
	public void changePoint(int selected) {
		// Example: with 3 pages and selected 1, dots 0 and 2 get dot1 and dot 1 gets dot2.
		for (int i = 0; i < pointViews.size(); i++) {
			if (selected == i) {
				pointViews.get(i).setBackgroundResource(R.mipmap.dot2);
			} else {
				pointViews.get(i).setBackgroundResource(R.mipmap.dot1);
			}
		}
	}
	
	/**
	 * 设置表情页面下面的小圆点
	 */
	private void setupPointLayout() {
		pointViews = new ArrayList<>();
		for (int i = 0; i < pageViews.size(); i++) {
			ImageView imageView = new ImageView(context);
			imageView.setBackgroundResource(R.mipmap.dot1);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			params.leftMargin = 10;
			params.rightMargin = 10;
			// The fixed 8 by 8 size replaces the wrap_content values passed in just above; the
			// margins add 10 on each side.
			params.width = 8;
			params.height = 8;
			pointLayout.addView(imageView, params);
			// The first dot starts selected, matching the pager's first page.
			if (i == 0) {
				imageView.setBackgroundResource(R.mipmap.dot2);
			}
			pointViews.add(imageView);

		}
	}

	/**
	 * 处理选中的表情，把他添加到EditText中
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
		// arg2 is the position inside the tapped grid, so it only makes sense with the adapter of
		// the current page.
		FaceEmoji emoji = (FaceEmoji) faceAdapters.get(current).getItem(arg2);
		// A non-null emoji with an empty character does nothing; only a null item takes the delete
		// branch.
		if (emoji != null && !StringUtils.isEmpty(emoji.getCharacter())) {
			if (inputContent != null) {
				// Focusing first makes the cursor the caret the user sees.
				inputContent.requestFocus();
				SpannableString spannableString = FaceUtils.getInstance().addFace(getContext(), emoji.getId(), emoji.getCharacter());
				savedSpannableStrings.add(spannableString);
				
				int index = inputContent.getSelectionStart();// 获取光标所在位置
				String text = inputContent.getText().toString();
				// Inserting into the editable text keeps the span at the cursor; at the end of the
				// text, append gives the same result.
				if (index != text.length()) {
					StringBuilder sb = new StringBuilder(text);
					sb.insert(index, spannableString);
					inputContent.getEditableText().insert(index, spannableString);
				} else {
					inputContent.append(spannableString);
				}
			}
			// 如果点击的是表情的删除按钮
		} else if (emoji == null) {
			// At position 0 cursorChar stays 0, so the ']' test below fails and nothing is
			// removed.
			int selection = inputContent.getSelectionStart();
			char cursorChar = 0;
            if (selection != 0) {
                cursorChar = inputContent.getText().toString().charAt(selection - 1);
            }
            // A face code is only removed when ']' sits just before the cursor. For example,
            // "[ab]" with '[' four back removes 4 characters, and "[a]" removes 3. A ']' with
            // fewer characters before it than a face code has is left alone.
            if(savedSpannableStrings.size() > 0 && cursorChar == ']' && selection >= 3){
            	//光标前第三个字符是'['时截取三个字符，否则截取四个字符
            	int length = 3 ;
            	char thirdCharBefore = inputContent.getText().toString().charAt(selection - 3);
            	if (thirdCharBefore != '['){
            		length = 4;
            	}
            	if (selection < length){
            		return;
            	}
                String startString = inputContent.getText().toString().substring(selection - length, selection);
                SpannableString spanString = new SpannableString(startString);
                // The range is the length characters just before the cursor, the same text that
                // was copied into spanString.
                inputContent.getText().delete(selection - spanString.length(), selection);
                savedSpannableStrings.remove(spanString);
            }
		}
	}
}
