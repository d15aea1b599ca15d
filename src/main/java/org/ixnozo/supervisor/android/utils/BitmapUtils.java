/*
 * Shows images through one lazily initialized ImageLoader and decodes local files and resources
 * into smaller bitmaps. Every display method starts from cacheOptions, which caches in memory and
 * on disk with RGB_565, and then adds placeholders or rounded corners where needed. Each display
 * call first goes through getImageLoader, so the shared loader is set up with the application
 * context.
 */
package org.ixnozo.supervisor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.InputStream;

import org.ixnozo.supervisor.android.R;

/**
 * 图片工具类，网络与本地图片的加载显示通过Universal Image Loader（带内存与磁盘缓存）
 */
public class BitmapUtils {

	/** 圆角半径（dp） */
	private static final int CORNER_RADIUS_DP = 8;

	private static DisplayImageOptions cacheOptions() {
		// Builds a new options object on each call; the avatar and corner methods clone it before
		// adding their own settings.
		return new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.cacheOnDisk(true)
				.considerExifParams(true)
				.bitmapConfig(Bitmap.Config.RGB_565)
				.build();
	}

	private static ImageLoader getImageLoader(Context context) {
		ImageLoader imageLoader = ImageLoader.getInstance();
		// Initializes once with the library defaults; later calls skip init because the loader is
		// a singleton.
		if (!imageLoader.isInited()) {
			imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
		}
		return imageLoader;
	}

	/**
	 * 取得本地图片的缩略图（在后台线程调用）
	 * @return 缩略图，失败时返回null
	 */
	public static Bitmap getImageThumbnail(String imagePath, int width, int height) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imagePath, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		// Uses the smaller whole-number ratio, so the decoded image stays at least as large as the
		// target in both directions. For example, 4000x3000 to 200x200 gives min(20, 15) = 15,
		// which the decoder rounds down to the power of two 8, decoding 500x375.
		int beWidth = options.outWidth / width;
		int beHeight = options.outHeight / height;
		int be = Math.min(beWidth, beHeight);
		// A target larger than the image gives a ratio of 0, which is raised to 1 so the full
		// image is decoded.
		options.inSampleSize = be < 1 ? 1 : be;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(imagePath, options);
		if (bitmap == null) {
			return null;
		}
		// Scales and crops to exactly width by height and recycles the larger decoded bitmap.
		return ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	/**
	 * 以省内存的方式读取资源图片
	 */
	public static Bitmap readBitMap(Context context, int resId) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 takes two bytes per pixel instead of four and drops alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		InputStream is = context.getResources().openRawResource(resId);
		try {
			return BitmapFactory.decodeStream(is, null, options);
		} finally {
			try {
				is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 显示网络图片
	 */
	public static void displayImage(String url, ImageView imageView) {
		getImageLoader(imageView.getContext()).displayImage(url, imageView, cacheOptions());
	}

	/**
	 * 显示网络头像，加载中或失败时显示默认头像
	 */
	public static void displayAvatar(String url, ImageView imageView) {
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cloneFrom(cacheOptions())
				.showImageOnLoading(R.mipmap.default_hx_face)
				.showImageForEmptyUri(R.mipmap.default_hx_face)
				.showImageOnFail(R.mipmap.default_hx_face)
				.build();
		getImageLoader(imageView.getContext()).displayImage(url, imageView, options);
	}

	/**
	 * 显示圆角的网络图片
	 */
	public static void displayImageCorner(String url, ImageView imageView) {
		// Converts 8 dp to pixels with rounding: density 2.0 gives 16 px, and 1.5 gives 12.5,
		// which truncates to 12.
		int radius = (int) (CORNER_RADIUS_DP * imageView.getResources().getDisplayMetrics().density + 0.5f);
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cloneFrom(cacheOptions())
				.displayer(new RoundedBitmapDisplayer(radius))
				.build();
		getImageLoader(imageView.getContext()).displayImage(url, imageView, options);
	}

	/**
	 * 先显示缩略图，再显示原图；缩略图为空或加载失败时直接显示原图
	 */
	public static void displayThumbImage(final String originalPath, String thumbPath, final ImageView imageView) {
		final ImageLoader imageLoader = getImageLoader(imageView.getContext());
		if (StringUtils.isEmpty(thumbPath)) {
			imageLoader.displayImage(originalPath, imageView, cacheOptions());
			return;
		}
		// The original is requested after the thumbnail finishes or fails, so the view shows the
		// thumbnail and then switches; a cancelled thumbnail load triggers neither callback.
		imageLoader.displayImage(thumbPath, imageView, cacheOptions(), new SimpleImageLoadingListener() {
			@Override
			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				imageLoader.displayImage(originalPath, imageView, cacheOptions());
			}

			@Override
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				imageLoader.displayImage(originalPath, imageView, cacheOptions());
			}
		});
	}

	/**
	 * 显示图片：已缓存的直接读取，否则从网络下载；也可以是本地文件路径
	 */
	public static void readOrLoadImage(Context context, String url, ImageView imageView) {
		String uri = url;
		if (uri != null && !uri.contains("://")) {
			uri = "file://" + uri;
		}
		getImageLoader(context).displayImage(uri, imageView, cacheOptions());
	}
}
