package org.ixnozo.supervisor.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.discuss.DiscussionFragment;
import org.ixnozo.supervisor.android.activity.message.MessageFragment;
import org.ixnozo.supervisor.android.activity.resource.ResourceFragment;
import org.ixnozo.supervisor.android.activity.school.SchoolFragment;
import org.ixnozo.supervisor.android.application.ApplicationController;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Message;
import org.ixnozo.supervisor.android.model.response.MessageResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

/**
 * @ClassName: MainActivity
 * @Description: 主页面
 */
public class MainActivity extends FragmentActivity implements EMEventListener{
	/**
	 * views
	 */
	private Button[] mTabs;
	private TextView tvUnreadNum;//未读消息数量
	private TextView tvUnreadHXmsg;//未读环信消息数量
	private int index;
	private int currentTabIndex;

	private int unReadNum = 0;

	/**
	 * Fragment
	 */
	SchoolFragment schoolFragment;
	MessageFragment messageFragment;
	DiscussionFragment discussionFragment;
	ResourceFragment resourceFragment;
	private Fragment[] fragments;

	private Long mLastEventTime = 0L;

	private InputMethodManager inputMethedManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);
		initView();
		if (savedInstanceState == null) {
			schoolFragment = new SchoolFragment();
			messageFragment = new MessageFragment();
			discussionFragment = new DiscussionFragment();
			resourceFragment = new ResourceFragment();
			fragments = new Fragment[] { schoolFragment, messageFragment, discussionFragment, resourceFragment };
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, schoolFragment).commit();
			//获取未读消息列表
			getMsgListTask();
		} else {
			Log.d("tag","savedInstanceState != null");
			this.getSupportFragmentManager().popBackStackImmediate(null,
					FragmentManager.POP_BACK_STACK_INCLUSIVE);
			// 恢复时沿用系统已恢复的tab页，其余新建
			fragments = new Fragment[] { new SchoolFragment(), new MessageFragment(), new DiscussionFragment(), new ResourceFragment() };
			for (Fragment restored : getSupportFragmentManager().getFragments()) {
				for (int i = 0; i < fragments.length; i++) {
					if (restored != null && restored.getClass() == fragments[i].getClass()) {
						fragments[i] = restored;
					}
				}
			}
			messageFragment = (MessageFragment) fragments[1];
			currentTabIndex = savedInstanceState.getInt("currentTabIndex");
			mTabs[0].setSelected(false);
			mTabs[currentTabIndex].setSelected(true);
		}

		messageFragment.setCallUnReadMsgBack(new CallBack<String, Integer>() {
			@Override
			public void execute(String data, Integer unReadMsg) {
				if (unReadMsg != 0) {
					tvUnreadNum.setVisibility(View.VISIBLE);
					tvUnreadNum.setText(unReadMsg + "");
				} else {
					tvUnreadNum.setVisibility(View.GONE);
				}
			}
		});

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.d("tag", "onSaveInstanceState: " + outState);
		super.onSaveInstanceState(outState);
		outState.putInt("currentTabIndex", currentTabIndex);
	}

	private void initView() {
		mTabs = new Button[4];
		mTabs[0] = (Button) findViewById(R.id.btn_school);
		mTabs[1] = (Button) findViewById(R.id.btn_message);
		mTabs[2] = (Button) findViewById(R.id.btn_discuss);
		mTabs[3] = (Button) findViewById(R.id.btn_resource);
		mTabs[0].setSelected(true);
		tvUnreadNum = (TextView) findViewById(R.id.tv_unreadNum);
		tvUnreadHXmsg = (TextView) findViewById(R.id.tv_unreadHXmsg);

		inputMethedManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	}

	public void onTabClicked(View view) {
		switch (view.getId()) {
			case R.id.btn_school:
				index = 0;
				break;
			case R.id.btn_message:
				index = 1;
				break;
			case R.id.btn_discuss:
				index = 2;
				break;
			case R.id.btn_resource:
				index = 3;
				break;
		}
		if (currentTabIndex != index) {
			FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			if (!fragments[index].isAdded()) {
				trx.add(R.id.fragment_container, fragments[index]);
			}
			trx.show(fragments[index]).commit();
		}
		mTabs[currentTabIndex].setSelected(false);
		// 把当前tab设为选中状态
		mTabs[index].setSelected(true);
		currentTabIndex = index;

		DeviceUtils.hideInputMethodManager(inputMethedManager, view);
	}

	/**
	 * 新消息事件
	 */
	@Override
	public void onEvent(EMNotifierEvent event) {
		switch (event.getEvent()) {
			case EventNewMessage: // 普通消息
				if(ApplicationController.getInstance().getActivityList().size()>0){
					EMMessage message =  (EMMessage) event.getData();
					ConstantUtils.GroupNameWithUnreadMsg = message.getTo();
					if(ConstantUtils.IF_SEND_NOTIFY)
						ApplicationController.getInstance().getNotifier().onNewMsg( message );
					refreshUI();
					sendBroadcast(new Intent("action.receiver.unread.hxmsg.update"));
				}else{
					//后台消息通知
					EMMessage message =  (EMMessage) event.getData();
					ConstantUtils.GroupNameWithUnreadMsg = message.getTo();
					ApplicationController.getInstance().getNotifier().onNewMsg( message );
					sendBroadcast(new Intent("action.receiver.unread.hxmsg.update"));
				}

				break;
			case EventOfflineMessage: // 离线消息
				if(ApplicationController.getInstance().getActivityList().size()<=0){
					Log.d( "tag", "received offline messages" );
					List<EMMessage> messages = (List<EMMessage>) event.getData();
					ApplicationController.getInstance().getNotifier().onNewMesg( messages );
				}
				break;

			default:
				break;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		EMChatManager.getInstance().registerEventListener(this,
				new EMNotifierEvent.Event[] {
						EMNotifierEvent.Event.EventNewMessage,
						EMNotifierEvent.Event.EventOfflineMessage,
						EMNotifierEvent.Event.EventConversationListChanged});
		EMChat.getInstance().setAppInited();
		ApplicationController.getInstance().pushActivity(this);
		ApplicationController.getInstance().getNotifier().reset();
		refreshUI();
	}

	@Override
	protected void onStop() {
		super.onStop();
		ApplicationController.getInstance().popActivity(this);
	}

	public void refreshUI(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int count = getUnreadMsgCountTotal();
				if(count > 0 ){
					tvUnreadHXmsg.setText(String.valueOf(count));
					tvUnreadHXmsg.setVisibility(View.VISIBLE);
				}else{
					tvUnreadHXmsg.setVisibility(View.INVISIBLE);
				}
			}
		});
	}

	public int getUnreadMsgCountTotal() {
		return EMChatManager.getInstance().getUnreadMsgsCount();
	}

	/**
	 * 获取消息列表数据
	 */
	private void getMsgListTask() {
		String path = String.format("https://supervisor.example/Api-Index-MessageList-token-%s-is_send-%s-pagesize-%s-currentPage-%s.html", ConstantUtils.token,1,10,0);
		new GetRequestAsyncJob( this, getResources().getString( R.string.get_message_list ) ) {
			@Override
			public void getResult( String result ) {


				if (StringUtils.isNotEmpty(result)) {
					MessageResponse messageResponse = new Gson().fromJson(result, MessageResponse.class);
					// 更新UI
					if (messageResponse.getCode() > 0) {
						ArrayList<Message> mList = messageResponse.getMessageList();
						if (mList != null && mList.size() > 0) {
							for (int i = 0; i < mList.size(); i++) {
								if (mList.get(i).getIsRead() == 0) {
									unReadNum++;
								}
							}
							if (unReadNum > 0) {
								tvUnreadNum.setVisibility(View.VISIBLE);
								tvUnreadNum.setText(unReadNum + "");
							}
						}
					} else {
						if(messageResponse.getMsg().contains("用户未登录")){
							ReLoginListener reLoginListener = new ReLoginListener(MainActivity.this);
							reLoginListener.reLogin();
							reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
								@Override
								public void execute(String data, Boolean success) {
									if(success){
										getMsgListTask();
									}else{
										Toast.makeText(MainActivity.this, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();

									}
								}
							});
						}else{
							Toast.makeText(MainActivity.this, messageResponse.getMsg(), Toast.LENGTH_SHORT).show();
						}

					}

				}
			}
		}.execute( path );
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event){ //按返回键,退出当前界面
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if ((System.currentTimeMillis() - mLastEventTime) > 5000) {
				// 如果两次按键时间间隔大于5秒，则不处理，并更新timestamp
				Toast.makeText(getApplicationContext(), "再按一次返回键将退出督导APP!!" , Toast.LENGTH_SHORT).show();
				mLastEventTime = System.currentTimeMillis();
			} else {
				mLastEventTime = 0L;
				ConstantUtils.token = "";
				finish();
				if (LoginActivity.activityInstance != null) {
					LoginActivity.activityInstance.finish();
				}
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
