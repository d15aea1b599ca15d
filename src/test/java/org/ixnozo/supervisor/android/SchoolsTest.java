/*
 * Drives the schools tab and the school page through Robolectric against the backend, for a
 * supervisor account and an admin account. Each test signs in through Ui and polls the shown texts
 * of a list until they load. It then taps rows or buttons and checks the Intent the activity asked
 * to start, that is its target class and extras, instead of opening every screen. recordByWangwu
 * changes the backend's counts from outside the app, so a test can tell a reloaded list from a
 * cached one. The counts in FIRST rely on the reset done before each test.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.android.activity.school.SchoolDetailActivity;
import org.ixnozo.supervisor.android.activity.sign.SignListActivity;
import org.ixnozo.supervisor.android.utils.ConstantUtils;
import org.ixnozo.supervisor.android.view.TitleView;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** The schools tab of a supervisor and of an admin, and a school's page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SchoolsTest {

	/**
	 * Expected texts of the first school's row, in the order the asserts compare them, each
	 * followed by a pipe. The %d is the work-record count and the other three counts stay 0 in
	 * these tests, so String.format(FIRST, 2) is the row after one extra record.
	 */
	private static final String FIRST = "东城第一中学|工作记录 |%d|建议 |0|事件 |0|报告 |0|";

	@Before
	public void setUp() {
		Backend.start();
		// Reset after start so records added by an earlier test do not carry over; without it the
		// first count would not begin at 1.
		Backend.reset();
	}

	/** wangwu, duty supervisor B of school 101, submits a work record there from his own phone. */
	static void recordByWangwu() {
		// Gets a separate token for wangwu and posts the record for school 101 straight to the
		// backend, past the app under test; each call raises the %d in FIRST by one.
		Ui.post("addRecord", "{\"token\":\"" + Ui.token("wangwu", "wang1234")
				+ "\",\"schoolId\":101,\"workType\":1,\"content\":\"巡视\",\"send\":1}");
	}

	@Test
	public void supervisorSeesHisSchoolsReloadsAndStartsFromTheCache() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		final ListView schools = (ListView) main.findViewById(R.id.lv_school);
		// The schools load asynchronously, so the list is polled until the second school's name
		// appears before anything is asserted.
		Ui.waitFor("the schools", () -> Ui.shown(schools).contains("育才小学"));
		// endsWith checks the order as well: school 101 with one record, then the other school
		// with none, as the last rows.
		assertTrue(Ui.shown(schools).endsWith(String.format(FIRST, 1) + "育才小学|工作记录 |0|建议 |0|事件 |0|报告 |0|"));
		// The search bar is hidden for a supervisor; the admin test shows it in use.
		assertEquals(View.GONE, main.findViewById(R.id.rl_searchLayout).getVisibility());
		Ui.shot(main, "schools-supervisor");

		recordByWangwu();
		// The pull-down drag asks the list to reload, which must pick up the count raised just
		// above.
		Ui.drag(schools, 300);
		Ui.waitFor("the reloaded counts", () -> Ui.shown(schools).contains(String.format(FIRST, 2)));

		// the next start shows the list it loaded last, from the cache, while the stand-in already counts 3
		recordByWangwu();
		MainActivity again = Ui.signIn("zhangsan", "zhang123");
		assertTrue(Ui.shown(again.findViewById(R.id.lv_school)).contains(String.format(FIRST, 2)));

		// a tap on a school opens its page
		Ui.tap(again.findViewById(R.id.lv_school), "育才小学");
		Intent detail = shadowOf(again).getNextStartedActivity();
		assertEquals(SchoolDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The id travels as a String extra, here 102 for the second school.
		assertEquals("102", detail.getStringExtra("id"));
		// With a default of true this fails when the extra is missing, not only when it is true.
		assertFalse(detail.getBooleanExtra("is_admin", true));
	}

	@Test
	public void adminOpensDistrictsAndSearchesSchools() {
		MainActivity main = Ui.signIn("lisi", "li123456");
		final ExpandableListView districts = (ExpandableListView) main.findViewById(R.id.Elv_districts);
		Ui.waitFor("the districts", () -> Ui.shown(districts).contains("西城区"));
		assertTrue(Ui.shown(districts).contains("东城区|共2所学校|西城区|共1所学校|"));
		// The static flag is set by the admin sign-in; the supervisor test expects is_admin false
		// instead.
		assertTrue(ConstantUtils.isAdmin);

		// Tapping the group header expands it, so its schools appear under it with their A and B
		// supervisors and phones.
		Ui.tap(districts, "东城区");
		// The first argument prints the shown text when the long contains check fails.
		assertTrue(Ui.shown(districts), Ui.shown(districts).contains(
				"东城区|共2所学校|东城第一中学|东城区|A角：|张三|13800000001|B角：|王五|13800000003|工作记录 |1|"));
		Ui.shot(main, "schools-admin");
		Ui.tap(districts, "东城第一中学");
		Intent detail = shadowOf(main).getNextStartedActivity();
		assertEquals("101", detail.getStringExtra("id"));
		// Default false here, so only a real true extra passes.
		assertTrue(detail.getBooleanExtra("is_admin", false));
		final SchoolDetailActivity page = Ui.start(SchoolDetailActivity.class, detail);
		// The admin's page lists the school's supervisors, which the supervisor's page in the next
		// test must not show.
		Ui.waitFor("the school", () -> Ui.shown(page.findViewById(R.id.ll_supervisor)).contains("张三"));
		assertTrue(Ui.shown(page.findViewById(R.id.ll_supervisor)).contains("王五"));

		// search: part of a name lists the matches, a name that matches nothing none, cancel restores the districts
		final ListView found = (ListView) main.findViewById(R.id.lv_school);
		EditText search = (EditText) main.findViewById(R.id.et_searchSchoolText);
		search.performClick();
		search.setText("中学");
		// Lets the search run and the list and tree switch visibility before they are checked.
		Ui.idle();
		assertEquals(View.VISIBLE, found.getVisibility());
		assertEquals(View.GONE, districts.getVisibility());
		String shown = Ui.shown(found);
		// Part of a name matches every school containing it: both 中学 schools, not the 小学 one.
		assertTrue(shown, shown.contains("东城第一中学|") && shown.contains("西城实验中学|") && !shown.contains("育才小学"));
		Ui.tap(found, "西城实验中学");
		assertEquals("201", shadowOf(main).getNextStartedActivity().getStringExtra("id"));

		search.setText("第九中学");
		Ui.idle();
		// Only header and footer rows are left, so no school matched.
		assertEquals(found.getHeaderViewsCount() + found.getFooterViewsCount(), found.getCount());
		main.findViewById(R.id.ib_searchSchoolCancel).performClick();
		Ui.idle();
		// Cancel empties the field and gives the screen back to the district tree, still expanded
		// from the earlier tap.
		assertEquals("", search.getText().toString());
		assertEquals(View.GONE, found.getVisibility());
		assertEquals(View.VISIBLE, districts.getVisibility());
		assertTrue(Ui.shown(districts).contains("东城区|共2所学校|东城第一中学|"));
	}

	@Test
	public void schoolPageShowsTheSchoolDialsAndOpensItsLists() {
		MainActivity main = Ui.signIn("zhangsan", "zhang123");
		final ListView schools = (ListView) main.findViewById(R.id.lv_school);
		Ui.waitFor("the schools", () -> Ui.shown(schools).contains("东城第一中学"));
		Ui.tap(schools, "东城第一中学");
		SchoolDetailActivity detail = Ui.start(SchoolDetailActivity.class, shadowOf(main).getNextStartedActivity());
		Ui.waitFor("the school", () -> Ui.shown(detail.findViewById(R.id.tv_schoolName)).contains("东城第一中学"));
		String shown = Ui.shown(detail.getWindow().getDecorView());
		// The page shows the school's own details, including the phone number dialled below.
		assertTrue(shown, shown.contains("高中") && shown.contains("13900000101") && shown.contains("市级示范高中"));
		assertFalse(shown, shown.contains("张三"));
		Ui.shot(detail, "schools-detail");

		// Tapping the number asks for ACTION_DIAL with a tel: URI, which opens the dialler without
		// placing the call.
		detail.findViewById(R.id.tv_tel).performClick();
		Intent dial = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000101", dial.getDataString());
		detail.findViewById(R.id.tv_secretaryPhone).performClick();
		assertEquals("tel:010-60000102", shadowOf(detail).getNextStartedActivity().getDataString());

		// The two arrays pair up by index: each tile must open LogSheetListActivity with the type
		// constant at the same position, and school 101 as an int.
		int[] tiles = {R.id.ll_recordLayout, R.id.ll_suggestLayout, R.id.ll_eventLayout, R.id.ll_reportLayout};
		int[] types = {ConstantUtils.RECORD, ConstantUtils.SUGGESTION, ConstantUtils.EVENT, ConstantUtils.REPORT};
		for (int i = 0; i < tiles.length; i++) {
			detail.findViewById(tiles[i]).performClick();
			Intent list = shadowOf(detail).getNextStartedActivity();
			assertEquals(LogSheetListActivity.class.getName(), list.getComponent().getClassName());
			assertEquals(types[i], list.getIntExtra("type", 0));
			assertEquals(101, list.getIntExtra("schoolId", 0));
		}

		TitleView title = (TitleView) detail.findViewById(R.id.title_view);
		assertEquals("签到", title.getRightTextBtn().getText().toString());
		// The right part of the title bar opens the sign list; unlike the log lists it passes
		// schoolId as a String.
		detail.findViewById(R.id.ll_rightLayout).performClick();
		Intent signs = shadowOf(detail).getNextStartedActivity();
		assertEquals(SignListActivity.class.getName(), signs.getComponent().getClassName());
		assertEquals("101", signs.getStringExtra("schoolId"));
	}

	/** The server answers the school's page with a bare null: the page stays open, empty. */
	@Test
	public void schoolPageAnsweredNull() {
		// The backend is told to answer schoolInfo with the JSON literal null once, before the
		// page is opened.
		Backend.answerOnce("schoolInfo", "null");
		SchoolDetailActivity detail = Ui.school("zhangsan", "zhang123", "东城第一中学");
		// The progress dialog closing marks the request as answered; only then are the empty
		// fields checked.
		Ui.waitFor("the answer", () -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", Ui.text(detail, R.id.tv_schoolName));
		// The page must survive the null answer rather than finish.
		assertFalse(detail.isFinishing());
	}
}
