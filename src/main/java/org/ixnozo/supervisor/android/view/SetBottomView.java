/*
 * Switches a chat-style input bar between its keyboard, face, picture and record modes by showing
 * at most one of the three add panels and swapping the four buttons' pressed or normal
 * backgrounds. It also decides whether the picture panel may stay open from a picture count, and
 * handles the back key by closing the open panel. Every method works only on the view references
 * handed to the constructor.
 */
package org.ixnozo.supervisor.android.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.ixnozo.supervisor.android.R;

/**
 * 设置消息底部视图
 */
public class SetBottomView {
    /**
     * Used only as the context for the Toast messages.
     */
    private Context context;
    private AddFaceBottomView addFaceBottomView; //添加表情底部视图
    private AddPicBottomView addPicBottomView;//添加图片底部视图
    private AddRecordBottomView addRecordBottomView;//添加录音底部视图

    private Button btnKeyboard;
    private Button btnFace;
    private Button btnPic;
    private Button btnRecord;
    private View spiltLine;


    public SetBottomView(Context context, AddFaceBottomView addFaceBottomView, AddPicBottomView addPicBottomView, AddRecordBottomView addRecordBottomView, Button btnKeyboard, Button btnFace, Button btnPic, Button btnRecord, View spiltLine) {
        this.context = context;
        this.addFaceBottomView = addFaceBottomView;
        this.addPicBottomView = addPicBottomView;
        this.addRecordBottomView = addRecordBottomView;
        this.btnKeyboard = btnKeyboard;
        this.btnFace = btnFace;
        this.btnPic = btnPic;
        this.btnRecord = btnRecord;
        this.spiltLine = spiltLine;
    }

    // 根据tab的值设置视图的visibility 或 更换背景图片
    public void setVisibilityOrBG(int tab) {
        // 设置分割线显示还是隐藏
        spiltLine.setVisibility(tab == 4 ? View.GONE : View.VISIBLE);

        // 设置视图显示还是隐藏
        addFaceBottomView.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        // Each panel is VISIBLE only for its own tab: 1 shows the face panel, 2 the picture panel
        // and 3 the record panel, and any other value leaves all three GONE.
        addPicBottomView.setVisibility(tab == 2 ? View.VISIBLE : View.GONE);
        addRecordBottomView.setVisibility(tab == 3 ? View.VISIBLE : View.GONE);

        // 更换按钮背景图片
        btnKeyboard.setBackgroundResource(tab == 0 ? R.mipmap.btn_keyboard_pressed : R.mipmap.btn_keyboard);
        // A button gets its pressed image only when tab matches it. For tab 4, or any value
        // outside 0 to 4 such as 7, all four buttons show normal images; 4 also hides the split
        // line and 7 leaves it visible.
        btnFace.setBackgroundResource(tab == 1 ? R.mipmap.btn_face_pressed : R.mipmap.btn_face);
        btnPic.setBackgroundResource(tab == 2 ? R.mipmap.btn_photo_pressed : R.mipmap.btn_photo);
        btnRecord.setBackgroundResource(tab == 3 ? R.mipmap.btn_voice_pressed : R.mipmap.btn_voice);

        // For tabs 0 and 4 all three panels end up GONE, so the keyboard and closed states never
        // show a panel.
        if (tab == 0 || tab == 4) {
            addFaceBottomView.setVisibility(View.GONE);
            addPicBottomView.setVisibility(View.GONE);
            addRecordBottomView.setVisibility(View.GONE);
        }
    }

    // 根据已添加的图片数量设置图片显示或隐藏
    public void checkPicNum(List<File> fileList) {
        // fileList must be non-null. With 0 files a prompt is shown and panel visibility is left
        // unchanged. With exactly 4 files a limit message is shown and the panel is hidden. Any
        // other count, such as 2 or 5, shows the panel with its take-image layout.
        int picNum = fileList.size(); // 获取已添加的图像数量
        if (picNum == 0) {
            Toast.makeText(context, R.string.msg_add_pic_num, Toast.LENGTH_SHORT).show();
        } else if (picNum == 4) {
            Toast.makeText(context, R.string.msg_pic_max, Toast.LENGTH_SHORT).show();
            addPicBottomView.setVisibility(View.GONE);
        } else {
            addPicBottomView.setVisibility(View.VISIBLE);
            addPicBottomView.showTakeImageLayout(true);
        }
    }

    // 根据已添加的总图片数量设置图片显示或隐藏
    public void checkPicSum(int sum) {
        // Only a sum of exactly 12 hides the panel, so 11 or 13 both reopen it with its take-image
        // layout.
        if (sum == 12) {
            Toast.makeText(context, R.string.msg_pic_max_12, Toast.LENGTH_SHORT).show();
            addPicBottomView.setVisibility(View.GONE);
        } else {
            addPicBottomView.setVisibility(View.VISIBLE);
            addPicBottomView.showTakeImageLayout(true);
        }
    }

    // 当点击返回按钮时设置视图的visibility
    public boolean pressBackKey() {
        // The split line is always hidden. Then only the first visible panel, checked in face,
        // picture, record order, is closed and false is returned. If none is open, true is
        // returned, e.g. after setVisibilityOrBG(0).
        spiltLine.setVisibility(View.GONE);
        if (addFaceBottomView != null && addFaceBottomView.getVisibility() == View.VISIBLE) {
            addFaceBottomView.setVisibility(View.GONE);
            return false;
        } else if (addPicBottomView != null && addPicBottomView.getVisibility() == View.VISIBLE) {
            addPicBottomView.setVisibility(View.GONE);
            return false;
        } else if (addRecordBottomView != null && addRecordBottomView.getVisibility() == View.VISIBLE) {
            addRecordBottomView.setVisibility(View.GONE);
            return false;
        }
        return true;
    }
}
