/*
 * Walks one suggestion through the add-suggestion screen: a blank form filled in, saved as a
 * draft, reopened, edited and submitted, and then checks the record the backend stored. Pictures
 * are files that HostMedia puts in external storage, chosen through the two album activities.
 * Voice comes from HostMedia.record. The text lives in an editor WebView: submit has the screen
 * call editor_save() on the page, and RecordSteps.editorSave hands the text back as the page's
 * answer. The backend is reset before each test.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;

import org.ixnozo.supervisor.android.activity.school.AddSuggestionActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.android.album.AlbumImageActivity;
import org.ixnozo.supervisor.android.album.AlbumListActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SuggestionTest {
	@Before
	public void backend() {
		Backend.start();
		// Started, then reset, so the log sheet begins with one cell and the draft saved here is
		// the only record added.
		Backend.reset();
	}

	/**
	 * A new suggestion: labels, date, receptionist with a face put in and taken out by the face panel (and a "]" that
	 * ends no face left alone), twelve pictures from the album (no more), a press on the record button broken off,
	 * then a voice clip, the text in the editor page; a submit without the receptionist refused, then saved as a draft
	 * while the sign-in has lapsed (signed in again, saved once); opened again from the list, the back key asking
	 * whether to save, the server's voice clip deleted, and submitted.
	 */
	@Test
	public void newSuggestionIsSavedThenEditedAndSubmitted() throws Exception {
		// Thirteen pictures, one more than the screen accepts; the green channel steps by 10, from
		// 120 for p0 to 240 for p12, so every file differs.
		File[] album = new File[13];
		for (int i = 0; i < album.length; i++) {
			album[i] = HostMedia.picture(new File(Environment.getExternalStorageDirectory(), "DCIM/p" + i + ".png"),
					Color.rgb(40, 120 + 10 * i, 200));
		}
		HostMedia.install(album);
		// Opens school 101's suggestion list from the suggestion tile of the school page.
		LogSheetListActivity list = RecordSteps.logSheet("zhangsan", "zhang123", "东城第一中学", R.id.ll_suggestLayout);
		// A single cell before anything is saved; tapping it at index 0 starts a new suggestion.
		RecordSteps.cells(list, 1);
		AddSuggestionActivity screen = Ui.start(AddSuggestionActivity.class, RecordSteps.tapCell(list, 0));
		RecordSteps.chooseLabels(screen, "课后服务");
		RecordSteps.pickDate(screen, 2016, 5, 23, 0, 0);

		EditText receptionist = (EditText) screen.findViewById(R.id.et_receptionist);
		Ui.type(screen, R.id.et_receptionist, "孙校长");
		screen.findViewById(R.id.btn_face).performClick();
		GridView faces = Ui.faces(screen);
		faces.performItemClick(null, 0, 0);
		// Whatever follows the name is the face's code, which must have the bracketed shape.
		String face = receptionist.getText().toString().substring("孙校长".length());
		assertTrue(face, face.matches("\\[.+\\]"));
		// The last grid item deletes backwards, and the whole bracketed face goes in one step,
		// leaving the name.
		faces.performItemClick(null, faces.getAdapter().getCount() - 1, 0);
		assertEquals("孙校长", receptionist.getText().toString());
		Ui.type(screen, R.id.et_receptionist, "孙]");
		faces.performItemClick(null, faces.getAdapter().getCount() - 1, 0);
		assertEquals("孙]", receptionist.getText().toString());

		// Ticks all 13 pictures, one past the limit.
		pickFromAlbum(screen, 13);
		LinearLayout pictures = (LinearLayout) screen.findViewById(R.id.ll_recordImagesList);
		assertEquals(12, pictures.getChildCount());
		screen.findViewById(R.id.btn_photo).performClick();
		// Taking a photo is refused once twelve pictures are already chosen.
		screen.findViewById(R.id.btn_take_pic).performClick();
		assertEquals("您已经选满12张了", ShadowToast.getTextOfLatestToast());
		screen.findViewById(R.id.btn_voice).performClick();
		View press = screen.findViewById(R.id.btn_press_record);
		// A long press starts recording, and the cancel that comes right after it ends the
		// recording too soon, so nothing is kept.
		press.performLongClick();
		long now = SystemClock.uptimeMillis();
		press.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		assertEquals("录音时间太短!", ShadowToast.getTextOfLatestToast());
		HostMedia.record(screen, "voice of the suggestion");
		// The recorded clip is listed with a duration of one second.
		assertEquals("1\"", Ui.text(screen, R.id.tv_recordDuration));

		// With the receptionist field empty, submit is refused with a toast.
		receptionist.setText("");
		submit(screen, true, "作业量建议减少。");
		assertEquals("请输入接待人员", ShadowToast.getTextOfLatestToast());
		receptionist.setText("孙校长");
		Ui.shot(screen, "suggestion-new");
		// Expired here so the draft save has to renew the sign-in first.
		Backend.expireTokens();
		submit(screen, false, "作业量建议减少。");
		RecordSteps.closesWith(screen, "保存成功！");

		// Two cells now, with the draft at index 1.
		GridView grid = RecordSteps.cells(list, 2);
		assertNotNull(RecordSteps.find(grid.getChildAt(1), ". 课后服务"));
		Intent open = RecordSteps.tapCell(list, 1);
		AddSuggestionActivity edit = Ui.start(AddSuggestionActivity.class, open);
		LinearLayout saved = (LinearLayout) edit.findViewById(R.id.ll_recordImagesList);
		// Twelve pictures restored shows the saved record has loaded before its fields are read.
		Ui.waitFor("the suggestion", () -> saved.getChildCount() == 12);
		assertEquals("孙校长", Ui.text(edit, R.id.et_receptionist));
		// The chosen date comes back with month and day padded to two digits.
		assertEquals("2016年05月23日", Ui.text(edit, R.id.et_time));
		assertNotNull(RecordSteps.find(edit.findViewById(R.id.tag_group), "课后服务"));
		assertEquals(View.VISIBLE, edit.findViewById(R.id.rl_recordVoice).getVisibility());
		// Both down and up are dispatched, as a real key press sends them.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("尚未保存记录，需要保存吗？", shadowOf(ask).getMessage().toString());
		assertFalse(edit.isFinishing());
		// Dismissing the question keeps the screen open for the edits below.
		ask.dismiss();
		// Tapping the voice row brings up its delete button.
		edit.findViewById(R.id.rl_recordVoice).performClick();
		edit.findViewById(R.id.btn_del).performClick();
		assertEquals(View.GONE, edit.findViewById(R.id.rl_recordVoice).getVisibility());
		submit(edit, true, "作业量建议减少，增加体育活动。");
		RecordSteps.closesWith(edit, "提交成功！");
		// Reads the record from the backend's detail URL, with a token of its own and the recordId
		// the list passed, to see what the submit stored.
		JsonObject block = JsonParser.parseString(Ui.read("https://api.service.example/Api-Index-supervisorRecordInfo-token-"
				+ Ui.token("zhangsan", "zhang123") + "-recordId-" + open.getIntExtra("recordId", 0) + ".html"))
				.getAsJsonObject().getAsJsonObject("supervisorRecordInfo").getAsJsonArray("supervisor").get(0)
				.getAsJsonObject();
		// No audio is left on the server, and all twelve pictures are kept.
		assertFalse(block.has("audio"));
		assertEquals(12, block.getAsJsonArray("images").size());
		RecordSteps.marked(grid, 1, false);
	}

	/** The photo button, "从相册选择", the album's folder, the first pictures ticked, and "完成". */
	static void pickFromAlbum(AddSuggestionActivity screen, int ticks) {
		screen.findViewById(R.id.btn_photo).performClick();
		// Choose from album asks for the folder list.
		screen.findViewById(R.id.btn_choose_pic).performClick();
		Intent askedList = Ui.next(screen);
		AlbumListActivity folders = Ui.start(AlbumListActivity.class, askedList);
		GridView folderGrid = Ui.layout((GridView) folders.findViewById(R.id.gv_image));
		// Only the first folder is opened; all thirteen pictures were placed in DCIM.
		folderGrid.performItemClick(folderGrid.getChildAt(0), 0, 0);
		Intent askedImages = Ui.next(folders);
		AlbumImageActivity images = Ui.start(AlbumImageActivity.class, askedImages);
		GridView grid = (GridView) images.findViewById(R.id.gv_image);
		// The count of 13 is fixed, so this helper works only after the thirteen files above are
		// installed.
		Ui.waitFor("the album's pictures", () -> grid.getAdapter().getCount() == 13);
		// Lays the grid out so getChildAt returns real cells to tick.
		Ui.layout(grid);
		for (int i = 0; i < ticks; i++) {
			grid.getChildAt(i).findViewById(R.id.tb_albumSelect).performClick();
		}
		// This toast needs more than twelve ticks.
		assertEquals("只能选择12张图片", ShadowToast.getTextOfLatestToast());
		images.findViewById(R.id.bt_send).performClick();
		// Results go back innermost first: the picture screen answers the folder screen, then the
		// folder screen answers the add screen.
		Ui.answer(folders, askedImages, images);
		Ui.answer(screen, askedList, folders);
	}

	/** Title "保存", "提交" (or "保存"), and the editor page answering editor_save() with its text. */
	static void submit(AddSuggestionActivity screen, boolean submit, String text) {
		// RecordSteps.save taps 保存 in the title, then 提交 or 保存 according to the flag.
		RecordSteps.save(screen, submit);
		WebView editor = (WebView) screen.findViewById(R.id.webview);
		// Saving first asks the editor page for its content through this JavaScript call.
		assertEquals("javascript:editor_save()", shadowOf(editor).getLastLoadedUrl());
		// The answer carries the text, which finishes the save or the submit.
		RecordSteps.editorSave(editor, text);
	}
}
