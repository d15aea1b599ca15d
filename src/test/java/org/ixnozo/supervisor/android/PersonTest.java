/*
 * Checks the personal screens: PersonInfo, reached from a title bar's left button, and the
 * password, correction, speciality and log-out flows it leads to. Each test starts and resets the
 * backend and signs in zhangsan. The private helpers open PersonInfo and wait for its row list's
 * adapter, read and tap rows, and wait for toasts. Server answers are checked through toasts and,
 * for corrections, through the backend's record. The avatar test also makes one upload fail.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.easemob.chat.EMChatManager;

import java.io.File;

import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.person.ChangePwdActivity;
import org.ixnozo.supervisor.android.activity.person.CorrectionActivity;
import org.ixnozo.supervisor.android.activity.person.MySpecialityActivity;
import org.ixnozo.supervisor.android.activity.person.PersonInfo;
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

/** The personal screens, opened from the main screen's title bars. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PersonTest {
	/**
	 * The application context, used for cache files and string resources.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	private static Intent started(Activity activity) {
		// Idles first so the work queued by the last click has run. Returns null when nothing was
		// started.
		Ui.idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The schools tab's title button, then the PersonInfo it opens, with the user's rows loaded. */
	private static PersonInfo personInfo(MainActivity main) {
		// main.findViewById picks the first matching view in the hierarchy. The test over every
		// tab searches each shown fragment instead.
		main.findViewById(R.id.ll_leftLayout).performClick();
		PersonInfo person = Ui.start(PersonInfo.class, started(main));
		final ListView rows = (ListView) person.findViewById(R.id.lv_personInfo);
		Ui.waitFor("the user's rows", () -> rows.getAdapter() != null);
		return person;
	}

	private static ListView rows(PersonInfo person) {
		return (ListView) person.findViewById(R.id.lv_personInfo);
	}

	private static String value(PersonInfo person, int row) {
		return Ui.rowText(rows(person), row, R.id.tv_valueText);
	}

	private static void tapRow(PersonInfo person, int row) {
		ListView list = rows(person);
		// Row numbers are used as child indexes, so only rows visible from the top of the list can
		// be tapped this way.
		list.performItemClick(list.getChildAt(row), row, row);
		Ui.idle();
	}

	private static String toast(String what) {
		// Any toast satisfies the wait. Callers therefore reset ShadowToast before expecting a new
		// toast, or an older toast is returned at once.
		Ui.waitFor(what, () -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void personalInfoFromEveryTab() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		int[] tabs = { R.id.btn_school, R.id.btn_message, R.id.btn_discuss, R.id.btn_resource };
		Intent intent = null;
		for (int tab : tabs) {
			main.findViewById(tab).performClick();
			Ui.idle();
			// Each tab has its own ll_leftLayout, so only the shown fragment in the container gets
			// the click. Each started intent therefore comes from the tab just opened.
			for (Fragment f : main.getSupportFragmentManager().getFragments()) {
				if (f.getId() == R.id.fragment_container && !f.isHidden()) {
					f.getView().findViewById(R.id.ll_leftLayout).performClick();
				}
			}
			intent = started(main);
			assertEquals(PersonInfo.class.getName(), intent.getComponent().getClassName());
		}
		final PersonInfo person = Ui.start(PersonInfo.class, intent);
		Ui.waitFor("the user's rows", () -> rows(person).getAdapter() != null);
		// Nineteen rows are read top to bottom. Row 0 is the avatar, which has no text, and row 1
		// masks the password.
		assertEquals(19, rows(person).getCount());
		String[] expected = { "", "******", "zhangsan", "张三", "男", "1975-03", "110101197503010011", "13800000001",
				"zhangsan@supervisor.example", "东城区教育督导室", "100010", "东城区育才路1号", "责任督学", "是", "高级教师", "东城区",
				"管理类", "DX0001", "本科" };
		for (int i = 0; i < expected.length; i++) {
			assertEquals("row " + i, expected[i], value(person, i));
		}
		System.out.println("personal info: " + Ui.shot(person, "person-info"));
	}

	@Test
	public void avatarFromCameraOrAlbum() throws Exception {
		HostMedia.install();
		final PersonInfo person = personInfo(Ui.signIn("zhangsan", "zhang123"));
		ImageView badge = (ImageView) rows(person).getChildAt(0).findViewById(R.id.iv_badge);
		assertNull(badge.getDrawable());

		// the album: a picked picture goes to the crop
		tapRow(person, 0);
		// Row 0 opens a popup, and btn_second picks a picture from the album.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_second).performClick();
		Intent pick = started(person);
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		File picked = HostMedia.picture(new File(app.getCacheDir(), "album.jpg"), Color.BLUE);
		// The picked file comes back as the result's data, and the crop is asked for that same
		// Uri.
		shadowOf(person).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Intent crop = started(person);
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(Uri.fromFile(picked), crop.getData());

		// a refused upload changes nothing and crashes nothing
		final Throwable[] crash = new Throwable[1];
		// Uncaught exceptions from any thread are captured into crash[0] until the handler is
		// restored after the camera path.
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		// The next upload answers code 0, so the black crop is refused.
		Backend.answerOnce("upload", "{\"code\":0,\"msg\":\"上传失败\"}");
		shadowOf(person).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped(Color.BLACK)));

		// the camera: the photo is cropped, uploaded and shown
		tapRow(person, 0);
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.btn_first).performClick();
		// btn_first takes a photo. HostMedia.photo answers the camera with a green picture, and
		// the crop is asked for that file.
		File photo = HostMedia.photo(person, Color.GREEN);
		crop = started(person);
		assertEquals(Uri.fromFile(photo), crop.getData());
		shadowOf(person).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped(Color.RED)));
		assertEquals("修改成功！", toast("the upload"));
		// The handler is restored before the assertion, so a failing assertion still leaves the
		// default handler as it was.
		Thread.setDefaultUncaughtExceptionHandler(handler);
		assertNull(crash[0]);
		Ui.waitFor("the new picture", () -> ((ImageView) rows(person).getChildAt(0).findViewById(R.id.iv_badge))
				.getDrawable() instanceof BitmapDrawable);

		// stored on the stand-in: the screen opened again shows the new picture
		final PersonInfo again = Ui.start(PersonInfo.class, new Intent(person, PersonInfo.class));
		Ui.waitFor("the user's rows", () -> rows(again).getAdapter() != null);
		final ImageView shown = (ImageView) rows(again).getChildAt(0).findViewById(R.id.iv_badge);
		Ui.waitFor("the picture", () -> shown.getDrawable() instanceof BitmapDrawable);
		Bitmap bitmap = ((BitmapDrawable) shown.getDrawable()).getBitmap();
		// The centre pixel must be red, with red above 200 and green below 50. That is the
		// accepted crop, not the refused black one.
		int pixel = bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 50);
		System.out.println("avatar: " + Ui.shot(again, "person-avatar"));
	}

	private static Bitmap cropped(int color) {
		// A solid 300 by 300 bitmap, handed back as the crop's data extra.
		Bitmap cropped = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(color);
		return cropped;
	}

	@Test
	public void changePassword() {
		PersonInfo person = personInfo(Ui.signIn("zhangsan", "zhang123"));
		tapRow(person, 1);
		ChangePwdActivity change = Ui.start(ChangePwdActivity.class, started(person));
		TextView hint = (TextView) change.findViewById(R.id.tv_pwdNotSame);
		// Cleared so that getLatestDialog stays null unless a dialog opens. The loop then shows
		// that local validation opens none.
		ShadowDialog.reset();
		// Three cases: an empty new password, a 3-letter one, and two different ones. Each sets
		// the hint text and sends nothing.
		String[][] cases = { { "zhang123", "", "", app.getString(R.string.pwd_not_null) },
				{ "zhang123", "abc", "abc", app.getString(R.string.pwd_length_error) },
				{ "zhang123", "newpass1", "newpass2", app.getString(R.string.pwd_not_same) } };
		for (String[] c : cases) {
			Ui.type(change, R.id.et_oldPwd, c[0]);
			Ui.type(change, R.id.et_newPwd, c[1]);
			Ui.type(change, R.id.et_newPwdAgain, c[2]);
			change.findViewById(R.id.ll_rightLayout).performClick();
			Ui.idle();
			assertEquals(c[3], hint.getText().toString());
			assertNull("nothing sent", ShadowDialog.getLatestDialog());
		}
		System.out.println("change password: " + Ui.shot(change, "person-password"));

		// Matching valid new passwords with a wrong old one reach the server. Its message is shown
		// as a toast, and the screen stays open.
		Ui.type(change, R.id.et_oldPwd, "zhang999");
		Ui.type(change, R.id.et_newPwd, "newpass1");
		Ui.type(change, R.id.et_newPwdAgain, "newpass1");
		change.findViewById(R.id.ll_rightLayout).performClick();
		assertEquals("原密码错误", toast("the server's message"));
		assertFalse(change.isFinishing());

		ShadowToast.reset();
		// Only the old password is retyped; the new ones remain from the previous try.
		Ui.type(change, R.id.et_oldPwd, "zhang123");
		change.findViewById(R.id.ll_rightLayout).performClick();
		assertEquals("修改成功！", toast("the change"));
		assertTrue(change.isFinishing());
		// A successful change closes the screen and opens the login screen.
		assertEquals(LoginActivity.class.getName(), started(change).getComponent().getClassName());

		// The new password signs in, and the old one is refused next.
		Ui.signIn("zhangsan", "newpass1");
		ShadowToast.reset();
		LoginActivity old = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// Only the password is typed; the name field is expected to hold zhangsan already.
		Ui.type(old, R.id.et_password, "zhang123");
		old.findViewById(R.id.btn_Login).performClick();
		assertEquals("用户名或密码错误\n", toast("the old password refused"));
		// A refused login starts nothing.
		assertNull(started(old));
	}

	@Test
	public void correction() {
		PersonInfo person = personInfo(Ui.signIn("zhangsan", "zhang123"));
		((TextView) person.findViewById(R.id.tv_rightText2)).performClick();
		CorrectionActivity correction = Ui.start(CorrectionActivity.class, started(person));
		// Submitting an empty correction gets a refusal toast and keeps the screen open.
		correction.findViewById(R.id.ll_rightLayout).performClick();
		assertEquals("纠错内容不能为空", toast("the server's message"));
		assertFalse(correction.isFinishing());

		ShadowToast.reset();
		Ui.type(correction, R.id.et_correction, "电话号码应为13800000002");
		System.out.println("correction: " + Ui.shot(correction, "person-correction"));
		correction.findViewById(R.id.ll_rightLayout).performClick();
		assertEquals("提交成功！", toast("the correction stored"));
		assertTrue(correction.isFinishing());
		// The backend records each correction as the user name, a colon and the text.
		assertEquals("[zhangsan: 电话号码应为13800000002]", Backend.corrections().toString());
	}

	/** A user with no speciality yet: the field starts empty, and what he types is saved. */
	@Test
	public void speciality() {
		Ui.signIn("zhangsan", "zhang123");
		MySpecialityActivity speciality = Ui.start(MySpecialityActivity.class,
				new Intent(app, MySpecialityActivity.class).putExtra("speciality", (String) null));
		assertEquals("", Ui.text(speciality, R.id.et_speciality));
		Ui.type(speciality, R.id.et_speciality, "学科教学");
		speciality.findViewById(R.id.ll_rightLayout).performClick();
		assertEquals("保存成功！", toast("the speciality stored"));
		assertTrue(speciality.isFinishing());
	}

	@Test
	public void logOut() {
		PersonInfo person = personInfo(Ui.signIn("zhangsan", "zhang123"));
		person.findViewById(R.id.tv_rightText).performClick();
		Ui.idle();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定登出吗？", shadowOf(confirm).getMessage().toString());
		System.out.println("log out: " + Ui.shot(confirm, "person-logout"));
		// Cancelling starts nothing and keeps the chat user signed in.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		Ui.idle();
		assertNull(started(person));
		assertEquals("dudao_1", EMChatManager.getInstance().getCurrentUser());

		person.findViewById(R.id.tv_rightText).performClick();
		Ui.idle();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Ui.idle();
		assertTrue(person.isFinishing());
		assertTrue(JPushInterface.isPushStopped(app));
		assertNull(EMChatManager.getInstance().getCurrentUser());
		LoginActivity login = Ui.start(LoginActivity.class, shadowOf(person).getNextStartedActivity());
		assertEquals("zhangsan", ((TextView) login.findViewById(R.id.et_userName)).getText().toString());
		assertEquals("", ((TextView) login.findViewById(R.id.et_password)).getText().toString());
	}
}
