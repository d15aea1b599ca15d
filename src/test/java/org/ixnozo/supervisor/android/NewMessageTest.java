/*
 * Composes messages on AddMessageActivity and checks what the addressees then receive. Each test
 * starts and resets the backend, signs in zhangsan and opens the composer with newMessage. It then
 * fills the message through the screens the composer starts: the addressee chooser (chooser,
 * groupRow), the album, the camera, the picture preview and the recorder. Each of those screens
 * hands its result back through Ui.answer. Delivery is checked from the other side, by signing in
 * as an addressee and reading the inbox and the message page.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.message.AddMessageActivity;
import org.ixnozo.supervisor.android.activity.message.ChooseAddresseeActivity;
import org.ixnozo.supervisor.android.activity.message.ImagePreviewPagerActivity;
import org.ixnozo.supervisor.android.activity.message.MessageDetailActivity;
import org.ixnozo.supervisor.android.album.AlbumImageActivity;
import org.ixnozo.supervisor.android.album.AlbumListActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** A new message: addressees, title, text with faces, pictures, a voice clip; and the draft left unsent. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NewMessageTest {

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	@Test
	public void newMessage() throws Exception {
		// Adds two more users, which makes 西城区 three people: 王五, 督学4 and 督学5, as the chooser
		// counts below show.
		Backend.addUsers("12", 2);
		File cache = RuntimeEnvironment.getApplication().getCacheDir();
		// Two one-colour pictures are written to the app's cache and installed as the album's
		// content. album1 is later compared with the first stored file.
		File album1 = HostMedia.picture(new File(cache, "album1.png"), Color.RED);
		File album2 = HostMedia.picture(new File(cache, "album2.png"), Color.GREEN);
		HostMedia.install(album1, album2);
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		AddMessageActivity screen = newMessage(main);

		// addressees: the whole of 西城区 less one, and 李四 found by the search box
		screen.findViewById(R.id.et_addressee).performClick();
		Intent asked = Ui.next(screen);
		ChooseAddresseeActivity chooser = chooser(asked);
		// Select-all on 西城区 chooses its three people, so the button reads 确定(3).
		groupRow(chooser, "西城区").findViewById(R.id.rl_chooseAll).performClick();
		MessagesTest.tap(chooser, "确定(3)");
		Ui.answer(screen, asked, chooser);
		screen.findViewById(R.id.et_addressee).performClick();
		asked = Ui.next(screen);
		chooser = chooser(asked);
		// Reopened, the chooser remembers that the whole district is chosen.
		assertTrue(Ui.shown(groupRow(chooser, "西城区")).contains("已全选3人"));
		MessagesTest.tap(chooser, "西城区");
		// Unticking 督学5 leaves 2. 李四, found by searching 李, brings the count back to 3.
		MessagesTest.tap(chooser, "督学5");
		chooser.findViewById(R.id.et_searchText).performClick();
		((EditText) chooser.findViewById(R.id.et_searchText)).setText("李");
		MessagesTest.tap(chooser, "李四");
		chooser.findViewById(R.id.tv_ok).performClick();
		MessagesTest.tap(chooser, "确定(3)");
		Ui.answer(screen, asked, chooser);
		// Addressees are joined by ';' in the order they were chosen.
		assertEquals("王五;督学4;李四", Ui.text(screen, R.id.et_addressee));

		// title, and text with a face
		((EditText) screen.findViewById(R.id.et_title)).setText("新学期督导安排");
		Ui.type(screen, R.id.et_content, "请按时到校督导");
		screen.findViewById(R.id.btn_face).performClick();
		GridView page = Ui.faces(screen);
		// The first face appends its code, [微笑], to the end of the text.
		page.performItemClick(page.getChildAt(0), 0, 0);
		assertEquals("请按时到校督导[微笑]", Ui.text(screen, R.id.et_content));

		// two pictures from the album, one from the camera; the second deleted in the preview
		screen.findViewById(R.id.btn_photo).performClick();
		screen.findViewById(R.id.btn_choose_pic).performClick();
		asked = Ui.next(screen);
		// The album may add at most 4 pictures.
		assertEquals(4, asked.getIntExtra("maximagenum", 0));
		AlbumListActivity folders = Ui.start(AlbumListActivity.class, asked);
		GridView grid = (GridView) folders.findViewById(R.id.gv_image);
		Ui.layout(folders);
		// The first folder cell opens that folder's pictures.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent openFolder = Ui.next(folders);
		AlbumImageActivity pictures = Ui.start(AlbumImageActivity.class, openFolder);
		GridView pictureGrid = (GridView) pictures.findViewById(R.id.gv_image);
		Ui.waitFor("the pictures", () -> pictureGrid.getCount() == 2);
		Ui.layout(pictures);
		// Both pictures are ticked, the second cell first. They are then sent back through the
		// folder list to the composer.
		pictureGrid.getChildAt(1).findViewById(R.id.tb_albumSelect).performClick();
		pictureGrid.getChildAt(0).findViewById(R.id.tb_albumSelect).performClick();
		pictures.findViewById(R.id.bt_send).performClick();
		Ui.answer(folders, openFolder, pictures);
		Ui.answer(screen, asked, folders);
		File photo = HostMedia.takePhoto(screen, Color.BLUE);
		ViewGroup thumbnails = (ViewGroup) screen.findViewById(R.id.layout_imagesList);
		// Two album pictures and the camera photo make 3 thumbnails.
		assertEquals(3, thumbnails.getChildCount());

		Ui.layout(screen);
		long now = SystemClock.uptimeMillis();
		// A touch 2 pixels inside the strip's right edge and 10 pixels down opens the preview.
		thumbnails.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, thumbnails.getWidth() - 2, 10, 0));
		asked = Ui.next(screen);
		assertEquals("on the last picture's edge: a picture of the list", 0, asked.getExtras().getInt("currentPos"));
		ImagePreviewPagerActivity preview = Ui.start(ImagePreviewPagerActivity.class, asked);
		((ViewPager) preview.findViewById(R.id.vp_images)).setCurrentItem(1);
		MessagesTest.tap(preview, "删除");
		assertEquals("2/2", ((TextView) preview.findViewById(R.id.tv_titleText)).getText().toString());
		preview.findViewById(R.id.ll_leftLayout).performClick();
		Ui.answer(screen, asked, preview);
		// Back from the preview, the composer keeps 2 thumbnails. The stored files below show that
		// album2 was the one removed.
		assertEquals(2, thumbnails.getChildCount());

		byte[] voice = HostMedia.record(screen, "第一周到校，第二周汇报");
		assertEquals(View.VISIBLE, screen.findViewById(R.id.layout_showRecord).getVisibility());
		// The duration is a single digit from 1 to 9 followed by ".
		assertTrue(Ui.text(screen, R.id.tv_audioDuration).matches("[1-9]\""));
		Ui.shot(screen, "messages-new");

		MessagesTest.tap(screen, "发送");
		Ui.waitFor("the message sent", () -> screen.isFinishing());
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());

		// 王五 receives it, with its pictures and voice stored
		MainActivity wangwu = Ui.signIn("wangwu", "wang1234");
		ListView inbox = MessagesTest.messagesTab(wangwu, R.id.lv_msgReceived);
		Ui.waitFor("the message", () -> MessagesTest.rows(inbox) == 2);
		assertEquals("新学期督导安排", MessagesTest.title(inbox, 1));
		inbox.performItemClick(MessagesTest.row(inbox, 1), 1, 1);
		MessageDetailActivity detail = Ui.start(MessageDetailActivity.class, Ui.next(wangwu));
		String html = Ui.page(detail);
		assertTrue(html, html.contains("请按时到校督导[微笑]") && html.contains("收件人：王五、督学4、李四"));
		List<String> files = new ArrayList<String>();
		// Each absolute path in a src or href attribute is one stored file, and the host is
		// prepended so Ui.fetch can load it.
		Matcher stored = Pattern.compile("(?:src|href)=\"(/[^\"]+)\"").matcher(html);
		while (stored.find()) {
			files.add("https://supervisor.example" + stored.group(1));
		}
		// Three files: album1, then the camera photo, then the recording, in the order the
		// assertions read them.
		assertEquals(html, 3, files.size());
		assertArrayEquals(Files.readAllBytes(album1.toPath()), Ui.fetch(files.get(0)));
		assertArrayEquals(Files.readAllBytes(photo.toPath()), Ui.fetch(files.get(1)));
		assertArrayEquals(voice, Ui.fetch(files.get(2)));

		// and it is in the sender's sent list
		main = Ui.signIn("zhangsan", "zhang123");
		MessagesTest.messagesTab(main, R.id.lv_msgReceived);
		main.findViewById(R.id.rl_container_send).performClick();
		ListView sent = MessagesTest.messagesTab(main, R.id.lv_msgSend);
		Ui.waitFor("the sent message", () -> MessagesTest.rows(sent) == 2);
		// The sent row shows the first addressee and the count, 王五等3人.
		assertTrue(Ui.shown(MessagesTest.row(sent, 1)).matches("新学期督导安排\\|.*\\|收件人：\\|王五等3人\\|"));
	}

	@Test
	public void draftKeepsItsAddressees() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		AddMessageActivity screen = newMessage(main);
		screen.findViewById(R.id.et_addressee).performClick();
		Intent asked = Ui.next(screen);
		ChooseAddresseeActivity chooser = chooser(asked);
		MessagesTest.tap(chooser, "西城区");
		MessagesTest.tap(chooser, "王五");
		MessagesTest.tap(chooser, "确定(1)");
		Ui.answer(screen, asked, chooser);
		((EditText) screen.findViewById(R.id.et_title)).setText("期末督导");
		((EditText) screen.findViewById(R.id.et_content)).setText("下周一开始");
		// Leaving by the title's left button closes the screen, and the next opening finds
		// everything entered as a draft.
		screen.findViewById(R.id.ll_leftLayout).performClick();
		assertTrue(screen.isFinishing());

		AddMessageActivity again = newMessage(main);
		// Opening a new message again restores the draft and shows a toast saying so.
		assertEquals("当前是您未发布的草稿", ShadowToast.getTextOfLatestToast());
		assertEquals("王五", Ui.text(again, R.id.et_addressee));
		assertEquals("期末督导", Ui.text(again, R.id.et_title));
		assertEquals("下周一开始", Ui.text(again, R.id.et_content));
		MessagesTest.tap(again, "发送");
		Ui.waitFor("the message sent", () -> again.isFinishing());
		assertEquals("发送成功！", ShadowToast.getTextOfLatestToast());

		// 王五's inbox has two rows, and the newest is the sent draft.
		ListView inbox = MessagesTest.messagesTab(Ui.signIn("wangwu", "wang1234"), R.id.lv_msgReceived);
		Ui.waitFor("the message", () -> MessagesTest.rows(inbox) == 2);
		assertEquals("期末督导", MessagesTest.title(inbox, 1));
	}

	/** The messages tab's "写消息", and the screen it opens. */
	static AddMessageActivity newMessage(MainActivity main) {
		// The tab is opened first because 写消息 is on it.
		MessagesTest.messagesTab(main, R.id.lv_msgReceived);
		MessagesTest.tap(main, "写消息");
		return Ui.start(AddMessageActivity.class, Ui.next(main));
	}

	static ChooseAddresseeActivity chooser(Intent asked) {
		ChooseAddresseeActivity chooser = Ui.start(ChooseAddresseeActivity.class, asked);
		ExpandableListView districts = (ExpandableListView) chooser.findViewById(R.id.Elv_districts);
		// Two collapsed districts make the two items. The layout that follows lets Ui.tap find
		// their rows.
		Ui.waitFor("the districts", () -> districts.getCount() == 2);
		Ui.layout(chooser);
		return chooser;
	}

	/** The list row of a district. */
	static View groupRow(Activity chooser, String name) {
		// Walks up from the view showing the name to the view whose parent is the list, which is
		// the whole group row holding the select-all button. The name must be shown inside the
		// list.
		View view = Ui.find(chooser.getWindow().getDecorView(), name);
		while (!(view.getParent() instanceof ExpandableListView)) {
			view = (View) view.getParent();
		}
		return view;
	}
}
