/*
 * Lets a user create or edit a school work record: tags, text fields, form checkboxes and counts,
 * plus three rich blocks (case record, experience, problems), each holding text, images and one
 * audio clip. onCreate picks edit mode (classType 2), which loads the record from the server, or
 * add mode, which restores drafts. Either way, each block passes through the shared
 * contentWithImageAudio buffer and is stored with SavedDataUtils under "record", "experience" or
 * "problem"; text fields go under "edit_text". Tapping a block opens AddContentActivity, whose
 * result codes 103 to 105 come back into setContentData, while tags come back with 102. Saving
 * runs AddRecordAsyncJob, which reads the three stored blocks back, joins them with "##$$##" and
 * posts one JSON record; on success it clears every draft key, broadcasts an update and closes.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.message.ImagePreviewPagerActivity;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.ContentWithImageAudio;
import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.model.RecordForm;
import org.ixnozo.supervisor.android.model.SavedDataForReEdit;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.RecordResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.network.UploadImage;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DateTimeUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.FaceUtils;
import org.ixnozo.supervisor.android.utils.HtmlUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.SavedDataUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddRecordBottomView;
import org.ixnozo.supervisor.android.view.ContentWithImageAudioView;
import org.ixnozo.supervisor.android.view.PictureDisplayView;
import org.ixnozo.supervisor.android.view.SaveRecordView;
import org.ixnozo.supervisor.android.view.TagGroup;
import org.ixnozo.supervisor.android.view.TitleView;
import org.ixnozo.supervisor.android.widget.PublicTimerSelectorView;

/**
 * 工作记录
 */
public class AddWorkRecordActivity extends Activity implements View.OnClickListener {
    private Context mContext;
    private ProgressDialog progressDialog;
    private InputMethodManager inputMethedManager;
    private SaveRecordView saveRecordView;
    /**
     * Anchor view for the save popup when it is opened from the unsaved-changes dialog rather than
     * from the title button; set to the title view in setupTitleView.
     */
    View popupParentView;

    private RelativeLayout rlLabelLayout;
    private TagGroup mTagGroup;
    /**
     * Text fields whose trimmed values are copied into the draft by saveTextData and into the
     * outgoing record by addRecordTask.
     */
    private EditText etReceptionist, etTime, etParticipant, etRemark;
    /**
     * Count fields for lessons, interviews and questionnaires; getEditTextValue parses them into
     * the int fields below, and setRecordForm writes them back, showing 0 as empty text.
     */
    private EditText etLessons, etInterview, etQuestionnaire;
    private CheckBox cbPatrolCampus, cbLookUpData;
    /**
     * The three rich blocks; the number passed around as type or block is 1 for viewRecordCase, 2
     * for viewExperience and 3 for viewProblem.
     */
    ContentWithImageAudioView viewRecordCase, viewExperience, viewProblem;
    private PublicTimerSelectorView timerView;

    /**
     * Scratch state reused by whichever block was loaded last; initView, setContentData and
     * setDraftData overwrite these before copying them into contentWithImageAudio.
     */
    private File recordFile;
    private List<File> imageFileList = new ArrayList<File>();
    private String content;//ContentWithImageAudioView的Content
    private ArrayList<String> urls = new ArrayList<String>();
    private ArrayList<String> imageUrls = new ArrayList<String>(); //保存原图
    /**
     * Audio length of the block loaded last; the playback listeners read this field when clicked,
     * not a per-block copy.
     */
    private int audioDuration = 0;

    /**
     * Tag handed to NetService for the add request and used in the error log line.
     */
    private final String NET_TAG = "AddRecord";

    /**
     * 设置recordId
     * classType=2，编辑
     * 其他，新增
     * 编辑时：recordId，schoolId
     * 新增时：schoolId
     */
    private int recordId = 0;
    /**
     * Filled from the server record in edit mode; addRecordTask sends tabIdList, not these fields.
     */
    private int tabId = 0;
    private int schoolId = 0;
    private String tabName = "";

    /**
     * Single shared buffer: every block loader fills it and then calls saveDataForReEdit, which
     * stores it under that block's key, so it must be refilled before each save.
     */
    ContentWithImageAudio contentWithImageAudio = new ContentWithImageAudio();
    /**
     * Per-block content taken from the server record (edit mode) or from a stored draft (add
     * mode).
     */
    ContentWithImageAudio content1 = new ContentWithImageAudio();
    ContentWithImageAudio content2 = new ContentWithImageAudio();
    ContentWithImageAudio content3 = new ContentWithImageAudio();
    /**
     * Last value read by getSavedData; the image and audio listeners call getSavedData right
     * before reading it, so it always matches the block that was clicked.
     */
    private SavedDataForReEdit savedData = null;

    private Record record;
    /**
     * Holds the checkbox and count values; filled from the server, from the draft, or from the
     * current fields in saveTextData.
     */
    RecordForm recordForm = new RecordForm();
    /**
     * Image counts per block; their sum is passed to AddContentActivity as picNum.
     */
    private int recordPicNum = 0;
    private int experiencePicNum = 0;
    private int problemPicNum = 0;

    //模块名
    private ArrayList<String> tabNameList = new ArrayList<String>();
    //模块id
    private ArrayList<String> tabIdList = new ArrayList<String>();

    //等同于int check = cb.isChecked() ? 1 : 0;
    private int patrolCampus = 0;//0:未全面巡视；1：全面巡视
    /**
     * Mirrors cbLookUpData and is kept in step by the checkbox listener and setRecordForm, because
     * saving reads this int rather than the checkbox.
     */
    private int lookUpData = 0;//0：未查阅；1：查阅
    private int lessons = 0;//听课
    private int interview = 0;//校领导谈话
    private int questionnaire = 0;//问卷调查

    /**
     * 点击图片的位置
     */
    private int currentPos = 0;

    private boolean isPlayingCase = false;
    private boolean isPlayingExperience = false;
    private boolean isPlayingProblem = false;

