/*
 * Shows the user's received messages in a pull-to-refresh, pull-to-load list backed by msgList,
 * fetched ten per page from the message-list endpoint with is_send 1. onRefresh and onLoadMore set
 * currentPage, isLoadMore and unReadMsgNum, then call getMsgListTask, which replaces or appends to
 * msgList and binds it through setupMessageRecerivedData. Tapping an unread row first marks it
 * read through SetMsgReadAsyncJob and setMsgReadTask, whose response then opens
 * MessageDetailActivity. A long press asks for confirmation and calls deleteMsg, which reloads
 * page one on success. The unread total is recounted after each non-empty load and handed to
 * callUnReadMsgBack.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.MessageListAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Message;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.MessageResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownListView;

/**
 * The list view calls onRefresh and onLoadMore on this fragment, and those callbacks start page
 * fetches.
 */
public class MessageReceived extends Fragment implements PullUpDownListView.IListViewListener{
    
    private PullUpDownListView lvMsgReceived;
    private MessageListAdapter messageListAdapter;
    private ArrayList<Message> msgList = new ArrayList<Message>();
    /**
     * Index into msgList of the row last tapped; setMsgReadTask's response listener reads it when
     * the reply arrives, so it reflects whichever row was tapped most recently.
     */
    private int clickItem;
    private CallBack<String, Integer> callUnReadMsgBack;//传递未读消息个数
    /**
     * Holds the page most recently returned by load-more; its items are copied into msgList, so
     * clearing it before the next page leaves msgList intact.
     */
    private List<Message> loadMsgList;
    private Context mContext;
    private View view;
    /**
     * Id of the unread message being marked read, set by the click handler just before
     * SetMsgReadAsyncJob starts.
     */
    private int msgId;
    private final String NET_TAG = "MessageReceived";
    // 1--received 2--sent
    private static final int RECEIVED_SEND = 1;
    /**
     * Zeroed before each fetch and recounted over the whole msgList, so after a load-more it
     * covers every loaded page.
     */
    private int unReadMsgNum = 0;// 我的未读消息个数
    private int	currentPage = 1;
    private boolean isLoadMore = false;
    /**
     * Stays true until a response with a non-empty body arrives.
     */
    private boolean isFirst = true;
    /**
     * Set when an unread row is tapped or the update broadcast arrives; onResume clears it.
     */
    private boolean ifRefresh = false;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field, so a later onCreateView returns the same layout
        // instead of inflating again.
        if(view == null){
            view = inflater.inflate(R.layout.message_received, container , false);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// onSaveInstanceState always stores true, so any restore with saved state hides this
    	// fragment again.
    	if (savedInstanceState != null) {
    		boolean isHidden = savedInstanceState.getBoolean("isHidden");
        	if (isHidden) {
        		getFragmentManager().beginTransaction().hide(this).commit();
        	}
        }
    	
    	// registerUpdateMessage and the request jobs use mContext, so it has to be set before
    	// those calls.
    	mContext = getActivity();
    	setupListview();
    	registerUpdateMessage();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	outState.putBoolean("isHidden", true);
    }
    
    private void setupListview(){

        // The list is looked up in the activity's hierarchy, not in view, so the fragment's layout
        // must be attached to the activity by the time onActivityCreated runs.
        lvMsgReceived = (PullUpDownListView) getActivity().findViewById(R.id.lv_msgReceived);
        lvMsgReceived.setPullLoadEnable(true);
        lvMsgReceived.setPullRefreshEnable(true);
        lvMsgReceived.setListViewListener(this);
        lvMsgReceived.startPullRefresh();
    }
    
