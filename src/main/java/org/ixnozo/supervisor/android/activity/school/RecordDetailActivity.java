/*
 * Loads one supervision record from the server by the recordId extra and shows it on a single
 * layout, whose sections are shown, hidden or relabelled by the record's work type (record,
 * suggestion or event). onCreate binds every view before it starts the request, because the async
 * callback writes straight into those fields. Up to three content blocks, each with text,
 * thumbnails and optional audio, are filled by setupRecordDetail. For each block's images, a touch
 * listener stores the tapped index in the shared currentPos field and a click listener reads it. A
 * title-bar withdraw action reopens the record in its matching add screen, and back navigation
 * goes to LoginActivity while the global isPush flag is set.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.activity.message.ImagePreviewPagerActivity;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.ContentWithImageAudio;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;
import org.ixnozo.supervisor.android.model.response.RecordResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DateTimeUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.FaceUtils;
import org.ixnozo.supervisor.android.utils.HtmlUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddRecordBottomView;
import org.ixnozo.supervisor.android.view.PictureDisplayView;
import org.ixnozo.supervisor.android.view.TagGroup;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 工作记录详情页面
 */
public class RecordDetailActivity extends Activity {

    /**
     * The activity itself, used as the context for dialogs, toasts, intents, resources and the
     * media manager.
     */
    private Context mContext;

    /**
     * One player shared by every audio block of the record; onPause stops it.
     */
    private MediaSupportManagerImpl mediaForRecord;
    /**
     * Null until a successful response arrives; getResult sets it, then classifyRecordType and
     * setupRecordDetail read it.
     */
    private Record record;

