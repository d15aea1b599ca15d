/*
 * Covers a discussion area's topic list, the new-topic screen and replies, signed in as one
 * supervisor account, against the backend reset before each test. openArea signs in, opens the
 * discussions tab and then an area, and waits until the list view shows the expected rows. Every
 * row count adds the header and the load-more footer. The helpers for title-bar taps and the back
 * key call Ui.idle after acting. publish clears old toasts first, so its wait ends only on the
 * answer to that tap. Topic pages are read as HTML through Ui.page, and a reply to one floor goes
 * through the page's JavaScript bridge.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import java.util.Arrays;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.discuss.AddDiscussionActivity;
import org.ixnozo.supervisor.android.activity.discuss.TopicDetailActivity;
import org.ixnozo.supervisor.android.activity.discuss.TopicListActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Topics of a discussion area: the list page by page, a new topic, replies. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TopicTest {

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	@Test
	public void topicsTenAPageMoreOnPullUpAndATopicOpensItsPage() throws Exception {
		Backend.setPortrait("zhangsan", "%E5%A4%B4%E5%83%8F.png"); // a URL-encoded file name
		// The area in row 2 shows a first page of ten topics.
		TopicListActivity topics = openArea(2, "东城区讨论区", 10);
		ListView list = (ListView) topics.findViewById(R.id.lv_topicList);
		// Row 1 is the first topic, since row 0 is the header.
		assertEquals("课后服务督导经验交流", Ui.rowText(list, 1, R.id.tv_topicName));
		assertEquals("张三", Ui.rowText(list, 1, R.id.tv_publisherName));
		assertEquals("0 回复", Ui.rowText(list, 1, R.id.tv_replyNum));
		// The first topic is marked as essence, so its tag is shown.
		assertEquals(View.VISIBLE, Ui.row(list, 1).findViewById(R.id.iv_essenceTag).getVisibility());
		assertEquals("校车管理问题汇总", Ui.rowText(list, 2, R.id.tv_topicName));

		// A second page adds two topics, 12 in all, and the list reports that there are no more.
		loadMore(list, 12);
		assertEquals("开学检查工作小结", Ui.rowText(list, 12, R.id.tv_topicName));
		assertEquals(topics.getString(R.string.xlistview_no_more), ShadowToast.getTextOfLatestToast());
		Ui.shot(topics, "discussions-topics");

		// Ui.tap returns the Intent for the tapped row, here the last one.
		Intent open = Ui.tap(topics, list, 12);
		TopicDetailActivity page = Ui.start(TopicDetailActivity.class, open);
		assertTrue(Ui.page(page).contains("<h1>开学检查工作小结</h1>"));
	}

	@Test
	public void newTopicHeadsTheListAndAnUnpublishedOneComesBackAsDraft() throws Exception {
		TopicListActivity topics = openArea(2, "东城区讨论区", 10);
		ListView list = (ListView) topics.findViewById(R.id.lv_topicList);
		loadMore(list, 12);

		// No album pictures are installed; the photos in this test come from takePhoto.
		HostMedia.install();
		AddDiscussionActivity add = startAdd(topics);
		Ui.type(add, R.id.et_content, "周五下午开例会");
		add.findViewById(R.id.btn_face).performClick();
		// Face 0 appends [微笑] to the content.
		Ui.faces(add).performItemClick(null, 0, 0);
		HostMedia.takePhoto(add, 0xff3366cc);
		HostMedia.takePhoto(add, 0xff3366cc);
		// record adds a voice clip, which later shows up on the page as showAudio-audio-.
		record(add);
		assertEquals("周五下午开例会[微笑]", ((EditText) add.findViewById(R.id.et_content)).getText().toString());
		Ui.shot(add, "discussions-new-topic");
		// no title: the server refuses, the screen stays
		publish(add, "请输入题目");
		Ui.type(add, R.id.et_title, "督导例会通知");
		// Once the title is filled in, publish succeeds and the screen closes.
		publish(add, "发布成功！");
		assertTrue(add.isFinishing());

		// the list reloads from its first page, the new topic on top
		waitForRows(list, 10);
		assertEquals("督导例会通知", Ui.rowText(list, 1, R.id.tv_topicName));
		assertEquals("张三", Ui.rowText(list, 1, R.id.tv_publisherName));
		String html = Ui.page(Ui.start(TopicDetailActivity.class, Ui.tap(topics, list, 1)));
		assertTrue(html, html.contains("周五下午开例会[微笑]"));
		// Splitting on <img gives one part more than there are images: 3 parts for the 2 photos.
		assertEquals(html, 3, html.split("<img ").length);
		assertTrue(html, html.contains("showAudio-audio-"));

		// left unpublished, it comes back as a draft
		add = startAdd(topics);
		Ui.type(add, R.id.et_title, "学期末检查安排");
		Ui.type(add, R.id.et_content, "还没写完");
		// Leaving through the title bar's left button keeps the unpublished text as a draft.
		titleLeft(add);
		assertTrue(add.isFinishing());
		add = startAdd(topics);
		// Opening the screen again restores the draft and says so in a toast.
		assertEquals("当前是您未发布的草稿", ShadowToast.getTextOfLatestToast());
		assertEquals("学期末检查安排", ((EditText) add.findViewById(R.id.et_title)).getText().toString());
		assertEquals("还没写完", ((EditText) add.findViewById(R.id.et_content)).getText().toString());

		// the back key asks whether to keep it, and the screen waits for the answer
		back(add);
		// Back raises a keep-or-not dialog, and the screen stays until that is answered.
		assertFalse(add.isFinishing());
		// The positive answer closes the screen with the draft kept, as the restore at the end
		// shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertTrue(add.isFinishing());

		// a reply, refused once for an expired sign-in and then published, leaves that draft alone
		TopicDetailActivity page = Ui.start(TopicDetailActivity.class, Ui.tap(topics, list, 1));
		titleRight(page);
		// The title button of the topic page opens a reply on the same screen class.
		AddDiscussionActivity reply = Ui.start(AddDiscussionActivity.class, shadowOf(page).getNextStartedActivity());
		Ui.type(reply, R.id.et_content, "收到");
		// The reply's publish meets the expired token and must still end in success.
		Backend.expireTokens();
		publish(reply, "发布成功！");
		// Publishing the reply neither overwrote nor cleared the topic draft.
		add = startAdd(topics);
		assertEquals("学期末检查安排", ((EditText) add.findViewById(R.id.et_title)).getText().toString());
		assertEquals("还没写完", ((EditText) add.findViewById(R.id.et_content)).getText().toString());
	}

	@Test
	public void replyFromTheTopicPageAndToOneFloorThroughThePageBridge() throws Exception {
		// The area in row 1 holds a single topic with one reply.
		TopicListActivity topics = openArea(1, "市级讨论区", 1);
		ListView list = (ListView) topics.findViewById(R.id.lv_topicList);
		assertEquals("1 回复", Ui.rowText(list, 1, R.id.tv_replyNum));
		TopicDetailActivity page = Ui.start(TopicDetailActivity.class, Ui.tap(topics, list, 1));
		WebView web = (WebView) page.findViewById(R.id.mWebView);

		titleRight(page);
		AddDiscussionActivity add = Ui.start(AddDiscussionActivity.class, shadowOf(page).getNextStartedActivity());
		// A reply has no title field.
		assertEquals(View.GONE, add.findViewById(R.id.ll_title_layout).getVisibility());
		Ui.type(add, R.id.et_content, "同意这个安排");
		publish(add, "发布成功！");
		// Publishing a reply reloads the topic page once and raises the reply count in the list.
		Ui.waitFor("the page to reload", () -> shadowOf(web).getReloadInvocations() == 1);
		Ui.waitFor("the reply count", () -> "2 回复".equals(Ui.rowText(list, 1, R.id.tv_replyNum)));

		// the page's floor link: 回复 on floor 1, by 张三
		assertTrue(Ui.page(page).contains("control.returnResult('1;张三')"));
		// The page's bridge is registered as control; returnResult is called by reflection, as the
		// page's floor link calls it.
		Object bridge = shadowOf(web).getJavascriptInterface("control");
		// A value with no floor;name pair starts nothing.
		bridge.getClass().getMethod("returnResult", String.class).invoke(bridge, "undefined");
		assertNull(shadowOf(page).getNextStartedActivity());
		// 1;张三 opens a reply prefilled for floor 1 and its author.
		bridge.getClass().getMethod("returnResult", String.class).invoke(bridge, "1;张三");
		add = Ui.start(AddDiscussionActivity.class, shadowOf(page).getNextStartedActivity());
		EditText content = (EditText) add.findViewById(R.id.et_content);
		assertEquals("回复1楼@张三:\n", content.getText().toString());
		content.append("按计划执行就好");
		Ui.shot(add, "discussions-reply-floor");
		publish(add, "发布成功！");
		// A second reply gives a second reload.
		Ui.waitFor("the page to reload", () -> shadowOf(web).getReloadInvocations() == 2);
		String html = Ui.page(page);
		assertTrue(html, html.contains("3楼　张三"));
		// The newline typed in the reply is rendered as <br> on the page.
		assertTrue(html, html.contains("回复1楼@张三:<br>按计划执行就好"));
	}

	@Test
	public void aShortListAsksNoMoreAndAnExpiredSignInIsRenewedForListAndPublish() throws Exception {
		TopicListActivity topics = openArea(1, "市级讨论区", 1);
		ListView list = (ListView) topics.findViewById(R.id.lv_topicList);
		// The single topic fits on one page, so tapping load more only hides the footer.
		View more = Ui.loadMore(list);
		Ui.idle();
		assertEquals(View.GONE, more.getVisibility());
		// One row, plus the header and the footer.
		assertEquals(3, list.getCount());

		// The list reload and the publish below both run on an expired token.
		Backend.expireTokens();
		AddDiscussionActivity add = startAdd(topics);
		Ui.type(add, R.id.et_title, "寒假安全提醒");
		Ui.type(add, R.id.et_content, "请各校做好寒假安全教育。");
		publish(add, "发布成功！");
		waitForRows(list, 2);
		assertEquals("寒假安全提醒", Ui.rowText(list, 2, R.id.tv_topicName));
	}

	/** Signs in as 张三, opens the discussions tab and the area in that row, and waits for its topics. */
	static TopicListActivity openArea(int row, String name, int rows) {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		ListView areas = DiscussionTest.openDiscussions(main, 2);
		// The tap's Intent must name the expected area, which catches a wrong row.
		Intent intent = Ui.tap(main, areas, row);
		assertEquals(name, intent.getStringExtra("areaName"));
		TopicListActivity topics = Ui.start(TopicListActivity.class, intent);
		waitForRows((ListView) topics.findViewById(R.id.lv_topicList), rows);
		return topics;
	}

	/** Waits until the list view itself (not only its adapter) holds these rows, its header and load-more footer. */
	static void waitForRows(final ListView list, final int rows) {
		// getCount includes the header and the load-more footer, so ten topics mean 12.
		Ui.waitFor(rows + " rows shown", () -> list.getCount() == rows + 2);
	}

	/** Taps the list's "查看更多" footer. */
	static void loadMore(ListView list, int rows) {
		// The caller passes the total rows expected after the load, not the number added.
		Ui.loadMore(list);
		waitForRows(list, rows);
	}

	static AddDiscussionActivity startAdd(TopicListActivity topics) {
		// The list's right title button opens a new topic; the Intent it started is taken from the
		// shadow.
		titleRight(topics);
		return Ui.start(AddDiscussionActivity.class, shadowOf(topics).getNextStartedActivity());
	}

	static void titleRight(Activity activity) {
		// The id is looked up inside the title view, which holds both the left and the right
		// parts.
		activity.findViewById(R.id.title_view).findViewById(R.id.ll_rightLayout).performClick();
		Ui.idle();
	}

	static void titleLeft(Activity activity) {
		activity.findViewById(R.id.title_view).findViewById(R.id.ll_leftLayout).performClick();
		Ui.idle();
	}

	/** Presses and releases the back key. */
	static void back(Activity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.idle();
	}

	/** Taps 发布 and waits for the toast that answers. */
	static void publish(AddDiscussionActivity add, final String toast) {
		// Without clearing, an earlier toast with the same text would end the wait at once.
		ShadowToast.reset();
		titleRight(add);
		Ui.waitFor("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** Voice: the user holds the record button for a second and a half while the host's microphone fills the file. */
	static void record(Activity activity) throws Exception {
		activity.findViewById(R.id.btn_voice2).performClick();
		// A six-byte AMR header, padded by Arrays.copyOf with 320 zero bytes.
		byte[] amr = Arrays.copyOf("#!AMR\n".getBytes("US-ASCII"), 6 + 320);
		// Held for 1600 ms, which is shown as 2" below.
		HostMedia.record(activity.findViewById(R.id.btn_press_record), amr, 1600);
		assertEquals("2\"", ((TextView) activity.findViewById(R.id.tv_audioDuration)).getText().toString());
	}
}
