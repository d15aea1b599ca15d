/*
 * Supplies the image getter that Html.fromHtml calls for each img tag. A source without "://" is
 * treated as a mipmap resource name, like those FaceUtils.getExpressionText writes, and is drawn
 * at emoji size. Any other source is looked up in Universal Image Loader's memory cache and then
 * its disk cache. On a miss it starts a background download into both caches and returns null for
 * now, so the picture appears only when the HTML is rendered again.
 */
package org.ixnozo.supervisor.android.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

/**
 * Html相关工具类
 */
public class HtmlUtils {

	/** 表情显示大小（dp），与FaceUtils一致 */
	private static final int FACE_SIZE_DP = 20;

	/**
	 * Html.fromHtml使用的图片获取器：
	 * 表情图片（FaceUtils.getExpressionText生成的资源名）从资源读取；
	 * 网络图片从图片缓存读取，尚未缓存的在后台下载到缓存，下次显示时出现
	 */
	public static Html.ImageGetter getImageGetter(final Context context) {
		return new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(String source) {
				if (StringUtils.isEmpty(source)) {
					return null;
				}
				float density = context.getResources().getDisplayMetrics().density;
				if (!source.contains("://")) {
					// getIdentifier returns 0 when this package has no mipmap with that name,
					// which ends the call with null.
					int resId = context.getResources().getIdentifier(source, "mipmap", context.getPackageName());
					if (resId == 0) {
						return null;
					}
					Drawable drawable = context.getResources().getDrawable(resId);
					// Uses the same dp-to-pixel rounding as FaceUtils, so emojis come out the same
					// size by either path.
					int size = (int) (FACE_SIZE_DP * density + 0.5f);
					drawable.setBounds(0, 0, size, size);
					return drawable;
				}
				ImageLoader imageLoader = ImageLoader.getInstance();
				if (!imageLoader.isInited()) {
					// Sets up the global loader with the default configuration if nothing has
					// initialized it yet.
					imageLoader.init(ImageLoaderConfiguration.createDefault(context.getApplicationContext()));
				}
				Bitmap bitmap = null;
				// The memory cache can hold several sizes of one URI, so every match is collected
				// and the first one is used.
				List<Bitmap> cached = MemoryCacheUtils.findCachedBitmapsForImageUri(source, imageLoader.getMemoryCache());
				if (!cached.isEmpty()) {
					bitmap = cached.get(0);
				} else {
					File file = DiskCacheUtils.findInCache(source, imageLoader.getDiskCache());
					if (file != null) {
						bitmap = BitmapFactory.decodeFile(file.getPath());
					}
				}
				if (bitmap == null) {
					DisplayImageOptions options = new DisplayImageOptions.Builder()
							.cacheInMemory(true).cacheOnDisk(true).build();
					// The null listener means nothing is notified when the load finishes; the
					// result only lands in the caches.
					imageLoader.loadImage(source, options, null);
					return null;
				}
				Drawable drawable = new BitmapDrawable(context.getResources(), bitmap);
				// 按屏幕密度放大，但不超过屏幕宽度
				float scale = Math.min(density,
						(float) context.getResources().getDisplayMetrics().widthPixels / bitmap.getWidth());
				// Scale is the screen density, capped so the width fits the screen. At density 3
				// on a 1080 px screen, a 200 px bitmap gives min(3, 5.4) = 3, i.e. 600 px wide; a
				// 500 px bitmap gives min(3, 2.16), i.e. 1080 px wide. The height uses the same
				// factor, which keeps the aspect ratio.
				drawable.setBounds(0, 0, (int) (bitmap.getWidth() * scale), (int) (bitmap.getHeight() * scale));
				return drawable;
			}
		};
	}
}
