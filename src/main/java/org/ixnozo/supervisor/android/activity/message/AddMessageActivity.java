/*
 * Composes a message and sends it to the server, either as a new message whose unsent input is
 * kept as a draft or as a reply prefilled from intent extras. doOnCreate wires every view, builds
 * SetBottomView from the panels and buttons, then either restores the draft or fills the reply
 * fields. The face, picture and recording panels share imageFileList, recordFile and audioDuration
 * with the send path and the draft helpers. Sending runs SendMsgAsyncJob, whose background step
 * builds the request and hands it to NetService. The response either closes the screen or saves a
 * draft, and may trigger a re-login followed by a resend.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.AlbumMediaBaseActivity;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.media.MediaSupportManager;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.model.Message;
import org.ixnozo.supervisor.android.model.SavedDataForReEdit;
import org.ixnozo.supervisor.android.model.request.PublishMessageRequest;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.UploadImage;
import org.ixnozo.supervisor.android.utils.CallBack;
import org.ixnozo.supervisor.android.utils.Closure;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.FaceUtils;
import org.ixnozo.supervisor.android.utils.JSONUtils;
import org.ixnozo.supervisor.android.utils.SavedDataUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;
import org.ixnozo.supervisor.android.view.AddFaceBottomView;
import org.ixnozo.supervisor.android.view.AddPicBottomView;
import org.ixnozo.supervisor.android.view.AddRecordBottomView;
import org.ixnozo.supervisor.android.view.PictureDisplayView;
import org.ixnozo.supervisor.android.view.SetBottomView;
import org.ixnozo.supervisor.android.view.TitleView;

public class AddMessageActivity extends AlbumMediaBaseActivity {

	/**
	 * Set to this activity in doOnCreate and used for dialogs, toasts, storage and network calls.
	 */
	private Context mContext;
	/**
	 * Shown by SendMsgAsyncJob before sending and dismissed from the NetService response or error
	 * callback, not by the task itself.
	 */
	private ProgressDialog progressDialog;
	private InputMethodManager inputMethedManager;

	private EditText etAddressee, etTitle, etContent;
	private RelativeLayout layout_showRecord;
	
	private LinearLayout layout_imagesList;

	
	private ScrollView svMsgBody;

	private Button showKeyboard, showFace, showPic, showRecord;
	private TextView tvAudioDuration;
	private View spiltLine;
	
	private SetBottomView setBottomView;
	private AddFaceBottomView addFaceBottomView;
	private AddPicBottomView addPicBottomView;
	private AddRecordBottomView addRecordBottomView;

	/**存储图片文件*/
	private List<File> imageFileList;
	/** 录音文件 */
	private File recordFile;
	/**
	 * Length of the current recording in whole seconds, 0 when there is none; multiplied by 1000
	 * wherever milliseconds are needed.
	 */
	private int audioDuration = 0;

	/**存储录音*/
	private MediaSupportManagerImpl mediaForRecord;

	private String savedContent = "";

	/**
	 * Overwritten from the intent in doOnCreate. A value of 1 gives the draft-backed compose mode
	 * with a chooser-driven addressee; any other value gives the reply mode filled by fillInData.
	 */
	private int is_reply = 1;
	private ArrayList<String> dataList = new ArrayList<>();

	private final String NET_TAG = "AddMessage";
	/**
	 * These three lists are replaced together by the addressee chooser result; only ids and names
	 * go into a draft.
	 */
	private ArrayList<String> selectAcceptId = new ArrayList<>();
	private ArrayList<String> selectAcceptName = new ArrayList<>();
	private ArrayList<String> selectAcceptHXName = new ArrayList<>();


	@Override
	protected void doOnCreate() {
		setContentView(R.layout.add_message_activity);
		mContext = this;
		mediaForRecord = new MediaSupportManagerImpl(mContext);
		// Bundle.getInt returns 0 when the key is absent, which selects reply mode.
		is_reply = getIntent().getExtras().getInt("is_reply");
		setupTitleView();
		setupEditTextView();
		setupFaceActionView();//表情
		setupPicActionView();//图片
		setupRecordActionView();
		setupKeyboardView();
		// Built only after every setup method has found its views, because it takes those panels
		// and buttons; the click listeners set up earlier read this field only when clicked, after
		// it is assigned.
		setBottomView = new SetBottomView(mContext, addFaceBottomView, addPicBottomView, addRecordBottomView, showKeyboard, showFace, showPic, showRecord,spiltLine);
		//读取缓存数据，判别是新建，还是再编辑
		if(is_reply ==1){
			// Draft restore runs after setBottomView exists because it calls checkPicNum and
			// setVisibilityOrBG on it.
			getUnSavedData();
		}else{
			fillInData();
		}

	}


	//读取缓存内容，并添加至相应的新建模块中
	private void getUnSavedData() {
		// Reads the same "message" key that saveDataForReEdit and dataNotSave write.
		SavedDataForReEdit savedData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "message");
		if (savedData != null && savedData.isIfNeedToSave() && is_reply == 1) {
			Toast.makeText(mContext, "当前是您未发布的草稿", Toast.LENGTH_SHORT).show();
			//填空
			etTitle.setText(savedData.getTitle());
			// Saved content is plain text; FaceUtils turns it back into the expression form shown
			// in the content box.
			etContent.setText(FaceUtils.getInstance().getExpressionString(context,savedData.getContent()));
			selectAcceptId = savedData.getAcceptId();
			selectAcceptName = savedData.getAcceptName();
			putAcceptNameInEditText(selectAcceptName);

			// Replaces the empty list made in setupPicActionView, so later additions and removals
			// act on the restored list; each file gets a thumbnail in list order, keeping list
			// position and child view index equal.
			imageFileList = savedData.getImageFileList();
			if (imageFileList != null && imageFileList.size() > 0) {
				for (File imageFile : imageFileList) {
					layout_imagesList.addView(PictureDisplayView.createImageItem(mContext, imageFile));
				}
				setBottomView.checkPicNum(imageFileList);
			}

			recordFile = savedData.getRecordFile();
			if (recordFile != null) {
				layout_showRecord.setVisibility(View.VISIBLE);
				String duration = savedData.getAudioTime();
				tvAudioDuration.setText(duration);
				// The saved duration is the label text, so quote marks are stripped before
				// parsing, e.g. 12" becomes 12 seconds, later passed on as 12000 milliseconds.
				audioDuration = Integer.parseInt(duration.replace("'", "").replace("\"", ""));

				//点击播放录音
				layout_showRecord.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Tapping the record strip opens the record panel in mode 3 ready to play,
						// and attaches play and delete handlers for the restored file.
						if (recordFile != null) {
							DeviceUtils.hideInputMethodManager(inputMethedManager, v);
							setBottomView.setVisibilityOrBG(3);
							addRecordBottomView.showBeforeLayout(false, audioDuration * 1000);
							addRecordBottomView.getPlayBtn().setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									mediaForRecord.startPlayer(recordFile.getPath());
									addRecordBottomView.setAudioPlayAnimation(v, audioDuration, 2);
								}
							});
							//点击删除录音
							addRecordBottomView.getDelBtn().setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									if (recordFile != null) {
										// Deletes the file from disk and clears both fields so
										// that sending and draft saving see no recording.
										recordFile.delete();
										recordFile = null;
										audioDuration = 0;
										layout_showRecord.setVisibility(View.GONE);
										addRecordBottomView.showBeforeLayout(true, 0);
									}
								}
							});
						}
					}
				});
			}

			//设置底部显示layout
			setBottomView.setVisibilityOrBG(4);
		} else {
			// Reached when there is no stored draft or its save flag is false, as written by
			// dataNotSave.
			Log.d("tag", "未保存内容读取失败！");
		}
	}
	private void fillInData(){
		//发给谁
		String[] acceptNames = getIntent().getExtras().getStringArray("receiverId");
		// Receiver ids from the intent become the list sent with the reply.
		for (int i = 0; i < acceptNames.length; i++) {
			selectAcceptId.add(acceptNames[i]);
		}
		String accName = "";
		String[] acceptUserNames = getIntent().getExtras().getStringArray("msgReceiver");
		if (acceptUserNames!=null){
			//选择发送对象
			if (acceptUserNames.length == 1){
				// One name is shown as is; several show the first plus a count, e.g. A, B, C give
				// "A等3人". A null or empty array leaves the field empty.
				accName = acceptUserNames[0];
			}
			if (acceptUserNames.length > 1){
				accName = acceptUserNames[0] + "等" + acceptUserNames.length + "人";
			}
		}
		etAddressee.setText(accName);
		etTitle.setText("re: " + getIntent().getExtras().getString("msgTitle"));
		// Reply title and addressee are fixed, so neither field can take focus.
		etTitle.setFocusable(false);
		etAddressee.setFocusable(false);
	}

	/**
	 * 设置Title的事件
	 * */
	private void setupTitleView() {
		inputMethedManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		final LinearLayout titleLayout = (LinearLayout)findViewById(R.id.ll_root);
		final TitleView titleView = (TitleView) findViewById(R.id.title_view);

		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setRightBtnText(getResources().getString(R.string.send));
		// is_reply is already read from the intent when this runs; 1 selects the send title,
		// anything else the reply title.
		titleView.setMiddleText(is_reply ==  1?getResources().getString(R.string.send_message):getResources().getString(R.string.reply_message));
		
		//返回键，关闭activity
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
            public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				// Only compose mode keeps a draft; a reply is dropped on the title back button.
				if(is_reply == 1){
					saveDataForReEdit();
				}
				finish();			    
			}
		});

        titleView.setRightLayoutOnClicker(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            DeviceUtils.hideInputMethodManager(inputMethedManager, v);
	    	// Sending starts only when DeviceUtils.ifAvailable reports true; otherwise the tap
	    	// only hides the keyboard.
	    	if(DeviceUtils.ifAvailable(mContext)){
	    		//判断网络是否正常，才进行发送的功能
			  SendMsgAsyncJob sendMsgAsyncJob = new SendMsgAsyncJob();
			  sendMsgAsyncJob.execute();
			}
            }
        });
        
        //设置点击区域，隐藏bottomLayout。底部表情、图片等布局。
        titleLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 4 closes the bottom panels together; it is also applied after a draft is
				// restored.
				setBottomView.setVisibilityOrBG(4);
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
			}
		});   
	}

	/**
	 * 设置输入框EditText
	 * */
	private void setupEditTextView() {
		svMsgBody = (ScrollView) findViewById(R.id.sv_msg_body);

		etAddressee = (EditText) findViewById(R.id.et_addressee);
		etTitle = (EditText) findViewById(R.id.et_title);
		etContent = (EditText) findViewById(R.id.et_content);

		// In compose mode the addressee box takes no typing; tapping it opens the chooser with the
		// current selection, whose result arrives with result code 100.
		if(is_reply == 1){
			etTitle.requestFocus();
			etAddressee.setFocusable(false);
			etAddressee.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(AddMessageActivity.this, ChooseAddresseeActivity.class);
					intent.putExtra("msg_or_discuss",0);
					intent.putStringArrayListExtra("existsHXNames",selectAcceptHXName);
					intent.putStringArrayListExtra("existsId",selectAcceptId);
					intent.putStringArrayListExtra("existsName",selectAcceptName);
					startActivityForResult(intent, 200);
				}
			});
		}

		etTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Mode 0 is the text-entry state, shared by the title, the content and the
				// keyboard button.
				setBottomView.setVisibilityOrBG(0);
			}
		});

		etContent.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBottomView.setVisibilityOrBG(0);
			}
		});

		spiltLine = findViewById(R.id.view_spiltLine);
	}

	private void sendMessageTask() {

		// Runs on the AsyncTask worker thread, so these upload helpers, which turn local image and
		// audio files into URLs, run off the main thread before the request is built.
		ArrayList<String> imageUrls = UploadImage.getImageUrls(imageFileList);
		String audioUrl = UploadImage.getAudioUrls(recordFile);
		
		Message msg = new Message();
		msg.setAcceptId(selectAcceptId);
		msg.setTitle(etTitle.getText().toString());
		msg.setContent(etContent.getText().toString());
		msg.setImage(imageUrls);//图片
		msg.setAudio(audioUrl);//录音
		msg.setAudioTime(audioDuration);//录音时长
		
		PublishMessageRequest request = new PublishMessageRequest();
		// The global token goes with every send; a "not logged in" reply below leads to re-login.
		request.setToken(ConstantUtils.token);
		request.setMessage(msg);

		Map<String, String> postReq = new HashMap<>();
		// The whole request travels as one JSON string under the form field "key".
		postReq.put("key", JSONUtils.getStringFromObject(request));
		Log.e(NET_TAG, postReq + "");
		new NetService(NET_TAG, new AbstractVolleyErrorListener(mContext) {

					@Override
					public void onError() {
						// Dismissing here as well as in the response path keeps the screen usable
						// after a failed request.
						progressDialog.dismiss();
						Log.e(NET_TAG, "onError");
					}
				}
		).sendMessage(new Response.Listener<BaseResponse>() {

						  @Override
						  public void onResponse(BaseResponse response) {
							  if (progressDialog!=null){
								  progressDialog.dismiss();
							  }
							  // Code 1 is the only success: the draft flag is cleared, a broadcast
							  // with action action.receiver.message.updated is sent for listeners
							  // to refresh, and the screen closes.
							  if (response != null && response.getCode() == 1) {
								  Toast.makeText(mContext, "发送成功！", Toast.LENGTH_SHORT).show();
								  dataNotSave();

								  //发送广播更新MsgFragment
				            		Intent intent = new Intent("action.receiver.message.updated");
				            		sendBroadcast(intent);

								  finish();
							  } else {
								  // 操作失败
								  //保存数据，为下次编辑
								  saveDataForReEdit();
								  // Every failure first saves a draft (compose mode only) so the
								  // input survives; a null response then just shows a server
								  // error.
								  if (response == null) {
									  Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
									  return;
								  }
								  // A message containing the not-logged-in text starts
								  // ReLoginListener; when its callback reports success the send is
								  // retried with a new task, since an AsyncTask instance can
								  // execute only once.
								  if (response.getMsg().contains("用户未登录")) {
									  ReLoginListener listener = new ReLoginListener(mContext);
									  listener.reLogin();
									  listener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
										  @Override
										  public void execute(String key, Boolean login) {
											  if (login) {
												  new SendMsgAsyncJob().execute();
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
					  }
				, postReq);
	}

	/**
	 * 以下：表情、拍照、录音模块
	 * */
	
	/**
	 * 初始化表情界面
	 * */
	private void setupFaceActionView() {
		addFaceBottomView = (AddFaceBottomView) findViewById(R.id.add_face_bottom_view);
		// Faces picked in this panel go into the content box, not the title.
		addFaceBottomView.setInputContent(etContent);
		showFace = (Button) findViewById(R.id.btn_face);
		showFace.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setBottomView.setVisibilityOrBG(1);
			}
		});
	}

	/**
	 * 初始化拍照界面
	 * */
	private void setupPicActionView() {
		// Starts empty; getUnSavedData may replace it with the draft's list.
		imageFileList = new ArrayList<File>();
		layout_imagesList = (LinearLayout) findViewById(R.id.layout_imagesList);
		addPicBottomView = (AddPicBottomView) findViewById(R.id.add_pic_view);
		showPic = (Button) findViewById(R.id.btn_photo);
		showPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setBottomView.setVisibilityOrBG(2);
				// At most four images; at four the panel is hidden and a limit message is shown
				// instead.
				if (imageFileList.size() < 4) {
					addPicBottomView.showTakeImageLayout(true);
				} else {
					Toast.makeText(AddMessageActivity.this, R.string.msg_pic_max, Toast.LENGTH_SHORT).show();
					addPicBottomView.setVisibility(View.GONE);
					addPicBottomView.showTakeImageLayout(false);
				}
			}
		});

		/**
		 * 设置图片添加的布局；
		 * */
		//添加图片
		addPicBottomView.setPickBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 0 picks from the album and 1 captures with the camera, as handled in
				// setSelectPhotos.
				setSelectPhotos(0);
			}
		});
		//拍照
		addPicBottomView.setTakeBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectPhotos(1);
			}
		});
		//取消
		addPicBottomView.setCancelBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPicBottomView.setVisibility(View.GONE);
			}
		});

		//预览图片
		layout_imagesList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				List<String> imageUrlList = new ArrayList<>();
				for (File imageFile : imageFileList) {
					imageUrlList.add("file://" + imageFile.getAbsolutePath());
				}
				// Set before opening the preview; deletions made there come back with result code
				// 101 and are applied in onActivityResult.
				ConstantUtils.IF_ENABLE_DELETE = true;
				Intent intent = new Intent(AddMessageActivity.this, ImagePreviewPagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("imageUrlList", (ArrayList<String>) imageUrlList);
				int width = DeviceUtils.getWindowWidth(context);
				// The touch x is mapped to a fixed-width thumbnail slot, e.g. a 1080 wide window
				// gives 1080/2+250 = 790, then 790/4 = 197 by integer division; a touch at x 450
				// gives floor(450/197) = 2, the third image.
				width = width / 2 + 250;
				width = width / 4;
				int currentPos = (int) Math.floor(event.getX() / width);
				// A negative position, or one at or past the image count, falls back to the first
				// image.
				bundle.putInt("currentPos", (currentPos < 0 || currentPos >= imageUrlList.size() ? 0 : currentPos));
				intent.putExtras(bundle);
				AddMessageActivity.this.startActivityForResult(intent,200);
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});
	}

	/**
	 * 初始化录音界面
	 */
	private void setupRecordActionView() {
		layout_showRecord = (RelativeLayout) findViewById(R.id.layout_showRecord);
		addRecordBottomView = (AddRecordBottomView) findViewById(R.id.add_record_view);
		showRecord = (Button) findViewById(R.id.btn_voice);
		tvAudioDuration = (TextView) findViewById(R.id.tv_audioDuration);
		showRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setBottomView.setVisibilityOrBG(3);
			}
		});
		
		addRecordBottomView.setRecordFileCallBack(new Closure<MediaFile>() {
			@Override
			public void execute(MediaFile param) {
				// A null MediaFile or file means there is no recording; both fields are reset so
				// sending and drafts carry no audio.
				if(param!=null && param.getFile()!=null){
					//录音后，显示layout，以及点击播放录音
					layout_showRecord.setVisibility(View.VISIBLE);
					etContent.setMinLines(8);
					recordFile = param.getFile();
					// Milliseconds are rounded to the nearest second, e.g. 4600 ms becomes 5.
					audioDuration = Math.round((float) param.getMillis() / 1000);
					tvAudioDuration.setText(StringUtils.formatAudioDuration(audioDuration));
				}else{
					//隐藏layout，录音柄为空
					layout_showRecord.setVisibility(View.GONE);
					recordFile = null;
					audioDuration = 0;
				}

				//点击播放录音
				layout_showRecord.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// This listener replaces any set during draft restore, so after a new
						// recording a tap on the strip only reopens the record panel.
						if (recordFile != null) {
							DeviceUtils.hideInputMethodManager(inputMethedManager, v);
							setBottomView.setVisibilityOrBG(3);
						}
					}
				});
				
			}
		});
		
		addRecordBottomView.setCallMediaInstanceBcak(new CallBack<String, MediaSupportManager>() {
			@Override
			public void execute(String key, MediaSupportManager value) {
				// The record panel supplies its own media manager, which replaces the one made in
				// doOnCreate so onPause stops the instance the panel plays through.
				mediaForRecord = (MediaSupportManagerImpl) value;
			}
		});

	}

	//图片
	private void setSelectPhotos(int id){
		// Same four-image cap as the panel button; the album picker from the base class receives
		// the current count and the cap of 4.
		if(imageFileList.size()<4){
			if(id==0){
				albumImageShow(imageFileList.size(),4);
			}else if(id == 1){
				captureImage();
			}
		}else{
			Toast.makeText(context, "您已经选满4张了", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * 覆盖基类方法，返回多个图片数据
	 * */
	@Override
	protected void onMediaFileList(List<File> files){
		// Files from album or camera are appended to imageFileList and as thumbnails in the same
		// order, keeping list position and child view index equal, which the index-based deletion
		// in onActivityResult relies on.
		if (files != null) {
			etContent.setMinLines(8);
			svMsgBody.fullScroll(ScrollView.FOCUS_DOWN);
			for (int i = 0; i < files.size(); i++) {
				imageFileList.add(files.get(i));
				layout_imagesList.addView(PictureDisplayView.createImageItem(mContext, files.get(i)));
			}
			setBottomView.checkPicNum(imageFileList);
		}
	}
	
	/**
	 * 处理选择收件人和预览中删除图片的返回结果
	 * */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("tag", "onActivityResult()"+requestCode);
		// The chooser and the preview are both started with request code 200, so branches are
		// chosen by result code alone: 100 for receivers, 101 for image deletions.
		if(resultCode == 100 && data!=null && data.getExtras()!=null){
			selectAcceptId = data.getStringArrayListExtra("acceptId");
			selectAcceptName = data.getStringArrayListExtra("acceptName");
			selectAcceptHXName = data.getStringArrayListExtra("acceptUserName");
			putAcceptNameInEditText(selectAcceptName);
		}
		if(resultCode == 101 && data!=null && data.getExtras()!=null){
			ArrayList<Integer> deleteCounts = data.getIntegerArrayListExtra("deleteCounts");
			for(int count = 0; count < deleteCounts.size(); count++){
				// Each index is applied to the list as it stands after earlier removals in this
				// loop, and the same index removes the matching thumbnail.
				imageFileList.remove(imageFileList.get(deleteCounts.get(count)));
				layout_imagesList.removeViewAt(deleteCounts.get(count));
			}
			setBottomView.checkPicNum(imageFileList);
		}
		// Passed on so the base class still handles its own album and camera results.
		super.onActivityResult(requestCode, resultCode, data);

	}
	private void putAcceptNameInEditText(ArrayList<String> selectAcceptName) {
		String strAcceptUser = "";
		if(selectAcceptName!=null){
			for (int i = 0; i < selectAcceptName.size(); i++) {
				// Names are joined with semicolons, e.g. A and B give "A;B"; a null list gives an
				// empty field.
				strAcceptUser = strAcceptUser + selectAcceptName.get(i);
				if(i != selectAcceptName.size()-1){
					strAcceptUser = strAcceptUser + ";";
				}
			}
		}
		etAddressee.setText(strAcceptUser);
	}

	/**
	 * 显示键盘
	 * */
	private void setupKeyboardView() {
		showKeyboard = (Button) findViewById(R.id.btn_keyboard);
		showKeyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Switches to text mode before raising the keyboard.
				setBottomView.setVisibilityOrBG(0);
				DeviceUtils.showKeyBoard(v);
			}
		});
	}

	/**
	 * 拦截返回键
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// pressBackKey decides the path: false returns false without calling the superclass,
			// true goes on to the unsent-data check.
			boolean ifReturnBack = setBottomView.pressBackKey();
			spiltLine.setVisibility(View.GONE);
			if (ifReturnBack) {
				// Only content, images or a recording prompt the dialog; a title alone does not.
				// Whether or not the dialog is shown, the superclass handler runs afterwards.
				if (StringUtils.isNotEmpty(etContent.getText().toString())
						|| (imageFileList != null && imageFileList.size() > 0) || recordFile != null) {
					// In reply mode both buttons just close the screen, since both draft helpers
					// return at once.
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage("尚未发送消息，需要保存吗？");
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//保存数据
							saveDataForReEdit();
							dialog.dismiss();
							finish();
						}
					});
					builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							//不保存数据
							dataNotSave();
							dialog.dismiss();
							finish();
						}
					});
					builder.create().show();
				}
			} else {
				return false;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Written under the key "message", which is the same key getUnSavedData reads. Title and
	 * content are trimmed. A reply keeps no draft.
	 */
	private void saveDataForReEdit() {
		if (is_reply != 1) {
			return;
		}
		SavedDataForReEdit savedDataForReEdit = new SavedDataForReEdit();
		savedDataForReEdit.setIfNeedToSave(true);
		savedDataForReEdit.setAcceptId(selectAcceptId);
		savedDataForReEdit.setAcceptName(selectAcceptName);
		savedDataForReEdit.setTitle(etTitle.getText().toString().trim());
		savedDataForReEdit.setContent(etContent.getText().toString().trim());

		savedDataForReEdit.setImageFileList(imageFileList);
		savedDataForReEdit.setRecordFile(recordFile);
		// Stored as the label text, which getUnSavedData strips of quote marks and parses back
		// into seconds.
		savedDataForReEdit.setAudioTime(tvAudioDuration.getText().toString().trim());

		// Overwrites any earlier draft under the same key.
		SavedDataUtils.saveObject(mContext, "message", savedDataForReEdit);
	}

	//设置不保存数据
	private void dataNotSave() {
		// The draft is not removed; it is replaced by a record whose save flag is false, which
		// getUnSavedData treats as no draft. A reply leaves the new message's draft alone.
		if (is_reply != 1) {
			return;
		}
		SavedDataForReEdit savedDataForReEdit = new SavedDataForReEdit();
		savedDataForReEdit.setIfNeedToSave(false);

		SavedDataUtils.saveObject(mContext, "message", savedDataForReEdit);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(mediaForRecord!=null){
			// Stops playback when the screen leaves the foreground.
			mediaForRecord.stopPlayerFile();
		}
	}

	/**
	 * 类：处理数据上传
	 */
	private class SendMsgAsyncJob extends AsyncTask<String, Integer, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate and not cancelable, so the user waits until a NetService callback
			// dismisses it.
			progressDialog = ProgressDialog.show(mContext, getResources().getString(R.string.is_sending),
					getResources().getString(R.string.wait), true, false);
		}

		@Override
		protected String doInBackground(String... params) {
			// Only starts the request; the outcome arrives later through NetService callbacks, so
			// this returns null and onPostExecute has nothing to do.
			sendMessageTask();
			return null;
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}

}
