/*
 * Shows a bottom panel that is either a thin drag bar or, when expanded, a grid of supervision
 * records for one school. setRecordData stores the list, school id and refresh flag, then
 * setupView inflates the layout, sizes the bar, wires the listeners and adds the panel to this
 * layout. Taps on the bar or its button go to ifShowRecords, which toggles ifShow and swaps the
 * panel between collapsed and expanded heights. Long presses on unsent records lead to
 * deleteRecord, which broadcasts on success. setRecordData must run before refresh or any tap,
 * because view and recordList stay null until then.
 */
package org.ixnozo.supervisor.android.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.Toast;

import com.google.gson.Gson;

import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.school.AddEventActivity;
import org.ixnozo.supervisor.android.activity.school.AddSuggestionActivity;
import org.ixnozo.supervisor.android.activity.school.AddWorkRecordActivity;
import org.ixnozo.supervisor.android.activity.school.RecordDetailActivity;
import org.ixnozo.supervisor.android.adapter.RecordsAdapter;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.model.response.BaseResponse;
import org.ixnozo.supervisor.android.network.GetRequestAsyncJob;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.utils.DateTimeUtils;
import org.ixnozo.supervisor.android.utils.DeviceUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class DragView extends RelativeLayout implements View.OnTouchListener {

    private Context mContext;
    private LinearLayout view;
    private Button btnDragUp;
    private LinearLayout llDragUp;
    private GridView gvRecords;
    private List<Record> recordList;
    private Scroller mScroller;
    private RecordsAdapter adapter;
    /**
     * Touch tracking for onTouch: the Y of the last press, the current Y during a move, and their
     * difference in pixels.
     */
    private int mLastDownY = 0;
    private int mCurryY;
    private int mDelY;
    /**
     * True while the panel is expanded; ifShowRecords reads it to decide which way to toggle, and
     * refresh clears it to force an expand.
     */
    private boolean ifShow = false;
    private int INIT_HEIGHT = 30;
    private String schoolId;
    private boolean ifRefresh;

    public DragView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public DragView(Context context) {
        super(context);
        this.mContext = context;
    }

    /**
     * Each call builds and adds a fresh panel through setupView, and the list given here is what
     * the grid, both item listeners and the delete path all index by position.
     */
    public void setRecordData(List<Record> recordList, boolean ifRefresh, String schoolId) {
        this.recordList = recordList;
        this.schoolId = schoolId;
        this.ifRefresh = ifRefresh;
        setupView();
    }

    /**
     * Clearing ifShow first makes ifShowRecords take its expand branch, so this expands the panel
     * whenever the list is non-empty and otherwise leaves it as it is.
     */
    public void refresh() {
        ifShow = false;
        ifShowRecords();
    }

    private void setupView() {
        mScroller = new Scroller(mContext, null);
        view = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.dragview, null);
        btnDragUp = (Button) view.findViewById(R.id.btn_dragUp);
        llDragUp = (LinearLayout) view.findViewById(R.id.ll_dragUp);
        gvRecords = (GridView) view.findViewById(R.id.gv_records);
        int windowHeight = DeviceUtils.getWindowHeight(mContext);

        //根据屏幕像素高度动态设置拖动条高度
        ViewGroup.LayoutParams layoutParams = llDragUp.getLayoutParams();
        // Screens shorter than 1920 px get a 25 dp bar instead of 30 dp; for example a 1280 px
        // tall window takes the first branch.
        if (windowHeight<1920) {
            layoutParams.height = DeviceUtils.dp2px(mContext, INIT_HEIGHT - 5);
        } else {
            layoutParams.height = DeviceUtils.dp2px(mContext, INIT_HEIGHT);
        }

        view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(mContext, INIT_HEIGHT)));

        llDragUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ifShowRecords();
            }
        });

        btnDragUp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ifShowRecords();
            }
        });

        //显示拖动条内容
        adapter = new RecordsAdapter(mContext, recordList);
        gvRecords.setAdapter(adapter);
        gvRecords.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = null;
                // Unsent records (send 0) reopen the editing screen matching their work type, with
                // classType 2; any other send value opens RecordDetailActivity with the parsed
                // creation time passed as submitTime.
                if (recordList.get(position).getSend() == 0) {
                    if (recordList.get(position).getWorkType() == ConstantUtils.RECORD) {
                        intent = new Intent(mContext, AddWorkRecordActivity.class);
                    }
                    if (recordList.get(position).getWorkType() == ConstantUtils.SUGGESTION) {
                        intent = new Intent(mContext, AddSuggestionActivity.class);
                    }
                    if (recordList.get(position).getWorkType() == ConstantUtils.EVENT) {
                        intent = new Intent(mContext, AddEventActivity.class);
                    }

                    intent.putExtra("classType", 2);
                    intent.putExtra("schoolId", schoolId);
                    intent.putExtra("recordId", recordList.get(position).getId());
                } else {
                    intent = new Intent(mContext, RecordDetailActivity.class);
                    intent.putExtra("schoolId", schoolId);
                    intent.putExtra("recordId", recordList.get(position).getId());
                    intent.putExtra("submitTime", DateTimeUtils.getServerStringToDate(recordList.get(position).getCreateTime()));
                }
                mContext.startActivity(intent);
            }
        });

        gvRecords.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

                // Only unsent records can be deleted; for any other record a long toast says that
                // records already submitted to the district supervision office cannot be deleted.
                if (recordList.get(position).getSend() == 0) {

                    final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                    builder.setTitle("警告");
                    builder.setMessage("确定要删除该督导记录？  删除后不可恢复！");
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            builder.create().dismiss();
                            Log.d("tag", "position: "+position);
                            deleteRecord(recordList.get(position).getId());
                        }
                    });
                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            builder.create().dismiss();
                        }
                    });
                    builder.show();

                } else {
                    Toast.makeText(mContext, "已经提到区督导室的记录不能删除！", Toast.LENGTH_LONG).show();
                }
                // Returning true consumes the long press, so the grid does not also deliver an
                // item click for it.
                return true;
            }
        });

        addView(view);
        if (ifRefresh) {
            refresh();
        }
    }

    /**
     * Toggles the panel: expanding needs at least one record, so an empty list leaves it collapsed
     * with ifShow still false, while collapsing always goes through.
     */
    private void ifShowRecords() {

        if (!ifShow) {
            if (recordList.size() > 0) {
                // The panel is removed and re-added with new layout params so this layout lays it
                // out again at the new height, which is the window height minus 135 dp.
                removeAllViews();
                gvRecords.setVisibility(View.VISIBLE);

                //动态设置拖动条的高度
                view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.getWindowHeight(mContext) - DeviceUtils.dp2px(mContext, 135.0F)));
                ifShow = true;
                addView(view);
                Animation animation = AnimationUtils.loadAnimation(mContext, R.anim.abc_slide_in_bottom);
                view.startAnimation(animation);
            }

        } else {
            removeAllViews();
            gvRecords.setVisibility(View.GONE);
            view.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, DeviceUtils.dp2px(mContext, INIT_HEIGHT)));
            ifShow = false;
            addView(view);
        }
    }

    /**
     * Sends the delete request with the global token and the record id through GetRequestAsyncJob,
     * which is given the is_delete string and whose getResult override receives the response text.
     */
    private void deleteRecord(int recordId) {
        String url = String.format("https://supervisor.example/Api-Index-delRecord-token-%s-recordId-%s.html", ConstantUtils.token, recordId);
        new GetRequestAsyncJob(mContext, getResources().getString(R.string.is_delete)) {
            @Override
            public void getResult(String result) {

                // An empty result is ignored; otherwise the server message is shown whatever the
                // code, and only a positive code sends the action.receiver.record.updated
                // broadcast so other components can react to the deletion.
                if (StringUtils.isNotEmpty(result)) {
                    Gson gson = new Gson();
                    BaseResponse response = gson.fromJson(result, BaseResponse.class);
                    if (response != null) {
                        Toast.makeText(mContext, response.getMsg() + "\n", Toast.LENGTH_LONG).show();
                        if (response.getCode() > 0) {
                            Intent intent = new Intent("action.receiver.record.updated");
                            mContext.sendBroadcast(intent);
                        }
                    }
                }
            }
        }.execute(url);
    }

    public void hideView() {
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * Drags the layout's content vertically when this is registered as a touch listener: a move
     * scrolls by the distance from the press point, and a release makes the release point the new
     * reference.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mLastDownY = (int) event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                mCurryY = (int) event.getY();

                // Both branches scroll to the press Y minus the current Y; for example a press at
                // 500 moved to 420 gives mDelY -80 and scrollTo(0, 80), shifting the content up 80
                // px.
                mDelY = mCurryY - mLastDownY;
                if (mDelY < 0) {
                    scrollTo(0, -mDelY);
                } else {
                    scrollTo(0, mLastDownY - mCurryY);
                }
                break;

            case MotionEvent.ACTION_UP:
                mCurryY = (int) event.getY();
                mLastDownY = mCurryY;
                break;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }
}
