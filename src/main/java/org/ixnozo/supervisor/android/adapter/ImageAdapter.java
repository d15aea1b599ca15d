/*
 * Shows a grid of uploaded images, where each string in the list is a path under the upload base
 * URL. getView reuses a cell's holder or builds a new cell at full width and fixed height, then
 * loads the image into it through BitmapUtils.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.utils.BitmapUtils;

public class ImageAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Context mContext;
	private List<String> imageUrls;
	
	public ImageAdapter(Context context, List<String> imageUrls) {
		this.mContext = context;
		this.imageUrls = imageUrls;
		layoutInflater = LayoutInflater.from(mContext);
	}

	@Override
	public int getCount() {
		return imageUrls.size();
	}

	@Override
	public Object getItem(int position) {
		
		return imageUrls.get(position);
	}

	@SuppressWarnings("deprecation")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.original_image_item,
					null);
			holder.llImageGridItem = (LinearLayout) convertView
					.findViewById(R.id.ll_ImageGridItem);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.imageview);
			// Every cell is 600 pixels high, with centre crop filling it and 8 pixels of padding
			// on each side; FILL_PARENT is the deprecated name for MATCH_PARENT, hence the warning
			// suppression.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.FILL_PARENT, 600);
			holder.llImageGridItem.setLayoutParams(param);
			holder.imageView.setScaleType(ScaleType.CENTER_CROP);
			holder.imageView.setPadding(8, 8, 8, 8);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every bind shuts down the shared image loader and initialises it again with the default
		// configuration before the load is started.
		ImageLoader.getInstance().destroy();
		ImageLoader.getInstance()
		.init(ImageLoaderConfiguration.createDefault(mContext));
		// For a path p, the loaded URL is the upload base followed by p.
		BitmapUtils.displayImage(String.format(
				"https://images.example/Public/upload/%s", imageUrls.get(position)), holder.imageView);
		return convertView;
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0.
		return 0;
	}

	private static class ViewHolder {
		LinearLayout llImageGridItem;
		ImageView imageView;
	}
	
	
	
}
