/*
 * Shows the training resource list in a pull-to-refresh, pull-to-load-more list. It fetches pages
 * of 10 by GET request, and the parent fragment can swap in search results. trainingList backs the
 * adapter and item clicks. allList keeps the last full list so showAllList can restore it after a
 * search. isLoadMore marks a request that appends, and ifSearch stops refresh and load-more from
 * fetching while results are shown. A broadcast with the resource-updated action resets to page 1
 * and fetches again. Its receiver is registered in onActivityCreated and unregistered in
 * onDestroy.
 */
package org.ixnozo.supervisor.android.activity.resource;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import org.ixnozo.supervisor.android.adapter.ResourceAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Resource;
import org.ixnozo.supervisor.android.model.response.ResourceResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownListView;

public class Training extends Fragment implements PullUpDownListView.IListViewListener {

    private Context mContext;
    private PullUpDownListView lvTraining;
    private ResourceAdapter resourceAdapter;
    private View view;

    /**
     * Items the item-click handler indexes into; a refresh fetch, showSearchList or showAllList
     * replaces it.
     */
    private List<Resource> trainingList = new ArrayList<Resource>();
    /**
     * Items from the latest load-more page; they are appended to the adapter only, not to
     * trainingList.
     */
    private List<Resource> loadTrainingList;
    /**
     * Last non-empty full list from a fetch, restored when search closes.
     */
    private List<Resource> allList = new ArrayList<Resource>();

