/*
 * Shows the user's duty schools either as one flat list or, when the response marks the user as
 * admin, as districts in an expandable list with a name search over all their schools.
 * onActivityCreated wires the title bar and both list views and registers a broadcast receiver. It
 * then fills the screen from the ACache "schoolList" entry, or fetches from the server when
 * nothing is cached. setData stores the response's admin value in identity, and click, search and
 * refresh handlers branch on it later. A "record updated" broadcast or a pull-to-refresh fetches
 * again, and a not-logged-in reply triggers a relogin and a retried fetch.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.person.PersonInfo;
import org.ixnozo.supervisor.android.adapter.SchoolExpandAdapter;
import org.ixnozo.supervisor.android.adapter.SchoolExpandItemAdapter;
import org.ixnozo.supervisor.android.adapter.SchoolListAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.District;
import org.ixnozo.supervisor.android.model.DutySchool;
import org.ixnozo.supervisor.android.model.response.SchoolResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.simplecache.ACache;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownExpandedListView;
import org.ixnozo.supervisor.android.view.PullUpDownListView;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * Acts as the listener for both pull-down views, so onRefresh and onLoadMore serve either list.
 */
public class SchoolFragment extends Fragment implements PullUpDownListView.IListViewListener, PullUpDownExpandedListView.IListViewListener {
    private Context mContext;
    private PullUpDownListView lvSchool;              //学校列表
    private SchoolListAdapter schoolListAdapter;     //学校列表适配器
    /**
     * Schools behind the flat list; in admin mode it holds every district's schools appended
     * together, and the search filters over it.
     */
    private List<DutySchool> list = new ArrayList<DutySchool>();             //学校列表集合
    private PullUpDownExpandedListView ElvDistricts;                          //区名称列表
    private SchoolExpandItemAdapter schoolExpandItemAdapter;             //学校搜索列表适配器
    private List<District> districtsList = new ArrayList<District>();      //区集合
    /**
     * Group position of the previous district click, or -1 before any click, so the group click
     * handler can collapse that group.
     */
    private int lastClick = -1;                     //上次点击的分组索引
    /**
     * 0 means the flat non-admin list; any other value from getIsAdmin selects admin mode.
     */
    private int identity = 0;                      //学校当前列表类型
    private EditText etSearchText;                  //查询字段
    private ImageButton ibSearchCancel;
    private InputMethodManager inputMethedManager;
    private RelativeLayout rlSearchLayout;
    /**
     * Current search matches; when non-empty, item clicks index into it instead of list, and admin
     * refresh rebinds it instead of fetching.
     */
    private List<DutySchool> searchList = new ArrayList<DutySchool>();             //学校搜索列表集合

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.school_list_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The saved flag from onSaveInstanceState lets a restored fragment hide itself again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isHidden")) {

