/*
 * Lists photo directories, and each row shows the directory's first picture through ImageManager
 * along with its name and picture count. Rows are recycled through a ViewHolder kept in the view's
 * tag.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.media.ImageManager;
import org.ixnozo.supervisor.android.model.PhotoDirInfo;

public class AlbumImageListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<PhotoDirInfo> listDir;
	private LayoutInflater inflater = null;

	public AlbumImageListAdapter(Context mContext,
			ArrayList<PhotoDirInfo> listDir) {
		super();
		this.mContext = mContext;
		this.listDir = listDir;
		inflater = LayoutInflater.from(this.mContext);
	}

	@Override
	public int getCount() {
		// A null list yields zero rows instead of an exception.
		return listDir != null ? listDir.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Returns the position as an Integer, not the PhotoDirInfo at that position.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder;
		PhotoDirInfo photoInfo = listDir.get(position);

		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = inflater.inflate(R.layout.album_list_item, parent,
					false);

			viewHolder.ivIcon = (ImageView) convertView
					.findViewById(R.id.iv_icon);
			viewHolder.tvName = (TextView) convertView
					.findViewById(R.id.tv_name);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// For example, a directory "Camera" with 12 pictures shows "Camera  12", with two spaces.
		viewHolder.tvName.setText(photoInfo.getDirName()+"  "+photoInfo.getPicCount());

		// 加载显示一级目录的图片
		String imagePath = photoInfo.getFirstPicPath();
		// The image view is handed to ImageManager on every bind, so a recycled row is given the
		// current directory's picture path.
		ImageManager.from(mContext).displayImage(viewHolder.ivIcon, imagePath,
				R.mipmap.ic_launcher, 100, 100);

		return convertView;
	}

	private class ViewHolder {
		public ImageView ivIcon;
		public TextView tvName;
	}

}
