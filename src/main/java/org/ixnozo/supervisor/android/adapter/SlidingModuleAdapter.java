/*
 * Shows a list of filter groups, where each row has a title and a nested MyListView of options
 * backed by a fresh SlidingModuleItemAdapter. Clicking an option flips the choose flags on the
 * shared SlidingModuleItem objects and records the selection in the public fields isRead,
 * firstModuleIds and secondModuleIds, which other code reads. Each click ends with
 * notifyDataSetChanged on this outer adapter. That rebuilds the rows, and the new inner adapters
 * draw the updated flags. When ConstantUtils.type is 0, group 0 allows only one choice. Otherwise
 * item 0 acts as an "all" entry that clears the other choices.
 */
package org.ixnozo.supervisor.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.model.SlidingModule;
import org.ixnozo.supervisor.android.model.SlidingModuleItem;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.view.MyListView;

public class SlidingModuleAdapter extends BaseAdapter {
	private Context context;
	private List<SlidingModule> slidingModuleList = new ArrayList<SlidingModule>();
	private SlidingModuleItemAdapter adapter;
	/**
	 * Holds an empty string when item 0 of the single-choice group is picked, and otherwise the id
	 * of the picked item.
	 */
	public String isRead = "";
	/**
	 * Collects the ids chosen in group 0. secondModuleIds collects the ids chosen in group 1, and
	 * when adding, in any group other than 0.
	 */
	public List<String> firstModuleIds = new ArrayList<String>();
	public List<String> secondModuleIds = new ArrayList<String>();

	public SlidingModuleAdapter(Context context,
			List<SlidingModule> slidingModuleList) {
		this.context = context;
		this.slidingModuleList = slidingModuleList;
	}

	public void update(List<SlidingModule> slidingModuleList) {
		this.slidingModuleList = slidingModuleList;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return slidingModuleList.size();
	}

	@Override
	public Object getItem(int position) {
		return slidingModuleList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		final SlidingModule curSlidingModule = slidingModuleList.get(position);
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(context).inflate(
					R.layout.sliding_list_item, null);

			viewHolder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_title);
			viewHolder.lvModule = (MyListView) convertView
					.findViewById(R.id.lv_module);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tvTitle.setText(curSlidingModule.getName());
		// The group index is stored on the nested list, and the click listener reads it back at
		// click time to find which group's items to change.
		viewHolder.lvModule.setTag(position);
		final List<SlidingModuleItem> slidingModuleItemList = slidingModuleList
				.get(position).getTypeList();
		final ViewHolder tempvHolder = viewHolder;
		// A group whose type list is null gets no adapter and no listener in this call. A recycled
		// row then keeps the ones set for an earlier group.
		if (slidingModuleItemList != null) {
			SlidingModuleItemAdapter adapter = new SlidingModuleItemAdapter(context,
					slidingModuleItemList);
			viewHolder.lvModule.setAdapter(adapter);

			viewHolder.lvModule
					.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int mposition, long id) {
							int sPosition;
							sPosition = (Integer) tempvHolder.lvModule
									.getTag();
							final List<SlidingModuleItem> slidingModuleItemList = slidingModuleList
									.get(sPosition).getTypeList();

							// Example: type is 0, group 0 holds [all, read, unread], and the user
							// clicks index 2. Item 2 becomes chosen, items 0 and 1 are cleared,
							// and isRead becomes item 2's id. Clicking index 0 instead sets isRead
							// to "".
							if(ConstantUtils.type == 0 && sPosition == 0){
								// 只能选择已读/未读或全部，不能多选
								for (int i = 0,size = slidingModuleItemList.size(); i < size; i++) {
									SlidingModuleItem tempSlidingModuleItem = slidingModuleItemList
											.get(i);
									if (i == mposition) {
										tempSlidingModuleItem.setChoose(true);
									}else{
										tempSlidingModuleItem.setChoose(false);
									}
								}
								if(mposition == 0){
									isRead = "";
								}else{
									isRead = slidingModuleItemList.get(mposition).getId();
								}
							} else {
								final SlidingModuleItem selectSlidingModuleItem = slidingModuleItemList
										.get(mposition);
								// Clicking "all" toggles it. If it was off, it turns on and every
								// other item is turned off; if it was on, it turns off. In both
								// cases the id list for group 0 or 1 is emptied.
								if (mposition == 0) {
									if (!selectSlidingModuleItem.isChoose()) {
										selectSlidingModuleItem.setChoose(true);
										for (int i = 1,size = slidingModuleItemList
												.size(); i < size; i++) {
											SlidingModuleItem tempSlidingModuleItem = slidingModuleItemList
													.get(i);
											tempSlidingModuleItem.setChoose(false);
										}
									} else {
										selectSlidingModuleItem.setChoose(false);
									}
									if(sPosition == 0){
										if(firstModuleIds != null){
											firstModuleIds.clear();
										}
									}
									if(sPosition == 1){
										if(secondModuleIds != null){
											secondModuleIds.clear();
										}
									}
								} else {
									// Any other item first turns "all" off and then toggles
									// itself. Example for group 1 with [all, A, B]: clicking A
									// gives [A], clicking B gives [A, B], clicking A again gives
									// [B], and clicking all empties the list.
									SlidingModuleItem allSlidingModuleItem = slidingModuleItemList
											.get(0);
									allSlidingModuleItem.setChoose(false);
									if (selectSlidingModuleItem.isChoose()) {
										selectSlidingModuleItem
												.setChoose(false);
										if(sPosition == 0){
											// remove(Object) drops only the first matching id. The
											// contains check just avoids calling it when the id is
											// absent.
											if(firstModuleIds.contains(selectSlidingModuleItem.getId())){
												firstModuleIds.remove(selectSlidingModuleItem.getId());
											}
										}else if(sPosition == 1){
											if(secondModuleIds.contains(selectSlidingModuleItem.getId())){
												secondModuleIds.remove(selectSlidingModuleItem.getId());
											}
										}
									} else {
										selectSlidingModuleItem.setChoose(true);
										if(sPosition == 0){
											// There is no contains check here. This branch runs
											// only when the item was unchosen, so the id stays
											// unique as long as the flags and the lists stay in
											// step.
											firstModuleIds.add(selectSlidingModuleItem.getId());
										}else{
											secondModuleIds.add(selectSlidingModuleItem.getId());
										}
									}
								}
							}
							// Redrawing the outer list rebuilds every group row, so each inner
							// adapter is recreated from the updated flags.
							notifyDataSetChanged();
						}
					});
		}

		return convertView;

	}

	private static class ViewHolder {
		TextView tvTitle;
		MyListView lvModule;
	}
}
