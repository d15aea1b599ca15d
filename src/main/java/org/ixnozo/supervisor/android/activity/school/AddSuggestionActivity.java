/*
 * Runs the screen for writing or re-editing a supervision suggestion: tags, a date, a receptionist
 * name, rich text, up to 12 images and one voice clip. Depending on the classType extra, the form
 * is either rebuilt from a detail request for an existing record or filled from a locally cached
 * draft. The rich text lives in a WebView editor page. Saving, submitting and leaving all work the
 * same way: they set the type field and call the page's editor_save(), and the page calls back
 * through the "control" bridge with the text and HTML. That callback then sends the record through
 * NetService, or caches a draft and closes. The image lists, urls, layout children and
 * asyncImageSize are kept index-aligned, with server images first and local files after them.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.AlbumMediaBaseActivity;
import org.ixnozo.supervisor.android.activity.message.ImagePreviewPagerActivity;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.media.MediaSupportManager;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.ContentWithImageAudio;
import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.model.SavedDataForReEdit;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.RecordResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.network.UploadImage;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.Closure;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DateTimeUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.SavedDataUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddFaceBottomView;
import org.ixnozo.supervisor.android.view.AddPicBottomView;
import org.ixnozo.supervisor.android.view.AddRecordBottomView;
import org.ixnozo.supervisor.android.view.PictureDisplayView;
import org.ixnozo.supervisor.android.view.SaveRecordView;
import org.ixnozo.supervisor.android.view.SetBottomView;
import org.ixnozo.supervisor.android.view.TagGroup;
import org.ixnozo.supervisor.android.view.TitleView;
import org.ixnozo.supervisor.android.widget.PublicTimerSelectorView;

/**
 * 	添加督导建议
 * 
 */
public class AddSuggestionActivity extends AlbumMediaBaseActivity implements OnClickListener {

	private final String NET_TAG = "AddSuggestion";
	private Context mContext;
	private WebView webview;
	private InputMethodManager inputMethedManager;
	private RelativeLayout rlLabelLayout;
	private TagGroup mTagGroup;
	private View spiltLine;
	private EditText etTime, etReceptionist;
	private Button showKeyboard, showFace, showPic, showRecord;// 键盘、表情、图片、录音
	private AddFaceBottomView addFaceBottomView;
	private AddPicBottomView addPicBottomView;
	private AddRecordBottomView addRecordBottomView;
	private SetBottomView setBottomView;
	private PublicTimerSelectorView timerView;
	private ProgressDialog progressDialog,h5ProgressDialog;
	private String savedContent ="";
	/**
	 * Anchor view for the save/submit popup when it is opened from the exit dialog rather than
	 * from the title bar's right button.
	 */
	View popupParentView;
	/*** 图片处理相关 **/
	private LinearLayout layout_imagesList;// 图片布局
	/**
	 * Server-side image ids of images that came with an existing record and are still kept;
	 * addRecordTask puts these before the entries for local files.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();// 输出到后台图片URL
	/**
	 * How many of the leading entries in urls, imageFileList and the image layout are server
	 * images; onActivityResult compares deleted indexes against it to tell server images from
	 * local ones.
	 */
	private int asyncImageSize = 0;// 服务器返回的图片数量
	private MediaSupportManagerImpl mediaForRecord;
	private RelativeLayout layout_showRecord;// 播放录音布局
	private ImageView ivVoiceAnim;
	private TextView tvAudioDuration;
	/**
	 * Server audio id of an existing record; cleared when a new clip is recorded or the clip is
	 * deleted, and replaced by the upload result in addRecordTask when recordFile is set.
	 */
	private String audioUrl = "";
	/**
	 * Clip length in whole seconds; callers multiply by 1000 when the record panel needs
	 * milliseconds.
	 */
	private int audioDuration = 0;// 音频时长
	private int recordId = 0, tabId = 0, schoolId = 0;
	private ArrayList<String> urls = new ArrayList<String>();// 传到预览图片的路径
	private String tabName = "", contentHtml = "";
	/**
	 * Existing record loaded by getRecordDetailTask; initView reads it only after that request
	 * succeeds.
	 */
	private Record record;
	/** 
	 * classType = 1 : 提交督导记录主页中添加督导建议的  // 不带原督导记录信息添加带标签，内容，图片等 
	 * classType = 2 : 校级队长下从督导历史中点击尚未提交的记录进入编辑信息的 //需要取出原督导记录信息
	 */
	private int classType = 1,picNum = 0;   
	/** 已添加的图片文件列表 **/
	private List<File> imageFileList = new ArrayList<File>();
	/** 本地已添加的图片文件列表 **/
	private List<File> localImageFileList = new ArrayList<File>();
	private SaveRecordView saveRecordView;
	/**
	 * Chosen tag names, kept parallel to tabIdList so the tag view and the request stay in step.
	 */
	private ArrayList<String> tabNameList = new ArrayList<String>();  
	private ArrayList<String> tabIdList = new ArrayList<String>();
	private boolean ifShowProgressDialog = true;
	/**
	 * Read by JsInteration.returnResult after the editor page answers editor_save(), so it must be
	 * set before each editor_save() call.
	 */
	private int type = 0;  // 0:保存  1:提交  2:退出时缓存
	private String content ="";
	private File recordFile;//录音文件
	private boolean isPlaying = false;
	
