/*
 * Shows the user's sent messages in a pull-to-refresh, pull-to-load list backed by msgList,
 * fetched ten per page from the message-list endpoint with is_send 2. onRefresh, onLoadMore and
 * onResume set currentPage and isLoadMore, then call getMsgListTask, whose reply replaces or
 * appends to msgList before setMessageSentData binds it. Tapping a row opens MessageDetailActivity
 * with the message id; a long press asks for confirmation and calls deleteMsg, which reloads page
 * one on success. A message-update broadcast sets ifRefresh, and the next onResume reloads once a
 * first load has succeeded.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.MessageListAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Message;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.MessageResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownListView;

public class MessageSend extends Fragment implements PullUpDownListView.IListViewListener {

	private PullUpDownListView lvMsgSend;
	private MessageListAdapter messageListAdapter;
	/**
	 * The adapter built in setMessageSentData holds this list object, so replacing the list needs
	 * a new adapter.
	 */
	ArrayList<Message> msgList = new ArrayList<Message>();
	private Context mContext;
	private View view;// 用于实现Fragment多次重复加载，只在第一次加载，以后直接显示，提高效率
	/**
	 * Last page fetched by load-more; its items are copied into msgList, so clearing it does not
	 * remove them from the list.
	 */
	private List<Message> loadMsgList;
	private boolean isLoadMore = false;
	private int currentPage = 1;
	/**
	 * Becomes false once any non-empty reply body arrives; until then onResume does not reload.
	 */
	private boolean isFirst = true;
	/**
	 * Set by the update broadcast and consumed by onResume.
	 */
	private boolean ifRefresh = false;

	// 1--received 2--sent
	private static final int RECEIVED_SEND = 2;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The inflated view is kept in a field, so a later onCreateView returns the same layout
		// instead of inflating again.
		if (view == null) {
			view = inflater.inflate(R.layout.message_send, container, false);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onSaveInstanceState always writes true, so any restore with saved state hides this
		// fragment.
		if (savedInstanceState != null) {
			boolean isHidden = savedInstanceState.getBoolean("isHidden");
			if (isHidden) {
				getFragmentManager().beginTransaction().hide(this).commit();
			}
		}

		mContext = getActivity();
		setupListview();
		registerReceiverMessageUpdated();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean("isHidden", true);
	}

	private void setupListview() {

		// The list is looked up in the activity's hierarchy, so the fragment's layout must be
		// attached to the activity by the time onActivityCreated runs.
		lvMsgSend = (PullUpDownListView) getActivity().findViewById(
				R.id.lv_msgSend);
		lvMsgSend.setPullLoadEnable(true);
		lvMsgSend.setPullRefreshEnable(true);
		lvMsgSend.setListViewListener(this);
		lvMsgSend.startPullRefresh();
	}

	private void setMessageSentData() {

		// After load-more msgList was appended in place and a redraw suffices; a fresh load
		// replaced msgList with a new object, so the adapter is rebuilt around it.
		if (isLoadMore) {
			isLoadMore = false;
			messageListAdapter.notifyDataSetChanged();
		} else {
			// 设置消息列表adapter
			messageListAdapter = new MessageListAdapter(getActivity(), msgList,
					RECEIVED_SEND);
			lvMsgSend.setAdapter(messageListAdapter);
		}

		lvMsgSend.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// Row positions are one greater than msgList indices; tapping position 1 opens
				// msgList.get(0).
				Message msg = msgList.get(position - 1);
				
				Intent intent = new Intent(getActivity(),
						MessageDetailActivity.class);
				intent.putExtra("msgId", msg.getId());
				// Only the id and box type are passed, whereas the received list also sends title
				// and sender details.
				intent.putExtra("receive_send", RECEIVED_SEND);
				startActivity(intent);
			}
		});

		lvMsgSend.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView,
					View view, final int position, long id) {

				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setTitle("警告");
				builder.setMessage("确定要删除消息\"" + msgList.get(position - 1).getTitle()
						+ "\"？" + "\n\n删除后不可恢复！");
				builder.setPositiveButton("确定",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								builder.create().dismiss();
								// The message is looked up again by position - 1 when the user
								// confirms, so the id reflects msgList at that moment.
								deleteMsg(msgList.get(position - 1).getId());
							}
						});
				builder.setNegativeButton("取消",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								builder.create().dismiss();
							}
						});
				builder.show();
				return true;
			}

		});
	}

	private void getMsgListTask() {
		// With currentPage 3 the URL ends in is_send-2-pagesize-10-currentPage-3.html; the page
		// size of 10 matches the threshold in onLoadMore.
		final String url = String
				.format("https://api.supervisor.example/Api-Index-MessageList-token-%s-is_send-%s-pagesize-%s-currentPage-%s.html",
						ConstantUtils.token, RECEIVED_SEND, 10, currentPage);

		GetRequestAsyncJob getRequestAsyncJob = new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_message_list)) {

			@Override
			public void getResult(String result) {

				if (StringUtils.isNotEmpty(result)) {

					isFirst = false;

					// An empty body is skipped, so isFirst stays true and onResume will not
					// reload.
					MessageResponse msgResponse = new Gson().fromJson(result,
							MessageResponse.class);
					if (msgResponse.getCode() > 0) {

						if (isLoadMore) {
							if (loadMsgList != null) {
								loadMsgList.clear();
							}

							loadMsgList = msgResponse.getMessageList();
							if (loadMsgList != null && loadMsgList.size() > 0) {
								msgList.addAll(loadMsgList);
							}
							// A negative page size in the reply is treated as no further pages and
							// only shows a notice.
							if (msgResponse.getPageSize() < 0) {
								Toast.makeText(mContext,
										R.string.xlistview_no_more,
										Toast.LENGTH_SHORT).show();
							}
						} else {
							// A fresh load replaces msgList with the response's list, which may be
							// null; an empty list and adapter are installed only when it is null
							// or empty and the page size is negative.
							msgList = msgResponse.getMessageList();
							if ((msgList == null || msgList.isEmpty())
									&& msgResponse.getPageSize() < 0) {
								msgList = new ArrayList<Message>();

								// 设置消息列表adapter
								messageListAdapter = new MessageListAdapter(
										getActivity(), msgList, RECEIVED_SEND);
								lvMsgSend.setAdapter(messageListAdapter);
							}
						}

						// Only a non-empty list is bound; a null list from a fresh load leaves the
						// previous adapter and its items on screen.
						if (msgList != null && msgList.size() > 0) {
							setMessageSentData();
						}

					} else {

						// A not-logged-in reply starts a re-login; on success the same page is
						// requested again, otherwise a server error notice is shown.
						if (msgResponse.getMsg().contains("用户未登录")) {

							ReLoginListener reLoginListener = new ReLoginListener(
									mContext);
							reLoginListener.reLogin();
							reLoginListener
									.setReCallInterfaceBack(new CallBack<String, Boolean>() {

										@Override
										public void execute(String type, Boolean status) {
											if (status) {// 重新登录成功
												getMsgListTask();
											} else {
												Toast.makeText(
														mContext,
														getResources()
																.getString(
																		R.string.server_error),
														Toast.LENGTH_SHORT)
														.show();
											}

										}
									});
						} else {
							Toast.makeText(mContext, msgResponse.getMsg(),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}

		};

		getRequestAsyncJob.execute(url);
	}

	private void deleteMsg(int msgID) {
		final String url = String
				.format("https://api.supervisor.example/Api-Index-delMessage-token-%s-messageId-%s-is_send-%s.html",
						ConstantUtils.token, msgID, RECEIVED_SEND);

		GetRequestAsyncJob getRequestAsyncJob = new GetRequestAsyncJob(mContext, getResources().getString(R.string.is_delete)) {

			@Override
			public void getResult(String result) {
				if (StringUtils.isNotEmpty(result)) {
					BaseResponse baseResponse = new Gson().fromJson(result,
							BaseResponse.class);
					if (baseResponse != null) {
						Toast.makeText(mContext, baseResponse.getMsg() + "\n",
								Toast.LENGTH_LONG).show();
						// The server message is shown either way, but the list reloads from page
						// one only when code is positive.
						if (baseResponse.getCode() > 0) {
							currentPage = 1;
							getMsgListTask();
						}
					}
				}
			}
		};

		getRequestAsyncJob.execute(url);
	}
	
	private void registerReceiverMessageUpdated(){
		IntentFilter filter = new IntentFilter();
		//添加接收广播Action
		filter.addAction("action.receiver.message.updated");
		// Registered on the activity context and paired with unregisterReceiver in onDestroy.
		mContext.registerReceiver(recevierMessageUpdated, filter);
	}
	
	private BroadcastReceiver recevierMessageUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			ifRefresh = true;
		}
		
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(recevierMessageUpdated);
	}

	@Override
	public void onRefresh() {

		currentPage = 1;
		isLoadMore = false;
		getMsgListTask();
		// onLoad runs straight after the request is started, so the pull indicators stop without
		// waiting for the reply.
		onLoad();
	}

	private void onLoad() {
		if (lvMsgSend != null) {
			lvMsgSend.stopRefresh();
			lvMsgSend.stopLoadMore();
			lvMsgSend.setRefreshTime(getResources().getString(
					R.string.xlistview_refresh_time_just_now));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// A reload on resume needs both a completed first load and a pending update broadcast; the
		// flag is cleared after starting the fetch, so one broadcast causes one reload.
		if (!isFirst && ifRefresh) {
			currentPage = 1;
			isLoadMore = false;
			getMsgListTask();

			ifRefresh = false;
		}
	}

	@Override
	public void onLoadMore() {

		// Fewer than 10 loaded messages means the first page was not full, so load-more is
		// disabled without fetching; 10 or more advances currentPage, for example from 1 to 2.
		if (msgList != null && msgList.size() < 10) {
			lvMsgSend.setPullLoadEnable(false);
		} else {
			lvMsgSend.setPullLoadEnable(true);

			currentPage++;
			isLoadMore = true;
			getMsgListTask();
			onLoad();
		}
	}

}
