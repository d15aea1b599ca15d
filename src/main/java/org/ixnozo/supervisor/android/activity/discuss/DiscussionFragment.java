/*
 * Builds the discussion list from two sources: areas from the portal API and chat groups from the
 * chat server. It then fills in each group row with its owner's real name. onActivityCreated
 * starts getDiscussionListTask; on success that calls getCustomDiscussionList, whose callback
 * posts setupDiscussionListView to the UI thread, which fires one setCreatorTask per group. The
 * lists discussionList, customDiscussionList, HXGroups and HXNames, the map creators and the
 * counter index carry state between these stages. Pull-to-refresh and most broadcasts go through
 * update, which strips only the group rows and reruns the chat-group stage.
 */
package org.ixnozo.supervisor.android.activity.discuss;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.easemob.EMValueCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.person.PersonInfo;
import org.ixnozo.supervisor.android.adapter.DiscussionAdapter;
import org.ixnozo.supervisor.android.listener.MyConnectionListener;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Discussion;
import org.ixnozo.supervisor.android.model.response.DiscussionResponse;
import org.ixnozo.supervisor.android.model.response.HXAvartarResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownListView;
import org.ixnozo.supervisor.android.view.TitleView;

public class DiscussionFragment extends Fragment implements PullUpDownListView.IListViewListener {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.discuss_activity, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Pairs with onSaveInstanceState so a fragment that was hidden when the system recreated
		// it comes back hidden.
		if(savedInstanceState != null && savedInstanceState.getBoolean("isHidden")) {
			getFragmentManager().beginTransaction().hide(this).commit();
		} 
		