	/**
	 * Every view must exist before SetBottomView is built, because it takes the panels and buttons
	 * as arguments. setupWidgetView must run before setupFaceActionView, which hands the face
	 * panel the etReceptionist field. The launching Intent must carry extras, since getExtras() is
	 * dereferenced directly.
	 */
	@Override
	protected void doOnCreate() {
		setContentView(R.layout.add_suggestion_activity);
		mContext = this;
		mediaForRecord = new MediaSupportManagerImpl(mContext);
		classType = getIntent().getExtras().getInt("classType");
		picNum = 0;
		setupTitleView();
		setupWidgetView();
		setupKeyboardView();
		setupFaceActionView();
		setupPicActionView();
		setupRecordActionView();
		setBottomView = new SetBottomView(
				mContext, 
				addFaceBottomView, 
				addPicBottomView, 
				addRecordBottomView, 
				showKeyboard, 
				showFace, 
				showPic, 
				showRecord, 
				spiltLine);
		mediaForRecord = new MediaSupportManagerImpl(mContext);
		// An edit (classType 2) fetches the record and builds the form in initView; any other
		// value restores the cached draft. Both paths end in setupWebView, so the editor page is
		// loaded only once contentHtml is known.
		if(classType == 2){
			// 校级队长下从督导历史中点击尚未提交的记录进入编辑信息的 //需要取出原督导记录信息
			recordId = getIntent().getExtras().getInt("recordId");
			schoolId = getIntent().getExtras().getInt("schoolId");
			getRecordDetailTask();
		}else{
			schoolId = getIntent().getExtras().getInt("schoolId");
			// 提交督导记录主页中添加督导建议的  // 不带原督导记录信息添加带标签，内容，图片等 
			getUnSavedData();
		}
	}
	
