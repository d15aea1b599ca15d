/*
 * Edits the user's speciality text. setupTitleView fills the text box from the "speciality" extra
 * of the starting Intent and places the cursor at the end. The save button trims and checks the
 * text, and addSpecialityTask then posts it through NetService. On a positive response code the
 * new value is broadcast under the action "action.receiver.person.info.updated", so receivers
 * registered for that action get it, and the screen closes. A not-logged-in reply starts
 * ReLoginListener and repeats the save on success; other failures show the server message.
 */
package org.ixnozo.supervisor.android.activity.person;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 我的专长界面
 */
public class MySpecialityActivity extends Activity {

    private Context mContext;

    private EditText etSpeciality;

    /**
     * Set from the trimmed text on each save click; addSpecialityTask, its retry and the success
     * broadcast all read this field rather than the text box.
     */
    private String speciality;

    private final String NET_TAG = "MySpeciality";

    /**
     * Used only to hide the soft keyboard when save is tapped.
     */
    private InputMethodManager inputMethedManager;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before setupTitleView, which looks up both the title bar and the text box by id.
        setContentView(R.layout.speciality_activity);
        mContext = this;

        setupTitleView();
    }

    private void setupTitleView(){
        inputMethedManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setRightBtnText(getResources().getString(R.string.save));
        titleView.setMiddleText(getResources().getString(R.string.speciality));
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                MySpecialityActivity.this.finish();
            }
        });
        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, button);
                speciality = etSpeciality.getText().toString().trim();
                // The text is trimmed first, so input made only of spaces counts as empty and no
                // request is sent.
                if(StringUtils.isEmpty(speciality)){
                    Toast.makeText(mContext, "请输入您的专长！", Toast.LENGTH_SHORT).show();
                }else{
                    if(DeviceUtils.ifAvailable(mContext)) {
                        addSpecialityTask();
                    }
                }
            }
        });

        // The text box is assigned here, after the save listener is attached; the listener only
        // reads it when clicked, by which time this method has finished.
        etSpeciality = (EditText)findViewById(R.id.et_speciality);
        // The starting Intent must carry extras, or getExtras() returns null and this line throws.
        // A missing "speciality" value leaves the field empty.
        String oldSpeciality = getIntent().getExtras().getString("speciality", "");

        etSpeciality.setText(oldSpeciality);
        // Puts the cursor after the prefilled text; with an empty extra the length is 0 and the
        // cursor sits at the start.
        etSpeciality.setSelection(oldSpeciality.length());
    }

    private void addSpecialityTask(){
        // The token and speciality are wrapped in one JSON string and sent as the single "key"
        // form parameter.
        JSONObject jo = null;
        try {
            jo = new JSONObject();
            jo.put("token", ConstantUtils.token);
            jo.put("speciality", speciality);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final Map<String, String> params = new HashMap<String, String>();
        params.put("key", jo.toString());

        AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {
            @Override
            public void onError() {
                // This override only logs the error; it does not close the screen or retry.
                Log.e(NET_TAG, "onError");
            }
        };
        NetService netService = new NetService(NET_TAG, errorListener);
        netService.addSpeciality(new Response.Listener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                if (response != null) {
                    // Positive codes count as success; zero or negative codes go on to the message
                    // checks.
                    if (response.getCode() > 0) {
                        Toast.makeText(mContext, "保存成功！", Toast.LENGTH_SHORT).show();
                        // 发送广播
                        Intent intent1 = new Intent("action.receiver.person.info.updated");
                        // The broadcast carries the saved value under the same "speciality" key
                        // that this screen reads from its starting Intent.
                        intent1.putExtra("speciality", speciality);
                        sendBroadcast(intent1);
                        MySpecialityActivity.this.finish();
                    } else {
                        // Only a message containing this substring starts re-login; the callback,
                        // set after reLogin() begins, reruns addSpecialityTask with the stored
                        // value when its Boolean is true and otherwise shows the generic server
                        // error.
                        if(response.getMsg().contains("用户未登录")){
                            ReLoginListener reLoginListener = new ReLoginListener(mContext);
                            reLoginListener.reLogin();
                            reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                @Override
                                public void execute(String s, Boolean aBoolean) {
                                    if(aBoolean){
                                        addSpecialityTask();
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
