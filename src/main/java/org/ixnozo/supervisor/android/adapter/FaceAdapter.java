package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.FaceEmoji;
import org.ixnozo.supervisor.android.utils.StringUtils;

/**
 * Grid of emoji with one extra delete cell at the end.
 */
public class FaceAdapter extends BaseAdapter {
	
	private List<FaceEmoji> data;
	
	private LayoutInflater inflater;

	public FaceAdapter(Context context, List<FaceEmoji> data){
		inflater = LayoutInflater.from(context);
		this.data = data;
	}

	@Override
	public int getCount() {
		return data.size()+1;//最后一个为删除按钮
	}

	@Override
	public Object getItem(int position) {
		// The delete cell has no data item, so it returns null.
		return position != data.size() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout layout;
		if(convertView == null){
			layout = (RelativeLayout)inflater.inflate(R.layout.face_item, null);
		}else{
			layout = (RelativeLayout) convertView;
		}
		if(position == getCount() - 1){//最后一个为删除按钮
			((ImageView)layout.findViewById(R.id.item_iv_face)).setBackgroundResource(R.mipmap.btn_face_delete);
			// An empty-string tag marks the delete cell. Emoji cells are tagged with their
			// character.
			layout.setTag("");
		}else{
			ImageView iv = (ImageView)layout.findViewById(R.id.item_iv_face);
			FaceEmoji fe = data.get(position);
			// An emoji with an empty character leaves the icon and tag of a recycled cell
			// unchanged.
			if(StringUtils.isNotEmpty(fe.getCharacter())){
				// getId() is used directly as the drawable resource id.
				iv.setBackgroundResource(fe.getId());
				layout.setTag(fe.getCharacter());
			}
		}
		
		return layout;
	}

}
