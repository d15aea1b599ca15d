package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.discuss.CreateDiscussionActivity;
import org.ixnozo.supervisor.android.activity.discuss.DiscussionChatAcitivity;
import org.ixnozo.supervisor.android.activity.discuss.TopicListActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The discussions tab: the areas from the server, then the user's chat groups. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiscussionTest {

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	@Test
	public void tabShowsAreasThenGroupsWithCreatorMembersAndUnread() throws Exception {
		// 李四, on his own phone, makes a group with 张三 and writes in it
		Ui.signIn("lisi", "li123456");
		EMGroup group = EMGroupManager.getInstance().createPrivateGroup("东城督学组", "简介", new String[] {"dudao_1"}, true);
		send(group.getGroupId(), "明天九点开会");

		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		assertEquals("1", Ui.text(main, R.id.tv_unreadHXmsg));
		final ListView list = openDiscussions(main, 3);
		assertEquals("市级讨论区", Ui.rowText(list, 1, R.id.tv_DiscussionName));
		assertEquals(View.GONE, Ui.row(list, 1).findViewById(R.id.ll_DiscussionInfo).getVisibility());
		assertEquals("东城区讨论区", Ui.rowText(list, 2, R.id.tv_DiscussionName));
		assertEquals("东城督学组", Ui.rowText(list, 3, R.id.tv_DiscussionName));
		assertEquals("2", Ui.rowText(list, 3, R.id.tv_MemberAmount));
		assertEquals("1", Ui.rowText(list, 3, R.id.tv_unreadHXmsg));
		Ui.waitFor("the creator's real name", () -> "李四".equals(Ui.rowText(list, 3, R.id.tv_Creater)));
		Ui.shot(main, "discussions-tab");

		// an area opens its topics, a group its chat, the footer the group creation
		assertEquals(TopicListActivity.class.getName(), Ui.tap(main, list, 2).getComponent().getClassName());
		Intent chat = Ui.tap(main, list, 3);
		assertEquals(DiscussionChatAcitivity.class.getName(), chat.getComponent().getClassName());
		assertEquals(group.getGroupId(), chat.getStringExtra("groupId"));
		main.findViewById(R.id.btn_CreateDiscussion).performClick();
		assertEquals(CreateDiscussionActivity.class.getName(),
				shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	/** With no area for the user, the tab still shows the user's groups. */
	@Test
	public void noAreasStillGroups() throws Exception {
		Backend.clearAreas();
		Ui.signIn("lisi", "li123456");
		EMGroupManager.getInstance().createPrivateGroup("东城督学组", "简介", new String[] {"dudao_1"}, true);
		ListView list = openDiscussions(Ui.signIn("zhangsan", "zhang123"), 1);
		assertEquals("东城督学组", Ui.rowText(list, 1, R.id.tv_DiscussionName));
	}

	/** Opens the discussions tab and waits for its rows (areas and groups). */
	static ListView openDiscussions(MainActivity main, final int rows) {
		main.findViewById(R.id.btn_discuss).performClick();
		Ui.idle();
		final ListView list = (ListView) main.findViewById(R.id.lv_dicussion);
		// the pull-to-refresh header, the rows, the create-group footer and the load-more footer
		Ui.waitFor(rows + " discussion rows", () -> list.getAdapter() != null && list.getAdapter().getCount() == rows + 3);
		return list;
	}

	/** A group message from the signed-in user, sent as the user's own phone would. */
	static void send(String groupId, String text) {
		EMChatManager.getInstance().sendMessage(message(groupId, text), new EMCallBack() {
			public void onSuccess() {
			}

			public void onError(int code, String error) {
				throw new AssertionError(error);
			}

			public void onProgress(int progress, String status) {
			}
		});
		Ui.idle();
	}

	/** A text message to a group, from the chat user signed in now. */
	static EMMessage message(String groupId, String text) {
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.GroupChat);
		message.setReceipt(groupId);
		message.addBody(new TextMessageBody(text));
		return message;
	}
}
