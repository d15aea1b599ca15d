/*
 * Grid adapter for album images, each cell holding a thumbnail and a toggle button. Rows are
 * reused through a ViewHolder, and each bind loads a square thumbnail through ImageManager and
 * sets the toggle from whether the path is in selectedDataList. Toggle clicks are reported through
 * OnItemClickListener with the position, the path and the new checked state. The adapter never
 * changes either list itself, so the caller must update selectedDataList and refresh the grid to
 * keep the toggles right.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.media.ImageManager;
import org.ixnozo.supervisor.android.utils.DeviceUtils;

/**
 * 相册图片网格，每张图片上有一个选择按钮。
 * 图片路径列表和已选路径列表都由调用者持有并就地修改，按钮是否选中以已选列表为准。
 */
public class AlbumGridViewAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<String> dataList;
	private ArrayList<String> selectedDataList;
	private LayoutInflater inflater;
	private OnItemClickListener mOnItemClickListener;
	// 缩略图的边长（像素）
	private int thumbSize;

	public AlbumGridViewAdapter(Context mContext, ArrayList<String> dataList,
			ArrayList<String> selectedDataList) {
		super();
		this.mContext = mContext;
		this.dataList = dataList;
		this.selectedDataList = selectedDataList;
		inflater = LayoutInflater.from(mContext);
		// Computed once with DeviceUtils.dp2px from 100 dp and used for both the width and the
		// height of every thumbnail.
		thumbSize = DeviceUtils.dp2px(mContext, 100);
	}

	@Override
	public int getCount() {
		// A null list counts as empty.
		return dataList != null ? dataList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.album_grid_item, parent, false);
			viewHolder.ivImage = (ImageView) convertView.findViewById(R.id.iv_albumImage);
			viewHolder.toggleButton = (ToggleButton) convertView.findViewById(R.id.tb_albumSelect);
			// One shared listener is attached once per new row; the position it reads comes from
			// the tag that is updated on every bind.
			viewHolder.toggleButton.setOnClickListener(toggleClickListener);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		String path = dataList.get(position);
		ImageManager.from(mContext).displayImage(viewHolder.ivImage, path,
				R.mipmap.ic_launcher, thumbSize, thumbSize);
		// 按钮记住自己所在的位置，点击时据此取路径
		viewHolder.toggleButton.setTag(position);
		// Set on every bind because a reused row still shows the previous item's state; a null
		// selection list leaves every toggle off.
		viewHolder.toggleButton.setChecked(selectedDataList != null && selectedDataList.contains(path));
		return convertView;
	}

	/**
	 * 选择按钮被点击时（按钮已切换状态），把新的状态报告给调用者
	 */
	private View.OnClickListener toggleClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			ToggleButton toggleButton = (ToggleButton) view;
			// The position comes from the tag rather than a captured variable, so a recycled
			// button reports the row it shows now.
			int position = (Integer) toggleButton.getTag();
			if (mOnItemClickListener != null) {
				// Without a listener, a click only flips the button, and the next bind resets it
				// from selectedDataList.
				mOnItemClickListener.onItemClick(toggleButton, position, dataList.get(position),
						toggleButton.isChecked());
			}
		}
	};

	public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	private class ViewHolder {
		public ImageView ivImage;
		public ToggleButton toggleButton;
	}

	public interface OnItemClickListener {
		void onItemClick(ToggleButton toggleButton, int position, String path, boolean isCheck);
	}
}
