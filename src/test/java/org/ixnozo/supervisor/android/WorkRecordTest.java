/*
 * Robolectric tests of the school work-record screens, run against the in-process HTTPS Backend.
 * Before each test, Backend is reset to its seed state, zhangsan signs in and the log sheet of
 * 东城第一中学 opens. Each test starts record screens from the intents the list's cells give, fills them
 * through the Ui and RecordSteps helpers, then saves a draft, submits or leaves. It checks the
 * result in the list's cells, in screens opened again, or in the record as the
 * supervisorRecordInfo call returns it. The list activity and Backend's in-memory state are all
 * the steps of a test share.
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
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.ixnozo.supervisor.android.activity.school.AddRecordActivity;
import org.ixnozo.supervisor.android.activity.school.AddWorkRecordActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.android.activity.school.RecordFormActivity;
import org.ixnozo.supervisor.android.model.RecordForm;
import org.ixnozo.supervisor.android.utils.FileUtils;
import org.ixnozo.supervisor.android.view.ContentWithImageAudioView;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Native graphics make Canvas drawing real, so Ui.shot writes the drawn window and not a blank
 * bitmap.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WorkRecordTest {
	/**
	 * Opened anew for each test; its cells give the intents of the record screens and are counted
	 * again after a save.
	 */
	private LogSheetListActivity list;

	@Before
	public void openList() {
		// Only the first start makes the server and the proxy; every call sets the HTTPS proxy
		// properties and socket factory again.
		Backend.start();
		// Reloads the seed, so records, tokens and uploads from an earlier test do not show up in
		// this one.
		Backend.reset();
		HostMedia.install();
		list = RecordSteps.logSheet("zhangsan", "zhang123", "东城第一中学", R.id.ll_recordLayout);
		// The seeded list shows two cells; a saved record makes three, as later steps check.
		RecordSteps.cells(list, 2);
	}

	/**
	 * A new work record with a picture and a voice clip saved as a draft, opened again from the list, a block changed
	 * and left unsaved, which the next new record does not take up; opened again and submitted.
	 */
	@Test
	public void newRecordIsSavedThenEditedAndSubmitted() {
		// Cell 0 opens a new record; once one is saved it sits in cell 1, which the steps below
		// tap to open it again.
		AddWorkRecordActivity screen = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 0));
		RecordSteps.chooseLabels(screen, "课程建设", "教学常规");
		// The month is counted from 1: 2016, 5, 20 comes back below as 2016年05月20日.
		RecordSteps.pickDate(screen, 2016, 5, 20, 0, 0);
		field(screen, R.id.et_receptionist).setText("赵校长");
		field(screen, R.id.et_participant).setText("张三");
		field(screen, R.id.et_remark).setText("无");
		screen.findViewById(R.id.cb_patrolCampus).performClick();
		field(screen, R.id.et_lessons).setText("2");
		field(screen, R.id.et_questionnaire).setText("30");
		// The two true flags give this block the one picture and the clip whose length 1" the
		// assertions below check; the other blocks get text only.
		RecordSteps.writeBlock(screen, R.id.view_recordCase, "巡视校园，听课两节。", true, true);
		RecordSteps.writeBlock(screen, R.id.view_experience, "课堂组织有序。", false, false);
		RecordSteps.writeBlock(screen, R.id.view_problem, "作业量偏大。", false, false);
		ContentWithImageAudioView block = (ContentWithImageAudioView) screen.findViewById(R.id.view_recordCase);
		assertEquals("巡视校园，听课两节。", block.getTvContent().getText().toString());
		assertEquals(1, block.getLlImagesList().getChildCount());
		assertEquals("1\"", block.getTvAudioTime().getText().toString());
		Ui.shot(screen, "workrecord-new");
		// false saves a draft: Backend stores send 0 as status 0 and answers 保存成功.
		RecordSteps.save(screen, false);
		RecordSteps.closesWith(screen, "保存成功！");

		// Kept, so the same grid can be checked again after the submit at the end.
		GridView grid = RecordSteps.cells(list, 3);
		assertNotNull(RecordSteps.find(grid.getChildAt(1), ". 课程建设"));
		// The draft carries a mark in its cell; after the submit it must be gone.
		RecordSteps.marked(grid, 1, true);
		AddWorkRecordActivity left = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 1));
		// The record loads over HTTP on another thread, so the fields are polled until the
		// receptionist has arrived.
		Ui.waitFor("the record", () -> Ui.text(left, R.id.et_receptionist).equals("赵校长"));
		RecordSteps.writeBlock(left, R.id.view_problem, "作业量已调整。", false, false);
		RecordSteps.leaveUnsaved(left);
		// A new record opened now must show an empty problem block: the unsaved change to the
		// saved record is not taken up as a new draft.
		AddWorkRecordActivity next = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 0));
		assertEquals("", ((ContentWithImageAudioView) next.findViewById(R.id.view_problem)).getTvContent().getText().toString());

		AddWorkRecordActivity edit = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 1));
		Ui.waitFor("the record", () -> Ui.text(edit, R.id.et_receptionist).equals("赵校长"));
		assertNotNull(RecordSteps.find(edit.findViewById(R.id.tag_group), "教学常规"));
		// The date, the tick and the counts must come back from the server as they were saved.
		assertEquals("2016年05月20日", Ui.text(edit, R.id.et_time));
		assertTrue(((CheckBox) edit.findViewById(R.id.cb_patrolCampus)).isChecked());
		assertEquals("30", Ui.text(edit, R.id.et_questionnaire));
		block = (ContentWithImageAudioView) edit.findViewById(R.id.view_recordCase);
		assertEquals(1, block.getLlImagesList().getChildCount());
		assertEquals(View.VISIBLE, block.getRlAudio().getVisibility());
		field(edit, R.id.et_remark).setText("已反馈学校");
		// true submits: Backend sets status 1, stamps the time again and answers 提交成功.
		RecordSteps.save(edit, true);
		RecordSteps.closesWith(edit, "提交成功！");
		RecordSteps.marked(grid, 1, false);
	}

	/** Submitting checks the fields: a missing label, a missing date and a date later than now each stop it. */
	@Test
	public void submitChecksLabelAndDate() {
		// Every field but the label and the date is filled, so each refusal below is caused only
		// by the field the step before it left out or set wrong.
		AddWorkRecordActivity screen = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 0));
		field(screen, R.id.et_receptionist).setText("赵校长");
		field(screen, R.id.et_participant).setText("张三");
		RecordSteps.writeBlock(screen, R.id.view_recordCase, "巡视校园。", false, false);
		RecordSteps.writeBlock(screen, R.id.view_experience, "课堂有序。", false, false);
		RecordSteps.writeBlock(screen, R.id.view_problem, "作业偏多。", false, false);
		// The label is checked before the date: with both missing, only 请选择标签 shows.
		RecordSteps.save(screen, true);
		assertEquals("请选择标签", ShadowToast.getTextOfLatestToast());
		RecordSteps.chooseLabels(screen, "校园安全");
		RecordSteps.save(screen, true);
		assertEquals("请输入督导时间", ShadowToast.getTextOfLatestToast());
		// Computed from the device clock, so the date is always later than now on the day the test
		// runs; Calendar months start at 0, hence the +1.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DATE, 1);
		RecordSteps.pickDate(screen, tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH) + 1,
				tomorrow.get(Calendar.DATE), 0, 0);
		RecordSteps.save(screen, true);
		assertEquals("督导时间错误，不能晚于当前提交时间", ShadowToast.getTextOfLatestToast());
		// A refused submit leaves the screen open with what was typed.
		assertFalse(screen.isFinishing());
		// A past date passes every check, and the submit then adds a third cell.
		RecordSteps.pickDate(screen, 2016, 6, 1, 0, 0);
		RecordSteps.save(screen, true);
		RecordSteps.closesWith(screen, "提交成功！");
		RecordSteps.cells(list, 3);
	}

	/** Leaving a new record keeps it: coming back shows the labels, fields, ticks, counts and blocks as they were left. */
	@Test
	public void leftRecordComesBack() {
		AddWorkRecordActivity screen = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 0));
		RecordSteps.chooseLabels(screen, "德育工作");
		field(screen, R.id.et_receptionist).setText("钱书记");
		screen.findViewById(R.id.cb_lookUpData).performClick();
		field(screen, R.id.et_interview).setText("3");
		RecordSteps.writeBlock(screen, R.id.view_problem, "食堂卫生待改进。", false, false);
		// The left title button closes the new record; what was typed must come back when cell 0
		// is opened again.
		screen.findViewById(R.id.ll_leftLayout).performClick();
		assertTrue(screen.isFinishing());

		AddWorkRecordActivity again = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 0));
		assertNotNull(RecordSteps.find(again.findViewById(R.id.tag_group), "德育工作"));
		assertEquals("钱书记", Ui.text(again, R.id.et_receptionist));
		assertTrue(((CheckBox) again.findViewById(R.id.cb_lookUpData)).isChecked());
		assertEquals("3", Ui.text(again, R.id.et_interview));
		assertEquals("食堂卫生待改进。",
				((ContentWithImageAudioView) again.findViewById(R.id.view_problem)).getTvContent().getText().toString());
		// The tick is cleared, a count emptied and another set, so the third opening shows whether
		// each leave replaces what was kept before, down to emptied values.
		again.findViewById(R.id.cb_lookUpData).performClick();
		field(again, R.id.et_interview).setText("");
		field(again, R.id.et_lessons).setText("1");
		again.findViewById(R.id.ll_leftLayout).performClick();

		AddWorkRecordActivity third = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 0));
		assertFalse(((CheckBox) third.findViewById(R.id.cb_lookUpData)).isChecked());
		assertEquals("", Ui.text(third, R.id.et_interview));
		assertEquals("1", Ui.text(third, R.id.et_lessons));
	}

	/** A record's voice clip plays: first the recording on the phone, then, the record saved, the server's copy. */
	@Test
	public void voiceClipOfRecordPlays() throws Exception {
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Every source reports 60 s and no preparation delay, so a player can prepare without real
		// audio.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// With ASSERT, a call in the wrong player state throws, so the app's order of player
			// calls is checked as well.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(player);
		});
		AddWorkRecordActivity screen = Ui.start(AddWorkRecordActivity.class, RecordSteps.tapCell(list, 0));
		// Voice only: the experience block gets a clip and no picture.
		RecordSteps.writeBlock(screen, R.id.view_experience, "经验交流", false, true);
		((ContentWithImageAudioView) screen.findViewById(R.id.view_experience)).getRlAudio().performClick();
		// The recording folder is expected to hold this one clip, the one made just above.
		File clip = new File(FileUtils.createRecordResourceFile("record")).listFiles()[0];
		assertEquals(DataSource.toDataSource(clip.getPath()), playing(players));
		RecordSteps.save(screen, false);
		RecordSteps.closesWith(screen, "保存成功！");

		RecordSteps.cells(list, 3);
		Intent open = RecordSteps.tapCell(list, 1);
		AddWorkRecordActivity edit = Ui.start(AddWorkRecordActivity.class, open);
		View audio = ((ContentWithImageAudioView) edit.findViewById(R.id.view_experience)).getRlAudio();
		// The clip's row appears only once the record has loaded from the server.
		Ui.waitFor("the clip", () -> audio.getVisibility() == View.VISIBLE);
		audio.performClick();
		// A fresh token from a second login; Backend keeps the earlier tokens valid, so the app's
		// session is unaffected.
		String info = Ui.read("https://api.service.example/Api-Index-supervisorRecordInfo-token-"
				+ Ui.token("zhangsan", "zhang123") + "-recordId-" + open.getIntExtra("recordId", 0) + ".html");
		// supervisor[1] is the experience block, second of the three blocks a work record stores,
		// in the order recordCase, experience, problem.
		String url = "https://supervisor-api.example/Api-Index-showAudio-audio-" + JsonParser.parseString(info)
				.getAsJsonObject().getAsJsonObject("supervisorRecordInfo").getAsJsonArray("supervisor").get(1)
				.getAsJsonObject().get("audio").getAsString() + ".html";
		assertEquals(DataSource.toDataSource(url), playing(players));
		// The server serves the uploaded bytes of the clip, not a copy made on the phone.
		assertEquals("voice of 经验交流", Ui.read(url));
	}

	/**
	 * The single-page record form: a label, a text and a photo, left as a draft; taken up again, the text changed and
	 * a second photo added, a voice clip recorded and deleted, then saved: the server gets the label, the changed text
	 * and the two photos once each, and no clip.
	 * Opened again to edit (its label shown), the back key asks whether to save and keeps the screen open.
	 */
	@Test
	public void singlePageRecordKeepsLabelTextAndPhotos() {
		// No recordId: a blank single-page record; the edit at 602 passes classType 2 with a
		// recordId, and schoolId as text instead of a number.
		Intent open = new Intent(list, AddRecordActivity.class).putExtra("classType", 1).putExtra("schoolId", 101);
		AddRecordActivity screen = Ui.start(AddRecordActivity.class, open);
		// The labels load from the server; the middle label button shows 校园安全 once they have.
		Ui.waitFor("the labels", () -> Ui.text(screen, R.id.btn_labelMiddle).equals("校园安全"));
		screen.findViewById(R.id.btn_labelMiddle).performClick();
		Ui.type(screen, R.id.et_content, "第一稿");
		HostMedia.takePhoto(screen, Color.RED);
		screen.findViewById(R.id.ll_leftLayout).performClick();
		assertTrue(screen.isFinishing());

		AddRecordActivity again = Ui.start(AddRecordActivity.class, open);
		Ui.waitFor("the draft", () -> Ui.text(again, R.id.et_content).equals("第一稿"));
		Ui.type(again, R.id.et_content, "第二稿");
		HostMedia.takePhoto(again, Color.GREEN);
		HostMedia.record(again, "voice of the draft");
		// Deletes the clip just recorded, so the saved block must carry none.
		again.findViewById(R.id.btn_del).performClick();
		RecordSteps.save(again, false);
		RecordSteps.closesWith(again, "发送成功！");
		JsonObject info = JsonParser.parseString(Ui.read("https://api.service.example/Api-Index-supervisorRecordInfo-token-"
				+ Ui.token("zhangsan", "zhang123") + "-recordId-2.html")).getAsJsonObject()
				.getAsJsonObject("supervisorRecordInfo");
		assertEquals("校园安全", info.getAsJsonArray("labelInfo").get(0).getAsJsonObject().get("name").getAsString());
		JsonObject block = info.getAsJsonArray("supervisor").get(0).getAsJsonObject();
		assertEquals("第二稿", block.get("content").getAsString());
		// Backend adds the imagegg list to block 0 on top of the block's image field, so a photo
		// sent in both would make this count exceed two.
		assertEquals(2, block.getAsJsonArray("images").size());
		// Backend writes "audio" only when the stored name is not empty.
		assertFalse(block.has("audio"));

		AddRecordActivity edit = Ui.start(AddRecordActivity.class, new Intent(list, AddRecordActivity.class)
				.putExtra("classType", 2).putExtra("recordId", 2).putExtra("schoolId", "101"));
		// The record's own label is shown by its button turning white, once the record has loaded.
		Ui.waitFor("the record's label", () -> ((TextView) edit.findViewById(R.id.btn_labelMiddle)).getCurrentTextColor()
				== Color.WHITE);
		// A key down and a key up, as a real back press; idle then lets the dialog show.
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		Ui.idle();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(ask.isShowing());
		assertEquals("尚未保存记录，需要保存吗？", shadowOf(ask).getMessage().toString());
		// The question is asked without closing the screen.
		assertFalse(edit.isFinishing());
	}

	/** The visit counts form opened without a form: the counts typed come back in a new one. */
	@Test
	public void recordFormWithoutAFormFillsANewOne() {
		RecordFormActivity form = Ui.start(RecordFormActivity.class,
				new Intent(list, RecordFormActivity.class).putExtra("schoolId", 101));
		Ui.type(form, R.id.et_lessons, "2");
		form.findViewById(R.id.ll_rightLayout).performClick();
		assertEquals(109, shadowOf(form).getResultCode());
		// The typed count comes back in the RecordForm result extra, as a number.
		assertEquals(2, ((RecordForm) shadowOf(form).getResultIntent().getSerializableExtra("recordForm")).getLessons());
	}

	/** The source of the last player made, which must be playing once prepared. */
	private static DataSource playing(List<MediaPlayer> players) {
		// The player made last is the one the latest tap started.
		ShadowMediaPlayer player = shadowOf(players.get(players.size() - 1));
		// Preparing takes no time here (delay 0), but it finishes on the looper, so the looper is
		// run until the player leaves PREPARING; after that it must be playing.
		Ui.waitFor("the player prepared", () -> player.getState() != ShadowMediaPlayer.State.PREPARING);
		assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
		return player.getDataSource();
	}

	private static EditText field(AddWorkRecordActivity screen, int id) {
		return (EditText) screen.findViewById(id);
	}
}