    private void setupMessageRecerivedData(){
    	// On load-more msgList was appended in place, so the existing adapter only needs a redraw;
    	// a fresh load replaced msgList with a new list object, so a new adapter must be built
    	// around it.
    	if(isLoadMore){
    		isLoadMore = false;
    		messageListAdapter.notifyDataSetChanged();
        }else{
        	// 设置消息列表adapter
            messageListAdapter = new MessageListAdapter(getActivity(), msgList, 
            		RECEIVED_SEND);
            lvMsgReceived.setAdapter(messageListAdapter);
        }

        // Listeners are reattached on every bind; they read msgList when invoked, so they see the
        // list as it is at tap time.
        lvMsgReceived.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {

				// Row positions are one greater than msgList indices, so position - 1 maps a tap
				// back to its message; tapping position 3 selects msgList.get(2).
				clickItem = position - 1;

				Message msg = msgList.get(clickItem);

				// 未读消息先标记为已读，再打开详情
				if (msg.getIsRead() == 0) {
					ifRefresh = true;
					msgId = msg.getId();
					// The detail screen for an unread message opens only from setMsgReadTask's
					// response listener, so if that request gets no response the screen does not
					// open.
					new SetMsgReadAsyncJob().execute();
				} else {
					Intent intent = new Intent(getActivity(),
							MessageDetailActivity.class);
					intent.putExtra("msgId", msg.getId());
					intent.putExtra("receive_send", RECEIVED_SEND);
					intent.putExtra("msgTitle", msg.getTitle());
					intent.putExtra("msgReceiver", msg.getUsername());
					intent.putExtra("receiverId", msg.getUserId());
					startActivity(intent);
				}
			}
		});
        
        lvMsgReceived.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> adapterView, View view,
					final int position, long id) {
				
				final AlertDialog.Builder builder = new AlertDialog.Builder(
						mContext);
				builder.setTitle("警告");
				builder.setMessage("确定要删除消息\"" + msgList.get(position - 1).getTitle()
						+ "\"？" + "\n\n删除后不可恢复！");
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
						// The message is looked up again by position - 1 when the user confirms,
						// so the id comes from msgList as it stands at that moment.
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
    
    /**
     * Runs setMsgReadTask off the main thread and returns nothing; the list update and navigation
     * happen in the NetService response listener.
     */
    private class SetMsgReadAsyncJob extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
      		setMsgReadTask();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			
		}
	}
    
    private void getMsgListTask() {
    	// With currentPage 2 the URL ends in is_send-1-pagesize-10-currentPage-2.html; the page
    	// size of 10 matches the threshold checked in onLoadMore.
    	final String url = String.format("https://api.supervisor.example/Api-Index-MessageList-token-%s-is_send-%s-pagesize-%s-currentPage-%s.html", 
        		ConstantUtils.token, RECEIVED_SEND, 10, currentPage);
    	
    	GetRequestAsyncJob getRequestAsyncJob = new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_message_list)) {
			
			@Override
			public void getResult(String result) {
				// An empty body is ignored entirely, leaving isFirst and the list unchanged.
				if (StringUtils.isNotEmpty(result)) {
					isFirst = false;
					MessageResponse msgResponse = new Gson().fromJson(result, MessageResponse.class);
					
					if (msgResponse.getCode() > 0) {
						if(isLoadMore){
				        	if(loadMsgList != null){
				        		loadMsgList.clear();
				        	}

				            loadMsgList = msgResponse.getMessageList();
				            if(loadMsgList != null && loadMsgList.size() > 0){
				                msgList.addAll(loadMsgList);
				            }
				            // A negative page size in the reply is treated as no further pages and
				            // only shows a notice.
				            if (msgResponse.getPageSize() < 0) {
								Toast.makeText(mContext, R.string.xlistview_no_more, Toast.LENGTH_SHORT).show();
							}
				        }else{
				        	// A fresh load replaces msgList with the response's list, which may be
				        	// null; only when it is null or empty and the page size is negative
				        	// are an empty list and adapter installed and zero unread reported.
				        	msgList = msgResponse.getMessageList();
				        	if((msgList == null || msgList.isEmpty()) && msgResponse.getPageSize() < 0){
				        		msgList = new ArrayList<Message>();
				        		// 设置消息列表adapter
				                messageListAdapter = new MessageListAdapter(getActivity(), msgList, RECEIVED_SEND);
				                lvMsgReceived.setAdapter(messageListAdapter);
				                
				                unReadMsgNum = 0;
				        		
				        		if (callUnReadMsgBack != null) {
				            		callUnReadMsgBack.execute("unreadNum", unReadMsgNum);//传递未读消息个数
				            	}
				        	}
				            
				        }
						
						// Counting starts from the zero set before the fetch; three unread among
						// twelve loaded messages reports 3.
						if (msgList != null && msgList.size() > 0) {
							setupMessageRecerivedData();

							for (int i = 0; i < msgList.size(); i++) {
								if (msgList.get(i).getIsRead() == 0) {
									unReadMsgNum++;
								}
							}
							Log.d("tag", "unReadMsgNum: " + unReadMsgNum);
							if (callUnReadMsgBack != null) {
			            		callUnReadMsgBack.execute("unreadNum", unReadMsgNum);//传递未读消息个数
			            	}
						}
						
					} else {

						// A not-logged-in reply starts a re-login; on success the same page is
						// requested again with the current isLoadMore state, otherwise a server
						// error notice is shown.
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
							Toast.makeText(mContext, msgResponse.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				}
				
			}
		}; 
		
		getRequestAsyncJob.execute(url);
	}
    
    private void deleteMsg(int msgID){
 		final String url = String
 				.format("https://api.supervisor.example/Api-Index-delMessage-token-%s-messageId-%s-is_send-%s.html",
 						ConstantUtils.token, msgID, RECEIVED_SEND);
 		
 		GetRequestAsyncJob getRequestAsyncJob = new GetRequestAsyncJob(mContext, getResources().getString(R.string.is_delete)) {
 			
 			@Override
 			public void getResult(String result) {
 				if (StringUtils.isNotEmpty(result)) {
 					BaseResponse baseResponse = new Gson().fromJson(result, BaseResponse.class);
 					if (baseResponse != null) {
 						Toast.makeText(mContext, baseResponse.getMsg() + "\n", Toast.LENGTH_LONG).show();
 						// The unread counter is zeroed on any parsed reply, but the list is
 						// reloaded from page one only when code is positive.
 						unReadMsgNum = 0;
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
    
    private void setMsgReadTask() { 
   		
    	AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {
			
			@Override
			public void onError() {
				Log.e(NET_TAG, "onError");
			}

		};

		NetService ns = new NetService(NET_TAG, errorListener);
		Response.Listener<BaseResponse> listener = new Response.Listener<BaseResponse>() {

			@Override
			public void onResponse(BaseResponse response) {
				// A null response skips everything, including opening the detail screen.
				if (response != null) {
					
					Message msg = msgList.get(clickItem);
					msg.setIsRead(1);
					msgList.set(clickItem, msg);
					messageListAdapter.notifyDataSetChanged();

					// The count is decremented locally rather than refetched, keeping it in step
					// with the row just marked read.
					unReadMsgNum = unReadMsgNum - 1;
					callUnReadMsgBack.execute("unreadNum", unReadMsgNum);

					Intent intent = new Intent(getActivity(),
							MessageDetailActivity.class);
					intent.putExtra("msgId", msg.getId());
					intent.putExtra("receive_send", RECEIVED_SEND);
					intent.putExtra("msgTitle", msg.getTitle());
					intent.putExtra("msgReceiver", msg.getUsername());
					intent.putExtra("receiverId", msg.getUserId());
					startActivity(intent);
				}

			}
		};
		
		ns.setMessageRead(listener, ConstantUtils.token, msgId);
	}
    
    @Override
	public void onResume() {
		super.onResume();

		// A push flag set elsewhere forces a reload of page one here and is then cleared, so each
		// push causes one reload.
		if (ConstantUtils.getMsgPush) {//接收到推送消息

			currentPage = 1;
			unReadMsgNum = 0;
			isLoadMore = false;
			getMsgListTask();

			ConstantUtils.getMsgPush = false;
		}
		
		// ifRefresh is only cleared here; the reload on resume comes from the push flag above.
		if (!isFirst && ifRefresh) {
			ifRefresh = false;
		}

	}
    
    @Override
	public void onRefresh() {

    	currentPage = 1;
		unReadMsgNum = 0;
		isLoadMore = false;
		getMsgListTask();
		// onLoad runs straight after the request is started, not from its callback, so the pull
		// indicators stop without waiting for the reply.
		onLoad();
	}
    
    private void onLoad() {
    	if (lvMsgReceived != null) {
    		lvMsgReceived.stopRefresh();
    		lvMsgReceived.stopLoadMore();
    		lvMsgReceived.setRefreshTime(getResources().getString(R.string.xlistview_refresh_time_just_now));
		}
	}

	@Override
	public void onLoadMore() {

		// Fewer than 10 loaded messages means the first page was not full, so load-more is
		// switched off without fetching; 7 messages disables it, while 10 advances currentPage to
		// 2.
		if (msgList != null && msgList.size() < 10) {
			lvMsgReceived.setPullLoadEnable(false);
		} else {
			lvMsgReceived.setPullLoadEnable(true);

			currentPage++;
			unReadMsgNum = 0;
			isLoadMore = true;
			getMsgListTask();
			onLoad();
		}
	}
    
    /**
     * The callback receives the tag unreadNum with the current count after a non-empty load, after
     * a mark-read and after an empty first page.
     */
    public void setCallUnReadMsgBack(
			CallBack<String, Integer> callUnReadMsgBack) {
		this.callUnReadMsgBack = callUnReadMsgBack;
	}

    private void registerUpdateMessage() {
		final IntentFilter filter = new IntentFilter();
		// 添加接收广播Action
		filter.addAction("action.receiver.message.updated");
		// Registered on the activity context and paired with unregisterReceiver in onDestroy.
		mContext.registerReceiver(messageUpdated, filter);
	}

	private BroadcastReceiver messageUpdated = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			ifRefresh = true;
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(messageUpdated);
	}
    
}
