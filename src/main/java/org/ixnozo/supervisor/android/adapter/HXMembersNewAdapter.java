/*
 * Feeds the same member grid from HxMember objects that already carry the real name and portrait
 * path, so getView fills each cell without a network request. When ifOwner is set, getCount adds
 * one cell, and the last position shows the add-member button. Tapping that button collects the
 * members' HX names and opens ChooseAddresseeActivity for a result. updateHXMembersAdapter swaps
 * the list and the owner flag, then redraws.
 */
package org.ixnozo.supervisor.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.message.ChooseAddresseeActivity;
import org.ixnozo.supervisor.android.model.HxMember;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.VolleyLoadPicture;
import org.ixnozo.supervisor.android.utils.BitmapUtils;
import org.ixnozo.supervisor.android.utils.StringUtils;

public class HXMembersNewAdapter extends BaseAdapter {
	private Context context;
	private List<HxMember> members;
	private NetService netService;
	private AbstractVolleyErrorListener mErrorListener;
	private Activity activity;
	private VolleyLoadPicture mLoader;
	public boolean isInDeleteMode;
	boolean ifOwner = false;

	public HXMembersNewAdapter(Context context, List<HxMember> members,
			boolean ifOwner) {
		this.context = context;
		this.members = members;
		this.ifOwner = ifOwner;
		isInDeleteMode = false;
		// The context must be an Activity, because the add button starts the chooser through it.
		activity = (Activity) context;
		mLoader = new VolleyLoadPicture(context);
		ImageLoader.getInstance().init(
				ImageLoaderConfiguration.createDefault(context));
	}

	public void updateHXMembersAdapter(List<HxMember> members, boolean ifOwner) {
		this.members = members;
		this.ifOwner = ifOwner;
		notifyDataSetChanged();
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.hx_member_grid_item, null);
			holder.imageView = (ImageView) convertView
					.findViewById(R.id.iv_avatar);
			holder.textView = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			holder.textView.setText("");
		}
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.button_avatar);
		// With the owner flag set, position members.size() is the add cell: 2 members give cells 0
		// and 1 for members and cell 2 for the button.
		if (position == getCount() - 1 && ifOwner == true) {
			holder.textView.setText("");
			holder.imageView.setImageResource(R.mipmap.btn_add_member);
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The names are copied into a new ArrayList at tap time, so the chooser gets
					// the list as it is then rather than as it was when the cell was bound.
					int count = members.size();
					List<String> mem = new ArrayList<String>();
					for (int i = 0; i < count; i++) {
						mem.add(members.get(i).getHXName());
					}
					Intent intent = new Intent(context,
							ChooseAddresseeActivity.class);
					intent.putExtra("msg_or_discuss", 2);
					intent.putStringArrayListExtra("existsHXNames",
							(ArrayList<String>) mem);
					intent.putStringArrayListExtra("existsId",
							new ArrayList<String>());
					intent.putStringArrayListExtra("existsName",
							new ArrayList<String>());
					activity.startActivityForResult(intent, 0);
				}
			});
		} else {
			HxMember member = members.get(position);
			// The view may come from an add cell, so visibility and text are set again for the
			// member.
			holder.textView.setVisibility(View.VISIBLE);
			Log.d("tag", position + "--adapter---" + member.getRealName());
			holder.textView.setText(member.getRealName());
			holder.imageView.setTag(member.getPortrait());
			// The tag was set to this portrait one line earlier, so the equality test holds for
			// any non-null portrait, and the branch taken rests on the StringUtils.isNotEmpty
			// check.
			String url = (String) holder.imageView.getTag();
			if (StringUtils.isNotEmpty(url)
					&& url.equals(member.getPortrait())) {
				// The portrait path is appended to the upload base URL and loaded into the avatar
				// view.
				BitmapUtils.displayAvatar(String.format("%s%s",
						"https://images.example/Public/upload/", member.getPortrait()),
						holder.imageView);

			} else {
				holder.imageView.setImageResource(R.mipmap.default_hx_face);
			}
			// A view reused from the add cell keeps its click listener, and clearing clickability
			// stops a member cell from opening the chooser.
			layout.setClickable(false);
		}
		return convertView;
	}

	@Override
	public int getCount() {
		return ifOwner == true ? members.size() + 1 : members.size();
	}

	@Override
	public Object getItem(int position) {
		// Like getView's member branch, this is valid only for member positions; the add cell has
		// no entry in the list.
		return members.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private static class ViewHolder {
		ImageView imageView;
		TextView textView;
	}
}
