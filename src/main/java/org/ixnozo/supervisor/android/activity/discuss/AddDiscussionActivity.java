/*
 * Runs the screen for writing a new discussion (is_reply 1) or a reply to a topic (is_reply 2). A
 * post holds a title, text with expressions, up to four images and one voice recording, and is
 * then published through NetService. Bottom panels are switched through
 * SetBottomView.setVisibilityOrBG with an index: 0 for the keyboard, 1 for faces, 2 for pictures
 * and 3 for recording. Drafts of original discussions are stored under the key "discussion"
 * through SavedDataUtils, restored at creation, and cleared on success or when the user discards
 * them. Publishing runs through AddTopicAsyncJob, which shows a progress dialog and calls
 * addTopicTask off the UI thread; the response listener then dismisses the dialog and either
 * finishes the screen or keeps a draft and may re-login.
 */
package org.ixnozo.supervisor.android.activity.discuss;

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
import org.ixnozo.supervisor.android.activity.message.ImagePreviewPagerActivity;
import org.ixnozo.supervisor.android.listener.ReLoginListener;
import org.ixnozo.supervisor.android.media.MediaSupportManager;
import org.ixnozo.supervisor.android.media.MediaSupportManagerImpl;
import org.ixnozo.supervisor.android.model.MediaFile;
import org.ixnozo.supervisor.android.model.ReplyTopic;
import org.ixnozo.supervisor.android.model.SavedDataForReEdit;
import org.ixnozo.supervisor.android.model.request.AddTopicRequest;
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

/**
 * The fields hold the compose state that the listeners share: imageFileList and the children of
 * layout_imagesList are kept at matching indexes, and recordFile with audioDuration describes the
 * single voice attachment.
 */
public class AddDiscussionActivity extends AlbumMediaBaseActivity {
	private final String NET_TAG = "AddDiscussion";
	/**
	 * Whole seconds, not milliseconds; it is multiplied by 1000 where AddRecordBottomView takes a
	 * millisecond value.
	 */
	private int audioDuration;// 音频时长

	private Button showFace, showPic, showRecord, showKeyboard;
	private InputMethodManager inputMethedManager;
	private EditText etTitle, etContent;
	private List<File> imageFileList;
	private LinearLayout layout_imagesList;
	private RelativeLayout layout_showRecord;
	private TextView tvAudioDuration;
	/**
	 * Null means the post has no voice attachment; addTopicTask, the back-key check and the draft
	 * all read it.
	 */
	private File recordFile;
	/**
	 * Replaced at runtime by the instance AddRecordBottomView hands back, so onPause stops the
	 * player that is actually in use.
	 */
	private MediaSupportManagerImpl mediaForRecord;
	private ScrollView svMsgBody;
	/**
	 * Created by AddTopicAsyncJob.onPreExecute and dismissed in the network error and response
	 * callbacks.
	 */
	private ProgressDialog progressDialog;
	private Context mContext;
	private View spiltLine;
	private SetBottomView setBottomView;
	private AddFaceBottomView addFaceBottomView;
	private AddPicBottomView addPicBottomView;
	private AddRecordBottomView addRecordBottomView;

	/**
	 * 1 publishes an original discussion and 2 replies to an existing topic; the default is
	 * overwritten from the intent extra in doOnCreate.
	 */
	private int is_reply = 1;

	/**
	 * The steps run in order. is_reply is read first, the setup methods look up the views,
	 * SetBottomView is built from the buttons and panels they found, and only then is a draft
	 * restored.
	 */
	@Override
	protected void doOnCreate() {
		setContentView(R.layout.add_discussion_activity);
		mContext = AddDiscussionActivity.this;
		mediaForRecord = new MediaSupportManagerImpl(mContext);
		// Read before the setup methods because setupTitleView and setupWidgetView both branch on
		// it.
		is_reply = getIntent().getExtras().getInt("is_reply");
		setupTitleView();
		setupWidgetView();
		setupFaceActionView();
		setupPicActionView();
		setupRecordActionView();
		setupKeyboardView();
		// Must come after every setup method, since it receives the panels and buttons they
		// assign. Earlier listeners only touch setBottomView when clicked, by which time it
		// exists.
		setBottomView = new SetBottomView(mContext, addFaceBottomView,
				addPicBottomView, addRecordBottomView, showKeyboard, showFace,
				showPic, showRecord, spiltLine);
		// Runs last because restoring a draft calls setBottomView.checkPicNum and
		// setVisibilityOrBG.
		getUnSavedData();
	}

