/*
 * Shows the images of one media-store bucket in a grid and lets the user pick up to
 * maxIamgeNum-imageNum of them, each pick also shown as a thumbnail in a horizontal strip.
 * onCreate reads the bucket id, the earlier selection and both counts from the intent extras. init
 * then builds the grid adapter, starts a background query for the bucket's paths and rebuilds the
 * strip from the earlier selection. hashMap and selectedDataList are kept in step: each add or
 * removePath changes both and relabels btSend. Back returns the selection with RESULT_OK, while
 * sendclick returns it with result code 300.
 */
package org.ixnozo.supervisor.android.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.BaseActivity;
import org.ixnozo.supervisor.android.adapter.AlbumGridViewAdapter;
import org.ixnozo.supervisor.android.media.ImageManager;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 根据相册获取相册里面的图片
 */
public class AlbumImageActivity extends BaseActivity {

	public static final int SELECT_OK=0X000;
	/** 组件 */
	private HorizontalScrollView scrollView;
	private LinearLayout llSelectedImage;
	private GridView gvImage;
	private ProgressBar progressBar;
	private Button btSend;

	private ArrayList<String> dataList = new ArrayList<String>();
	private AlbumGridViewAdapter gridImageAdapter;
	/**
	 * Maps each selected path to its thumbnail in llSelectedImage; containsKey on this map is the
	 * test for "already selected" throughout.
	 */
	private HashMap<String,ImageView> hashMap = new HashMap<String,ImageView>();

	//盛放已经选择的图片
	private ArrayList<String>selectedDataList=new ArrayList<String>();
	private Context mContext;
	private String bucketId="";
	public static Handler mHandler;
	/**
	 * Both counts stay -1 until onCreate; the pick limit is always maxIamgeNum-imageNum, e.g. 9
	 * and 3 give 6 more picks.
	 */
	private int imageNum=-1;
	private int maxIamgeNum=-1;

