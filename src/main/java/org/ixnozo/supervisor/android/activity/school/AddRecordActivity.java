/*
 * Lets the user write a work record for a school and save it or submit it. The user picks one of
 * three work types and one label from a list fetched from the server, shown three at a time. The
 * text can hold emoticons, and up to four images and one voice clip can be attached. doOnCreate
 * wires the views and requests the labels. When the labels arrive, getTabTask either loads an
 * existing record for editing (classType 2) or restores a locally stashed draft. Saving runs
 * AddRecordAsyncJob, which uploads local media, serializes a Record to JSON and posts it. Success
 * clears the draft flag and closes the screen; failure stashes the draft for later.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.MediaBaseActivity;
import org.ixnozo.supervisor.android.activity.message.ImagePreviewPagerActivity;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.media.MediaSupportManager;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.Label;
import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.model.SavedDataForReEdit;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.model.response.LabelResponse;
import org.ixnozo.supervisor.android.model.response.RecordResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.network.UploadImage;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.Closure;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.FaceUtils;
import org.ixnozo.supervisor.android.utils.HtmlUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.SavedDataUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddFaceBottomView;
import org.ixnozo.supervisor.android.view.AddPicBottomView;
import org.ixnozo.supervisor.android.view.AddRecordBottomView;
import org.ixnozo.supervisor.android.view.PictureDisplayView;
import org.ixnozo.supervisor.android.view.SaveRecordView;
import org.ixnozo.supervisor.android.view.SetBottomView;
import org.ixnozo.supervisor.android.view.TitleView;

public class AddRecordActivity extends MediaBaseActivity implements OnClickListener{

	/**
	 * The activity itself, set first in doOnCreate and used for toasts, dialogs, network jobs and
	 * draft storage.
	 */
	private Context mContext; 
	private ProgressDialog progressDialog;
	
	private LinearLayout ll_root;
	private SaveRecordView saveRecordView;
	private NetService netService;  //网络请求服务类
	private AbstractVolleyErrorListener mErrorListener;
	private Map<String, String> addRecordParams; //用于保存记录的参数
	/**
	 * Player for the voice clip; replaced by the instance AddRecordBottomView hands back through
	 * its callback, and stopped in onPause.
	 */
	private MediaSupportManagerImpl mediaForRecord;
	
	//添加表情表情视图的相关属性
	private InputMethodManager inputMethedManager; 
	private EditText etContent;
	private Button showKeyboard;
	private Button showFace;
	private Button showPic;
	private Button showRecord;
	private AddFaceBottomView addFaceBottomView;
	private AddPicBottomView addPicBottomView;
	private AddRecordBottomView addRecordBottomView;
	private SetBottomView setBottomView;
	
	private LinearLayout layout_imagesList; //图片缩略图布局
	/**
	 * Server images (as File objects wrapping their remote URL) and local files, kept in the same
	 * order as urls and as the thumbnails in layout_imagesList; onActivityResult deletes from all
	 * of them by the same index.
	 */
	private List<File> imageFileList = new ArrayList<File>(); //用于保存所有的图片
	/**
	 * Only the files still to be uploaded; addRecordTask uploads exactly these, and
	 * saveDataForReEdit stores exactly these in the draft.
	 */
	private List<File> localImageFileList = new ArrayList<File>(); //用于保存上次没有保存的本地图片集合 
	private ArrayList<String> urls = new ArrayList<String>();  //用于保存文件路径
	/**
	 * Holds the originalId of each image already on the server, in display order; its size tracks
	 * asyncImageSize.
	 */
	private ArrayList<String> imageUrls = new ArrayList<String>();//用于保存已经上传成功，获得图片地址
	
	private RelativeLayout layout_showRecord;
	private ImageView ivVoiceAnim;
	private File recordFile;  //音频文件
	/**
	 * Empty for a new record; in edit mode it holds the server's audio id until a new recording
	 * resets it, and addRecordTask overwrites it when a local clip exists.
	 */
	private String audioUrl = ""; //保存音频地址
	private TextView tvAudioDuration;
	/**
	 * Clip length in whole seconds, sent as the record's audio time and used for the playback
	 * animation.
	 */
	private int audioDuration = 0;
	
	View popupParentView; //popupWindow父节点
	
	/**
	 * tabId and tabName are parallel arrays filled from the label response, so the same index
	 * names and identifies one label.
	 */
	private int[] tabId;
	private String[] tabName;
	private Button btnLabelLeft;
	private Button btnLabelMiddle;
	private Button btnLabelRight;
	private RelativeLayout rlPre;
	private RelativeLayout rlNext;
	private ImageButton ibPre;
	private ImageButton ibNext;
	private boolean TAG = true;
	
	private Button btnRecord;
	private Button btnSuggestion;
	private Button btnEvent;

	private View spiltLine;
	/**
	 * Index of the label on the middle button; the left button shows middleTab-1 and the right one
	 * middleTab+1, so with at least three labels it ranges from 1 to length-2.
	 */
	private int middleTab = 1; //用于设置tab置中
	/**
	 * Index into tabId of the selected label; addRecordTask sends tabId[chooseTab], so with no
	 * label tapped the first label is sent.
	 */
	private int chooseTab = 0; //被选中的tab
	private int workType = ConstantUtils.RECORD; //用户选的工作类型
	
	private final String NET_TAG = "AddRecord";
	private int recordId = 0;
	private int schoolId = 0;
	
	/**
	 * Number of server images at the front of the image lists: indexes below it are server images,
	 * indexes at or above it are local files.
	 */
	private int asyncImageSize = 0;
	private String savedContent = "";
	/**
	 * Server copy of the record being edited; assigned just before initView reads it.
	 */
	private Record record;

	@Override
	protected void doOnCreate() {
		// The setup calls below run in a fixed order: setupWidgetView must precede
		// setupFaceActionView, which hands etContent to the emoticon panel. setBottomView can only
		// be built once all four panels and their buttons exist.
		setContentView(R.layout.add_record_activity);
		
		mContext = this;
		
		mediaForRecord = new MediaSupportManagerImpl(mContext);
		
		setupTitleView();
		// Starts the label request. Its result handler calls setupTab and then loads the record or
		// the draft, which uses widgets created by the setup calls that follow.
		getTabTask();
		setupWidgetView();
		setupKeyboardView();
		setupFaceActionView();
		setupPicActionView();
		setupRecordActionView();
		
		// Coordinates the four bottom panels. In this class code 0 is used with the keyboard
		// button, 1 with the emoticon panel, 2 with pictures, 3 with voice, and 4 when the root
		// layout is tapped.
		setBottomView = new SetBottomView(mContext,addFaceBottomView,
				addPicBottomView,addRecordBottomView,showKeyboard,
				showFace,showPic,showRecord,spiltLine);
				
		/** 获得传递过来的classType的值，如果是classType==2，那么就说明是编辑记录*/
		if(getIntent().getExtras().getInt("classType")==2)
		{
			// In edit mode schoolId arrives as a String and is parsed, while new records pass an
			// int; a non-numeric string makes parseInt throw NumberFormatException.
			recordId = getIntent().getExtras().getInt("recordId");
			schoolId = Integer.parseInt(getIntent().getExtras().getString("schoolId"));
		}
		else
		{
			schoolId = getIntent().getExtras().getInt("schoolId");
		}
	}

	/**
	 * 键盘显示按钮及事件
	 */
	private void setupKeyboardView() {
		showKeyboard = (Button) findViewById(R.id.btn_keyboard);
		showKeyboard.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				setBottomView.setVisibilityOrBG(0);
				DeviceUtils.showKeyBoard(v);
			}
			
		});
	}

	/**
	 * 导航栏及事件
	 */
	private void setupTitleView() {
		inputMethedManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		//键盘布局，用于隐藏键盘相关事件
		ll_root = (LinearLayout) findViewById(R.id.ll_root);
		
		//保存按钮弹出框
		saveRecordView = new SaveRecordView(this, 1);
		
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		// The title view anchors the save popup when it is reopened from ifNeedToSaveDialog, where
		// no clicked view is at hand.
		popupParentView = titleView;
		titleView.setLeftBtnImage(R.mipmap.btn_back); //默认是返回按钮
		titleView.setRightBtnText(getResources().getString(R.string.save)); //默认保存按钮
		titleView.setMiddleText(getResources().getString(R.string.add_record));

		titleView.setLeftLayoutOnClicker(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				//如果是更新记录，则是提示是否保存
				if(getIntent().getExtras().getInt("classType")==2)
				{
					ifNeedToSaveDialog();
				}
				else
				{
					saveDataForReEdit();
					finish();
				}
			}
		});

		//保存按钮布局触发弹出框
		titleView.setRightLayoutOnClicker(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				saveRecordView.showPopupWindow(v);
				
			}
		});

		//弹出框确定按钮
		saveRecordView.setBtn1Listener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				saveRecordView.backgroundAlpha(1.0f);
				saveRecordView.dismiss();

				if(DeviceUtils.ifAvailable(mContext)){
					// Button 1 saves with isSubmit 0 and button 2 with 1; the value becomes the
					// record's send flag. Nothing starts when DeviceUtils.ifAvailable reports no
					// connection.
					new AddRecordAsyncJob().execute(0);
				}
			}
		});

		saveRecordView.setBtn2Listener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				saveRecordView.backgroundAlpha(1.0f);
				saveRecordView.dismiss();

				if(DeviceUtils.ifAvailable(mContext)){
					new AddRecordAsyncJob().execute(1);
				}
			}
		});
		
		//屏幕布局触发事件隐藏键盘
		ll_root.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Tapping the empty area hides the bottom panels through code 4 and also hides the
				// soft keyboard.
				setBottomView.setVisibilityOrBG(4);
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
			}
		});
	}
	
	/**
	 * 设置相应的主控件
	 */
	private void setupWidgetView() {
		etContent = (EditText) findViewById(R.id.et_content);
		
		btnRecord = (Button)findViewById(R.id.btn_record);
		btnSuggestion = (Button)findViewById(R.id.btn_suggestion);
		btnEvent = (Button)findViewById(R.id.btn_event);
		btnLabelLeft = (Button)findViewById(R.id.btn_labelLeft);
		btnLabelMiddle = (Button)findViewById(R.id.btn_labelMiddle);
		btnLabelRight = (Button)findViewById(R.id.btn_labelRight);
		
		rlPre = (RelativeLayout)findViewById(R.id.rl_pre);
		rlNext = (RelativeLayout)findViewById(R.id.rl_next);
		
		spiltLine = findViewById(R.id.view_spiltLine);
		
		ibPre = (ImageButton)findViewById(R.id.ib_pre);
		ibNext = (ImageButton)findViewById(R.id.ib_next);
		
		
		// All main controls report to this class's onClick, which tells them apart by identity.
		etContent.setOnClickListener(this);
		
		btnRecord.setOnClickListener(this);
		btnSuggestion.setOnClickListener(this);
		btnEvent.setOnClickListener(this);
		btnLabelLeft.setOnClickListener(this);
		btnLabelMiddle.setOnClickListener(this);
		btnLabelRight.setOnClickListener(this);
		
		rlPre.setOnClickListener(this);
		rlNext.setOnClickListener(this);
	}
	
	/**
	 * 读取未保存数据到记录控件中。
	 */
	private void getUnSavedData()
	{
		// Reads the draft stored under "record". It is applied only when its flag is true:
		// saveDataForReEdit sets the flag, and dataNotSave clears it after a successful save.
		SavedDataForReEdit savedData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "record");
		if(savedData != null && savedData.isIfNeedToSave())
		{
			Toast.makeText(mContext, "当前是您上次未保存的内容", Toast.LENGTH_SHORT).show();
			// Both button groups are reset to the unselected colours before the stored choices are
			// highlighted.
			initWidgetState(0);
			initWidgetState(1); 
			
			// Any stored work type other than RECORD or SUGGESTION falls through to EVENT.
			if(savedData.getWorkType()==ConstantUtils.RECORD)
			{
				workType = ConstantUtils.RECORD;
				setupWorkType(btnRecord);
			}
			else if(savedData.getWorkType()==ConstantUtils.SUGGESTION)
			{
				workType = ConstantUtils.SUGGESTION;
				setupWorkType(btnSuggestion);
			}
			else
			{
				workType = ConstantUtils.EVENT;
				setupWorkType(btnEvent);
			}

			if(tabName!=null&&tabName.length>0)
			{
				// Centres the label window on the stored label name. With five labels: index 0
				// gives middleTab 1 and buttons 0,1,2; index 4 gives middleTab 3 and buttons
				// 2,3,4; index 2 gives buttons 1,2,3. Both edge cases need at least three labels.
				// If no name matches, chooseTab stays 0 and the default window remains.
				for(int n=0;n<tabName.length;n++)
				{
					if(savedData.getTabName().equals(tabName[n]))
					{
						chooseTab = n;
						middleTab = chooseTab;
						
						if(chooseTab==0)
						{
							middleTab = chooseTab+1;
							//设置tab显示和点击事件
							setupTab(tabName[chooseTab],
									tabName[chooseTab+1],
									tabName[chooseTab+2]);
						}
						else if(chooseTab==tabId.length-1)
						{
							middleTab = chooseTab-1;
							setupTab(tabName[chooseTab-2],
									tabName[chooseTab-1],
									tabName[chooseTab]);
						}
						else
						{
							setupTab(tabName[chooseTab-1],
								tabName[chooseTab],
								tabName[chooseTab+1]);
						}
					}
				}
			}

			savedContent = savedData.getContent();
			// The draft holds raw text with emoticon codes, which FaceUtils turns back into
			// displayed expressions.
			etContent.setText(FaceUtils.getInstance().getExpressionString(mContext,savedContent));
			
			localImageFileList = savedData.getImageFileList();
			// Drafts contain only local images, so asyncImageSize stays 0 and every later deletion
			// is treated as local. imageFileList is a separate copy so later additions can go to
			// both lists.
			imageFileList = new ArrayList<File>(localImageFileList); //综合考虑上次未保存与新添加的图片集合
			if(localImageFileList!=null&&localImageFileList.size()>0)
			{
				for(File imgFile:localImageFileList)
				{
					layout_imagesList.addView(PictureDisplayView.createImageItem(mContext,imgFile));
					urls.add("file://"+imgFile.getAbsolutePath());
				}
				
				setBottomView.checkPicNum(localImageFileList);
			}
			
			recordFile = savedData.getRecordFile();
			if(recordFile!=null)
			{
				layout_showRecord.setVisibility(View.VISIBLE);
				String duration = savedData.getAudioTime();
				tvAudioDuration.setText(duration);
				// The stored text is expected to be the seconds followed by a double-quote mark,
				// e.g. 12" gives 12. Without the mark, lastIndexOf returns -1 and substring
				// throws.
				audioDuration = Integer.parseInt(duration.substring(0, duration.lastIndexOf('\"')));
				
				layout_showRecord.setOnClickListener(new OnClickListener(){
					public void onClick(View v)
					{
						if(recordFile!=null)
						{
							// Plays the restored local clip and runs the voice animation for
							// audioDuration seconds.
							mediaForRecord.startPlayer(recordFile.getPath());
							addRecordBottomView.setAudioPlayAnimation(ivVoiceAnim,audioDuration,1);
						}
					}
				});
			}
			
			setBottomView.setVisibilityOrBG(4);
		}
		else
		{
			Log.d("tag", "未保存内容读取失败！");
		}
	}
	
	/**
	 * 根据getRecordDetailTask()取得的数据初始化记录控件
	 */
	private void initView()
	{
		//用于根据detail数据生成图片控件
		initWidgetState(0);
		// Same restore sequence as getUnSavedData, but the values come from the server record:
		// work type, label window, text, images and audio.
		initWidgetState(1); 
		
		if(record.getWorkType()==ConstantUtils.RECORD)
		{
			workType = ConstantUtils.RECORD;
			setupWorkType(btnRecord);
		}
		else if(record.getWorkType()==ConstantUtils.SUGGESTION)
		{
			workType = ConstantUtils.SUGGESTION;
			setupWorkType(btnSuggestion);
		}
		else
		{
			workType = ConstantUtils.EVENT;
			setupWorkType(btnEvent);
		}

		if(tabName!=null&&tabName.length>0)
		{
			for(int n=0;n<tabName.length;n++)
			{
				// Matches the record's label by name, with the same three-way window centring as
				// in getUnSavedData; it needs at least three labels.
				if(record.getLabelName().equals(tabName[n]))
				{
					chooseTab = n;
					middleTab = chooseTab;
					if(chooseTab==0)
					{
						middleTab = chooseTab+1;
						//设置tab显示和点击事件
						setupTab(tabName[chooseTab],
								tabName[chooseTab+1],
								tabName[chooseTab+2]);
					}
					else if(chooseTab==tabId.length-1)
					{
						middleTab = chooseTab-1;
						setupTab(tabName[chooseTab-2],
								tabName[chooseTab-1],
								tabName[chooseTab]);
					}
					else
					{
						setupTab(tabName[chooseTab-1],
							tabName[chooseTab],
							tabName[chooseTab+1]);
					}
				}
			}
		}
		
		// Emoticon codes in the stored content become HTML, and Html.fromHtml renders them through
		// the image getter; the cursor is then moved to the end.
		String content = FaceUtils.getInstance().getExpressionText(mContext,record.getContent());
		etContent.setText(Html.fromHtml(content,HtmlUtils.getImageGetter(mContext),null));
		etContent.setSelection(etContent.getText().toString().length());
		
		if(record.getImages()!=null)
		{
			layout_imagesList.setVisibility(View.VISIBLE);
			for(int num= 0 ;num <record.getImages().size(); num++)
			{
				// For each server image, the URL built from originalId goes into urls for preview.
				// A File wrapping that URL goes into imageFileList only to keep the index
				// alignment. The bare originalId goes into imageUrls so that saving resends it
				// without uploading it again.
				String originalId = record.getImages().get(num).getOriginalId();
				String url = String.format("https://supervisor.example/Public/upload/%s", originalId);
				urls.add(url);
				
				File imageFile = new File(url);
				imageFileList.add(imageFile);
				layout_imagesList.addView(PictureDisplayView.displayImage(mContext,url));
				imageUrls.add(originalId);
			}
			// Example: two server images give asyncImageSize 2, so the next local image lands at
			// index 2 and is treated as local when deleted.
			asyncImageSize = urls.size(); //为了保证一可以连续添加图片，删除已上传图片的标志量
		}
		
		//为语音文件控件设置值
		if(StringUtils.isNotEmpty(record.getAudio()))
		{
			layout_showRecord.setVisibility(View.VISIBLE);
			tvAudioDuration.setText(record.getAudioTime() + "\"");
			// The playback URL is built from the audio id, while audioUrl keeps the bare id so
			// saving an unchanged record resends the same audio.
			final String url = String.format("https://supervisor.example/Api-Index-showAudio-audio-%s.html",record.getAudio());
			audioUrl = record.getAudio();
			audioDuration = record.getAudioTime();
			
			layout_showRecord.setOnClickListener(new OnClickListener(){
				public void onClick(View v)
				{
						mediaForRecord.startPlayer(url);
						addRecordBottomView.setAudioPlayAnimation(ivVoiceAnim,record.getAudioTime(),1);
				}
			});
		}

	}

	@Override
	public void onClick(View v) {
		if (v == etContent) {
			setBottomView.setVisibilityOrBG(0);
		}
		
		// The group's colours are reset before the tapped button is highlighted; workType records
		// the choice for saving and for the draft.
		if(v == btnRecord || v == btnSuggestion || v == btnEvent)
		{
			initWidgetState(0);
		}
		
		if(v == btnRecord)
		{
			setupWorkType(btnRecord);
			workType = ConstantUtils.RECORD;
		}
		
		if(v == btnSuggestion)
		{
			setupWorkType(btnSuggestion);
			workType = ConstantUtils.SUGGESTION;
		}
		
		if(v == btnEvent)
		{
			setupWorkType(btnEvent);
			workType = ConstantUtils.EVENT;
		}
		
		if(v == btnLabelLeft || v == btnLabelMiddle || v == btnLabelRight)
		{
			initWidgetState(1);
		}
		
		// Label buttons select relative to the window. With middleTab 3: left selects 2, middle
		// selects 3, right selects 4.
		if(v == btnLabelLeft)
		{
			chooseTab = middleTab-1;
			btnLabelLeft.setTextColor(Color.WHITE);
			btnLabelLeft.setBackgroundColor(getResources().getColor(R.color.text_color_blue));
		}

		if(v == btnLabelMiddle)
		{
			chooseTab = middleTab;
			btnLabelMiddle.setTextColor(Color.WHITE);
			btnLabelMiddle.setBackgroundColor(getResources().getColor(R.color.text_color_blue));
		}

		if(v == btnLabelRight)
		{
			chooseTab = middleTab+1;
			btnLabelRight.setTextColor(Color.WHITE);
			btnLabelRight.setBackgroundColor(getResources().getColor(R.color.text_color_blue));
		}

		// Moves the window one label back unless the left button already shows the first label,
		// which is tested with contains on the text. Example: middleTab 2 shows 1,2,3 and becomes
		// 0,1,2; a second press greys the arrow and shows a toast. chooseTab is not changed by
		// scrolling.
		if(v == rlPre)
		{
			ibNext.setBackgroundResource(R.mipmap.icon_tag_next);
			
			if(tabName[0].contains(btnLabelLeft.getText().toString())) //判断是否到标签头
			{
				ibPre.setBackgroundResource(R.mipmap.icon_pre_gray);
				Toast.makeText(mContext, "没有上一个标签", Toast.LENGTH_SHORT).show();
			}
			else
			{
				ibPre.setBackgroundResource(R.mipmap.icon_tag_pre);
				middleTab -= 1;
				setupTab(tabName[middleTab-1],
						tabName[middleTab],
						tabName[middleTab+1]);
			}
		}

		if(v == rlNext)
		{
			ibPre.setBackgroundResource(R.mipmap.icon_tag_pre);
			// Mirror of the previous-label case: the window moves forward unless the right button
			// already shows the last label.
			if(tabName[tabName.length-1].contains(btnLabelRight.getText().toString())) //判断是否到标签尾
			{
				ibNext.setBackgroundResource(R.mipmap.icon_next_gray);
				Toast.makeText(mContext, "没有下一个标签", Toast.LENGTH_SHORT).show();
			}
			else
			{
				ibNext.setBackgroundResource(R.mipmap.icon_tag_next);
				middleTab += 1;
				setupTab(tabName[middleTab-1],
						tabName[middleTab],
						tabName[middleTab+1]);
			}
		}
	}
	
	/**
	 * 初始化控件文字颜色和背景颜色
	 */
	private void initWidgetState(int i)
	{
		// 0 resets the three work-type buttons; any other value resets the three label buttons.
		if(i==0)
		{
			btnRecord.setTextColor(getResources().getColor(R.color.text_color_blue));
			btnSuggestion.setTextColor(getResources().getColor(R.color.text_color_blue));
			btnEvent.setTextColor(getResources().getColor(R.color.text_color_blue));
			
			btnRecord.setBackgroundColor(Color.WHITE);
			btnSuggestion.setBackgroundColor(Color.WHITE);
			btnEvent.setBackgroundColor(Color.WHITE);
		}
		else
		{
			btnLabelLeft.setTextColor(getResources().getColor(R.color.text_color_blue));
			btnLabelMiddle.setTextColor(getResources().getColor(R.color.text_color_blue));
			btnLabelRight.setTextColor(getResources().getColor(R.color.text_color_blue));
			
			btnLabelLeft.setBackgroundColor(Color.WHITE);
			btnLabelMiddle.setBackgroundColor(Color.WHITE);
			btnLabelRight.setBackgroundColor(Color.WHITE);
		}

	}
	
	/**
	 * 设置选择的按钮的文字颜色和背景颜色
	 */
	private void setupWorkType(Button b)
	{
		b.setTextColor(Color.WHITE);
		b.setBackgroundColor(getResources().getColor(R.color.text_color_blue));
	}
	
	/**
	 * 设置tab显示和点击事件
	 */
	private void setupTab(String name1,String name2,String name3){
		// The selection is highlighted only if chooseTab falls inside the visible window;
		// otherwise all three buttons stay unselected, while chooseTab keeps the earlier choice.
		btnLabelLeft.setText(name1);
		btnLabelMiddle.setText(name2);
		btnLabelRight.setText(name3);
		
		initWidgetState(1); 
		
		if(chooseTab==middleTab-1)
		{
			btnLabelLeft.setTextColor(Color.WHITE);
			btnLabelLeft.setBackgroundColor(getResources().getColor(R.color.text_color_blue));
		}
		else if(chooseTab==middleTab)
		{
			btnLabelMiddle.setTextColor(Color.WHITE);
			btnLabelMiddle.setBackgroundColor(getResources().getColor(R.color.text_color_blue));
		}
		else if(chooseTab==middleTab+1)
		{
			btnLabelRight.setTextColor(Color.WHITE);
			btnLabelRight.setBackgroundColor(getResources().getColor(R.color.text_color_blue));
		}
		
	}
	
	/**
	 * 插入表情按钮及事件
	 */
	private void setupFaceActionView() {
		addFaceBottomView = (AddFaceBottomView) findViewById(R.id.add_face_bottom_view);
		// The emoticon panel inserts into etContent, so etContent must already exist at this
		// point.
		addFaceBottomView.setInputContent(etContent);

		showFace = (Button) findViewById(R.id.btn_face);
		showFace.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				DeviceUtils.hideInputMethodManager(inputMethedManager, v);

				setBottomView.setVisibilityOrBG(1);

			}
		});
	}
	
	/**
	 * 插入图片按钮及事件
	 */
	private void setupPicActionView() {
		layout_imagesList = (LinearLayout) findViewById(R.id.layout_imagesList);
		addPicBottomView = (AddPicBottomView) findViewById(R.id.add_pic_view);
		
		showPic = (Button)findViewById(R.id.btn_photo);
		showPic.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				
				setBottomView.setVisibilityOrBG(2);
				
				// The count includes server and local images. Once four are attached, the capture
				// and pick options are withheld and a toast is shown.
				if(imageFileList.size() < 4){
					//对添加图片数目进行限制
					addPicBottomView.showTakeImageLayout(true);
				}else {
					Toast.makeText(AddRecordActivity.this, R.string.msg_pic_max, Toast.LENGTH_SHORT).show();
					addPicBottomView.setVisibility(View.GONE);
					addPicBottomView.showTakeImageLayout(false);
				}
			}
		});
		
		addPicBottomView.setPickBtnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddRecordActivity.this.pickImage();
			}
		});
		
		addPicBottomView.setTakeBtnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AddRecordActivity.this.captureImage();
			}
		});
		
		addPicBottomView.setCancelBtnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				addPicBottomView.setVisibility(View.GONE);
			}
		});
		
		//浏览图片
		layout_imagesList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A shared static flag that turns on deletion in the preview screen before it is
				// opened.
				ConstantUtils.IF_ENABLE_DELETE = true;
				
				Intent intent = new Intent(AddRecordActivity.this, ImagePreviewPagerActivity.class);
				Bundle mBundle = new Bundle();
				mBundle.putStringArrayList("imageUrlList", urls);
				intent.putExtras(mBundle);
				// The preview opens with request code 200; onActivityResult looks only at result
				// code 101.
				startActivityForResult(intent, 200);	
				
		    }
		});
		
	}
	
	/**
	 * 插入语音按钮及事件
	 */
	private void setupRecordActionView() {
		layout_showRecord = (RelativeLayout) findViewById(R.id.layout_showRecord);
		ivVoiceAnim = (ImageView) findViewById(R.id.iv_voiceAnim);
		
		addRecordBottomView = (AddRecordBottomView) findViewById(R.id.add_record_view);
		
		showRecord = (Button)findViewById(R.id.btn_voice);
		tvAudioDuration = (TextView) findViewById(R.id.tv_audioDuration);
		
		showRecord.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				
				setBottomView.setVisibilityOrBG(3);
			}
		});
		
		//设置录制语音时传递的回调
		addRecordBottomView.setRecordFileCallBack(new Closure<MediaFile>(){

			public void execute(MediaFile mf)
			{
				if (mf != null && mf.getFile() != null) 
				{
					// A new clip resets audioUrl to an empty string, so any server audio id loaded
					// by initView is dropped; addRecordTask then fills it from the upload.
					if(audioUrl!=null)
					{
						audioUrl = new String();
					}
					
					layout_showRecord.setVisibility(View.VISIBLE);
					etContent.setMinLines(8);
					recordFile = mf.getFile();
					
					// Milliseconds are rounded to whole seconds: 2499 ms gives 2 and 2500 ms gives
					// 3.
					audioDuration = Math.round((float)mf.getMillis()/1000) ;
					tvAudioDuration.setText(StringUtils.formatAudioDuration(audioDuration));
					
				} 
				else 
				{
					// A null MediaFile, or one without a file, clears the clip so that nothing
					// audio-related is sent.
					layout_showRecord.setVisibility(View.GONE);
					recordFile = null;
				}
				
				// Replaces the playback listener set by initView or getUnSavedData: tapping a
				// freshly recorded clip reopens the voice panel instead.
				layout_showRecord.setOnClickListener(new OnClickListener(){
					public void onClick(View v) {
						if(recordFile!=null)
						{
							DeviceUtils.hideInputMethodManager(inputMethedManager, v);
							setBottomView.setVisibilityOrBG(3);
						}
					}
				});
			}
		});
		
		//获得相应的录音对象
		addRecordBottomView.setCallMediaInstanceBcak(new CallBack<String, MediaSupportManager>(){

			public void execute(String i, MediaSupportManager mm) 
			{
				// The bottom view's media manager replaces the one made in doOnCreate. The cast
				// throws ClassCastException for any other implementation.
				mediaForRecord = (MediaSupportManagerImpl)mm;
			}
		});
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		// The preview returns 101 with the deleted positions. Each index is applied to the lists
		// as they stand after the earlier removals.
		if(resultCode == 101){
			
			if(data!=null && data.getExtras()!=null){
				ArrayList<Integer> deleteCounts = data.getIntegerArrayListExtra("deleteCounts");
				for (int i = 0; i < deleteCounts.size(); i++) {
					int deleteCount = deleteCounts.get(i);
					File file = imageFileList.get(deleteCount);
					imageFileList.remove(file);
					layout_imagesList.removeViewAt(deleteCount);
					
					// Example with asyncImageSize 2: deleting index 1 removes that server id from
					// imageUrls and lowers the count to 1; deleting index 3 removes a local file.
					// With a count of 0, every image is local.
					if(asyncImageSize!=0)
					{
						if(deleteCounts.get(i)>=asyncImageSize)
						{
							localImageFileList.remove(file);
						}
						else
						{
							imageUrls.remove(imageUrls.get(deleteCount));
							asyncImageSize -= 1;
						}
						urls.remove(urls.get(deleteCount));
					}
					else
					{
						localImageFileList.remove(file);
						urls.remove(urls.get(deleteCount));
					}
				}
				// The reduced list is passed to setBottomView.checkPicNum, as is done after each
				// addition.
				setBottomView.checkPicNum(imageFileList);
				
			}
		}

		// The result is also passed to MediaBaseActivity.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 返回处理过的拍摄图片对象
	 */
	@Override
	protected void onMediaFile(int n,File file)
	{
		// A null file is ignored. Each captured or picked image is appended to both file lists,
		// the thumbnails and urls, so all of them stay aligned.
		if(file!=null)
		{
			// The text box is given at least eight lines once media is attached.
			etContent.setMinLines(8);
			
			localImageFileList.add(file);
			imageFileList.add(file);
			
			layout_imagesList.addView(PictureDisplayView.createImageItem(mContext,file));
			urls.add("file://"+file.getAbsolutePath());
			
			setBottomView.checkPicNum(imageFileList);
		}
	}
	
	@Override
	protected void onMedia(int n,Bitmap bm) {
		//回调的图片对象无效
	}
	
	@Override
	protected boolean isCropBitmap(){
		return false;
	}
	
	/**
	 * 获取标签
	 */
	private void getTabTask() {
		
		String url = String.format("https://supervisor.example/Api-Index-readLabel.html");
		
		new GetRequestAsyncJob(mContext,mContext.getResources().getString(R.string.get_tab)) {

			@Override
			public void getResult(String response) {
				if(StringUtils.isNotEmpty(response)){
					Gson gson = new Gson();
					// Gson throws JsonSyntaxException on malformed JSON; a null parse result is
					// treated as an expired login, so the code logs in again and retries the
					// request.
					LabelResponse schoolTabResponse = gson.fromJson(response,LabelResponse.class);
					
					if(schoolTabResponse!=null)
					{
						List<Label> label = schoolTabResponse.getLabel();
						
						// Fills the parallel tabId and tabName arrays in response order.
						int lenth = label.size();
						tabId = new int[lenth];
						tabName = new String[lenth];
						
						for(int i=0;i<label.size();i++)
						{
							tabId[i] = label.get(i).getId();
							tabName[i] = label.get(i).getName();
						}
						
						/**
						 * 默认显示前三个标签
						 */
						setupTab(tabName[0],
								tabName[1],
								tabName[2]);
						
						// The record or the draft is loaded only after the labels exist, so their
						// stored label names can be matched against tabName.
						if(getIntent().getExtras().getInt("classType")==2)
						{
							getRecordDetailTask();
						}
						else
						{
							getUnSavedData();
						}
						
					} else {
						//登录过期则重新登录
						ReLoginListener listener = new ReLoginListener(mContext);
						listener.reLogin();
						listener.setReCallInterfaceBack(new CallBack<String, Boolean>() {

							@Override
							public void execute(String callbackTag,
									Boolean isSuccess) {
								if (isSuccess) {
									getTabTask();
								} else {
									Toast.makeText(mContext,
											getResources().getString(R.string.server_error),
											Toast.LENGTH_SHORT).show();
								}
							}
						});
					}
				}
			}
		}.execute(url);
	}
	
	
	/**
	 * 获取记录详情
	 */
	public void getRecordDetailTask() {
		// The request carries the login token, the record id and the app version.
		String url = String.format("https://supervisor.example/Api-Index-supervisorRecordInfo-token-%s-recordId-%s-version-%s.html",
				ConstantUtils.token, recordId, ConstantUtils.version);
		
		new GetRequestAsyncJob(mContext,mContext.getResources().getString(R.string.get_record_detail)) {

			@Override
			public void getResult(String response) {
				if(StringUtils.isNotEmpty(response)){
					Gson gson = new Gson();
					RecordResponse resultInfo = gson.fromJson(response,RecordResponse.class);
					
					if(resultInfo!=null)
					{
						// A positive code fills record and rebuilds the views. A message
						// containing the not-logged-in text triggers a new login and a retry. Any
						// other message is shown as a toast.
						if(resultInfo.getCode()>0)
						{
							record = resultInfo.getSupervisorRecordInfo();
							initView();
						}
						else if(resultInfo.getMsg().contains("用户未登录"))
						{
							//登录过期则重新登录
							ReLoginListener listener = new ReLoginListener(mContext);
							listener.reLogin();
							listener.setReCallInterfaceBack(new CallBack<String, Boolean>() {

								@Override
								public void execute(String callbackTag,
										Boolean isSuccess) {
									if (isSuccess) {
										getRecordDetailTask();
									} else {
										Toast.makeText(mContext,
												getResources().getString(R.string.server_error),
												Toast.LENGTH_SHORT).show();
									}
								}
							});
							
						} 
						else
						{
							Toast.makeText(mContext,
									resultInfo.getMsg(),
									Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		}.execute(url);
	}
	
	
	/**
	 * Shows an indeterminate, non-cancellable progress dialog, runs addRecordTask off the UI
	 * thread, and dismisses the dialog when addRecordTask returns.
	 */
	private class AddRecordAsyncJob extends AsyncTask<Integer, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(mContext,
					getResources().getString(R.string.is_saving), 
					getResources().getString(R.string.wait), 
					true, false);
		}

		@Override
		protected String doInBackground(Integer... params) {
			// params[0] is 0 or 1, according to which popup button was pressed.
			addRecordTask(params[0]);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			progressDialog.dismiss();
		}
	}
	
	/**
	 * 上传并保存记录
	 */
	private void addRecordTask(int isSubmit) {
		// Server images keep their place at the front of the list, followed by the identifiers
		// UploadImage.getImageUrls returns for the local files.
		ArrayList<String> imagegg = new ArrayList<String>(imageUrls);
		imagegg.addAll(UploadImage.getImageUrls(localImageFileList));
		if(recordFile!=null)
		{
			// Audio is uploaded only for a local clip; otherwise audioUrl keeps the server id in
			// edit mode or the empty string.
			audioUrl = UploadImage.getAudioUrls(recordFile);
		}

		// 以下信息添加到请求参数中
		Record mRecord = new Record();
		// An id is set only in edit mode; without it the record is sent as a new one.
		if(recordId != 0){
			mRecord.setId(recordId);
		}
		mRecord.setToken(ConstantUtils.token);
		mRecord.setSchoolId(schoolId);
		mRecord.setWorkType(workType);
		if(tabId!=null&&tabId.length>0)
		{
			// Exactly one label is sent, as a one-element list holding tabId[chooseTab].
			mRecord.setTabIdList(new ArrayList<String>(Arrays.asList(String.valueOf(tabId[chooseTab]))));
		}
		
		//新增记录的暂存消息已连同表情代码读入输入框，新增和编辑都保存输入框的内容
		mRecord.setContent(""+etContent.getText().toString().trim());
				
		mRecord.setImagegg(imagegg);
		mRecord.setAudio(audioUrl);
		mRecord.setAudioTime(audioDuration);
		mRecord.setSend(isSubmit);
		
		addRecordParams = new HashMap<String, String>();
		
		// The whole record travels as one JSON string under the single parameter "key".
		addRecordParams.put("key",JSONUtils.getStringFromObject(mRecord));
		
		Log.e(NET_TAG,""+addRecordParams);
		
		netService = new NetService(NET_TAG, mErrorListener);
		netService.addRecord(new Response.Listener<BaseResponse>() {

			@Override
			public void onResponse(BaseResponse response) {
				// Only code 1 counts as success. The draft flag is cleared, a broadcast asks
				// record lists to refresh, and the screen closes.
				if (response != null && 
						response.getCode() == 1) {
					
					dataNotSave();
					Toast.makeText(mContext, "发送成功！", Toast.LENGTH_SHORT).show();
					//更新记录列表广播
					Intent intent = new Intent("action.receiver.record.updated");
					sendBroadcast(intent);
					
					//关闭当前Activity
					finish();
				} 
				else {
					//若未保存，则将数据暂存
					saveDataForReEdit();
					// A null response short-circuits before getMsg. Null and not-logged-in
					// responses both show the generic server error, while any other failure shows
					// the server's message.
					if(response == null || response.getMsg().contains("用户未登录"))
					{
						Toast.makeText(mContext, 
								getResources().getString(R.string.server_error), 
								Toast.LENGTH_SHORT).show();
					}
					else
					{
						Toast.makeText(mContext, 
								response.getMsg(), 
								Toast.LENGTH_SHORT).show();
					}
					
				}
			}
		}, addRecordParams);

	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mediaForRecord!=null)
		{
			// Stops any clip playback when the screen leaves the foreground.
			mediaForRecord.stopPlayerFile();
		}
	}
	
	//处理用户是否要返回当前Activity
		@Override
		public boolean onKeyDown(int keyCode, KeyEvent event) {

			if (keyCode == KeyEvent.KEYCODE_BACK) {

				// When pressBackKey returns false, the method returns without saving or finishing.
				if(!setBottomView.pressBackKey()){
					return false;
				}
				
				
				if(getIntent().getExtras().getInt("classType")==2)
				{
					// Edit mode asks first and consumes nothing further; the dialog decides
					// whether to save or leave.
					ifNeedToSaveDialog();
					return false;
				}
				else
				{
					// New-record mode stashes the draft and finishes, then still passes the key to
					// super.onKeyDown.
					saveDataForReEdit();
					finish();
				}
			}

			return super.onKeyDown(keyCode, event);
		}
		
	private void ifNeedToSaveDialog(){
		AlertDialog.Builder normalDialog = new AlertDialog.Builder(mContext);
		normalDialog.setMessage("尚未保存记录，需要保存吗？");
		// The positive button reopens the save popup anchored on the title view; the negative
		// button leaves without stashing anything.
		normalDialog.setPositiveButton("保存",new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				saveRecordView.showPopupWindow(popupParentView);
				dialog.dismiss();
			}
		});
		
		normalDialog.setNegativeButton("取消",new DialogInterface.OnClickListener(){

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				finish();
			}
		});
		
		normalDialog.create().show();
	}
	
	/**
	 * 暂存当前数据，供下次重新编辑
	 */
	private void saveDataForReEdit()
	{
		// Stores only local images, the local clip and its displayed duration text. Server images
		// and server audio ids are not kept. The label is stored by name, so getUnSavedData can
		// match it by name on reload.
		SavedDataForReEdit savedData = new SavedDataForReEdit();
		
		savedData.setIfNeedToSave(true);
		
		savedData.setContent(etContent.getText().toString().trim());
		savedData.setImageFileList(localImageFileList);  //只保存本地图片
		savedData.setRecordFile(recordFile);
		// This text is parsed back into seconds in getUnSavedData, which expects a trailing
		// double-quote mark.
		savedData.setAudioTime(tvAudioDuration.getText().toString().trim());
		
		savedData.setWorkType(workType);
		// An empty name is stored when no labels were loaded; it then matches nothing when
		// restored.
		savedData.setTabName((tabName!=null&&tabName.length>0) ? tabName[chooseTab]:"");
		
		SavedDataUtils.saveObject(mContext, "record", savedData);
	}
	
	/**
	 * 记录已保存，清除暂存标志
	 */
	private void dataNotSave()
	{
		// Overwrites the stored draft with an empty object whose flag is false, so getUnSavedData
		// ignores it.
		SavedDataForReEdit savedData = new SavedDataForReEdit();
		savedData.setIfNeedToSave(false);
		SavedDataUtils.saveObject(mContext, "record", savedData);
	}
	
	
}
