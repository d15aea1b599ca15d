/*
 * Full-screen pager over the image URLs passed in the "imageUrlList" extra, opening at
 * "currentPos". Universal Image Loader draws each page, and the title shows the current page as
 * n/total. When deleting is enabled, deleteCurrentImage removes the visible image from the local
 * list, records its index and sets the result at once. A caller that applies the recorded indexes
 * in order to its own copy therefore stays in step. The adapter reports POSITION_NONE so that
 * every page is rebuilt after a removal.
 */
package org.ixnozo.supervisor.android.activity.message;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;

import org.ixnozo.supervisor.android.R;
import org.ixnozo.supervisor.android.activity.BaseActivity;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.view.TitleView;

/**
 * 图片预览：左右滑动查看大图。ConstantUtils.IF_ENABLE_DELETE为true时可删除，
 * 删除的位置按删除时的顺序（每次都是当时列表中的位置）以结果码101、"deleteCounts"返回
 */
public class ImagePreviewPagerActivity extends BaseActivity {

	/**
	 * Result code returned together with the "deleteCounts" list once any image has been deleted.
	 */
	private static final int RESULT_DELETE = 101;

	private TitleView titleView;
	private ViewPager vpImages;
	private ImagePagerAdapter imagePagerAdapter;
	private ArrayList<String> imageUrlList;
	private ArrayList<Integer> deleteCounts = new ArrayList<Integer>();

	@Override
	protected void doOnCreate() {
		setContentView(R.layout.image_preview_pager_activity);
		// Initialises the shared ImageLoader with default settings before any page asks it to
		// display an image.
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));

		Bundle bundle = getIntent().getExtras();
		imageUrlList = bundle.getStringArrayList("imageUrlList");
		if (imageUrlList == null) {
			imageUrlList = new ArrayList<String>();
		}
		int currentPos = bundle.getInt("currentPos", 0);
		// An out-of-range start index, which includes any index into an empty list, falls back to
		// the first page.
		if (currentPos < 0 || currentPos >= imageUrlList.size()) {
			currentPos = 0;
		}

		setupTitleView();

		vpImages = (ViewPager) findViewById(R.id.vp_images);
		imagePagerAdapter = new ImagePagerAdapter();
		vpImages.setAdapter(imagePagerAdapter);
		vpImages.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showPosition();
			}
		});
		vpImages.setCurrentItem(currentPos);
		// The title is set here as well, so it is correct even when no page-change event fires, as
		// for a start at position 0.
		showPosition();
	}

	private void setupTitleView() {
		titleView = (TitleView) findViewById(R.id.title_view);
		titleView.setLeftBtnImage(R.mipmap.btn_back);
		titleView.setLeftLayoutOnClicker(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		if (ConstantUtils.IF_ENABLE_DELETE) {
			titleView.setRightBtnText(getResources().getString(R.string.delete));
			titleView.setRightLayoutOnClicker(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					deleteCurrentImage();
				}
			});
		}
	}

	//标题显示当前第几张
	private void showPosition() {
		// For example, the third of five images shows 3/5, and an empty list shows nothing.
		titleView.setMiddleText(imageUrlList.isEmpty() ? "" : (vpImages.getCurrentItem() + 1) + "/" + imageUrlList.size());
	}

	/**
	 * 删除当前图片，记下它在当前列表中的位置，并立即设置返回结果
	 */
	private void deleteCurrentImage() {
		if (imageUrlList.isEmpty()) {
			return;
		}
		int position = vpImages.getCurrentItem();
		// Indexes refer to the list as it stood at each deletion. For example, deleting index 1 of
		// [a, b, c] and then index 1 of [a, c] records [1, 1].
		imageUrlList.remove(position);
		deleteCounts.add(position);

		Intent intent = new Intent();
		intent.putIntegerArrayListExtra("deleteCounts", deleteCounts);
		// Set on every deletion, so the full record is returned even if the user leaves with the
		// back button.
		setResult(RESULT_DELETE, intent);

		// Deleting the last image closes the screen with the result already set.
		if (imageUrlList.isEmpty()) {
			finish();
			return;
		}
		imagePagerAdapter.notifyDataSetChanged();
		showPosition();
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageUrlList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own ImageView, as returned by instantiateItem.
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(context);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			ImageLoader.getInstance().displayImage(imageUrlList.get(position), imageView);
			container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		//删除后让所有页面重新生成
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}
}
