/*
 * Hosts an editor screen that gathers a report section's text, up to twelve pictures and one voice
 * recording, then returns them to the caller as an activity result. doOnCreate reads the section
 * number from the intent, restores any saved draft for that section, wires the bottom panels for
 * keyboard, emoji, photos and recording, and loads a web page editor with the draft HTML posted to
 * it. Picture state lives in urls, imageFileList and the child views of layout_imagesList, which
 * are kept in the same index order with server pictures first. returnResult, exposed to the page
 * as control, packs text, HTML, pictures and audio into the result intent and finishes.
 */
package org.ixnozo.supervisor.android.activity.school;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebSettings.RenderPriority;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.AlbumMediaBaseActivity;
import org.ixnozo.supervisor.android.activity.message.ImagePreviewPagerActivity;
import org.ixnozo.supervisor.android.media.MediaSupportManager;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.ContentWithImageAudio;
import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.model.SavedDataForReEdit;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.Closure;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.SavedDataUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddFaceBottomView;
import org.ixnozo.supervisor.android.view.AddPicBottomView;
import org.ixnozo.supervisor.android.view.AddRecordBottomView;
import org.ixnozo.supervisor.android.view.PictureDisplayView;
import org.ixnozo.supervisor.android.view.SetBottomView;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * Watches its own root layout's size changes through onLayoutChange.
 */
public class AddContentActivity extends AlbumMediaBaseActivity implements View.OnLayoutChangeListener {
	
	private LinearLayout layout_imagesList; 
	
	private EditText etContent;
	private TextView tvAudioDuration;
	private Button showKeyboard;
	private Button showFace;
	private Button showPic;
	private Button showRecord;
	private AddFaceBottomView addFaceBottomView;
	private AddPicBottomView addPicBottomView;
	private AddRecordBottomView addRecordBottomView;
	private RelativeLayout layout_showRecord;
	private View rlRoot;
	private View spiltLine;
	private SetBottomView setBottomView;
	
	/**
	 * Section number from the intent, expected to be 1 to 6; it picks the title, the result code
	 * and the storage key used for drafts.
	 */
	private int block;
	private List<File> imageFileList = new ArrayList<File>();		//图片文件集合(包括网络图片转换成的本地图片文件)
	private List<File> localImageFileList = new ArrayList<File>();	//本地添加的图片文件
	private File recordFile;	//录音文件
	
	private ArrayList<String> urls = new ArrayList<String>();		//图片url集合（网络和本地）
	private ArrayList<String> imageUrls = new ArrayList<String>();	//服务器url
	private String audioUrl="";	//音频url
	private int audioDuration=0;
	
	/**
	 * Number of pictures at the front of urls and imageFileList that came from the server; entries
	 * from this index on are local files.
	 */
	private int asyncImageSize=0;
	/**
	 * Pictures already attached, starting from the caller's picNum extra; setSelectPhotos refuses
	 * more once this reaches 12.
	 */
	private int picNum=0;
	private String title;
	/**
	 * Result code handed to setResult, from 103 for block 1 up to 108 for block 6.
	 */
	private int resultCode;
	private SavedDataForReEdit dataToFill=null;
	
	ContentWithImageAudio contentWithImageAudio=new ContentWithImageAudio();
	
	private Context mContext;
	private InputMethodManager inputMethedManager;	//软键盘控制对象
	private MediaSupportManagerImpl mediaForRecord;			//录音播放管理
	
	private WebView webview;
	private String content="";
	
	/**
	 * Index of the picture last touched in the strip, worked out in the touch listener and read by
	 * the click listener that runs after it.
	 */
	private int currentPos=0;
	private int screenHeight=0;//屏幕高度   
    private int keyHeight=0; //软件盘弹起后所占高度阀值
    /**
     * True while the restored recording is playing; the play button switches between start and
     * stop on this flag.
     */
    private boolean isPlaying = false;
	
