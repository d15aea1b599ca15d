/*
 * Sends free-text feedback to the server. The title bar's submit button hides the keyboard and,
 * when DeviceUtils.ifAvailable allows it, correctionTask reads the text box and posts its contents
 * through NetService. A positive response code shows a success toast and closes the screen, and
 * other codes show the server message. A not-logged-in message instead runs ReLoginListener and
 * resends the feedback on success. No length or emptiness check is made, so a blank entry is still
 * posted.
 */
package org.ixnozo.supervisor.android.activity.person;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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
 * 错误反馈提交界面
 */
public class CorrectionActivity extends Activity {

    private Context mContext;
    /**
     * Held only so the submit click can hide the soft keyboard before sending.
     */
    private InputMethodManager inputMethedManager;

    private final String NET_TAG = "Correction";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setupTitleView, which finds the title view by id.
        setContentView(R.layout.correction_activity);
        mContext = this;

        setupTitleView();
    }

    private void setupTitleView(){
        inputMethedManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setRightBtnText(getResources().getString(R.string.submit));
        titleView.setMiddleText(getResources().getString(R.string.error_correction));
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                CorrectionActivity.this.finish();
            }
        });
        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, button);
                if(DeviceUtils.ifAvailable(mContext)) {
                    correctionTask();
                }
            }
        });
    }

    /**
     * 上传数据
     */
    private void correctionTask(){
        // 获取参数
        EditText etCorrection = (EditText) findViewById(R.id.et_correction);

        // The text box is looked up on every call, so a retry after re-login sends whatever it
        // holds at that moment; the token and content are wrapped in one JSON string and sent as
        // the single "key" form parameter.
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("token", ConstantUtils.token);
            // Trimming means leading and trailing spaces are never sent, and input of only spaces
            // is sent as an empty string.
            jo.put("content", etCorrection.getText().toString().trim());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("key", jo.toString());

        AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {
            @Override
            public void onError() {
                // Transport errors are only logged here; this screen shows no progress dialog, so
                // there is nothing to close.
                Log.e(NET_TAG, "onError");
            }
        };
        NetService netService = new NetService(NET_TAG, errorListener);
        netService.submitCorrection(new Response.Listener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response != null) {
                    // Positive codes count as success and close the screen; zero or negative codes
                    // go on to the message checks.
                    if (response.getCode() > 0) {
                        Toast.makeText(mContext, "提交成功！", Toast.LENGTH_SHORT).show();
                        CorrectionActivity.this.finish();
                    } else {
                        // Only a message containing this substring selects the re-login path; any
                        // other failure message is shown as a toast.
                        if(response.getMsg().contains("用户未登录")){
                            ReLoginListener reLoginListener = new ReLoginListener(mContext);
                            reLoginListener.reLogin();
                            // The callback, registered after reLogin() starts, reruns
                            // correctionTask when its Boolean is true and otherwise shows the
                            // generic server error.
                            reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                @Override
                                public void execute(String s, Boolean aBoolean) {
                                    if(aBoolean){
                                        correctionTask();
                                    }else{
                                        Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }else{
                            Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        }, params);
    }
}
