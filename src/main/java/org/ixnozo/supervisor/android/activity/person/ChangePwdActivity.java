/*
 * Changes the signed-in user's password. The title bar's submit button reads the three password
 * fields, checkAvailable validates them, and changePwdTask posts them through NetService while a
 * non-cancellable progress dialog is shown. The entered values are kept in fields, so a retry
 * after re-login resends exactly what was typed at click time. On a positive response code the
 * activity clears ConstantUtils.AUTO_LOGIN, finishes and opens LoginActivity. A response whose
 * message reports the user as not logged in starts ReLoginListener and repeats the request if that
 * succeeds.
 */
package org.ixnozo.supervisor.android.activity.person;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 修改密码界面
 */
public class ChangePwdActivity extends Activity {

    private Context mContext;

    // 初始化控件
    private EditText etOldPwd;
    private EditText etNewPwd;
    private EditText etNewPwdAgain;
    /**
     * Single error label shared by all three validation failures in checkAvailable; it starts out
     * GONE and is made visible with whichever message matches the failure.
     */
    private TextView tvPwdNotSame;

    /**
     * Filled from the trimmed field text on each submit click and read later by changePwdTask,
     * including its retry after re-login.
     */
    private String oldPwd;
    private String newPwd;
    private String newPwdAgain = "";

    private final String NET_TAG = "Correction";

    // 进度条
    private ProgressDialog progressDialog;

    /**
     * Obtained in setupTitleView and used only to hide the soft keyboard before a submit is
     * processed.
     */
    private InputMethodManager inputMethedManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before setupTitleView and setupWidgetView, which look up their
        // views by id.
        setContentView(R.layout.change_pwd_activity);
        mContext = this;

        setupTitleView();
        setupWidgetView();
    }

    private void setupTitleView(){
        inputMethedManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setRightBtnText(getResources().getString(R.string.submit));
        titleView.setMiddleText(getResources().getString(R.string.change_pwd));
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                ChangePwdActivity.this.finish();
            }
        });
        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Values are captured and validated before any request is made, and the request is
                // skipped when DeviceUtils.ifAvailable returns false.
                DeviceUtils.hideInputMethodManager(inputMethedManager, button);
                oldPwd = etOldPwd.getText().toString().trim();
                newPwd = etNewPwd.getText().toString().trim();
                newPwdAgain = etNewPwdAgain.getText().toString().trim();
                if(checkAvailable(oldPwd, newPwd, newPwdAgain)){
                    if(DeviceUtils.ifAvailable(mContext)) {
                        changePwdTask();
                    }
                }
            }
        });
    }

    private void setupWidgetView(){
        etOldPwd = (EditText) findViewById(R.id.et_oldPwd);
        etNewPwd = (EditText) findViewById(R.id.et_newPwd);
        etNewPwdAgain = (EditText) findViewById(R.id.et_newPwdAgain);

        TextView tvPwdError = (TextView) findViewById(R.id.tv_pwdError);
        tvPwdNotSame = (TextView) findViewById(R.id.tv_pwdNotSame);
        // The tv_pwdError label is only hidden here; every validation message goes through
        // tvPwdNotSame instead.
        tvPwdError.setVisibility(View.INVISIBLE);
        tvPwdNotSame.setVisibility(View.GONE);
    }

    /**
     * 上传修改后的密码
     */
    private void changePwdTask(){
        //显示进度条
        progressDialog = ProgressDialog.show(mContext, "正在修改",
                mContext.getResources().getString(R.string.wait), true, false);

        // The whole payload is serialized into one JSON string and sent as the value of the single
        // "key" form parameter.
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("token", ConstantUtils.token);
            jo.put("old_password", oldPwd);
            jo.put("new_password", newPwd);
            jo.put("new_password2", newPwdAgain);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("key", jo.toString());

        AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {
            @Override
            public void onError() {
                // Transport errors close the progress dialog so the screen can be used again; this
                // override does not retry the request.
                progressDialog.dismiss();
                Log.e(NET_TAG, "onError");
            }
        };
        NetService netService = new NetService(NET_TAG, errorListener);
        netService.changePassword(new Response.Listener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response != null) {
                    // A positive code is treated as success; zero or negative codes fall through
                    // to the message checks below.
                    if (response.getCode() > 0) {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        // Clearing the auto-login flag and opening LoginActivity makes the user
                        // sign in again, now with the new password.
                        ConstantUtils.AUTO_LOGIN = false;
                        ChangePwdActivity.this.finish();
                        Toast.makeText(mContext, "修改成功！", Toast.LENGTH_SHORT).show();
                        Intent intent = new Intent(mContext, LoginActivity.class);
                        ChangePwdActivity.this.startActivity(intent);
                    } else {
                        if(response.getMsg().contains("用户未登录")){
                            // The dialog is dismissed before re-login because a successful retry
                            // calls changePwdTask again, and that call shows a fresh dialog.
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            ReLoginListener reLoginListener = new ReLoginListener(mContext);
                            reLoginListener.reLogin();
                            // The callback is registered after reLogin() is started; its Boolean
                            // chooses between resending the same stored passwords and showing the
                            // generic server error text.
                            reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                @Override
                                public void execute(String s, Boolean aBoolean) {
                                    if(aBoolean){
                                        changePwdTask();
                                    }else{
                                        Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }else{
                            if(progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }, params);
    }

    /**
     * 判断数据是否合格
     */
    private boolean checkAvailable(String oldPwd, String newPwd, String newPwdAgain){
        // Checks run in a fixed order and stop at the first failure, so only one message is shown:
        // blank fields first, then the new password's length, then a mismatch.
        if(StringUtils.isBlank(oldPwd) || StringUtils.isBlank(newPwd) || StringUtils.isBlank(newPwdAgain)){
            tvPwdNotSame.setVisibility(View.VISIBLE);
            tvPwdNotSame.setText(R.string.pwd_not_null);
            return false;
        }
        // Only the new password's length is limited, to 4 through 18 characters after trimming:
        // "abc" (3) fails, "abcd" (4) passes, and 19 characters fails.
        if(newPwd.length() < 4 || newPwd.length() > 18){
            tvPwdNotSame.setVisibility(View.VISIBLE);
            tvPwdNotSame.setText(R.string.pwd_length_error);
            return false;
        }
        if(!newPwd.equals(newPwdAgain)){
            tvPwdNotSame.setVisibility(View.VISIBLE);
            tvPwdNotSame.setText(R.string.pwd_not_same);
            return false;
        }
        return true;
    }
}
