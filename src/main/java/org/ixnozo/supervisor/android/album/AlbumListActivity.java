/*
 * Lists image folders (media-store buckets) in a grid, each with its first image path and image
 * count, and opens AlbumImageActivity for the tapped folder. selectedDataList holds the running
 * selection: it is sent with each launch and replaced by the list returned with RESULT_OK, so
 * picks carry across folders. A result code of 300 carries the final list, which is forwarded to
 * this activity's caller with code 301 before finishing. Back returns the current selection with
 * RESULT_OK.
 */
package org.ixnozo.supervisor.android.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import java.util.ArrayList;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.BaseActivity;
import org.ixnozo.supervisor.android.adapter.AlbumImageListAdapter;
import org.ixnozo.supervisor.android.model.PhotoDirInfo;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 相册列表，选择相册后进入相册里面的图片
 */
public class AlbumListActivity extends BaseActivity {

	private GridView gvImage;//相册列表

	private Context mContext;

	private ArrayList<PhotoDirInfo> mDirInfos;

    private AlbumImageListAdapter adapter;

	//已经选择的图片
	private ArrayList<String>selectedDataList =new ArrayList<String>();

	private int maxiamgeNum;
	private int imageNum;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album_list_activity);
		mContext=this;
		setupHeadView();
		//最大数量
		Bundle bundle=getIntent().getExtras();
		imageNum=bundle.getInt("imagenum");
		// Read under key "maximagenum" but passed on below under "maxiamgeNum"; getInt yields 0
		// for a missing key.
		maxiamgeNum=bundle.getInt("maximagenum");
		gvImage = (GridView) findViewById(R.id.gv_image);
        // getImageDir returns null rather than an empty list when the cursor is null or has no
        // rows.
        mDirInfos=getImageDir(mContext);
        adapter=new AlbumImageListAdapter(this,mDirInfos);
        gvImage.setAdapter(adapter);
        gvImage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                PhotoDirInfo photoDirInfo=mDirInfos.get(i);
                Intent intent=new Intent(mContext,AlbumImageActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                Bundle bundle=new Bundle();
                bundle.putInt("imagenum",imageNum);
                bundle.putInt("maxiamgeNum",maxiamgeNum);
                // Intent extras are marshalled to the child, so its edits return only through
                // onActivityResult.
                bundle.putStringArrayList("dataList",selectedDataList);
                bundle.putString("bucketId",photoDirInfo.getDirId());
                Log.e("bucketId",photoDirInfo.getDirId()+"");
                intent.putExtras(bundle);
                // Request code 0 is matched in onActivityResult.
                startActivityForResult(intent,0);
            }
        });
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode==0 && resultCode== RESULT_OK){
           // Reads the list AlbumImageActivity writes under "dataList" when going back.
           ArrayList<String> dataList=(ArrayList<String>)data.getExtras().getSerializable("dataList");
		    if(dataList!=null){
				selectedDataList.clear();
				selectedDataList.addAll(dataList);
			}
        }
		// Checked apart from requestCode; code 300 is what AlbumImageActivity's sendclick sets.
		if(resultCode==300){
			if(data!=null){
				final Intent intent=new Intent();
				intent.putStringArrayListExtra("albumlist",data.getStringArrayListExtra("albumlist"));
				setResult(301,intent);
				this.finish();
			}
		}
    }

    private synchronized ArrayList<PhotoDirInfo> getImageDir(final Context mContext) {
        ArrayList<PhotoDirInfo>  imageDirs=null;
        ContentResolver mContentResolver = mContext.getContentResolver();
        // The fourth column is COUNT(*) aliased under the DATA name and read by index 3.
        String[] filePathColumn = { MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.DATA, "COUNT(*) AS "+MediaStore.Images.Media.DATA};
        String stringImageType [] = {"image/jpg","image/jpeg","image/png"};
        // The parentheses assume the provider wraps the selection as (selection): the ")" after
        // the IN list closes that wrapper and the provider's ")" ends ORDER BY (...), giving one
        // row per bucket with its count, sorted by folder name.
        String stringImgWhere=" 1=1 AND " + MediaStore.Images.Media.MIME_TYPE + " IN (?,?,?))"+" GROUP BY ("+ MediaStore.Images.Media.BUCKET_ID+") ORDER BY ("+ MediaStore.Images.Media.BUCKET_DISPLAY_NAME;
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, filePathColumn, stringImgWhere, stringImageType, null);//若不写下面的groupBy orderBy，多个文件夹下的多个图片只能获得一个文件夹下信息;单独这个不能获得图片数量
        if (mCursor != null) {
            if (mCursor.getCount() > 0) {
                imageDirs = new ArrayList<PhotoDirInfo>();
                while (mCursor.moveToNext()) {
                    PhotoDirInfo imageDir = new PhotoDirInfo();
                    // Indexes 0-3 follow the projection order: bucket id, display name, a path,
                    // count.
                    imageDir.setDirId(mCursor.getString(0));
                    imageDir.setDirName(mCursor.getString(1));
                    imageDir.setFirstPicPath(mCursor.getString(2));
                    imageDir.setPicCount(mCursor.getInt(3));
                    imageDir.setUserOtherPicSoft(false);
                    imageDirs.add(imageDir);
                }
            }
            mCursor.close();
        }
        return imageDirs;
    }

	@Override
	protected void doOnCreate() {

	}

	private void setupHeadView() {
		TitleView titleView=(TitleView)findViewById(R.id.title_view);
	    titleView.setMiddleText(getResources().getString(R.string.kp_album));
		titleView.setLeftBtnImage(R.mipmap.btn_back);
	    titleView.getLeftBtn().setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View view) {
			    // Unlike onBackPressed, this finishes without setting a result.
			    finish();
		    }
	    });



	}

	@Override
	public void onBackPressed() {
		// Returns the selection so the caller gets picks made before leaving.
		final Intent data = new Intent();
		final Bundle bundle=new Bundle();
		bundle.putStringArrayList("dataList",selectedDataList);
		data.putExtras(bundle);
		setResult(RESULT_OK, data);
		finish();
	}

}
