package org.ixnozo.supervisor.android.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

import org.ixnozo.supervisor.android.application.ApplicationController;

/**
 * 用应用的Volley请求队列和内存缓存加载网络图片的ImageLoader
 */
public class VolleyLoadPicture {
	/** 所有实例共用的图片内存缓存，按字节计，占最大内存的1/8 */
	private static final LruCache<String, Bitmap> CACHE = new LruCache<String, Bitmap>(
			(int) (Runtime.getRuntime().maxMemory() / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	private ImageLoader mImageLoader;

	public VolleyLoadPicture(Context context) {
		mImageLoader = new ImageLoader(ApplicationController.getInstance().getRequestQueue(),
				new ImageLoader.ImageCache() {
					@Override
					public Bitmap getBitmap(String url) {
						return CACHE.get(url);
					}

					@Override
					public void putBitmap(String url, Bitmap bitmap) {
						CACHE.put(url, bitmap);
					}
				});
	}
}