	public static void setmHandler(Handler mHandler) {
		AlbumImageActivity.mHandler = mHandler;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_image_activity);
		setupHeadView();
		mContext=this;
		Bundle bundle=this.getIntent().getExtras();
		// Replaces the field's empty list; if the extra is absent this is null, which
		// initSelectImage and sendclick check for.
		selectedDataList=(ArrayList<String>) bundle.getSerializable("dataList");
		bucketId=bundle.getString("bucketId");
		// Bundle.getInt yields 0 for a missing key.
		imageNum=bundle.getInt("imagenum");
		maxIamgeNum=bundle.getInt("maxiamgeNum");
		init();
		initListener();

	}

	private void setupHeadView() {
		TitleView titleView=(TitleView)findViewById(R.id.title_view);
		titleView.setMiddleText(getResources().getString(R.string.kp_photo));
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setRightBtnText(getResources().getString(R.string.cancel));
		titleView.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				backActivity();
			}
		});

		titleView.getRightTextBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				AlbumImageActivity.this.finish();
			}
		});

	}

	public void sendclick(View view){
		if(selectedDataList!=null) {
			final Intent intent=new Intent();
			intent.putStringArrayListExtra("albumlist",selectedDataList);
			// Code 300 differs from RESULT_OK so AlbumListActivity can tell a finished selection
			// from a plain return and forward it.
			setResult(300,intent);
			this.finish();
		}



	}

	private void init() {

		progressBar = (ProgressBar) this.findViewById(R.id.progressbar);
		progressBar.setVisibility(View.GONE);
		gvImage = (GridView) findViewById(R.id.gv_image);
		// The same list objects are handed over, and onPostExecute refills dataList in place
		// before calling notifyDataSetChanged.
		gridImageAdapter = new AlbumGridViewAdapter(this, dataList,selectedDataList);
		gvImage.setAdapter(gridImageAdapter);
		// The query runs off the main thread; its onPostExecute touches only progressBar, dataList
		// and the adapter, so the views looked up below are not needed by it.
		refreshData();

		// 选择图片区域
		llSelectedImage = (LinearLayout) findViewById(R.id.ll_selected_image);
		btSend = (Button) findViewById(R.id.bt_send);

        scrollView= (HorizontalScrollView) findViewById(R.id.scrollview);
	    initSelectImage();
	}

	private void  initSelectImage(){
		//设置已经选择的图片
		if(selectedDataList==null){
			return;
		}
		// Each earlier pick gets a strip thumbnail registered in hashMap; tapping it removes the
		// pick and redraws the grid so its toggle clears.
		for(final String path:selectedDataList){
			final ImageView imageView = (ImageView) LayoutInflater.from(AlbumImageActivity.this).inflate(
					R.layout.choose_imageview, llSelectedImage, false);
			llSelectedImage.addView(imageView);
			hashMap.put(path, imageView);
			ImageManager.from(AlbumImageActivity.this).displayImage(imageView, path, R.mipmap.ic_launcher, 100, 100);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					removePath(path);
					gridImageAdapter.notifyDataSetChanged();
				}
			});
		}
		// With 2 picks, maxIamgeNum 9 and imageNum 3 the label ends in "(2/6)".
		btSend.setText("完成" + "(" + selectedDataList.size() + "/" + (maxIamgeNum-imageNum)   + ")");
	}

	private void initListener() {

		gridImageAdapter.setOnItemClickListener(new AlbumGridViewAdapter.OnItemClickListener() {

			@Override
			public void onItemClick(final ToggleButton toggleButton, int position, final String path, boolean isCheck) {
				// Once the limit is reached every tap is handled as a deselect: the toggle is
				// unchecked and, if the path was not selected, a toast states the limit.
				if (selectedDataList.size() >= maxIamgeNum-imageNum) {
					toggleButton.setChecked(false);
					if (!removePath(path)) {
						Toast.makeText(AlbumImageActivity.this, "只能选择" + (maxIamgeNum-imageNum) + "张图片", Toast.LENGTH_SHORT).show();
					}
					return;
				}
				
				if (isCheck) {
					// Skips paths already in the strip, so a path is never added twice.
					if (!hashMap.containsKey(path)) {
						final ImageView imageView = (ImageView) LayoutInflater.from(AlbumImageActivity.this).inflate(
								R.layout.choose_imageview, llSelectedImage, false);
						llSelectedImage.addView(imageView);
                        // The 100 ms delay lets the new thumbnail be laid out before measuring;
                        // scroll target is content width minus visible width, e.g. 500-360 scrolls
                        // to 140.
                        imageView.postDelayed(new Runnable() {
							@Override
							public void run() {
								final int maxScrollX=llSelectedImage.getMeasuredWidth()-scrollView.getWidth();
								if(maxScrollX>0){
									scrollView.smoothScrollTo(maxScrollX,0);
								}
							}
						},100);

						hashMap.put(path, imageView);
						selectedDataList.add(path);
						ImageManager.from(AlbumImageActivity.this).displayImage(imageView, path,
								R.mipmap.ic_launcher, 100, 100);

						imageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Clears the grid toggle too, so strip and grid stay in agreement.
								toggleButton.setChecked(false);
								removePath(path);
							}
						});

						btSend.setText("完成" + "(" + selectedDataList.size() + "/" + (maxIamgeNum-imageNum)   + ")");
					}
				} else {
					removePath(path);
				}
			}
		});
	}

	/**
	 * Returns false when the path was not selected, which the limit branch uses to decide on the
	 * toast.
	 */
	private boolean removePath(String path) {
		if (hashMap.containsKey(path)) {
			llSelectedImage.removeView(hashMap.get(path));
			hashMap.remove(path);
			removeOneData(selectedDataList ,path);
			btSend.setText("完成" + "(" + selectedDataList.size() + "/" +( maxIamgeNum-imageNum) + ")");
			return true;
		}
		return false;
	}
	
	/**
	 * Removes only the first equal entry, then stops.
	 */
	private void removeOneData(ArrayList<String> dataList, String data) {
		for (int i = 0; i < dataList.size(); i++) {
			if (dataList.get(i).equals(data)) {
				dataList.remove(i);
				return;
			}
		}
	}
	
		
	private void refreshData() {
		new AsyncTask<Void, Void, ArrayList<String>>() {

			@Override
			protected void onPreExecute() {
				progressBar.setVisibility(View.VISIBLE);
				super.onPreExecute();
			}

			@Override
			protected ArrayList<String> doInBackground(Void... arg0) {
				ArrayList<String> result = new ArrayList<String>();
				ContentResolver mContentResolver = mContext.getContentResolver();
				String[] filePathColumn = { MediaStore.Images.Media.DATA };
				// Bound in order: bucketId fills BUCKET_ID = ?, the three MIME types fill IN
				// (?,?,?).
				String stringImageType [] = {bucketId,"image/jpg","image/jpeg","image/png"};
				Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, MediaStore.Images.Media.BUCKET_ID + "= ? "+ " AND " + MediaStore.Images.Media.MIME_TYPE + " IN (?,?,?)", stringImageType, null);
				// A null cursor leaves the result empty.
				if(mCursor!=null){
					if(mCursor.getCount()>0){
						while(mCursor.moveToNext()){
							String path = mCursor.getString(0);
							result.add(path);
						}
					}
					mCursor.close();
				}
				return result;
			}

			@Override
			protected void onPostExecute(ArrayList<String> result) {
				// Skips view updates when the activity is finishing, since the query can end after
				// the user has left.
				if(AlbumImageActivity.this==null||AlbumImageActivity.this.isFinishing()){
					return;
				}
				progressBar.setVisibility(View.GONE);
				// Reverses the provider's row order before display.
				Collections.reverse(result);
				dataList.clear();
				dataList.addAll(result);
				gridImageAdapter.notifyDataSetChanged();
			}

		}.execute();
	}

	/**
	 * Returns the current picks with RESULT_OK so AlbumListActivity keeps them for the next
	 * folder.
	 */
	private void backActivity(){
		Intent data = new Intent();
		Bundle bundle=new Bundle();
		bundle.putStringArrayList("dataList",selectedDataList);
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

	@Override
	public void onBackPressed() {
		backActivity();
	}

	@Override
	protected void doOnCreate() {
		
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

}
