/*
 * Drives the signed-in app against Backend to check the read statistics of one sent message: 张三
 * sends it to 202 recipients, 李四 opens it, and 张三's statistics screen is then paged and filtered.
 * Rows arrive 200 a page, and pulling up fetches the next page or shows the end-of-data toast. The
 * helper filter opens the sliding menu and taps its choices, and name reads the Statistics item at
 * a row position. The read must happen before 张三 signs in, because the first page expects 李四 as
 * 已读.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.message.MessageDetailActivity;
import org.ixnozo.supervisor.android.activity.message.ReadStatisticsActivity;
import org.ixnozo.supervisor.android.model.Statistics;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Who has read a sent message: 200 a page, filtered in the sliding menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReadStatisticsTest {

	@Before
	public void setUp() {
		Backend.start();
		// Reset after start so every test sees the same users; all the row counts below depend on
		// it.
		Backend.reset();
	}

	@Test
	public void readStatistics() {
		// 张三 writes to 李四, 王五 and 200 more of 东城区; 李四 reads it
		Backend.addUsers("11", 200);
		JsonArray ids = new JsonArray();
		// Ids 2 through 203 inclusive give 203 - 2 + 1 = 202 recipients, so the list ends at row
		// 202, "督学203".
		for (int id = 2; id <= 203; id++) {
			ids.add(String.valueOf(id));
		}
		JsonObject message = new JsonObject();
		message.add("acceptId", ids);
		message.addProperty("title", "期中督导通知");
		message.addProperty("content", "请于月底前完成期中督导。");
		JsonObject key = new JsonObject();
		key.addProperty("token", Ui.token("zhangsan", "zhang123"));
		key.add("message", message);
		// A code of 1 is the answer the test accepts as the message being sent.
		assertEquals(1, Ui.post("addMessage", key.toString()).get("code").getAsInt());
		ListView inbox = MessagesTest.messagesTab(Ui.signIn("lisi", "li123456"), R.id.lv_msgReceived);
		Ui.waitFor("the message", () -> MessagesTest.rows(inbox) == 2);
		inbox.performItemClick(MessagesTest.row(inbox, 1), 1, 1);
		// Takes the intent that the row tap sent. The statistics below expect 李四 as read after
		// this tap.
		Ui.next((Activity) inbox.getContext());

		// 张三: sent list, the message, its read statistics
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		MessagesTest.messagesTab(main, R.id.lv_msgReceived);
		// The sent list only appears after switching from the received tab to the send container.
		main.findViewById(R.id.rl_container_send).performClick();
		ListView sent = MessagesTest.messagesTab(main, R.id.lv_msgSend);
		Ui.waitFor("the sent message", () -> MessagesTest.rows(sent) == 2);
		sent.performItemClick(MessagesTest.row(sent, 1), 1, 1);
		MessageDetailActivity page = Ui.start(MessageDetailActivity.class, Ui.next(main));
		MessagesTest.tap(page, "阅读统计");
		ReadStatisticsActivity screen = Ui.start(ReadStatisticsActivity.class, Ui.next(page));
		ListView list = (ListView) screen.findViewById(R.id.lv_stasticsList);
		// 200 of the 202 recipients, one full page. Row positions start at 1.
		Ui.waitFor("the first page", () -> MessagesTest.rows(list) == 200);
		assertEquals("王五|未读|", Ui.shown(MessagesTest.row(list, 2)));
		assertEquals("李四|已读|", Ui.shown(MessagesTest.row(list, 1)));
		Ui.shot(screen, "messages-statistics");
		MessagesTest.pullUp(list);
		// The second page adds the last 2 rows, 200 + 2 = 202, and shows the all-loaded toast.
		Ui.waitFor("the second page", () -> MessagesTest.rows(list) == 202);
		assertEquals("已经加载全部数据", ShadowToast.getTextOfLatestToast());
		assertEquals("督学203", name(list, 202));

		// the filter, from the first page: unread, 201 of them
		filter(screen, "未读");
		// Unread is 202 minus 李四 = 201, so the first page is again full, with 王五 now first.
		Ui.waitFor("the unread", () -> MessagesTest.rows(list) == 200 && "王五".equals(name(list, 1)));
		MessagesTest.pullUp(list);
		Ui.waitFor("the last unread", () -> MessagesTest.rows(list) == 201);

		// read, in 西城区: nobody
		filter(screen, "已读", "西城区");
		Ui.waitFor("no match", () -> "没有符合条件的数据".equals(ShadowToast.getTextOfLatestToast()));
		// A match-nothing filter empties the list rather than keeping the old rows.
		assertEquals(0, MessagesTest.rows(list));
		filter(screen, "东城区");
		// Only 东城区 was tapped here, yet 已读 still applies and just 李四 remains, so the menu keeps
		// earlier choices.
		Ui.waitFor("李四", () -> MessagesTest.rows(list) == 1 && "李四".equals(name(list, 1)));

		// unread in 东城区: 200, one full page; the page after it carries no list
		filter(screen, "未读", "西城区");
		// Exactly 200 rows: a full page, so a pull-up is still sent, returns nothing, shows the
		// end toast and leaves the count at 200.
		Ui.waitFor("the unread of 东城区", () -> MessagesTest.rows(list) == 200);
		MessagesTest.pullUp(list);
		Ui.waitFor("the end", () -> "已经加载全部数据".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(200, MessagesTest.rows(list));
	}

	/** The sliding menu opened from the title, these choices tapped, "确定". */
	static void filter(Activity screen, String... choices) {
		screen.findViewById(R.id.ll_rightLayout).performClick();
		// Choices are tapped only once the menu shows its 阅读状态 label, so no tap lands before the
		// menu is built.
		Ui.waitFor("the menu's choices", () -> Ui.find(Ui.layout(screen), "阅读状态") != null);
		for (String choice : choices) {
			MessagesTest.tap(screen, choice);
		}
		MessagesTest.tap(screen, "确定");
	}

	static String name(ListView list, int position) {
		// The list's items are Statistics objects at the same positions as the rows counted above.
		return ((Statistics) list.getItemAtPosition(position)).getName();
	}
}
