package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;

import java.time.Duration;

import org.ixnozo.supervisor.android.activity.school.AddReportListActivity;
import org.ixnozo.supervisor.android.activity.school.AddWorkRecordActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.android.activity.school.RecordDetailNewActivity;
import org.ixnozo.supervisor.android.model.Record;
import org.ixnozo.supervisor.android.view.TitleView;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** A school's log sheet lists (paging, label filter, add, open, delete) and a record's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LogSheetTest {

	@Before
	public void setUp() {
		Backend.start();
		Backend.reset();
	}

	/** A work record of zhangsan's at school 101, sent from his other phone: submitted (send 1) or a draft. */
	static void record(String token, String labels, int send) {
		Ui.post("addRecord", "{\"token\":\"" + token + "\",\"schoolId\":101,\"workType\":1,\"tabIdList\":[" + labels
				+ "],\"content\":\"巡视校园\",\"send\":" + send + "}");
	}

	/** Signs in, opens school 101 from the schools tab and one of its four tiles. */
	static LogSheetListActivity open(String user, String password, int tile) {
		return RecordSteps.logSheet(user, password, "东城第一中学", tile);
	}

	/** The card at an adapter position, scrolled into view as a finger would. */
	static View card(GridView grid, int position) {
		while (position > grid.getLastVisiblePosition() && grid.canScrollList(1)) {
			grid.scrollListBy(50);
		}
		while (position < grid.getFirstVisiblePosition()) {
			grid.scrollListBy(-50);
		}
		return grid.getChildAt(position - grid.getFirstVisiblePosition());
	}

	@Test
	public void supervisorPagesFiltersAndOpensRecords() {
		String token = Ui.token("zhangsan", "zhang123");
		for (int i = 0; i < 24; i++) {
			record(token, i < 3 ? "\"2\"" : "", 1);
		}
		LogSheetListActivity list = open("zhangsan", "zhang123", R.id.ll_recordLayout);
		GridView grid = RecordSteps.waitForCards(RecordSteps.grid(list), 21);
		assertEquals("工作记录", ((TitleView) list.findViewById(R.id.title_view)).getTitleText().getText().toString());
		Ui.shot(list, "logsheet-records");

		// pulled up at the end, the next page follows, and then all is loaded
		while (grid.canScrollList(1)) {
			grid.scrollListBy(100);
		}
		Ui.drag(list.findViewById(R.id.gv_logsheet_list), -400);
		RecordSteps.waitForCards(grid, 26);
		assertEquals("已加载全部数据", ShadowToast.getTextOfLatestToast());

		// the label filter in the sliding menu starts again from page 1 with the records of that label
		list.findViewById(R.id.ll_rightLayout).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		final View menu = list.findViewById(R.id.menu_frame);
		Ui.waitFor("the labels", () -> Ui.find(menu, "校园安全") != null);
		Ui.tap(menu, "校园安全");
		Ui.tap(menu, "确定");
		RecordSteps.waitForCards(grid, 4);
		assertTrue(Ui.shown(card(grid, 1)).contains(". 校园安全"));

		// the first cell adds a record, a card opens its page
		card(grid, 0).performClick();
		Intent add = shadowOf(list).getNextStartedActivity();
		assertEquals(AddWorkRecordActivity.class.getName(), add.getComponent().getClassName());
		assertEquals(1, add.getIntExtra("classType", 0));
		assertEquals(101, add.getIntExtra("schoolId", 0));
		card(grid, 3).performClick();
		Intent page = shadowOf(list).getNextStartedActivity();
		assertEquals(RecordDetailNewActivity.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").endsWith("Mobile-Record-detail-id-" + page.getIntExtra("recordId", 0) + ".html"));
		assertEquals(page.getIntExtra("recordId", 0), ((Record) grid.getItemAtPosition(3)).getId());
		assertNull(grid.getItemAtPosition(0));
	}

	/** A draft deleted after paging: the list reloads once, from page 1. */
	@Test
	public void longPressDeletesOnlyOwnDrafts() {
		String token = Ui.token("zhangsan", "zhang123");
		for (int i = 0; i < 22; i++) {
			record(token, "", 1);
		}
		record(token, "", 0);
		LogSheetListActivity list = open("zhangsan", "zhang123", R.id.ll_recordLayout);
		GridView grid = RecordSteps.waitForCards(RecordSteps.grid(list), 21);
		while (grid.canScrollList(1)) {
			grid.scrollListBy(100);
		}
		Ui.drag(list.findViewById(R.id.gv_logsheet_list), -400);
		RecordSteps.waitForCards(grid, 25);
		int loads = ShadowLog.getLogsForTag("LogSheetListActivity").size();
		card(grid, 1).performLongClick();
		AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("确定要删除该督导记录？  删除后不可恢复！", shadowOf(warning).getMessage().toString());
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		RecordSteps.waitForCards(grid, 21);
		Ui.idle();
		assertEquals("删除成功\n", ShadowToast.getTextOfLatestToast());
		assertEquals(loads + 1, ShadowLog.getLogsForTag("LogSheetListActivity").size());
		assertTrue(ShadowLog.getLogsForTag("LogSheetListActivity").get(loads).msg.contains("\"currentPage\":1"));
		card(grid, 1).performLongClick();
		assertEquals("已经提到区督导室的记录不能删除！", ShadowToast.getTextOfLatestToast());

		// the admin has no add cell: his first card is a submitted record
		ShadowToast.reset();
		LogSheetListActivity admin = open("lisi", "li123456", R.id.ll_recordLayout);
		card(RecordSteps.waitForCards(RecordSteps.grid(admin), 20), 0).performLongClick();
		assertEquals("已经提到区督导室的记录不能删除！", ShadowToast.getTextOfLatestToast());

		// a supervisor's first cell in the reports adds a report
		LogSheetListActivity reports = open("zhangsan", "zhang123", R.id.ll_reportLayout);
		card(RecordSteps.waitForCards(RecordSteps.grid(reports), 1), 0).performClick();
		assertEquals(AddReportListActivity.class.getName(),
				shadowOf(reports).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ownRecordOfTheLastDayCanBeWithdrawn() {
		record(Ui.token("zhangsan", "zhang123"), "", 1);
		LogSheetListActivity list = open("zhangsan", "zhang123", R.id.ll_recordLayout);
		GridView grid = RecordSteps.waitForCards(RecordSteps.grid(list), 3);

		// the seed record of 2016 is his, but too old to withdraw
		card(grid, 2).performClick();
		RecordDetailNewActivity old = Ui.start(RecordDetailNewActivity.class, shadowOf(list).getNextStartedActivity());
		assertEquals("https://supervisor.example/Mobile-Record-detail-id-1.html",
				shadowOf((WebView) old.findViewById(R.id.mWebView)).getLastLoadedUrl());
		assertFalse(Ui.shown(old.findViewById(R.id.title_view)).contains("撤回"));
		// opened with no extras at all: the report title, nothing to withdraw
		RecordDetailNewActivity bare = Robolectric.buildActivity(RecordDetailNewActivity.class).setup().get();
		assertFalse(Ui.shown(bare.findViewById(R.id.title_view)).contains("撤回"));

		card(grid, 1).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		RecordDetailNewActivity page = Ui.start(RecordDetailNewActivity.class, intent);
		assertEquals("https://supervisor.example/Mobile-Record-detail-id-" + intent.getIntExtra("recordId", 0) + ".html",
				shadowOf((WebView) page.findViewById(R.id.mWebView)).getLastLoadedUrl());
		Ui.shot(page, "logsheet-record-page");
		Ui.tap(page.findViewById(R.id.title_view), "撤回");
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("该工作记录只允许在24小时内撤回，请确认是否要撤回？", shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.idle();
		Intent edit = shadowOf(page).getNextStartedActivity();
		assertEquals(AddWorkRecordActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(2, edit.getIntExtra("classType", 0));
		assertEquals(101, edit.getIntExtra("schoolId", 0));
		assertEquals(intent.getIntExtra("recordId", -1), edit.getIntExtra("recordId", 0));
		assertTrue(page.isFinishing());
	}
}
