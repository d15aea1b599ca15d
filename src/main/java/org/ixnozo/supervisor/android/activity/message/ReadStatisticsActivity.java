/*
 * Shows a paged list of read statistics for one message, whose id comes from the launching
 * intent's "msgId" extra. Pull-down refresh and pull-up load from PullUpDownListView call
 * onRefresh and onLoadMore. These set currentPage and isLoadMore, then getStatisticsList sends the
 * request through NetService. Its response callback either replaces or extends statisticsList and
 * pushes it to the adapter. refresh() takes read-state and district filters, closes the right-side
 * SlidingMenu, resets paging and reloads. A "user not logged in" reply starts a re-login and, on
 * success, repeats the same request.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Response;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.SlidingFragment;
import org.ixnozo.supervisor.android.adapter.StatisticsAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.Statistics;
import org.ixnozo.supervisor.android.model.request.StatisticsRequest;
import org.ixnozo.supervisor.android.model.response.StatisticsResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.PullUpDownListView;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 阅读统计列表
 */
public class ReadStatisticsActivity extends FragmentActivity implements PullUpDownListView.IListViewListener{

    private Context context;

    private PullUpDownListView lvStatisticsList; // 阅读统计列表

    private List<Statistics> statisticsList = new ArrayList<Statistics>(); // 阅读统计数据
    private StatisticsAdapter statisticsAdapter; // 阅读统计数据的适配器

    private SlidingMenu menu;

    /**
     * One-based page index sent with each request; onRefresh and refresh reset it to 1, and
     * onLoadMore advances it.
     */
    private int currentPage = 1;
    /**
     * Tells the response callback how to merge the page: true appends to statisticsList, false
     * replaces it. The callback reads the flag when the response arrives, not when the request was
     * sent.
     */
    private boolean isLoadMore = false;

    /**
     * An empty value means no read-state filter is added to the request; only refresh() changes
     * it.
     */
    private String isRead = "";
    /**
     * An empty list means no district filter is sent. refresh() stores the caller's list reference
     * here, so getStatisticsList also guards against null.
     */
    private List<String> districtId = new ArrayList<String>();

