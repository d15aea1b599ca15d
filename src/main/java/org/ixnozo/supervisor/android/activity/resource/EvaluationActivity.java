/*
 * Collects a star rating and optional text for one resource and posts them to the server. Tapping
 * the title bar's right button first checks that a star level is set. submutEvaluationTask then
 * builds a JSON body and sends it through NetService while a blocking progress dialog is shown. On
 * success the activity returns result code 100 with has_evaluate set to true, which
 * ResourceDetailActivity checks in onActivityResult. A reply whose message says the user is not
 * logged in triggers a re-login and, if that succeeds, a fresh submission.
 */
package org.ixnozo.supervisor.android.activity.resource;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 评分页面
 *
 */
public class EvaluationActivity extends Activity{
	
	private final String NET_TAG = "Evaluation";
	
	private Context mContext;
	/**
	 * Obtained in setupTitleView and used by both title buttons to hide the soft keyboard before
	 * leaving or submitting.
	 */
	private InputMethodManager inputMethedManager;		//输入管理对象
	
	private ProgressDialog progressDialog;				//进度框
	private RatingBar ratingBar;							//星级
	private EditText etEvaluationContent;				//评论的内容
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.evaluation_activity);
		mContext = EvaluationActivity.this;
		setupTitleView();
		setWedgetView();
	}
	
	/**
	 * 初始化顶部栏的视图
	 */
	private void setupTitleView(){
		inputMethedManager = (InputMethodManager) getSystemService(
				Context.INPUT_METHOD_SERVICE);
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setRightBtnText(getResources().getString(R.string.submit_evaluation));
		titleView.setMiddleText(getResources().getString(R.string.content_detail));
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				finish();
			}
		});
		titleView.setRightLayoutOnClicker(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				// A rating of zero means no star was chosen, so nothing is sent and the user is
				// asked to set a level instead.
				if (ratingBar.getRating() == 0) {
					Toast.makeText(mContext, 
							getResources().getString(R.string.set_star_level), 
							Toast.LENGTH_SHORT).show();
				} else {
					submutEvaluationTask();
				}
			}
		});
	}
	
	/**
	 * 初始化控件
	 */
	private void setWedgetView(){
		ratingBar = (RatingBar)findViewById(R.id.ratingBar);
		etEvaluationContent = (EditText) findViewById(R.id.et_evaluationContent);
	}
	
	/**
	 * 提交评论任务
	 */
	private void submutEvaluationTask(){
		// Indeterminate and not cancelable, so it stays on screen until the error listener or the
		// response handler dismisses it.
		progressDialog = ProgressDialog.show(mContext, 
				getResources().getString(R.string.is_submitting), 
				getResources().getString(R.string.wait), true, false);
		// A network error only closes the dialog and logs; nothing here finishes the activity, so
		// the user can tap submit again.
		AbstractVolleyErrorListener errorlistener = new AbstractVolleyErrorListener(mContext) {
			
			@Override
			public void onError() {
				progressDialog.dismiss();
				Log.e(NET_TAG, "onError");
			}
		};
		JSONObject json = null;
		try {
			json = new JSONObject();
			json.put("token", ConstantUtils.token);
			// The rating goes under key xingji, the trimmed text under content, and the resource
			// id under id, falling back to 1 when the resourceId extra is absent.
			json.put("xingji", ratingBar.getRating());
			json.put("content", etEvaluationContent.getText().toString().trim());
			json.put("id", getIntent().getIntExtra("resourceId", 1));
		} catch (JSONException e) {
		}
		Map<String, String> paramsMap = new HashMap<String, String>();
		// The whole JSON object travels as the string value of a single form parameter named key.
		paramsMap.put("key", json.toString());
		new NetService(NET_TAG,errorlistener).submutEvaluation(new Response.Listener<BaseResponse>() {
			
			@Override
			public void onResponse(BaseResponse response) {
				if (response != null) {
					progressDialog.dismiss();
					Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_LONG).show();
					// A positive code means success: result code 100 plus the has_evaluate extra
					// is exactly what ResourceDetailActivity tests before hiding its evaluate
					// button and broadcasting a refresh.
					if (response.getCode() > 0 ) {
						Intent intent = new Intent();
						intent.putExtra("has_evaluate", true);
						setResult(100, intent);
						finish();
					} else {
						if (response.getMsg().contains("用户未登录")) {
							// 如果是因为没登录需要重新登录
							ReLoginListener reLogin = new ReLoginListener(mContext);
							reLogin.reLogin();
							reLogin.setReCallInterfaceBack(new CallBack<String, Boolean>() {
								@Override
								public void execute(String tag, Boolean isSuccess) {
									// 重新登录成功之后再请求一次
									if (isSuccess) {
										// Runs the whole task again, which opens a new progress
										// dialog and rebuilds the body, reading
										// ConstantUtils.token as it stands after the re-login.
										submutEvaluationTask();
									} else {
										Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
									}
								}
							});
						} else {
							Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					// A null response still closes the dialog and shows a generic server-down
					// message.
					progressDialog.dismiss();
					Toast.makeText(mContext, getResources().getString(R.string.generic_server_down), Toast.LENGTH_SHORT).show();
				}
			}
		},paramsMap);
		
	}
	
}
