/*
 * Shows a paged grid of records of one type for one school and lets the user open, add or delete
 * them. The type and school id come from the launching intent. The type picks the title, the
 * request filter, the adapter layout and which screen a tap opens. Every load goes through
 * getLogSheetList, which reads the shared paging state (currentPage, isLoadMore, hasLoadAll) and
 * the label filter. Pull-down refresh, the sliding-menu filter, a pending event push and the
 * record-updated broadcast each reset to page 1 with both flags false before reloading. A
 * successful delete sends that broadcast, and the activity's own receiver then reloads the list.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.SlidingFragment;
import org.ixnozo.supervisor.android.adapter.LogSheetListAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.model.request.LogSheetRequest;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.LogSheetResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DateTimeUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.utils.onItemClickListener;
import org.ixnozo.supervisor.android.utils.onItemLongClickListener;
import org.ixnozo.supervisor.android.view.TitleView;

public class LogSheetListActivity extends FragmentActivity {
	
	private Context context;
	private PullToRefreshGridView gvLogSheet;
	private LogSheetListAdapter adapter;
	private List<Record> logSheetList = new ArrayList<Record>();
	private int schoolId;
	/**
	 * Defaults to 0 when the intent carries no "type" extra.
	 */
	private int type = 0;
	/**
	 * 1-based page number sent with each request. Pull-up adds one to it, and every reset path
	 * sets it back to 1.
	 */
	private int currentPage = 1;
	private final String NET_TAG = "LogSheetListActivity";
	/**
	 * Label ids chosen in the sliding menu. They are sent only when the list is non-empty, so an
	 * empty list means no filter.
	 */
	private List<String> labelId = new ArrayList<String>();
	/**
	 * When true, the next response is appended to the list. When false, the response replaces it.
	 */
	private boolean isLoadMore = false;
	/**
	 * Set once a load-more reply reports pageSize -1. After that, pull-up only shows a toast
	 * instead of asking for another page.
	 */
	private boolean hasLoadAll = false;

	private SlidingMenu menu;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.logsheet_list_activity);
		context = this;

		// With no extras, type and schoolId both stay 0.
		Bundle extras=getIntent().getExtras();
		if(extras!=null){
			type = extras.getInt("type", 0);
			schoolId = extras.getInt("schoolId", 0);
		}
		
		setupTitleView();
		initWidget();
		initSlidingMenu();
		getLogSheetList();

		// Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
		// the activity.
		registerReceiverRecordUpdated();
	}
	

	private void setupTitleView()
	{
		TitleView titleView = (TitleView) findViewById(R.id.title_view);

		titleView.setLeftBtnImage(R.mipmap.btn_back);
		if (type == ConstantUtils.RECORD) {
			titleView.setMiddleText(getResources().getString(R.string.record));
		} else if (type == ConstantUtils.SUGGESTION) {
			titleView.setMiddleText(getResources().getString(R.string.suggestion));
		} else if (type == ConstantUtils.EVENT) {
			titleView.setMiddleText(getResources().getString(R.string.event));
		} else {
			titleView.setMiddleText(getResources().getString(R.string.report2));
		}
		titleView.setRightBtnImage(R.mipmap.icon_sliding);
		
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		titleView.setRightLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				menu.toggle();
			}
		});

	}
	
	private void initWidget() {
		gvLogSheet = (PullToRefreshGridView) findViewById(R.id.gv_logsheet_list);
		adapter = new LogSheetListAdapter(context, logSheetList, type);
		gvLogSheet.setAdapter(adapter);

		adapter.setOnItemClickListener(new onItemClickListener() {

			@Override
			public void onItemClick(int position) {
				// For non-admins, cell 0 is an "add" cell, so position p maps to
				// logSheetList.get(p-1). For admins, positions index the list directly, and every
				// tap opens a detail screen. A non-admin gets the detail screen only for a record
				// whose status is not 0. Example: a non-admin taps position 3, which is record
				// index 2; if its status is 0, the else branch opens it for editing instead.
				if(ConstantUtils.isAdmin || (position != 0 && logSheetList.get(position-1).getStatus() != 0)) {
					if(type == ConstantUtils.REPORT){
						Intent intent = new Intent(context, AddReportActivity.class);
						intent.putExtra("classType", 2);
						Record record;
						if(ConstantUtils.isAdmin){
							record = logSheetList.get(position);
						} else {
							record = logSheetList.get(position-1);
						}

						if(record.getJudge() == 2){
							// t0 is in seconds, so deltat is compared against 24*3600 = 86400
							// seconds.
							long t0 = System.currentTimeMillis()/1000;
							long t = DateTimeUtils.getServerStringToDate(record.getCreateTime());
							long deltat = t0 - t;
							// Example: a judge-2 report created 10 hours ago gives deltat 36000,
							// which is at most 86400, so canWithdraw is added. Without the extra,
							// withdrawal is simply not offered.
							if(deltat <= 24*3600){
								intent.putExtra("canWithdraw", true);
							}
						}

						intent.putExtra("isDetail", true);
						intent.putExtra("reportId", record.getId());
						intent.putExtra("reportUrl", record.getUrl());
						intent.putExtra("reportTitle", record.getTitle());
						intent.putExtra("schoolId", schoolId);
						startActivity(intent);
					} else {
						Intent intent = new Intent(context, RecordDetailNewActivity.class);
						Record record;
						if(ConstantUtils.isAdmin){
							record = logSheetList.get(position);
						} else {
							record = logSheetList.get(position-1);
						}
						intent.putExtra("schoolId", schoolId);
						intent.putExtra("recordId", record.getId());
						intent.putExtra("submitTime", DateTimeUtils.getServerStringToDate(record.getCreateTime()));
						intent.putExtra("url", record.getUrl());
						intent.putExtra("judge", record.getJudge());
						intent.putExtra("type",type);
						startActivity(intent);
					}
				} else {
					// Reached only by non-admins, either on the add cell (position 0) or on a
					// record whose status is 0.
					Intent intent = null;

					if (type == ConstantUtils.RECORD) {
						intent = new Intent(context, AddWorkRecordActivity.class);

					} else if(type == ConstantUtils.SUGGESTION){
						intent = new Intent(context, AddSuggestionActivity.class);

					} else if(type == ConstantUtils.EVENT){
						intent = new Intent(context, AddEventActivity.class);

					} else {
						// For reports, the add cell opens a report list to start a new report. A
						// status-0 report reopens in AddReportActivity with isDetail false.
						if(position == 0) {
							intent = new Intent(context, AddReportListActivity.class);
						} else {
							intent = new Intent(context, AddReportActivity.class);
							intent.putExtra("isDetail", false);
							intent.putExtra("reportId", logSheetList.get(position-1).getId());
							intent.putExtra("reportUrl", logSheetList.get(position-1).getUrl());
							intent.putExtra("reportTitle", logSheetList.get(position-1).getTitle());
						}
						
					}
					// classType 1 marks a new entry from the add cell and 2 marks an existing
					// record. Only an existing record carries recordId.
					intent.putExtra("classType", (position==0)?1:2);
					if(position != 0) {
						intent.putExtra("recordId", logSheetList.get(position-1).getId());
					}
					intent.putExtra("schoolId", schoolId);
					startActivity(intent);
				}
				
			}
		});

		adapter.setOnItemLongClickListener(new onItemLongClickListener() {
			
			@Override
			public void onItemLongClick(int cell) {
				// Shifts admin cells by one so that position follows the non-admin convention,
				// where position-1 indexes logSheetList. Example: admin cell 0 gives position 1,
				// which is record 0. Non-admin cell 0 stays 0, the add cell, and is ignored.
				final int position = ConstantUtils.isAdmin ? cell + 1 : cell;
				if(position > 0) {
					// Only status-0 records can be deleted. Any other status just shows a toast
					// refusing the delete.
					if(logSheetList.get(position-1).getStatus() == 0) {
						final AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setTitle("警告");
						builder.setMessage("确定要删除该督导记录？  删除后不可恢复！");
						builder.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								builder.create().dismiss();
								Log.d("tag", "position: " + position);
								// The list is not edited locally here. It is refreshed through the
								// broadcast that deleteRecord sends on success.
								deleteRecord(logSheetList.get(position-1).getId());
							}
						});
						builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								builder.create().dismiss();
							}
						});
						builder.show();
					} else {
						Toast.makeText(context, "已经提到区督导室的记录不能删除！", Toast.LENGTH_LONG).show();
					}
				}
			}
		});

		gvLogSheet.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<GridView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<GridView> arg0) {
				// The pull indicator is dismissed right away, before the request is made.
				gvLogSheet.onRefreshComplete();
				isLoadMore = false;
				hasLoadAll = false;
				// Pull-down goes back to page 1 but keeps the current label filter.
				currentPage = 1;
				getLogSheetList();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<GridView> arg0) {
				gvLogSheet.onRefreshComplete();
				isLoadMore = true;
				if(!hasLoadAll){
					currentPage++;
					getLogSheetList();
				} else {
					Toast.makeText(context, "已加载全部数据", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	private void getLogSheetList() {

		// Built from the current fields on every call, so callers set the page and flags first.
		// The page size is fixed at 20.
		LogSheetRequest request = new LogSheetRequest();
		request.setToken(ConstantUtils.token);
		request.setSchoolId(schoolId);
		request.setPageSize(20);
		request.setCurrentPage(currentPage);
		request.setType(type);
		request.setVersion(ConstantUtils.version);
		if (labelId != null) {
			if (labelId.size() > 0) {
				request.setLabelIds(labelId);
			}
		}


		Map<String, String > params = new HashMap<String, String>();
		// The whole request is serialized to JSON and sent as the single form parameter "key".
		params.put("key", JSONUtils.getStringFromObject(request));
		Log.e(NET_TAG, "" + params);

		AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(context) {

			@Override
			public void onError() {
				Log.e(NET_TAG, "onError");
			}
		};

		NetService netService = new NetService(NET_TAG, errorListener);
		netService.getLogSheetList(new Response.Listener<LogSheetResponse>() {

			@Override
			public void onResponse(LogSheetResponse response) {
				if (response != null) {
					// A positive code means success. A null response is silently ignored.
					if(response.getCode() > 0){
						List<Record> list = response.getRecordList();
						if(list != null){
							if(isLoadMore){
								logSheetList.addAll(list);
								// pageSize -1 in the reply marks the last page, and this is
								// checked only on load-more.
								if(response.getPageSize() == -1) {
									Toast.makeText(context, "已加载全部数据", Toast.LENGTH_SHORT).show();
									hasLoadAll = true;
								}
							} else {
								if(logSheetList != null){
									logSheetList.clear();
								}
								// On a fresh load, the field is replaced by the response list, so
								// later load-more pages are appended to that list.
								logSheetList = list;
							}
							adapter.update(logSheetList);
						}

					} else if(response.getMsg().contains("用户未登录")) {
								ReLoginListener reLoginListener=new ReLoginListener(context);
								reLoginListener.reLogin();
								reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
									@Override
									public void execute(String t1, Boolean flag) {
										if(flag) {
											getLogSheetList();
										} else {
											Toast.makeText(context, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
										}
									}
								});

					} else {
						// Any other failure shows the server's message.
						Toast.makeText(context, response.getMsg(), Toast.LENGTH_SHORT).show();
					}
				}
			}
		}, params);

	}

	private void deleteRecord(final int recordId) {
		// The token and record id are placed in the URL path of a GET request.
		String url = String.format("https://supervisor.example/Api-Index-delRecord-token-%s-recordId-%s.html", ConstantUtils.token, recordId);
		final GetRequestAsyncJob getDeleteJob = new GetRequestAsyncJob(context, getResources().getString(R.string.is_delete)) {
			@Override
			public void getResult(String result) {
				if(StringUtils.isNotEmpty(result)) {
					BaseResponse baseResponse = new Gson().fromJson(result, BaseResponse.class);
					if(baseResponse != null) {
						Toast.makeText(context, baseResponse.getMsg() + "\n", Toast.LENGTH_LONG).show();
						// On success, this broadcast reaches this activity's own receiver, which
						// reloads from page 1.
						if(baseResponse.getCode() > 0) {
							Intent intent = new Intent("action.receiver.record.updated");
							sendBroadcast(intent);
						}

					}
				}

			}
		};
		getDeleteJob.execute(url);

		
	}
	

	private void initSlidingMenu() {
		menu = new SlidingMenu(this);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.8f);
		menu.setMode(SlidingMenu.RIGHT);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu_frame);
		// Sets a shared static value: 2 for reports and 1 for every other type.
		if(type == ConstantUtils.REPORT){
			ConstantUtils.type = 2;
		} else {
			ConstantUtils.type = 1;
		}
		SlidingFragment slidingFragment = new SlidingFragment();
		// The school id is handed to the menu fragment through a public field before the
		// transaction is committed.
		slidingFragment.schoolId = schoolId;
		getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, slidingFragment).commit();
	}

	/**
	 * Closes the menu if it is open. When isRefresh is true, the label filter is replaced by
	 * firstModuleIds followed by secondModuleIds, with null or empty lists skipped, and page 1 is
	 * reloaded. When it is false, only the menu is closed.
	 */
	public void refresh(boolean isRefresh, List<String> firstModuleIds, List<String> secondModuleIds) {
		if(menu.isMenuShowing()){
			menu.showContent();
		}
		if(isRefresh){
			if (labelId != null) {
				labelId.clear();
			}
			if(firstModuleIds != null && firstModuleIds.size() > 0){
				labelId.addAll(firstModuleIds);
			}
			if(secondModuleIds != null && secondModuleIds.size() > 0){
				labelId.addAll(secondModuleIds);
			}
			currentPage = 1;
			isLoadMore = false;
			hasLoadAll = false;
			getLogSheetList();
		}
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A static flag asks for a reload on resume. It is cleared afterwards, so each push causes
		// a single reload.
		if(ConstantUtils.getEventPush){
			isLoadMore = false;
			hasLoadAll = false;
			currentPage = 1;
			getLogSheetList();
			ConstantUtils.getEventPush = false;
		}
		
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open menu first, and leaves the screen only when the menu is already
		// closed.
		if(menu.isMenuShowing()){
			menu.showContent();
		} else {
			super.onBackPressed();
		}
	}

	private void registerReceiverRecordUpdated() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.receiver.record.updated");
		registerReceiver(recevierRecordUpdated, filter);
	}

	private BroadcastReceiver recevierRecordUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			currentPage = 1;
			isLoadMore = false;
			hasLoadAll = false;
			// Unlike pull-down, this reload also clears the label filter.
			if(labelId != null) {
				labelId.clear();
			}
			getLogSheetList();
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate.
		unregisterReceiver(recevierRecordUpdated);
	}
}