    /**
     * Used both as the log tag and as the tag handed to NetService.
     */
    private final String NET_TAG = "ReadStatisticsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stastics_list_activity);
        context = this;
        setupTitleView();
        initWidget();
        initSlidingMenu();
    }

    /**
     * 标题栏
     */
    private void setupTitleView() {
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setMiddleText(getResources().getString(R.string.statistics_title));
        titleView.setRightBtnImage(R.mipmap.icon_sliding);
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // menu is created in initSlidingMenu, which onCreate runs after this setup, so the
                // toggle depends on onCreate having completed.
                menu.toggle();
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initWidget() {
        lvStatisticsList = (PullUpDownListView) findViewById(R.id.lv_stasticsList);
        // Load-more starts off; onRefresh and refresh switch it on before they request data.
        lvStatisticsList.setPullLoadEnable(false);
        lvStatisticsList.setPullRefreshEnable(true);
        lvStatisticsList.setListViewListener(this);
        lvStatisticsList.startPullRefresh();
        statisticsAdapter = new StatisticsAdapter(context, statisticsList);
        lvStatisticsList.setAdapter(statisticsAdapter);
    }

    /**
     * 获取统计列表
     */
    private void getStatisticsList(){
        StatisticsRequest statisticsRequest = new StatisticsRequest();
        statisticsRequest.setToken(ConstantUtils.token);
        // The launching intent must carry extras; a missing "msgId" is sent as 0.
        statisticsRequest.setMsgId(getIntent().getExtras().getInt("msgId", 0));
        // Page size 200 is the same threshold onLoadMore uses: a list shorter than 200 is taken as
        // complete.
        statisticsRequest.setPageSize(200);
        statisticsRequest.setCurrentPage(currentPage);
        if (StringUtils.isNotEmpty(isRead)) {
            statisticsRequest.setIsRead(isRead);
        }
        if (districtId != null && districtId.size() > 0) {
            statisticsRequest.setDistrictId(districtId);
        }

        Map params = new HashMap();
        // The whole request object is serialized to JSON and sent as the single "key" parameter.
        params.put("key", JSONUtils.getStringFromObject(statisticsRequest));
        // 请求参数中含有token，只记录参数名
        Log.e(NET_TAG, ""+params.keySet());

        // 提示信息
        AbstractVolleyErrorListener volleyErrorListener = new AbstractVolleyErrorListener(context) {
            @Override
            public void onError() {
                Log.e(NET_TAG,"onError");
            }
        };

        NetService service = new NetService(NET_TAG,volleyErrorListener);
        service.getStatisticsList(new Response.Listener<StatisticsResponse>() {

            @Override
            public void onResponse(StatisticsResponse statisticsResponse) {
                if(statisticsResponse !=null ){
                    // A positive code is success; otherwise the message text decides between
                    // re-login and showing the server's message.
                    if (statisticsResponse.getCode()>0){
                        List<Statistics> tempList = statisticsResponse.getStatisticsList();
                        // A response without a list counts as an empty page.
                        if (tempList == null) {
                            tempList = new ArrayList<Statistics>();
                        }
                        if (isLoadMore) {
                            statisticsList.addAll(tempList);
                            if (statisticsResponse.getPageSize() == -1) { //服务端返回值-1代表加载完成所有数据
                                Toast.makeText(context, "已经加载全部数据", Toast.LENGTH_SHORT).show();
                                lvStatisticsList.setPullLoadEnable(false);
                            }
                        } else {
                            // The old list is cleared and the field is then pointed at the
                            // response's list, so the adapter receives the new list object through
                            // update.
                            if (statisticsList != null) {
                                statisticsList.clear();
                            }
                            statisticsList = tempList;

                        }
                        if (statisticsList!=null) {
                            statisticsAdapter.update(statisticsList);
                            // Runs for both refresh and load-more, so an empty first page shows
                            // the "no matching data" toast.
                            if (statisticsList.size()==0){
                                Toast.makeText(context, "没有符合条件的数据", Toast.LENGTH_SHORT).show();
                            }
                        }
                    }else if (statisticsResponse.getMsg().contains("用户未登录")) {
                        // After a successful re-login the request is repeated with the current
                        // page and filters unchanged.
                        ReLoginListener reLoginListener = new ReLoginListener(context);
                        reLoginListener.reLogin();
                        reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                            @Override
                            public void execute(String s, Boolean isSuccess) {
                                if (isSuccess) {
                                    // 重新登陆成功，重新请求统计列表
                                    getStatisticsList();
                                }else{
                                    Toast.makeText(context, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else {
                        Toast.makeText(context, statisticsResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }, params);

    }



    /**
     * 刷新列表
     */
    @Override
    public void onRefresh() {
        currentPage = 1;
        isLoadMore = false;
        lvStatisticsList.setPullLoadEnable(true);
        getStatisticsList();
        // onLoad runs right after the request is issued, not when the response arrives, so the
        // refresh indicator stops at once.
        onLoad();
    }

    /**
     * 加载更多
     */
    @Override
    public void onLoadMore() {
        // Uses the total list size, not the last page size. With 150 items after a refresh, no
        // request is made and load-more is switched off. With 200 items, page 2 is requested and
        // appended. Once the list holds 200 or more, later loads stop only when the server returns
        // a pageSize of -1.
        if (statisticsList!=null && statisticsList.size() < 200) {
            lvStatisticsList.setPullLoadEnable(false);
        } else {
            lvStatisticsList.setPullLoadEnable(true);
            currentPage++;
            isLoadMore = true;
            getStatisticsList();
            onLoad();
        }
    }

    /**
     * 停止下拉刷新和上拉加载
     */
    private void onLoad() {
        // The view may be absent if this runs before initWidget has assigned it.
        if (lvStatisticsList != null) {
            lvStatisticsList.stopRefresh();
            lvStatisticsList.stopLoadMore();
            lvStatisticsList.setRefreshTime(getResources().getString(R.string.xlistview_refresh_time_just_now));
        }
    }

    /**
     * 初始化侧滑栏
     */
    private void initSlidingMenu() {
        // 设置侧滑条
        ConstantUtils.type = 0; // 此处设置类型为查看阅读统计列表
        menu = new SlidingMenu(this);
        // 全屏区域都可以滑动
        menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);

        // 设置滑动阴影
        menu.setShadowDrawable(R.drawable.shadow);

        // 设置滑动菜单的视图宽度
        menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);

        // 设置渐入渐出效果的值
        menu.setFadeDegree(0.8f);

        //设置右边（二级）侧滑菜单
        menu.setMode(SlidingMenu.RIGHT);

        // 附加到Activity的内容区域
        menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
        // setMenu must come before the fragment transaction, because R.id.menu_frame lives in the
        // layout it inflates.
        menu.setMenu(R.layout.menu_frame);

        SlidingFragment fragment = new SlidingFragment();
        getSupportFragmentManager().beginTransaction().replace(R.id.menu_frame, fragment).commit();
    }

    /**
     * 刷新列表
     * @param isRefresh
     */
    public void refresh(boolean isRefresh, String isRead, List<String> districtId) {
        // The menu is closed whether or not a reload follows.
        if (menu.isMenuShowing()) {
            menu.showContent();
        }
        // With isRefresh false, the stored filters and the list are left untouched.
        if (isRefresh) {
            this.currentPage = 1;
            lvStatisticsList.setPullLoadEnable(true);
            this.isRead = isRead;
            this.districtId = districtId;
            this.isLoadMore = false;
            getStatisticsList();
        }
    }

    /**
     * 拦截点击返回键，当侧滑栏显示时，点击返回键直接关闭侧滑栏
     */
    @Override
    public void onBackPressed() {
        // Back closes an open menu first; a second press leaves the activity.
        if (menu.isMenuShowing()) {
            menu.showContent();
        } else {
            super.onBackPressed();
        }
    }

}
