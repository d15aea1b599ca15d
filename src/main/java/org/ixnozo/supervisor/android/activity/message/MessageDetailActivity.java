/*
 * Shows one message as a web page in a WebView, loading a page built from the current token and
 * the "msgId" extra. The "receive_send" extra decides the title actions. A received message (1)
 * gets a reply button that passes the recipient and title extras on to AddMessageActivity; any
 * other value gets a read-statistics button. Every message gets a forward button. Back, whether
 * from the title bar or the hardware key, steps through the WebView history before closing the
 * screen. A progress dialog covers only the first page load, and downloads go to whatever app
 * handles the URL.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.BaseActivity;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 消息详情（网页）。收到的消息可回复、转发；发出的消息可查看阅读统计、转发
 */
public class MessageDetailActivity extends BaseActivity {

	// 1--received 2--sent
	private static final int RECEIVED = 1;

	private ProgressDialog progressDialog;			//进度框
	private WebView mWebView;						//网页控件
	private int msgId = 0;							//消息id
	/**
	 * A value of 1 means received; any other value is handled as sent.
	 */
	private int receiveSend;						//收到的或发出的消息

	/**
	 * Cleared by the first onPageFinished, so later in-page navigation loads without a dialog.
	 */
	private boolean ifShowProgressDialog = true;		//是否显示进度框

	@Override
	protected void doOnCreate() {
		setContentView(R.layout.message_detail_activity);
		Bundle bundle = getIntent().getExtras();
		// Bundle.getInt gives 0 for an absent key, so a missing "receive_send" is handled as a
		// sent message.
		msgId = bundle.getInt("msgId");
		receiveSend = bundle.getInt("receive_send");
		setupTitleView();
		setupWebView();
	}

	/**
	 * 初始化头部
	 */
	private void setupTitleView() {
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setMiddleText(getResources().getString(R.string.message_detail));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mWebView.canGoBack()) {
					mWebView.goBack();
				} else {
					finish();
				}
			}
		});

		if (receiveSend == RECEIVED) {
			//回复
			titleView.setRightBtnText(getResources().getString(R.string.reply));
			titleView.setRightTextOnClicker(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Extras are read at click time and passed on unchanged with is_reply 2; the
					// new-message button in MessageFragment sends 1 instead.
					Bundle bundle = getIntent().getExtras();
					Intent intent = new Intent(context, AddMessageActivity.class);
					intent.putExtra("is_reply", 2);
					intent.putExtra("receiverId", bundle.getStringArray("receiverId"));
					intent.putExtra("msgReceiver", bundle.getStringArray("msgReceiver"));
					intent.putExtra("msgTitle", bundle.getString("msgTitle"));
					startActivity(intent);
				}
			});
		} else {
			//阅读统计
			titleView.setRightBtnText(getResources().getString(R.string.statistics_title));
			titleView.setRightTextOnClicker(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ReadStatisticsActivity.class);
					intent.putExtra("msgId", msgId);
					startActivity(intent);
				}
			});
		}

		//转发
		titleView.setRightBtnText2(getResources().getString(R.string.transmit));
		titleView.setRightText2OnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context, TransmitMsgActivity.class);
				intent.putExtra("msgId", msgId);
				startActivity(intent);
			}
		});
	}

	/**
	 * 初始化网页控件
	 */
	private void setupWebView() {
		mWebView = (WebView) findViewById(R.id.mWebView);
		WebSettings webSettings = mWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSupportZoom(true);
		webSettings.setUseWideViewPort(true);
		//隐藏ZoomControls
		webSettings.setDisplayZoomControls(false);
		mWebView.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// The session token and message id are placed in the page path, with the token read from
		// ConstantUtils when the page is built.
		String url = String.format("https://supervisor.example/Mobile-Message-detail-token-%s-id-%s.html",
				ConstantUtils.token, msgId);
		mWebView.loadUrl(url);
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every link loads inside this WebView rather than in an external app, so followed
				// links build up the back history used by the back handlers.
				view.loadUrl(url);
				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// Each dialog shown here is dismissed in onPageFinished.
				if (ifShowProgressDialog) {
					progressDialog = ProgressDialog.show(MessageDetailActivity.this,
							getResources().getString(R.string.get_message_detail),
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
				super.onPageFinished(view, url);
			}
		});
		mWebView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				try {
					// Downloads open through an ACTION_VIEW intent; if no app can handle the URL,
					// the failure is only logged.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
					Log.w("tag", "no activity for url " + url);
				}
			}
		});
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back pops the WebView history first, and only on the first page does it fall through to
		// close the screen.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
			mWebView.goBack(); 			//返回前一个页面
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
