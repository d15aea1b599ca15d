/*
 * Login screen: onResume fills the fields from the userInfo preferences, the login button
 * validates input and posts the user as JSON through NetService, and a positive response code
 * stores credentials and token, resumes push, sets the push alias, logs in to the chat service and
 * then compares versions. ifUpdate either opens MainActivity or shows an update dialog whose
 * confirm button starts downLoadApk on a background thread. The downloaded package is installed
 * only if its package name and signatures match the installed app, and results reach the UI
 * through downloadHandler.
 */
package org.ixnozo.supervisor.android.activity;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.jpush.AliasSetting;
import org.ixnozo.supervisor.android.model.User;
import org.ixnozo.supervisor.android.model.response.UserResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.simplecache.ACache;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.DownLoadManager;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class LoginActivity extends Activity {
	private TextView tvErrorHint;
	private InputMethodManager inputMethedManager;
	private Context mContext;
	private EditText etUserName;
	private EditText etPassword;
	/**
	 * Hold the last saved or submitted values; onResume loads them from preferences, so the login
	 * click can compare userName with the field before overwriting it.
	 */
	private String userName;
	private String password;
	private ProgressDialog progressDialog;
	/**
	 * Opened in onResume; the success path writes through it, so it must be set before a login
	 * response arrives.
	 */
	private SharedPreferences sp;
	// 本地版本号
	private String localVersion;
	// 显示版本号
	private TextView tvVersion;
	// 下载新版本
	private ProgressDialog pd;
	// 定义网络标签 tag
	private final String NET_TAG = "Login";
	// 服务器版本号
	private String serverVersion = "1.0";
	// 服务器返回的更新描述
	private String description = "";

	/** 定义activity实例 **/
	public static LoginActivity activityInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_activity);
		activityInstance = this;
		this.mContext = this;
		setupActionView();
	}

	/**
	 * Wires views and listeners after setContentView; tapping the root layout hides the soft
	 * keyboard.
	 */
	private void setupActionView() {
		RelativeLayout rlRoot = (RelativeLayout) findViewById(R.id.rl_root);
		inputMethedManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		rlRoot.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
			}
		});

		etUserName = (EditText) this.findViewById(R.id.et_userName);
		etPassword = (EditText) this.findViewById(R.id.et_password);
		tvErrorHint = (TextView) this.findViewById(R.id.tv_errorHint);
		Button btnLogin = (Button) this.findViewById(R.id.btn_Login);
		btnLogin.setOnClickListener(new View.OnClickListener() {
			// Clears ACache when the typed name differs from the stored userName, which must
			// happen before userName is overwritten or the comparison would always match.
			@Override
			public void onClick(View v) {
				// 换了用户则清空缓存
				if (!userName.equals(etUserName.getText().toString().trim()))
					ACache.get(mContext).clear();
				// 拿到用户名和密码
				userName = etUserName.getText().toString().trim();
				password = etPassword.getText().toString().trim();
				if (isValid(userName, password)) {
					loginTask();
				}
			}
		});

		// The forgot-password link only shows a dialog with the contact_for_help text and an OK
		// button that dismisses it.
		TextView tvForgetPassword = (TextView) this.findViewById(R.id.tv_forgetPassword);
		tvForgetPassword.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder builder = new Builder(mContext);
				builder.setMessage(getResources().getString(R.string.contact_for_help));
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		tvVersion = (TextView) findViewById(R.id.tv_version);
		localVersion = getLocalVersion();
		// Shared through ConstantUtils.version so other code sees the same installed version name
		// that is shown here.
		ConstantUtils.version = localVersion;
		tvVersion.setText(String.format("当前版本：V%s", localVersion));
	}

	/**
	 * 获取当前客户端版本信息
	 */
	private String getLocalVersion() {
		// On failure the exception text is returned instead of a version name, and that text is
		// then displayed and later passed to ifUpdate.
		String verName = "";
		try {

			PackageInfo info = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			verName = info.versionName;
		} catch (Exception e) {
			verName=e.toString();
			e.printStackTrace();
		}
		return verName;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs after onCreate and whenever the screen returns, so the fields show the last saved
		// credentials, or empty strings when nothing is saved yet.
		sp = this.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
		userName = sp.getString("USER_NAME", "");
		password = sp.getString("PASSWORD", "");
		etUserName.setText(userName);
		etPassword.setText(password);
		etUserName.setSelection(userName.length());
	}

	/**
	 * 登录页面的验证
	 */
	private boolean isValid(String userName, String password) {
		// The hint is made visible first and hidden only when every check passes, so a failed
		// check leaves its message on screen.
		tvErrorHint.setVisibility(View.VISIBLE);
		if (StringUtils.isBlank(userName)) {
			tvErrorHint.setText(R.string.username_not_null);
			return false;
		}

		if (StringUtils.isBlank(password)) {
			tvErrorHint.setText(R.string.pwd_not_null);
			return false;
		}

		// Length is counted after trim; 4 to 18 characters inclusive pass, so "abc" fails and
		// "abcd" passes.
		if (password.length() < 4 || password.length() > 18) {
			tvErrorHint.setText(R.string.pwd_length_error);
			return false;
		}
		tvErrorHint.setVisibility(View.GONE);
		return true;
	}

	private void loginTask() {
		// Indeterminate and cancelable; it is dismissed on a network error and on both success and
		// failure codes in the response callback.
		progressDialog = ProgressDialog.show(this, getResources().getString(
				R.string.login), getResources().getString(R.string.wait), true,
				true);
		AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(
				mContext) {
			@Override
			public void onError() {
				progressDialog.dismiss();
				Log.e(NET_TAG, "onError");
			}
		};

		User user = new User();
		user.setUserName(userName);
		user.setPassword(password);

		Map<String, String> params = new HashMap<String, String>();
		// The whole User object is serialized to JSON and sent as the single parameter named key.
		String json = JSONUtils.getStringFromObject(user);
		params.put("key", json);
		Log.e(NET_TAG, "" + params.keySet());
		NetService service = new NetService(NET_TAG, errorListener);
		service.login(new Response.Listener<UserResponse>() {
			@Override
			public void onResponse(UserResponse response) {
				// Nothing is done for a null response.
				if (response != null) {
					progressDialog.dismiss();
					// 成功码大于0表示登录成功
					if (response.getCode() > 0) {
						// The token is kept in ConstantUtils.token and saved with the credentials;
						// apply writes the preferences asynchronously.
						ConstantUtils.token = response.getToken();
						Editor editor = sp.edit();
						editor.putString("USER_NAME", userName);
						editor.putString("PASSWORD", password);
						editor.putString("TOKEN", ConstantUtils.token);
						editor.apply();
						//用户登陆成功后唤醒极光推送服务
						JPushInterface.resumePush(getApplicationContext());
						//设置极光别名 参数分别为当前上下文 用户id
						//用户id为服务器返回userId
						new AliasSetting().setAlias(mContext,String.valueOf(response.getUser().getId()));
						//登陆环信聊天服务
						ConstantUtils.hx_name = response.getUser().getHXName();
						// Chat login runs on its own callback: success loads groups and
						// conversations on the UI thread, failure is only logged, and the version
						// check below proceeds either way.
						EMChatManager.getInstance().login(ConstantUtils.hx_name, "YOUR_HX_PASSWORD", new EMCallBack() {
							@Override
							public void onSuccess() {
								LoginActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										EMGroupManager.getInstance().loadAllGroups();
										EMChatManager.getInstance().loadAllConversations();

										Log.d("main", "登陆聊天服务器成功！");
									}
								});
							}
							@Override
							public void onProgress(int progress, String status) {
							}
							@Override
							public void onError(int code, String message) {
								Log.d("main", code + "  " + message + "登陆聊天服务器失败！");
							}
						});
						//拿到服务器版本 和更新描述
						serverVersion = response.getEdition();
						// The regex requires at least digits.digits, so "2.3" or "2.3.1" pass
						// while "2" or "v2.3" fall back to "1.0", giving ifUpdate two numeric
						// parts to split out.
						description=response.getDescription();
						//为空或读不出"主.次"版本号时设置 默认版本1.0
						if (StringUtils.isEmpty(serverVersion) || !serverVersion.matches("\\d+\\.\\d+(\\..*)?"))
							serverVersion = "1.0";
						//判断是否需要更新
						ifUpdate(localVersion, serverVersion);
					} else {
						progressDialog.dismiss();
						Toast.makeText(
								mContext,
								response.getMsg() + "\n",
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}, params);
	}

	/**
	 * 判断版本是否需要更新
	 */
	private void ifUpdate(String localVersion, String serviceVersion) {
		// Only the first two dot-separated parts are compared, as integers. Example: local 1.10
		// against server 1.9 gives 1 == 1 and 10 >= 9, so MainActivity opens; local 1.2 against
		// server 2.0 takes the outer else and offers the update.
		int local1 = Integer.parseInt(localVersion.split("\\.")[0]);
		int local2 = Integer.parseInt(localVersion.split("\\.")[1]);
		int sever1 = Integer.parseInt(serviceVersion.split("\\.")[0]);
		int sever2 = Integer.parseInt(serviceVersion.split("\\.")[1]);
		// Equal major with a lower local minor, e.g. 1.2 against 1.3, reaches the inner else,
		// which shows the same update dialog as the outer else.
		if (local1 >= sever1) {
			if (local1 > sever1) {
				startActivity(new Intent(mContext, MainActivity.class));
			} else if (local2 >= sever2) {
				startActivity(new Intent(mContext, MainActivity.class));
			} else {
				//需要下载
				Builder builder = new Builder(mContext);
				// 设置标题
				builder.setTitle("版本更新");
				// 设置信息
				builder.setMessage(description);
				// 设置正面按钮
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Confirm starts the download and does not open MainActivity; only cancel
						// continues to the main screen.
						builder.create().dismiss();
						downLoadApk();
						// 执行下载操作
					}
				});
				// 设置反面按钮
				builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						builder.create().dismiss();
						Intent intent = new Intent(mContext, MainActivity.class);
						startActivity(intent);
					}
				});
				// 显示对话框
				builder.show();
			}
		} else {
			//需要下载
			Builder builder = new Builder(mContext);
			// 设置标题
			builder.setTitle("版本更新");
			// 设置信息
			builder.setMessage(description);
			// 设置正面按钮
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					builder.create().dismiss();
					downLoadApk();
					// 执行下载操作
				}
			});
			// 设置反面按钮
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							builder.create().dismiss();
							Intent intent = new Intent(mContext,
									MainActivity.class);
							startActivity(intent);

						}
					});
			// 显示对话框
			builder.show();
		}

	}

	/**
	 * 下载新版本并 进行安装
	 */
	protected void downLoadApk() {
		// Horizontal progress dialog that is handed to DownLoadManager.getFileFromServer along
		// with the download.
		pd = new ProgressDialog(mContext);
		pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);// 长形进度条 水平样式
		pd.setMessage("正在下载更新");
		pd.show();
		// The download runs off the UI thread, and failures are posted to downloadHandler as
		// DOWN_ERROR instead of touching the UI directly.
		new Thread() {
			// 开启线程来进行下载
			@Override
			public void run() {
				try {
					File file = DownLoadManager.getFileFromServer(
							"https://updates.example/app/dudao", pd);
					sleep(1000);
					// A package whose name or signatures do not match is deleted and reported the
					// same way as a failed download.
					if (hasMatchingSignature(file)) {
						installApk(file);
						pd.dismiss(); // 结束掉进度条对话框
					} else {
						file.delete();
						Message msg = new Message();
						msg.what = DOWN_ERROR;
						downloadHandler.sendMessage(msg);
					}
				} catch (Exception e) {
					Message msg = new Message();
					msg.what = DOWN_ERROR;
					downloadHandler.sendMessage(msg);
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * 检查下载的安装包与当前应用包名一致且签名相同
	 */
	private boolean hasMatchingSignature(File file) {
		// Rejects a null file, an unreadable archive, a missing or empty signature list, or a
		// different package name before comparing with the installed app.
		if (file == null) {
			return false;
		}
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(),
				PackageManager.GET_SIGNATURES);
		if (archive == null || archive.signatures == null
				|| archive.signatures.length == 0
				|| !getPackageName().equals(archive.packageName)) {
			return false;
		}
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			// Arrays.equals compares element by element in order, so both packages must carry the
			// same signatures in the same order.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Message codes for downloadHandler: installApk sends DOWN_OK after starting the installer,
	 * and the download thread sends DOWN_ERROR.
	 */
	private final static int DOWN_OK = 0;
	private final static int DOWN_ERROR = -1;

	/**
	 * Created on the thread that constructs the activity, so messages are handled there; each case
	 * dismisses pd only if it exists and is still showing.
	 */
	Handler downloadHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case DOWN_OK:
				if (null != pd && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(mContext, "新版本下载成功！", Toast.LENGTH_SHORT).show();
				break;
			case DOWN_ERROR:
				if (null != pd && pd.isShowing()) {
					pd.dismiss();
				}
				Toast.makeText(mContext, "下载新版本失败", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * 安裝新版本
	 */
	protected void installApk(File file) {
		// Asks the system to view the file as an Android package archive, which opens the
		// installer, then posts DOWN_OK so the success toast is shown.
		Intent intent = new Intent();
		// 执行动作
		intent.setAction(Intent.ACTION_VIEW);
		// 执行的数据类型
		intent.setDataAndType(Uri.fromFile(file),
				"application/vnd.android.package-archive");
		// 开始安装
		startActivity(intent);
		Message msg = new Message();
		msg.what = DOWN_OK;
		downloadHandler.sendMessage(msg);
	}
}
