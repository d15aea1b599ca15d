/*
 * Drives the messages tab of the signed-in main screen under Robolectric against the backend. Each
 * test starts and resets the backend first, so every test sees the same starting data: zhangsan
 * has one received notice from 李四, which is message 1, and one sent report, which is message 2.
 * send seeds further messages through the backend's addMessage call. The screens are then reached
 * as a user reaches them: messagesTab, row, pullUp and longPress scroll and press the lists, and
 * Ui.next with Ui.start opens each activity a tap asks for. NewMessageTest reuses the static
 * helpers.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.util.Arrays;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.message.AddMessageActivity;
import org.ixnozo.supervisor.android.activity.message.ChooseAddresseeActivity;
import org.ixnozo.supervisor.android.activity.message.MessageDetailActivity;
import org.ixnozo.supervisor.android.activity.message.ReadStatisticsActivity;
import org.ixnozo.supervisor.android.activity.message.TransmitMsgActivity;
import org.ixnozo.supervisor.android.adapter.DistrictAdapter;
import org.ixnozo.supervisor.android.model.District;
import org.ixnozo.supervisor.android.model.Message;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The messages tab: the received and the sent lists, the message page, reply and forward. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessagesTest {

	/**
	 * Runs before each test. The counts below, such as 12 rows after 11 sends and the single row
	 * in openReceived, hold only when the data starts from this reset.
	 */
	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	@Test
	public void receivedMessages() {
		String lisi = Ui.token("lisi", "li123456");
		// Eleven notices from 李四 go to user id 1, and they land in zhangsan's inbox. With the
		// notice already there that makes 12 messages, two more than the first page of 10.
		for (int i = 1; i <= 11; i++) {
			send(lisi, "通知" + i, "1");
		}
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		ListView list = messagesTab(main, R.id.lv_msgReceived);
		TextView badge = (TextView) main.findViewById(R.id.tv_unreadNum);
		// Rows are newest first, so position 1 is 通知11. The badge counts the 10 unread rows loaded
		// so far, not all 12 unread messages.
		Ui.waitFor("the first page", () -> rows(list) == 10);
		assertEquals("通知11", title(list, 1));
		assertEquals("10", badge.getText().toString());
		Ui.shot(main, "messages-received");

		pullUp(list);
		// The second page adds 通知1 and the seeded notice. The seeded notice is the oldest, so it
		// is row 12, and it is unread too, so the badge rises to 12.
		Ui.waitFor("the second page", () -> rows(list) == 12);
		assertTrue(Ui.shown(row(list, 12)).contains("关于开展期中督导的通知|"));
		assertEquals("12", badge.getText().toString());

		// an unread message is marked read when opened, and the badge falls
		list.performItemClick(row(list, 1), 1, 1);
		Intent detail = Ui.next(main);
		assertEquals(MessageDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(title(list, 1), detail.getStringExtra("msgTitle"));
		// Opening 通知11 takes the badge from 12 to 11, and its row's icon becomes R.mipmap.read.
		assertEquals("11", badge.getText().toString());
		assertEquals(R.mipmap.read, icon(row(list, 1)));

		// a long press asks first: cancelled, nothing goes
		AlertDialog warning = longPress(list, 2);
		// Position 2 is now 通知10, and the dialog's text names it.
		assertTrue(shadowOf(warning).getMessage().toString().contains("通知10"));
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		// Cancelling leaves all 12 rows.
		assertEquals(12, rows(list));
		// Confirming deletes 通知10 and reloads only the first page: 10 rows, with 通知9 moved up to
		// position 2.
		longPress(list, 2).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor("the first page again", () -> rows(list) == 10 && "通知9".equals(title(list, 2)));
		assertEquals("删除成功\n", ShadowToast.getTextOfLatestToast());
		// Row 1 (通知11) stays read after the reload. The first page is now 通知11 and 通知9 down to
		// 通知1, so 9 of its 10 rows are unread.
		assertEquals(1, ((Message) list.getItemAtPosition(1)).getIsRead());
		assertEquals("9", badge.getText().toString());
	}

	@Test
	public void sentMessages() {
		String zhangsan = Ui.token("zhangsan", "zhang123");
		// Eleven reports from zhangsan to ids 2 and 3. Each row names the first addressee and the
		// count, as in 李四等2人.
		for (int i = 1; i <= 11; i++) {
			send(zhangsan, "汇报" + i, "2", "3");
		}
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		// The tab is opened and its received list awaited before the sent switch is clicked.
		messagesTab(main, R.id.lv_msgReceived);
		main.findViewById(R.id.rl_container_send).performClick();
		ListView list = messagesTab(main, R.id.lv_msgSend);
		Ui.waitFor("the first page", () -> rows(list) == 10);
		assertTrue(Ui.shown(row(list, 1)).matches("汇报11\\|[-\\d :]+\\|收件人：\\|李四等2人\\|"));
		// Sent rows hide the unread icon.
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.iv_unRead).getVisibility());
		Ui.shot(main, "messages-sent");

		pullUp(list);
		Ui.waitFor("the second page", () -> rows(list) == 12);
		assertTrue(Ui.shown(row(list, 12)).startsWith("督导工作汇报|"));
		// A third pull has nothing left to load. The wait compares toast counts, because the
		// latest toast's text alone could belong to an earlier toast.
		int toasts = ShadowToast.shownToastCount();
		pullUp(list);
		Ui.waitFor("the answer", () -> ShadowToast.shownToastCount() > toasts);
		assertEquals("没有更多数据了", ShadowToast.getTextOfLatestToast());
		assertEquals(12, rows(list));

		// Row 12 is the seeded report, whose id is 2.
		list.performItemClick(row(list, 12), 12, 12);
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals(2, detail.getIntExtra("receive_send", 0));
		assertEquals(2, detail.getIntExtra("msgId", 0));

		// Deleting row 3 (汇报9) reloads the first page, where 汇报8 moves up to row 3.
		longPress(list, 3).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.waitFor("the first page again", () -> rows(list) == 10 && "汇报8".equals(title(list, 3)));
		assertEquals("删除成功\n", ShadowToast.getTextOfLatestToast());
	}

	/** The messages tab opened, and the list of the given id once it shows. */
	static ListView messagesTab(MainActivity main, int listId) {
		main.findViewById(R.id.btn_message).performClick();
		// The list is looked up again after the wait, because it may not be in the hierarchy yet
		// when the tab button is clicked.
		Ui.waitFor("the list", () -> main.findViewById(listId) != null);
		return (ListView) main.findViewById(listId);
	}

	@Test
	public void messagePage() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		MessageDetailActivity page = openReceived(main);
		// A received message's page offers 回复 and 转发.
		assertTrue(Ui.shown(page.findViewById(R.id.title_view)).matches("消息详情\\|回复\\|转发\\|"));
		String html = Ui.page(page);
		assertTrue(html, html.contains("发件人：李四") && html.contains("请各位督学于本月底前完成期中督导并提交报告。"));
		Ui.shot(page, "messages-detail");
		tap(page, "回复");
		Intent reply = Ui.next(page);
		assertEquals(AddMessageActivity.class.getName(), reply.getComponent().getClassName());
		// The reply has one addressee, the sender: id 2, which is 李四.
		assertEquals(2, reply.getIntExtra("is_reply", 0));
		assertEquals("[2]", Arrays.toString(reply.getStringArrayExtra("receiverId")));
		assertEquals("[李四]", Arrays.toString(reply.getStringArrayExtra("msgReceiver")));
		tap(page, "转发");
		Intent forward = Ui.next(page);
		assertEquals(TransmitMsgActivity.class.getName(), forward.getComponent().getClassName());
		// Forwarding passes the received notice's id, 1.
		assertEquals(1, forward.getIntExtra("msgId", 0));

		// a sent message: read statistics and forward
		main.findViewById(R.id.rl_container_send).performClick();
		ListView sent = messagesTab(main, R.id.lv_msgSend);
		// The seeded report is the only sent row.
		Ui.waitFor("the sent message", () -> rows(sent) == 1);
		sent.performItemClick(row(sent, 1), 1, 1);
		page = Ui.start(MessageDetailActivity.class, Ui.next(main));
		// A sent message's page offers 阅读统计 in place of 回复.
		assertTrue(Ui.shown(page.findViewById(R.id.title_view)).matches("消息详情\\|阅读统计\\|转发\\|"));
		html = Ui.page(page);
		assertTrue(html, html.contains("收件人：李四") && html.contains("东城第一中学本月督导已完成"));
		tap(page, "阅读统计");
		Intent statistics = Ui.next(page);
		assertEquals(ReadStatisticsActivity.class.getName(), statistics.getComponent().getClassName());
		assertEquals(2, statistics.getIntExtra("msgId", 0));
	}

	/** A reply goes to the sender; a reply, left with the back key or sent, neither writes nor clears the new message's draft. */
	@Test
	public void reply() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		MessageDetailActivity page = openReceived(main);
		tap(page, "回复");
		AddMessageActivity left = Ui.start(AddMessageActivity.class, Ui.next(page));
		((EditText) left.findViewById(R.id.et_content)).setText("稍后回复");
		// The back key on a reply that holds text asks before leaving, and confirming closes the
		// screen.
		left.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertTrue(left.isFinishing());
		AddMessageActivity draft = NewMessageTest.newMessage(main);
		// The new message opens with an empty title, which shows the abandoned reply stored
		// nothing as a draft.
		assertEquals("", Ui.text(draft, R.id.et_title));
		((EditText) draft.findViewById(R.id.et_title)).setText("期末督导");
		// The left title button leaves the new message with a title, storing the draft that the
		// last check of this test expects to survive.
		draft.findViewById(R.id.ll_leftLayout).performClick();

		tap(page, "回复");
		AddMessageActivity reply = Ui.start(AddMessageActivity.class, Ui.next(page));
		EditText addressee = (EditText) reply.findViewById(R.id.et_addressee);
		EditText title = (EditText) reply.findViewById(R.id.et_title);
		assertEquals("李四", addressee.getText().toString());
		assertEquals("re: 关于开展期中督导的通知", title.getText().toString());
		// Both fields are filled from the message and cannot take focus. A click on the addressee
		// opens no chooser either.
		assertFalse(addressee.isFocusable() || title.isFocusable());
		addressee.performClick();
		assertNull("the addressee is locked", shadowOf(reply).getNextStartedActivity());
		((EditText) reply.findViewById(R.id.et_content)).setText("收到，月底前完成。");
		Ui.shot(reply, "messages-reply");
		tap(reply, "发送");
		Ui.waitFor("the reply sent", () -> reply.isFinishing());
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());
		assertEquals("期末督导", Ui.text(NewMessageTest.newMessage(main), R.id.et_title));

		// 李四 signs in and sees two rows. The newest is the reply, titled "re: " plus the notice's
		// title, with 张三 as sender.
		ListView inbox = messagesTab(Ui.signIn("lisi", "li123456"), R.id.lv_msgReceived);
		Ui.waitFor("the reply", () -> rows(inbox) == 2);
		assertTrue(Ui.shown(row(inbox, 1)).matches("re: 关于开展期中督导的通知\\|.*\\|发件人：\\|张三\\|"));
	}

	@Test
	public void forward() {
		MessageDetailActivity page = openReceived(Ui.signIn("zhangsan", "zhang123"));
		tap(page, "转发");
		TransmitMsgActivity forward = Ui.start(TransmitMsgActivity.class, Ui.next(page));
		// Forwarding with no addressee only shows a toast and keeps the screen open.
		tap(forward, "转发");
		Ui.waitFor("the answer", () -> "请选择收件人".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(forward.isFinishing());

		forward.findViewById(R.id.rl_chooseLayout).performClick();
		Intent asked = Ui.next(forward);
		ChooseAddresseeActivity chooser = Ui.start(ChooseAddresseeActivity.class, asked);
		ExpandableListView districts = (ExpandableListView) chooser.findViewById(R.id.Elv_districts);
		// The list counts items, and while both districts are collapsed the two districts are the
		// only two items.
		Ui.waitFor("the districts", () -> districts.getCount() == 2);
		// a district's row bound to the recycled row of another, as a scrolled list binds it
		ExpandableListAdapter shown = districts.getExpandableListAdapter();
		// A second adapter over the same two districts, driven by hand so group 1 is bound into
		// the view made for group 0.
		DistrictAdapter adapter = new DistrictAdapter(chooser, Arrays.asList((District) shown.getGroup(0), (District) shown.getGroup(1)));
		adapter.setCallExpandBack((group, expanded) -> { });
		View recycled = adapter.getGroupView(0, false, null, districts);
		View bound = adapter.getGroupView(1, false, recycled, districts);
		// The reused view must show group 1's name, not the name left from group 0.
		assertEquals("西城区", ((TextView) bound.findViewById(R.id.tv_districtName)).getText().toString());

		tap(chooser, "西城区");
		tap(chooser, "王五");
		// 西城区 chosen one by one: its select-all clears it, and chooses it again
		NewMessageTest.groupRow(chooser, "西城区").findViewById(R.id.rl_chooseAll).performClick();
		assertTrue(Ui.shown(Ui.layout(chooser).findViewById(R.id.title_view)).contains("确定(0)|"));
		NewMessageTest.groupRow(chooser, "西城区").findViewById(R.id.rl_chooseAll).performClick();
		// After the two select-all clicks only 王五 is chosen, so the button reads 确定(1).
		tap(chooser, "确定(1)");
		// The chooser's result goes back to the forward screen, which shows 王五 both as a tag and
		// in the contact grid.
		Ui.answer(forward, asked, chooser);
		Ui.layout(forward);
		assertEquals("王五|", Ui.shown(forward.findViewById(R.id.tag_group)));
		assertEquals("王五|", Ui.shown(forward.findViewById(R.id.gv_contact)));
		Ui.shot(forward, "messages-forward");
		tap(forward, "转发");
		Ui.waitFor("forwarded", () -> forward.isFinishing());
		assertEquals("转发成功！", ShadowToast.getTextOfLatestToast());

		// 王五's inbox has two rows. The newest keeps the notice's title and shows 张三, the
		// forwarder, as sender.
		ListView inbox = messagesTab(Ui.signIn("wangwu", "wang1234"), R.id.lv_msgReceived);
		Ui.waitFor("the forwarded message", () -> rows(inbox) == 2);
		assertTrue(Ui.shown(row(inbox, 1)).matches("关于开展期中督导的通知\\|.*\\|发件人：\\|张三\\|"));
	}

	/** The messages tab, and the page of the first received message (李四's notice) as a tap opens it. */
	static MessageDetailActivity openReceived(MainActivity main) {
		ListView received = messagesTab(main, R.id.lv_msgReceived);
		// Waits for exactly one row, so callers must not send messages first.
		Ui.waitFor("the received message", () -> rows(received) == 1);
		received.performItemClick(row(received, 1), 1, 1);
		return Ui.start(MessageDetailActivity.class, Ui.next(main));
	}

	/** A tap on the text shown on the screen (Ui.tap), the window laid out first. */
	static void tap(Activity screen, String text) {
		Ui.tap(Ui.layout(screen), text);
	}

	/** A message sent from another device of the token's user to the users of the ids. */
	static void send(String token, String title, String... ids) {
		// The JSON is built by joining strings. Ids "2" and "3" give an acceptId array of those
		// two strings, and the content is the title followed by 的内容.
		JsonObject answer = Ui.post("addMessage", "{\"token\":\"" + token + "\",\"message\":{\"acceptId\":[\""
				+ String.join("\",\"", ids) + "\"],\"title\":\"" + title + "\",\"content\":\"" + title + "的内容\"}}");
		// Code 1 means success; on failure the whole answer becomes the assertion message.
		assertEquals(answer.toString(), 1, answer.get("code").getAsInt());
	}

	/** The rows the list view knows of, without its pull header and footer. */
	static int rows(ListView list) {
		// Before the adapter is set the count is 0. Once it is set, 12 messages give a count of 14
		// with the header and footer, and 14 - 2 = 12.
		return list.getAdapter() == null ? 0 : list.getCount() - 2;
	}

	static String title(ListView list, int position) {
		// Positions count the pull header, so position 1 is the newest message.
		return ((Message) list.getItemAtPosition(position)).getTitle();
	}

	/** The row at a position (1 is the first below the pull header), scrolled into view and laid out. */
	static View row(ListView list, int position) {
		// The list is laid out before setSelection so it has a size, and again after it so the
		// rows at the new position exist.
		Ui.layout((Activity) list.getContext());
		list.setSelection(position);
		Ui.layout((Activity) list.getContext());
		// getChildAt takes an index among the visible children. For example, position 12 with
		// position 5 first visible is child 7.
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	static int icon(View row) {
		// Returns the resource id that the unread icon's drawable was created from, as Robolectric
		// records it.
		return shadowOf(((ImageView) row.findViewById(R.id.iv_unRead)).getDrawable()).getCreatedFromResId();
	}

	/** Scrolls to the list's end and pulls it up, as a user asks for more. */
	static void pullUp(ListView list) {
		// getCount() - 1 is the footer. With 10 rows the header is 0, the rows are 1 to 10 and the
		// footer is 11.
		row(list, list.getCount() - 1);
		Ui.drag(list, -400);
	}

	static AlertDialog longPress(ListView list, int position) {
		// The listener is called directly with the row's view. Idling then lets the confirmation
		// dialog appear, and the latest dialog is returned.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position);
		Ui.idle();
		return ShadowAlertDialog.getLatestAlertDialog();
	}
}
