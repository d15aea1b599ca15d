/*
 * Checks the main screen: switching its four tabs, the message badge and the chat badge, leaving
 * with back twice, and rebuilding it from saved state. Chat traffic comes from a second chat user.
 * fromLisi logs the chat client in as dudao_2 only while a message is built, then logs the earlier
 * user back in, so the message carries dudao_2 as sender while the current user stays as it was.
 * shown returns the one fragment visible in the container and fails if more than one is visible.
 * Both tests sign in through Ui.signIn after a reset backend.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.easemob.EMCallBack;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;

import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.discuss.DiscussionFragment;
import org.ixnozo.supervisor.android.activity.message.MessageFragment;
import org.ixnozo.supervisor.android.activity.resource.Policy;
import org.ixnozo.supervisor.android.activity.resource.ResourceFragment;
import org.ixnozo.supervisor.android.activity.school.SchoolFragment;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The main screen's tabs, its two badges and leaving it with back twice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
	/**
	 * A callback that ignores every outcome, for logins and sends whose effects the tests observe
	 * through the badges instead.
	 */
	private static final EMCallBack NONE = new EMCallBack() {
		public void onSuccess() {
		}

		public void onError(int code, String message) {
		}

		public void onProgress(int progress, String status) {
		}
	};

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	/** The other chat user (dudao_2) writes to a group with dudao_1, as that user's phone would. */
	private static EMMessage fromLisi(String groupId, String text) {
		// Remembered before switching, because a message is created for the chat user signed in at
		// that moment.
		String current = EMChatManager.getInstance().getCurrentUser();
		EMChatManager.getInstance().login("dudao_2", "", NONE);
		EMMessage message = DiscussionTest.message(groupId, text);
		// With nobody signed in before, there is no one to restore and the client stays logged in
		// as dudao_2.
		if (current != null) {
			EMChatManager.getInstance().login(current, "", NONE);
		}
		return message;
	}

	/**
	 * Scans every fragment and keeps the one in the container that is added and not hidden; null
	 * entries in the list are skipped.
	 */
	private static Fragment shown(MainActivity main) {
		Fragment shown = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f != null && f.getId() == R.id.fragment_container && f.isAdded() && !f.isHidden()) {
				// Two visible tabs at once fail here instead of one of them being returned
				// silently.
				assertTrue("one tab shown", shown == null);
				shown = f;
			}
		}
		// Null when no tab is shown.
		return shown;
	}

	@Test
	public void tabsBadgesAndBackTwice() throws Exception {
		// The group and its first message exist before zhangsan signs in, so the message is
		// already unread when the main screen opens and both badges read "1".
		EMChatManager.getInstance().login("dudao_2", "", NONE);
		String group = EMGroupManager.getInstance().createPrivateGroup("督导组", "", new String[] { "dudao_1" }, true)
				.getGroupId();
		EMChatManager.getInstance().sendMessage(fromLisi(group, "你好"), NONE);

		final MainActivity main = Ui.signIn("zhangsan", "zhang123");
		final TextView unread = (TextView) main.findViewById(R.id.tv_unreadNum);
		TextView chat = (TextView) main.findViewById(R.id.tv_unreadHXmsg);
		Ui.waitFor("the unread messages", () -> unread.getVisibility() == View.VISIBLE);
		assertEquals("1", unread.getText().toString());
		assertEquals(View.VISIBLE, chat.getVisibility());
		assertEquals("1", chat.getText().toString());
		assertTrue(shown(main) instanceof SchoolFragment);
		Ui.waitFor("the schools", () -> ((ListView) main.findViewById(R.id.lv_school)).getCount() > 2);
		System.out.println("main screen: " + Ui.shot(main, "main-schools"));

		int[] buttons = { R.id.btn_message, R.id.btn_discuss, R.id.btn_resource, R.id.btn_school };
		Class<?>[] tabs = { MessageFragment.class, DiscussionFragment.class, ResourceFragment.class,
				SchoolFragment.class };
		// Visits the messages, discussions, resources and schools tabs in turn; each click must
		// show exactly that fragment and select only its own button, so the loop ends back on the
		// schools tab.
		for (int i = 0; i < buttons.length; i++) {
			main.findViewById(buttons[i]).performClick();
			Ui.idle();
			assertEquals(tabs[i], shown(main).getClass());
			for (int b : buttons) {
				assertEquals(b == buttons[i], main.findViewById(b).isSelected());
			}
		}

		// a live chat message counts at once; read, the badge hides
		EMChatManager.getInstance().sendMessage(fromLisi(group, "在吗"), NONE);
		// A message arriving while the screen is open raises the chat badge at once, from 1 to 2.
		Ui.waitFor("the second chat message", () -> "2".equals(chat.getText().toString()));
		EMChatManager.getInstance().getConversation(group).markAllMessagesAsRead();
		// The read state is picked up when the screen resumes, so a pause and resume follow the
		// marking; the chat badge then becomes INVISIBLE, not GONE.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
		Ui.idle();
		assertEquals(View.INVISIBLE, chat.getVisibility());

		// the unread message read on the messages tab: the badge follows and hides at 0
		main.findViewById(R.id.btn_message).performClick();
		final ListView received = (ListView) main.findViewById(R.id.lv_msgReceived);
		Ui.waitFor("the received messages", () -> received.getAdapter() != null && received.getCount() > 2);
		// Clicks the row at position 1 as a finger would, passing its child view, position and id.
		received.performItemClick(received.getChildAt(1), 1, 1);
		// The message badge hides with GONE when its count reaches 0.
		Ui.waitFor("the message read", () -> unread.getVisibility() == View.GONE);

		// back twice leaves the app and forgets the token
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The first press only warns and keeps the screen open.
		assertEquals("再按一次返回键将退出督导APP!!", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Sent right after the first press, the second finishes the main screen and the login
		// screen, and clears the token.
		assertTrue(main.isFinishing());
		assertTrue(LoginActivity.activityInstance.isFinishing());
		assertEquals("", ConstantUtils.token);
	}

	/** The screen made again from its saved state (rotation, process restore) on the messages tab. */
	@Test
	public void recreatedOnTheMessagesTab() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		// The resources tab is visited first so that its fragments are part of the saved state the
		// test restores.
		main.findViewById(R.id.btn_resource).performClick();
		Ui.idle();
		main.findViewById(R.id.btn_message).performClick();
		Ui.idle();
		Bundle saved = new Bundle();
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(main, saved);
		// The state is written to a Parcel and read back from position 0, so it is restored only
		// from what survives serialisation, as after a process restart.
		Parcel parcel = Parcel.obtain();
		saved.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		MainActivity again = Robolectric.buildActivity(MainActivity.class)
				.setup(parcel.readBundle(MainActivity.class.getClassLoader())).get();
		parcel.recycle();
		Ui.idle();
		assertTrue(shown(again) instanceof MessageFragment);
		assertTrue(again.findViewById(R.id.btn_message).isSelected());
		again.findViewById(R.id.btn_discuss).performClick();
		Ui.idle();
		assertTrue(shown(again) instanceof DiscussionFragment);
		again.findViewById(R.id.btn_school).performClick();
		Ui.idle();
		assertTrue(shown(again) instanceof SchoolFragment);
		assertFalse(again.findViewById(R.id.btn_message).isSelected());
		// the resources tab holds one policy list, not the restored one beside a new one
		int policies = 0;
		for (Fragment fragment : again.getSupportFragmentManager().getFragments()) {
			policies += fragment instanceof Policy ? 1 : 0;
		}
		assertEquals(1, policies);
		again.findViewById(R.id.btn_resource).performClick();
		Ui.idle();
		assertTrue(shown(again) instanceof ResourceFragment);
	}
}
