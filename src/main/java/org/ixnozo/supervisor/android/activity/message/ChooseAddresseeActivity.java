/*
 * Lets the user pick contacts from a district-grouped list fetched from the server, then either
 * returns them to the caller or creates a private chat group with them. onCreate reads the mode,
 * builds the title bar and widgets, then requests the list; a successful reply reaches
 * setupDistrictListView, which fills the expandable list, flattens every district's users for
 * searching and restores selections passed in by the caller. The search adapter and the district
 * adapter both report picks through callbacks that replace or extend the shared selection lists,
 * and the right button's count follows them.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMGroupManager;
import com.easemob.exceptions.EaseMobException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.AcceptListAdapter;
import org.ixnozo.supervisor.android.adapter.DistrictAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Accepts;
import org.ixnozo.supervisor.android.model.District;
import org.ixnozo.supervisor.android.model.response.AcceptsResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 选择联系人的Activity
 *
 */
public class ChooseAddresseeActivity extends Activity {

	private Context mContext;
	
	private TitleView titleView;
	private ListView lvChooseAddressee;
	private ImageButton ibSearchCancel;
	private EditText etSearchText;
	private TextView tvSearchCancel;
	private TextView tvSearchOk;
	private InputMethodManager inputMethedManager;
	private ExpandableListView ElvDistrictList;
	private List<District> districtList = new ArrayList<District>();
	private List<Accepts> acceptList = new ArrayList<Accepts>();
	private DistrictAdapter districtAdapter;
	private AcceptListAdapter acceptListAdapter;
	/**
	 * Ids reported by the search list's callback; in mode 2 they are appended to selectAcceptId
	 * when a search is confirmed.
	 */
	private ArrayList<String> selectHXId = new ArrayList<String>();
	private ArrayList<String> selectAcceptId = new ArrayList<String>();
	private ArrayList<String> selectAcceptName = new ArrayList<String>();
	private ArrayList<String> selectAcceptUserName = new ArrayList<String>();
	/**
	 * Chat names handed to both adapters as already selected; the search callback appends to it.
	 */
	private ArrayList<String> selectAcceptUserNameForSearch = new ArrayList<String>();
	/**
	 * Position of the last tapped district group, -1 before any tap; the group click handler uses
	 * it so only one group stays open.
	 */
	private int lastClick = -1;
	private int msgOrDiscuss = 0; //0:进入消息，选择联系人；1：新建讨论；2：进入讨论，增加成员
	private ProgressDialog progressDialog;
	/**
	 * In mode 2 the title shows searchNum plus chooseNum, e.g. 2 confirmed from search and 3
	 * ticked in districts gives "(5)".
	 */
	private int searchNum = 0;
	private int chooseNum;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.choose_addressee_activity);

		mContext = ChooseAddresseeActivity.this;
		// The launching intent must carry extras; a missing mode key reads as 0, the plain
		// pick-addressee mode.
		msgOrDiscuss = getIntent().getExtras().getInt("msg_or_discuss");
		setupTitleView();
		initWidget();
		// Runs after initWidget because the reply handler calls setupDistrictListView, which needs
		// districtAdapter and ElvDistrictList to exist.
		getAcceptListTask();
	}

	/**
	 * 顶栏设置
	 */
	private void setupTitleView() {
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		// Only mode 1 labels the button "create"; mode 0 and any other value show "confirm".
		if(msgOrDiscuss == 0){
			titleView.setRightBtnText(getResources().getString(R.string.confirm));
			titleView.setMiddleText(getResources().getString(R.string.choose_addressee));
		}else if(msgOrDiscuss == 1){
			titleView.setRightBtnText(getResources().getString(R.string.create));
			titleView.setMiddleText(getResources().getString(R.string.add_member));
		}else{
			titleView.setRightBtnText(getResources().getString(R.string.confirm));
			titleView.setMiddleText(getResources().getString(R.string.add_member));
		}
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		titleView.setRightLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideKeyBoard(mContext, etSearchText);
				
				if(msgOrDiscuss == 0 || msgOrDiscuss == 2){
					Intent intent = new Intent();
					intent.putStringArrayListExtra("acceptId", selectAcceptId);
					intent.putStringArrayListExtra("acceptName", selectAcceptName);
					// Chat names can arrive twice, once from each callback, so they pass through a
					// HashSet; the returned list loses its order.
					HashSet<String> h = new HashSet<String>(selectAcceptUserName);   
					selectAcceptUserName.clear();
					selectAcceptUserName.addAll(h);   
					intent.putStringArrayListExtra("acceptUserName", selectAcceptUserName);
					// Callers read result code 100 with the three lists under "acceptId",
					// "acceptName" and "acceptUserName".
					ChooseAddresseeActivity.this.setResult(100, intent);
					ChooseAddresseeActivity.this.finish();
				}else{
					//取得讨论组名字等
					String discussionName = getIntent().getExtras().getString("discussionName");
					
					// The dialog is not cancelable, so the user waits until one of the posted
					// runnables dismisses it.
					progressDialog = ProgressDialog.show(mContext, getResources().getString(R.string.is_creating), getResources().getString(R.string.wait), true, false);
					// The group is created on a worker thread; the dialog, toasts, broadcast and
					// finish are posted back with runOnUiThread.
					new Thread(new Runnable() {
						public void run() {
							String groupDescription = "简介";
							String[] names = selectAcceptUserName.toArray(new String[0]);
							// An empty selection is passed as null members rather than an empty
							// array; the final true is passed unchanged to the SDK.
							try {
								// 创建
								EMGroupManager.getInstance().createPrivateGroup(
										discussionName, groupDescription,
										names.length <= 0 ? null
												: names,
										true);
								
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(mContext, "创建成功！", Toast.LENGTH_SHORT).show();
										// Receivers of this action are told the discussion list
										// changed before the screen closes.
										Intent intent = new Intent("action.receiver.custom.discussion.updated");
										sendBroadcast(intent);
										finish();
									}
								});
							} catch (EaseMobException e) {
								runOnUiThread(new Runnable(){
									@Override
									public void run() {
										progressDialog.dismiss();
										Toast.makeText(mContext, "创建失败", Toast.LENGTH_SHORT).show();
									}
								});
							}
						}
					}).start();
				}
			}
		});
	}

	/**
	 * 初始化控件
	 */
	private void initWidget(){
		inputMethedManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		lvChooseAddressee = (ListView)findViewById(R.id.lv_chooseAddressee);
		ibSearchCancel = (ImageButton)findViewById(R.id.ib_searchCancel);
		etSearchText = (EditText)findViewById(R.id.et_searchText);
		tvSearchCancel = (TextView)findViewById(R.id.tv_cancel);
		tvSearchOk = (TextView)findViewById(R.id.tv_ok);
		
		// The search adapter starts with no rows and gets the selection lists as they stand now;
		// later reassignments here are not seen by it until updateAcceptList is called.
		acceptListAdapter = new AcceptListAdapter(mContext, new ArrayList<Accepts>(), selectAcceptId,selectAcceptName,selectAcceptUserNameForSearch,msgOrDiscuss);
		lvChooseAddressee.setAdapter(acceptListAdapter);
		
		// The cursor stays hidden until the field is tapped, which switches the screen into search
		// mode.
		etSearchText.setCursorVisible(false);
		etSearchText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSearchWidgetVisible(true);
			}
		});
		etSearchText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,int after) {
				
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Case-sensitive substring match on real name over all flattened contacts; empty
				// text matches everyone, so clearing the field shows the full list.
				List<Accepts> list = new ArrayList<Accepts>();
				for(int i = 0;i<acceptList.size(); i++){
					if(acceptList.get(i).getRealName().contains(s)){
						list.add(acceptList.get(i));
					}
				}
				acceptListAdapter.updateAcceptList(list,selectAcceptId,selectAcceptName,selectAcceptUserNameForSearch,msgOrDiscuss);
				// The callback is re-registered on each text change; it replaces the id and name
				// lists but appends chat names.
				acceptListAdapter.setCallSelectedAcceptBack(new CallBack<String, Intent>() {
					@Override
					public void execute(String s, Intent intent) {
						selectAcceptId = intent.getStringArrayListExtra("id");
						selectAcceptName = intent.getStringArrayListExtra("real_name");
						selectAcceptUserName.addAll(intent.getStringArrayListExtra("hx_name"));
						selectAcceptUserNameForSearch.addAll(selectAcceptUserName);
						selectHXId = intent.getStringArrayListExtra("HXid");
					}
				});
			}
		});
		ibSearchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clearing the text fires afterTextChanged, which resets the search list to all
				// contacts.
				etSearchText.setText("");
			}
		});
		tvSearchCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager,v);
				setSearchWidgetVisible(false);
			}
		});
		tvSearchOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setSearchWidgetVisible(false);
				// Mode 0 shows only the search selection count; mode 2 adds the district count and
				// merges the search ids into selectAcceptId.
				if(msgOrDiscuss == 0){
					int selectNum = selectAcceptId.size();
					titleView.setRightBtnText(getResources().getString(R.string.confirm)
							+ "(" + selectNum + ")");
				}else if(msgOrDiscuss == 2){
					searchNum = selectAcceptId.size();
					int totalNum = searchNum + chooseNum;
					titleView.setRightBtnText(getResources().getString(R.string.confirm)
							+ "(" + totalNum + ")");
					selectAcceptId.addAll(selectHXId);
				}
				// Pushes the current selection into the district adapter so its rows match what
				// was picked during search.
				districtAdapter.setExistAccepts(selectAcceptId,selectAcceptName,selectAcceptUserNameForSearch,msgOrDiscuss);
			}
		});

		ElvDistrictList = (ExpandableListView)findViewById(R.id.Elv_districts);
		//取消默认箭头
		ElvDistrictList.setGroupIndicator(null);

		// Created here, before any click can reach the search confirm handler that calls it.
		districtAdapter = new DistrictAdapter(mContext, districtList);
		ElvDistrictList.setAdapter(districtAdapter);
	}

	/**
	 * 将组和组内数据关联起来，双层List结构
	 */
	private void setupDistrictListView() {
		if(districtAdapter!=null){
			districtAdapter.update(districtList);
		}

		for(int i = 0; i< districtList.size(); i++){
			// Flattens every district's users into one list used for search filtering and name
			// matching.
			acceptList.addAll(districtList.get(i).getUserList());
		}
		
		// Selections passed in by the caller replace the lists; each is null when that extra was
		// not given, which the checks below allow for.
		selectAcceptId = getIntent().getStringArrayListExtra("existsId");
		selectAcceptName = getIntent().getStringArrayListExtra("existsName");
		selectAcceptUserName = getIntent().getStringArrayListExtra("existsHXNames");

		if(selectAcceptId!=null && selectAcceptId.size()>0){
			setupRightText();
			districtAdapter.setExistAccepts(selectAcceptId,selectAcceptName,selectAcceptUserName,msgOrDiscuss);
		}else if(selectAcceptUserName!=null && selectAcceptUserName.size()>0){
			for(int i=0;i<selectAcceptUserName.size();i++){
				for (int j=0;j<acceptList.size();j++){
					if(acceptList.get(j).getHXName().equals(selectAcceptUserName.get(i))){
						selectAcceptName.add(acceptList.get(j).getRealName());
						selectAcceptId.add(acceptList.get(j).getId());
					}
				}
			}
			districtAdapter.setExistAccepts(selectAcceptId,selectAcceptName,selectAcceptUserName,msgOrDiscuss);
		}
		ElvDistrictList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {

				// First tap expands; tapping another group collapses the previous one, e.g. tap 0
				// expands 0, tap 2 collapses 0 and expands 2, tap 2 again collapses 2. Returning
				// true stops the default toggle.
				if(lastClick == -1){
					ElvDistrictList.expandGroup(groupPosition);
				}

				if(lastClick != -1 && lastClick!= groupPosition){
					ElvDistrictList.collapseGroup(lastClick);
					ElvDistrictList.expandGroup(groupPosition);
				}else if(lastClick == groupPosition){
					if(ElvDistrictList.isGroupExpanded(groupPosition)){
						ElvDistrictList.collapseGroup(groupPosition);
					}else if(!ElvDistrictList.isGroupExpanded(groupPosition)){
						ElvDistrictList.expandGroup(groupPosition);
					}
				}

				lastClick = groupPosition;
				return true;
			}
		});
		// Lets the adapter expand or collapse a group by position, with true meaning expand.
		districtAdapter.setCallExpandBack(new CallBack<Integer, Boolean>() {
			@Override
			public void execute(Integer integer, Boolean aBoolean) {
				if (aBoolean) {
					ElvDistrictList.expandGroup(integer);
				} else {
					ElvDistrictList.collapseGroup(integer);
				}
			}
		});

		// District picks always replace the id and name lists; how chat names are kept depends on
		// the mode.
		districtAdapter.setCallSelectedAcceptBack(new CallBack<String, Intent>() {
			@Override
			public void execute(String s, Intent intent) {
				selectAcceptId = intent.getStringArrayListExtra("id");
				selectAcceptName = intent.getStringArrayListExtra("real_name");
				if(msgOrDiscuss == 0){
					int selectNum = selectAcceptId.size();
					titleView.setRightBtnText(getResources().getString(R.string.confirm)
							+ "(" + selectNum + ")");
					
					selectAcceptUserName = intent.getStringArrayListExtra("hx_name");	
				}else if(msgOrDiscuss == 2){
					// Only chooseNum is updated here; searchNum stays as the last search confirm
					// left it.
					chooseNum = selectAcceptId.size();
					int totalNum = searchNum + chooseNum;
					titleView.setRightBtnText(getResources().getString(R.string.confirm)
							+ "(" + totalNum + ")");
					
					// Until a search is confirmed this list is the district list's own; after one,
					// the district list's names are added to those the search found.
					if(searchNum == 0){
						selectAcceptUserName = intent.getStringArrayListExtra("hx_name");
					}else{
						selectAcceptUserName.addAll(intent.getStringArrayListExtra("hx_name"));	
					}
				}else{
					selectAcceptUserName = intent.getStringArrayListExtra("hx_name");
				}
				
			}
		});
	}
	
	/**
	 * Counts selected ids only, used when the caller passed existing ids.
	 */
	private void setupRightText(){
		titleView.setRightBtnText(getResources().getString(R.string.confirm)
				+ "(" + selectAcceptId.size() + ")");
	}

	/**
	 * 获取联系人列表
	 */
	private void getAcceptListTask() {

		String url;
		// Mode 0 asks with is_discuss 0 and every other mode with 1, along with the stored token.
		if(msgOrDiscuss == 0){
			url = String.format("https://api.supervisor.example/Api-Index-acceptList-token-%s-is_discuss-%s.html", ConstantUtils.token,0);
		}else{
			url = String.format("https://api.supervisor.example/Api-Index-acceptList-token-%s-is_discuss-%s.html", ConstantUtils.token,1);
		}
		new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_accept_list)) {
			@Override
			public void getResult(String jsonString) {
				AcceptsResponse acceptsResponse;
				// An empty reply does nothing; a code above zero means success.
				if (StringUtils.isNotEmpty(jsonString)) {
					acceptsResponse = new Gson().fromJson(
							jsonString, AcceptsResponse.class);
					if (acceptsResponse.getCode() > 0) {
						districtList = acceptsResponse.getAcceptList();

						// A null or empty district list leaves the screen blank and skips
						// restoring the caller's selections.
						if (districtList != null && districtList.size() > 0) {

							setupDistrictListView();
						}
					} else {
						// A not-logged-in reply triggers re-login, and on success the whole
						// request is sent again; any other failure shows the server's message.
						if(acceptsResponse.getMsg().contains("用户未登录")){
							final ReLoginListener reLoginListener = new ReLoginListener(mContext);
							reLoginListener.reLogin();
							reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
								@Override
								public void execute(String o, Boolean aBoolean) {
									if(aBoolean){ //重新获取联系人列表接口
										getAcceptListTask();
									}else{
										Toast.makeText(mContext, getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();
									}
								}
							});
						}else{
							Toast.makeText(mContext, acceptsResponse.getMsg(),Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}.execute(url);
	}

	/**
	 * 搜索框显示/隐藏设置
	 */
	private void setSearchWidgetVisible(boolean flag) {
		// True shows the flat search list in place of the districts; false clears the text, which
		// through the watcher also resets the search list, and shows the districts again.
		if (flag) {
			ibSearchCancel.setVisibility(View.VISIBLE);
			tvSearchCancel.setVisibility(View.VISIBLE);
			tvSearchOk.setVisibility(View.VISIBLE);
			lvChooseAddressee.setVisibility(View.VISIBLE);
			ElvDistrictList.setVisibility(View.GONE);
			etSearchText.setCursorVisible(true);

		} else {
			etSearchText.setText("");
			ibSearchCancel.setVisibility(View.GONE);
			tvSearchCancel.setVisibility(View.GONE);
			tvSearchOk.setVisibility(View.GONE);
			lvChooseAddressee.setVisibility(View.GONE);
			ElvDistrictList.setVisibility(View.VISIBLE);
			etSearchText.setCursorVisible(false);
		}
	}

}
