/*
 * Drives the group-chat screens under Robolectric against a backend that is started and reset
 * before each test. The tests sign in as different users and cover creating a group with a name
 * check and a member chooser, sending a message and watching the unread counts clear after
 * reading, and renaming, adding a member, leaving and dissolving. The static helpers at the end
 * wrap the repeated steps: typing a name, loading the district list, ticking a person, opening row
 * index 3 of the discussion list as a chat, and confirming the exit dialog. Steps that wait on
 * background work use Ui.waitFor instead of asserting at once.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.discuss.ChangeDiscussionName;
import org.ixnozo.supervisor.android.activity.discuss.CreateDiscussionActivity;
import org.ixnozo.supervisor.android.activity.discuss.DiscussionChatAcitivity;
import org.ixnozo.supervisor.android.activity.message.ChooseAddresseeActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** User-defined chat groups: creating one, chatting in it, renaming, adding members, leaving and dissolving. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class ChatGroupTest {

	@Before
	public void setUp() {
		// The row counts asserted below are taken against the data present after this reset.
		Backend.start();
		Backend.reset();
	}

	@Test
	public void newGroupHasTheMembersTickedAndFoundAndShowsForThem() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		ListView list = DiscussionTest.openDiscussions(main, 2);
		main.findViewById(R.id.btn_CreateDiscussion).performClick();
		CreateDiscussionActivity create = Ui.start(CreateDiscussionActivity.class, shadowOf(main).getNextStartedActivity());
		// A blank name and a 17-character name each give their own toast; the 15-character name
		// gives none and closes the screen.
		name(create, "   ", "讨论组名称不能为空");
		name(create, "东城区责任督学课后服务经验交流小组", "名称最多15个字");
		name(create, "东城区督学课后服务经验交流小组", null); // 15 characters
		assertTrue(create.isFinishing());
		ChooseAddresseeActivity chooser = Ui.start(ChooseAddresseeActivity.class, shadowOf(create).getNextStartedActivity());
		ExpandableListView districts = districts(chooser);

		// Ticks the first person of the first district.
		tick(districts, 0, 0); // 东城区: 李四
		chooser.findViewById(R.id.et_searchText).performClick();
		// The search leaves exactly one match, and tapping it adds that person as well.
		Ui.type(chooser, R.id.et_searchText, "王");
		ListView found = (ListView) chooser.findViewById(R.id.lv_chooseAddressee);
		assertEquals(1, found.getAdapter().getCount());
		found.getAdapter().getView(0, null, found).performClick(); // 王五
		chooser.findViewById(R.id.tv_ok).performClick();
		Ui.shot(chooser, "discussions-new-group-members");
		TopicTest.titleRight(chooser);
		Ui.waitFor("创建成功！", () -> "创建成功！".equals(ShadowToast.getTextOfLatestToast()));

		// The list opened before creation updates to 6 rows, with the new group at index 3.
		Ui.waitFor("the new group in the list", () -> list.getAdapter().getCount() == 6);
		assertEquals("东城区督学课后服务经验交流小组", Ui.rowText(list, 3, R.id.tv_DiscussionName));
		// The count of 3 is the creator plus the two people chosen.
		assertEquals("3", Ui.rowText(list, 3, R.id.tv_MemberAmount));
		// The creator column is waited for on its own instead of being asserted at once.
		Ui.waitFor("its creator", () -> "张三".equals(Ui.rowText(list, 3, R.id.tv_Creater)));

		// the members see it in their lists
		ListView lisi = DiscussionTest.openDiscussions(Ui.signIn("lisi", "li123456"), 3);
		// Each chosen member sees the group at the same row index after signing in.
		assertEquals("东城区督学课后服务经验交流小组", Ui.rowText(lisi, 3, R.id.tv_DiscussionName));
		ListView wangwu = DiscussionTest.openDiscussions(Ui.signIn("wangwu", "wang1234"), 3);
		assertEquals("东城区督学课后服务经验交流小组", Ui.rowText(wangwu, 3, R.id.tv_DiscussionName));
	}

	@Test
	public void aMessageSentInTheGroupIsUnreadForTheOtherUntilRead() throws Exception {
		Ui.signIn("zhangsan", "zhang123");
		// Creates the group through the chat library's group manager, with one other member, so
		// the UI is used only to open and use it.
		EMGroupManager.getInstance().createPrivateGroup("东城督学组", "简介", new String[] {"dudao_2"}, true);
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		DiscussionChatAcitivity chat = openGroup(main, DiscussionTest.openDiscussions(main, 3));
		ListView messages = (ListView) chat.findViewById(R.id.lv_chatMessages);
		// Ui.idle lets any posted work run before the empty send is checked.
		chat.findViewById(R.id.btn_send).performClick(); // nothing typed: nothing sent
		Ui.idle();
		assertEquals(0, messages.getAdapter().getCount());
		Ui.type(chat, R.id.et_chatContent, "明天九点开会");
		chat.findViewById(R.id.btn_send).performClick();
		Ui.waitFor("the message in the chat", () -> messages.getAdapter().getCount() == 1);
		// A successful send clears the input field.
		assertEquals("", ((EditText) chat.findViewById(R.id.et_chatContent)).getText().toString());

		// 李四 signs in: the chat badge and the group's count show it
		main = Ui.signIn("lisi", "li123456");
		// The second user's unread badge on the main screen and the group row's count both show
		// the one message.
		assertEquals("1", Ui.text(main, R.id.tv_unreadHXmsg));
		ListView list = DiscussionTest.openDiscussions(main, 3);
		assertEquals("1", Ui.rowText(list, 3, R.id.tv_unreadHXmsg));
		Instrumentation host = InstrumentationRegistry.getInstrumentation();
		// Pausing the main activity here, and resuming it after the chat closes, gives it the
		// lifecycle it would have if the chat covered it.
		host.callActivityOnPause(main);
		chat = openGroup(main, list);
		ListView read = (ListView) chat.findViewById(R.id.lv_chatMessages);
		assertEquals("明天九点开会", Ui.rowText(read, 0, R.id.tv_chatContent));
		Ui.waitFor("the sender's name", () -> "张三".equals(Ui.rowText(read, 0, R.id.tv_chatFrom)));
		Ui.shot(chat, "discussions-group-chat");
		// back on the tab, both counts are gone
		TopicTest.titleLeft(chat);
		host.callActivityOnResume(main);
		Ui.idle();
		// A null from Ui.text and Ui.rowText is taken as the unread count no longer being shown.
		assertNull(Ui.text(main, R.id.tv_unreadHXmsg));
		assertNull(Ui.rowText(list, 3, R.id.tv_unreadHXmsg));
	}

	@Test
	public void renameAddMembersLeaveAndDissolveFromTheChat() throws Exception {
		// Adds one more user so the district select-all has someone who is not yet a member.
		Backend.addUsers("11", 1); // 督学4, of 东城区
		Backend.setPortrait("lisi", "%E5%A4%B4%E5%83%8F.png"); // a URL-encoded file name
		Ui.signIn("zhangsan", "zhang123");
		// The group is kept so the last assertion can look it up by id after it is dissolved.
		EMGroup group = EMGroupManager.getInstance().createPrivateGroup("东城督学组", "简介", new String[] {"dudao_2"}, true);
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		ListView list = DiscussionTest.openDiscussions(main, 3);
		DiscussionChatAcitivity chat = openGroup(main, list);

		chat.findViewById(R.id.title_view).findViewById(R.id.tv_rightText2).performClick(); // 改名
		ChangeDiscussionName rename = Ui.start(ChangeDiscussionName.class, shadowOf(chat).getNextStartedActivity());
		EditText name = (EditText) rename.findViewById(R.id.et_newDiscussionName);
		assertEquals("东城督学组", name.getText().toString());
		// A blank name is refused with a toast, and the screen stays open for the second try.
		name.setText(" ");
		TopicTest.titleRight(rename);
		assertEquals("群名不能为空！", ShadowToast.getTextOfLatestToast());
		name.setText("东城督学研讨组");
		TopicTest.titleRight(rename);
		Ui.waitFor("修改成功！", () -> "修改成功！".equals(ShadowToast.getTextOfLatestToast()));
		Ui.waitFor("the new name in the list", () -> "东城督学研讨组".equals(Ui.rowText(list, 3, R.id.tv_DiscussionName)));

		// the owner's "+" after the members: 王五 ticked in the district list
		chat.findViewById(R.id.title_view).findViewById(R.id.tv_rightText).performClick(); // 成员
		GridView members = (GridView) chat.findViewById(R.id.gv_members);
		// The three cells are the two members plus the add cell at index 2, whose avatar opens the
		// chooser.
		assertEquals(3, members.getAdapter().getCount());
		members.getAdapter().getView(2, null, members).findViewById(R.id.button_avatar).performClick();
		Intent choose = shadowOf(chat).getNextStartedActivity();
		ChooseAddresseeActivity chooser = Ui.start(ChooseAddresseeActivity.class, choose);
		ExpandableListView districts = districts(chooser);
		Ui.layout(chooser);
		// 东城区's select-all picks 督学4 only, 李四 being a member; 督学4 ticked off again
		NewMessageTest.groupRow(chooser, "东城区").findViewById(R.id.rl_chooseAll).performClick();
		// Select-all counts one because existing members are left out. Unticking that person
		// brings the count back to 0.
		assertTrue(Ui.shown(Ui.layout(chooser).findViewById(R.id.title_view)).contains("确定(1)|"));
		tick(districts, 0, 1);
		assertTrue(Ui.shown(Ui.layout(chooser).findViewById(R.id.title_view)).contains("确定(0)|"));
		// Ticks the first person of the second district.
		tick(districts, 1, 0);
		TopicTest.titleRight(chooser);
		Intent chosen = shadowOf(chooser).getResultIntent();
		// The result carries three parallel lists: ids, display names and user names.
		assertEquals("[3]|[王五]|[dudao_3]", chosen.getStringArrayListExtra("acceptId") + "|"
				+ chosen.getStringArrayListExtra("acceptName") + "|" + chosen.getStringArrayListExtra("acceptUserName"));
		// Feeds the chooser's result back to the chat activity that started it.
		Ui.answer(chat, choose, chooser);
		Ui.waitFor("添加成功！", () -> "添加成功！".equals(ShadowToast.getTextOfLatestToast()));
		// The list's member count is waited on separately from the grid, which gets a fourth cell.
		Ui.waitFor("three members in the list", () -> "3".equals(Ui.rowText(list, 3, R.id.tv_MemberAmount)));
		Ui.waitFor("four cells", () -> members.getAdapter().getCount() == 4);
		// the grid binds its cells anew at each layout of another size: the screen is as large as the screenshot
		Ui.layout(chat);
		Ui.waitFor("the members' names", () -> Ui.shown(members).equals("张三|李四|王五||"));
		Ui.shot(chat, "discussions-group-members");

		// 李四 leaves: the group is gone from his list only
		main = Ui.signIn("lisi", "li123456");
		ListView lisiList = DiscussionTest.openDiscussions(main, 3);
		chat = openGroup(main, lisiList);
		// A non-owner's button reads as leave, and leaving removes the group from that user's list
		// only, which drops to 5 rows.
		assertEquals("退出讨论组", exit(chat));
		Ui.waitFor("退出成功！", () -> "退出成功！".equals(ShadowToast.getTextOfLatestToast()));
		Ui.waitFor("his list without it", () -> lisiList.getAdapter().getCount() == 5);

		// 张三 dissolves it: gone for 王五 too
		main = Ui.signIn("zhangsan", "zhang123");
		chat = openGroup(main, DiscussionTest.openDiscussions(main, 3));
		// For the owner the same button dissolves the group.
		assertEquals("解散讨论组", exit(chat));
		Ui.waitFor("解散成功！", () -> "解散成功！".equals(ShadowToast.getTextOfLatestToast()));
		DiscussionTest.openDiscussions(Ui.signIn("wangwu", "wang1234"), 2);
		// After dissolving, the group manager no longer knows the group id.
		assertNull(EMGroupManager.getInstance().getGroup(group.getGroupId()));
	}

	/** Types a group name and taps 下一步; the toast it gives, if any. */
	static void name(CreateDiscussionActivity create, String name, String toast) {
		// Clearing first means an expected null proves this step showed no toast.
		ShadowToast.reset();
		Ui.type(create, R.id.et_discussionName, name);
		TopicTest.titleRight(create);
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** The district list of the contact chooser, once loaded. */
	static ExpandableListView districts(ChooseAddresseeActivity chooser) {
		ExpandableListView districts = (ExpandableListView) chooser.findViewById(R.id.Elv_districts);
		// The chooser loads its districts in the background; two groups mean it has finished.
		Ui.waitFor("the districts", () -> districts.getExpandableListAdapter().getGroupCount() == 2);
		return districts;
	}

	/** Ticks a person of a district. */
	static void tick(ExpandableListView districts, int district, int person) {
		// Builds the row view and clicks it directly, so the row's own click handling is what
		// ticks the person.
		districts.getExpandableListAdapter().getChildView(district, person, false, null, districts).performClick();
	}

	/** Taps the group row (the third) and waits for its chat to show the group's name. */
	static DiscussionChatAcitivity openGroup(MainActivity main, ListView list) {
		// The row's name is read so the wait below can match it in the chat title.
		Intent intent = Ui.tap(main, list, 3);
		String name = Ui.rowText(list, 3, R.id.tv_DiscussionName);
		DiscussionChatAcitivity chat = Ui.start(DiscussionChatAcitivity.class, intent);
		Ui.waitFor("the chat of " + name, () -> name.equals(
				Ui.text(chat, R.id.tv_titleText)));
		return chat;
	}

	/** Opens the members, taps the exit button and confirms; returns the button's text. */
	static String exit(DiscussionChatAcitivity chat) {
		// The exit button is in the members panel, so the panel is opened first. Its text is read
		// before the confirming click.
		chat.findViewById(R.id.title_view).findViewById(R.id.tv_rightText).performClick();
		String text = Ui.text(chat, R.id.btn_exitDiscussion);
		chat.findViewById(R.id.btn_exitDiscussion).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		return text;
	}
}
