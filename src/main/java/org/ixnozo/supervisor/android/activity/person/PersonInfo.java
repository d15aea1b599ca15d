/*
 * Shows the signed-in user's profile as a list of label and value rows, lets the user change the
 * avatar or open the password screen from that list, and offers logout and a correction screen
 * from the title bar. On create, the title bar is wired, a token-bearing GET request is started,
 * and a broadcast receiver is registered. A successful reply fills personInfoValue in the same
 * order as personInfoKey, and only then is the list adapter built. A new avatar bitmap passes
 * through onMedia, which saves it to a file, then ChangeBadgeAsyncJob, which uploads it and
 * replaces value 0, and finally changeBadgeTask, which sends the new URL to the server.
 */
package org.ixnozo.supervisor.android.activity.person;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.android.volley.Response;
import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.activity.MediaBaseActivity;
import org.ixnozo.supervisor.android.adapter.PersonAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.User;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.UserResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.network.UploadImage;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.FileUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.SaveRecordView;
import org.ixnozo.supervisor.android.view.TitleView;

public class PersonInfo extends MediaBaseActivity {

    private PersonAdapter personAdapter;
    /**
     * Row labels in display order; label i pairs with personInfoValue entry i, and the click
     * listener treats positions 0 (avatar) and 1 (password) specially.
     */
    ArrayList<String> personInfoKey = new ArrayList<String>() {{
        add("头像");
        add("密码");
        add("用户名");
        add("姓名");
        add("性别");
        add("出生年月");
        add("身份证");
        add("电话");
        add("邮箱");
        add("单位");
        add("邮编");
        add("通讯地址");
        add("督学类别");
        add("是否专职");
        add("职称");
        add("区县");
        add("督学专业类别");
        add("督学资格编号");
        add("学历");
    }};
    /**
     * Stays empty until the user-info request succeeds, then holds one entry per label; entry 0 is
     * later replaced by an uploaded avatar URL and entry 1 by the update broadcast.
     */
    ArrayList<String> personInfoValue = new ArrayList<String>();
    /**
     * Replaced by onMedia with a one-element list for each new image and read by
     * ChangeBadgeAsyncJob when it uploads.
     */
    private List<File> imageFileList;

    private Context mContext;
    private ProgressDialog progressDialog;
    /**
     * Used both as the log tag and as the tag handed to NetService.
     */
    private final String NET_TAG = "PersonInfo";

    @Override
    protected void doOnCreate() {
        setContentView(R.layout.person_info);
        // Set before any request or dialog is created, because their callbacks use mContext for
        // toasts and dialogs.
        mContext = this;

        setupTitleView();
        getUserInfoTask();

        registerUpdatePersonInfo();
    }

