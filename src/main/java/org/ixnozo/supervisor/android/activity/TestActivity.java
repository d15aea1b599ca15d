/*
 * Test screen that lets the user pick images through the album flow inherited from
 * AlbumMediaBaseActivity and shows them as square thumbnails in a horizontal strip. The add button
 * opens the album. Files the base class hands to onMediaFileList are stored in the inherited
 * imageFileList, and a tile is added for each one, with its thumbnail decoded in the background.
 */
package org.ixnozo.supervisor.android.activity;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.BitmapUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;

public class TestActivity extends AlbumMediaBaseActivity{
	
	private LinearLayout llImageLIst;
	private HorizontalScrollView hsImageList;
	private Button btnAdd;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		
		btnAdd = (Button)findViewById(R.id.btn_add);
		llImageLIst = (LinearLayout)findViewById(R.id.ll_imagesList);
		hsImageList = (HorizontalScrollView)findViewById(R.id.hs_imagelist);
		
		btnAdd.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Passes how many images are already held, together with 4, to the inherited album
				// picker.
				albumImageShow(imageFileList.size(), 4);
			}
		});
	}


	@Override
	protected void doOnCreate() {
		
	}

	@Override
	protected void onMediaFileList(List<File> fileList) {
		// Each returned file is added to imageFileList and gets its own tile; the strip is made
		// visible once at least one file arrives.
		if (fileList != null) {
			for (int i = 0; i < fileList.size(); i++) {
				imageFileList.add(fileList.get(i));
	
				llImageLIst.addView(createImageItem(fileList.get(i)));
				hsImageList.setVisibility(View.VISIBLE);
				llImageLIst.setVisibility(View.VISIBLE);
			}
		}
	}
	
	private FrameLayout createImageItem(final File file) {
		FrameLayout frameLayout = (FrameLayout) LayoutInflater.from(context)
				.inflate(R.layout.pic_choose_item, null);

		final ImageView pic = (ImageView) frameLayout.findViewById(R.id.image_view);
		LayoutParams params = pic.getLayoutParams();
		// Tiles are square at an eighth of the window width; for example, a 1080 px window gives
		// 1080 / 2 / 4 = 135 px.
		params.width = DeviceUtils.getWindowWidth(context) / 2 / 4;
		params.height = params.width;
		pic.setLayoutParams(params);

		// Decoding runs off the UI thread in doInBackground, and the image is set in onPostExecute
		// on the UI thread; a null result leaves the tile without an image.
		AsyncTask<Void, Void, Void> asyncTaskGetThumbnail = new AsyncTask<Void, Void, Void>() {
			Bitmap bitmap = null;
			@Override
			protected Void doInBackground(Void... params) {
				// Asks BitmapUtils for a thumbnail using 90 and 90 as its size arguments, whatever
				// the tile size.
				bitmap = BitmapUtils.getImageThumbnail(file.getPath(),
						90, 90);	// 缩略图
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				if (bitmap != null) {
					pic.setImageBitmap(bitmap);
				}
			}
		};
		asyncTaskGetThumbnail.execute();
		return frameLayout;
	}
	
	
}
