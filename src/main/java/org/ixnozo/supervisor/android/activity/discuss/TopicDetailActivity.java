/*
 * Shows one discussion topic as a web page and lets the user reply to the topic or to a single
 * floor. onCreate builds the title bar, which reads areaId and topicId from the intent, and only
 * then the WebView, whose URL needs topicId. Scripts on the page call back through the object
 * exposed as "control". A reply broadcast reloads the page. Links on the portal host stay in the
 * WebView; other links and downloads go to outside apps.
 */
package org.ixnozo.supervisor.android.activity.discuss;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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

public class TopicDetailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.discussion_detail_activity);
		mContext = this;
		setupTitleView();
		setupWebView();
		registerReceiverReplyUpdated();
	}
	
	private void setupTitleView(){
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setRightBtnText(getResources().getString(R.string.reply));
		titleView.setMiddleText(getResources().getString(R.string.discussion_detail));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			public void onClick(View v) {
				// Back steps through web history first and closes the screen only when there is
				// none.
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			}
		});
		titleView.setRightLayoutOnClicker(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TopicDetailActivity.this, AddDiscussionActivity.class);
				// isReplyFloor false makes this a reply to the topic itself; the page script path
				// sends true plus a floor.
				intent.putExtra("is_reply", IS_REPLY);
				intent.putExtra("areaId", areaId);
				intent.putExtra("topicId", topicId);
				intent.putExtra("isReplyFloor", false);
				startActivity(intent);
			}
		});
		// Read here, before setupWebView runs, because the topic URL is built from topicId.
		areaId = getIntent().getExtras().getInt("areaId");
		topicId = getIntent().getExtras().getInt("topicId");
	}
	
	private void setupWebView(){
		mWebView = (WebView) findViewById(R.id.mWebView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true); //缩放至屏幕宽度
		webSettings.setDefaultTextEncodingName("utf-8");
		mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		
		// Page scripts reach returnResult through the name "control".
		mWebView.addJavascriptInterface(new JsInteration(), "control");
		
		// Always opens the first page, with ten posts per page.
		String topicReadUrl = String.format("https://portal.example/mobile-topic-readtopic-token-%s-topicId-%s-pagesize-%s-currentPage-%s.html",
				ConstantUtils.token, topicId, 10, 1);
		mWebView.loadUrl(topicReadUrl);
		// The host of the first URL decides which later links stay inside the WebView.
		final String portalHost = Uri.parse(topicReadUrl).getHost();
		
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Uri uri = Uri.parse(url);
				String scheme = uri.getScheme();
				// Only http or https links on the same host load in place. Any other link goes to
				// an outside app, or is just logged when no app handles it. Both branches return
				// true, so the WebView never loads such links by itself.
				if (portalHost != null && portalHost.equalsIgnoreCase(uri.getHost())
						&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))) {
					view.loadUrl(url);
					return true;
				}
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
				} catch (ActivityNotFoundException e) {
					Log.w("tag", "no activity for url " + url);
				}
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The dialog shows only until the first page finishes; after that, navigations and
				// reloads show none.
				if(ifShowProgressDialog) {
					progressDialog = ProgressDialog.show(TopicDetailActivity.this, 
							getResources().getString(R.string.get_discussion_detail), 
							getResources().getString(R.string.wait), true, false);
				} 
				super.onPageStarted(view, url, favicon);
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				ifShowProgressDialog = false;
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				
				// After each page load it calls the page's funFromjs function.
				mWebView.loadUrl("javascript:funFromjs()");
				super.onPageFinished(view, url);
			}
		});
		
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype,
					long contentLength) {
				// Downloads are handed to whatever app views the link; the WebView does not
				// download anything itself.
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		});
	}
	
	//注册新增或者更新贴子的广播接收器
	private void registerReceiverReplyUpdated() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("action.receiver.reply.updated");
		mContext.registerReceiver(recevierReplyUpdated, intentFilter);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mContext.unregisterReceiver(recevierReplyUpdated);
	}
	
	private BroadcastReceiver recevierReplyUpdated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Reloads the topic so a newly posted reply appears.
			mWebView.reload();
		}
	};
	
	//监听返回按钮事件处理
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Same history-first rule as the title bar's back button.
		if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	//H5页面js接口调用类
	public class JsInteration {
		@JavascriptInterface
		public void returnResult(String result) {
			Log.i("tag", "returnResult result="+result);
			// Expects "floor;name", e.g. "5;user1" gives floor "5" and username "user1"; a result
			// with no ";" is ignored.
			if(result.contains(";")){
				Intent intent = new Intent(mContext, AddDiscussionActivity.class);
				intent.putExtra("is_reply", IS_REPLY);
				intent.putExtra("areaId", areaId);
				intent.putExtra("topicId", topicId);
				intent.putExtra("floor", result.split(";")[0]);
				intent.putExtra("username",result.split(";")[1]);
				intent.putExtra("isReplyFloor", true);
				startActivity(intent);
			}
		}
	}

	private Context mContext;
	private ProgressDialog progressDialog;
	private WebView mWebView;

	/**
	 * Sent to AddDiscussionActivity as the reply mode on both reply paths.
	 */
	private int IS_REPLY = 2;
	private int areaId;
	private int topicId = 0;
	/**
	 * Turned off for good in onPageFinished.
	 */
	private boolean ifShowProgressDialog = true;
}