    private boolean isLoadMore = false;
    /**
     * Page number sent in the request; refresh and the broadcast reset it to 1, and load-more
     * increments it.
     */
    private int currentPage = 1;
    private boolean ifSearch = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and the same instance is returned on later calls.
        if(view == null) {
            view = inflater.inflate(R.layout.training, container, false);
        }
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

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
        // Always stores true, so after recreation onActivityCreated hides this page whatever its
        // state was.
        outState.putBoolean("isHidden", true);
    }

    private void setupListview() {
        lvTraining = (PullUpDownListView) getActivity().findViewById(R.id.lv_training);

        lvTraining.setPullRefreshEnable(true);
        lvTraining.setPullLoadEnable(true);
        lvTraining.setListViewListener(this);
        lvTraining.startPullRefresh();

        resourceAdapter = new ResourceAdapter(getActivity(), trainingList);
        lvTraining.setAdapter(resourceAdapter);
    }

    /**
     * After a load-more the adapter already holds the appended page, so only the flag is cleared.
     * Otherwise the adapter gets the whole trainingList. Each call sets the click listener again.
     */
    private void setTrainingListData() {
        if (isLoadMore) {
            isLoadMore = false;
        } else {
            resourceAdapter.updateResourceList(trainingList);
        }

        lvTraining.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(trainingList != null) {
                    Intent intent = new Intent(getActivity(), ResourceDetailActivity.class);
                    // The click position is shifted down by one, so position 1 opens trainingList
                    // item 0.
                    intent.putExtra("resourceId", trainingList.get(position - 1).getId());
                    intent.putExtra("isStudied", trainingList.get(position - 1).getIsStudied());
                    intent.putExtra("haveEvaluate", trainingList.get(position - 1).getHaveEvaluate());
                    startActivity(intent);
                }
            }
        });
    }

    private void getTrainingListTask() {
        // The request path carries the token, type 2, page size 10 and currentPage; with
        // currentPage 3 it asks for the third page of 10.
        String url = String.format("https://resource-api.example/Api-Index-ResourceArea-token-%s-type-%s-pagesize-%s-currentPage-%s.html",
                ConstantUtils.token, 2, 10, currentPage);
        new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_training_list)) {
            @Override
            public void getResult(String str) {
                if (StringUtils.isNotEmpty(str)) {
                    Gson gson = new Gson();
                    ResourceResponse response = gson.fromJson(str, ResourceResponse.class);

                    // A load-more response appends its items, and shows a no-more toast when the
                    // page size field is negative. A refresh response replaces trainingList. In
                    // both cases a non-empty trainingList becomes allList and goes through
                    // setTrainingListData.
                    if (response.getCode() > 0) {
                        if(isLoadMore) {
                            loadTrainingList = response.getResourceArea();
                            if (loadTrainingList != null && loadTrainingList.size() > 0) {
                                resourceAdapter.appendResourceList(loadTrainingList);
                            }
                            if (response.getPageSize() < 0) {
                                Toast.makeText(mContext, R.string.xlistview_no_more, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            trainingList = response.getResourceArea();
                        }

                        if(trainingList != null && trainingList.size() > 0) {
                            allList = trainingList;
                            setTrainingListData();
                        }
                    } else {
                        // Same re-login flow as the search in ResourceFragment. On success the
                        // same page request runs again.
                        if (response.getMsg().contains("用户未登录")) {
                            ReLoginListener reLoginListener = new ReLoginListener(mContext);
                            reLoginListener.reLogin();
                            reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                @Override
                                public void execute(String tag, Boolean isSuccess) {
                                    if (isSuccess) {
                                        getTrainingListTask();
                                    } else {
                                        String serverError = getResources().getString(R.string.server_error);
                                        Toast.makeText(mContext, serverError, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            }
        }.execute(url);
    }

    /**
     * Besides hiding the list, ifSearch makes onRefresh skip fetching and makes onLoadMore turn
     * load-more off.
     */
    public void clearListForSearch() {
        lvTraining.setVisibility(View.GONE);
        ifSearch = true;
    }

    public void showList() {
        lvTraining.setVisibility(View.VISIBLE);
    }

    public void showAllList() {
        trainingList = allList;
        resourceAdapter.updateResourceList(allList);
        // Load-more stays on only with at least 10 items; for example, 7 items means there is no
        // next page to ask for.
        lvTraining.setPullLoadEnable(allList.size() >= 10);
        ifSearch = false;
    }

    /**
     * Builds a new adapter over the results instead of updating the old one; later, showAllList
     * updates this new adapter with allList.
     */
    public void showSearchList(List<Resource> resourceList) {
        trainingList = resourceList;
        resourceAdapter = new ResourceAdapter(getActivity(), trainingList);
        lvTraining.setAdapter(resourceAdapter);
        resourceAdapter.notifyDataSetChanged();
    }

    private void registerUpdateResource() {
        IntentFilter pushHtmlFilter = new IntentFilter();
        pushHtmlFilter.addAction("action.receiver.resource.updated");
        mContext.registerReceiver(recevierResourceUpdated, pushHtmlFilter);
    }

    private BroadcastReceiver recevierResourceUpdated = new BroadcastReceiver() {

        @Override
        public void onReceive(Context arg0, Intent intent) {
            // Starts from page 1 so a resource update replaces the list instead of appending to
            // it.
            currentPage = 1;
            getTrainingListTask();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(recevierResourceUpdated);
    }

    @Override
    public void onRefresh() {
        // The fetch is asynchronous, so onLoad stops the refresh indicator right away, before the
        // response arrives.
        currentPage = 1;
        isLoadMore = false;
        if(!ifSearch) {
            getTrainingListTask();
        }
        onLoad();
    }

    private void onLoad() {
        if (lvTraining != null) {
            lvTraining.stopRefresh();
            lvTraining.stopLoadMore();
            lvTraining.setRefreshTime(getResources().getString(R.string.xlistview_refresh_time_just_now));
        }
    }

    @Override
    public void onLoadMore() {
        // Since && binds tighter than ||, load-more is turned off when search is on, or when
        // trainingList has fewer than 10 items. Otherwise the next page is requested in append
        // mode.
        if (ifSearch || trainingList != null && trainingList.size() < 10) {
            lvTraining.setPullLoadEnable(false);
        } else {
            lvTraining.setPullLoadEnable(true);
            currentPage ++;
            isLoadMore = true;
            getTrainingListTask();
            onLoad();
        }
    }
}
