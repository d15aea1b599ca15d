/*
 * Runs a two-tab resource screen: a Policy page and a Training page share one container, and a
 * title-bar search mode queries by keyword and sends the results to the page of the current tab.
 * index holds the tab the user tapped. changeFragment hides the page at currentTabIndex, adds the
 * target page on first use, shows it, moves the tab highlight and then copies index into
 * currentTabIndex. The right title button flips ifSearch. Opening search hides the list area and
 * the current page's list. Closing search clears the query and has that page restore its full
 * list. searchResource sends type 1 for tab 0 and type 2 for tab 1. When the server says the user
 * is not logged in, it logs in again and repeats the same search.
 */
package org.ixnozo.supervisor.android.activity.resource;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.person.PersonInfo;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Resource;
import org.ixnozo.supervisor.android.model.response.ResourceResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

public class ResourceFragment extends Fragment {

    private TitleView titleView;
    private EditText etSearchText;
    /**
     * Tab containers, with slot 0 for Policy and slot 1 for Training; the slots match those of
     * fragments, so one number selects both a tab and its page.
     */
    private RelativeLayout[] mTabs;
    private RelativeLayout rlSearch;

    /**
     * Tab the user tapped last, 0 for Policy or 1 for Training; the title button and the search
     * button read it to pick which page to act on.
     */
    private int index = 0;
    /**
     * Tab whose page is currently shown; it starts at 0 because onActivityCreated adds Policy
     * first and initView highlights tab 0.
     */
    private int currentTabIndex;

    private LinearLayout llResourceList;
    private InputMethodManager inputMethedManager;

    private Fragment[] fragments;
    private Policy policy;
    private Training training;

    /**
     * True while the right title button means "open search"; each click on that button flips it.
     */
    private boolean ifSearch = true;
    /**
     * Set false when search mode opens and true when a search returns items; no shown code reads
     * it.
     */
    private boolean ifUpdate = false;

    /**
     * Used both as the log tag and as the tag given to NetService for the search request.
     */
    private final String NET_TAG = "ResourceFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.resource_activity, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Hides this fragment again after recreation if it was hidden when onSaveInstanceState
        // ran.
        if (savedInstanceState != null && savedInstanceState.getBoolean("isHidden")) {
            getFragmentManager().beginTransaction().hide(this).commit();
        }

        // Both setup methods look views up through the activity, so they run here, once the
        // activity's view tree holds this fragment's inflated layout.
        setupTitleView();
        initView();

        if (savedInstanceState != null) {
            // 恢复时先移除系统恢复的政策、培训页，只留下面新建的一组
            for (Fragment restored : getActivity().getSupportFragmentManager().getFragments()) {
                if (restored instanceof Policy || restored instanceof Training) {
                    getActivity().getSupportFragmentManager().beginTransaction().remove(restored).commit();
                }
            }
        }
        // New Policy and Training pages are built on every call. Only Policy is added now;
        // changeFragment adds Training the first time its tab is chosen.
        policy = new Policy();
        training = new Training();

