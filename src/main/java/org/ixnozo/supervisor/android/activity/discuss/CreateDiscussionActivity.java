/*
 * First step of creating a discussion group: collects a name, checks it, then opens
 * ChooseAddresseeActivity to pick members. The title bar's right button hides the keyboard, trims
 * the input and runs checkEtAvailable. Only when that returns true does it start the chooser,
 * passing flag 1, the name and three empty member lists, and then close this screen.
 * setupTitleView runs before setupWidgetView, but the click handler reads the edit field only when
 * clicked, after both have run.
 */
package org.ixnozo.supervisor.android.activity.discuss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import java.util.ArrayList;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.message.ChooseAddresseeActivity;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

public class CreateDiscussionActivity extends Activity{
	private Context mContext;
	private EditText etDiscussionName;
	/**
	 * Holds the last submitted trimmed name; null until the first tap on the right button.
	 */
	private String discussionName = null;
	private InputMethodManager inputMethedManager;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_discussion_activity);
		
		mContext = this;
		
		setupTitleView();
		setupWidgetView();
	}
	
	private void setupTitleView() {
		inputMethedManager = 
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		TitleView tv = (TitleView) findViewById(R.id.title_view);
		tv.setLeftBtnImage(R.mipmap.btn_back);
	    tv.setRightBtnText(getResources().getString(R.string.next));
		tv.setMiddleText(getResources().getString(R.string.create_userdefined_discussion));
		
		tv.setLeftLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv.setRightLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				/*隐藏键盘 ***/
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				
				// Trimming first means surrounding spaces count neither for the blank check nor
				// toward the length limit, e.g. "  team  " becomes "team" with length 4.
				discussionName = etDiscussionName.getText().toString().trim();
				//检查讨论组名称是否可用
				if(checkEtAvailable(discussionName)){
					//跳转到选择联系人界面
					Intent intent = new Intent(mContext, ChooseAddresseeActivity.class);
					intent.putExtra("msg_or_discuss", 1);//标识需要获得讨论组被选中的人的环信id
					intent.putExtra("discussionName", discussionName);				//群/组名
					// These three lists are sent empty because the group being created has no
					// members yet.
					intent.putStringArrayListExtra("existsHXNames", new ArrayList<String>());	//所有群/组成员环信id
					intent.putStringArrayListExtra("existsId", new ArrayList<String>());			//所有群/组人成员id
					intent.putStringArrayListExtra("existsName", new ArrayList<String>());		//所有群/组成员名
					startActivity(intent);
					// Closing here means going back from the chooser does not return to this
					// screen.
					finish();
				}
				
			}
		});
	}
	
	private void setupWidgetView() {
		etDiscussionName = (EditText) findViewById(R.id.et_discussionName);
	}
	
	/**
	 * 检测用户输入讨论组名称是否存在问题
	 */
	private boolean checkEtAvailable(String discussionName) { 
		// The blank check comes first, so an empty name shows that message rather than the length
		// one.
		if (StringUtils.isBlank(discussionName)) {
			Toast.makeText(mContext, R.string.discussion_name_not_null, 
					Toast.LENGTH_SHORT).show();
			return false;
		} else if(discussionName.length()>15){
			Toast.makeText(mContext, R.string.most_15, 
					Toast.LENGTH_SHORT).show();
			return false;
		}else{
			return true;
		}
	}
	
}
