package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.resource.EvaluationActivity;
import org.ixnozo.supervisor.android.activity.resource.ResourceDetailActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The resources tab: policies and training, ten a page, search, and a resource's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResourcesTest {

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	/** Policies ten a page with their preview text, the rest pulled up; a row opens its page, which marks it studied. */
	@Test
	public void policiesPageAndOpen() {
		MainActivity main = resourcesTab();
		final ListView list = (ListView) main.findViewById(R.id.lv_policy);
		// the refresh header, ten rows and the load-more footer
		Ui.waitFor("the first page", () -> list.getCount() == 12);
		assertEquals("督学工作守则", Ui.rowText(list, 1, R.id.tv_resourceName));
		assertEquals("督学工作守则的要点。", Ui.rowText(list, 1, R.id.tv_resourceContent));
		assertEquals(View.GONE, Ui.row(list, 1).findViewById(R.id.iv_resourceTag).getVisibility());

		Ui.loadMore(list);
		Ui.waitFor("the second page", () -> list.getCount() == 13);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals("教育督导条例", Ui.rowText(list, 11, R.id.tv_resourceName));
		assertEquals("教育督导工作的基本规定。", Ui.rowText(list, 11, R.id.tv_resourceContent));
		assertEquals(R.mipmap.icon_unstudy, tag(list, 11));
		Ui.shot(main, "resources-policy");

		ResourceDetailActivity detail = open(main, list, 11);
		WebView web = (WebView) detail.findViewById(R.id.mWebView);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.contains("-id-1-"));
		// the page's part: loading it marks the resource studied, then it tells the app
		assertTrue(Ui.read(url).contains("第一条"));
		((ResourceDetailActivity.JsInteration) shadowOf(web).getJavascriptInterface("control")).returnResult("1");
		detail.finish();
		Ui.waitFor("the list reloaded from its first page", () -> list.getCount() == 12);
		Ui.loadMore(list);
		Ui.waitFor("the second page again", () -> list.getCount() == 13);
		assertEquals(R.mipmap.icon_studied, tag(list, 11));
	}

	/**
	 * Searching training: an empty keyword refused, no result told, a full result not paged on; closing restores the
	 * list with its paging, whose rows open; studying one from page 2 reloads the list from page 1.
	 */
	@Test
	public void searchTraining() {
		MainActivity main = resourcesTab();
		main.findViewById(R.id.rl_container_Training).performClick();
		Ui.idle();
		final ListView list = (ListView) main.findViewById(R.id.lv_training);
		Ui.waitFor("the training list", () -> list.getCount() == 12);
		View searchOrClose = main.findViewById(R.id.title_view_resource).findViewById(R.id.ll_rightLayout);
		searchOrClose.performClick();
		assertEquals(View.VISIBLE, main.findViewById(R.id.rl_search).getVisibility());

		View go = main.findViewById(R.id.ib_search);
		go.performClick();
		assertEquals("搜索内容不能为空", ShadowToast.getTextOfLatestToast());
		EditText keyword = (EditText) main.findViewById(R.id.et_searchText);
		keyword.setText("考勤");
		go.performClick();
		Ui.waitFor("no result told", () -> "未搜索到相关资源文件".equals(ShadowToast.getTextOfLatestToast()));
		// eleven found are all there are: pulling up adds no page of the full list to them
		keyword.setText("督学培训");
		go.performClick();
		Ui.waitFor("the eleven", () -> list.getCount() == 13 && list.isShown());
		View more = Ui.loadMore(list);
		Ui.idle();
		assertEquals(View.GONE, more.getVisibility());
		assertEquals(13, list.getCount());
		keyword.setText("听课");
		go.performClick();
		Ui.waitFor("the result", () -> list.getCount() == 3 && list.isShown());
		assertEquals("督学培训：听课与评课", Ui.rowText(list, 1, R.id.tv_resourceName));
		assertEquals(View.GONE, Ui.loadMore(list).getVisibility());

		searchOrClose.performClick();
		assertEquals(View.GONE, main.findViewById(R.id.rl_search).getVisibility());
		assertEquals(12, list.getCount());
		assertEquals("督学培训：校园安全检查", Ui.rowText(list, 1, R.id.tv_resourceName));
		Intent opened = Ui.tap(main, list, 1);
		assertEquals(4, opened.getIntExtra("resourceId", 0));

		Ui.loadMore(list);
		Ui.waitFor("the second page", () -> list.getCount() == 13);
		ResourceDetailActivity detail = open(main, list, 11);
		WebView web = (WebView) detail.findViewById(R.id.mWebView);
		((ResourceDetailActivity.JsInteration) shadowOf(web).getJavascriptInterface("control")).returnResult("1");
		detail.finish();
		Ui.waitFor("the list reloaded from its first page", () -> list.getCount() == 12);
		assertEquals("督学培训：校园安全检查", Ui.rowText(list, 1, R.id.tv_resourceName));
	}

	/** An expired session is renewed and the call repeated: the training list, a search, an evaluation. */
	@Test
	public void expiredSessionRenewed() {
		MainActivity main = resourcesTab();
		final ListView policies = (ListView) main.findViewById(R.id.lv_policy);
		Ui.waitFor("the first page", () -> policies.getCount() == 12);

		Backend.expireTokens();
		main.findViewById(R.id.rl_container_Training).performClick();
		Ui.idle();
		final ListView list = (ListView) main.findViewById(R.id.lv_training);
		Ui.waitFor("the training list", () -> list.getCount() == 12);

		Backend.expireTokens();
		main.findViewById(R.id.title_view_resource).findViewById(R.id.ll_rightLayout).performClick();
		((EditText) main.findViewById(R.id.et_searchText)).setText("安全");
		main.findViewById(R.id.ib_search).performClick();
		Ui.waitFor("the result", () -> list.getCount() == 3 && list.isShown());
		main.findViewById(R.id.title_view_resource).findViewById(R.id.ll_rightLayout).performClick();

		Backend.expireTokens();
		ResourceDetailActivity detail = open(main, list, 2);
		EvaluationActivity evaluation = EvaluationTest.ask(detail);
		((RatingBar) evaluation.findViewById(R.id.ratingBar)).setRating(3);
		EvaluationTest.submit(detail, evaluation);
		assertEquals("评价成功", ShadowToast.getTextOfLatestToast());
	}

	static MainActivity resourcesTab() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		main.findViewById(R.id.btn_resource).performClick();
		Ui.idle();
		return main;
	}

	static int tag(ListView list, int position) {
		ImageView tag = (ImageView) Ui.row(list, position).findViewById(R.id.iv_resourceTag);
		assertEquals(View.VISIBLE, tag.getVisibility());
		return shadowOf(tag.getDrawable()).getCreatedFromResId();
	}

	/** taps a row and starts the resource page it asks for */
	static ResourceDetailActivity open(MainActivity main, ListView list, int position) {
		return Ui.start(ResourceDetailActivity.class, Ui.tap(main, list, position));
	}
}
