/*
 * Fragment for a filter side panel: it fetches filter groups from the server and hands the user's
 * choice back to the host activity. ConstantUtils.type decides which host and request it uses: 0
 * means ReadStatisticsActivity and message-type groups, anything else means LogSheetListActivity
 * and city/district label groups. Server groups are appended to moduleList, which the adapter
 * shares. Ok copies the adapter's selections into the public id lists and calls the host's refresh
 * with true. Cancel calls refresh with false and the lists as they were last confirmed.
 */
package org.ixnozo.supervisor.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.message.ReadStatisticsActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.android.adapter.SlidingModuleAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.SlidingModule;
import org.ixnozo.supervisor.android.model.response.LabelMultiResponse;
import org.ixnozo.supervisor.android.model.response.ScreenResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class SlidingFragment extends Fragment {
	
	private LinearLayout llButtonLayout;
	private Button btnCancel;
	private Button btnOk;
	private SlidingModuleAdapter moduleAdapter;
	private ListView lvSliding;
	private List<SlidingModule> moduleList = new ArrayList<SlidingModule>();
	private Context context;
	/**
	 * Read-state filter confirmed by Ok; it is only updated in type 0 mode and is sent only to
	 * ReadStatisticsActivity.
	 */
	public String isRead = "";
	/**
	 * Ids confirmed by the last Ok press; Ok refills them from the adapter and Cancel resends them
	 * unchanged.
	 */
	public List<String> firstModuleIds = new ArrayList<String>();
	public List<String> secondModuleIds = new ArrayList<String>();
	/**
	 * Put into the label request URL, so it must be set before onActivityCreated runs getTabTask.
	 */
	public int schoolId = 0;
	
	/**
	 * 新建SlidingFragment时调用
	 */
	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	
		return inflater.inflate(R.layout.sliding_fragment, null);
	}
	
	/**
	 * 创建完毕时调用
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Kept so the adapter and the request callbacks below can build toasts and resources after
		// attachment.
		context = getActivity();
		initWidget();
		initClick();
		// The same type check is repeated in both click handlers, so the request made here matches
		// the host activity those handlers cast to.
		if(ConstantUtils.type==0) {
			getSlidingList();
		} else {
			getTabTask();
		}
		
	}
	
	/**
	 * 初始化控件
	 */
	private void initWidget() {
		// Views are looked up through the activity, not through this fragment's own view, so these
		// ids must be reachable from the host's hierarchy when this runs.
		llButtonLayout = (LinearLayout) getActivity().findViewById(R.id.ll_bottomLayout);
		btnCancel = (Button) getActivity().findViewById(R.id.btn_cancel);
		btnOk = (Button) getActivity().findViewById(R.id.btn_ok);
		lvSliding = (ListView) getActivity().findViewById(R.id.lv_chooseList);
		// The adapter is built over moduleList itself, and groups appended later are passed back
		// to it through update.
		moduleAdapter = new SlidingModuleAdapter(context, moduleList);
		lvSliding.setAdapter(moduleAdapter);
	}
	
	/**
	 * 初始化点击事件
	 */
	private void initClick() {
		
		btnCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancel sends false with the lists as of the last Ok, so the host gets the
				// earlier selection, not the one still being edited in the adapter.
				if(ConstantUtils.type==0) {
					((ReadStatisticsActivity)getActivity()).refresh(false,isRead,secondModuleIds);
				} else {
					((LogSheetListActivity)getActivity()).refresh(false,firstModuleIds,secondModuleIds);
				}
			}
		});
		
		btnOk.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Lists are cleared and refilled in place rather than reassigned, so any holder of
				// these list references sees the new ids.
				if(firstModuleIds!=null) {
					firstModuleIds.clear();
					firstModuleIds.addAll(moduleAdapter.firstModuleIds);
				}
				if(secondModuleIds!=null) {
					secondModuleIds.clear();
					secondModuleIds.addAll(moduleAdapter.secondModuleIds);
				}
				if(ConstantUtils.type==0) {
					isRead = moduleAdapter.isRead;
					((ReadStatisticsActivity)getActivity()).refresh(true, isRead, secondModuleIds);
				} else {
					((LogSheetListActivity)getActivity()).refresh(true,firstModuleIds,secondModuleIds);
				}
			}
		});

		
	}
	
	/**
	 * 获得侧滑栏列表
	 */
	private void getSlidingList() {
		// Only the session token goes into the path for the message-type request.
		String url = String.format("https://api.example/Api-Index-messageTypeList-token-%s.html", 
				 ConstantUtils.token);
		new GetRequestAsyncJob(context, getResources()
				.getString(R.string.get_screen_list)) {
			
			@Override
			public void getResult(String result) {

				// An empty response is dropped with no message to the user.
				if(StringUtils.isNotEmpty(result)) {
					ScreenResponse screenResponse = new Gson().fromJson(result, ScreenResponse.class);
					if(screenResponse!=null) {
						// A positive code means success: the read group and then the area group
						// are appended in that order, and the adapter is redrawn.
						if(screenResponse.getCode()>0) {
							
							moduleList.add(screenResponse.getRead());
							moduleList.add(screenResponse.getArea());
							moduleAdapter.update(moduleList);
						} else if (screenResponse.getMsg().contains("用户未登录")) {
							ReLoginListener reLoginListener = new ReLoginListener(
									context);
							reLoginListener.reLogin();
							reLoginListener
									.setReCallInterfaceBack(new CallBack<String, Boolean>() {

										@Override
										public void execute(
												String taskDefId,
												Boolean isSuccess) {
											if (isSuccess) {
												getSlidingList();
											} else {
												Toast.makeText(
														context,
														getResources()
																.getString(
																		R.string.server_error),
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									});
						} else {
							// Any other failure shows the server's own message.
							Toast.makeText(context, screenResponse.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
					
				} 
				
			}
			
		}.execute(url);
	}
	
	/***
	 * 获得label标签
	 */
	private void getTabTask() {
		
		// Token, current type and schoolId fill the path; for example, type 1 with schoolId 0 puts
		// 1 and 0 into the last two slots.
		String url = String.format("https://api.example/Api-Index-getLabel-token-%s-type-%s-schoolId-%s.html", ConstantUtils.token,
				ConstantUtils.type,schoolId);
		new GetRequestAsyncJob(context, getResources().getString(
				R.string.get_tab)) {
			
			@Override
			public void getResult(String result) {
				
				if(StringUtils.isNotEmpty(result)) {
					LabelMultiResponse labelResponse = new Gson().fromJson(result, LabelMultiResponse.class);
					if(labelResponse != null) {
						// On success the city group and then the district group are appended in
						// that order.
						if(labelResponse.getCode()>0) {
							moduleList.add(labelResponse.getCityLabel());
							moduleList.add(labelResponse.getDistrictLabel());
							//刷新adapter的list
							moduleAdapter.update(moduleList);
						} else if (labelResponse.getMsg() != null && labelResponse.getMsg().contains("用户未登录")) {
							ReLoginListener reLoginListener = new ReLoginListener(context);
							reLoginListener.reLogin();
							reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {

								@Override
								public void execute(String taskDefId, Boolean isSuccess) {
									if(isSuccess) {
										getTabTask();
									} else {
										Toast.makeText(context, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
									}
								}
								
							});
						} else {
							Toast.makeText(context, labelResponse.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
			
			
		}.execute(url);
	}
	
	
	
	
}
