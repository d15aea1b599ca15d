/*
 * Fragment that shows a paged list of policy resources, fetched ten at a time, with
 * pull-to-refresh, pull-to-load-more, and a search mode driven from outside. onRefresh and
 * onLoadMore set currentPage and isLoadMore, and getPolicyListTask then fetches that page. Its
 * result either replaces policyList or is appended to the adapter, after which setPolicyListData
 * refreshes the view and binds item clicks. While ifSearch is set, refresh skips the network and
 * load-more is disabled, and showAllList restores the last full list kept in allList. A
 * resource-updated broadcast, sent by ResourceDetailActivity, reloads from page one.
 */
package org.ixnozo.supervisor.android.activity.resource;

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
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.ResourceAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Resource;
import org.ixnozo.supervisor.android.model.response.ResourceResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownListView;

/**
 * 政策法规
 *
 */
public class Policy extends Fragment implements PullUpDownListView.IListViewListener{

	private Context mContext;
	private View view;
	
	private PullUpDownListView lvPolicy;					//政策法规的列表控件
	
	private List<Resource> policyList = new ArrayList<Resource>();			//政策法规列表数据
	private ResourceAdapter resourceAdapter;						//适配器
	
	/**
	 * Holds the last non-empty list set by a fetch, so showAllList can return to it after a search
	 * has replaced policyList.
	 */
	private List<Resource> allList = new ArrayList<Resource>();				//当有搜索的时候，保存所有的数据
	
	private boolean isLoadMore = false;					//刷新还是加载更多
	private int currentPage = 1;						//当前加载的页数
	
	/**
	 * Holds only the latest load-more page, which is appended to the adapter rather than assigned
	 * to policyList.
	 */
	private List<Resource> loadPolicyList;				//加载的数据
	
	private boolean ifSearch = false;					//是否进行过搜索（如果进行过搜索则刷新的时候就不加载数据）
	