	@Override
	protected void doOnCreate() {
		// Order matters: init must run before setupTitleView, which reads title; the setup methods
		// must find their views before fillDataIfHave writes into them; and setupWebView runs last
		// so it posts the restored content.
		setContentView(R.layout.add_content_activity);
		mContext = this;
		
		init();
		setupTitleView();
		setupWidgetView();
		setupKeyboardView();
		setupFaceActionView();
		setupPicActionView();
		setupRecordActionView();
		
		// A saved draft is restored only when the global flag is set and a draft exists for this
		// block; otherwise an empty draft carrying the current server picture count, zero at this
		// point, is stored under the block's key.
		if(ConstantUtils.IF_HAVE_DATA&&dataToFill!=null){
			fillDataIfHave();
		}else{
			contentWithImageAudio.setServiceImageSize(asyncImageSize);
			saveDataForReEdit(block);
		}
		
		// Created after the panels are found; the click listeners read setBottomView only when
		// clicked, so building it here is early enough.
		setBottomView = new SetBottomView(mContext, addFaceBottomView, 
				addPicBottomView, addRecordBottomView, showKeyboard, showFace, showPic, showRecord,spiltLine);
		//录音播放
		mediaForRecord = new MediaSupportManagerImpl(mContext);
		
		//初始化webivew
		setupWebView();
	}
	
	/*
	 * 提取之前存入数据，详细请看SavedDataForReEdit类说明
	 */
	private void init(){
		picNum=this.getIntent().getIntExtra("picNum", 0);
		Log.d("tag", "已有： "+picNum);
		block=this.getIntent().getIntExtra("block", 0);
		// Each block maps to one title string, one result code and one draft key; for example,
		// block 3 gives resultCode 105 and key problem. Values outside 1 to 6 leave all three
		// unset.
		if(block==1){
			title = this.getResources().getString(R.string.record_case);
			resultCode=103;
			dataToFill=(SavedDataForReEdit)SavedDataUtils.getObject(mContext, "record");
		}else if(block==2){
			title = this.getResources().getString(R.string.experience);
			resultCode=104;
			dataToFill=(SavedDataForReEdit)SavedDataUtils.getObject(mContext, "experience");
		}else if(block==3){
			title = this.getResources().getString(R.string.problem);
			resultCode=105;
			dataToFill=(SavedDataForReEdit)SavedDataUtils.getObject(mContext, "problem");
		}else if (block==4) {
			title = this.getResources().getString(R.string.cause);
			resultCode=106;
			dataToFill=(SavedDataForReEdit)SavedDataUtils.getObject(mContext, "cause");
		}else if (block==5) {
			title = this.getResources().getString(R.string.deal_with);
			resultCode=107;
			dataToFill=(SavedDataForReEdit)SavedDataUtils.getObject(mContext, "deal");
		}else if (block==6) {
			title = this.getResources().getString(R.string.remark);
			resultCode=108;
			dataToFill=(SavedDataForReEdit)SavedDataUtils.getObject(mContext, "remark");
		}
	}
	
