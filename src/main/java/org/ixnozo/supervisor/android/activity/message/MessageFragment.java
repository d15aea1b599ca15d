/*
 * Message tab hosting two child fragments, received and sent, that are swapped by two tab layouts
 * found in the parent activity's view. onActivityCreated builds both children but adds only the
 * received one. changeFragment hides the current child, adds the target the first time it is used
 * and then shows it, so each child is created once and kept afterwards. The unread-count callback
 * reaches the received child whether it is set before or after the children exist, and this
 * fragment's own hidden state is saved and reapplied on recreation.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.person.PersonInfo;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 消息页：收件箱(MessageReceived)与已发送(MessageSend)两个子页面
 */
public class MessageFragment extends Fragment {

	private RelativeLayout[] mTabs;

	/**
	 * Tab asked for by the last click, 0 for received and 1 for sent; it indexes both mTabs and
	 * fragments.
	 */
	private int index = 0;
	/**
	 * Tab currently shown; it starts at 0 to match the received child that is added first.
	 */
	private int currentTabIndex;

	private Fragment[] fragments;
	private MessageReceived messageReceived;
	private MessageSend messageSend;

	private CallBack<String, Integer> callUnReadMsgBack;//传递未读消息个数

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.message_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Re-hides this fragment after recreation if it was hidden when its state was saved.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isHidden")) {
			getFragmentManager().beginTransaction().hide(this).commit();
		}

		setupTitleView();
		initView();

		messageReceived = new MessageReceived();
		// Passes on any callback set before this point; setCallUnReadMsgBack covers calls made
		// later.
		messageReceived.setCallUnReadMsgBack(callUnReadMsgBack);
		messageSend = new MessageSend();

		fragments = new Fragment[]{messageReceived, messageSend};
		// Children go into the activity's fragment manager, not a child manager, but into the
		// container inside this fragment's layout.
		getActivity().getSupportFragmentManager().beginTransaction()
				.add(R.id.message_fragment_container, messageReceived).commit();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isHidden", isHidden());
	}

	private void setupTitleView() {
		// Title bar and tab views are looked up in the activity's view tree, so they must exist
		// there once the activity has been created.
		TitleView titleView = (TitleView) getActivity().findViewById(R.id.title_view_message);
		titleView.setLeftBtnImage(R.mipmap.btn_user_info);
		titleView.setRightBtnText(getResources().getString(R.string.new_message));
		titleView.setMiddleText(getResources().getString(R.string.message));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PersonInfo.class);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
		titleView.setRightLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				//写新消息
				Intent intent = new Intent(getActivity(), AddMessageActivity.class);
				intent.putExtra("is_reply", 1);
				startActivity(intent);
			}
		});
	}

	private void initView() {
		mTabs = new RelativeLayout[2];
		mTabs[0] = (RelativeLayout) getActivity().findViewById(R.id.rl_container_received);
		mTabs[1] = (RelativeLayout) getActivity().findViewById(R.id.rl_container_send);

		mTabs[0].setSelected(true);

		mTabs[0].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 0;
				changeFragment();
			}
		});

		mTabs[1].setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				index = 1;
				changeFragment();
			}
		});
	}

	private void changeFragment() {
		// Clicking the tab already shown skips the transaction, but the selected flags below are
		// still reapplied to that same tab.
		if (currentTabIndex != index) {
			FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
			trx.hide(fragments[currentTabIndex]);
			// A child is added the first time it is shown and is only hidden afterwards, so its
			// state survives tab switches.
			if (!fragments[index].isAdded()) {
				trx.add(R.id.message_fragment_container, fragments[index]);
			}
			trx.show(fragments[index]).commit();
		}
		mTabs[currentTabIndex].setSelected(false);
		mTabs[index].setSelected(true);
		currentTabIndex = index;
	}

	/**
	 * MainActivity在本页创建之前调用，保存后交给收件箱页面（未读消息个数由它计算）
	 */
	public void setCallUnReadMsgBack(CallBack<String, Integer> callUnReadMsgBack) {
		this.callUnReadMsgBack = callUnReadMsgBack;
		// messageReceived is null before onActivityCreated; in that case the stored callback is
		// handed over there.
		if (messageReceived != null) {
			messageReceived.setCallUnReadMsgBack(callUnReadMsgBack);
		}
	}
}
