/*
 * Binds the personal centre list: row i shows personInfoKey[i] and personInfoValue[i] in
 * person_list_item, so the value list must be at least as long as the key list. Row 0 is the
 * avatar row. Its value is a file name appended to the upload address, loaded into the badge image
 * and stored in ConstantUtils.userAvatarUrl, and then its text is cleared. Rows 0 and 1 also show
 * a more arrow.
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
import org.ixnozo.supervisor.android.utils.BitmapUtils;
import org.ixnozo.supervisor.android.utils.ConstantUtils;

/**
 * @类名: PersonAdapter 
 * @描述: 个人中心界面的List适配器
 */
public class PersonAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<String> personInfoKey;
	private ArrayList<String> personInfoValue;
	private LayoutInflater layoutInflater;
	
	public PersonAdapter(Context context, ArrayList<String> personInfoKey, 
			ArrayList<String> personInfoValue){
		this.context = context;
		this.personInfoKey = personInfoKey;
		this.personInfoValue = personInfoValue;
		
		layoutInflater = LayoutInflater.from(this.context);
	}

	@Override
	public int getCount() {
		// The count follows the key list only, while getView indexes the value list with the same
		// position.
		return this.personInfoKey.size();
	}

	@Override
	public Object getItem(int position) {
		return this.personInfoKey.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		
		if(convertView == null)
		{
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.person_list_item, null);
			
			holder.ivShowMore = (ImageView) convertView.findViewById(R.id.iv_showMore);
			holder.ivBadge = (ImageView) convertView.findViewById(R.id.iv_badge);
			holder.tvKeyText = (TextView) convertView.findViewById(R.id.tv_keyText);
			holder.tvValueText = (TextView) convertView.findViewById(R.id.tv_valueText);
			convertView.setTag(holder);
		}
		else
		{
			// A recycled row may come from row 0 or 1, so the badge and the arrow are hidden first
			// and shown again only where the position needs them.
			holder = (ViewHolder) convertView.getTag();
			holder.ivShowMore.setVisibility(View.GONE);
			holder.ivBadge.setVisibility(View.GONE);
		}
		
		holder.tvKeyText.setText(this.personInfoKey.get(position));
		holder.tvValueText.setText(this.personInfoValue.get(position));
		
		if(position == 0)
		{
			// Row 0: its value is an image file name, not text, so it becomes the avatar source.
			holder.ivBadge.setVisibility(View.VISIBLE);
			//加载网络头像图片
			String imageUrl = String.format("https://supervisor.example/Public/upload/" 
					+ personInfoValue.get(position));
			BitmapUtils.readOrLoadImage(context, imageUrl, holder.ivBadge);
			// Written on every bind of row 0, so the shared avatar URL follows the latest value
			// list.
			ConstantUtils.userAvatarUrl = imageUrl;
			// Clears the file name set a few lines above, so only the image shows in this row.
			holder.tvValueText.setText(null);
		}
		// Only rows 0 and 1 get the show-more arrow.
		if(position < 2)
		{
			holder.ivShowMore.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
	private static class ViewHolder {
		ImageView ivShowMore;
		ImageView ivBadge;
		TextView tvKeyText;
		TextView tvValueText;
	}
}