		// mContext must be set first, because the connection listener, footer view, tasks and
		// receiver registration all use it.
		mContext = getActivity();
		connectionListener = new MyConnectionListener(mContext, getActivity());
		EMChatManager.getInstance().addConnectionListener(connectionListener);
		setupTitleView();
		// initWidget must run before getDiscussionListTask, because the later callbacks refresh
		// discussionListAdapter, which is created there.
		initWidget();
		getDiscussionListTask();
		registerUpdateDiscussionRecord();	
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved so onActivityCreated can re-hide this fragment after recreation.
		outState.putBoolean("isHidden", isHidden());
	}
	
	
	private void setupTitleView() {
		TitleView titleView = (TitleView) getActivity().findViewById(R.id.title_view_discuss);
		titleView.setLeftBtnImage(R.mipmap.btn_user_info);
		titleView.setMiddleText(getResources().getString(R.string.discuss));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PersonInfo.class);
				startActivity(intent);
				getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
			}
		});
	}
	
	private void initWidget() {
		lvDicussion = (PullUpDownListView) getActivity().findViewById(R.id.lv_dicussion);
		lvDicussion.setPullLoadEnable(false);
		lvDicussion.setPullRefreshEnable(true);
		lvDicussion.setListViewListener(this);
		// The footer and the first pull-refresh are added only while no footer exists yet, so
		// running this again does not stack footers.
		if(lvDicussion.getFooterViewsCount() == 0) {
			lvDicussion.addFooterView(createFooterView());
			lvDicussion.startPullRefresh();
		}
		// The adapter receives the list instance current at this point; later stages replace
		// discussionList and pass the new one in through updateDiscussion.
		discussionListAdapter = new DiscussionAdapter(getActivity(), discussionList);
		lvDicussion.setAdapter(discussionListAdapter);
	}
	
	
	private void setupDiscussionListView() {
		// Group rows are appended after the portal areas, so areas always list first.
		if(customDiscussionList != null && customDiscussionList.size()>0){
			discussionList.addAll(customDiscussionList);
		}
		discussionListAdapter.updateDiscussion(discussionList);
		discussionListAdapter.notifyDataSetChanged();
        
		// Clears the flag set by the broadcast receiver, so the next update broadcast can start
		// another rebuild.
		isUpdating = false;
		
		// HXGroups and HXNames are filled in step, so index i pairs a group id with its owner's
		// chat user name.
		for(int i=0; i<HXNames.size(); i++) {
			setCreatorTask(HXGroups.get(i), HXNames.get(i));
		}
		
		//设置讨论区列表点击事件处理
		lvDicussion.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Subtracts one for the list's leading row; for example, tapping position 1 opens
				// discussionList.get(0).
				Discussion discussion = discussionList.get(position-1);
				// Type "3" marks the chat-group rows built in getCustomDiscussionList; every other
				// row is a portal area and opens its topic list.
				if(discussion.getType().equals("3")) {
					((MainActivity)getActivity()).refreshUI();
					Intent intent = new Intent(getActivity(), DiscussionChatAcitivity.class);
					intent.putExtra("groupId", discussion.getGroupId());
					startActivity(intent);
				} else {
					Intent intent = new Intent(getActivity(), TopicListActivity.class);
					intent.putExtra("areaId", discussion.getId());
					intent.putExtra("areaName", discussion.getName());
					startActivity(intent);
				}
			}
		});
	}
	
	//创建ListView显示linearLayout控件下的部分
	private LinearLayout createFooterView() {
		//为listView 创建好线性布局底部，创建新讨论区
		LinearLayout linearlayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.discuss_list_bottom, null);
		Button btn = (Button) linearlayout.findViewById(R.id.btn_CreateDiscussion);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, CreateDiscussionActivity.class);
				startActivity(intent);
			}
		});
		return linearlayout;
	}
	
	//获取讨论区列表
	private void getDiscussionListTask() {
		// Empties the list before the request, so a retry after re-login does not keep stale rows.
		discussionList.clear();
		String discussionListUrl = String.format("https://portal.example/Api-Index-discussList-token-%s.html", ConstantUtils.token);
		GetRequestAsyncJob jsonObjectTask = new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_discussion_list)) {
			public void getResult(String jsonObject){
				if(StringUtils.isNotEmpty(jsonObject)){
					DiscussionResponse discussionResponse = new Gson().fromJson(jsonObject, DiscussionResponse.class);
					// A positive code means success; otherwise the message decides between
					// re-login and a plain toast.
					if(discussionResponse.getCode()>0){
						// This replaces the list instance; the adapter keeps the old one until
						// setupDiscussionListView calls updateDiscussion.
						discussionList = discussionResponse.getDiscussionList();
						if(discussionList!=null && discussionList.size()>0){
							discussionNum = discussionList.size();
							getCustomDiscussionList();
						}
						else{
							Toast.makeText(mContext,"该用户没有讨论区！",Toast.LENGTH_SHORT).show();
							// A null or empty area list becomes a fresh empty list, so the chat
							// groups still load and show.
							discussionList = new ArrayList<Discussion>();
							getCustomDiscussionList();
						}
					}
					else{
						// When the message reports the user as not logged in, it logs in again and
						// reruns this whole task only if that succeeds.
						if(discussionResponse.getMsg().contains("用户未登录")){
							ReLoginListener reLoginListener = new ReLoginListener(mContext);
							reLoginListener.reLogin();
							reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>(){
								public void execute(String s, Boolean isSuccess){									
									if(isSuccess) {
										getDiscussionListTask();
									}
									else
									{
										Toast.makeText(mContext,getResources().getString(R.string.login_error),Toast.LENGTH_LONG).show();
									}
								}
							});
						}
						else{
							Toast.makeText(mContext,discussionResponse.getMsg(),Toast.LENGTH_SHORT).show();
						}
					}
				}
			}			
		};
		jsonObjectTask.execute(discussionListUrl);
	}
	
	//获取自定义讨论区列表
	private void getCustomDiscussionList(){
		// Dismisses any dialog still showing, so overlapping loads do not leave a dialog on screen
		// with no reference to it.
		if(progressDialog != null) {
			progressDialog.dismiss();
		}
		progressDialog = ProgressDialog.show(mContext, 
				getResources().getString(R.string.get_custom_discussion_list), mContext.getResources().getString(R.string.wait), true, false);
		EMGroupManager.getInstance().asyncGetGroupsFromServer(new EMValueCallBack<List<EMGroup>>(){
			@Override
			public void onSuccess(List<EMGroup> list) {
				// Inside this callback each group is fetched again from the server one at a time,
				// to read its member count and owner.
				groupNum = list.size();
				if(groupNum>0){
					for(int i=0;i<groupNum;i++){
						String createrName = "";
						String groupId = "";
						int count = 0;
						// If the detail fetch throws, the row is still added, with member count 0
						// and an empty owner name.
						try {
							groupId = list.get(i).getGroupId();
							final EMGroup group = EMGroupManager.getInstance().getGroupFromServer(groupId);
							count = group.getMembers().size();
							createrName = group.getOwner();
						} catch (EaseMobException e) {
							e.printStackTrace();
						}
						// All three collections get one entry per group, in order; creators starts
						// with the chat user name, and setCreatorTask later overwrites it.
						HXGroups.add(groupId);
						HXNames.add(createrName);
						creators.put(groupId, createrName);
						Discussion customDiscussion = new Discussion();
						customDiscussion.setType("3");
						customDiscussion.setGroupId(groupId);
						customDiscussion.setName(list.get(i).getGroupName());
						customDiscussion.setCreater(createrName);
						customDiscussion.setMemberCount(count);
						customDiscussionList.add(customDiscussion);
					}
				}
				// The list and dialog are touched only through runOnUiThread, because this
				// callback's thread is not assumed to be the UI thread.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						progressDialog.dismiss();
						setupDiscussionListView();
						isFirst = false;
					}
				});
				
			}

			@Override
			public void onError(int i, String s) {
				// On failure the list is still rebuilt, showing the portal areas plus whatever
				// group rows are already present.
				getActivity().runOnUiThread(new Runnable(){
					@Override
					public void run() {
						progressDialog.dismiss();
						isFirst = false;
						setupDiscussionListView();
					}
				});
			}
		});
	}
	
	//设置自定义讨论区创建者名称
	private void setCreatorTask(final String groupId, String HXName) {
		// The lookup body is one JSON object with the owner's user name and type 2, sent as the
		// single "key" parameter.
		JSONObject params = null;
		try {
			params = new JSONObject();
			params.put("username", HXName);
			params.put("type", 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Map<String, String> requestParams = new HashMap<String, String>();
		requestParams.put("key", params.toString());
		AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext){
			@Override
			public void onError() {
				Log.e("discussList", "onError");
			}
		};
		
		NetService netService = new NetService("HXMember", errorListener);
		Response.Listener<HXAvartarResponse> listener = new Response.Listener<HXAvartarResponse>(){
			@Override
			public void onResponse(HXAvartarResponse hxAvartarResponse) {
				// A null response changes nothing and does not advance index; a non-positive code
				// blanks that group's creator name.
				if(hxAvartarResponse!=null){
					if(hxAvartarResponse.getCode()>0){
						creators.put(groupId, hxAvartarResponse.getRealName());
					}
					else{
						creators.put(groupId, "");
					}
					// index counts responses, so the adapter is refreshed once per batch. With 3
					// groups, the third response sees index 2 == 3-1 and pushes all names.
					if(index==HXNames.size()-1){
						discussionListAdapter.updateDiscussion(discussionList, creators);
						discussionListAdapter.notifyDataSetChanged();
					}				
					index++;
				}
			}		
		};		
		netService.getHXAvartar(listener, requestParams);
	}
	
	//注册更新讨论区的广播接收器
	private void registerUpdateDiscussionRecord() {
		// The unread-message action only redraws; the other three rebuild the group rows through
		// update.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.receiver.custom.discussion.updated");
		intentFilter.addAction("action.receiver.dissolve.discussion.updated");
		intentFilter.addAction("action.receiver.change.discussion.name");
		intentFilter.addAction("action.receiver.unread.hxmsg.update");
		mContext.registerReceiver(recevierDiscussionUpdated, intentFilter);
	}
	
	@Override
	public void onDestroy() {		
		super.onDestroy();
		// Undoes both registrations made in onActivityCreated.
		mContext.unregisterReceiver(recevierDiscussionUpdated);
		EMChatManager.getInstance().removeConnectionListener(connectionListener);
	}
	
	//更新自定义讨论区
	private void update(){	
		// Removes only the group rows by their identity in customDiscussionList; the portal areas
		// stay.
		discussionList.removeAll(customDiscussionList);
		customDiscussionList.clear();
		HXGroups.clear();
		HXNames.clear();
		// Reset so the next batch of setCreatorTask responses counts from zero again.
		index = 0;
		getCustomDiscussionList();
	}
	
	//下拉刷新自定义讨论区
	@Override
	public void onRefresh() {
		// Until the first group load finishes, isFirst stays true, so a pull during the initial
		// load does not start a second load.
		if(!isFirst){
			update();
		}
		// The refresh indicator stops at once; it does not wait for the group reload to finish.
		onLoad();		
	}
	
	//更新时间
	private void onLoad() {
		if(lvDicussion!=null)
		{
			lvDicussion.stopRefresh();
			lvDicussion.stopLoadMore();
			String currentTime = getResources().getString(R.string.xlistview_refresh_time_just_now);
			lvDicussion.setRefreshTime(currentTime);
		}
	}
	
	//在resume状态下不需要reload，只需要将adapter强制刷新即可
	@Override
	public void onResume() {
		super.onResume();
		// notifyDataSetChanged only redraws; it makes no network call.
		if(discussionListAdapter!=null){
			discussionListAdapter.notifyDataSetChanged();
		}
	}
	
    //广播接收机更新讨论区
	private BroadcastReceiver recevierDiscussionUpdated = new BroadcastReceiver(){
		public void onReceive(Context context, Intent intent) {
			// An unread update arriving before the adapter exists falls through to the rebuild
			// branch. isUpdating blocks a second rebuild until setupDiscussionListView clears it.
			if(intent.getAction().equals("action.receiver.unread.hxmsg.update") && 
					discussionListAdapter != null) {
				discussionListAdapter.notifyDataSetChanged();
			} else {
				if(!isUpdating) {
					isUpdating = true;
					update();
				}
			}
		}
	};
	
	@Override
	public void onLoadMore() {}

	private Context mContext;
	private PullUpDownListView lvDicussion;
	private DiscussionAdapter discussionListAdapter;
	private ProgressDialog progressDialog;
	private MyConnectionListener connectionListener;
	
	private List<Discussion> discussionList = new ArrayList<Discussion>();
	private List<Discussion> customDiscussionList=new ArrayList<Discussion>() ;
	/**
	 * Turned false by both outcomes of the first group load; onRefresh checks it.
	 */
	private boolean isFirst = true;
	
	private List<String> realNames = new ArrayList<String>();
	private List<String> HXNames = new ArrayList<String>();
	private List<String> HXGroups = new ArrayList<String>();
	
	private int groupNum = 0;
	private int discussionNum = 0;
	/**
	 * Group id to creator name: first the chat user name, then the real name from setCreatorTask,
	 * or empty.
	 */
	private Map<String,String> creators = new HashMap<String,String>();
	/**
	 * Number of setCreatorTask responses received in the current batch.
	 */
	private int index = 0;
	
	/**
	 * True from the moment a broadcast starts update until setupDiscussionListView runs.
	 */
	private boolean isUpdating = false;
	
}