    private TagGroup mTagGroup;
    private TextView tvThemeOrTime, tvThemeOrTimeHint, tvReceptionist, tvTime, tvParticipant, tvRemark, tvSuggestTime;
    /**
     * 巡视校园-->查阅资料-->听课-->访谈-->问卷
     */
    private TextView tvPatrolCampus, tvLookUpData, tvLessons, tvInterview, tvQuestionnaire;
    /**
     * Sections that classifyRecordType hides or shows depending on the work type.
     */
    private LinearLayout ll_content2, ll_content3, ll_themeOrTimeHint, llOnlyType1, llRemark, llSuggestTime, llReceptionist;
    private TextView tvContentHint1, tvContentHint2, tvContentHint3;
    /**
     * The suffixes 1 to 3 match positions 0 to 2 of the record's supervisor list.
     */
    private TextView tvRecordContent1, tvRecordContent2, tvRecordContent3, tvAudioDuration1, tvAudioDuration2, tvAudioDuration3;
    private ImageView ivVoiceAnim1, ivVoiceAnim2, ivVoiceAnim3;
    private RelativeLayout rlAudio1, rlAudio2, rlAudio3;
    private LinearLayout ll_imagesList1, ll_imagesList2, ll_imagesList3;
    private TitleView titleView;
    /**
     * workType stays 0 until the response is classified, and showDialog picks its target screen
     * from it. currentPos is written by the image touch listener and read by the click listener
     * that follows.
     */
    private int workType = 0,currentPos = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.record_detail_activity);
        mContext = this;
        mediaForRecord = new MediaSupportManagerImpl(mContext);

        // 加载数据
        setupTitleView();
        // Views must be bound before the request starts, because the response callback fills them.
        setupWidgetView();
        getRecordDetailTask();
    }

    private void setupTitleView() {
        titleView = (TitleView) findViewById(R.id.title_view);
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // When the global isPush flag is set, it is cleared and LoginActivity is started
                // before this screen finishes. Otherwise the screen simply finishes. onKeyDown
                // repeats this for the hardware back key.
                if (ConstantUtils.isPush) {
                    ConstantUtils.isPush = false;
                    startActivity(new Intent(mContext, LoginActivity.class));
                    finish();
                } else {
                    finish();
                }
            }
        });
        // The click handler is attached right away, but the button text is set only in
        // getRecordDetailTask, when the withdraw condition holds.
        titleView.setRightTextOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog();
            }
        });
    }

    /**
     * 提交工作记录后,可以在24小时内修改记录
     */
    private void showDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("该工作记录只允许在24小时内撤回，请确认是否要撤回？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // The target add screen is chosen from the workType stored by classifyRecordType.
                // It gets classType 2 plus this activity's own schoolId and recordId extras, each
                // defaulting to 0. This screen then finishes, so it does not stay underneath the
                // edit screen.
                Intent intent = null;
                if (workType == ConstantUtils.RECORD) {
                    intent = new Intent(mContext, AddWorkRecordActivity.class);
                }
                if (workType == ConstantUtils.SUGGESTION) {
                    intent = new Intent(mContext, AddSuggestionActivity.class);
                }
                if (workType == ConstantUtils.EVENT) {
                    intent = new Intent(mContext, AddEventActivity.class);
                }
                intent.putExtra("classType", 2);
                intent.putExtra("schoolId", getIntent().getExtras().getInt("schoolId", 0));
                intent.putExtra("recordId", getIntent().getExtras().getInt("recordId", 0));
                startActivity(intent);
                finish();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * 学校详情-工作记录的详情
     */
    public void getRecordDetailTask() {
        // The request address carries the global token, the recordId extra (0 if it is absent) and
        // the global version.
        String url = String.format("https://supervisor.example/Api-Index-supervisorRecordInfo-token-%s-recordId-%s-version-%s.html",
                ConstantUtils.token, getIntent().getExtras().getInt("recordId"), ConstantUtils.version);

        // getResult receives the raw response body as a string, which is parsed with Gson into a
        // RecordResponse.
        new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_record_detail)) {
            @Override
            public void getResult(String result) {
                // An empty body or a null parse result leaves the screen unchanged, with no
                // message shown.
                if (StringUtils.isNotEmpty(result)) {
                    Gson gson = new Gson();
                    RecordResponse response = gson.fromJson(result, RecordResponse.class);
                    if (response != null) {
                        // A positive code means success. Any other code falls through to the login
                        // check or to a toast.
                        if (response.getCode() > 0) {
                            record = response.getSupervisorRecordInfo();

                            //提交后24小时内显示撤回按钮
                            if ((record.getJudge() == 2)
                                    && ((System.currentTimeMillis() / 1000) - getIntent().getExtras().getLong("submitTime", 0L)) <= 24 * 3600) {
                                // The action is offered only when judge is 2 and no more than
                                // 86400 seconds have passed since the submitTime extra, counted in
                                // seconds. Example: submitTime 1000000 and now 1080000 gives
                                // 80000, so the button shows. A missing submitTime defaults to 0,
                                // which makes the difference far larger than a day, so the button
                                // stays hidden.
                                titleView.setRightBtnText(getResources().getString(R.string.withdraw));
                            }

                            classifyRecordType();
                        } else if (response.getMsg().contains("用户未登录")) {

                            // When the server message reports that the user is not logged in, a
                            // re-login is started. The callback runs the whole request again if
                            // login succeeds, or shows the server-error toast if it fails.
                            ReLoginListener listener = new ReLoginListener(mContext);
                            listener.reLogin();
                            listener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                @Override
                                public void execute(String str, Boolean isLogin) {
                                    if (isLogin) {
                                        // 刷新封装方法
                                        getRecordDetailTask();
                                    } else {
                                        Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        } else
                            Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }.execute(url);
    }

    private void classifyRecordType() {
        // 工作记录的列表
        ArrayList<ContentWithImageAudio> supervisor = record.getSupervisor();
        // Stored in the field so that showDialog can later choose the edit screen.
        workType = record.getWorkType();

        //工作记录
        if (workType == ConstantUtils.RECORD) {
            titleView.setMiddleText(getResources().getString(R.string.work_record));
            tvContentHint1.setText(getResources().getString(R.string.record_case) + "：");
            tvContentHint2.setText(getResources().getString(R.string.experience) + "：");
            tvContentHint3.setText(getResources().getString(R.string.problem) + "：");
            tvReceptionist.setText(record.getReceptionist());

            // Only the text before the first space is kept for the record date. A string with a
            // date part and a time part, separated by a space, shows only the date part.
            String dateToString = DateTimeUtils.getDateToString(record.getHappenTime());
            if (dateToString.contains(" ")) {
                tvTime.setText(dateToString.split(" ")[0]);
            } else {
                tvTime.setText(dateToString);
            }
            tvParticipant.setText(record.getParticipant());
            tvRemark.setText(record.getRemark());
            ll_themeOrTimeHint.setVisibility(View.GONE);

            // Only the value 1 shows "是". Any other value shows "否".
            String patrolText = record.getPatrolCampus() == 1 ? "是" : "否";
            tvPatrolCampus.setText("巡视校园: " + patrolText);
            String lookUpText = record.getLookUpData() == 1 ? "是" : "否";
            tvLookUpData.setText("查阅资料: " + lookUpText);
            // The counts are formatted with %s, so whatever getLessons, getInterview and
            // getQuestionnaire return is printed as-is.
            tvLessons.setText(String.format("听课: %s节", record.getLessons()));
            tvInterview.setText(String.format("访谈: %s节", record.getInterview()));
            tvQuestionnaire.setText(String.format("问卷: %s份", record.getQuestionnaire()));

            // The nested size checks fill as many blocks as there are entries, capped at three:
            // size 1 fills block 1, size 2 fills blocks 1 and 2, and size 3 or more fills all
            // three. Entries past the third are ignored, and unfilled blocks keep their layout
            // defaults.
            if (supervisor.size() > 0) {
                // 加载第一条工作记录的数据
                setupRecordDetail(supervisor.get(0), ll_imagesList1, tvRecordContent1, tvAudioDuration1, rlAudio1, ivVoiceAnim1);
                if (supervisor.size() > 1) {
                    // 加载第二条工作记录的数据
                    setupRecordDetail(supervisor.get(1), ll_imagesList2, tvRecordContent2, tvAudioDuration2, rlAudio2, ivVoiceAnim2);
                    //第三条
                    if (supervisor.size() > 2) {
                        setupRecordDetail(supervisor.get(2), ll_imagesList3, tvRecordContent3, tvAudioDuration3, rlAudio3, ivVoiceAnim3);
                    }
                }
            }

            //建议
        } else if (workType == ConstantUtils.SUGGESTION) {
            // A suggestion uses only the first block and the suggestion date row. The other
            // content blocks, the theme/time row, the type-1-only section and the remark are
            // hidden.
            titleView.setMiddleText(getResources().getString(R.string.suggestions));
            tvContentHint1.setText(getResources().getString(R.string.suggest));
            tvReceptionist.setText(record.getReceptionist());
            ll_content2.setVisibility(View.GONE);
            ll_content3.setVisibility(View.GONE);
            ll_themeOrTimeHint.setVisibility(View.GONE);
            llOnlyType1.setVisibility(View.GONE);
            llRemark.setVisibility(View.GONE);
            llSuggestTime.setVisibility(View.VISIBLE);

            // 隐藏主题/时间的标题和内容
            tvThemeOrTimeHint.setVisibility(View.GONE);
            tvThemeOrTime.setVisibility(View.GONE);
            String dateToString = DateTimeUtils.getDateToString(record.getHappenTime());
            if (dateToString.contains(" ")) {
                tvSuggestTime.setText(dateToString.split(" ")[0]);
            } else {
                tvSuggestTime.setText(dateToString);
            }
            if (supervisor.size() > 0) {
                setupRecordDetail(supervisor.get(0), ll_imagesList1, tvRecordContent1, tvAudioDuration1, rlAudio1, ivVoiceAnim1);
            }

            //事件
        } else {
            // Any work type that is neither RECORD nor SUGGESTION is shown as an event. Here the
            // full date string from getDateToString is shown unsplit in the theme/time row, and
            // the receptionist row is hidden.
            titleView.setMiddleText(getResources().getString(R.string.event));
            tvContentHint1.setText(getResources().getString(R.string.cause) + "：");
            tvContentHint2.setText(getResources().getString(R.string.deal_with) + "：");
            tvContentHint3.setText(getResources().getString(R.string.remark) + "：");
            tvThemeOrTimeHint.setText(R.string.time);
            llOnlyType1.setVisibility(View.GONE);
            llRemark.setVisibility(View.GONE);
            llReceptionist.setVisibility(View.GONE);
            tvThemeOrTime.setText(DateTimeUtils.getDateToString(record.getHappenTime()));
            if (supervisor.size() > 0) {
                // 加载第一条工作记录的数据
                setupRecordDetail(supervisor.get(0), ll_imagesList1, tvRecordContent1, tvAudioDuration1, rlAudio1, ivVoiceAnim1);
                if (supervisor.size() > 1) {
                    // 加载第二条工作记录的数据
                    setupRecordDetail(supervisor.get(1), ll_imagesList2, tvRecordContent2, tvAudioDuration2, rlAudio2, ivVoiceAnim2);
                    //第三条
                    if (supervisor.size() > 2) {
                        setupRecordDetail(supervisor.get(2), ll_imagesList3, tvRecordContent3, tvAudioDuration3, rlAudio3, ivVoiceAnim3);
                    }
                }
            }
        }
    }

    /**
     * 加载每条记录的数据
     *
     * @param llImages      图片列表的布局
     * @param tvContent     数据内容
     * @param tvDuration    语音默认的时间
     * @param rlAudio       语音的布局
     * @param ivVoiceAnim   语音的动画
     */
    private void setupRecordDetail(final ContentWithImageAudio contentWithImageAudio, LinearLayout llImages, TextView tvContent,
                                   final TextView tvDuration, final RelativeLayout rlAudio, final ImageView ivVoiceAnim) {

        // Tags come from the record, not from the block, so each call replaces the tag group with
        // the same labels. With three blocks, setTags runs three times.
        List<SlidingModuleItem> labelInfo = record.getLabelInfo();
        if (labelInfo != null) {
            List<String> labelList = new ArrayList<String>();
            int size = labelInfo.size();
            for (int i = 0; i < size; i++) {
                labelList.add(labelInfo.get(i).getName());
            }
            String[] strArray = labelList.toArray(new String[labelList.size()]);
            mTagGroup.setTags(strArray);
        }

        // 加载文字 解析图文混排的文字
        if (StringUtils.isEmpty(contentWithImageAudio.getContent())) {
            tvContent.setText("");
        } else {
            tvContent.setText(Html.fromHtml(FaceUtils.getInstance().getExpressionText(mContext,
                    contentWithImageAudio.getContentHtml()), HtmlUtils.getImageGetter(mContext), null));
        }

        // 处理语音
        tvDuration.setText("" + contentWithImageAudio.getAudioDuration());

        // 处理图片
        if (contentWithImageAudio.getImages() != null) {
            // Thumbnails are shown in the row, while the parallel list keeps the full-size
            // addresses in the same order for the preview.
            final ArrayList<String> imageUrls = new ArrayList<String>();
            for (int i = 0; i < contentWithImageAudio.getImages().size(); i++) {
                // Both stored ids are trimmed before being put into the upload path.
                String originalUrl = String.format("https://supervisor.example/Public/upload/%s", contentWithImageAudio.getImages().get(i).getOriginalId().trim());
                String thumbUrl = String.format("https://supervisor.example/Public/upload/%s", contentWithImageAudio.getImages().get(i).getThumbId().trim());
                llImages.addView(PictureDisplayView.displayImage(mContext, thumbUrl));
                imageUrls.add(originalUrl);
            }

            // Returning false lets the click listener still fire after the touch has recorded the
            // position. The slot width is a quarter of half the window width plus 300, using
            // integer division. Example: a 1080 window gives 840, slots of 210, and a touch at
            // x=450 gives floor(2.14)=2, the third image.
            llImages.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    //记录点击位置对应的图片序号
                    int width = DeviceUtils.getWindowWidth(mContext) / 2 + 300;
                    currentPos = (int) Math.floor(event.getX() / (width / 4));
                    return false;
                }
            });

            llImages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
                    //预览不需要右上角删除
                    ConstantUtils.IF_ENABLE_DELETE = false;
                    Bundle bundle = new Bundle();
                    bundle.putStringArrayList("imageUrlList", imageUrls);
                    // An index outside the list falls back to the first image. currentPos is
                    // shared by all three image rows, so the latest touch decides.
                    bundle.putInt("currentPos", currentPos >= 0 && currentPos < imageUrls.size() ? currentPos : 0);
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            });
        }

        //有语音时显示语音布局并可点击播放
        if (StringUtils.isNotEmpty(contentWithImageAudio.getAudio())) {
            // The audio row is made visible only when an audio id exists. Otherwise it keeps its
            // layout visibility.
            rlAudio.setVisibility(View.VISIBLE);
            tvDuration.setText(StringUtils.formatAudioDuration(contentWithImageAudio.getAudioDuration()));
            rlAudio.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The playback address is built from the block's audio id at click time, then
                    // played through the shared media manager.
                    String audioUrl = String.format("https://supervisor.example/Api-Index-showAudio-audio-%s.html", contentWithImageAudio.getAudio());
                    mediaForRecord.startPlayer(audioUrl);
                    // A fresh AddRecordBottomView is created on each click, only to run the play
                    // animation on this block's icon for the audio duration.
                    AddRecordBottomView addRecordBottomView = new AddRecordBottomView(mContext);
                    addRecordBottomView.setAudioPlayAnimation(ivVoiceAnim, contentWithImageAudio.getAudioDuration(), 1);
                }
            });
        }
    }

    /**
     * 加载全部控件
     */
    private void setupWidgetView() {
        // Binds every field used by classifyRecordType and setupRecordDetail, so it must run
        // before the response arrives.
        mTagGroup = (TagGroup) findViewById(R.id.tag_group);
        tvThemeOrTime = (TextView) findViewById(R.id.tv_themeOrTime);
        tvThemeOrTimeHint = (TextView) findViewById(R.id.tv_themeOrTimeHint);
        tvReceptionist = (TextView) findViewById(R.id.tv_receptionist);
        tvTime = (TextView) findViewById(R.id.tv_dudaoTime);
        tvParticipant = (TextView) findViewById(R.id.tv_participant);
        tvRemark = (TextView) findViewById(R.id.tv_remark);
        tvSuggestTime = (TextView) findViewById(R.id.tv_suggestTime);
        tvPatrolCampus = (TextView) findViewById(R.id.tv_patrolCampus);
        tvLookUpData = (TextView) findViewById(R.id.tv_lookUpData);
        tvLessons = (TextView) findViewById(R.id.tv_lessons);
        tvInterview = (TextView) findViewById(R.id.tv_interview);
        tvQuestionnaire = (TextView) findViewById(R.id.tv_questionnaire);

        ll_content2 = (LinearLayout) findViewById(R.id.ll_content2);
        ll_content3 = (LinearLayout) findViewById(R.id.ll_content3);
        ll_themeOrTimeHint = (LinearLayout) findViewById(R.id.ll_themeOrTimeHint);
        llOnlyType1 = (LinearLayout) findViewById(R.id.ll_onlyType1);
        llRemark = (LinearLayout) findViewById(R.id.ll_remark);
        llSuggestTime = (LinearLayout) findViewById(R.id.ll_suggestTime);
        llReceptionist = (LinearLayout) findViewById(R.id.ll_receptionist);

        tvContentHint1 = (TextView) findViewById(R.id.tv_content_hint1);
        tvContentHint2 = (TextView) findViewById(R.id.tv_content_hint2);
        tvContentHint3 = (TextView) findViewById(R.id.tv_content_hint3);
        tvRecordContent1 = (TextView) findViewById(R.id.tv_recordContent1);
        tvRecordContent2 = (TextView) findViewById(R.id.tv_recordContent2);
        tvRecordContent3 = (TextView) findViewById(R.id.tv_recordContent3);
        tvAudioDuration1 = (TextView) findViewById(R.id.tv_audioDuration1);
        tvAudioDuration2 = (TextView) findViewById(R.id.tv_audioDuration2);
        tvAudioDuration3 = (TextView) findViewById(R.id.tv_audioDuration3);
        ivVoiceAnim1 = (ImageView) findViewById(R.id.iv_voiceAnim1);
        ivVoiceAnim2 = (ImageView) findViewById(R.id.iv_voiceAnim2);
        ivVoiceAnim3 = (ImageView) findViewById(R.id.iv_voiceAnim3);
        rlAudio1 = (RelativeLayout) findViewById(R.id.rl_audio1);
        rlAudio2 = (RelativeLayout) findViewById(R.id.rl_audio2);
        rlAudio3 = (RelativeLayout) findViewById(R.id.rl_audio3);
        ll_imagesList1 = (LinearLayout) findViewById(R.id.ll_imagesList1);
        ll_imagesList2 = (LinearLayout) findViewById(R.id.ll_imagesList2);
        ll_imagesList3 = (LinearLayout) findViewById(R.id.ll_imagesList3);
    }

    // 录音播放时，关闭页面按钮 停止播放录音
    @Override
    protected void onPause() {
        super.onPause();
        // Stops any playing audio when the screen leaves the foreground, so playback does not
        // continue after the page is closed.
        if (mediaForRecord != null) {
            mediaForRecord.stopPlayerFile();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key follows the same isPush rule as the title back button and returns true, so
        // the default back handling does not also run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (ConstantUtils.isPush) {
                ConstantUtils.isPush = false;
                startActivity(new Intent(mContext, LoginActivity.class));
                finish();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
