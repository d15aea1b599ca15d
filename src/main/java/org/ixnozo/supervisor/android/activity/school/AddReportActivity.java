/*
 * Hosts a web page that holds a report form, in either create mode or view mode, and adds native
 * label selection and save controls around it. onCreate reads the mode flags and school id from
 * the intent extras, may fetch the saved record's labels, then builds the title bar, label area
 * and WebView in that order. Labels picked in ChooseSomeTabActivity come back through
 * onActivityResult into tabIdList and tabNameList. The save and submit actions pass these to the
 * page's report_save function as JSON. The page answers through the "control" JavaScript object,
 * and a code of 200 broadcasts a record update and closes the screen.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.ReportJs;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;
import org.ixnozo.supervisor.android.model.response.RecordResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.SaveRecordView;
import org.ixnozo.supervisor.android.view.TagGroup;
import org.ixnozo.supervisor.android.view.TitleView;

public class AddReportActivity extends Activity {
    private Context context;
    private TitleView titleView;
    /**
     * True only until the first page finishes loading, so only the first load shows the progress
     * dialog; later navigations, including the reload into edit mode, show none.
     */
    private boolean ifShowProgressDialog   = true;
    private ProgressDialog progressDialog;
    private WebView mWebView;
    /**
     * Defaults to 0 when the extra is missing; forwarded both to the label screen and to
     * report_save.
     */
    private int schoolId = 0;
    private RelativeLayout rlLabelLayout;
    private TagGroup mTagGroup;
    /**
     * Parallel lists: index i of tabIdList and tabNameList describe the same label, filled either
     * from the detail response or from the label screen's result.
     */
    private ArrayList<String> tabNameList = new ArrayList<String>();
    private ArrayList<String> tabIdList   = new ArrayList<String>();
    private ImageView ivNext;
    private boolean isDetail = false; //判断创建还是查看（true则为查看）
    /**
     * Only read in view mode, where it decides whether the right title button becomes a withdraw
     * button or is hidden.
     */
    private boolean canWithdraw = false; //能否撤销

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_report_activity);
        context = this;

        // Extras are read again in setupTitleView, isOnReportHost and setupWebView without a null
        // check, so the launching intent is expected to carry them.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            isDetail = bundle.getBoolean("isDetail", false); //根据他的值是true或false判断当前是创建还是查看
            canWithdraw = bundle.getBoolean("canWithdraw", false);
            schoolId = bundle.getInt("schoolId", 0);

            // classType 2 starts fetching the saved record's labels; any other value, or a missing
            // extra, leaves the label lists empty.
            int classType = bundle.getInt("classType", 0);
            if (classType == 2) {
                getRecordDetailTask();
            }
        }

        // initWidget uses the titleView assigned in setupTitleView, so that order matters; the
        // title's click handlers use ivNext and mWebView, which are assigned later but only read
        // when a button is tapped.
        setupTitleView();
        initWidget();
        setupWebView();
    }

    private void setupTitleView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        // One popup serves the right title button; its first button saves a draft (type 0) and its
        // second submits (type 1).
        final SaveRecordView saveRecordView = new SaveRecordView(AddReportActivity.this, 1);

        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setRightBtnText(getResources().getString(R.string.save));

        String reportTitle = getIntent().getExtras().getString("reportTitle", "");
        titleView.setMiddleText(reportTitle);

        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddReportActivity.this.finish();
            }
        });

        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Withdraw switches view mode to edit mode in place: the flag flips so the label
                // area becomes clickable, the button reverts to save, and the page reloads with an
                // edit flag. For example, a reportUrl ending in "?id=5" loads "?id=5&isedit=1", so
                // the stored URL is expected to already contain a query string.
                if (isDetail && canWithdraw) { // 查看状态下可撤销，切换为可编辑状态
                    isDetail = false;
                    titleView.setRightBtnText(getResources().getString(R.string.save));
                    ivNext.setVisibility(View.VISIBLE);
                    String reportUrl = getIntent().getExtras().getString("reportUrl", "");
                    String finalUrl = String.format("%s%s", reportUrl, "&isedit=1");

                    Log.d("tag", "编辑url: " + finalUrl);
                    Toast.makeText(AddReportActivity.this.context, "当前是可编辑状态", Toast.LENGTH_SHORT).show();
                    mWebView.loadUrl(finalUrl);
                } else {
                    // In create or edit mode the button opens the save/submit popup anchored to
                    // the tapped view.
                    saveRecordView.showPopupWindow(v);
                }
            }
        });

        //按钮1报告保存-监听
        saveRecordView.setBtn1Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecordView.backgroundAlpha(1f);
                saveRecordView.dismiss();

                // A draft save needs only that DeviceUtils.ifAvailable passes and the WebView is
                // on the report's host; the label list may be empty here, unlike on submit.
                if (DeviceUtils.ifAvailable(context) && isOnReportHost()) {
                    ReportJs reportJs = new ReportJs();
                    reportJs.setType(0);
                    reportJs.setSchoolId(schoolId);
                    reportJs.setLabel(tabIdList);
                    reportJs.setToken(ConstantUtils.token);
                    Log.d("tag", "js params: " + JSONUtils.getStringFromObject(reportJs));
                    // The ReportJs JSON is placed inside single quotes in a javascript: URL, so
                    // report_save receives it as one string argument; the page replies through
                    // JsInteration.returnResult.
                    mWebView.loadUrl("javascript:report_save('" +
                            JSONUtils.getStringFromObject(reportJs) + "')");
                }
            }
        });

        //按钮2提交-监听
        saveRecordView.setBtn2Listener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveRecordView.backgroundAlpha(1f);
                saveRecordView.dismiss();
                // Submit adds dataIsValid, so it is refused with a toast when no label has been
                // chosen; the checks short-circuit left to right.
                if (DeviceUtils.ifAvailable(context) && isOnReportHost() && dataIsValid()) {
                    ReportJs reportJs = new ReportJs();
                    reportJs.setType(1);
                    reportJs.setSchoolId(schoolId);
                    reportJs.setLabel(tabIdList);
                    reportJs.setToken(ConstantUtils.token);
                    mWebView.loadUrl("javascript:report_save('" +
                            JSONUtils.getStringFromObject(reportJs) + "')");
                }
            }
        });
    }

    private boolean isOnReportHost() {
        String reportUrl = getIntent().getExtras().getString("reportUrl", "");
        String currentUrl = mWebView.getUrl();
        if (currentUrl == null) {
            return false;
        }
        String reportHost = Uri.parse(reportUrl).getHost();
        return reportHost != null && reportHost.equalsIgnoreCase(Uri.parse(currentUrl).getHost());
    }

    private void initWidget() {
        ivNext = (ImageView) findViewById(R.id.iv_next);
        // View mode hides ivNext and either relabels the right button as withdraw or hides it when
        // withdrawal is not allowed.
        if (isDetail) {
            ivNext.setVisibility(View.GONE);
            if (canWithdraw) {
                titleView.setRightBtnText(getResources().getString(R.string.withdraw));
            } else {
                titleView.getRightTextBtn().setVisibility(View.GONE);
            }
        }
        rlLabelLayout = (RelativeLayout) findViewById(R.id.rl_labelLayout);
        mTagGroup = (TagGroup) findViewById(R.id.tag_group);
        // Shared static value read by ChooseSomeTabActivity when it builds its label request URL,
        // so it must be set before that screen starts.
        ConstantUtils.type = 2;

        rlLabelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the layout and the tag group open the label screen with the current ids so
                // they appear preselected; on return only the result code is checked, not request
                // code 200.
                if (!isDetail) { //查看不跳转到标签页
                    Intent intent = new Intent(context, ChooseSomeTabActivity.class);
                    intent.putStringArrayListExtra("tab_ids", tabIdList);
                    intent.putExtra("schoolId", schoolId);
                    startActivityForResult(intent, 200);
                }
            }
        });

        mTagGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isDetail) { //查看不跳转到标签页
                    Intent intent = new Intent(context, ChooseSomeTabActivity.class);
                    intent.putStringArrayListExtra("tab_ids", tabIdList);
                    intent.putExtra("schoolId", schoolId);
                    startActivityForResult(intent, 200);
                }
            }
        });
    }

    /**
     * 报告详情
     */
    public void getRecordDetailTask() {
        // reportId defaults to 0 when absent; the token and version come from the shared
        // ConstantUtils values.
        int recordId = getIntent().getExtras().getInt("reportId", 0);
        String url = String.format("https://api.example/Api-Index-supervisorRecordInfo-token-%s-recordId-%s-version-%s.html",
                ConstantUtils.token,
                recordId,
                ConstantUtils.version);

        new GetRequestAsyncJob(context, getResources().getString(R.string.get_record_detail)) {
            @Override
            public void getResult(String result) {
                if (StringUtils.isNotEmpty(result)) {
                    Gson gson = new Gson();
                    RecordResponse recordResponse = gson.fromJson(result, RecordResponse.class);

                    if (recordResponse != null) {
                        // A positive code means success. Labels are appended to the existing lists
                        // rather than replacing them, then shown as tags in response order.
                        if (recordResponse.getCode() > 0) {
                            List<SlidingModuleItem> labelList = recordResponse.getSupervisorRecordInfo().getLabelInfo();
                            if (labelList != null) {
                                for (int i = 0, size = labelList.size(); i < size; i++) {
                                    SlidingModuleItem slidingModuleItem = labelList.get(i);
                                    tabIdList.add(slidingModuleItem.getId());
                                    tabNameList.add(slidingModuleItem.getName());
                                }

                                if (tabNameList != null) {
                                    String[] labels = tabNameList.toArray(new String[tabNameList.size()]);
                                    mTagGroup.setTags(labels);
                                }
                            }
                        } else if (recordResponse.getMsg().contains("用户未登录")) {
                            // A not-logged-in message triggers ReLoginListener; a successful
                            // re-login calls this method again, rebuilding the URL from the
                            // current ConstantUtils.token, and a failed one shows a server error
                            // toast.
                            ReLoginListener reLoginListener = new ReLoginListener(context);
                            reLoginListener.reLogin();
                            reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                @Override
                                public void execute(String para1, Boolean para2) {
                                    if (para2) { //重新登录成功
                                        getRecordDetailTask();
                                    } else {
                                        Toast.makeText(context,
                                                getResources().getString(R.string.server_error),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else {
                            Toast.makeText(context,
                                    recordResponse.getMsg(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }.execute(url);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 102, which ChooseSomeTabActivity sets on save, is handled; a back press
        // yields RESULT_CANCELED and falls to default, leaving the labels untouched.
        switch (resultCode) {
            case 102:
                 if (data != null && data.getExtras() != null) {
                    // Both lists are replaced by the returned ones, so the previous selection is
                    // discarded rather than merged.
                    tabIdList    = data.getStringArrayListExtra("tab_ids");
                    tabNameList  = data.getStringArrayListExtra("tab_names");

                    if (tabNameList != null) {
                        String[] labels = tabNameList.toArray(new String[tabNameList.size()]);
                        mTagGroup.setTags(labels);
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * 判断填写的数据是否是有效数据
     */
    private boolean dataIsValid() {
        // Returns false only for an empty, non-null id list.
        if (tabIdList != null && tabIdList.size() == 0) {
            Toast.makeText(context,
                    "请选择标签",
                    Toast.LENGTH_SHORT).show();

            return false;
        }

        return true;
    }

    /**
     * 加载
     */
    private void setupWebView() {
        mWebView = (WebView) findViewById(R.id.mWebView);
        WebSettings webSettings = mWebView.getSettings();
        // JavaScript must be on for the report_save call and for the page to reach the control
        // object.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH); // 提高网页渲染的优选级
        // Fully transparent background (alpha 0), so the layout behind shows until the page
        // paints.
        mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));

        String reportUrl = getIntent().getExtras().getString("reportUrl", "");
        mWebView.loadUrl(reportUrl);

        // "control" is the name the page's script uses to call returnResult.
        mWebView.addJavascriptInterface(new JsInteration(), "control");

        // 设置在WebView内部加载页面
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 重新在当前WebView上加载URL
                view.loadUrl(url);
                // Returning true after loading the URL into the same view keeps every link
                // navigation inside this WebView instead of handing it to another app.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (ifShowProgressDialog) {
                    // The dialog is indeterminate and cancellable, so the user can dismiss it
                    // before the page finishes.
                    progressDialog =
                            ProgressDialog.show(context, "",
                                    getResources().getString(R.string.wait),
                                    true,
                                    true);
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Cleared on the first finished page so only the initial load ever shows a dialog.
                ifShowProgressDialog = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                super.onPageFinished(view, url);
            }
        });
    }

    public class JsInteration {

        @JavascriptInterface
        public void returnResult(final String result) {
            Log.i("tag", "returnResult result= " + result);
            try {
                JSONObject obj = new JSONObject(result);
                // optInt yields 0 when code is missing, so only an explicit 200 counts as success;
                // the msg is shown for every parsed reply, empty if absent.
                int code = obj.optInt("code");

                Toast.makeText(context, obj.optString("msg"), Toast.LENGTH_SHORT).show();

                if (code == 200) {
                    // AddReportListActivity listens for this action and closes itself, so after a
                    // successful save both screens leave the stack.
                    Intent intent = new Intent("action.receiver.record.updated");
                    sendBroadcast(intent);
                    finish();
                }
            } catch (JSONException e) {
                // Malformed JSON from the page is only logged; no toast is shown and the screen
                // stays open.
                e.printStackTrace();
            }
        }

    }

}
