/*
 * Lists the report templates a user can add, in two modules, city then district, fetched from the
 * report list API. Tapping an item opens AddReportActivity for that report, passing its id, URL,
 * title and the school id received from this screen's own intent. A broadcast receiver registered
 * in onCreate and removed in onDestroy closes this screen when AddReportActivity reports a saved
 * record.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.ReportModuleAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.ReportModule;
import org.ixnozo.supervisor.android.model.ReportModuleItem;
import org.ixnozo.supervisor.android.model.response.ReportResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

public class AddReportListActivity extends Activity {
    private Context context;
    private ReportModuleAdapter reportAdapter;
    /**
     * Given to the adapter at construction and filled only after the request succeeds; index 0 is
     * the city module and index 1 the district module.
     */
    private List<ReportModule> reportList = new ArrayList<>();

    /**
     * Listens for the record-updated action that AddReportActivity sends on a successful save.
     */
    private BroadcastReceiver recevierRecordUpdated =  new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            AddReportListActivity.this.finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_report_list_activity);
        context = this;

        setupTitleView();
        setListView();
        getReportList();
        // The receiver is registered once per creation and stays registered until onDestroy.
        registerReceiverRecordUpdated();
    }

    private void setupTitleView() {
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setMiddleText(getResources().getString(R.string.add_report));

        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 设置列表
     */
    private void setListView() {
        ListView lvReport = (ListView) findViewById(R.id.lv_report);
        reportAdapter = new ReportModuleAdapter(context, reportList);
        lvReport.setAdapter(reportAdapter);

        reportAdapter.setItemCallBack(new CallBack<Integer, Integer>() {
            @Override
            public void execute(Integer modulePosition, Integer itemPosition) {
                // The adapter reports a module index and an item index within it; for example (1,
                // 0) opens the first report of the district module.
                ReportModuleItem reportItem = reportList.get(modulePosition).getReportList().get(itemPosition);
                // No isDetail, canWithdraw or classType extras are sent, so AddReportActivity
                // opens in create mode and fetches no record detail.
                Intent intent = new Intent(context, AddReportActivity.class);
                intent.putExtra("reportId", reportItem.getId());
                intent.putExtra("reportUrl", reportItem.getUrl());
                intent.putExtra("reportTitle", reportItem.getTitle());
                intent.putExtra("schoolId", getIntent().getExtras().getInt("schoolId", 0));
                startActivity(intent);
            }
        });
    }

    /**
     * 拉取报告列表信息
     */
    private void getReportList() {
        String url = String.format("https://api.example/Api-Index-reportList-token-%s.html",
                ConstantUtils.token);

        new GetRequestAsyncJob(context, "") {
            @Override
            public void getResult(String result) {
                if (StringUtils.isNotEmpty(result)) {
                    Gson gson = new Gson();
                    ReportResponse reportResponse = gson.fromJson(result, ReportResponse.class);

                    // Three outcomes: a positive code appends both modules and refreshes the
                    // adapter; a not-logged-in message re-logs in and repeats this request on
                    // success; any other parsed response shows its msg. An empty result or a null
                    // parse does nothing.
                    if (reportResponse != null && reportResponse.getCode() > 0) {
                        reportList.add(reportResponse.getCityLabel());
                        reportList.add(reportResponse.getDistrictLabel());
                        reportAdapter.update(reportList);
                    } else if (reportResponse != null && reportResponse.getMsg() != null && reportResponse.getMsg().contains("用户未登录")) {
                        ReLoginListener reLoginListener = new ReLoginListener(context);
                        reLoginListener.reLogin();
                        reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                            @Override
                            public void execute(String para1, Boolean para2) {
                                if (para2) { //重新登录成功
                                    getReportList();
                                } else {
                                    Toast.makeText(context,
                                            getResources().getString(R.string.server_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    } else if (reportResponse != null) {
                        Toast.makeText(context, reportResponse.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(url);
    }

    /**
     * 注册广播信息
     */
    private void registerReceiverRecordUpdated() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.receiver.record.updated");
        registerReceiver(recevierRecordUpdated, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Paired with registerReceiverRecordUpdated in onCreate: each creation registers once, so
        // each destroy unregisters once.
        unregisterReceiver(recevierRecordUpdated);
    }
}
