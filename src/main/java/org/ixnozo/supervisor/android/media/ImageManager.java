/*
 * Process-wide singleton that initialises the shared image loader once with its default
 * configuration and then shows local image files in ImageViews, decoded toward a requested size.
 * from() creates the instance on first use; displayImage builds fresh options on every call.
 */
package org.ixnozo.supervisor.android.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * 在后台加载本地图片的缩略图并显示到ImageView
 */
public class ImageManager {
	private static ImageManager sInstance;

	private ImageManager(Context context) {
		// The loader is global, so this guard skips init if another part of the app already set it
		// up.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
		}
	}

	public static synchronized ImageManager from(Context context) {
		if (sInstance == null) {
			sInstance = new ImageManager(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * 把本地图片localPath按w×h缩小后显示到imageView，加载中或失败时显示placeholderRes
	 */
	public void displayImage(ImageView imageView, String localPath, int placeholderRes, int w, int h) {
		// One placeholder covers loading, empty and failed cases; RGB_565 uses two bytes per
		// pixel, and considerExifParams applies the file's orientation.
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.showImageOnLoading(placeholderRes)
				.showImageForEmptyUri(placeholderRes)
				.showImageOnFail(placeholderRes)
				.cacheInMemory(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
		String uri = localPath == null ? null : "file://" + localPath;
		ImageLoader.getInstance().displayImage(uri, new ImageViewAware(imageView), options,
				new ImageSize(w, h), null, null);
	}
}
