/*
 * Covers the login screen against the backend: a successful sign-in and what it stores, input
 * refused before any request, the help dialog, the version check that follows sign-in, and the
 * renewal of an expired token. The tests read the shared preferences file the app writes, the
 * static ConstantUtils.token, and Robolectric's shadow dialogs and toasts. Screenshots are printed
 * with their paths. setUp resets the backend before each test.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;

import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.person.PersonInfo;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start, signing in, the forgotten password, the update and signing in again. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignInTest {
	/**
	 * The application context, used for preferences, string resources and the push library's
	 * per-app state.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	/**
	 * Same file name and mode the app keeps TOKEN and PASSWORD in; the tests read it, and one
	 * edits it directly.
	 */
	private SharedPreferences prefs() {
		return app.getSharedPreferences("userInfo", Context.MODE_PRIVATE);
	}

	/** The update dialog the sign-in opens. */
	private static AlertDialog updateDialog() {
		// ProgressDialog is a subclass of AlertDialog, so the second check keeps a progress dialog
		// from being taken for the update dialog.
		Ui.waitFor("the update dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	@Test
	public void signInThenStartAgainFilled() {
		LoginActivity login = Ui.login("zhangsan", "zhang123");
		// Ui.next gives the Intent that the login screen asked to start next.
		Intent main = Ui.next(login);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		// The token in memory and the saved one must match after sign-in, and it must not be
		// empty.
		assertEquals(ConstantUtils.token, prefs().getString("TOKEN", null));
		assertTrue(ConstantUtils.token.length() > 0);
		// The sign-in also logs into the chat service and sets the push alias, both tied to the
		// signed-in account.
		assertEquals("dudao_1", EMChatManager.getInstance().getCurrentUser());
		assertEquals("1", JPushInterface.getAlias(app));
		assertFalse(JPushInterface.isPushStopped(app));

		// the start: the saved user name and password are filled in
		LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals("zhangsan", Ui.text(again, R.id.et_userName));
		assertEquals("zhang123", Ui.text(again, R.id.et_password));
		assertEquals("当前版本：V1.0", Ui.text(again, R.id.tv_version));
		System.out.println("login screen: " + Ui.shot(again, "signin-login"));
	}

	@Test
	public void wrongPasswordAndTheHints() {
		LoginActivity login = Ui.login("zhangsan", "zhang999");
		Ui.waitFor("the server's message", () -> ShadowToast.getTextOfLatestToast() != null);
		// The server's message is shown as the toast text, trailing newline included.
		assertEquals("用户名或密码错误\n", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// Each row holds a user name, a password and the expected hint: an empty name, a password
		// of one space and a three-character password.
		String[][] cases = { { "", "zhang123", app.getString(R.string.username_not_null) },
				{ "zhangsan", " ", app.getString(R.string.pwd_not_null) },
				{ "zhangsan", "abc", app.getString(R.string.pwd_length_error) } };
		for (String[] c : cases) {
			// Clears dialogs left by the previous case, so the null check below sees only this
			// login.
			ShadowDialog.reset();
			LoginActivity l = Ui.login(c[0], c[1]);
			Ui.idle();
			assertEquals(c[2], Ui.text(l, R.id.tv_errorHint));
			assertEquals(View.VISIBLE, l.findViewById(R.id.tv_errorHint).getVisibility());
			// A sent request shows a progress dialog, as the first login shows, so no dialog at
			// all means nothing was sent.
			assertNull("no request sent", ShadowDialog.getLatestDialog());
		}
	}

	@Test
	public void forgottenPassword() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.tv_forgetPassword).performClick();
		Ui.idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The link opens a message dialog whose text is the contact_for_help string.
		assertEquals(app.getString(R.string.contact_for_help), shadowOf(dialog).getMessage().toString());
		System.out.println("forgotten password: " + Ui.shot(dialog, "signin-forgotten"));
	}

	@Test
	public void updateCancelOpensMainScreen() {
		// 1.1 is above the app's V1.0, so the sign-in offers an update before the main screen.
		Backend.setEdition("1.1");
		LoginActivity login = Ui.login("zhangsan", "zhang123");
		AlertDialog dialog = updateDialog();
		assertEquals("版本更新", shadowOf(dialog).getTitle().toString());
		assertEquals("修复已知问题，提升稳定性。", shadowOf(dialog).getMessage().toString());
		System.out.println("update: " + Ui.shot(dialog, "signin-update"));
		// Declining the update carries on to the main screen, as a plain sign-in would.
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void updateRefusesAFileNotSignedAlike() {
		// 2.0 also raises the dialog; accepting starts a download shown in a progress dialog.
		Backend.setEdition("2.0");
		LoginActivity login = Ui.login("zhangsan", "zhang123");
		updateDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		System.out.println("download: " + Ui.shot(progress, "signin-download"));
		assertEquals("正在下载更新", shadowOf(progress).getMessage().toString());
		// The download ends in failure: the toast is shown, the progress dialog is dismissed and
		// nothing more is started.
		Ui.waitFor("the download's end", () -> "下载新版本失败".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(progress.isShowing());
		assertNull("no installer, no main screen", shadowOf(login).getNextStartedActivity());

		// an older server edition opens the main screen at once
		Backend.setEdition("0.9");
		// 0.9 is older, so there is no dialog and the main screen opens at once.
		assertEquals(MainActivity.class.getName(),
				Ui.next(Ui.login("zhangsan", "zhang123")).getComponent().getClassName());
		// so does one whose minor part is no number
		Backend.setEdition("1.0-beta");
		assertEquals(MainActivity.class.getName(),
				Ui.next(Ui.login("zhangsan", "zhang123")).getComponent().getClassName());
	}

	@Test
	public void signInAgainWhenTheTokenIsForgotten() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		String old = ConstantUtils.token;
		// Every token the backend issued is dropped, so PersonInfo's first request fails and the
		// app signs in again with the saved name and password.
		Backend.expireTokens();
		PersonInfo person = Ui.start(PersonInfo.class, new Intent(main, PersonInfo.class));
		Ui.waitFor("the user's rows", () -> ((ListView) person.findViewById(R.id.lv_personInfo)).getAdapter() != null);
		// A new token replaces the old one, both in memory and in the preferences.
		assertFalse(old.equals(ConstantUtils.token));
		assertEquals(ConstantUtils.token, prefs().getString("TOKEN", null));

		// no saved password: no sign-in, the screen says server_error
		prefs().edit().putString("PASSWORD", "").commit();
		// Expired again so renewal is needed with no password to use.
		Backend.expireTokens();
		// Clears toasts from the first round, so the wait below needs a new one.
		ShadowToast.reset();
		PersonInfo second = Ui.start(PersonInfo.class, new Intent(main, PersonInfo.class));
		Ui.waitFor("server_error", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
		// No rows are bound when the renewal fails.
		assertNull(((ListView) second.findViewById(R.id.lv_personInfo)).getAdapter());
	}
}
