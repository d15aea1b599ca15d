/*
 * Feeds a grid of chat group members, given as HX user names, and fetches each member's real name
 * and portrait from the server as the member's cell is bound. For each position, getView draws
 * either a member cell or, when ifOwner is set, an add-member cell in the last position. A member
 * cell starts with the default face and calls setAvatarTask, whose asynchronous reply fills in the
 * name and image. The text view's tag records which member a cell currently shows, so a reply that
 * arrives after the view was recycled is ignored. Tapping the add cell opens
 * ChooseAddresseeActivity for a result.
 */
package org.ixnozo.supervisor.android.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.message.ChooseAddresseeActivity;
import org.ixnozo.supervisor.android.model.response.HXAvartarResponse;
import org.ixnozo.supervisor.android.netservice.NetService;
import org.ixnozo.supervisor.android.network.AbstractVolleyErrorListener;
import org.ixnozo.supervisor.android.network.VolleyLoadPicture;
import org.ixnozo.supervisor.android.utils.BitmapUtils;

public class HXMembersAdapter extends BaseAdapter {
	private Context context;
	private List<String> members;
	private NetService netService ;
	private AbstractVolleyErrorListener mErrorListener;
	private Activity activity;
	private VolleyLoadPicture mLoader;
	public boolean isInDeleteMode;
	List<Bitmap> avatars = new ArrayList<Bitmap>();
	boolean ifOwner = false;
	/**
	 * The context must be an Activity, because it is cast for startActivityForResult; the shared
	 * image loader singleton is initialised with its default configuration on each construction.
	 */
	public HXMembersAdapter(Context context, List<String> members,boolean ifOwner) {
		this.context = context;
		this.members = members;
		this.ifOwner = ifOwner;
		isInDeleteMode = false;
		activity = (Activity) context;
		mLoader = new VolleyLoadPicture(context);
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
	}
	/**
	 * Replaces the list reference and the owner flag, then redraws; the list is kept as given, so
	 * a caller's later changes to it show on the next redraw.
	 */
	public void updateHXMembersAdapter(List<String> members, boolean ifOwner){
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
			convertView = LayoutInflater.from(context).inflate(R.layout.hx_member_grid_item, null);
			holder.imageView = (ImageView) convertView.findViewById(R.id.iv_avatar);
			holder.textView = (TextView) convertView.findViewById(R.id.tv_name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			// A recycled cell may still show the previous member's name until the reply for its
			// new member arrives, so the text is cleared first.
			holder.textView.setText("");
		}
		LinearLayout layout = (LinearLayout) convertView
				.findViewById(R.id.button_avatar);
		// For the owner, the last position is one past the member list: 3 members give 4 cells,
		// and position 3 becomes the add button.
		if (position == getCount() - 1 && ifOwner == true) {
			holder.textView.setText("");
			// Clearing the tag makes any pending avatar reply for this view's previous member fail
			// its tag check.
			holder.textView.setTag(null);
			holder.imageView.setBackgroundResource(0);
			holder.imageView.setImageResource(R.mipmap.btn_add_member);
			layout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, ChooseAddresseeActivity.class);
					intent.putExtra("msg_or_discuss", 2);
					// The cast requires the member list to be an ArrayList; the names go to the
					// chooser under existsHXNames, together with empty id and name lists.
					intent.putStringArrayListExtra("existsHXNames", (ArrayList<String>) members);
					intent.putStringArrayListExtra("existsId", new ArrayList<String>());
					intent.putStringArrayListExtra("existsName", new ArrayList<String>());
					// Request code 0, so the result is delivered to the hosting activity's
					// onActivityResult.
					activity.startActivityForResult(intent, 0);
				}
			});
		} else {
			String username = members.get(position);
			holder.textView.setText("");
			// setAvatarTask's reply compares against this tag before it writes into the cell.
			holder.textView.setTag(username);
			layout.setVisibility(View.VISIBLE);
			// A view reused from the add cell still has its click listener, and turning
			// clickability off keeps a member cell from opening the chooser.
			layout.setClickable(false);
			holder.imageView.setBackgroundResource(R.drawable.corner_radius_gray_border_no_solid);
			holder.imageView.setImageResource(R.mipmap.default_hx_face);
					// The request is asynchronous, so the default face and the empty name stay
					// until the reply arrives.
					setAvatarTask(username, holder.imageView,holder.textView);
			// This branch is reached here only without owner rights, because with ifOwner and two
			// cells, position 1 is taken by the branch above; with exactly two members, the second
			// cell is redrawn with the add-member image.
			if(getCount() == 2 && position == 1){
				holder.textView.setText("");
				holder.imageView.setBackgroundResource(0);
				holder.imageView.setImageResource(R.mipmap.btn_add_member);
			}
		}
		return convertView;
	}
	/**
	 * Sends the member's name with type 2 as a JSON string in the single form field key, so hxName
	 * abc gives key={"username":"abc","type":2}; each call creates a new NetService tagged
	 * HXMember.
	 */
	private void setAvatarTask(final String hxName, final ImageView imageView, final TextView tvName) {
		JSONObject dataJson = null;
		try {
			dataJson = new JSONObject();
			dataJson.put("username", hxName);
			dataJson.put("type", 2);
		} catch (JSONException e) {
		}
		Map<String , String> map = new HashMap<String , String>();
		map.put("key", dataJson.toString());
		netService = new NetService("HXMember", mErrorListener);
		netService.getHXAvartar(new Response.Listener<HXAvartarResponse>() {
			@Override
			public void onResponse(HXAvartarResponse response) {
				// a reply for a cell that has since been bound to another member is dropped
				if (response != null && hxName.equals(tvName.getTag())) {
					// A positive code means the server returned the member: the real name is shown
					// and the portrait is loaded by appending its path to the upload base URL; any
					// other code restores the default face.
					if (response.getCode() > 0) {
						tvName.setVisibility(View.VISIBLE);
						tvName.setText(response.getRealName() + "");
						BitmapUtils.displayImage(
								String.format(
										"https://images.example/Public/upload/%s", response.getPortrait()),
										imageView);
					} else {
						imageView.setImageResource(R.mipmap.default_hx_face);
					}
				}
			}
		}, map);
	}
	// the owner gets one extra cell for the add-member button
	@Override
	public int getCount() {
		return ifOwner == true ? members.size() + 1 : members.size();
	}
	@Override
	public Object getItem(int position) {
		// Valid only for member positions, because the add cell's position is one past the end of
		// the list and would throw IndexOutOfBoundsException.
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
