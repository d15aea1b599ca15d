/*
 * Serves a fixed list of prebuilt Views as ViewPager pages. instantiateItem adds the page at a
 * position to the pager and returns that same View as the page key. isViewFromObject matches keys
 * to views by identity, and destroyItem removes the view again when the pager drops the page.
 */
package org.ixnozo.supervisor.android.adapter;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

	private List<View> pageViews;
	
	public ViewPagerAdapter(List<View> pageViews){
		this.pageViews = pageViews;
	}
	
	@Override
	public int getCount() {
		return pageViews.size();
	}
	
	@Override
	public int getItemPosition(Object object) {
		// The base class returns POSITION_UNCHANGED, so notifyDataSetChanged does not rebuild
		// pages that already exist.
		return super.getItemPosition(object);
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView(pageViews.get(position));
	}

	@Override
	public Object instantiateItem(View container, int position) {
		((ViewPager) container).addView(pageViews.get(position));
		// The View itself is the key that isViewFromObject compares against.
		return pageViews.get(position);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Reference equality is enough here because each key is the page View object itself.
		return view == object;
	}
	
}