	/*
	 * 如果重新编辑时有数据存入，自动恢复数据并写入界面
	 */
	private void fillDataIfHave(){
		final ContentWithImageAudio backUpContentWithImageAudio=dataToFill.getContentWithImageAudio();
		content=backUpContentWithImageAudio.getContentHtml();
		urls=backUpContentWithImageAudio.getImageUrls();
		asyncImageSize=backUpContentWithImageAudio.getServiceImageSize();
		// Server pictures come first: with asyncImageSize 2 and five restored files, indices 0 and
		// 1 are shown from their URLs and copied to imageUrls, and the second loop shows files 2
		// to 4 as local items.
		if (urls!=null&&urls.size()>0) {
			imageFileList=backUpContentWithImageAudio.getImageFileList();
			for (int i=0;i<asyncImageSize;i++) {
				layout_imagesList.addView(PictureDisplayView.displayImage(mContext, urls.get(i)));	
				imageUrls.add(urls.get(i));
			}
			for (int i=0;i<imageFileList.size()-asyncImageSize;i++) {
				layout_imagesList.addView(PictureDisplayView.createImageItem(mContext, imageFileList.get(asyncImageSize+i)));
			}
		}
		audioDuration=backUpContentWithImageAudio.getAudioDuration();
		recordFile=backUpContentWithImageAudio.getRecordFile();
		// A restored recording reopens the record panel on tap in its playback state, with the
		// stored length in seconds converted to milliseconds.
		if (recordFile!=null) {
			layout_showRecord.setVisibility(View.VISIBLE);
			tvAudioDuration.setText(StringUtils.formatAudioDuration(audioDuration));
			layout_showRecord.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(recordFile!=null){
						DeviceUtils.hideInputMethodManager(inputMethedManager, v);
						setBottomView.setVisibilityOrBG(3);
						addRecordBottomView.showBeforeLayout(false,audioDuration*1000);
						addRecordBottomView.getPlayBtn().setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								if(!isPlaying){        //开始播放
									String url="";
									// A path containing a slash is played as a local file;
									// otherwise the path is treated as a server audio id and
									// formatted into the audio address.
									if(recordFile.getPath().contains("/")){
										url=recordFile.getPath();
										mediaForRecord.startPlayer(url);
									}else{
										url=String.format("https://supervisor.example/Api-Index-showAudio-audio-%s.html", recordFile.getPath());
										mediaForRecord.startPlayer(url);
									}
									addRecordBottomView.setAudioPlayAnimation(v, audioDuration, 2);
									isPlaying = true;
								}else{						//停止播放
									mediaForRecord.stopPlayerFile();
									addRecordBottomView.setAudioPlayAnimation(v, 0, 2);
									isPlaying = false;
								}
							}
						});
						addRecordBottomView.getDelBtn().setOnClickListener(new OnClickListener() {

							@Override
							public void onClick(View v) {
								// Deleting also removes the file from storage and returns the
								// panel to its recording layout with zero length.
								if(recordFile!=null){
									recordFile.delete();
									recordFile=null;
									audioDuration=0;
									layout_showRecord.setVisibility(View.GONE);
									addRecordBottomView.showBeforeLayout(true,0);
								}
							}
						});
					}

				}
			});
		}
	}
	
	
	/**************************************************************************************
	 * 初始化标题,键盘,表情包,相册,录音
	 **************************************************************************************/

	private void setupTitleView() {
		// The input method manager is fetched here first because every later hide-keyboard call
		// uses it.
		inputMethedManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
   		titleView.setRightBtnText(getResources().getString(R.string.save));
   		// The shown title drops the last character of the section string.
   		titleView.setMiddleText(title.substring(0, title.length()-1));

   		titleView.setLeftLayoutOnClicker(new OnClickListener() {

   			@Override
   			public void onClick(View v) {
   				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
   				finish();
   			}
   		});

   		titleView.setRightLayoutOnClicker(new OnClickListener() {

   			@Override
   			public void onClick(View v) {
   				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
   				// Saving only runs the editor's save function in the page script; the activity is
   				// finished from returnResult, not here.
   				webview.loadUrl("javascript:editor_save()");
   			}
   		});

	}

	private void setupWidgetView() {
		etContent = (EditText) findViewById(R.id.et_content);
		spiltLine = findViewById(R.id.view_spiltLine);
		etContent.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Tapping the text field puts the bottom panels into state 0, the same state the
				// keyboard button uses.
				setBottomView.setVisibilityOrBG(0);
			}
		});
		
		//监听键盘弹起引起的布局变化
		rlRoot = findViewById(R.id.rl_root);
		rlRoot.addOnLayoutChangeListener(this);
		Display display = this.getWindowManager().getDefaultDisplay();
		this.screenHeight = display.getHeight();
		// keyHeight is a quarter of the screen height, so on a 1920 pixel screen a layout change
		// of more than 480 pixels is counted as the keyboard opening or closing.
		this.keyHeight = screenHeight/4;
	}
	
	private void setupKeyboardView() {
		showKeyboard = (Button) findViewById(R.id.btn_keyboard);
		showKeyboard.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setBottomView.setVisibilityOrBG(0);
				DeviceUtils.showKeyBoard(v);
			}
		});
	}
	
	private void setupFaceActionView() {
		addFaceBottomView = (AddFaceBottomView) findViewById(R.id.add_face_bottom_view);
		addFaceBottomView.setInputContent(etContent);
		showFace = (Button) findViewById(R.id.btn_face);
		showFace.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				// Panel states used in this class: 0 with the keyboard, 1 for emoji, 2 for photos,
				// 3 for recording.
				setBottomView.setVisibilityOrBG(1);
			}
		});
	}

	private void setupRecordActionView() {
		layout_showRecord = (RelativeLayout) findViewById(R.id.rl_recordVoice);
		addRecordBottomView = (AddRecordBottomView) findViewById(R.id.add_record_view);
		showRecord = (Button) findViewById(R.id.btn_voice);
		tvAudioDuration = (TextView) findViewById(R.id.tv_recordDuration);
		showRecord.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setBottomView.setVisibilityOrBG(3);
			}
		});
		
		// Called by the record panel with the new recording, or with null or an empty MediaFile
		// when there is none.
		addRecordBottomView.setRecordFileCallBack(new Closure<MediaFile>() {
			@Override
			public void execute(MediaFile file) {
				if(file!=null&&file.getFile()!=null){
					if(audioUrl!=null){
						audioUrl="";
					}
					layout_showRecord.setVisibility(View.VISIBLE);
					etContent.setMinLines(10);
					recordFile = file.getFile();
					// Milliseconds are rounded to whole seconds, so 2600 ms becomes 3 and 2400 ms
					// becomes 2.
					audioDuration=Math.round(file.getMillis()/1000f);
					tvAudioDuration.setText(StringUtils.formatAudioDuration(audioDuration));
				}else{
					layout_showRecord.setVisibility(View.GONE);
					recordFile = null;
					audioDuration=0;
				}
				// The strip reopens the record panel only while a recording exists.
				layout_showRecord.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if(recordFile!=null){
							DeviceUtils.hideInputMethodManager(inputMethedManager, v);
							setBottomView.setVisibilityOrBG(3);
						}
					}
				});
			}
		});
		
		// Adopts the record panel's player so onPause stops the same instance that is playing.
		addRecordBottomView.setCallMediaInstanceBcak(new CallBack<String, MediaSupportManager>() {
			@Override
			public void execute(String p, MediaSupportManager media) {
				mediaForRecord = (MediaSupportManagerImpl)media;
			}
		});
	}
	
	private void setupPicActionView() {
		layout_imagesList = (LinearLayout) findViewById(R.id.ll_recordImagesList);
		addPicBottomView = (AddPicBottomView) findViewById(R.id.add_pic_view);
		showPic = (Button) findViewById(R.id.btn_photo);
		showPic.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setBottomView.setVisibilityOrBG(2);
				addPicBottomView.showTakeImageLayout(true);
			}
		});

		// Both pick and take go through setSelectPhotos, which enforces the twelve-picture limit;
		// 0 opens the album and 1 the camera.
		addPicBottomView.setPickBtnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelectPhotos(0);
			}
		});

		addPicBottomView.setTakeBtnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setSelectPhotos(1);
			}
		});

		addPicBottomView.setCancelBtnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				addPicBottomView.setVisibility(View.GONE);
			}
		});

		layout_imagesList.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				//图片显示不换行，所以不用进行窗口判断
				int windowWidth=(DeviceUtils.getWindowWidth(mContext)/2)+300;
				//计算点击的是第几张图片
				int num=windowWidth/4;
				// With a window width of 1080, windowWidth is 840 and num is 210, so a touch at x
				// 500 gives floor(500/210) = 2, the third picture.
				currentPos=(int) Math.floor(event.getX()/num);
				// Returning false leaves the event unconsumed, so the click listener below still
				// fires with the updated currentPos.
				return false;
			}
		}) ;
		
		layout_imagesList.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The preview opens with deletion enabled through a global flag and with request
				// code 200; an out-of-range currentPos falls back to 0.
				ConstantUtils.IF_ENABLE_DELETE = true;
				final Intent intent = new Intent(AddContentActivity.this, ImagePreviewPagerActivity.class);
				final Bundle bundle = new Bundle();
				bundle.putStringArrayList("imageUrlList", urls);
				bundle.putInt("currentPos", currentPos>=0&&currentPos<=urls.size()?currentPos:0);
				intent.putExtras(bundle);
				AddContentActivity.this.startActivityForResult(intent, 200);
			}
		});
	}
	

	@Override
	protected void onActivityResult(int requestCode, int resultCode, 
			Intent data) {
		//更新图片
		if(resultCode==101&&data!=null&&data.getExtras()!=null){
			// Handles result code 101 whatever the request code; deleteCounts holds picture
			// indices, and each one is removed from imageFileList, the strip and urls at the same
			// position.
			List<Integer> delList=data.getIntegerArrayListExtra("deleteCounts");
			for(int i=0;i<delList.size();i++){
				int index=delList.get(i);
				File file=imageFileList.get(index);
				imageFileList.remove(file);
				layout_imagesList.removeViewAt(index);
				
				// Indices below asyncImageSize are server pictures, so they are also removed from
				// imageUrls, the count drops by one and the draft is saved again with the new
				// count; higher indices are local files.
				if(asyncImageSize!=0){	//有网络图片的情况
					if(delList.get(i)>=asyncImageSize){
						localImageFileList.remove(file);
					}else{
						imageUrls.remove(imageUrls.get(index));
						asyncImageSize=asyncImageSize-1;
						contentWithImageAudio.setServiceImageSize(asyncImageSize);
						saveDataForReEdit(block);
					}
					urls.remove(urls.get(index));
				}else{					//没有网络图片，只有本地图片
					localImageFileList.remove(file);
					urls.remove(urls.get(index));
				}
			}
			// picNum falls by the number of deletions, freeing room under the limit of twelve.
			picNum=picNum-delList.size();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	
	/**
	 * 重新编辑时应当保存数据
	 */
	private void saveDataForReEdit(int block){
		// The draft stores the shared contentWithImageAudio object with ifNeedToSave set, under
		// the same key init reads for this block; other block values save nothing.
		SavedDataForReEdit saveObject = new SavedDataForReEdit();
		saveObject.setIfNeedToSave(true);
		saveObject.setContentWithImageAudio(contentWithImageAudio);
		if(block==1){
			SavedDataUtils.saveObject(mContext, "record", saveObject);
		}else if(block==2){
			SavedDataUtils.saveObject(mContext, "experience", saveObject);
		}else if(block==3){
			SavedDataUtils.saveObject(mContext, "problem", saveObject);
		}else if (block==4) {
			SavedDataUtils.saveObject(mContext, "cause", saveObject);
		}else if (block==5) {
			SavedDataUtils.saveObject(mContext, "deal", saveObject);
		}else if (block==6) {
			SavedDataUtils.saveObject(mContext, "remark", saveObject);
		}
	}
	
	
	private void setSelectPhotos(int pos) {
		// The album is told how many pictures already exist and the maximum of 12.
		if (picNum < 12) {
			if (pos == 0) {
				albumImageShow(picNum, 12);
			} else if (pos == 1) {
				captureImage();
			}
		} else {
			// At the limit, a toast says twelve have already been chosen and the photo panel is
			// hidden.
			Toast.makeText(context, "您已经选满12张了",
					Toast.LENGTH_SHORT).show();
			addPicBottomView.setVisibility(View.GONE);
			addPicBottomView.showTakeImageLayout(false);
		}
	}

	@Override
	protected void onMediaFileList(List<File> fileList) {
		if (fileList != null) {
			etContent.setMinLines(10);
			for (int i = 0; i < fileList.size(); i++) {
				File file = fileList.get(i);
				if (urls == null) {
					urls = new ArrayList<String>();
				}
				localImageFileList.add(file);
				imageFileList.add(file);
				layout_imagesList.addView(PictureDisplayView.createImageItem(mContext, file));
				urls.add("file://" + file.getAbsolutePath());
				picNum++;
			}
		}
	}


	@Override
	protected void onPause() {
		super.onPause();
		
		// Playback stops whenever the screen pauses; mediaForRecord may by now be the record
		// panel's player.
		if (mediaForRecord != null) {
			mediaForRecord.stopPlayerFile();
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		/*
		 * 返回键先交给底部面板处理
		 */
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the bottom panel handler returns false, the method returns false without
			// calling super, so the default back handling is skipped.
			if (!setBottomView.pressBackKey()) {
				return false;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void setupWebView(){
		webview = (WebView) findViewById(R.id.webview);
		final WebSettings mWebSettings = webview.getSettings();
		// JavaScript must be on both for the editor page and for the editor_save call from the
		// title bar.
		mWebSettings.setJavaScriptEnabled(true);
		
		//设置文本编码
		mWebSettings.setDefaultTextEncodingName("utf-8");
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);

		mWebSettings.setRenderPriority(RenderPriority.HIGH);
		// 设置背景透明
		webview.setBackgroundColor(Color.argb(0, 0, 0, 0));
		// A restore can leave content null, so it is reset before encoding.
		if (content==null) {
			content="";
		}
		// The draft HTML is sent as a URL-encoded form body named content in a POST to the editor
		// page.
		String postData= String.format("content=%s", Uri.encode(content));
		String url=String.format("%s"+"/Mobile-Report-editor.html", "https://supervisor.example");
		webview.postUrl(url, postData.getBytes()); 
		// Exposes JsInteration to the page's script under the name control.
		webview.addJavascriptInterface(new JsInteration(), "control");
	}
	
	/**
	 * Only methods annotated with JavascriptInterface can be called from the page; this class has
	 * one.
	 */
	public class JsInteration {
		@JavascriptInterface
		public void returnResult(String result){
			Log.i("tag", "returnResult result= "+result);
			JSONObject data;
			try {
				// The JSON is read for text and editor_html; optString yields an empty string for
				// a missing key.
				data = new JSONObject(result);
				Intent intent = new Intent();
				intent.putExtra("content", data.optString("text"));
				intent.putExtra("content_html", data.optString("editor_html"));
				// Pictures, the recording file and its length in seconds go into the result under
				// urls, imageFiles, audio and audioTime, with the result code that init chose for
				// this block.
				intent.putStringArrayListExtra("urls", urls);
				intent.putExtra("imageFiles", (Serializable)imageFileList);
				intent.putExtra("audio", recordFile);
				intent.putExtra("audioTime", audioDuration);
				setResult(resultCode, intent);
				finish();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	//键盘弹起或收起时的布局变化
	@Override
	public void onLayoutChange(View v, int left, int top, int right,
			int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
		// Both bottoms must be non-zero, which skips the first layout pass; a change larger than
		// keyHeight in either direction counts as the keyboard moving.
		if (oldBottom != 0 && bottom != 0 && (oldBottom - bottom > keyHeight)) { 
			//软键盘弹起
        } 
        else if (oldBottom != 0 && bottom != 0 && (bottom - oldBottom > keyHeight)) {
        	//软键盘收起
        }
	}
}