	/**
	 * Restores a draft only for an original discussion whose saved flag is true. It replaces
	 * imageFileList and recordFile with the saved values, then rebuilds the thumbnails and the
	 * voice row from them.
	 */
	private void getUnSavedData() {
		SavedDataForReEdit savedDataForReEdit = (SavedDataForReEdit) SavedDataUtils
				.getObject(mContext, "discussion");
		if (savedDataForReEdit != null && savedDataForReEdit.isIfNeedToSave()
				&& is_reply == 1) {// 未保存且为原创信
			Toast.makeText(mContext, "当前是您未发布的草稿", Toast.LENGTH_SHORT).show();
			// 设置标题及内容
			etTitle.setText(savedDataForReEdit.getTitle());
			// The saved content is plain text; FaceUtils turns it back into text with expressions
			// before it is shown.
			etContent.setText(FaceUtils.getInstance().getExpressionString(
					context, savedDataForReEdit.getContent()));
			// 以下设置图片
			imageFileList = savedDataForReEdit.getImageFileList();
			if (imageFileList != null && imageFileList.size() > 0) {
				for (File imageFile : imageFileList) {
					layout_imagesList.addView(PictureDisplayView
							.createImageItem(mContext, imageFile));
				}
				setBottomView.checkPicNum(imageFileList);
			}
			// 以下处理语音
			recordFile = savedDataForReEdit.getRecordFile();
			if (recordFile != null) {
				layout_showRecord.setVisibility(View.VISIBLE);
				String audioTime = savedDataForReEdit.getAudioTime();
				tvAudioDuration.setText(audioTime);
				// The duration was saved as the label text, so quote characters are stripped
				// before parsing. For example, "12\"" becomes "12" and then 12 seconds.
				// Integer.parseInt throws if anything other than digits is left.
				audioDuration = Integer.parseInt(audioTime.replace("\'", "")
						.replace("\"", ""));
				// Unlike the listener set in setupRecordActionView, this one for a restored draft
				// also wires the panel's play and delete buttons.
				layout_showRecord.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (recordFile != null) {
							DeviceUtils.hideInputMethodManager(
									inputMethedManager, v);
							setBottomView.setVisibilityOrBG(3);
							// The second argument is in milliseconds, so the stored seconds are
							// scaled by 1000.
							addRecordBottomView.showBeforeLayout(false,
									audioDuration * 1000);
							addRecordBottomView.getPlayBtn().setOnClickListener(
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											mediaForRecord
													.startPlayer(recordFile
															.getPath());
											addRecordBottomView
													.setAudioPlayAnimation(
															v,
															audioDuration,
															2);
										}
									});
							addRecordBottomView.getDelBtn().setOnClickListener(
									new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											if (recordFile != null) {
												// Deletes the file on disk and clears the state, so
												// a later publish sends no audio and a later draft
												// stores no record file.
												recordFile.delete();
												recordFile = null;
												audioDuration = 0;
												layout_showRecord
														.setVisibility(View.GONE);
												addRecordBottomView
														.showBeforeLayout(
																true, 0);
											}
										}
									});
						}
					}
				});
			}
			// Uses the same index 4 that a tap on the root layout uses.
			setBottomView.setVisibilityOrBG(4);
		} else {
			Log.d("tag", "未保存内容读取失败！");
		}
	}

	/**
	 * 设置标题相关的View
	 */
	private void setupTitleView() {
		// 隐藏键盘对象
		inputMethedManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// A tap anywhere on the root layout that reaches this listener resets the panels and hides
		// the keyboard.
		LinearLayout ll_root = (LinearLayout) this.findViewById(R.id.ll_root);
		TitleView tv = (TitleView) this.findViewById(R.id.title_view);
		tv.setLeftBtnImage(R.mipmap.btn_back);
		tv.setRightBtnText(getResources().getString(R.string.publish));
		// The heading text depends on is_reply, which is why is_reply is read before this method
		// runs.
		tv.setMiddleText(getResources().getString(
				is_reply == 1 ? R.string.publish_discussion
						: R.string.reply_discussion));
		// 左边点击事件
		tv.setLeftLayoutOnClicker(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				if (is_reply == 1) {// 原创信按返回时保存草稿
					saveDataForReEdit();
				}
				// Back from the title bar always closes the screen; only originals save a draft
				// first.
				finish();
			}
		});
		// 右边点击事件
		tv.setRightLayoutOnClicker(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				// The publish job starts only when DeviceUtils.ifAvailable returns true; otherwise
				// the click does nothing beyond hiding the keyboard.
				if(DeviceUtils.ifAvailable(mContext)){
					new AddTopicAsyncJob().execute();
				}
			}
		});
		ll_root.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBottomView.setVisibilityOrBG(4);
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
			}
		});
	}

	/**
	 * 发布讨论/回复讨论
	 */
	private void addTopicTask() {
		// Runs inside AddTopicAsyncJob.doInBackground, so these upload helpers are called
		// synchronously off the UI thread before the request is built.
		ArrayList<String> imageUrlList = UploadImage.getImageUrls(imageFileList);
		String audioUrl = UploadImage.getAudioUrls(recordFile);
		ReplyTopic topic = new ReplyTopic();
		// Every post carries the areaId extra; only a reply (is_reply 2) also carries the topicId.
		topic.setAreaId(getIntent().getExtras().getInt("areaId"));
		if (is_reply == 2) {
			topic.setTopicId(getIntent().getExtras().getInt("topicId"));
		}
		// For a reply the title row is hidden, so the title is normally an empty string.
		topic.setTitle(etTitle.getText().toString());
		topic.setContent(etContent.getText().toString());
		topic.setImage(imageUrlList);
		topic.setAudio(audioUrl);
		topic.setAudioTime(audioDuration);
		topic.setIsReply(is_reply);
		AddTopicRequest request = new AddTopicRequest();
		request.setToken(ConstantUtils.token);
		request.setTopic(topic);
		Map<String, String> map = new HashMap<String, String>();
		// The whole request, token included, is serialized to JSON and sent as the single form
		// field "key".
		map.put("key", JSONUtils.getStringFromObject(request));
		// A transport error only dismisses the dialog and logs; unlike a failed response, it saves
		// no draft.
		AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(
				mContext) {
			@Override
			public void onError() {
				progressDialog.dismiss();
				Log.e(NET_TAG, "onError");
			}
		};
		new NetService(NET_TAG, errorListener).addTopic(
				new Response.Listener<BaseResponse>() {
					@Override
					public void onResponse(BaseResponse response) {
						if (response != null) {
							if (progressDialog != null) {
								progressDialog.dismiss();
							}
							// Code 1 means success. The draft is cleared (a no-op for replies),
							// and a broadcast tells listening screens to reload the discussion
							// list or the reply list.
							if (response.getCode() == 1) {
								Toast.makeText(mContext, "发布成功！",
										Toast.LENGTH_SHORT).show();
								dataNotSave();
								if (is_reply == 1) {// 收到广播后重新请求
									Intent intent = new Intent(
											"action.receiver.discussion.updated");
									sendBroadcast(intent);
								} else {// 收到广播后重新请求
									Intent intent = new Intent(
											"action.receiver.reply.updated");
									sendBroadcast(intent);
								}
								finish();
							} else {
								// Any failure of an original keeps the current input as a draft so it
								// survives a retry or a restart.
								saveDataForReEdit();
								// Not-logged-in is detected by the message text. After a
								// successful re-login the whole AddTopicAsyncJob runs again,
								// uploads included.
								if (response.getMsg().contains("用户未登录")) {
									ReLoginListener reLoginListener = new ReLoginListener(
											mContext);
									reLoginListener.reLogin();
									reLoginListener
											.setReCallInterfaceBack(new CallBack<String, Boolean>() {

												@Override
												public void execute(String tag,
														Boolean isSuccess) {
													if (isSuccess) {
														new AddTopicAsyncJob()
																.execute();
													} else {
														Toast.makeText(
																mContext,
																getResources()
																		.getString(
																				R.string.server_error),
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											});
								} else {
									// Any other failure shows the server's message and leaves the
									// screen open for another try.
									Toast.makeText(mContext, response.getMsg(),
											Toast.LENGTH_SHORT).show();
								}
							}
						}
					}
				}, map);
	}

	/**
	 * 初始化文字相关View
	 */
	private void setupWidgetView() {

		svMsgBody = (ScrollView) findViewById(R.id.sv_msg_body);

		etTitle = (EditText) findViewById(R.id.et_title);
		etContent = (EditText) findViewById(R.id.et_content);
		spiltLine = findViewById(R.id.view_spiltLine);

		// The title field gets focus first; tapping either field switches the bottom panels back
		// to keyboard mode (index 0).
		etTitle.requestFocus();
		etTitle.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBottomView.setVisibilityOrBG(0);
			}
		});
		etContent.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setBottomView.setVisibilityOrBG(0);
			}
		});
		LinearLayout ll_title_layout = (LinearLayout) findViewById(R.id.ll_title_layout);
		TextView tv_contentHint = (TextView) findViewById(R.id.tv_content_hint);
		// A reply hides the title and the content hint.
		if (is_reply == 2) {
			ll_title_layout.setVisibility(View.GONE);
			tv_contentHint.setVisibility(View.GONE);
			// 若回复楼中楼
			if (getIntent().getExtras().getBoolean("isReplyFloor")) {
				String floor = getIntent().getExtras().getString("floor");
				String username = getIntent().getExtras().getString("username");
				// When replying to a floor, the content is prefilled with a mention, for example
				// "回复3楼@" followed by the username, a colon and a newline. The cursor is then
				// moved to the end.
				etContent.setText("回复" + floor + "楼@" + username + ":\n");
				etContent.setSelection(etContent.getText().toString().length());
			}
		}
	}

	/**
	 * 表情相关的布局
	 */
	private void setupFaceActionView() {
		addFaceBottomView = (AddFaceBottomView) findViewById(R.id.add_face_bottom_view);
		// The face panel inserts expressions into the content field, not the title.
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
	 * 图片相关的布局
	 */
	private void setupPicActionView() {
		imageFileList = new ArrayList<File>();
		layout_imagesList = (LinearLayout) findViewById(R.id.layout_imagesList);
		addPicBottomView = (AddPicBottomView) findViewById(R.id.add_pic_view);
		showPic = (Button) findViewById(R.id.btn_photo);
		showPic.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setBottomView.setVisibilityOrBG(2);
				// Four images is the cap; setSelectPhotos checks the same limit again before
				// opening the album or the camera.
				if (imageFileList.size() < 4) {
					addPicBottomView.showTakeImageLayout(true);
				} else {
					Toast.makeText(AddDiscussionActivity.this,
							R.string.msg_pic_max, Toast.LENGTH_SHORT).show();
					addPicBottomView.setVisibility(View.GONE);
					addPicBottomView.showTakeImageLayout(false);
				}
			}
		});
		addPicBottomView.setPickBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectPhotos(0);
			}
		});
		addPicBottomView.setTakeBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSelectPhotos(1);
			}
		});
		addPicBottomView.setCancelBtnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				addPicBottomView.setVisibility(View.GONE);
			}
		});
		// Maps the touch x position to a thumbnail index. The width is (windowWidth / 2 + 250) / 4
		// in integer math, so a 1080-pixel window gives (540 + 250) / 4 = 197, and x = 420 selects
		// floor(420 / 197) = 2.
		layout_imagesList.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				ArrayList<String> mList = new ArrayList<String>();
				for (File file : imageFileList) {
					mList.add("file://" + file.getAbsolutePath());
				}
				// A static flag in ConstantUtils, set before the preview opens; it is shared
				// global state, not an intent extra.
				ConstantUtils.IF_ENABLE_DELETE = true;
				Intent intent = new Intent(mContext,
						ImagePreviewPagerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("imageUrlList", mList);
				int thumbnailWidth = (DeviceUtils
						.getWindowWidth(AddDiscussionActivity.this.context) / 2 + 250) / 4;
				int currentPos = (int) Math.floor((event.getX())
						/ thumbnailWidth);
				if (currentPos < 0 || currentPos > mList.size()) {
					currentPos = 0;
				}
				bundle.putInt("currentPos", currentPos);
				intent.putExtras(bundle);
				startActivityForResult(intent, 200);
				// Returning false leaves the touch event unconsumed.
				return false;
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only resultCode 101 matters, whatever the request code was. deleteCounts holds indexes
		// that are applied one at a time, so each one refers to the list after the earlier
		// removals; [0, 0] removes the first two images. Each file and its thumbnail view are
		// removed at the same index to keep them aligned.
		if (resultCode == 101 && data != null && data.getExtras() != null) {
			ArrayList<Integer> deleteCounts = data
					.getIntegerArrayListExtra("deleteCounts");
			for (int i = 0; i < deleteCounts.size(); i++) {
				imageFileList.remove(imageFileList.get(deleteCounts.get(i)));
				layout_imagesList.removeViewAt(deleteCounts.get(i));
			}
			setBottomView.checkPicNum(imageFileList);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	// 0: 从相册选择, 1: 拍照
	private void setSelectPhotos(int requestCode) {
		// Mode 0 opens the album and mode 1 the camera. The current count is passed to
		// albumImageShow with the maximum of 4.
		int count = imageFileList.size();
		if (count < 4) {
			if (requestCode == 0) {
				this.albumImageShow(imageFileList.size(), 4);
			} else if (requestCode == 1) {
				this.captureImage();
			}
		} else {
			Toast.makeText(context, "您已经选满4张了", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onMediaFileList(List<File> mediaFileList) {
		// Called with newly picked or captured files, which are appended to both the list and the
		// thumbnail strip. The picture button is re-checked after each addition.
		if (mediaFileList != null) {
			// The content field is enlarged and the scroll view jumps to the bottom so the new
			// attachments come into view.
			etContent.setMinLines(10);
			svMsgBody
					.fullScroll(android.widget.ScrollView.FOCUS_DOWN);
			for (int i = 0; i < mediaFileList.size(); i++) {
				imageFileList.add(mediaFileList.get(i));
				layout_imagesList.addView(PictureDisplayView.createImageItem(
						mContext, mediaFileList.get(i)));
				setBottomView.checkPicNum(imageFileList);
			}
		}
	}

	/**
	 * 语音相关的布局
	 */
	private void setupRecordActionView() {
		layout_showRecord = (RelativeLayout) findViewById(R.id.layout_showRecord);
		addRecordBottomView = (AddRecordBottomView) findViewById(R.id.add_record_view);
		showRecord = (Button) findViewById(R.id.btn_voice2);
		tvAudioDuration = (TextView) findViewById(R.id.tv_audioDuration);
		showRecord.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				/** 隐藏键盘、打开录音layout **/
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				setBottomView.setVisibilityOrBG(3);

			}
		});
		addRecordBottomView.setRecordFileCallBack(new Closure<MediaFile>() {

			@Override
			public void execute(MediaFile t) {
				// A recording with a file sets the voice state. Milliseconds are rounded to
				// seconds, so 1499 ms gives 1 and 1500 ms gives 2. Anything else clears the voice
				// state.
				if (t != null && t.getFile() != null) {
					layout_showRecord.setVisibility(View.VISIBLE);
					etContent.setMinLines(10);
					recordFile = t.getFile();
					audioDuration = Math.round((float) t.getMillis() / 1000);
					tvAudioDuration.setText(StringUtils
							.formatAudioDuration(audioDuration));
				} else {
					layout_showRecord.setVisibility(View.GONE);
					recordFile = null;
					audioDuration = 0;
				}
				// This replaces any listener set during draft restore with one that only opens the
				// record panel.
				layout_showRecord.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (recordFile != null) {
							DeviceUtils.hideInputMethodManager(
									inputMethedManager, v);
							setBottomView.setVisibilityOrBG(3);
						}
					}
				});
			}
		});
		addRecordBottomView.setCallMediaInstanceBcak(new CallBack<String, MediaSupportManager>() {

			@Override
			public void execute(String tag, MediaSupportManager t) {
				// Keeps the instance the record panel actually uses, so onPause can stop its
				// playback.
				mediaForRecord = (MediaSupportManagerImpl) t;
			}
		});
	}

	/**
	 * 键盘输入layout
	 */
	private void setupKeyboardView() {
		showKeyboard = (Button) findViewById(R.id.btn_keyboard);
		showKeyboard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBottomView.setVisibilityOrBG(0);
				DeviceUtils.showKeyBoard(v);
			}
		});
	}

	@Override
	protected void onPause() {
		// Playback of a recording stops whenever the screen leaves the foreground.
		super.onPause();
		if (mediaForRecord != null) {
			mediaForRecord.stopPlayerFile();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When pressBackKey returns false, the method returns without calling super.onKeyDown,
			// so the default back handling does not run and the screen stays open.
			if (!setBottomView.pressBackKey()) {
				return false;
			} else {
				// && binds tighter than ||, so the test reads (original and content not empty) or
				// images exist or a recording exists. A reply with attachments therefore also
				// shows the dialog, although saving and discarding both return early for replies.
				if (is_reply == 1
						&& StringUtils.isNotEmpty(etContent.getText()
								.toString())
								|| (imageFileList != null && imageFileList
										.size() > 0) || recordFile != null) {// 讨论未保存需要提示保存
					AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
					builder.setMessage("尚未发布讨论，需要保存吗？");
					builder.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									saveDataForReEdit();
									dialog.dismiss();
									finish();
								}
							});
					builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dataNotSave();
									dialog.dismiss();
									finish();
								}
							});
					builder.create().show();
					// Consumes the key so the screen closes only through the dialog buttons.
					return true;
				}
			}
		}
		// With nothing to keep, the default back handling runs and the stored draft is left
		// untouched.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Only originals keep a draft. The title is trimmed, the content is kept raw, and the image
	 * list and record file are stored as they are.
	 */
	private void saveDataForReEdit() {
		if (is_reply != 1) {
			return;
		}
		SavedDataForReEdit edit = new SavedDataForReEdit();
		edit.setIfNeedToSave(true);// 需要保存
		edit.setTitle(etTitle.getText().toString().trim());
		edit.setContent(etContent.getText().toString());
		edit.setImageFileList(imageFileList);
		edit.setRecordFile(recordFile);
		// The duration is stored as the visible label text rather than audioDuration, which is why
		// getUnSavedData strips quote characters before parsing.
		edit.setAudioTime(tvAudioDuration.getText().toString().trim());
		SavedDataUtils.saveObject(mContext, "discussion", edit);
	}

	/**
	 * Overwrites the stored draft with an empty record whose flag is false, so getUnSavedData
	 * skips it. A reply leaves the original's draft alone.
	 */
	private void dataNotSave() {
		if (is_reply != 1) {
			return;
		}
		SavedDataForReEdit edit = new SavedDataForReEdit();
		edit.setIfNeedToSave(false);// 不需要保存
		SavedDataUtils.saveObject(mContext, "discussion", edit);
	}

	/**
	 * 发布讨论
	 */
	private class AddTopicAsyncJob extends AsyncTask<String, Integer, String>{

		/**
		 * The progress dialog is shown on the UI thread before the background work starts. The
		 * last two arguments make it indeterminate and not cancelable, so it stays until a network
		 * callback dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			// 显示进度条
			super.onPreExecute();
			progressDialog = ProgressDialog
					.show(AddDiscussionActivity.this,
							getResources().getString(
									R.string.is_publishing),
							getResources().getString(R.string.wait), true,
							false);
		}
		
		@Override
		protected String doInBackground(String... params) {
			// 后台处理
			addTopicTask();
			// The result is unused and onPostExecute is empty; the outcome is handled entirely by
			// the NetService callbacks in addTopicTask.
			return null;
		}
		
		@Override
		protected void onPostExecute(String result) {
		}

	}
}
