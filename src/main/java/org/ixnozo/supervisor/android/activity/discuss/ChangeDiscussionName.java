/*
 * Lets the user rename an existing EaseMob group. onCreate reads "groupId" from the launching
 * intent's extras and loads the group's current name, which setupTitleView puts into the edit
 * field. The title bar's save button trims the typed text and, if it isn't empty, hands it to
 * changeDiscussionName. That method renames the group on a worker thread, then on the UI thread
 * broadcasts "action.receiver.change.discussion.name", closes the screen and shows a toast.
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

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

public class ChangeDiscussionName extends Activity{
	private EditText etNewDiscussionName;
	private InputMethodManager inputMethedManager;
	
	private String discussionName;
	
	private Context mContext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_discussion_name_activity);
		mContext = this;
		Bundle bundle = getIntent().getExtras();
		// The same extra is read again inside the worker thread, so the launching intent must
		// carry it for both steps.
		String groupId = bundle.getString("groupId");
		EMGroup group = EMGroupManager.getInstance().getGroup(groupId);
		// Kept so setupTitleView can prefill the edit field with it.
		discussionName = group.getGroupName();				//讨论组名称
		
		setupTitleView();
		
	}
	private void setupTitleView() {
		inputMethedManager = 
				(InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		TitleView tv = (TitleView) findViewById(R.id.title_view);
		tv.setLeftBtnImage(R.mipmap.btn_back);
	    tv.setRightBtnText(getResources().getString(R.string.save));
		tv.setMiddleText(getResources().getString(R.string.change_discussion_name));
		
		tv.setLeftLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		tv.setRightLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				// The field is overwritten with the typed name here, before the server call has
				// succeeded.
				discussionName = etNewDiscussionName.getText().toString().trim();
				if(StringUtils.isEmpty(discussionName)){
					Toast.makeText(mContext,"群名不能为空！", Toast.LENGTH_SHORT).show();
				}else{
					changeDiscussionName(discussionName);
				}
			}
		});
		
		// Assigned after the listeners are registered; the save handler reads it only on a click,
		// by which time it is set.
		etNewDiscussionName = (EditText) findViewById(R.id.et_newDiscussionName);
		etNewDiscussionName.setText(discussionName);
		// Puts the cursor after the prefilled text, e.g. at index 6 for a six-character name.
		etNewDiscussionName.setSelection(discussionName.length());
	}
	
	//修改群名 需要网络通信，开辟一个线程
		private void changeDiscussionName(final String name){
			// changeGroupName needs the network, so it runs off the UI thread, and UI work is
			// posted back through runOnUiThread.
			new Thread(new Runnable() {
				public void run() {
					try {
						Bundle bundle = getIntent().getExtras();
						String groupId = bundle.getString("groupId");
						EMGroupManager.getInstance().changeGroupName(groupId, name);
						runOnUiThread(new Runnable() {
							public void run() {
								// The broadcast has no extras, so the new name is not passed along
								// in it.
								Intent intent = new Intent("action.receiver.change.discussion.name");
								sendBroadcast(intent);
								
								finish();
								Toast.makeText(getApplicationContext(), "修改成功！", 
										Toast.LENGTH_SHORT).show();
							}
						});
						
					} catch (EaseMobException e) {
						// On failure the screen stays open and no toast is shown.
						e.printStackTrace();
					}
				}
			}).start();
		}
		
}