	//更新资源的广播
	private BroadcastReceiver recevierResourceUpdated = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Restarts paging so the reload fetches the first page again.
			currentPage = 1;
			getPolicyListTask();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The inflated layout is kept in view and returned again on later calls instead of
		// inflating a new one.
		if (view == null) {
			view = inflater.inflate(R.layout.policy, container, false);
		}
		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// onSaveInstanceState always stores true, so a fragment restored from saved state is
		// hidden again.
		if (savedInstanceState != null && savedInstanceState.getBoolean("isHidden")) {
			 getFragmentManager().beginTransaction().hide(this).commit();
		}
		mContext = getActivity();
		setupListview();
		registerUpdateResource();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		 outState.putBoolean("isHidden", true);
	}
	
	/**
	 * 初始化控件
	 */
	private void setupListview(){
		lvPolicy = (PullUpDownListView) getActivity().findViewById(R.id.lv_policy);
		lvPolicy.setPullLoadEnable(true);
		lvPolicy.setPullRefreshEnable(true);
		lvPolicy.setListViewListener(this);
		lvPolicy.startPullRefresh();
		resourceAdapter = new ResourceAdapter(getActivity(), policyList);
		lvPolicy.setAdapter(resourceAdapter);
	}
	
	/**
	 * 加载政策的数据
	 */
	private void setPolicyListData(){
		// After a load-more the new rows were already appended to the adapter in getResult, so
		// only the flag is reset here; a refresh instead pushes the replaced policyList into the
		// adapter.
		if (isLoadMore) {
			isLoadMore = false;
		} else {
			resourceAdapter.updateResourceList(policyList);
		}
		// The listener is set again on every load and reads policyList when tapped, so it uses
		// whichever list is current at that moment, including search results.
		lvPolicy.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (policyList != null) {
					Intent detailIntent = new Intent(getActivity(), ResourceDetailActivity.class);
					// The clicked row position is shifted down by one to index policyList, so
					// position 1 opens the first item.
					detailIntent.putExtra("resourceId", policyList.get(position - 1).getId());
					detailIntent.putExtra("isStudied", policyList.get(position - 1).getIsStudied());
					detailIntent.putExtra("haveEvaluate", policyList.get(position - 1).getHaveEvaluate());
					startActivity(detailIntent);
				}
			}
		});
	}
	
	/**
	 * 请求网络数据
	 */
	private void getPolicyListTask(){
		// Requests type 1 with a page size of 10 for currentPage; the 10 matches the size checks
		// in onLoadMore and showAllList.
		String url = String.format("https://supervisor.example/Api-Index-ResourceArea-token-%s-type-%s-pagesize-%s-currentPage-%s.html",
				ConstantUtils.token, 1, 10, currentPage);
		Log.d("tag", "资源帖子： page " + currentPage);
		new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_policy_list)) {
			
			@Override
			public void getResult(String result) {
				if (StringUtils.isNotEmpty(result)) {
					ResourceResponse resourceResponse = new Gson().fromJson(result, ResourceResponse.class);
					if (resourceResponse.getCode() > 0) {
						//是否加载更多
						if (isLoadMore) {
							loadPolicyList = resourceResponse.getResourceArea();
							if (loadPolicyList != null && loadPolicyList.size() > 0) {
								resourceAdapter.appendResourceList(loadPolicyList);
							}
							// A negative pageSize in the reply is treated as there being no more
							// pages to load.
							if (resourceResponse.getPageSize() < 0) {
								Toast.makeText(mContext, R.string.xlistview_no_more, Toast.LENGTH_SHORT).show();
							}
						} else {
							policyList = resourceResponse.getResourceArea();
						}
						// When a refresh brings back nothing usable, the adapter and allList keep
						// their previous contents.
						if (policyList != null && policyList.size() > 0) {
							allList = policyList;
							setPolicyListData();
						}
					} else {
						if (resourceResponse.getMsg().contains("用户未登录")) {
							// 如果是因为没登录需要重新登录
							ReLoginListener reLogin = new ReLoginListener(mContext);
							reLogin.reLogin();
							reLogin.setReCallInterfaceBack(new CallBack<String, Boolean>() {
								@Override
								public void execute(String tag, Boolean isSuccess) {
									// 重新登录成功之后再请求一次
									if (isSuccess) {
										// Refetches the same currentPage once re-login succeeds.
										getPolicyListTask();
									} else {
										Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
									}
								}
							});
						} else {
							Toast.makeText(mContext, resourceResponse.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}.execute(url);
	}
	
	/**
	 * 清空list准备查询
	 */
	public void clearListForSearch(){
		lvPolicy.setVisibility(View.GONE);
		// Setting ifSearch makes onRefresh skip the network and onLoadMore disable paging until
		// showAllList clears it.
		ifSearch = true;
	}
	
	/**
	 * 显示列表
	 */
	public void showList(){
		lvPolicy.setVisibility(View.VISIBLE);
	}
	
	/**
	 * 显示所有数据
	 */
	public void showAllList(){
		policyList = allList;
		resourceAdapter.updateResourceList(allList);
		// Load-more is offered only when the restored list holds a full page of 10 or more items.
		lvPolicy.setPullLoadEnable(allList.size() >= 10);
		ifSearch = false;	//刷新时重新加载数据
	}
	
	/**
	 * 显示搜索到的数据
	 * @param searchList
	 */
	public void showSearchList(List<Resource> searchList){
		policyList = searchList;
		// A fresh adapter replaces the old one, so later updates and appends go to this adapter
		// until another is set.
		resourceAdapter = new ResourceAdapter(getActivity(), policyList);
		lvPolicy.setAdapter(resourceAdapter);
		resourceAdapter.notifyDataSetChanged();
	}
	
	/**
	 * 注册广播(资源更新后刷新列表)
	 */
	private void registerUpdateResource(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.receiver.resource.updated");
		// Registered on the activity context taken in onActivityCreated and removed in onDestroy
		// through that same context.
		mContext.registerReceiver(recevierResourceUpdated, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(recevierResourceUpdated);
	}

	@Override
	public void onRefresh() {
		currentPage = 1;
		isLoadMore = false;
		// Page and mode are reset even during a search, but then no request is made; onLoad stops
		// the spinners right away rather than after the reply arrives.
		if (!ifSearch) {
			getPolicyListTask();
		}
		onLoad();
	}

	/**
	 * 重置上拉下拉加载的组件
	 */
	private void onLoad(){
		if (lvPolicy != null) {
			lvPolicy.stopRefresh();
			lvPolicy.stopLoadMore();
			lvPolicy.setRefreshTime(getResources().getString(R.string.xlistview_refresh_time_just_now));
		}
	}

	@Override
	public void onLoadMore() {
		// Fewer than 10 items on hand means the last page was short, so paging stops; otherwise
		// the next page is requested and appended.
		if (ifSearch || policyList != null && policyList.size() < 10) {
			lvPolicy.setPullLoadEnable(false);
		} else {
			lvPolicy.setPullLoadEnable(true);
			currentPage ++;
			isLoadMore = true;
			getPolicyListTask();
			onLoad();
		}
	}
}