	/**
	 * Wires the title bar and the save popup. Every action that leaves or stores the form first
	 * asks the web editor for its content, because the text and HTML are only known after
	 * returnResult runs.
	 */
	private void setupTitleView(){
		inputMethedManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		RelativeLayout rlChatRoot = (RelativeLayout)findViewById(R.id.rl_root);
		saveRecordView = new SaveRecordView(AddSuggestionActivity.this, 1);
		TitleView view = (TitleView) findViewById(R.id.title_view);
		popupParentView = view;
		view.setLeftBtnImage(R.mipmap.btn_back);
		view.setRightBtnText(getResources().getString(R.string.save));
		view.setMiddleText(getResources().getString(R.string.add_suggest));
		view.setLeftLayoutOnClicker(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				// Editing an existing record asks before leaving; a new suggestion is cached
				// silently through the type 2 path in returnResult.
				if(classType == 2){
					ifNeedToSaveDialog();
				}else{
					type = 2;
					webview.loadUrl("javascript:editor_save()");
				}
			}
		});
		view.setRightLayoutOnClicker(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, view);
				saveRecordView.showPopupWindow(view);
			}
		});
		//保存
		saveRecordView.setBtn1Listener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRecordView.backgroundAlpha(1f);
				saveRecordView.dismiss();
				type = 0;
				webview.loadUrl("javascript:editor_save()");
			}
		});
		//提交
		saveRecordView.setBtn2Listener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRecordView.backgroundAlpha(1f);
				saveRecordView.dismiss();
				type = 1;
				webview.loadUrl("javascript:editor_save()");
			}
		});
		// Tapping empty space collapses the bottom panels and the keyboard.
		rlChatRoot.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setBottomView.setVisibilityOrBG(4);
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
			}
		});
	}
	
	private void setupWidgetView(){
		rlLabelLayout = (RelativeLayout) findViewById(R.id.rl_labelLayout);
		rlLabelLayout.setOnClickListener(this);
		mTagGroup = (TagGroup) findViewById(R.id.tag_group);  //选中的标签
		mTagGroup.setOnClickListener(this);
		spiltLine = findViewById(R.id.view_spiltLine);
		timerView = new PublicTimerSelectorView(this, false);
		etTime = (EditText) findViewById(R.id.et_time);
		// Not focusable, so the date can only be changed through the time picker popup, both on
		// tap and on long press.
		etTime.setFocusable(false);
		etTime.setOnClickListener(this);
		etTime.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View arg0) {
				timerView.showPopupWindow(etTime);
				return false;
			}
		});
		timerView.setCallTimeBack(new CallBack<String, String>() {
			@Override
			public void execute(String message, String time) {
				etTime.setText(time);
			}
		});
		etReceptionist = (EditText) findViewById(R.id.et_receptionist);
		webview = (WebView) findViewById(R.id.webview);
	}


	@Override
	public void onClick(View view) {
		if ((view == rlLabelLayout) || (view == mTagGroup)) {
			// Shared global flag read by the tag chooser; it is set before every launch.
			ConstantUtils.type = 1;
			Intent intent = new Intent(mContext,ChooseSomeTabActivity.class);
			intent.putStringArrayListExtra("tab_ids", tabIdList);
			intent.putExtra("schoolId", schoolId);
			startActivityForResult(intent, 200);
		}
		// 督导日期/时间选择器
		else if (view == etTime) {
			DeviceUtils.hideInputMethodManager(inputMethedManager, view);
			timerView.showPopupWindow(etTime);
		}
	}

	/** 随手拍获取未提交保存的数据  **/
	private void getUnSavedData(){
		SavedDataForReEdit savedDataForReEdit = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "suggestion");
		if (savedDataForReEdit != null && savedDataForReEdit.isIfNeedToSave()) {
			content = savedDataForReEdit.getContent();
			contentHtml = savedDataForReEdit.getContentHtml();
			
			String receptionistString = savedDataForReEdit.getReceptionist();
			etReceptionist.setText(receptionistString);
			
			if (StringUtils.isNotEmpty(receptionistString)) {
				etReceptionist.setSelection(receptionistString.length());
			}
			
			tabIdList = savedDataForReEdit.getTabIdList();
			tabNameList = savedDataForReEdit.getTabNameList();
			if (tabNameList != null) {
				String[] tagName = tabNameList.toArray(new String[tabNameList.size()]);
				mTagGroup.setTags(tagName);
			}
			etTime.setText(savedDataForReEdit.getTime());

			// The lists are replaced rather than cleared, and localImageFileList is then swapped
			// for the cached list object itself.
			imageFileList = new ArrayList<File>();
			localImageFileList = new ArrayList<File>();
			urls = new ArrayList<String>();
			imageUrls = new ArrayList<String>();

			localImageFileList = savedDataForReEdit.getImageFileList();
			if (localImageFileList != null && localImageFileList.size() > 0) {
				for (File file : localImageFileList) {
					layout_imagesList.addView(PictureDisplayView.createImageItem(mContext, file));
					urls.add("file://" + file.getAbsolutePath());
				}
				picNum = localImageFileList.size();
				setBottomView.checkPicSum(picNum);
			}
			recordFile = savedDataForReEdit.getRecordFile();
			if (recordFile != null) {
				layout_showRecord.setVisibility(View.VISIBLE);
				String audioTime = savedDataForReEdit.getAudioTime();
				tvAudioDuration.setText(audioTime);
				// The stored label is the text shown in tvAudioDuration, for example 12" becomes
				// "12" and then 12 after both quote characters are removed; any other non-digit
				// character makes parseInt throw NumberFormatException.
				audioDuration = Integer.parseInt(audioTime.replace("'", "").replace("\"", ""));
				layout_showRecord.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View view) {
						if (recordFile != null) {
							DeviceUtils.hideInputMethodManager(inputMethedManager, view);
							setBottomView.setVisibilityOrBG(3);
							// Seconds times 1000, for example 12 becomes 12000, because the panel
							// takes milliseconds.
							addRecordBottomView.showBeforeLayout(false, audioDuration * 1000);
							addRecordBottomView.getPlayBtn().setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(final View view) {
									// isPlaying is a single shared flag, so one tap starts the
									// local file and the next tap stops the player and resets the
									// animation.
									if (!isPlaying) {
										mediaForRecord.startPlayer(recordFile.getPath());
										addRecordBottomView.setAudioPlayAnimation(view, audioDuration, 2);
										isPlaying = true;
									} else {
										mediaForRecord.stopPlayerFile();
										addRecordBottomView.setAudioPlayAnimation(view, 0, 2);
										isPlaying = false;
									}
								}
							});
							addRecordBottomView.getDelBtn().setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Deleting removes the file from disk and hides the clip row,
									// so a later saveDataForReEdit stores no clip.
									if (recordFile != null) {
										recordFile.delete();
										recordFile = null;
										audioDuration = 0;
										layout_showRecord.setVisibility(View.GONE);
										addRecordBottomView.showBeforeLayout(true, 0L);
									}
								}
							});
						}
					}
				});
			}
			setBottomView.setVisibilityOrBG(4);
		} else {
			Log.d("tag", "未保存内容读取失败！");
		}

		// Runs even when no draft exists, so a new suggestion opens an empty editor.
		setupWebView();
	}

	/** 督导历史点击尚未提交的记录携带信息过来查询获取  **/
	private void initView() {
		ContentWithImageAudio contentWithImage = record.getSupervisor().get(0);
		content = contentWithImage.getContent();
		contentHtml = contentWithImage.getContentHtml();
		setupWebView();
		
		List<SlidingModuleItem> tabNameList = record.getLabelInfo();
		if(tabNameList!= null){
			int size = tabNameList.size();
			for (int i = 0; i < size; i++) {
				this.tabIdList.add(tabNameList.get(i).getId());
				this.tabNameList.add(tabNameList.get(i).getName());
			}
			if (this.tabNameList != null) {
				String[] tagName = this.tabNameList.toArray(new String[this.tabNameList.size()]);
				mTagGroup.setTags(tagName);
			}
		}
		String dateString = DateTimeUtils.getDateToString(record.getHappenTime());
		// Keeps only the part before the first space, so a "day time" string shows just the day.
		if(dateString.contains(" ")){
			etTime.setText(dateString.split(" ")[0]);
		}else{
			etTime.setText(dateString);
		}
		String receptionistString = record.getReceptionist();
		etReceptionist.setText(receptionistString);
		
		if (StringUtils.isNotEmpty(receptionistString)) {
			etReceptionist.setSelection(receptionistString.length());
		}

		// 图片获取
		if (contentWithImage.getImages() != null) {
			layout_imagesList.setVisibility(View.VISIBLE);
			for (int i = 0; i < contentWithImage.getImages().size(); i++) {
				// Each image's original id is trimmed, built into a download URL for display and
				// preview, and the bare id is kept in imageUrls for resubmission.
				String imageUrl = contentWithImage.getImages().get(i).getOriginalId().trim();
				String urlString =String.format("https://supervisor.example/Public/upload/%s", imageUrl);
				urls.add(urlString);
				// A File object made from the URL string, added only so imageFileList keeps one
				// entry per shown image and its indexes match urls and the layout.
				File file =new File(urlString);
				imageFileList.add(file);
				layout_imagesList.addView(PictureDisplayView.displayImage(mContext, urlString));
				imageUrls.add(imageUrl);
			}
			// Everything in urls at this point is a server image, so this count marks where local
			// images will start.
			asyncImageSize = urls.size();
			picNum = imageFileList.size();
		}
		// 录音文件及时长获取
		if (StringUtils.isNotEmpty(contentWithImage.getAudio())) {
			layout_showRecord.setVisibility(View.VISIBLE);
			tvAudioDuration.setText(contentWithImage.getAudioDuration() + "\"");
			// Playback streams from a URL built from the trimmed audio id, while audioUrl keeps
			// the untrimmed id for resubmission.
			final String audioIdString =String.format("https://supervisor.example/Api-Index-showAudio-audio-%s.html", contentWithImage.getAudio().trim());
			audioUrl = contentWithImage.getAudio();
			audioDuration = contentWithImage.getAudioDuration();
			layout_showRecord.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View view) {
					DeviceUtils.hideInputMethodManager(inputMethedManager, view);
					setBottomView.setVisibilityOrBG(3);
					addRecordBottomView.showBeforeLayout(false, audioDuration * 1000);
					addRecordBottomView.getPlayBtn().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(final View view) {
							if (!isPlaying) {
								mediaForRecord.startPlayer(audioIdString);
								addRecordBottomView.setAudioPlayAnimation(view, audioDuration, 2);
								isPlaying = true;
							} else {
								mediaForRecord.stopPlayerFile();
								addRecordBottomView.setAudioPlayAnimation(view, 0, 2);
								isPlaying = false;
							}
						}
					});
					addRecordBottomView.getDelBtn().setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Handles both a new local clip and a server clip; clearing audioUrl
							// and audioDuration means the next send carries no audio.
							if (recordFile != null || StringUtils.isNotEmpty(audioUrl)) {
								if (recordFile != null) {
									recordFile.delete();
								}
								recordFile = null;
								audioUrl = "";
								audioDuration = 0;
								layout_showRecord.setVisibility(View.GONE);
								addRecordBottomView.showBeforeLayout(true, 0L);
							}
						}
					});
				}
			});
		}
	}
	
	/**
	 * Fetches the record detail with the global token and version. A positive code stores the
	 * record and builds the form; a "not logged in" message triggers a re-login, and on success
	 * the same request is repeated. Any other message is shown as a toast, and an empty result or
	 * a null parse does nothing.
	 */
	public void getRecordDetailTask() {
		String url = String.format("https://supervisor.example/Api-Index-supervisorRecordInfo-token-%s-recordId-%s-version-%s.html", ConstantUtils.token, recordId, ConstantUtils.version);
		new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_record_detail)) {

			@Override
			public void getResult(String result) {
				if (StringUtils.isNotEmpty(result)) {
					Gson gson = new Gson();
					RecordResponse recordResponse = gson.fromJson(result, RecordResponse.class);
					if (recordResponse != null) {
						if (recordResponse.getCode() > 0) {
							record = recordResponse.getSupervisorRecordInfo();
							initView();
						}else if(recordResponse.getMsg().contains("用户未登录")){
							ReLoginListener reLoginListener = new ReLoginListener(mContext);
							reLoginListener.reLogin();
							reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
								@Override
								public void execute(String code, Boolean isSuccess) {
									if(isSuccess){
										getRecordDetailTask();
									}else{
										Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
									}
								}
							});
						}else {
							Toast.makeText(mContext,recordResponse.getMsg(),Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}.execute(url);
	}

	private void setupKeyboardView() {
		showKeyboard = (Button) findViewById(R.id.btn_keyboard);
		showKeyboard.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setBottomView.setVisibilityOrBG(0);
				DeviceUtils.showKeyBoard(view);
			}
		});
	}
	
	/**
	 * The face panel inserts into etReceptionist, the only plain text field here; the suggestion
	 * text itself is edited in the web page.
	 */
	private void setupFaceActionView() {
		addFaceBottomView = (AddFaceBottomView) findViewById(R.id.add_face_bottom_view);
		addFaceBottomView.setInputContent(etReceptionist);
		showFace= (Button) findViewById(R.id.btn_face);
		showFace.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setBottomView.setVisibilityOrBG(1);
			}
		});
	}

	private void setupPicActionView() {
		layout_imagesList = (LinearLayout) findViewById(R.id.ll_recordImagesList);
		addPicBottomView = (AddPicBottomView) findViewById(R.id.add_pic_view);
		showPic = (Button) findViewById(R.id.btn_photo);
		
		showPic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, view);
				setBottomView.setVisibilityOrBG(2);
				addPicBottomView.showTakeImageLayout(true);
			}
		});
		addPicBottomView.setPickBtnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setSelectPhotos(0);
			}
		});
		addPicBottomView.setTakeBtnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				setSelectPhotos(1);
			}
		});
		addPicBottomView.setCancelBtnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				addPicBottomView.setVisibility(View.GONE);
			}
		});
		
		// Opens the preview with deletion enabled, starting at the cell computed by the touch
		// listener below. The preview answers with result code 101 and the deleted indexes.
		layout_imagesList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				ConstantUtils.IF_ENABLE_DELETE = true;
				Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("imageUrlList", urls);
				// The bounds check allows currentPos to equal urls.size(); anything outside
				// 0..size falls back to 0.
				bundle.putInt("currentPos", (currentPos >= 0 && currentPos <= urls.size()) ? currentPos : 0);
				intent.putExtras(bundle);
				startActivityForResult(intent, 200);
			}
		});
		
		layout_imagesList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Estimates which image cell was touched from the screen width. For example, a
				// 1080 px width gives 1080/2+300 = 840, so a cell is 840/4 = 210, and a touch at x
				// = 450 gives floor(450/210) = 2. Returning false lets the click listener still
				// fire.
				int windowWidth = DeviceUtils.getWindowWidth(context)/2 + 300;
				int width = windowWidth/4;
				currentPos = (int) Math.floor(event.getX()/width);

				return false;
			}
		});
	}
	
	private void setupRecordActionView() {
		layout_showRecord = (RelativeLayout) findViewById(R.id.rl_recordVoice);
		ivVoiceAnim = (ImageView) findViewById(R.id.iv_recordVoiceAnim);
		addRecordBottomView = (AddRecordBottomView) findViewById(R.id.add_record_view);
		showRecord = (Button) findViewById(R.id.btn_voice);
		tvAudioDuration = (TextView) findViewById(R.id.tv_recordDuration);
		showRecord.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, view);
				setBottomView.setVisibilityOrBG(3);
			}
		});
		// Called with the recorded clip, or with null or no file when the recording is removed. A
		// new clip clears audioUrl so the server clip is replaced, and the duration is rounded to
		// whole seconds, for example 2600 ms gives 2.6, which rounds to 3.
		addRecordBottomView.setRecordFileCallBack(new Closure<MediaFile>() {
			@Override
			public void execute(MediaFile t) {
				if (t != null && t.getFile() != null) {
					if (audioUrl != null) {
						audioUrl = new String();
					}
					layout_showRecord.setVisibility(View.VISIBLE);
					recordFile = t.getFile();
					audioDuration = Math.round(t.getMillis()/1000F);
					tvAudioDuration.setText(StringUtils.formatAudioDuration(audioDuration));
				} else {
					// 删除声音
					layout_showRecord.setVisibility(View.GONE);
					recordFile = null;
					audioDuration = 0;
				}
				// Replaces any earlier listener on the clip row, so after recording, a tap only
				// reopens the record panel.
				layout_showRecord.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (recordFile != null) {
							DeviceUtils.hideInputMethodManager(inputMethedManager, v);
							setBottomView.setVisibilityOrBG(3);
						}
					}
				});
			}
		});
		// The record panel hands over the media manager it uses, so onPause and the play buttons
		// stop the same player.
		addRecordBottomView.setCallMediaInstanceBcak(new CallBack<String, MediaSupportManager>() {
			@Override
			public void execute(String message, MediaSupportManager mediaSupportManager) {
				mediaForRecord = (MediaSupportManagerImpl) mediaSupportManager;
			}
		});
	}

	/**
	 * Both launched screens use request code 200, so the result code decides the branch: 102 is
	 * the tag chooser, 101 is the image preview with deleted positions.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == 102 && data != null && data.getExtras() != null) {
			tabIdList = data.getStringArrayListExtra("tab_ids");
			tabNameList = data.getStringArrayListExtra("tab_names");
			if (tabNameList != null) {
				String[] tagName = tabNameList.toArray(new String[tabNameList.size()]);
				mTagGroup.setTags(tagName);
			}
		} else if (resultCode == 101 && data != null && data.getExtras() != null) {
			ArrayList<Integer> deleteCounts = data.getIntegerArrayListExtra("deleteCounts");
			// Each index is applied to the lists as they stand after the previous removals, and
			// the same index is removed from imageFileList, the layout and urls to keep them
			// aligned.
			for (int i = 0; i < deleteCounts.size(); i++) {
				int deleteCount = deleteCounts.get(i);
				File file = imageFileList.get(deleteCount);
				imageFileList.remove(file);
				layout_imagesList.removeViewAt(deleteCount);
				if (asyncImageSize != 0) {
					// Indexes at or past asyncImageSize are local files; lower ones are server
					// images, whose id is dropped from imageUrls and whose boundary moves down by
					// one. For example, with 2 server images and 1 local one, deleting index 2
					// removes the local file, and deleting index 0 makes asyncImageSize 1.
					if (deleteCounts.get(i) >= asyncImageSize) {
						localImageFileList.remove(file);
					} else {
						// 若在集合前头说明已经删除图片，服务器图片库移除该图片URL
						imageUrls.remove(imageUrls.get(deleteCount));
						asyncImageSize--;
					}
					urls.remove(urls.get(deleteCount));
				} else {
					localImageFileList.remove(file);
					urls.remove(urls.get(deleteCount));
				}
			}
			picNum = imageFileList.size();
			setBottomView.checkPicSum(picNum);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * The type parameter shadows the save-mode field, which this method leaves unchanged: 0 opens
	 * the album and 1 opens the camera. Past 12 images neither opens, and the picker panel is
	 * closed.
	 */
	private void setSelectPhotos(int type) {
		if (picNum < 12) {
			if (type == 0) {
				// Passes the current count and the cap of 12 so the album can limit how many more
				// may be picked.
				albumImageShow(picNum, 12);
			} else if (type == 1) {
				captureImage();
			}
		} else {
			Toast.makeText(context, "您已经选满12张了", Toast.LENGTH_SHORT).show();
			addPicBottomView.setVisibility(View.GONE);
			addPicBottomView.showTakeImageLayout(false);
		}
	}

	/**
	 * Picked or captured files are appended after all existing images, so server images stay at
	 * the front and asyncImageSize stays valid.
	 */
	@Override
	protected void onMediaFileList(List<File> mImageFileList) {
		if (mImageFileList != null) {
			addPicBottomView.setVisibility(View.GONE);
			for (int i = 0; i < mImageFileList.size(); i++) {
				File file = mImageFileList.get(i);
				localImageFileList.add(file);
				imageFileList.add(file);
				layout_imagesList.addView(PictureDisplayView.createImageItem(mContext, file));
				urls.add("file://" + file.getAbsolutePath());
			}
			picNum = imageFileList.size();
		}
	}

	@Override
	protected void onPause() {
		// Stops any clip playback when the screen leaves the foreground.
		super.onPause();
		if (mediaForRecord != null) {
			mediaForRecord.stopPlayerFile();
		}
	}
	
	/**
	 * Builds the record request from the current form and sends it; sendTo is the save-mode value,
	 * where 1 means submit and 0 means save. On code 1 it clears the draft, broadcasts that
	 * records changed and closes. Any other response caches the form for re-editing.
	 */
	private void addRecordTask(final int sendTo){
		// Kept server ids come first, then the values UploadImage returns for the local files. For
		// example, [a, b] becomes "a,b" plus the fixed suffix once the brackets and spaces are
		// stripped; a space inside any entry is stripped as well.
		ArrayList<String> imageUrlsNew = new ArrayList<String>(imageUrls);
		imageUrlsNew.addAll(UploadImage.getImageUrls(localImageFileList));
		String imagesUrl = (imageUrlsNew.toString()+"##$$####$$##")
				.replace("[", "").replace("]", "").replace(" ", "").trim();
		// A local clip replaces audioUrl with the value UploadImage returns for it; without one,
		// the server id or an empty string is sent.
		if(recordFile!=null){
			audioUrl = UploadImage.getAudioUrls(recordFile);
		}
		// Audio, duration and images all get the same fixed suffix appended before being sent.
		String audioUrlNew= audioUrl+"##$$####$$##";
		String audioDurationNew= audioDuration+"##$$####$$##";
		Record addRecordBean = new Record();
		// The id is set only when editing an existing record; 0 means a new record.
		if (recordId != 0) {
			addRecordBean.setId(recordId);
		}
		addRecordBean.setToken(ConstantUtils.token);
		addRecordBean.setSchoolId(schoolId);
		addRecordBean.setWorkType(ConstantUtils.SUGGESTION);
		addRecordBean.setTabIdList(tabIdList);
		// A blank date is sent as 0 rather than parsed.
		if(StringUtils.isEmpty(etTime.getText().toString().trim())){
			addRecordBean.setHappenTime(0L);
		}else{
			addRecordBean.setHappenTime(DateTimeUtils.getDayStringToDate(etTime.getText().toString().trim()));
		}
		addRecordBean.setReceptionist(etReceptionist.getText().toString().trim());
		addRecordBean.setContent(content);
		addRecordBean.setContentHtml(contentHtml);
		addRecordBean.setImage(imagesUrl);
		addRecordBean.setAudio(audioUrlNew);
		addRecordBean.setAudioDuration(audioDurationNew);
		addRecordBean.setSend(sendTo);
		addRecordBean.setVersion(ConstantUtils.version);

		Map<String, String> map = new HashMap<String, String>();
		// The whole record is sent as one JSON string under the single form key "key".
		map.put("key", JSONUtils.getStringFromObject(addRecordBean));
		Log.e(NET_TAG, map + "");
		AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {

			@Override
			public void onError() {
				Log.e(NET_TAG, "onError");
			}
		};
		NetService netService = new NetService(NET_TAG, errorListener);
		netService.addRecord(new Response.Listener<BaseResponse>() {
			@Override
			public void onResponse(BaseResponse baseResponse) {
				
				if (baseResponse!=null && baseResponse.getCode() == 1) {
					dataNotSave();
					if(sendTo == 0){
						Toast.makeText(mContext, "保存成功！", Toast.LENGTH_SHORT).show();
					}
					if(sendTo == 1){
						Toast.makeText(mContext, "提交成功！", Toast.LENGTH_SHORT).show();
					}
					Intent intent  = new Intent("action.receiver.record.updated");  
					sendBroadcast(intent);
					finish();
				}else{
					saveDataForReEdit();
					String msg = baseResponse != null ? baseResponse.getMsg() : null;
					if(msg != null && msg.contains("用户未登录")){
						ReLoginListener reLoginListener = new ReLoginListener(mContext);
						reLoginListener.reLogin();
						reLoginListener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
							@Override
							public void execute(String code, Boolean isSuccess) {
								if(isSuccess){
									// After a successful re-login the whole send is repeated
									// through a new job, with the same sendTo.
									new AddRecordAsyncJob().execute(sendTo);
								}else{
									Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
								}
							}
						});
					}else if(msg != null){
						Toast.makeText(mContext,msg,Toast.LENGTH_SHORT).show();
					}
				}	
			}
		}, map);

	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The bottom panel gets the back key first. When pressBackKey returns false, the method
		// returns without calling super, so the key does nothing more here.
		if(keyCode == KeyEvent.KEYCODE_BACK){
			if(!setBottomView.pressBackKey())
				return false;
		}
		if(keyCode==KeyEvent.KEYCODE_BACK){ //监控/拦截
			if(classType == 2){
				ifNeedToSaveDialog();
			}else{
				type = 2;
				webview.loadUrl("javascript:editor_save()");	
			}
			// 对话框或网页保存后再关闭，不走默认的返回处理
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Shows a blocking, non-cancelable progress dialog around addRecordTask. The dialog is
	 * dismissed as soon as addRecordTask returns, and the result handling happens in the
	 * NetService listener.
	 */
	private class AddRecordAsyncJob extends AsyncTask<Integer, Integer, String>{

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(mContext,
					getResources().getString(R.string.is_saving), getResources()
							.getString(R.string.wait), true, false);
			
		}

		@Override
		protected String doInBackground(Integer... params) {
			addRecordTask(params[0]);
			return null;
		}
		@Override
		protected void onPostExecute(String string) {
			progressDialog.dismiss();
		}
	}
	/**
	 * 退出时询问是否保存记录
	 */
	private void ifNeedToSaveDialog(){
	   AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
	   builder.setMessage("尚未保存记录，需要保存吗？");
	   builder.setPositiveButton("保存", new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog, int which) {
		     saveRecordView.showPopupWindow(popupParentView);
		     dialog.dismiss();
	     }
	   });
	   builder.setNegativeButton("取消",new DialogInterface.OnClickListener() {
	     public void onClick(DialogInterface dialog,int which) {
		      dialog.dismiss();
			  finish();
	     }
	   });
	   builder.create().show();
	}  
	
	//为重新编辑信息缓存数据
	private void saveDataForReEdit(){
		SavedDataForReEdit savedDataForReEdit = new SavedDataForReEdit();
		savedDataForReEdit.setIfNeedToSave(true);
		savedDataForReEdit.setContent(content);
		savedDataForReEdit.setContentHtml(contentHtml);
		savedDataForReEdit.setImageFileList(localImageFileList);
		savedDataForReEdit.setRecordFile(recordFile);
		savedDataForReEdit.setAudioTime(tvAudioDuration.getText().toString().trim());
		savedDataForReEdit.setTabIdList(tabIdList);
		savedDataForReEdit.setTabNameList(tabNameList);
		savedDataForReEdit.setTime(etTime.getText().toString().trim());
		savedDataForReEdit.setReceptionist(etReceptionist.getText().toString().trim());
		SavedDataUtils.saveObject(mContext, "suggestion", savedDataForReEdit);
	}
	
	/**
	 * Overwrites the draft with an empty object whose flag is false, so getUnSavedData skips it.
	 */
	private void dataNotSave(){
		SavedDataForReEdit savedDataForReEdit = new SavedDataForReEdit();
		savedDataForReEdit.setIfNeedToSave(false);
		SavedDataUtils.saveObject(mContext, "suggestion", savedDataForReEdit);
	}
	
	/**
	 * Runs only for submit. The first failing check shows its toast and returns false. A null
	 * tabIdList passes the tag check; only an empty list fails.
	 */
	private boolean dataIsValid() {
		if (tabIdList != null && tabIdList.size() == 0) {
			Toast.makeText(mContext, "请选择标签", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(StringUtils.isEmpty(etTime.getText().toString())){
			Toast.makeText(mContext, "请输入督导时间", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(StringUtils.isEmpty(etReceptionist.getText().toString())){
			Toast.makeText(mContext, "请输入接待人员", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(StringUtils.isEmpty(content)){
			Toast.makeText(mContext, "请输入督导建议", Toast.LENGTH_SHORT).show();
			return false;
		}		
		// The comparison treats the parsed date as seconds against the current time in seconds, so
		// any date after now is rejected.
		long timeLong = DateTimeUtils.getStringToDate(etTime.getText().toString().trim());
		if(timeLong > System.currentTimeMillis()/1000){
			Toast.makeText(mContext, "督导时间错误，不能晚于当前提交时间", Toast.LENGTH_SHORT).show();
			return false;
		}		
		return true;
	}
	
	/**
	 * Cell index of the last touch on the image row, set by the touch listener and read by the
	 * preview click.
	 */
	int currentPos = 0;

	/**
	 * Loads the editor page by POST with the current HTML as the URL-encoded content field, and
	 * registers the bridge object that the page calls as "control".
	 */
	private void setupWebView() {
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDefaultTextEncodingName("utf-8");
		webSettings.setUseWideViewPort(true);
		webSettings.setLoadWithOverviewMode(true);
		webSettings.setRenderPriority(RenderPriority.HIGH);
		webview.setBackgroundColor(Color.argb(0,0,0,0));
		
		// Null is turned into an empty string so the posted body is always built from a string.
		if(contentHtml == null) contentHtml = "";
		String data = String.format( "content=%s",Uri.encode(contentHtml));
		String urlString =String.format("%s/Mobile-Report-editor.html", "https://supervisor.example");
		webview.postUrl(urlString, data.getBytes());
		webview.addJavascriptInterface(new JsInteration(), "control");
	}

	/**injection object**/
	public class JsInteration {
		@JavascriptInterface
		public void returnResult(String result) {
			Log.i("tag", "returnResult result= "+ result);
			try {
				JSONObject json = new JSONObject(result);
				// optString returns an empty string for a missing key, so a reply without text
				// fails the content check on submit.
				content = json.optString("text");
				contentHtml = json.optString("editor_html");
				// When DeviceUtils.ifAvailable returns false, no branch runs, including the exit
				// path, so the screen stays open.
				if(DeviceUtils.ifAvailable(mContext)){
					if(type == 0 || (type == 1 && dataIsValid())){
						new AddRecordAsyncJob().execute(type);
					}else if(type == 2){
						// 退出时缓存内容以便重新编辑
						saveDataForReEdit();
						finish();
					}
				}
				
			} catch (JSONException e) {
				// Malformed JSON from the page is only logged; nothing is sent, cached or closed.
				e.printStackTrace();
			}
		}
	}
	
}
