/*
 * Shows one resource's detail page in a WebView and offers an evaluate button when the opening
 * intent allows it. The evaluate button starts EvaluationActivity for a result. A result code of
 * 100 with has_evaluate hides the button and broadcasts the resource-updated action. That
 * broadcast, or a page script calling control.returnResult with 1, makes this activity reload its
 * page and Policy refetch its list. Back navigation walks the WebView history before finishing.
 */
package org.ixnozo.supervisor.android.activity.resource;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 文章内容
 *
 */
public class ResourceDetailActivity extends Activity{
	
	private Context mContext;
	
	private ProgressDialog progressDialog;			//进度框
	private WebView mWebView;						//网页控件
	private int resourceId = 0;						//帖子的id
	private TitleView titleView;					//布局控件
	
	/**
	 * True only until the first page finishes loading, so only the initial load shows the progress
	 * dialog.
	 */
	private boolean ifShowProgressDialog = true;		//是否显示进度框
	
	
	//更新资源的广播
	private BroadcastReceiver recevierResourceUpdated = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the page so it reflects the new evaluation, including when the broadcast was
			// sent by this activity itself.
			mWebView.reload();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_detail_activity);
		mContext = ResourceDetailActivity.this;
		// Read once here and used both in the page address and when starting EvaluationActivity.
		resourceId = getIntent().getExtras().getInt("resourceId");
		setupTitleView();
		setupWebView();
		registerUpdateResource();
	}
	
	/**
	 * 初始化头部
	 */
	private void setupTitleView(){
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		//根据评价状态决定是否显示评价按钮
		if (getIntent().getExtras() != null 
				&& getIntent().getExtras().getInt("haveEvaluate") == 2) {
			titleView.getRightTextBtn().setVisibility(View.VISIBLE);
			titleView.setRightBtnText(getResources().getString(R.string.to_evaluation));
		} else {
			titleView.getRightTextBtn().setVisibility(View.GONE);
		}
		titleView.setMiddleText(getResources().getString(R.string.content_detail));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Walks back through pages opened inside the WebView and finishes only when no
				// history is left; onKeyDown does the same for the hardware back key.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			}
		});
		titleView.setRightLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(mContext, EvaluationActivity.class);
				intent.putExtra("resourceId", resourceId);
				// Request code 0 is not checked in onActivityResult; only the result code and the
				// extra matter there.
				startActivityForResult(intent, 0);
			}
		});
	}
	
	/**
	 * 初始化网页控件
	 */
	private void setupWebView(){
		mWebView = (WebView)findViewById(R.id.mWebView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		//隐藏ZoomControls
		webSettings.setDisplayZoomControls(false);
		mWebView.setBackgroundColor(Color.argb(0,0,0,0));
		// Scripts in the loaded page can call control.returnResult, which JsInteration handles.
		mWebView.addJavascriptInterface(new JsInteration(), "control");
		// The address carries the shared token, this resource id, page size 10 and page 1.
		String url = String.format("https://supervisor.example/Mobile-Resource-ResourceAreaInfo-token-%s-id-%s-pagesize-%s-currentPage-%s.html", 
				ConstantUtils.token, resourceId, 10, 1);
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient(){
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link the page follows loads inside this WebView, so it joins the history
				// used by back navigation.
				view.loadUrl(url); 
				return true;
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				if (ifShowProgressDialog) {
					progressDialog = ProgressDialog.show(ResourceDetailActivity.this, 
							getResources().getString(R.string.get_resource_detail), 
							getResources().getString(R.string.wait), true, false);
				}
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// Cleared on the first finished page, so later navigations and broadcast reloads
				// run without a dialog.
				ifShowProgressDialog = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				super.onPageFinished(view, url);
			}
		});
		mWebView.setDownloadListener(new DownloadListener() { 
			@Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                // Downloads are handed to whichever app handles an ACTION_VIEW intent for that
                // URL.
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Matches exactly what EvaluationActivity sets on success; the button is hidden once an
		// evaluation has been submitted.
		if (resultCode == 100 && data != null && data.getBooleanExtra("has_evaluate", false)) {
			titleView.getRightTextBtn().setVisibility(View.GONE);
			//发送刷新列表页面的广播
			Intent intent = new Intent();
			intent.setAction("action.receiver.resource.updated");
			sendBroadcast(intent);
		}
	}
	
	/**
	 * 注册广播(资源更新后重新加载页面)
	 */
	private void registerUpdateResource(){
		IntentFilter filter = new IntentFilter();
		filter.addAction("action.receiver.resource.updated");
		mContext.registerReceiver(recevierResourceUpdated, filter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(recevierResourceUpdated);
	}
	
	public class JsInteration {
		@JavascriptInterface
		public void returnResult(String result) {
			Log.i("tag", "returnResult result=" + result);
			// Only the exact string 1 sends the refresh broadcast; null or any other value is just
			// logged.
			if (result != null && result.equals("1")) {
				//发送刷新列表页面的广播
				Intent intent = new Intent();
				intent.setAction("action.receiver.resource.updated");
				sendBroadcast(intent);
			}
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {   
			mWebView.goBack(); 			//返回前一个页面  
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
