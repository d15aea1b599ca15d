/*
 * Shows the detail page of a submitted work item in a WebView, loading the "url" extra and titling
 * the screen from the "type" extra. The title bar's back button and the hardware back key follow
 * the same rule. If ConstantUtils.isPush is set, it is cleared and LoginActivity opens; otherwise
 * the WebView steps back through its history or the activity finishes. When "judge" is 2 and
 * "submitTime" lies within 24 hours, a withdraw button confirms, then reopens the item in its add
 * activity with classType 2. A progress dialog covers only the first page load, and downloads are
 * handed to an ACTION_VIEW intent.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.view.TitleView;

public class RecordDetailNewActivity extends Activity {
    private Context mContext;
    private WebView mWebView;
    private ProgressDialog progressDialog;
    private int workType = 0;
    private String url = "";
    private boolean ifShowProgressDialog = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_detail_new_activity);
        mContext = this;

        // Without extras, workType stays 0 and url stays empty, so the title falls to the last
        // branch and an empty URL is loaded.
        if (getIntent().getExtras() != null) {
            workType = getIntent().getExtras().getInt("type", 1);
            url = getIntent().getExtras().getString("url", "");
        }
        setupTitleView();
        setupWebView();
    }

    private void setupTitleView() {
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        // Any type that matches none of RECORD, SUGGESTION or EVENT gets the report2 title.
        if (workType == ConstantUtils.RECORD) {
            titleView.setMiddleText(getResources().getString(R.string.record));
        } else if (workType == ConstantUtils.SUGGESTION) {
            titleView.setMiddleText(getResources().getString(R.string.suggestion));
        } else if (workType == ConstantUtils.EVENT) {
            titleView.setMiddleText(getResources().getString(R.string.event));
        } else {
            titleView.setMiddleText(getResources().getString(R.string.report2));
        }
        // 提交后24小时内允许撤回
        if (getIntent().getIntExtra("judge", 1) == 2
                && System.currentTimeMillis() / 1000L - getIntent().getLongExtra("submitTime", 0L) <= 86400L) {
            // submitTime is compared as epoch seconds, since the current millis are divided by
            // 1000. Submitted 86000 s ago shows the button; 86401 s ago hides it. A missing
            // submitTime defaults to 0, so the gap is huge and the button stays hidden. Only the
            // text is set here; the click listener below is registered either way.
            titleView.setRightBtnText(getResources().getString(R.string.withdraw));
        }
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isPush is shared static state; clearing it before opening login means the
                // redirect happens once, and later back presses navigate normally.
                if (ConstantUtils.isPush) {
                    ConstantUtils.isPush = false;
                    startActivity(new Intent(mContext, LoginActivity.class));
                    finish();
                } else {
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        finish();
                    }
                }
            }
        });
        titleView.setRightTextOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    private void setupWebView() {
        mWebView = (WebView) findViewById(R.id.mWebView);
        WebSettings webSettings = mWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        //设置可以支持缩放
        webSettings.setBuiltInZoomControls(true);
        webSettings.setSupportZoom(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setDefaultTextEncodingName("utf-8");
        // 设置背景透明
        mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));
        mWebView.addJavascriptInterface(new JsInteration(), "control");//设置js可以直接调用原生的方法
        mWebView.loadUrl(url);
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading in the same view and returning true keeps every link inside this
                // WebView, so canGoBack has history to walk for the back handlers.
                view.loadUrl(url);//强制当前的webView处理该url
                return true;
            }

            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The flag is cleared on the first onPageFinished, so later in-page navigations
                // open no dialog. The dialog is indeterminate and not cancelable, so it stays
                // until the page finishes.
                if (ifShowProgressDialog) {
                    progressDialog = ProgressDialog.show(mContext, getResources().getString(R.string.get_record_detail), getResources().getString(R.string.wait), true, false);
                }
                super.onPageStarted(view, url, favicon);
            }

            public void onPageFinished(WebView view, String url) {
                ifShowProgressDialog = false;
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                super.onPageFinished(view, url);
            }
        });
        //监听下载功能，当用户点击下载按钮，系统调用外部浏览器下载
        mWebView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Only the URL is used; userAgent, content disposition, mime type and length are
                // ignored, and whichever app handles the URL's scheme takes the download.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
    }

    /**
     * The withdraw button only appears when the "judge" extra is 2, so extras exist when the
     * schoolId and recordId lookups below run. Those IDs default to 0 when absent.
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该工作记录只允许在24小时内撤回，请确认是否要撤回？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = null;
                if (workType == ConstantUtils.RECORD) {
                    intent = new Intent(mContext, AddWorkRecordActivity.class);
                }
                if (workType == ConstantUtils.SUGGESTION) {
                    intent = new Intent(mContext, AddSuggestionActivity.class);
                }
                if (workType == ConstantUtils.EVENT) {
                    intent = new Intent(mContext, AddEventActivity.class);
                }
                // A type other than the three known ones leaves the dialog closed and this screen
                // open, with nothing started.
                if (intent == null) {
                    return;
                }
                intent.putExtra("classType", 2);
                intent.putExtra("schoolId", getIntent().getExtras().getInt("schoolId", 0));
                intent.putExtra("recordId", getIntent().getExtras().getInt("recordId", 0));

                startActivity(intent);
                // Finishing means that going back from the add screen skips this stale detail
                // page.
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * android与js交互
     */
    public class JsInteration {
        /**
         * Only public methods with this annotation are reachable from page scripts through the
         * "control" object on API 17 and later.
         */
        @JavascriptInterface
        public void returnResult(String result) {
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Mirrors the title bar back button; the key is consumed in all three outcomes, so the
        // default back handling never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ConstantUtils.isPush) {
                ConstantUtils.isPush = false;
                startActivity(new Intent(mContext, LoginActivity.class));
                finish();
            } else {
                if (mWebView.canGoBack()) {
                    mWebView.goBack();
                } else {
                    finish();
                }
            }
            // Returning true tells the system the back key was handled here.
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
