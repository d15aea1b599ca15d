/*
 * Lets the user choose recipients and forward a message, identified by the launching intent's
 * "msgId", to them. Tapping the choose layout opens ChooseAddresseeActivity with the current
 * picks. A result code of 100 replaces the three parallel lists of ids, names and HX names, then
 * refreshes the grid adapter and the tag group. The title bar's right button calls transmit(),
 * which sends the message id and the chosen user ids through NetService. On success it broadcasts
 * "action.receiver.message.updated" and closes. On a not-logged-in reply it re-logs in and
 * retries.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.adapter.ChooseContactAdapter;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.model.TransMsg;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.view.TagGroup;
import org.ixnozo.supervisor.android.view.TitleView;

public class TransmitMsgActivity extends Activity {

    private Context context;
    private GridView gvContact;
    private ChooseContactAdapter adapter;

    private TagGroup mTagGroup;

    /**
     * The three lists run in parallel for the chosen recipients. Each returned result replaces all
     * three together.
     */
    private ArrayList<String> selectAcceptId = new ArrayList<String>();
    private ArrayList<String> selectAcceptName = new ArrayList<String>();
    private ArrayList<String> selectAcceptHXName = new ArrayList<String>();

    private final String NET_TAG = "TransmitMsgActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transmit_msg_activity);
        context = this;
        setupTitleView();
        initWidget();
    }

    /**
     * 标题栏
     */
    private void setupTitleView(){
        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setMiddleText(getResources().getString(R.string.choose_addressee));
        titleView.setRightBtnText(getResources().getString(R.string.transmit));
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                transmit();
            }
        });
    }

    /**
     * 初始化控件
     */
    private void initWidget(){
        // 选择转发对象布局
        RelativeLayout rl_ChooseLayout = (RelativeLayout) findViewById(R.id.rl_chooseLayout);
        rl_ChooseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ChooseAddresseeActivity.class);
                intent.putExtra("msg_or_discuss",0);
                // The current picks are sent along, so the chooser receives what has been selected
                // so far.
                intent.putStringArrayListExtra("existsHXNames",selectAcceptHXName);
                intent.putStringArrayListExtra("existsId",selectAcceptId);
                intent.putStringArrayListExtra("existsName",selectAcceptName);
                // Request code 200 is sent here, but onActivityResult checks only the result code.
                startActivityForResult(intent,200);
            }
        });

        gvContact = (GridView) findViewById(R.id.gv_contact);
        // onActivityResult hands the adapter the chosen names and shows them through mTagGroup.
        adapter = new ChooseContactAdapter(context,selectAcceptName);
        gvContact.setAdapter(adapter);
        mTagGroup = (TagGroup) findViewById(R.id.tag_group);
    }

    /**
     * 选择收件人页面返回后，刷新选择收件人布局
     * @param requestCode
     * @param resultCode
     * @param data
     */
    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data) {
        Log.d("tag", "onActivityResult()"+requestCode);
        // Only result code 100 is handled; any other result, such as a cancel, keeps the earlier
        // selections.
        if (resultCode == 100) {
            if (data!=null && data.getExtras()!=null) {
                // The returned lists replace the fields outright, so the next chooser launch and
                // transmit() use them.
                selectAcceptId = data.getStringArrayListExtra("acceptId");
                selectAcceptName = data.getStringArrayListExtra("acceptName");
                selectAcceptHXName = data.getStringArrayListExtra("acceptUserName");
                adapter.update(selectAcceptName);

                // The tag group takes an array, so the names are copied into one of matching size.
                String[] tagsArray = selectAcceptName.toArray(new String[selectAcceptName.size()]);
                mTagGroup.setTags(tagsArray);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 转发
     */
    private void transmit(){
        TransMsg transMsg = new TransMsg();
        transMsg.setToken(ConstantUtils.token);
        // The launching intent must carry extras; a missing "msgId" is sent as 0.
        transMsg.setId(getIntent().getExtras().getInt("msgId", 0));
        // Sends whatever ids are selected, including an empty list when nothing was chosen.
        transMsg.setUserId(selectAcceptId);

        Map params = new HashMap();
        // The request is serialized to JSON and sent as the single "key" parameter.
        params.put("key",JSONUtils.getStringFromObject(transMsg));
        // 请求参数中含有token，只记录参数名
        Log.e(NET_TAG,""+params.keySet());

        // 提示信息
        AbstractVolleyErrorListener volleyErrorListener = new AbstractVolleyErrorListener(context) {
            @Override
            public void onError() {
                Log.e(NET_TAG,"onError");
            }
        };

        NetService service = new NetService(NET_TAG,volleyErrorListener);
        service.TransmitMsg(new Response.Listener<BaseResponse>() {

            @Override
            public void onResponse(BaseResponse baseResponse) {
                if(baseResponse !=null){
                    if (baseResponse.getCode()>0){
                        Toast.makeText(context,"转发成功！",Toast.LENGTH_SHORT).show();
                        // The broadcast tells any receiver registered for this action that
                        // messages changed, before this screen closes.
                        Intent intent = new Intent("action.receiver.message.updated");
                        sendBroadcast(intent);
                        finish();
                    }else if(baseResponse.getMsg().contains("用户未登录")){
                        ReLoginListener reLoginListener = new ReLoginListener(context);
                        // After a successful re-login, transmit() runs again with the same message
                        // id and recipients.
                        reLoginListener.reLogin();
                        reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                            @Override
                            public void execute(String s, Boolean isSuccess) {
                                if (isSuccess){
                                    // 重新登陆成功，重新请求“转发”
                                    transmit();
                                }else{
                                    Toast.makeText(context, getResources().getString(R.string.server_error),Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                    }else{
                        // Any other failure shows the server's message and keeps the screen open
                        // for another attempt.
                        Toast.makeText(context,baseResponse.getMsg(),Toast.LENGTH_SHORT).show();
                    }
                }
            }
        },params);

    }
}
