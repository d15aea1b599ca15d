/*
 * Runs a form for creating or editing an event record with tags, a time and three rich content
 * blocks: cause (block 4), handling process (block 5) and remark (block 6). Each block is rendered
 * from one of three sources: a server record when the extra classType is 2, a local draft
 * otherwise, or the result of AddContentActivity. Each loader fills a set of shared scratch fields
 * and persists the block through SavedDataUtils under the keys cause, deal or remark. Click
 * handlers and addRecordTask later read the block back from that storage, not from the views.
 * Saving either stores a draft (sendTo 0) or submits (sendTo 1). On success all drafts are
 * cleared, a broadcast is sent and the screen closes.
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
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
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

public class AddEventActivity extends Activity implements OnClickListener {
	private InputMethodManager inputMethedManager;
	private PublicTimerSelectorView timerView;
	private SaveRecordView saveRecordView;

	private RelativeLayout rlLabelLayout;
	private TagGroup mTagGroup;
	private EditText etTime;
	/**
	 * The three block views; blocks are identified elsewhere by the codes 4, 5 and 6 in this
	 * order.
	 */
	ContentWithImageAudioView viewCause, viewDealWith, viewRemark;
	/**
	 * Scratch state for whichever block was loaded last; initView, setContentData and setDraftData
	 * each overwrite it before copying it into contentWithImageAudio.
	 */
	private List<File> imageFileList = new ArrayList<File>();
	private ArrayList<String> urls = new ArrayList<String>();
	private ArrayList<String> imageUrls = new ArrayList<String>();
	private File recordFile;
	private int audioDuration = 0;

	private Context mContext;
	private final String NET_TAG = "AddRecord";
	/**
	 * recordId stays 0 for a new record, and addRecordTask only sends an id when it is non-zero;
	 * schoolId comes from the launching intent in both modes.
	 */
	private int recordId = 0, tabId = 0, schoolId = 0, serviceImageSize = 0;
	private String tabName = "", savedContent = "";
	private ProgressDialog progressDialog;
	private MediaSupportManagerImpl mediaForRecord;
	/**
	 * contentWithImageAudio is a single shared holder reused for every block: it is refilled, then
	 * persisted by saveDataForReEdit before the next block overwrites it. content1 to content3
	 * hold the cause, deal and remark blocks as loaded.
	 */
	ContentWithImageAudio contentWithImageAudio = new ContentWithImageAudio(), content1 = new ContentWithImageAudio(), content2 = new ContentWithImageAudio(), content3 = new ContentWithImageAudio();
	private Record record;//记录详情
	/**
	 * Filled by getSavedData with the stored copy of one block, so listeners see the data as last
	 * persisted rather than the scratch fields.
	 */
	private SavedDataForReEdit savedData = null;
	/**
	 * Image counts per block; their sum is sent to AddContentActivity as picNum.
	 */
	private int causePicNum = 0, dealWithPicNum = 0, remarkPicNum = 0;
	View popupParentView;
	private ArrayList<String> tabNameList = new ArrayList<String>();//标签名集合
	private ArrayList<String> tabIdList = new ArrayList<String>();//标签id集合
	private String content;//本地获取设置的富文本
	/**
	 * Index of the thumbnail under the last touch, set by the thumbnail strip touch listeners
	 * before their click listeners read it.
	 */
	private int currentPos = 0;

	/**
	 * Builds the title bar and widgets first, because both loaders write into those views.
	 * classType 2 means an existing record is loaded from the server by recordId; any other value
	 * restores the local draft.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_event_activity);
		mContext = this;
		mediaForRecord = new MediaSupportManagerImpl(mContext);
		setupTitleView();
		setupWidgetView();
		if (getIntent().getExtras().getInt("classType") == 2) {
			recordId = getIntent().getExtras().getInt("recordId");
			schoolId = getIntent().getExtras().getInt("schoolId");
			getRecordDetailTask();
		} else {
			schoolId = getIntent().getExtras().getInt("schoolId");
			getDraftData();
		}
	}

	/**
	 * Wires the title bar: back handling depends on mode, and the right button opens the save
	 * popup whose two buttons start the draft or submit job.
	 */
	private void setupTitleView() {
		inputMethedManager = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
		saveRecordView = new SaveRecordView(this, 1);
		TitleView titleView = (TitleView) findViewById(R.id.title_view);
		popupParentView = titleView;//弹出窗口的父视图view
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setRightBtnText(getResources().getString(R.string.save));
		titleView.setMiddleText(getResources().getString(R.string.add_event));
		titleView.setLeftLayoutOnClicker(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				// In edit mode leaving asks whether to save. In draft mode the tags and time are
				// stored before finishing; the blocks are already stored by their loaders.
				if (getIntent().getExtras().getInt("classType") == 2) {
					ifNeedToSaveDialog();
				} else {
					saveTabTime();
					finish();
				}
			}
		});
		titleView.setRightLayoutOnClicker(new OnClickListener() {
			@Override
			public void onClick(View v) {
				DeviceUtils.hideInputMethodManager(inputMethedManager, v);
				saveRecordView.showPopupWindow(v);
			}
		});
		// First popup button saves as a draft (sendTo 0) without validation, but only when
		// DeviceUtils reports the device available.
		saveRecordView.setBtn1Listener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRecordView.backgroundAlpha(1f);
				saveRecordView.dismiss();
				if (DeviceUtils.ifAvailable(mContext)) {
					new AddRecordAsyncJob().execute(0);
				}
			}
		});
		// Second popup button submits (sendTo 1), and only after dataIsValid passes.
		saveRecordView.setBtn2Listener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				saveRecordView.backgroundAlpha(1f);
				saveRecordView.dismiss();
				if (DeviceUtils.ifAvailable(mContext)) {
					if(dataIsValid()){
						new AddRecordAsyncJob().execute(1);
					}
				}
			}
		});
	}

	/**
	 * The time field is not focusable, so its value only comes from the timer popup through the
	 * callback below.
	 */
	private void setupWidgetView() {
		timerView = new PublicTimerSelectorView(this, true);

		rlLabelLayout = (RelativeLayout) findViewById(R.id.rl_labelLayout);
		rlLabelLayout.setOnClickListener(this);
		mTagGroup = (TagGroup) findViewById(R.id.tag_group);
		mTagGroup.setOnClickListener(this);
		etTime = (EditText) findViewById(R.id.et_time);
		etTime.setFocusable(false);//时间输入框不可编辑
		etTime.setOnClickListener(this);
		etTime.setOnLongClickListener(new OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				timerView.showPopupWindow(etTime);
				return false;
			}
		});
		viewCause = (ContentWithImageAudioView) findViewById(R.id.view_cause);
		viewDealWith = (ContentWithImageAudioView) findViewById(R.id.view_dealWith);
		viewRemark = (ContentWithImageAudioView) findViewById(R.id.view_remark);
		viewCause.setOnClickListener(this);
		viewDealWith.setOnClickListener(this);
		viewRemark.setOnClickListener(this);
		viewCause.getTvContent().setOnClickListener(this);
		viewDealWith.getTvContent().setOnClickListener(this);
		viewRemark.getTvContent().setOnClickListener(this);
		// The second callback argument is the formatted time text shown in the field.
		timerView.setCallTimeBack(new CallBack<String, String>() {
			@Override
			public void execute(String pram1, String pram2) {
				etTime.setText(pram2);//把时间返回到输入框
			}
		});
	}

	/**
	 * Tag clicks open ChooseSomeTabActivity with the current tag ids; block clicks open
	 * AddContentActivity with the block code. Both use request code 200, and results are told
	 * apart in onActivityResult by result code.
	 */
	@Override
	public void onClick(View view) {
		Intent intent;
		if (view == rlLabelLayout || view == mTagGroup) {
			// Static flag set before the tag chooser starts.
			ConstantUtils.type = 1;
			intent = new Intent(mContext, ChooseSomeTabActivity.class);
			intent.putStringArrayListExtra("tab_ids", tabIdList);//传过去标签id集合
			intent.putExtra("schoolId", schoolId);
			startActivityForResult(intent, 200);
		} else if (view == etTime) {
			timerView.showPopupWindow(etTime);
		} else {
			// Any other view routed here is treated as a block view or its text view, and the
			// block extra is 4, 5 or 6 to match.
			intent = new Intent(mContext, AddContentActivity.class);
			if (view == viewCause.getTvContent() || view == viewCause) {
				intent.putExtra("block", 4);
			} else if (view == viewDealWith.getTvContent() || view == viewDealWith) {
				intent.putExtra("block", 5);
			} else if (view == viewRemark.getTvContent() || view == viewRemark) {
				intent.putExtra("block", 6);
			}
			// Total images across all three blocks, for example 2 + 1 + 0 = 3.
			intent.putExtra("picNum", causePicNum + dealWithPicNum + remarkPicNum);
			startActivityForResult(intent, 200);
		}
	}

	/*
	* 获取记录详情
	* */
	public void getRecordDetailTask() {
		String url = String.format("https://records.example/Api-Index-supervisorRecordInfo-token-%s-recordId-%s-version-%s.html", ConstantUtils.token, recordId, ConstantUtils.version);
		// Fetches the record detail, fills tags, time and the three blocks, and retries itself
		// once the user logs in again if the server reports the user as not logged in.
		new GetRequestAsyncJob(mContext, getResources().getString(R.string.get_record_detail)) {
			@Override
			public void getResult(String result) {
				if (StringUtils.isNotEmpty(result)) {
					RecordResponse response = new Gson().fromJson(result, RecordResponse.class);
					if (response != null) {
						// A positive code means success; otherwise the message is checked for the
						// not-logged-in text before it is shown as a toast.
						if (response.getCode() > 0) {
							record = response.getSupervisorRecordInfo();
							// Label ids and names are appended in matching order, so index i of
							// tabIdList and tabNameList describe the same tag.
							List<SlidingModuleItem> tabList = record.getLabelInfo();
							if (tabList != null) {
								int size = tabList.size();
								for (int i = 0; i < size; i++) {
									tabIdList.add(tabList.get(i).getId());
									tabNameList.add(tabList.get(i).getName());
								}
								if (tabNameList != null) {
									String[] tabNames = tabNameList.toArray(new String[tabNameList.size()]);
									mTagGroup.setTags(tabNames);
								}
							}
							etTime.setText(DateTimeUtils.getDateToString(record.getHappenTime()));
							// The supervisor list is read by position: 0 is cause, 1 is handling,
							// 2 is remark. get throws unless at least three entries exist.
							content1 = record.getSupervisor().get(0);
							content2 = record.getSupervisor().get(1);
							content3 = record.getSupervisor().get(2);
							if (content1 != null) {
								initView(content1, viewCause, 4);
							}
							if (content2 != null) {
								initView(content2, viewDealWith, 5);
							}
							if (content3 != null) {
								initView(content3, viewRemark, 6);
							}
						} else if (response.getMsg().contains("用户未登录")) {
							ReLoginListener listener = new ReLoginListener(mContext);
							listener.reLogin();
							listener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
								@Override
								public void execute(String name, Boolean okToRelogin) {
									// On a successful re-login the whole detail request runs
									// again; otherwise a generic server error toast is shown.
									if (okToRelogin) {
										getRecordDetailTask();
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
		}.execute(url);
	}

	//给原因  、过程、备注初始化视图数据
	private void initView(final ContentWithImageAudio contentInit, final ContentWithImageAudioView view, final int type) {
		// Resets the block view, fills the shared scratch fields from server data, persists the
		// block as not needing a draft save, then renders text, audio and thumbnails.
		view.getTvContent().setText("");
		view.getLlImagesList().setVisibility(View.GONE);
		view.getLlImagesList().removeAllViews();
		view.getRlAudio().setVisibility(View.GONE);
		List<MediaFile> images = contentInit.getImages();//得到对应块的图片对象集合
		// Fresh lists for this block only, so images from a block loaded earlier are not carried
		// into it.
		urls = new ArrayList<String>();//图片地址集合
		imageFileList = new ArrayList<File>();//图片file集合，用于把图片映射到列表上
		recordFile = null;
		content = StringUtils.replaceSpacing(contentInit.getContent());
		content=FaceUtils.getInstance().getExpressionText(mContext,content);
		view.getTvContent().setText(Html.fromHtml(content,HtmlUtils.getImageGetter(mContext),null));//用于在文本框显示html
		if (contentInit.getAudio() != null) { //录音转换为一个file
			recordFile = new File(contentInit.getAudio());
			audioDuration = contentInit.getAudioDuration();
		}
		if (images != null && images.size() > 0) {//把照片url转换为file，供上传到服务器使用
			for (int i = 0; i < images.size(); i++) {
				// Each server image is kept three ways: a full upload URL for preview, a File
				// built from the raw id for later upload handling, and the raw id itself.
				String url = String.format("https://records.example/Public/upload/%s", images.get(i).getOriginalId().trim());
				urls.add(url);
				imageFileList.add(new File(images.get(i).getOriginalId()));
				imageUrls.add(images.get(i).getOriginalId());
			}
			// Any type other than 4 or 5 is counted as the remark block.
			if (type == 4) {
				causePicNum = imageFileList.size();
			} else if (type == 5) {
				dealWithPicNum = imageFileList.size();
			} else {
				remarkPicNum = imageFileList.size();
			}
		}
		contentWithImageAudio.setContent(contentInit.getContent());
		contentWithImageAudio.setContentHtml(contentInit.getContentHtml());
		contentWithImageAudio.setRecordFile(recordFile);
		contentWithImageAudio.setAudioDuration(audioDuration);
		contentWithImageAudio.setImageFileList(imageFileList);
		contentWithImageAudio.setImageUrls(urls);
		// All images here come from the server, so the server image count equals the list size;
		// setContentData and setDraftData use this count to split server thumbnails from local
		// files.
		contentWithImageAudio.setServiceImageSize(images != null ? images.size() : 0);
		ConstantUtils.IF_HAVE_DATA = true;
		// Persisted with ifNeedToSave false: the block is available to listeners and
		// addRecordTask, but getDraftData will not restore it as a draft.
		saveDataForReEdit(type, false);
		// Server audio is played by building a URL from the stored audio name, not from
		// recordFile.
		if (contentInit.getAudio() != null) { //录音不为空，显示录音和时长
			view.getRlAudio().setVisibility(View.VISIBLE);
			view.getTvAudioTime().setText(StringUtils.formatAudioDuration(contentInit.getAudioDuration()));
			view.getRlAudio().setOnClickListener(new OnClickListener() { //查看录音
				@Override
				public void onClick(View v) {
					String url = String.format("https://records.example/Api-Index-showAudio-audio-%s.html", contentInit.getAudio());
					new MediaSupportManagerImpl(mContext).startPlayer(url);
					new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), contentInit.getAudioDuration(), 1);
				}
			});

		}
		if (images != null && images.size() > 0) { //图片不为空
			view.getLlImagesList().setVisibility(View.VISIBLE);
			for (int i = 0; i < images.size(); i++) {  //inflate小图
				String url = String.format("https://records.example/Public/upload/%s", images.get(i).getThumbId().trim());
				view.getLlImagesList().addView(PictureDisplayView.displayImage(mContext, url));
			}
			view.getLlImagesList().setOnTouchListener(new OnTouchListener() {
				@Override//当前点击的是第几个图片
				public boolean onTouch(View v, MotionEvent event) {
					// Estimates the tapped thumbnail from the touch x. With a window 1080 wide:
					// 540 + 300 = 840, 840 / 4 = 210 per image, so x = 450 gives floor(450 / 210)
					// = 2. Returning false lets the click listener run afterwards.
					int windowWidth = DeviceUtils.getWindowWidth(mContext) / 2;
					int ImagesWidth = windowWidth + 300;
					int imgWidth = ImagesWidth / 4;
					currentPos = (int) Math.floor(event.getX() / imgWidth);
					return false;
				}
			});
			view.getLlImagesList().setOnClickListener(new OnClickListener() {//点击大图预览
				@Override
				public void onClick(View v) {
					ConstantUtils.IF_ENABLE_DELETE = false;
					Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
					Bundle bundle = new Bundle();
					// The preview list is read from storage so it reflects the block as last
					// saved.
					getSavedData(type);
					bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
					// Falls back to the first image when the computed index is negative or larger
					// than the URL count.
					bundle.putInt("currentPos", currentPos >= 0 && currentPos <= urls.size() ? currentPos : 0);
					intent.putExtras(bundle);
					startActivityForResult(intent, 200);
				}
			});
		}
	}

	/**
	 * Result code 102 carries the chosen tags. Codes 106, 107 and 108 carry new content for cause,
	 * handling and remark. Any other code with extras only sets the global data flag.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Both tag lists are replaced as a pair so ids and names stay aligned.
		if (resultCode == 102 && data != null && data.getExtras() != null) {
			tabIdList = data.getStringArrayListExtra("tab_ids");
			tabNameList = data.getStringArrayListExtra("tab_names");
			if (tabNameList != null) {
				String[] tabNames = tabNameList.toArray(new String[tabNameList.size()]);
				mTagGroup.setTags(tabNames);
			}
		} else if (data != null && data.getExtras() != null) {
			ConstantUtils.IF_HAVE_DATA = true;
			if (resultCode == 106) {
				setContentData(data, viewCause, 4);
			} else if (resultCode == 107) {
				setContentData(data, viewDealWith, 5);
			} else if (resultCode == 108) {
				setContentData(data, viewRemark, 6);
			}
		}
	}

	//添加数据显示的视图
	private void setContentData(Intent data, final ContentWithImageAudioView view, final int type) {
		// Renders content returned by AddContentActivity and stores it as this block's data,
		// reusing the same scratch fields as initView.
		view.getTvContent().setText("");
		view.getLlImagesList().setVisibility(View.GONE);
		view.getLlImagesList().removeAllViews();
		view.getRlAudio().setVisibility(View.GONE);
		//显示文本框
		content=FaceUtils.getInstance().getExpressionText(mContext,data.getExtras().getString("content"));
		view.getTvContent().setText(Html.fromHtml(content, HtmlUtils.getImageGetter(mContext), null));
		// The audio file, duration, image files and URLs come from intent extras; imageFileList
		// must be non-null here because its size is read below.
		recordFile = (File) data.getSerializableExtra("audio");
		audioDuration = data.getIntExtra("audioTime", 0);
		imageFileList = (List<File>) data.getSerializableExtra("imageFiles");
		urls = data.getStringArrayListExtra("urls");
		if (type == 4) {
			causePicNum = imageFileList.size();
		} else if (type == 5) {
			dealWithPicNum = imageFileList.size();
		} else {
			remarkPicNum = imageFileList.size();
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
			// Playback reads the file back from storage, so it plays whatever audio the block held
			// when last saved.
			view.getRlAudio().setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					getSavedData(type);
					recordFile = savedData.getContentWithImageAudio().getRecordFile();
					if (recordFile != null) {
						new MediaSupportManagerImpl(mContext).startPlayer(recordFile.getPath());
						new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), audioDuration, 1);
					}
				}
			});
		}
		if (imageFileList != null && imageFileList.size() > 0) {
			view.getLlImagesList().setVisibility(View.VISIBLE);
			// Reads the stored block before the save at the end of this method overwrites it, so
			// the server image count is the one from the earlier load.
			getSavedData(type);
			serviceImageSize = savedData.getContentWithImageAudio().getServiceImageSize();
			contentWithImageAudio.setServiceImageSize(serviceImageSize);
			// The first serviceImageSize entries are server images shown by URL; the rest are
			// local files. For example, a count of 2 with 5 files shows urls 0 and 1 remotely and
			// files 2, 3 and 4 from disk.
			for (int i = 0; i < serviceImageSize; i++) {  //inflate小图
				view.getLlImagesList().addView(PictureDisplayView.displayImage(mContext, urls.get(i)));
			}
			for (int i = 0; i < imageFileList.size() - serviceImageSize; i++) {
				view.getLlImagesList().addView(PictureDisplayView.createImageItem(mContext, imageFileList.get(serviceImageSize + i)));
			}
			view.getLlImagesList().setOnTouchListener(new OnTouchListener() {
				@Override//当前点击的是第几个图片
				public boolean onTouch(View v, MotionEvent event) {
					int windowWidth = DeviceUtils.getWindowWidth(mContext) / 2;
					int ImagesWidth = windowWidth + 300;
					int imgWidth = ImagesWidth / 4;
					currentPos = (int) Math.floor(event.getX() / imgWidth);
					return false;
				}
			});
			view.getLlImagesList().setOnClickListener(new OnClickListener() {//点击大图预览
				@Override
				public void onClick(View v) {
					ConstantUtils.IF_ENABLE_DELETE = false;
					Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
					Bundle bundle = new Bundle();
					getSavedData(type);
					bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
					bundle.putInt("currentPos", currentPos >= 0 && currentPos <= urls.size() ? currentPos : 0);
					intent.putExtras(bundle);
					startActivityForResult(intent, 200);
				}
			});
		}
		// In draft mode the block is flagged to be restored next time; in edit mode it is stored
		// only for this session.
		saveDataForReEdit(type, getIntent().getExtras().getInt("classType") != 2);
	}


	//获取草稿数据
	private void getDraftData() {
		// Restores tags and time only when the stored tab_time entry exists and is flagged to be
		// saved.
		SavedDataForReEdit tabTimeData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "tab_time");
		if (tabTimeData != null && tabTimeData.isIfNeedToSave()) {
			tabIdList = tabTimeData.getTabIdList();
			tabNameList = tabTimeData.getTabNameList();
			if (tabNameList != null) {
				String[] tabNames = tabNameList.toArray(new String[tabNameList.size()]);
				mTagGroup.setTags(tabNames);
			}
			etTime.setText(tabTimeData.getTime());
		}

		SavedDataForReEdit causeData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "cause");
		// Each block is restored from its flagged draft; otherwise an empty block is stored, so
		// addRecordTask always finds an entry under each key.
		if (causeData != null && causeData.isIfNeedToSave()) {
			content1 = causeData.getContentWithImageAudio();
			setDraftData(content1, viewCause, 4);
		} else {
			initSavedData(4);
		}

		SavedDataForReEdit dealData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "deal");
		if (dealData != null && dealData.isIfNeedToSave()) {
			content2 = dealData.getContentWithImageAudio();
			setDraftData(content2, viewDealWith, 5);
		} else {
			initSavedData(5);
		}

		SavedDataForReEdit remarkData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "remark");
		if (remarkData != null && remarkData.isIfNeedToSave()) {
			content3 = remarkData.getContentWithImageAudio();
			setDraftData(content3, viewRemark, 6);
		} else {
			initSavedData(6);
		}
	}

	//初始化保存的草稿数据
	private void initSavedData(int type) {
		// Clears the shared holder and stores it under the block key as not needing a draft save.
		contentWithImageAudio.setContent("");
		contentWithImageAudio.setContentHtml("");
		contentWithImageAudio.setRecordFile(null);
		contentWithImageAudio.setAudioDuration(0);
		contentWithImageAudio.setImageFileList(null);
		contentWithImageAudio.setImageUrls(null);
		saveDataForReEdit(type, false);
	}

	//设置保存的草稿数据
	private void setDraftData(ContentWithImageAudio draftContent, final ContentWithImageAudioView view, final int type) {
		// Renders a stored draft block without storing it again, so its flag and content stay as
		// they were.
		if (draftContent != null) {
			view.getTvContent().setText("");
			view.getLlImagesList().setVisibility(View.GONE);
			view.getLlImagesList().removeAllViews();
			view.getRlAudio().setVisibility(View.GONE);
			//显示文本框
			content=FaceUtils.getInstance().getExpressionText(mContext,draftContent.getContent());
			view.getTvContent().setText(Html.fromHtml(content, HtmlUtils.getImageGetter(mContext), null));
			recordFile = draftContent.getRecordFile();
			audioDuration = draftContent.getAudioDuration();
			imageFileList = draftContent.getImageFileList();
			urls = draftContent.getImageUrls();
			if (recordFile != null) {
				view.getRlAudio().setVisibility(View.VISIBLE);
				view.getTvAudioTime().setText(StringUtils.formatAudioDuration(audioDuration));
				view.getRlAudio().setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						getSavedData(type);
						recordFile = savedData.getContentWithImageAudio().getRecordFile();
						if (recordFile != null) {
							new MediaSupportManagerImpl(mContext).startPlayer(recordFile.getPath());
							new AddRecordBottomView(mContext).setAudioPlayAnimation(view.getIvAudioAnim(), audioDuration, 1);
						}
					}
				});
			}
			if (imageFileList != null && imageFileList.size() > 0) {
				view.getLlImagesList().setVisibility(View.VISIBLE);
				getSavedData(type);
				// The server image count comes from the stored entry and is split from local files
				// in the same way as in setContentData.
				int serviceImageSize = savedData.getContentWithImageAudio().getServiceImageSize();
				contentWithImageAudio.setServiceImageSize(serviceImageSize);
				for (int i = 0; i < serviceImageSize; i++) {  //inflate小图
					view.getLlImagesList().addView(PictureDisplayView.displayImage(mContext, urls.get(i)));
				}
				for (int i = 0; i < imageFileList.size() - serviceImageSize; i++) {
					view.getLlImagesList().addView(PictureDisplayView.createImageItem(mContext, imageFileList.get(serviceImageSize + i)));
				}
				view.getLlImagesList().setOnTouchListener(new OnTouchListener() {
					@Override//当前点击的是第几个图片
					public boolean onTouch(View v, MotionEvent event) {
						int windowWidth = DeviceUtils.getWindowWidth(mContext) / 2;
						int ImagesWidth = windowWidth + 300;
						int imgWidth = ImagesWidth / 4;
						currentPos = (int) Math.floor(event.getX() / imgWidth);
						return false;
					}
				});
				view.getLlImagesList().setOnClickListener(new OnClickListener() {//点击大图预览
					@Override
					public void onClick(View v) {
						ConstantUtils.IF_ENABLE_DELETE = false;
						Intent intent = new Intent(mContext, ImagePreviewPagerActivity.class);
						Bundle bundle = new Bundle();
						getSavedData(type);
						bundle.putStringArrayList("imageUrlList", savedData.getContentWithImageAudio().getImageUrls());
						bundle.putInt("currentPos", currentPos >= 0 && currentPos <= urls.size() ? currentPos : 0);
						intent.putExtras(bundle);
						startActivityForResult(intent, 200);
					}
				});

				// Image counts are updated only when the draft has images; otherwise the previous
				// counts remain.
				if (type == 4) {
					causePicNum = imageFileList.size();
				} else if (type == 5) {
					dealWithPicNum = imageFileList.size();
				} else {
					remarkPicNum = imageFileList.size();
				}
			}
		}
	}


	/*
	* 保存标签和时间
	* */
	private void saveTabTime() {
		// Stores tags and time flagged for restore; getDraftData reads this entry when the screen
		// reopens in draft mode.
		SavedDataForReEdit saveData = new SavedDataForReEdit();
		saveData.setIfNeedToSave(true);
		saveData.setTabIdList(tabIdList);
		saveData.setTabNameList(tabNameList);
		saveData.setTime(etTime.getText().toString().trim());
		SavedDataUtils.saveObject(mContext, "tab_time", saveData);
	}

	/*
	 * 保存草稿数据
	 */
	private void saveDataForReEdit(int type, boolean ifNeedToSave) {
		// Wraps the shared holder with the flag and stores it under the key for block 4, 5 or 6;
		// any other type stores nothing.
		SavedDataForReEdit saveData = new SavedDataForReEdit();
		saveData.setIfNeedToSave(ifNeedToSave);
		saveData.setContentWithImageAudio(contentWithImageAudio);
		if (type == 4) {
			SavedDataUtils.saveObject(mContext, "cause", saveData);
		} else if (type == 5) {
			SavedDataUtils.saveObject(mContext, "deal", saveData);
		} else if (type == 6) {
			SavedDataUtils.saveObject(mContext, "remark", saveData);
		}
	}

	/*
	 * 读取草稿数据
	 */
	private void getSavedData(int type) {
		// Leaves savedData unchanged for a type other than 4, 5 or 6.
		if (type == 4) {
			savedData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "cause");
		} else if (type == 5) {
			savedData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "deal");
		} else if (type == 6) {
			savedData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "remark");
		}
	}

	/*
	 * 将数据置为无需保存的状态
	 */
	private void dataNotSave() {
		// Overwrites all four draft keys with an unflagged, empty entry, so getDraftData restores
		// nothing afterwards.
		SavedDataForReEdit saveData = new SavedDataForReEdit();
		saveData.setIfNeedToSave(false);
		SavedDataUtils.saveObject(mContext, "cause", saveData);
		SavedDataUtils.saveObject(mContext, "deal", saveData);
		SavedDataUtils.saveObject(mContext, "remark", saveData);
		SavedDataUtils.saveObject(mContext, "tab_time", saveData);
	}

	/**
	 * The save button reopens the save popup anchored to the title bar; cancel leaves without
	 * saving.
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
				finish();
			}
		});
		builder.create().show();
	}

	/*
	* 添加或编辑记录（sendTo属性，0：作为草稿保存；1：直接提交记录）
	* */
	private void addRecordTask(final int sendTo) {
		// Builds the request from the three stored blocks rather than the views; each key must
		// hold an entry with a non-null block, which both loaders provide.
		SavedDataForReEdit causeData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "cause");
		SavedDataForReEdit dealWithData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "deal");
		SavedDataForReEdit remarkData = (SavedDataForReEdit) SavedDataUtils.getObject(mContext, "remark");
		ContentWithImageAudio contentWithImageAudio1 = causeData.getContentWithImageAudio();
		ContentWithImageAudio contentWithImageAudio2 = dealWithData.getContentWithImageAudio();
		ContentWithImageAudio contentWithImageAudio3 = remarkData.getContentWithImageAudio();

		//得到记录内容详情对应参数
		String content = contentWithImageAudio1.getContent() + "##$$##" + contentWithImageAudio2.getContent() + "##$$##" + contentWithImageAudio3.getContent();
		// The three blocks are joined in cause, handling, remark order with the ##$$## separator,
		// for example a##$$##b##$$##c.
		String contentHtml = contentWithImageAudio1.getContentHtml() + "##$$##" + contentWithImageAudio2.getContentHtml() + "##$$##" + contentWithImageAudio3.getContentHtml();
		// String concatenation renders a null block field as the text null; each occurrence of
		// that text in the joined strings becomes a space.
		content=content.replace("null"," ");
		contentHtml=contentHtml.replace("null"," ");
		//得到图片url
		ArrayList<String> cImageUrl = UploadImage.getImageUrls(contentWithImageAudio1.getImageFileList());
		ArrayList<String> dImageUrl = UploadImage.getImageUrls(contentWithImageAudio2.getImageFileList());
		ArrayList<String> rImageUrl = UploadImage.getImageUrls(contentWithImageAudio3.getImageFileList());
		// List toString output is stripped of brackets and spaces. For example, [x, y], [] and [z]
		// become x,y##$$####$$##z, so an empty block leaves two adjacent separators.
		String imageUrls = cImageUrl.toString() + "##$$##" + dImageUrl.toString() + "##$$##" + rImageUrl.toString();
		imageUrls = imageUrls.replace("[", "");
		imageUrls = imageUrls.replace("]", "");
		imageUrls = imageUrls.replace(" ", "");
		imageUrls = imageUrls.trim();
		//得到录音url
		String audioUrls = UploadImage.getAudioUrls(contentWithImageAudio1.getRecordFile()) + "##$$##" + UploadImage.getAudioUrls(contentWithImageAudio2.getRecordFile()) + "##$$##" + UploadImage.getAudioUrls(contentWithImageAudio3.getRecordFile());
		// Durations are joined the same way, such as 12##$$##0##$$##5.
		String audioDuration = contentWithImageAudio1.getAudioDuration() + "##$$##" + contentWithImageAudio2.getAudioDuration() + "##$$##" + contentWithImageAudio3.getAudioDuration();
		Record record = new Record();
		// Without an id the server call adds a new record; with one it updates the existing
		// record.
		if (recordId != 0) {
			record.setId(recordId);
		}
		record.setToken(ConstantUtils.token);
		record.setSchoolId(schoolId);
		record.setWorkType(ConstantUtils.EVENT);
		record.setTabIdList(tabIdList);
		record.setContent(content);
		record.setContentHtml(contentHtml);
		record.setImage(imageUrls);
		record.setAudio(audioUrls);
		record.setAudioDuration(audioDuration);
		record.setSend(sendTo);

		//未输入时间时传0
		if(StringUtils.isEmpty(etTime.getText().toString().trim())){
			// An empty time field is sent as 0.
			record.setHappenTime(0L);
		}else{
			record.setHappenTime(DateTimeUtils.getStringToDate(etTime.getText().toString().trim()));
		}
		record.setVersion(ConstantUtils.version);
		Map<String, String> param = new HashMap<String, String>();
		// The whole record is sent as JSON under a single key parameter.
		param.put("key", JSONUtils.getStringFromObject(record));

		AbstractVolleyErrorListener errorListener = new AbstractVolleyErrorListener(mContext) {
			@Override
			public void onError() {
				Log.e(NET_TAG, "onError");
			}
		};
		new NetService(NET_TAG, errorListener).addRecord(new Response.Listener<BaseResponse>() {
			@Override
			public void onResponse(BaseResponse response) {
				// Code 1 means success: drafts are cleared, a success toast matches sendTo,
				// listeners are told through the record-updated broadcast, and the screen closes.
				if (response != null && response.getCode() == 1) {
					dataNotSave();
					if (sendTo == 0) {
						Toast.makeText(mContext, "保存成功！", Toast.LENGTH_SHORT).show();
					}
					if(sendTo==1){
						Toast.makeText(mContext,"提交成功！",Toast.LENGTH_SHORT).show();
					}
					Intent intent = new Intent("action.receiver.record.updated");
					sendBroadcast(intent);
					finish();
				} else if (response != null && response.getMsg().contains("用户未登录")) {
					ReLoginListener listener = new ReLoginListener(mContext);
					listener.reLogin();
					listener.setReCallInterfaceBack(new CallBack<String, Boolean>() {
						@Override
						public void execute(String param1, Boolean param2) {
							if (param2) {
								// After a successful re-login the same save or submit runs again
								// with the same sendTo.
								new AddRecordAsyncJob().execute(sendTo);
							} else {
								Toast.makeText(mContext, getResources().getString(R.string.server_error), Toast.LENGTH_SHORT).show();
							}
						}
					});
				} else if (response != null) {
					Toast.makeText(mContext, response.getMsg(), Toast.LENGTH_SHORT).show();
				}
			}
		}, param);
	}

	/**
	 * Checks run in order and stop at the first failure, each showing its own toast: tags, time,
	 * cause text, handling text, then time not in the future. The remark block is not required.
	 */
	private boolean dataIsValid() {
		if (tabIdList != null && tabIdList.size() == 0) {
			Toast.makeText(mContext, "请选择标签", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (StringUtils.isEmpty(etTime.getText().toString())) {
			Toast.makeText(mContext, "请输入时间", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (StringUtils.isEmpty(viewCause.getTvContent().getText().toString())) {
			Toast.makeText(mContext, "请输入事由", Toast.LENGTH_SHORT).show();
			return false;
		}
		if (StringUtils.isEmpty(viewDealWith.getTvContent().getText().toString())) {
			Toast.makeText(mContext, "请输入处理过程", Toast.LENGTH_SHORT).show();
			return false;
		}
		//突发时间不能晚于当前提交时间
		if (DateTimeUtils.getStringToDate(etTime.getText().toString().trim()) > System.currentTimeMillis() / 1000) {
			// Reached when the parsed time exceeds the current time in epoch seconds.
			Toast.makeText(mContext, "突发时间错误，不能晚于当前提交时间", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	/**
	 * Only in draft mode (classType 1) does the back key store tags and time before finishing; in
	 * other modes it uses the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && getIntent().getExtras().getInt("classType") == 1) {
			saveTabTime();
			finish();
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Dismisses a dialog still showing when the activity is destroyed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	/**
	 * Shows a blocking, non-cancelable progress dialog while addRecordTask runs; the integer
	 * argument is sendTo.
	 */
	private class AddRecordAsyncJob extends AsyncTask<Integer, Integer, String> {
		@Override//显示对话框
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(mContext, getResources().getString(R.string.is_saving), getResources().getString(R.string.wait), true, false);
		}

		@Override
		protected String doInBackground(Integer... sendTo) {
			addRecordTask(sendTo[0]);
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Runs when addRecordTask returns.
			progressDialog.dismiss();//取消对话框
		}
	}

}
