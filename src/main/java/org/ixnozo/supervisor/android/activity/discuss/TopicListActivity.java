/*
 * Shows the topics of one discussion area in a pull-to-refresh list, and opens the detail or
 * new-discussion screens from it. onRefresh resets to page 1 and fetches a fresh list. onLoadMore
 * raises currentPage and sets isLoadMore, so the async result is appended rather than replacing
 * the list. The fields topicList, currentPage and isLoadMore carry state between the request, its
 * callback and setTopicListViewData. A receiver registered in onCreate and removed in onDestroy
 * reloads the list when a discussion or reply changes.
 */
package org.ixnozo.supervisor.android.activity.discuss;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.TopicListAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Topic;
import org.ixnozo.supervisor.android.model.response.TopicResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownListView;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 讨论列表
 */
public class TopicListActivity extends Activity implements PullUpDownListView.IListViewListener{

    private PullUpDownListView lvTopicList;

    //话题列表
    private List<Topic> topicList = new ArrayList<Topic>();

    private Context        mContext;
    /**
     * Passed to AddDiscussionActivity under the "is_reply" key when the add button is tapped.
     */
    private final int      IS_REPLY = 1;
    private int            areaId   = 0;
    private boolean        isLoadMore = false;
    /**
     * Page index sent to the server; onRefresh resets it to 1 and each accepted load-more raises
     * it by one.
     */
    private int            currentPage = 1;
    private List<Topic>    loadTopicList;
    private TopicListAdapter topicListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.topic_list_activity);
        mContext = this;
        // The launching intent must carry extras, since getExtras returning null would throw here;
        // a missing areaId reads as 0.
        areaId = this.getIntent().getExtras().getInt("areaId");
        setupTitleView();
        setupListview();
        registerReceiverDiscussionUpdated();
    }

    /**
     * 初始化头部
     */
    private void setupTitleView() {

        TitleView titleView = (TitleView) findViewById(R.id.title_view);

        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setRightBtnImage(R.mipmap.btn_add);
        titleView.setMiddleText(this.getIntent().getExtras().getString("areaName"));

        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(TopicListActivity.this, AddDiscussionActivity.class);
                intent.putExtra("is_reply", IS_REPLY);
                intent.putExtra("areaId", areaId);
                startActivity(intent);
            }
        });
    }

    private void setupListview() {
        lvTopicList = (PullUpDownListView) findViewById(R.id.lv_topicList);
        lvTopicList.setPullLoadEnable(true);
        lvTopicList.setPullRefreshEnable(true);
        lvTopicList.setListViewListener(this);
        lvTopicList.startPullRefresh();
    }

    /**
     * 讨论列表数据集合来自于网络服务器
     */
    private void setTopicListViewData() {
        // On load-more the rows were appended to the existing topicList, so the current adapter
        // only gets a change notice. On refresh topicList was replaced by a new object, so a new
        // adapter is built around it.
        if (isLoadMore) {
            isLoadMore = false;
            topicListAdapter.notifyDataSetChanged();
        } else {
            topicListAdapter = new TopicListAdapter(this, topicList);
            lvTopicList.setAdapter(topicListAdapter);
        }

        lvTopicList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is shifted down by one, so the row at position 1 opens
                // topicList.get(0).
                Topic topic = topicList.get(position - 1);
                Intent detailIntent = new Intent(mContext, TopicDetailActivity.class);
                detailIntent.putExtra("areaId", areaId);
                detailIntent.putExtra("topicId", topic.getId());
                startActivity(detailIntent);
            }
        });
    }

    /**
     * 获取讨论话题列表的网络作业
     */
    private void getTopicListTask() {

        // The page size of 10 matches the threshold in onLoadMore, which asks for another page
        // only once at least 10 topics are held.
        String requestUrl = String.format("https://supervisor.example/Api-Index-topicList-token-%s-areaId-%s-pagesize-%s-currentPage-%s.html",
                ConstantUtils.token, areaId, 10, currentPage);

        new GetRequestAsyncJob(mContext,
                getResources().getString(R.string.get_discussion_topic_list)) {

            @Override
            public void getResult(String result) {

                if (StringUtils.isNotEmpty(result)) {

                    Gson gson = new Gson();
                    TopicResponse response = gson.fromJson(result, TopicResponse.class);

                    // A positive code means success; otherwise the message decides between
                    // re-login and a plain toast.
                    if (response.getCode() > 0) {

                        if (isLoadMore) {
                            loadTopicList = response.getTopicList();
                            if (loadTopicList != null && loadTopicList.size() > 0)
                                topicList.addAll(loadTopicList);

                            // A negative pageSize triggers the no-more-data toast, after any
                            // fetched rows have already been appended.
                            if (response.getPageSize() < 0) {
                                Toast.makeText(mContext, R.string.xlistview_no_more, Toast.LENGTH_SHORT)
                                     .show();
                            }
                        } else {
                            // A refresh replaces the whole list with the server's list, which may
                            // be null; the null check below then skips the view update.
                            topicList = response.getTopicList();
                        }

                        if (response.getCode() > 0 && topicList != null) {
                            setTopicListViewData();
                        }
                    } else if (response.getMsg().contains("用户未登录")) {
                        // When the server reports the user is not logged in, a re-login starts. On
                        // success the same request is repeated with currentPage and isLoadMore
                        // unchanged.
                        ReLoginListener reLoginListener = new ReLoginListener(mContext);
                        reLoginListener.reLogin();
                        reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                            @Override
                            public void execute(String message, Boolean success) {
                                if (success) {
                                    getTopicListTask(); //重登成功后再调用接口
                                } else {
                                    Toast.makeText(mContext,
                                            getResources().getString(R.string.server_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                    }

                }

            }

        }.execute(requestUrl);

    }

    /**
     * 注册接收器
     */
    private void registerReceiverDiscussionUpdated() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.receiver.discussion.updated");
        intentFilter.addAction("action.receiver.reply.updated");
        // onDestroy unregisters this same receiver object, so registration and removal must stay
        // paired.
        mContext.registerReceiver(recevierDiscussionUpdated, intentFilter);
    }

    /**
     * 讨论或回复更新以后，马上刷新页面列表
     */
    private BroadcastReceiver recevierDiscussionUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Either action reloads from page 1, so a new discussion or reply shows at once.
            onRefresh();
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
        mContext.unregisterReceiver(recevierDiscussionUpdated);
    }

    @Override
    public void onRefresh() {
        currentPage = 1;
        isLoadMore = false;
        getTopicListTask();
        // The pull indicators stop right after the request is started, without waiting for its
        // callback.
        onLoad();
    }


    /**
     * 停止刷新、设置刷新时间
     */
    private void  onLoad(){
        if (lvTopicList != null) {
            lvTopicList.stopRefresh();
            lvTopicList.stopLoadMore();
            lvTopicList.setRefreshTime(getResources().getString(R.string.xlistview_refresh_time_just_now));
        }
    }

    @Override
    public void onLoadMore() {

        // The check is on the whole accumulated topicList, not the last page. With 7 topics after
        // a refresh, load-more is turned off; with 10 or more, the next page is requested.
        if (topicList==null || topicList.size() < 10) {
            lvTopicList.setPullLoadEnable(false);
        } else {
            lvTopicList.setPullLoadEnable(true);
            currentPage++;
            isLoadMore = true;
            getTopicListTask();
            onLoad();
        }
    }
}