        fragments = new Fragment[]{policy, training};
        getActivity().getSupportFragmentManager().beginTransaction()
                .add(R.id.resource_fragment_container, policy).commit();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Records visibility so onActivityCreated can re-hide the fragment after recreation.
        outState.putBoolean("isHidden", isHidden());
    }

    private void setupTitleView() {
        titleView = (TitleView) getActivity().findViewById(R.id.title_view_resource);
        titleView.setLeftBtnImage(R.mipmap.btn_user_info);
        titleView.setRightBtnImage(R.mipmap.icon_search_white);
        titleView.setMiddleText(getResources().getString(R.string.resource));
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
                // Opening search shows the keyboard, turns the icon into a close icon, and swaps
                // the list area for the search bar. It also makes the current page hide its list
                // and stop refreshing through clearListForSearch.
                if (ifSearch) {
                    DeviceUtils.showKeyBoard(v);
                    titleView.setRightBtnImage(R.mipmap.icon_search_close);
                    llResourceList.setVisibility(View.GONE);
                    rlSearch.setVisibility(View.VISIBLE);
                    ifSearch = false;

                    if (index == 0) {
                        policy.clearListForSearch();
                    } else {
                        training.clearListForSearch();
                    }

                    ifUpdate = false;
                } else {
                    // Closing search hides the keyboard, empties the query, and brings the list
                    // area back. showAllList then puts the current page's full list, saved before
                    // the search, back in its adapter.
                    DeviceUtils.hideInputMethodManager(inputMethedManager, v);

                    titleView.setRightBtnImage(R.mipmap.icon_search_white);
                    etSearchText.setText("");
                    llResourceList.setVisibility(View.VISIBLE);
                    rlSearch.setVisibility(View.GONE);

                    ifSearch = true;
                    if (index == 0) {
                        policy.showList();
                        policy.showAllList();
                    } else {
                        training.showList();
                        training.showAllList();
                    }
                }
            }
        });
    }

    private void initView() {
        // Tab 0 starts selected to match the Policy page added in onActivityCreated.
        mTabs = new RelativeLayout[2];
        mTabs[0] = (RelativeLayout) getActivity().findViewById(R.id.rl_container_Policy);
        mTabs[1] = (RelativeLayout) getActivity().findViewById(R.id.rl_container_Training);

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

        inputMethedManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        llResourceList = (LinearLayout) getActivity().findViewById(R.id.ll_resourceList);
        rlSearch = (RelativeLayout) getActivity().findViewById(R.id.rl_search);
        etSearchText = (EditText) getActivity().findViewById(R.id.et_searchText);

        ImageButton searchBtn = (ImageButton) getActivity().findViewById(R.id.ib_search);
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, v);
                final String keyword = etSearchText.getText().toString();

                // An empty keyword only shows a toast. Otherwise tab 0 searches with type 1 and
                // tab 1 searches with type 2.
                if (StringUtils.isEmpty(keyword)) {
                    Toast.makeText(getActivity(), "搜索内容不能为空", Toast.LENGTH_SHORT).show();
                } else {
                    if (index == 0) {
                        searchResource(keyword, 1);
                    } else {
                        searchResource(keyword, 2);
                    }
                }
            }


        });

    }

    /**
     * Sends one keyword search for page 1 with up to 100 items, using the current token. The JSON
     * is sent as a string under the single form key "key". Results are routed by the captured
     * type, not by the current index. A tab switch while the request is in flight still sends the
     * results to the page that asked for them.
     */
    private void searchResource(final String keyWord, final int type) {
        JSONObject jsonObjectParams = null;
        try {
            jsonObjectParams = new JSONObject();

            jsonObjectParams.put("token", ConstantUtils.token);
            jsonObjectParams.put("keyword", keyWord);
            jsonObjectParams.put("type", type);

            jsonObjectParams.put("pagesize", 100);
            jsonObjectParams.put("currentPage", 1);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        Map<String, String> params = new HashMap<String, String>();
        params.put("key", jsonObjectParams.toString());

        Log.e(NET_TAG, "" + params);

        // This override only logs the error.
        AbstractVolleyErrorListener volleyErrorListener = new AbstractVolleyErrorListener(getActivity()) {
            @Override
            public void onError() {
                Log.e(NET_TAG, "onError");
            }
        };

        NetService netService = new NetService(NET_TAG, volleyErrorListener);
        netService.searchResource(new Response.Listener<ResourceResponse>() {
            @Override
            public void onResponse(ResourceResponse response) {
                if (response != null) {
                    // A positive code means success. A non-empty list makes the page for that type
                    // visible and loads the items into it; a null or empty list shows a "nothing
                    // found" toast.
                    if (response.getCode().intValue() > 0) {
                        List<Resource> resourceList = response.getResourceArea();
                        if (resourceList != null && resourceList.size() > 0) {
                            ifUpdate = true;
                            if (type == 1) {
                                policy.showList();
                                policy.showSearchList(resourceList);
                            } else {
                                training.showList();
                                training.showSearchList(resourceList);
                            }
                        } else {
                            Toast.makeText(getActivity(), "未搜索到相关资源文件", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // A failed code whose message contains the not-logged-in text starts a
                        // re-login. On success the same keyword and type are searched again; on
                        // failure a server error toast appears. Any other failure message is shown
                        // as it is.
                        if (response.getMsg().contains("用户未登录")) {
                            ReLoginListener reLoginListener = new ReLoginListener(getActivity());
                            reLoginListener.reLogin();
                            reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                @Override
                                public void execute(String tag, Boolean isSuccess) {
                                    if (isSuccess) {
                                        searchResource(keyWord, type);
                                    } else {
                                        String serverError = getResources().getString(R.string.server_error);
                                        Toast.makeText(getActivity(), serverError, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(getActivity(), response.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }, params);
    }

    /**
     * Example: with Policy shown (currentTabIndex 0), tapping Training sets index to 1. Policy is
     * hidden, Training is added if it is new, then shown, tab 1 is highlighted and currentTabIndex
     * becomes 1. Tapping the tab already shown skips the transaction and only sets the highlight
     * again.
     */
    private void changeFragment() {
        if (currentTabIndex != index) {
            FragmentTransaction trx = getActivity().getSupportFragmentManager().beginTransaction();
            trx.hide(fragments[currentTabIndex]);
            if (!fragments[index].isAdded()) {
                trx.add(R.id.resource_fragment_container, fragments[index]);
            }
            trx.show(fragments[index]).commit();
        }
        mTabs[currentTabIndex].setSelected(false);
        mTabs[index].setSelected(true);
        currentTabIndex = index;
    }


}