            getFragmentManager().beginTransaction().hide(this).commit();

        }
        mContext = getActivity();
        setupTitleView();
        registerReceiverRecordUpdated();
        // A cached response skips the network entirely; the cache is only written after a fetch
        // whose code is above zero.
        SchoolResponse cachedSchools = (SchoolResponse) ACache.get(mContext).getAsObject("schoolList");
        Log.d("tag", "cash: " + cachedSchools);
        if (cachedSchools != null) {
            setData(cachedSchools);
        } else {
            getDutySchoolTask();

        }
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onActivityCreated to restore the hidden state.
        outState.putBoolean("isHidden", isHidden());
    }

    /**
     * 标题栏初始化
     */
    private void setupTitleView() {
        // Views are looked up through the activity, so this only works once the layout from
        // onCreateView is attached, which holds in onActivityCreated.
        TitleView titleView = (TitleView) getActivity().findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_user_info);
        titleView.setMiddleText(getResources().getString(R.string.school));
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, PersonInfo.class);
                startActivity(intent);
                getActivity().overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
            }
        });
        lvSchool = (PullUpDownListView) getActivity().findViewById(R.id.lv_school);
        lvSchool.setPullLoadEnable(false);
        lvSchool.setPullRefreshEnable(true);
        lvSchool.setListViewListener(this);
        lvSchool.firstFresh();
        // onLoad stops the refresh and load-more indicators and stamps the refresh time;
        // ElvDistricts is still null on this first call, which is why onLoad checks for null.
        onLoad();

        ElvDistricts = (PullUpDownExpandedListView) getActivity().findViewById(R.id.Elv_districts);
        ElvDistricts.setPullLoadEnable(false);
        ElvDistricts.setPullRefreshEnable(true);
        ElvDistricts.setListViewListener(this);
        ElvDistricts.firstFresh();
        onLoad();
        // A null indicator removes the default expand arrow from each district row.
        ElvDistricts.setGroupIndicator(null);
        lvSchool = (PullUpDownListView) getActivity().findViewById(R.id.lv_school);
    }

    private void setupSchoolListView() {

        lvSchool.setVisibility(View.VISIBLE);
        ElvDistricts.setVisibility(View.GONE);
        // Non-admin mode binds the full list, while admin mode binds searchList, so in admin mode
        // the flat view shows only search matches.
        if (identity == 0) {
            schoolListAdapter = new SchoolListAdapter(mContext, list);
            lvSchool.setAdapter(schoolListAdapter);
        } else {
            schoolExpandItemAdapter = new SchoolExpandItemAdapter(mContext, searchList);
            lvSchool.setAdapter(schoolExpandItemAdapter);
        }
        lvSchool.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, view);
                // Subtracts one from the clicked position before indexing, so row 1 maps to
                // element 0; with active matches the row indexes searchList and is_admin follows
                // identity, otherwise it indexes list with is_admin false.
                if (searchList != null && searchList.size() > 0) {
                    DutySchool dutySchool = searchList.get(position - 1);
                    Intent intent = new Intent(mContext, SchoolDetailActivity.class);
                    intent.putExtra("id", dutySchool.getId());
                    if (identity == 0) {
                        intent.putExtra("is_admin", false);
                    } else {
                        intent.putExtra("is_admin", true);
                    }
                    startActivity(intent);
                } else {
                    DutySchool dutySchool = list.get(position - 1);
                    Intent intent = new Intent(mContext, SchoolDetailActivity.class);
                    intent.putExtra("id", dutySchool.getId());
                    intent.putExtra("is_admin", false);
                    startActivity(intent);
                }

            }
        });
    }

    /**
     * 获取学校列表
     */
    private void getDutySchoolTask() {

        // One request with page size 100 and page 0, built from the current token; onLoadMore is
        // empty, so no further pages are asked for.
        String url = String.format("https://api.example/Api-Index-dutySchool-token-%s-pagesize-%s-currentPage-%s.html", ConstantUtils.token, 100, 0);

        new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_school_list)) {
            @Override
            public void getResult(String result) {
                // An empty result string leaves the screen unchanged.
                if (StringUtils.isNotEmpty(result)) {

                    SchoolResponse response = new Gson().fromJson(result, SchoolResponse.class);
                    // A positive code counts as success; the response is cached under "schoolList"
                    // so later fragment creations can skip this request.
                    if (response != null && response.getCode() > 0) {
                        ACache.get(mContext).put("schoolList", response);
                        setData(response);
                    } else {
                        // When the server message says the user is not logged in, a relogin runs,
                        // and its callback retries this fetch on true or shows a server error
                        // toast on false.
                        if (response.getMsg().contains("用户未登录")) {
                            ReLoginListener relogin = new ReLoginListener(mContext);
                            relogin.reLogin();
                            relogin.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                @Override
                                public void execute(String s, Boolean result) {
                                    if (result) {
                                        getDutySchoolTask();
                                    } else {
                                        Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            // Any other failure shows the server's message as a toast.
                            Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        }.execute(url);

    }

    private void setData(SchoolResponse school) {
        identity = school.getIsAdmin();
        // initSearch must run before the admin branch below, because setSearchWidgetVisible uses
        // the search views it looks up.
        initSearch();
        if (identity == 0) {
            ConstantUtils.isAdmin = false;
            if (list != null) {
                list.clear();
            }
            // Only the first district's schools are shown in non-admin mode: a response with
            // districts [A, B] displays just A's schools, and the district list must not be empty.
            District district = school.getSchoolList().get(0);
            list = district.getSchoolList2();
            if (list != null && list.size() > 0) {
                setupSchoolListView();
            }
        } else {
            ConstantUtils.isAdmin = true;
            if (districtsList != null) {
                districtsList.clear();
            }
            districtsList = school.getSchoolList();
            if (districtsList != null && districtsList.size() > 0) {
                setupDistrictListView();
                if (list != null) {
                    list.clear();
                }
                // Flattens all districts for searching: districts holding 3 and 5 schools give a
                // list of 8.
                for (int i = 0; i < districtsList.size(); i++) {
                    list.addAll(districtsList.get(i).getSchoolList2());
                }
                // setupSchoolListView makes the flat view visible and creates
                // schoolExpandItemAdapter; setSearchWidgetVisible(false) then switches back to the
                // district view and needs that adapter, since clearing the text runs the text
                // watcher.
                setupSchoolListView();
                setSearchWidgetVisible(false);

            }
        }

    }

    private void setupDistrictListView() {

        lvSchool.setVisibility(View.GONE);
        ElvDistricts.setVisibility(View.VISIBLE);
        SchoolExpandAdapter adapter = new SchoolExpandAdapter(mContext, districtsList);
        ElvDistricts.setAdapter(adapter);
        ElvDistricts.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // First click expands the group, a click on another group collapses the previous
                // one and expands the new one, and a repeated click toggles: clicking 2 then 5
                // collapses 2 and expands 5, and clicking 5 again collapses it.
                if (lastClick == -1) {
                    ElvDistricts.expandGroup(groupPosition);
                }
                if (lastClick != -1 && lastClick != groupPosition) {
                    ElvDistricts.collapseGroup(lastClick);
                    ElvDistricts.expandGroup(groupPosition);
                } else if (lastClick == groupPosition) {
                    if (ElvDistricts.isGroupExpanded(groupPosition)) {
                        ElvDistricts.collapseGroup(groupPosition);
                    } else if (!ElvDistricts.isGroupExpanded(groupPosition)) {
                        ElvDistricts.expandGroup(groupPosition);
                    }
                }

                lastClick = groupPosition;

                // Returning true consumes the click, so the view's own toggle does not run on top
                // of the handling above.
                return true;
            }
        });
        ElvDistricts.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Group and child positions index straight into districtsList and that district's
                // schools, and the detail screen always opens with is_admin true.
                District district = districtsList.get(groupPosition);
                List<DutySchool> dutyCategories = district.getSchoolList2();
                DutySchool dutySchool = dutyCategories.get(childPosition);
                Intent intent = new Intent(mContext, SchoolDetailActivity.class);
                intent.putExtra("id", dutySchool.getId());
                intent.putExtra("is_admin", true);
                startActivity(intent);
                return false;
            }
        });
    }

    private void initSearch() {
        // Runs on every setData, so the listeners below are attached again each time data arrives.
        inputMethedManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        rlSearchLayout = (RelativeLayout) getActivity().findViewById(R.id.rl_searchLayout);
        ibSearchCancel = (ImageButton) getActivity().findViewById(R.id.ib_searchSchoolCancel);

        etSearchText = (EditText) getActivity().findViewById(R.id.et_searchSchoolText);
        // The search box is only shown in admin mode.
        if (identity != 0) {
            rlSearchLayout.setVisibility(View.VISIBLE);
        }
        etSearchText.setCursorVisible(false);
        // Tapping the box switches to the flat view and binds whatever matches searchList holds.
        etSearchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setSearchWidgetVisible(true);
                if (identity == 0) {
                    schoolListAdapter.update(searchList);
                } else {
                    schoolExpandItemAdapter.update(searchList);
                }
            }
        });
        etSearchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Rebuilds the matches on every change using a case-sensitive substring test:
                // "High" matches "North High" but not "north high", and empty text yields no
                // matches.
                if (searchList != null) {
                    searchList.clear();
                }
                for (int i = 0; i < list.size(); i++) {
                    if (s.length() != 0 && list.get(i).getName().contains(s)) {
                        searchList.add(list.get(i));
                    }
                }
                if (identity == 0) {
                    schoolListAdapter.update(searchList);
                } else {
                    schoolExpandItemAdapter.update(searchList);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Hides the keyboard and resets the search; only non-admin mode rebinds the full list,
        // since admin mode returns to the district view inside setSearchWidgetVisible.
        ibSearchCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, v);
                setSearchWidgetVisible(false);
                if (identity == 0) {
                    schoolListAdapter.update(list);
                }
            }
        });
    }

    private void registerReceiverRecordUpdated() {

        IntentFilter filter = new IntentFilter();
        filter.addAction("action.receiver.record.updated");
        // Registered on the activity context and removed in onDestroy with the same receiver
        // object.
        mContext.registerReceiver(recevierRecordUpdated, filter);

    }

    /**
     * Any "action.receiver.record.updated" broadcast fetches again from the server, bypassing the
     * cache.
     */
    private BroadcastReceiver recevierRecordUpdated = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            getDutySchoolTask();

        }

    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(recevierRecordUpdated);
    }

    @Override
    public void onLoadMore() {

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onRefresh() {
        // In admin mode with active matches a pull only rebinds those matches; otherwise it
        // fetches the schools again.
        if (searchList != null && searchList.size() > 0 && identity != 0) {
            schoolExpandItemAdapter.update(searchList);
        } else {
            getDutySchoolTask();
        }
        // Called right after starting the fetch, without waiting for getResult, so the indicator
        // stops at once.
        onLoad();


    }

    private void onLoad() {
        // Both views are null-checked because setupTitleView calls this before ElvDistricts is
        // assigned.
        if (lvSchool != null) {
            lvSchool.stopRefresh();
            lvSchool.stopLoadMore();
            lvSchool.setRefreshTime(getResources().getString(R.string.xlistview_refresh_time_just_now));
        }
        if (ElvDistricts != null) {
            ElvDistricts.stopRefresh();
            ElvDistricts.stopLoadMore();
            ElvDistricts.setRefreshTime(getResources().getString(R.string.xlistview_refresh_time_just_now));
        }
    }


    private void setSearchWidgetVisible(boolean isVisible) {
        // Showing the search always switches to the flat view, whatever the mode.
        if (isVisible) {
            ibSearchCancel.setVisibility(View.VISIBLE);
            etSearchText.setCursorVisible(true);
            lvSchool.setVisibility(View.VISIBLE);
            ElvDistricts.setVisibility(View.GONE);
            etSearchText.setCursorVisible(true);
        } else {
            // Clearing the text fires the text watcher, which empties searchList and rebinds the
            // active adapter, so that adapter must already exist.
            etSearchText.setText("");
            ibSearchCancel.setVisibility(View.GONE);
            etSearchText.setCursorVisible(false);
            // Only admin mode returns to the district view; non-admin mode keeps the flat list.
            if (identity != 0) {
                lvSchool.setVisibility(View.GONE);
                ElvDistricts.setVisibility(View.VISIBLE);
            }
            etSearchText.setCursorVisible(false);
            if (searchList != null) {
                searchList.clear();
            }
        }
    }
}
