/*
 * Base for screens that pick images either from the in-app album or from the camera and hand the
 * chosen files to a subclass as a list of File. captureImage and albumImageShow start the two
 * flows with startActivityForResult, and onActivityResult turns whichever result comes back into
 * listFile and passes it to onMediaFileList. The same listFile instance is cleared and refilled
 * for each result, so a subclass that keeps the list it receives will see it change on the next
 * pick.
 */
package org.ixnozo.supervisor.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.album.AlbumListActivity;
import org.ixnozo.supervisor.android.utils.FileUtils;

public abstract class AlbumMediaBaseActivity extends BaseActivity {
    protected List<File> imageFileList = new ArrayList<>();
    private ArrayList<String> dataList = new ArrayList<>();
    private List<File> listFile = new ArrayList<>();
    protected int imageMax = -1;

    /**
     * Receives the picked files from onActivityResult: either the album paths in the order they
     * were returned, or the single camera file, always in the reused listFile.
     */
    protected abstract void onMediaFileList(List<File> fileList);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Album results are recognised by result code 301 alone, whatever request code was used,
        // and the paths arrive in the "albumlist" string extra.
        if (resultCode == 301 && data != null) {// 相册返回的图片名数组
            dataList = data.getStringArrayListExtra("albumlist");
            if (listFile.size() > 0) {
                listFile.clear();
            }
            for (int i = 0; i < dataList.size(); i++) { // 将返回的图片地址集合转换为list<file>
                File file = new File(dataList.get(i));
                listFile.add(file);
            }
            onMediaFileList(listFile);
        }
        // A camera result is RESULT_OK with REQ_TAKE_IMAGE; the camera returns no file, so the
        // path comes from captureImageFile as set in captureImage before launch.
        if (resultCode == Activity.RESULT_OK) {
            if (listFile.size() > 0) {
                listFile.clear();
            }
            switch (requestCode) {
                // 拍照
                case REQ_TAKE_IMAGE:
                    // 调用拍照后，返回的图片文件传递到父类函数
                    listFile.add(captureImageFile);
                    onMediaFileList(listFile);
                    break;
            }

        }
    }



    /**
     * 拍照
     */
    protected void captureImage() {
        lockPortrait(); // 锁定方向不跟随重力方向变化
        // The output file is chosen and stored in the inherited field before launch because
        // onActivityResult needs the same path to find the picture.
        captureImageFile = FileUtils.generateCaptureImageFile();
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE); // 调用本地摄像功能
        intent.putExtra(MediaStore.EXTRA_OUTPUT,
                Uri.fromFile(captureImageFile)); // 定义拍照后图片存放的地址
        startActivityForResult(intent, REQ_TAKE_IMAGE);
    }

    /**
     * 调用相册，多张图片选择
     *
     * @param imagenum    相册中跳转后默认选中的照片数
     * @param maxImageNum 选择图片的最大张数
     */
    protected void albumImageShow(int imagenum, int maxImageNum) {
        Intent intent = new Intent(context, AlbumListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        Bundle bundle = new Bundle();
        bundle.putInt("imagenum", imagenum);
        bundle.putInt("maximagenum", maxImageNum);// 由调用方传入最大选择图片数量参数
        intent.putExtras(bundle);
        // Request code 0 is not checked on return; the album answers with result code 301, which
        // onActivityResult matches instead.
        startActivityForResult(intent, 0);
    }

    /**
     * 锁定竖向屏幕
     */
    protected void lockPortrait() {
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

}
