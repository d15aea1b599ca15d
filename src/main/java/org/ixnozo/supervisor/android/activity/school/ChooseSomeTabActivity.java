/*
 * Lets the user tick labels for a report, showing the city and district label modules fetched for
 * the school passed in the intent. Labels whose ids arrive in the "tab_ids" extra are marked
 * chosen and seeded into the selected lists before the adapter is refreshed. The save button
 * returns the adapter's selected ids and names under result code 102, the code AddReportActivity's
 * onActivityResult handles.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.LabelModuleAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.SlidingModule;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;
import org.ixnozo.supervisor.android.model.response.LabelMultiResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 选择标签
 */
public class ChooseSomeTabActivity extends Activity {
    private Context mContext;
    /**
     * Holds the city module then the district module after a successful fetch; passed to the
     * adapter at creation and filled in place.
     */
    private List<SlidingModule> labelList;
    private LabelModuleAdapter labelAdapter;
    private ListView lvTab;
    /**
     * tabName and tabId are parallel lists of the current selection; they start as the preselected
     * labels and are replaced by the adapter's lists on save.
     */
    private ArrayList<String> tabName;
    private ArrayList<String> tabId;

    public ChooseSomeTabActivity() {
        labelList = new ArrayList<>();
        tabName  = new ArrayList<String>();
        tabId    = new ArrayList<String>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.choose_tab_activity);

        mContext = this;
        setupTitleView();
        setListView();
        getTabTask();
    }

    private void setupTitleView() {
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setMiddleText(getResources().getString(R.string.choose_tab));
        titleView.setRightBtnText(mContext.getResources().getString(R.string.save));

        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The adapter's labelIds and labelNames hold the selection as the user left it;
                // they are sent as they are, so an empty selection returns empty lists.
                tabId   = labelAdapter.labelIds; //返回所要选择标签的Id
                tabName = labelAdapter.labelNames; //返回所要选择标签的Name

                Intent intent = new Intent();
                intent.putStringArrayListExtra("tab_ids", tabId);
                intent.putStringArrayListExtra("tab_names", tabName);
                // Result code 102, not RESULT_OK, is what AddReportActivity matches; the back
                // button instead finishes without a result.
                setResult(102, intent);
                finish();
            }
        });
    }

    private void setListView() {
        lvTab = (ListView) findViewById(R.id.lv_tab);
        labelAdapter = new LabelModuleAdapter(mContext, labelList);
        lvTab.setAdapter(labelAdapter);
    }

    private void getTabTask() {
        // add is fixed at 2, type is the shared ConstantUtils.type that AddReportActivity sets to
        // 2, and schoolId defaults to 0 when missing.
        String url = String.format("https://api.example/Api-Index-getLabel-token-%s-add-%s-type-%s-schoolId-%s.html",
                ConstantUtils.token,
                2,
                ConstantUtils.type,
                getIntent().getExtras().getInt("schoolId", 0));

        new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_tab)) {
            @Override
            public void getResult(String result) {
                if (StringUtils.isNotEmpty(result)) {
                    Gson gson = new Gson();
                    LabelMultiResponse labelMultiResponse = gson.fromJson(result, LabelMultiResponse.class);

                    if (labelMultiResponse != null && labelMultiResponse.getCode() > 0) {
                        labelList.add(labelMultiResponse.getCityLabel());
                        labelList.add(labelMultiResponse.getDistrictLabel());

                        // Preselection walks every item of both modules and keeps those whose id
                        // is in the incoming list, so the seeded ids follow module and item order,
                        // not the caller's order. For example, incoming ["7","3"] with item 3 in
                        // the city module and item 7 in the district module gives tabId ["3","7"].
                        if (getIntent().getExtras() != null) {
                            ArrayList<String> tabIds = getIntent().getStringArrayListExtra("tab_ids");
                            if (tabIds != null) {
                                for (int i = 0, size = labelList.size(); i < size; i++) {
                                    for (int j = 0, jSize = labelList.get(i).getTypeList().size(); j < jSize; j++) {
                                        SlidingModuleItem labelItem = labelList.get(i).getTypeList().get(j);

                                        if (tabIds.contains(labelItem.getId())) {
                                            labelItem.setChoose(true);
                                            tabId.add(labelItem.getId());
                                            tabName.add(labelItem.getName());
                                        }
                                    }
                                }
                            }
                        }

                        // Hands the labels and the seeded selection to the adapter so the
                        // selection starts from the preselected set.
                        labelAdapter.update(labelList, tabId, tabName);
                    } else {
                        // Any response without a positive code, including one Gson parses to null,
                        // takes the re-login path without checking the message; success repeats
                        // the request and failure shows a server error toast.
                        ReLoginListener reLoginListener = new ReLoginListener(mContext);
                        reLoginListener.reLogin();
                        reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                            @Override
                            public void execute(String para1, Boolean para2) {
                                if (para2) { //重新登录成功
                                    getTabTask();
                                } else {
                                    Toast.makeText(mContext,
                                            getResources().getString(R.string.server_error),
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }
                }
            }
        }.execute(url);
    }
}
