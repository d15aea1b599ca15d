package org.ixnozo.supervisor.android.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;

import org.ixnozo.supervisor.android.media.IntentFactory;
import org.ixnozo.supervisor.android.utils.FileUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

/**
 * 处理拍照或调用系统图库选取图片并裁剪的基Activity，子类必须实现两个callback： onMedia、onMediaFile。拍照方法是captureImage，选照片的方法是pickImage。
 */
@SuppressLint ("Registered")
public abstract class MediaBaseActivity extends BaseActivity {

    protected static final int REQ_TAKE_IMAGE = 1;
    protected static final int REQ_PICK_IMAGE = 2;
    protected static final int REQ_CROP_IMAGE = 3;
    protected static final int REQ_SYSTEM_IMAGE = 4;
    public static final String SAVED_CAPTURE_IMAGE_FILE_PATH = "SAVED_CAPTURE_IMAGE_FILE_PATH";
    protected File captureImageFile;

    protected abstract void onMedia(int requestCode, Bitmap bitmap);

    protected abstract void onMediaFile(int requestCode, File file);

    protected abstract boolean isCropBitmap();

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK) {
            return;
        }

        switch (requestCode) {
            // 拍照
            case REQ_TAKE_IMAGE:
                if (isCropBitmap()) {            // 如果有裁剪，则裁剪图片
                    startCropActivity(Uri.fromFile(captureImageFile));
                } else {                                        // 如果没有裁剪，直接返回图片
                    onMediaFile(requestCode, captureImageFile);
                }
                break;
            // 从系统中选取图片
            case REQ_PICK_IMAGE:
                if (isCropBitmap()) {            // 如果有裁剪，则裁剪图片
                    startCropActivity(data.getData());
                } else {                                        // 如果没有裁剪，直接返回图片
                    File imageFile = new File(FileUtils.getPath(context, data.getData()));
                    onMediaFile(requestCode, imageFile);
                }
                break;
            // 如果是裁剪图片的结果，则将bitmap传回
            case REQ_CROP_IMAGE:
                Bitmap bitmap = data != null && data.getExtras() != null ? data.getExtras().<Bitmap>getParcelable("data") : null;
                onMedia(requestCode, bitmap);
                break;
            default:
                break;
        }
    }



    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * 从系统中选取图片后，启动图片裁剪的Activity
     *
     * @param uri
     */
    @TargetApi (Build.VERSION_CODES.KITKAT)
    private void startCropActivity(Uri uri) {
        if (isMediaDocument(uri)) {
            String wholeID = DocumentsContract.getDocumentId(uri);
            String id = wholeID.split(":")[0];
            String selection = "_id=?";
            Uri contentUri = null;
            if ("image".equals(id)) {
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            } else if ("video".equals(id)) {
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            } else if ("audio".equals(id)) {
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            }
            String filePath = getDataColumn(contentUri, selection, new String[]{wholeID.split(":")[1]});
            uri = Uri.fromFile(new File(filePath));
        }
        try {
            Intent intent = IntentFactory.createCropImageIntent(uri);
            startActivityForResult(intent, REQ_CROP_IMAGE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 根据URI取得图片的文件地址
     * uri to file path
     * @param uri
     * @param selection
     * @param selectionArgs
     * @return
     */
    public String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};
        try {
            cursor = getContentResolver().query(uri, projection, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int columnIndex = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(columnIndex);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * 从系统图片库选取图片
     */
    protected void pickImage() {
        try {
            Intent intent = IntentFactory.createPickImageIntent();
            startActivityForResult(intent, REQ_PICK_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 拍照
     */
    protected void captureImage() {
        lockPortrait();
        captureImageFile = FileUtils.generateCaptureImageFile();
        Intent intent = IntentFactory.createCaptureImageIntent(captureImageFile);
        startActivityForResult(intent, REQ_TAKE_IMAGE);
    }

    /**
     * 锁定竖向屏幕
     */
    protected void lockPortrait() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        if (captureImageFile != null)
            outState.putString(SAVED_CAPTURE_IMAGE_FILE_PATH, captureImageFile.getAbsolutePath());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String imagePath = savedInstanceState.getString(SAVED_CAPTURE_IMAGE_FILE_PATH);
        if (StringUtils.isNotBlank(imagePath)) {
            captureImageFile = new File(imagePath);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }
}