    /**
     * Both modes read the launching intent's extras, so the activity has to be started with a
     * bundle. Edit mode needs recordId and schoolId; add mode needs only schoolId.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_work_record_activity);
        mContext = this;
        setupTitleView();
        setupWidgetView();
        // Edit mode fills the form from the server. Add mode restores drafts and also writes an
        // empty entry under each block key it cannot restore, so all three keys exist before
        // addRecordTask reads them.
        if (getIntent().getExtras().getInt("classType") == 2) { //编辑
            recordId = getIntent().getExtras().getInt("recordId");
            schoolId = getIntent().getExtras().getInt("schoolId");

           //根据record id，请求服务器获取数据
           getRecordDetailTask();
        } else { //新增
            schoolId = getIntent().getExtras().getInt("schoolId");
            getDraftData();
        }
    }

    /**
     * Wires the title bar and the save popup. The popup's first button saves with send 0 and skips
     * validation; its second submits with send 1 and only runs when dataIsValid passes.
     */
    private void setupTitleView() {
        inputMethedManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
        final LinearLayout llRoot = (LinearLayout) findViewById(R.id.ll_root);
        saveRecordView = new SaveRecordView(this, 1);

        TitleView titleView = (TitleView) findViewById(R.id.title_view);
        popupParentView = titleView;
        titleView.setLeftBtnImage(R.mipmap.btn_back);
        titleView.setRightBtnText(getResources().getString(R.string.save));
        titleView.setMiddleText(getResources().getString(R.string.add_work_record));
        // Back from the title: in edit mode it asks whether to save; otherwise it stores the text
        // fields as a draft through saveTextData and closes.
        titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, v);
                if (getIntent().getExtras().getInt("classType") == 2) {
                    ifNeedToSaveDialog();
                } else {
                    saveTextData();
                    finish();
                }
            }
        });
        // The save button only hides the keyboard and shows the popup; the actual request starts
        // from the popup buttons.
        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, v);
                saveRecordView.showPopupWindow(v);
            }
        });
        // Save as draft on the server: runs only when DeviceUtils.ifAvailable returns true and
        // does not validate the fields.
        saveRecordView.setBtn1Listener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRecordView.backgroundAlpha(1f);
                saveRecordView.dismiss();
                if (DeviceUtils.ifAvailable(mContext)) {
                    new AddRecordAsyncJob().execute(0);
                }
            }
        });
        // Submit: requires both DeviceUtils.ifAvailable and dataIsValid before starting the job
        // with send 1.
        saveRecordView.setBtn2Listener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveRecordView.backgroundAlpha(1f);
                saveRecordView.dismiss();
                if (DeviceUtils.ifAvailable(mContext)) {
                    if (dataIsValid()) {
                        new AddRecordAsyncJob().execute(1);
                    }
                }
            }
        });
        // Tapping empty space in the root layout hides the soft keyboard.
        llRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceUtils.hideInputMethodManager(inputMethedManager, v);
            }
        });
    }

    /**
     * Looks up the form widgets and routes taps on the tag area, the time field and the three
     * blocks (and their text views) into onClick.
     */
    private void setupWidgetView() {
        rlLabelLayout = (RelativeLayout) findViewById(R.id.rl_labelLayout);
        rlLabelLayout.setOnClickListener(this);
        mTagGroup = (TagGroup) findViewById(R.id.tag_group);
        mTagGroup.setOnClickListener(this);

        timerView = new PublicTimerSelectorView(this, false);
        etTime = (EditText) findViewById(R.id.et_time);
        //让软键盘不自动弹出
        etTime.setFocusable(false);
        etTime.setOnClickListener(this);
        // A long press also opens the picker; returning false leaves the long press unconsumed.
        etTime.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                timerView.showPopupWindow(etTime);
                return false;
            }
        });
        // Only the second callback argument, the picker text, is written into the time field; the
        // first is ignored.
        timerView.setCallTimeBack(new CallBack<String, String>() {
            @Override
            public void execute(String time, String picker) {
                etTime.setText(picker);
            }
        });

        etLessons = (EditText) findViewById(R.id.et_lessons);
        etInterview = (EditText) findViewById(R.id.et_interview);
        etQuestionnaire = (EditText) findViewById(R.id.et_questionnaire);

        cbPatrolCampus = (CheckBox) findViewById(R.id.cb_patrolCampus);
        cbLookUpData = (CheckBox) findViewById(R.id.cb_lookUpData);

        // Each checkbox keeps its int mirror at 1 when checked and 0 when not, since saving and
        // draft storage read the ints.
        cbPatrolCampus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cbPatrolCampus.isChecked()) {
                    patrolCampus = 1;
                } else {
                    patrolCampus = 0;
                }
            }
        });
        cbLookUpData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cbLookUpData.isChecked()) {
                    lookUpData = 1;
                } else {
                    lookUpData = 0;
                }
            }
        });

        etReceptionist = (EditText) findViewById(R.id.et_receptionist);
        etParticipant = (EditText) findViewById(R.id.et_participant);
        etRemark = (EditText) findViewById(R.id.et_remark);

        viewRecordCase = (ContentWithImageAudioView) findViewById(R.id.view_recordCase);
        viewExperience = (ContentWithImageAudioView) findViewById(R.id.view_experience);
        viewProblem = (ContentWithImageAudioView) findViewById(R.id.view_problem);

        viewRecordCase.setOnClickListener(this);
        viewExperience.setOnClickListener(this);
        viewProblem.setOnClickListener(this);
        viewRecordCase.getTvContent().setOnClickListener(this);
        viewExperience.getTvContent().setOnClickListener(this);
        viewProblem.getTvContent().setOnClickListener(this);
    }

    /**
     * All three launches use request code 200; onActivityResult tells them apart by result code
     * only. Taps that are neither tags nor time are treated as block taps.
     */
    @Override
    public void onClick(View view) {
        if (view == rlLabelLayout || view == mTagGroup) {
            //标签跳转，选择标签
            ConstantUtils.type = 1;
            Intent intent = new Intent(this, ChooseSomeTabActivity.class);
            intent.putStringArrayListExtra("tab_ids", tabIdList);
            intent.putExtra("schoolId", schoolId);
            startActivityForResult(intent, 200);
        } else if (view == etTime) {
            DeviceUtils.hideInputMethodManager(inputMethedManager, view);
            timerView.showPopupWindow(etTime);
        } else {
            // Opens the content editor for one block; a view matching none of the three sends no
            // block extra.
            Intent intent = new Intent(mContext, AddContentActivity.class);
            if (view == viewRecordCase || view == viewRecordCase.getTvContent()) {
                intent.putExtra("block", 1);
            } else if (view == viewExperience || view == viewExperience.getTvContent()) {
                intent.putExtra("block", 2);
            } else if (view == viewProblem || view == viewProblem.getTvContent()) {
                intent.putExtra("block", 3);
            }
            // Total images across all blocks, for example 2 + 1 + 0 = 3, so the editor knows how
            // many are already used.
            intent.putExtra("picNum", recordPicNum + experiencePicNum + problemPicNum);
            startActivityForResult(intent, 200);
        }
    }

    /**
     * 获取详情
     */
    public void getRecordDetailTask() {
        // Builds the detail request address from the static token, the record id and the app
        // version.
        final String url = String.format("https://supervisor-api.example/Api-Index-supervisorRecordInfo-token-%s-recordId-%s-version-%s.html",
                ConstantUtils.token, recordId, ConstantUtils.version);
        new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_record_detail)) {
            @Override
            public void getResult(String result) {
                // On success (code above 0) it fills tags, text fields, the three blocks and the
                // form; on a code of 0 or less it either starts a re-login or shows the server
                // message.
                if (StringUtils.isNotEmpty(result)) {
                    Gson gson = new Gson();
                    RecordResponse response = gson.fromJson(result, RecordResponse.class);
                    if (response != null) {
                        if (response.getCode() <= 0) {
                            // A message containing the "user not logged in" text starts a
                            // re-login; if that succeeds, the same request is issued again, and
                            // otherwise a server error toast appears.
                            if (response.getMsg().contains("用户未登录")) {
                                ReLoginListener reLoginListener = new ReLoginListener(mContext);
                                reLoginListener.reLogin();
                                reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                    @Override
                                    public void execute(String tag, Boolean ifReLogged) {
                                        if (ifReLogged) {
                                            getRecordDetailTask();
                                        } else {
                                            Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            } else {
                                Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            record = response.getSupervisorRecordInfo();
                            tabName = record.getLabelName();
                            tabId = record.getLabelId();
                            // Server tag modules are appended to the id and name lists in the same
                            // order, so both lists stay aligned before the names are shown.
                            List<SlidingModuleItem> modules = record.getLabelInfo();
                            if (modules != null) {
                                int size = modules.size();
                                for (int i = 0; i < size; i++) {
                                    tabIdList.add(modules.get(i).getId());
                                    tabNameList.add(modules.get(i).getName());
                                }
                                if (tabNameList != null) {
                                    String[] arrays = tabNameList.toArray(new String[tabNameList.size()]);
                                    mTagGroup.setTags(arrays);
                                }
                            }

                            etReceptionist.setText(record.getReceptionist());
                            // Keeps only the part before the first space, so a date followed by a
                            // time shows just the date; text without a space is shown unchanged.
                            String createTime = DateTimeUtils.getDateToString(record.getHappenTime());
                            if (createTime.contains(" ")) {
                                String[] times = createTime.split(" ");
                                createTime = times[0];
                                etTime.setText(createTime);
                            } else {
                                etTime.setText(createTime);
                            }
                            etParticipant.setText(record.getParticipant());
                            etRemark.setText(record.getRemark());

                            // Expects the supervisor list to hold at least three entries, one per
                            // block in order; fewer entries throw IndexOutOfBoundsException here.
                            content1 = record.getSupervisor().get(0);
                            content2 = record.getSupervisor().get(1);
                            content3 = record.getSupervisor().get(2);

                            // A null entry leaves its block as laid out and writes nothing under
                            // that block's key.
                            if (content1 != null) {
                                initView(content1, viewRecordCase, 1);
                            }
                            if (content2 != null) {
                                initView(content2, viewExperience, 2);
                            }
                            if (content3 != null) {
                                initView(content3, viewProblem, 3);
                            }

                            // The server values go through recordForm so the checkboxes, int
                            // mirrors and count fields are all set by setRecordForm in one place.
                            recordForm.setPatrolCampus(record.getPatrolCampus());
                            recordForm.setLookUpData(record.getLookUpData());
                            recordForm.setLessons(record.getLessons());
                            recordForm.setInterview(record.getInterview());
                            recordForm.setQuestionnaire(record.getQuestionnaire());
                            setRecordForm(recordForm);
                        }
                    }
                }
            }
        }.execute(url);
    }

    /**
     * Fills one block from server data and stores it under its key with the draft flag false, so
     * it is not restored as a draft later. It clears the view first so reloading does not
     * duplicate images or audio.
     */
    private void initView(final ContentWithImageAudio contentInit, final ContentWithImageAudioView view, final int type) {
        view.getTvContent().setText("");
        view.getLlImagesList().setVisibility(View.GONE);
        view.getLlImagesList().removeAllViews();
        view.getRlAudio().setVisibility(View.GONE);

        List<MediaFile> images = contentInit.getImages();
        // Fresh lists are created rather than cleared, because the previous lists were handed to
        // contentWithImageAudio for another block.
        urls = new ArrayList<String>();
        imageFileList = new ArrayList<File>();
        recordFile = null;

        content = contentInit.getContent();
        // The text is normalised, then turned into expression markup before Html.fromHtml renders
        // it with the app's image getter.
        content = StringUtils.replaceSpacing(content);
        content = FaceUtils.getInstance().getExpressionText(mContext, content);
        view.getTvContent().setText(Html.fromHtml(content, HtmlUtils.getImageGetter(mContext), null));

        // For server data the audio value is a name; it is wrapped in a File only so it travels
        // like a local recording.
        if (contentInit.getAudio() != null) {
            recordFile = new File(contentInit.getAudio());
            audioDuration = contentInit.getAudioDuration();
        }

        // For each server image, the full-size address goes into urls and a File named after the
        // original id goes into imageFileList, so both lists stay index-aligned with the server
        // images.
        if (images != null && images.size() > 0) {
            for (int i = 0; i < images.size(); i++) {
                //从服务端获取,原图有路径
                String imageUrl = String.format("https://supervisor-api.example/Public/upload/%s", images.get(i).getOriginalId().trim());
                urls.add(imageUrl);
                imageFileList.add(new File(images.get(i).getOriginalId()));
                imageUrls.add(images.get(i).getOriginalId()); //保存原图
            }

            // The block's image count feeds the picNum total sent to the content editor.
            if (type == 1) {
                recordPicNum = imageFileList.size();
            } else if (type == 2) {
                experiencePicNum = imageFileList.size();
            } else {
                problemPicNum = imageFileList.size();
            }
        }

        contentWithImageAudio.setContent(contentInit.getContent());
        contentWithImageAudio.setContentHtml(contentInit.getContentHtml());
        contentWithImageAudio.setRecordFile(recordFile);
        contentWithImageAudio.setAudioDuration(audioDuration);
        contentWithImageAudio.setImageFileList(imageFileList);
        contentWithImageAudio.setImageUrls(urls);
        // serviceImageSize records how many leading images come from the server; setContentData
        // and setDraftData read it back to split server images from newly added local files.
        int serviceImageSize = images != null ? images.size() : 0;
        contentWithImageAudio.setServiceImageSize(serviceImageSize);

        // Sets the shared static flag marking that form data exists, then stores the block.
        ConstantUtils.IF_HAVE_DATA = true;
        saveDataForReEdit(type, false);

        // Server audio is played from an address built from the audio name. The animation gets the
        // stored duration.
        if (contentInit.getAudio() != null) {
            view.getRlAudio().setVisibility(View.VISIBLE);
            view.getTvAudioTime().setText(StringUtils.formatAudioDuration(contentInit.getAudioDuration()));
            view.getRlAudio().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击语音播放，未上传过的录音存储在本地，上传过的录音存储在服务器
                    String audio = contentInit.getAudio();
                    String audioUrl = String.format("https://supervisor-api.example/Api-Index-showAudio-audio-%s.html", audio);
                    new MediaSupportManagerImpl(mContext).startPlayer(audioUrl);
                    new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), contentInit.getAudioDuration(), 1);
                }
            });
        }

        // Thumbnails are loaded from the server by thumb id, one view per image in list order.
        if (images != null && images.size() > 0) {
            view.getLlImagesList().setVisibility(View.VISIBLE);
            for (int i = 0; i < images.size(); i++) {
                //从服务端获取,缩略图有路径,加载缩略图
                String url = String.format("https://supervisor-api.example/Public/upload/%s", images.get(i).getThumbId().trim());
                view.getLlImagesList().addView(PictureDisplayView.displayImage(mContext, url));//一张一张添加
            }

            // Estimates which image was touched. Example: a 1080-pixel window gives (540 + 300) /
            // 4 = 210, so a touch at x = 450 yields floor(450 / 210) = 2. Returning false lets the
            // click listener still fire.
            view.getLlImagesList().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int photoWidth = (DeviceUtils.getWindowWidth(mContext)/2 + 300) / 4;
                    currentPos = (int) Math.floor(motionEvent.getX() / photoWidth);
                    return false;
                }
            });
            // Opens the image preview with deleting switched off. It re-reads the block from
            // storage so the preview uses the stored full-size address list.
            view.getLlImagesList().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConstantUtils.IF_ENABLE_DELETE = false;
                    Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
                    Bundle bundle = new Bundle();
                    if (type == 1) {
                        getSavedData(1);
                        bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                        // The touched index falls back to 0 when it is negative or larger than the
                        // current urls size.
                        bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                    } else if (type == 2) {
                        getSavedData(2);
                        bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                        bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                    } else {
                        getSavedData(3);
                        bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                        bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                    }
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 200);
                }
            });
        }
    }

    /**
     * Result 102 replaces the tag lists with the chooser's picks. Result 109 re-applies the
     * current recordForm field; the returned intent is only checked to be non-empty. Any other
     * result with extras, 102 included, sets the data flag, and 103, 104 and 105 load blocks 1, 2
     * and 3.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 102) {
            if (data != null && data.getExtras() != null) {
                // Both lists come from the chooser as a pair; only the names are checked for null
                // before being shown.
                tabIdList = data.getStringArrayListExtra("tab_ids");
                tabNameList = data.getStringArrayListExtra("tab_names");
                if (tabNameList != null) {
                    String[] arrays = tabNameList.toArray(new String[tabNameList.size()]);
                    mTagGroup.setTags(arrays);
                }
            }
        }

        if (resultCode == 109) {
            if (data != null && data.getExtras() != null) {
                setRecordForm(recordForm);
            }
        } else if (data != null && data.getExtras() != null) {
            ConstantUtils.IF_HAVE_DATA = true;
            if (resultCode == 103) {
                setContentData(data, viewRecordCase, 1);
            } else if (resultCode == 104) {
                setContentData(data, viewExperience, 2);
            } else if (resultCode == 105) {
                setContentData(data, viewProblem, 3);
            }
        }
    }

    /**
     * Loads one block from the content editor's result, redraws it and stores it under its key.
     * The draft flag is true in add mode and false in edit mode.
     */
    private void setContentData(Intent data, final ContentWithImageAudioView view, final int type) {
        view.getTvContent().setText("");
        view.getLlImagesList().setVisibility(View.GONE);
        view.getLlImagesList().removeAllViews();
        view.getRlAudio().setVisibility(View.GONE);

        // The raw content and content_html extras go into storage; only the display copy is
        // converted to expression markup.
        content = data.getExtras().getString("content");
        content = FaceUtils.getInstance().getExpressionText(mContext, content);
        view.getTvContent().setText(Html.fromHtml(content, HtmlUtils.getImageGetter(mContext), null));

        recordFile = (File) data.getSerializableExtra("audio");
        audioDuration = data.getIntExtra("audioTime", 0);
        // The editor returns the whole image list for the block, server placeholders first and new
        // local files after; imageFileList must not be null, because its size is read right below.
        imageFileList = (List<File>) data.getSerializableExtra("imageFiles");
        urls = data.getStringArrayListExtra("urls");

        if (type == 1) {
            recordPicNum = imageFileList.size();
        } else if (type == 2) {
            experiencePicNum = imageFileList.size();
        } else {
            problemPicNum = imageFileList.size();
        }

        contentWithImageAudio.setContent(data.getExtras().getString("content"));
        contentWithImageAudio.setContentHtml(data.getExtras().getString("content_html"));
        contentWithImageAudio.setRecordFile(recordFile);
        contentWithImageAudio.setAudioDuration(audioDuration);
        contentWithImageAudio.setImageFileList(imageFileList);
        contentWithImageAudio.setImageUrls(urls);

        if (recordFile != null) {
            view.getRlAudio().setVisibility(View.VISIBLE);
            view.getTvAudioTime().setText(StringUtils.formatAudioDuration(audioDuration));
            // At click time, playback re-reads the block's stored audio file, so it plays whatever
            // was last saved for this block.
            view.getRlAudio().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (type == 1) {
                        getSavedData(1);
                        recordFile = savedData.getContentWithImageAudio().getRecordFile();
                        if (recordFile != null) {
                            new MediaSupportManagerImpl(mContext).startPlayer(recordFile.getPath());
                            new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), audioDuration, 1);
                        }
                    } else if (type == 2) {
                        getSavedData(2);
                        recordFile = savedData.getContentWithImageAudio().getRecordFile();
                        if (recordFile != null) {
                            new MediaSupportManagerImpl(mContext).startPlayer(recordFile.getPath());
                            new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), audioDuration, 1);
                        }
                    } else {
                        getSavedData(3);
                        recordFile = savedData.getContentWithImageAudio().getRecordFile();
                        if (recordFile != null) {
                            new MediaSupportManagerImpl(mContext).startPlayer(recordFile.getPath());
                            new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), audioDuration, 1);
                        }
                    }
                }
            });
        }

        if (imageFileList != null && imageFileList.size() > 0) {
            view.getLlImagesList().setVisibility(View.VISIBLE);

            // The saved entry is read before this method overwrites it at the end, so the server
            // image count stored by initView carries over to the new entry.
            getSavedData(type);
            int serviceSize = savedData.getContentWithImageAudio().getServiceImageSize();
            contentWithImageAudio.setServiceImageSize(serviceSize);
            // Leading server images are shown from urls and the rest from local files. Example:
            // serviceSize 2 and 5 files show urls 0 and 1 as network images, then files 2, 3 and 4
            // as local items. urls must hold at least serviceSize entries.
            for (int i = 0; i < serviceSize; i++) {//编辑界面会有网络图片
                view.getLlImagesList().addView(PictureDisplayView.displayImage(mContext, urls.get(i)));
            }

            for (int i = 0; i < imageFileList.size() - serviceSize; i++) {//新添加的图片
                view.getLlImagesList().addView(PictureDisplayView.createImageItem(mContext, imageFileList.get(serviceSize+i)));
            }

            // Same touch-to-index estimate and preview launch as in initView, applied to this
            // block's redrawn image list.
            view.getLlImagesList().setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    int photoWidth = (DeviceUtils.getWindowWidth(mContext)/2 + 300) / 4;
                    currentPos = (int) Math.floor(motionEvent.getX() / photoWidth);
                    return false;
                }
            });
            view.getLlImagesList().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConstantUtils.IF_ENABLE_DELETE = false;
                    Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
                    Bundle bundle = new Bundle();
                    if (type == 1) {
                        getSavedData(1);
                        bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                        bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                    } else if (type == 2) {
                        getSavedData(2);
                        bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                        bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                    } else {
                        getSavedData(3);
                        bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                        bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                    }
                    intent.putExtras(bundle);
                    startActivityForResult(intent, 200);
                }
            });
        }
        // Must run last, after contentWithImageAudio has been filled and its serviceImageSize set.
        saveDataForReEdit(type, getIntent().getExtras().getInt("classType") != 2);
    }

    /**
     * Restores add-mode drafts. Text fields and tags come from "edit_text", and each block from
     * its own key when that entry's flag is true; otherwise the block key is reset to empty with
     * the flag false.
     */
    private void getDraftData() {
        SavedDataForReEdit saveText = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "edit_text");
        if (saveText != null && saveText.isIfNeedToSave()) {
            tabIdList = saveText.getTabIdList();
            tabNameList = saveText.getTabNameList();
            if (tabNameList != null) {
                String[] arrays = tabNameList.toArray(new String[tabNameList.size()]);
                mTagGroup.setTags(arrays);
            }
            String receptionist = saveText.getReceptionist();
            etReceptionist.setText(receptionist);
            // Places the cursor after the restored text; this requires the stored receptionist
            // value to be non-null.
            etReceptionist.setSelection(receptionist.length());
            etTime.setText(saveText.getTime());
            etParticipant.setText(saveText.getParticipant());
            etRemark.setText(saveText.getRemark());
            recordForm = saveText.getRecordForm();
            if (recordForm != null) {
                // A form with every value at 0 only logs and leaves the widgets at their defaults;
                // any non-zero value applies the whole form.
                if (recordForm.getPatrolCampus() == 0 && recordForm.getLookUpData() == 0 &&
                    recordForm.getLessons() == 0 && recordForm.getInterview() == 0 &&
                    recordForm.getQuestionnaire() == 0) {
                    Log.d("tag", "督导形式");
                } else {
                    setRecordForm(recordForm);
                }
            }
        }

        SavedDataForReEdit saveRecord = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "record");
        if (saveRecord != null && saveRecord.isIfNeedToSave()) {
            content1 = saveRecord.getContentWithImageAudio();
            setDraftData(content1, viewRecordCase, 1);
        } else {
            initSavedData(1);
        }

        SavedDataForReEdit saveExperience = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "experience");
        if (saveExperience != null && saveExperience.isIfNeedToSave()) {
            content2 = saveExperience.getContentWithImageAudio();
            setDraftData(content2, viewExperience, 2);
        } else {
            initSavedData(2);
        }

        SavedDataForReEdit saveProblem = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "problem");
        if (saveProblem != null && saveProblem.isIfNeedToSave()) {
            content3 = saveProblem.getContentWithImageAudio();
            setDraftData(content3, viewProblem, 3);
        } else {
            initSavedData(3);
        }
    }

    /**
     * Clears the shared buffer and stores it as a block with the flag false, so a block without a
     * draft starts empty. serviceImageSize is not reset here.
     */
    private void initSavedData(int type) {
        contentWithImageAudio.setContent("");
        contentWithImageAudio.setContentHtml("");
        contentWithImageAudio.setRecordFile(null);
        contentWithImageAudio.setAudioDuration(0);
        contentWithImageAudio.setImageFileList(null);
        contentWithImageAudio.setImageUrls(null);
        saveDataForReEdit(type, false);
    }

    /**
     * Redraws one block from a stored draft and stores it again with the flag true, so it stays a
     * draft. When content is null, the shared buffer is stored as it stands.
     */
    private void setDraftData(ContentWithImageAudio content, final ContentWithImageAudioView view, final int type) {
        if (content != null) {
            view.getTvContent().setText("");
            view.getLlImagesList().setVisibility(View.GONE);
            view.getLlImagesList().removeAllViews();
            view.getRlAudio().setVisibility(View.GONE);

            this.content = FaceUtils.getInstance().getExpressionText(mContext, content.getContent());
            view.getTvContent().setText(Html.fromHtml(this.content, HtmlUtils.getImageGetter(mContext), null));
            recordFile = content.getRecordFile();
            audioDuration = content.getAudioDuration();
            imageFileList = content.getImageFileList();
            urls = content.getImageUrls();

            contentWithImageAudio.setContent(content.getContent());
            contentWithImageAudio.setContentHtml(content.getContentHtml());
            contentWithImageAudio.setRecordFile(recordFile);
            contentWithImageAudio.setAudioDuration(audioDuration);
            contentWithImageAudio.setImageFileList(imageFileList);
            contentWithImageAudio.setImageUrls(urls);

            if (recordFile != null) {
                view.getRlAudio().setVisibility(View.VISIBLE);
                view.getTvAudioTime().setText(StringUtils.formatAudioDuration(audioDuration));
                view.getRlAudio().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (type == 1) {
                            getSavedData(1);
                            recordFile = savedData.getContentWithImageAudio().getRecordFile();
                            if (recordFile != null) {
                                new MediaSupportManagerImpl(mContext).startPlayer(recordFile.getPath());
                                new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), audioDuration, 1);
                            }
                        } else if (type == 2) {
                            getSavedData(2);
                            recordFile = savedData.getContentWithImageAudio().getRecordFile();
                            if (recordFile != null) {
                                new MediaSupportManagerImpl(mContext).startPlayer(recordFile.getPath());
                                new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), audioDuration, 1);
                            }
                        } else {
                            getSavedData(3);
                            recordFile = savedData.getContentWithImageAudio().getRecordFile();
                            if (recordFile != null) {
                                new MediaSupportManagerImpl(mContext).startPlayer(recordFile.getPath());
                                new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), audioDuration, 1);
                            }
                        }
                    }
                });
            }

            if (imageFileList != null && imageFileList.size() > 0) {
                view.getLlImagesList().setVisibility(View.VISIBLE);

                // As in setContentData, the server image count is read from the block's previous
                // stored entry before this method overwrites it.
                getSavedData(type);
                int serviceSize = savedData.getContentWithImageAudio().getServiceImageSize();
                contentWithImageAudio.setServiceImageSize(serviceSize);
                for (int i = 0; i < serviceSize; i++) {//编辑界面会有网络图片
                    view.getLlImagesList().addView(PictureDisplayView.displayImage(mContext, urls.get(i)));
                }

                for (int i = 0; i < imageFileList.size() - serviceSize; i++) { //新添加的图片
                    view.getLlImagesList().addView(PictureDisplayView.createImageItem(mContext, imageFileList.get(serviceSize+i)));
                }

                view.getLlImagesList().setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        int photoWidth = (DeviceUtils.getWindowWidth(mContext)/2 + 300) / 4;
                        currentPos = (int) Math.floor(motionEvent.getX() / photoWidth);
                        return false;
                    }
                });
                view.getLlImagesList().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ConstantUtils.IF_ENABLE_DELETE = false;
                        Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
                        Bundle bundle = new Bundle();

                        if (type == 1) {
                            getSavedData(1);
                            bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                            bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                        } else if (type == 2) {
                            getSavedData(2);
                            bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                            bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                        } else {
                            getSavedData(3);
                            bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
                            bundle.putInt("currentPos", currentPos<0 || currentPos>urls.size()?0:currentPos);
                        }
                        intent.putExtras(bundle);
                        startActivityForResult(intent, 200);
                    }
                });
                // Draft image counts are recorded only when the block has images; otherwise the
                // previous counts stay.
                if (type == 1) {
                    recordPicNum = imageFileList.size();
                } else if (type == 2) {
                    experiencePicNum = imageFileList.size();
                } else {
                    problemPicNum = imageFileList.size();
                }
            }
        }
        saveDataForReEdit(type, true);
    }

    /**
     * Stores the non-block fields as a draft with the flag true. getEditTextValue runs first so
     * the counts reflect the current text, and the checkbox ints are copied as they stand.
     */
    private void saveTextData() {
        SavedDataForReEdit saveText = new SavedDataForReEdit();
        saveText.setIfNeedToSave(true);
        saveText.setTabIdList(tabIdList);
        saveText.setTabNameList(tabNameList);
        saveText.setReceptionist(etReceptionist.getText().toString().trim());
        saveText.setTime(etTime.getText().toString().trim());
        saveText.setParticipant(etParticipant.getText().toString().trim());
        saveText.setRemark(etRemark.getText().toString().trim());
        getEditTextValue();
        recordForm.setPatrolCampus(patrolCampus);
        recordForm.setLookUpData(lookUpData);
        recordForm.setLessons(lessons);
        recordForm.setInterview(interview);
        recordForm.setQuestionnaire(questionnaire);
        saveText.setRecordForm(recordForm);
        SavedDataUtils.saveObject(mContext, "edit_text", saveText);
    }

    /**
     * Wraps the shared buffer with the given flag and stores it under the block's key; a type
     * outside 1 to 3 stores nothing.
     */
    private void saveDataForReEdit(int type, boolean ifNeedToSave) {
        SavedDataForReEdit reEditData = new SavedDataForReEdit();
        reEditData.setIfNeedToSave(ifNeedToSave);
        reEditData.setContentWithImageAudio(contentWithImageAudio);
        if (type == 1) {
            SavedDataUtils.saveObject(mContext, "record", reEditData);
        } else if (type == 2) {
            SavedDataUtils.saveObject(mContext, "experience", reEditData);
        } else if (type == 3) {
            SavedDataUtils.saveObject(mContext, "problem", reEditData);
        }
    }

    /**
     * Loads a block's stored entry into savedData; any type other than 1 or 2 reads the problem
     * block.
     */
    private void getSavedData(int type) {
        if (type == 1) {
            savedData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "record");
        } else if (type == 2) {
            savedData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "experience");
        } else {
            savedData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "problem");
        }
    }

    /**
     * Overwrites all four keys with entries whose flag is false, so the next getDraftData restores
     * nothing and resets each block.
     */
    private void dataNotSave() {
        SavedDataForReEdit saveText = new SavedDataForReEdit();
        saveText.setIfNeedToSave(false);
        SavedDataUtils.saveObject(mContext, "edit_text", saveText);
        SavedDataUtils.saveObject(mContext, "record", saveText);
        SavedDataUtils.saveObject(mContext, "experience", saveText);
        SavedDataUtils.saveObject(mContext, "problem", saveText);
    }

    /**
     * Edit-mode back prompt: "save" reopens the save popup under the title, and "cancel" closes
     * the screen without writing drafts.
     */
    private void ifNeedToSaveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage("尚未保存记录，需要保存吗？");
        builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                saveRecordView.showPopupWindow(popupParentView);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                finish();//取消保存的时候也执行finish方法
            }
        });
        builder.create().show();
    }

    /**
     * Shows a blocking progress dialog, then calls addRecordTask off the main thread with 0 (save)
     * or 1 (submit).
     */
    private class AddRecordAsyncJob extends AsyncTask<Integer, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created only while the field is null and is reused afterwards; it is
            // indeterminate and cannot be cancelled.
            if (progressDialog == null) {
                progressDialog = ProgressDialog.show(mContext, getResources().getString(R.string.is_saving), getResources().getString(R.string.wait), true, false);
            }
        }

        @Override
        protected String doInBackground(Integer... params) {
            addRecordTask(params[0]);
            return null;
        }

        /**
         * Runs once addRecordTask returns; the response callback also dismisses the same dialog.
         */
        @Override
        protected void onPostExecute(String result) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        }
    }

    /**
     * Builds and posts the record from stored blocks, not from the views, so every block key must
     * hold an entry before this runs. send 0 saves and send 1 submits.
     */
    private void addRecordTask(final int send) {
        SavedDataForReEdit savedData1 = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "record");
        SavedDataForReEdit savedData2 = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "experience");
        SavedDataForReEdit savedData3 = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "problem");
        ContentWithImageAudio content1 = savedData1.getContentWithImageAudio();
        ContentWithImageAudio content2 = savedData2.getContentWithImageAudio();
        ContentWithImageAudio content3 = savedData3.getContentWithImageAudio();

        // Joins the three block texts with "##$$##" and turns any "null" into a space. Example:
        // "a", null, "c" become "a##$$##null##$$##c", then "a##$$## ##$$##c".
        String content = content1.getContent() + "##$$##" + content2.getContent() + "##$$##" + content3.getContent();
        content = content.replace("null", " ");
        //添加htmlcontent给后台
        String htmlContent = content1.getContentHtml() + "##$$##" + content2.getContentHtml() + "##$$##" + content3.getContentHtml();
        htmlContent = htmlContent.replace("null", " ");

        // Image lists are joined per block, then brackets and spaces are stripped. Example:
        // [x.jpg, y.jpg], [] and [z.jpg] become "x.jpg,y.jpg##$$####$$##z.jpg".
        ArrayList<String> fileList1 = UploadImage.getImageUrls(content1.getImageFileList());
        ArrayList<String> fileList2 = UploadImage.getImageUrls(content2.getImageFileList());
        ArrayList<String> fileList3 = UploadImage.getImageUrls(content3.getImageFileList());
        String images = fileList1.toString() + "##$$##" + fileList2.toString() + "##$$##" + fileList3.toString();
        images = images.replace("[", "").replace("]", "").replace(" ", "").trim();
        // Audio references and durations use the same separator. Example durations 12, 0 and 5
        // become "12##$$##0##$$##5".
        String audio = UploadImage.getAudioUrls(content1.getRecordFile()) + "##$$##"
                + UploadImage.getAudioUrls(content2.getRecordFile()) + "##$$##"
                + UploadImage.getAudioUrls(content3.getRecordFile());
        String duration = content1.getAudioDuration() + "##$$##"
                + content2.getAudioDuration() + "##$$##"
                + content3.getAudioDuration();

        Record supervisorLog = new Record();
        // A new record carries no id; an edit sends the id it was opened with.
        if (recordId != 0) {
            supervisorLog.setId(recordId);
        }
        supervisorLog.setToken(ConstantUtils.token);
        supervisorLog.setSchoolId(schoolId);
        supervisorLog.setWorkType(ConstantUtils.RECORD);
        supervisorLog.setTabIdList(tabIdList);
        supervisorLog.setPatrolCampus(patrolCampus);
        supervisorLog.setLookUpData(lookUpData);
        // Counts are re-parsed from their fields first, so typed values are sent even when no
        // draft was saved.
        getEditTextValue();
        supervisorLog.setLessons(lessons);
        supervisorLog.setInterview(interview);
        supervisorLog.setQuestionnaire(questionnaire);
        supervisorLog.setReceptionist(etReceptionist.getText().toString().trim());
        // An empty time sends 0; otherwise the day text is converted through DateTimeUtils.
        if (StringUtils.isEmpty(etTime.getText().toString().trim())) {
            supervisorLog.setHappenTime(0L);
        } else {
            supervisorLog.setHappenTime(DateTimeUtils.getDayStringToDate(etTime.getText().toString().trim()));
        }
        supervisorLog.setParticipant(etParticipant.getText().toString().trim());
        supervisorLog.setRemark(etRemark.getText().toString().trim());
        supervisorLog.setContent(content);
        supervisorLog.setContentHtml(htmlContent);
        supervisorLog.setImage(images);
        supervisorLog.setAudio(audio);
        supervisorLog.setAudioDuration(duration);
        supervisorLog.setSend(send);
        supervisorLog.setVersion(ConstantUtils.version);

        Map<String, String> addRecordParam = new HashMap<String, String>();
        // The whole record is sent as a JSON string under the single form field "key".
        addRecordParam.put("key", JSONUtils.getStringFromObject(supervisorLog));
        AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {
            @Override
            public void onError() {
                Log.e(NET_TAG, "onError");
            }
        };
        // The error listener only logs; the response listener handles the success and failure
        // codes.
        new NetService(NET_TAG, errorListener).addRecord(new Response.Listener<BaseResponse>() {
                                                             @Override
                                                             public void onResponse(BaseResponse response) {
                                                                 progressDialog.dismiss();
                                                                 // Only code 1 counts as success. Drafts are cleared,
                                                                 // a toast says saved or submitted, the update
                                                                 // broadcast goes out, and the screen closes.
                                                                 if (response != null && response.getCode() == 1) {
                                                                     dataNotSave();
                                                                     if (send == 0) {
                                                                         Toast.makeText(mContext, "保存成功！", Toast.LENGTH_SHORT).show();
                                                                     }
                                                                     if (send == 1) {
                                                                         Toast.makeText(mContext, "提交成功！", Toast.LENGTH_SHORT).show();
                                                                     }
                                                                     Intent intent = new Intent("action.receiver.record.updated");
                                                                     sendBroadcast(intent);
                                                                     finish();
                                                                 } else {
                                                                     // The same "user not logged in" check as the detail
                                                                     // request; after a successful re-login the whole job
                                                                     // reruns with the same send value.
                                                                     if (response.getMsg().contains("用户未登录")) {
                                                                         ReLoginListener reLoginListener = new ReLoginListener(mContext);
                                                                         reLoginListener.reLogin();
                                                                         reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
                                                                             @Override
                                                                             public void execute(String tag, Boolean ifReLogged) {
                                                                                 if (ifReLogged) {
                                                                                     new AddRecordAsyncJob().execute(send);
                                                                                 } else {
                                                                                     Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
                                                                                 }
                                                                             }
                                                                         });
                                                                     } else {
                                                                         Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
                                                                     }
                                                                 }
                                                             }
                                                         }, addRecordParam
        );
    }

    /**
     * 提交时：数据校验
     * 查看是否已填写全部数据
     * @return
     */
    private boolean dataIsValid() {
        // Checks run in order and the first failure shows its toast and returns false. The tag
        // check only fires on an existing empty list.
        if (tabIdList != null && tabIdList.size() == 0) {
            Toast.makeText(mContext, "请选择标签", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (StringUtils.isEmpty(etReceptionist.getText().toString())) {
            Toast.makeText(mContext, "请输入接待人员", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (StringUtils.isEmpty(etTime.getText().toString())) {
            Toast.makeText(mContext, "请输入督导时间", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (StringUtils.isEmpty(etParticipant.getText().toString())) {
            Toast.makeText(mContext, "请输入参与督学", Toast.LENGTH_SHORT).show();
            return false;
        }

        // Blocks count as filled by their displayed text, so a block with only images or audio
        // fails this check.
        if (StringUtils.isEmpty(viewRecordCase.getTvContent().getText().toString())) {
            Toast.makeText(mContext, "请输入督导情况记录", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (StringUtils.isEmpty(viewExperience.getTvContent().getText().toString())) {
            Toast.makeText(mContext, "请输入典型经验与做法", Toast.LENGTH_SHORT).show();
            return false;
        }

        if (StringUtils.isEmpty(viewProblem.getTvContent().getText().toString())) {
            Toast.makeText(mContext, "请输入存在问题与建议", Toast.LENGTH_SHORT).show();
            return false;
        }

        // The time is compared in seconds, since the right side divides milliseconds by 1000; a
        // future date blocks submission.
        if (DateTimeUtils.getStringToDate(etTime.getText().toString().trim()) > System.currentTimeMillis()/1000) {
            Toast.makeText(mContext, "督导时间错误，不能晚于当前提交时间", Toast.LENGTH_SHORT).show();
            return false;
        }

        return true;
    }

    /**
     * 根据RecordForm设置督导形式
     */
    private void setRecordForm(RecordForm recordForm) {
        // Checkbox values of exactly 1 or 0 set the checkbox and its int mirror; any other value
        // leaves both unchanged. Counts of 0 become empty text, which getEditTextValue reads back
        // as 0.
        if (recordForm != null) {
            if (recordForm.getPatrolCampus() == 1) {
                cbPatrolCampus.setChecked(true);
                patrolCampus = 1;//默认是0
            } else if (recordForm.getPatrolCampus() == 0) {
                cbPatrolCampus.setChecked(false);
                patrolCampus = 0;
            }

            if (recordForm.getLookUpData() == 1) {
                cbLookUpData.setChecked(true);
                lookUpData = 1;//默认是0
            } else if (recordForm.getLookUpData() == 0) {
                cbLookUpData.setChecked(false);
                lookUpData = 0;
            }

            etLessons.setText(recordForm.getLessons() == 0 ? "" : recordForm.getLessons() + "");
            etInterview.setText(recordForm.getInterview() == 0 ? "" : recordForm.getInterview() + "");
            etQuestionnaire.setText(recordForm.getQuestionnaire() == 0 ? "" : recordForm.getQuestionnaire() + "");
        }
    }

    /**
     * Parses each trimmed count field into its int field, with empty text giving 0. Text that
     * Integer.parseInt cannot read throws NumberFormatException, which is not caught here.
     */
    private void getEditTextValue() {
        String getLessons = etLessons.getText().toString().trim();
        if (StringUtils.isNotEmpty(getLessons)) {
            lessons = Integer.parseInt(getLessons);
        } else {
            lessons = 0;
        }
        String getInterview = etInterview.getText().toString().trim();
        if (StringUtils.isNotEmpty(getInterview)) {
            interview = Integer.parseInt(getInterview);
        } else {
            interview = 0;
        }
        String getQuestionnaire = etQuestionnaire.getText().toString().trim();
        if (StringUtils.isNotEmpty(getQuestionnaire)) {
            questionnaire = Integer.parseInt(getQuestionnaire);
        } else {
            questionnaire = 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In classType 1 the hardware back key stores the text draft and finishes, then still
        // passes the key on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK
            && getIntent().getExtras().getInt("classType") == 1) {
            saveTextData();
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        // Dismisses the progress dialog so it does not outlive the activity's window.
        super.onDestroy();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

}