    /**
     * Back closes the screen, the first right text asks for confirmation before logOut, and the
     * second right text opens CorrectionActivity.
     */
    private void setupTitleView() {
        TitleView mTile = (TitleView) findViewById(R.id.title_view);
        mTile.setLeftBtnImage(R.mipmap.btn_back);
        mTile.setMiddleText(getResources().getString(R.string.person_info));
        mTile.setRightBtnText(getResources().getString(R.string.logout));
        mTile.setRightBtnText2(getResources().getString(R.string.error_correction));
        mTile.setLeftLayoutOnClicker(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        mTile.setRightTextOnClicker(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setMessage("确定登出吗？");

                // Only the positive button leads to logOut; cancelling just closes the dialog.
                builder.setPositiveButton(getResources().getString(R.string.ok), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                        logOut();
                    }
                });

                builder.setNegativeButton(getResources().getString(R.string.cancel), new android.content.DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();
                    }
                });
                builder.create().show();
            }
        });
        mTile.setRightText2OnClicker(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonInfo.this, CorrectionActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Called from the success path of getUserInfoTask after all values are appended, so the size
     * check normally passes and the adapter is attached.
     */
    private void setupPersonInfoListView() {
        ListView lv_personInfo = (ListView) findViewById(R.id.lv_personInfo);

        personAdapter = new PersonAdapter(this, personInfoKey, personInfoValue);
        if (personInfoValue.size() > 0) {
            lv_personInfo.setAdapter(personAdapter);
        }

        lv_personInfo.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 头像更换
                if (position == 0) {
                    // Button 1 takes a photo and button 2 picks an existing image, through
                    // captureImage and pickImage inherited from the base class; each resets the
                    // background alpha to 1.0 before dismissing the popup.
                    final SaveRecordView take_photo_window = new SaveRecordView(PersonInfo.this, 2);
                    take_photo_window.showPopupWindow(view);
                    take_photo_window.setBtn1Listener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button_view) {
                            take_photo_window.backgroundAlpha(1.0f);
                            take_photo_window.dismiss();
                            captureImage();
                        }
                    });
                    take_photo_window.setBtn2Listener(new View.OnClickListener() {
                        @Override
                        public void onClick(View button_view) {
                            take_photo_window.backgroundAlpha(1.0f);
                            take_photo_window.dismiss();
                            pickImage();
                        }
                    });
                }

                //密码
                if (position == 1) {
                    Intent intent = new Intent(PersonInfo.this, ChangePwdActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * 获取用户信息
     */
    private void getUserInfoTask() {
        // The current token from ConstantUtils is embedded in the request path, so a stale token
        // produces the not-logged-in reply handled below.
        String url = String.format("https://portal.example/Api-Index-userInfo-token-%s.html", ConstantUtils.token);
        GetRequestAsyncJob getRequestAsyncJob = new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_user_info)) {
            @Override
            public void getResult(String result) {
                // An empty body or an unparseable reply is dropped silently, leaving the list
                // unset.
                if (StringUtils.isNotEmpty(result)) {
                    Gson gson = new Gson();
                    UserResponse userInfoResponse = gson.fromJson(result, UserResponse.class);
                    if (userInfoResponse != null) {
                        // A code above zero means success; the appends below must keep the exact
                        // order of personInfoKey, 19 entries in all, or labels and values would
                        // shift.
                        if (userInfoResponse.getCode() > 0) {
                            User user = userInfoResponse.getUser();
                            personInfoValue.add(user.getPortrait());//用户头像
                            // The password row shows a fixed resource string rather than any value
                            // from the server.
                            personInfoValue.add(getResources().getString(R.string.psw));//用户密码
                            personInfoValue.add(user.getUserName());//用户名
                            personInfoValue.add(user.getRealName());//真实姓名
                            // Sex "1" shows as male and any other non-empty value as female, so
                            // "0" or "2" both give 女; an empty value keeps an empty cell so later
                            // rows stay aligned.
                            if (StringUtils.isNotEmpty(user.getSex())) {
                                String sex = "";
                                if (user.getSex().equals("1")) {
                                    sex = "男";
                                } else {
                                    sex = "女";
                                }
                                personInfoValue.add(sex);
                            } else {
                                personInfoValue.add("");
                            }
                            personInfoValue.add(user.getBirthday());//生日
                            // An empty card number is written as an empty string, keeping index 6
                            // in place.
                            if (StringUtils.isNotEmpty(user.getCard())) {
                                personInfoValue.add(user.getCard());
                            } else {
                                personInfoValue.add("");
                            }
                            personInfoValue.add(user.getPhoneNumber());//电话
                            personInfoValue.add(user.getEmail());//邮箱
                            personInfoValue.add(user.getUnit());//单位
                            // The postcode row takes the user's getCode value.
                            personInfoValue.add(user.getCode());//邮编
                            personInfoValue.add(user.getAddress());//地址
                            personInfoValue.add(user.getSupervisorType());//督学类型
                            personInfoValue.add(user.getFullTime());//是否专职
                            personInfoValue.add(user.getJobTitle());//职称
                            personInfoValue.add(user.getDistrict());//所在区县
                            // Major type "1" maps to management and "2" to subject; any other
                            // non-empty value, such as "3", falls through to support.
                            if (StringUtils.isNotEmpty(user.getMajorType())) {
                                String category = "";
                                String majorType = user.getMajorType();
                                if (majorType.equals("1")) {
                                    category = "管理类";
                                } else if (majorType.equals("2")) {
                                    category = "学科类";
                                } else {
                                    category = "保障类";
                                }
                                personInfoValue.add(category);
                            } else {
                                personInfoValue.add("");
                            }
                            personInfoValue.add(user.getQualificationNo());//督学资格编号
                            personInfoValue.add(user.getEducation());//学历

                            setupPersonInfoListView();
                        } else {
                            // A message containing the not-logged-in text triggers a relogin; when
                            // the callback reports true the whole request is repeated, otherwise a
                            // server-error toast appears. Any other failure message is shown as it
                            // is.
                            if (userInfoResponse.getMsg().contains("用户未登录")) {
                                ReLoginListener reLogin = new ReLoginListener(mContext);
                                reLogin.reLogin();
                                reLogin.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                    @Override
                                    public void execute(String str, Boolean aBoolean) {
                                        if (aBoolean) {
                                            getUserInfoTask();
                                        } else {
                                            Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(mContext, userInfoResponse.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }
            }
        };
        getRequestAsyncJob.execute(url);
    }

    @Override
    protected void onMedia(int requestCode, final Bitmap bitmap) {
        if (bitmap != null) {
            new AsyncTask<Void,Void,Void>(){
                @Override
                protected Void doInBackground(Void... params) {
                    File fileImage = FileUtils.saveImageFile(bitmap, FileUtils.generateCaptureImageFile());
                    imageFileList = new ArrayList<File>();
                    imageFileList.add(fileImage);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // When DeviceUtils.ifAvailable reports false, the saved file is not uploaded
                    // and the avatar stays unchanged.
                    if (DeviceUtils.ifAvailable(mContext)) {
                        new ChangeBadgeAsyncJob().execute();
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onMediaFile(int requestCode,File file){

    }

    /**
     * Uploads the files in imageFileList on a background thread and takes the first returned URL
     * as the new avatar.
     */
    private class ChangeBadgeAsyncJob extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            ArrayList<String> imageUrls = UploadImage.getImageUrls(imageFileList);
            // 上传失败时没有文件名，头像不变
            if (imageUrls.isEmpty()) {
                return null;
            }
            // Entry 0 of personInfoValue is the avatar row, so the new URL replaces the old
            // portrait in place.
            personInfoValue.set(0, imageUrls.get(0));
            return imageUrls.get(0);
        }

        @Override
        protected void onPostExecute(String imageUrl) {
            // A null result means the upload gave no URL, so neither the list nor the server
            // record is changed.
            if (imageUrl != null) {
                Log.e(NET_TAG, "" + imageUrl);
                personAdapter.notifyDataSetChanged();
                //更新头像
                changeBadgeTask(imageUrl);
            }
        }
    }

    /**
     * 更换头像
     *
     * @param imageUrl
     */
    private void changeBadgeTask(String imageUrl) {
        // The token and new portrait URL are packed into one JSON object whose string form is sent
        // as the single "key" parameter.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("token", ConstantUtils.token);
            jsonObject.put("portrait", imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Map<String, String> params = new HashMap<>();
        String key = jsonObject.toString();
        params.put("key", key);

        // Network errors are only logged; the user sees no message for them.
        AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {
            @Override
            public void onError() {
                Log.e(NET_TAG, "onError");
            }
        };
        NetService netService = new NetService(NET_TAG, errorListener);
        Response.Listener<BaseResponse> listener = new Response.Listener<BaseResponse>() {
            @Override
            public void onResponse(BaseResponse response) {
                // A code above zero shows a success toast; otherwise the server's message is
                // shown. A null response is ignored.
                if (response != null) {
                    if (response.getCode() > 0) {
                        Toast.makeText(mContext, "修改成功！", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        netService.changeBadge(listener, params);
    }

    /**
     * Registration here is paired with unregisterReceiver in onDestroy, tying the receiver to this
     * activity's lifetime.
     */
    private void registerUpdatePersonInfo() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action.receiver.person.info.updated");
        mContext.registerReceiver(recevierPersonInfoUpdated, intentFilter);
    }

    /**
     * Reads the "speciality" extra from the broadcast, writes it into entry 1 of personInfoValue
     * and refreshes the list.
     */
    BroadcastReceiver recevierPersonInfoUpdated = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle bundle = intent.getExtras();
            String speciality = bundle.getString("speciality");
            personInfoValue.set(1, speciality);
            personAdapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in doOnCreate so the receiver does not outlive the
        // activity.
        mContext.unregisterReceiver(recevierPersonInfoUpdated);
    }

    private void logOut() {
        // Local credentials are cleared only after the chat logout succeeds; on failure the error
        // message is shown and the user stays on this screen.
        EMChatManager.getInstance().logout(new EMCallBack() {

            @Override
            public void onSuccess() {
                // Blanks the stored password and token in the "userInfo" preferences; apply writes
                // them asynchronously, stops push delivery, then opens LoginActivity and closes
                // this screen.
                SharedPreferences userInfos = getSharedPreferences("userInfo", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = userInfos.edit();
                editor.putString("PASSWORD", "");
                editor.putString("TOKEN", "");
                editor.apply();
                JPushInterface.stopPush(getApplicationContext());
                Intent intent = new Intent(PersonInfo.this, LoginActivity.class);
                startActivity(intent);
                finish();
            }

            @Override
            public void onError(int code, String message) {
                Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, String status) {

            }
        });
    }

    @Override
    protected boolean isCropBitmap() {
        return true;
    }

}
