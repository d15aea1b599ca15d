/*
 * Builds image tiles for picture lists: two methods size a square tile from the screen width and
 * load an image into it, one from a local file and one from a path, and a third wraps a
 * thumbnail-then-original image. Every method inflates a new view and returns it without a parent;
 * the path-based ones return null for an empty path, which callers must handle.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.io.File;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.BitmapUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class PictureDisplayView {

    public static FrameLayout createImageItem(Context mContext, final File file) {

        FrameLayout picItem = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.pic_choose_item, null);
        final ImageView pic = (ImageView) picItem.findViewById(R.id.image_view);
        ViewGroup.LayoutParams layoutParams = pic.getLayoutParams();
        int screenWidth = DeviceUtils.getWindowWidth(mContext);//得到屏幕宽度
        // Tile side in px is a quarter of half the screen width plus 250, using integer division;
        // a 1080 px wide screen gives (540 + 250) / 4 = 197.
        int picSize = (screenWidth/2 + 250)/4;
        layoutParams.width = picSize;
        layoutParams.height = picSize;
        pic.setLayoutParams(layoutParams);

        // The thumbnail is decoded off the main thread with 80 and 80 as size arguments and set in
        // onPostExecute; the tile is returned at once and stays blank if decoding yields null.
        new AsyncTask<Void, Void ,Void>(){

            Bitmap bitmap = null;

            @Override
            protected Void doInBackground(Void... params) {
                bitmap = BitmapUtils.getImageThumbnail(file.getPath(),80,80);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (bitmap!=null) {
                    pic.setImageBitmap(bitmap);
                }
            }
        }.execute();

        return picItem;
    }

    public static FrameLayout displayImage(Context mContext, String picPath) {
        if (StringUtils.isEmpty(picPath)){
            return null;
        }

        FrameLayout picItem = (FrameLayout) LayoutInflater.from(mContext).inflate(R.layout.pic_choose_item, null);
        ImageView pic = (ImageView)picItem.findViewById(R.id.image_view);

        ViewGroup.LayoutParams layoutParams = pic.getLayoutParams();
        int screenWidth = DeviceUtils.getWindowWidth(mContext);//得到屏幕宽度
        int picSize = (screenWidth/2 + 250)/4;
        layoutParams.width = picSize;
        layoutParams.height = picSize;
        pic.setLayoutParams(layoutParams);

        BitmapUtils.readOrLoadImage(mContext,picPath, pic);
        return picItem;
    }

    public static LinearLayout displayOriginalImage(Context mContext, String thumbPath, String originalPath) {
        if (StringUtils.isEmpty(originalPath)){
            return null;
        }
        LinearLayout picLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.original_image_item, null);
        ImageView imageView = (ImageView)picLayout.findViewById(R.id.imageview);
        // ImageLoader's singleton gets a default configuration here on every call, before
        // BitmapUtils.displayThumbImage draws into the ImageView.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(mContext));
        BitmapUtils.displayThumbImage(originalPath, thumbPath, imageView);
        return picLayout;
    }
}
