/*
 * Exercises the report tile of a school's log sheet list. A report is written from a template,
 * saved as a draft, then submitted, reopened read-only and withdrawn to be edited again; a second
 * test has the server refuse the label and template lists. pageSaves plays the form page's script.
 * It takes the report_save JSON the app hands the WebView, adds the template and record ids
 * scraped from the page and one field value, and posts it to Mobile-Report-save.html. It then
 * passes the reply to the JavaScript bridge. Every save in the test is followed by pageSaves
 * before closesWith waits for the toast and the closing screen.
 */
package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.ixnozo.supervisor.android.activity.school.AddReportActivity;
import org.ixnozo.supervisor.android.activity.school.AddReportListActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.backend.Backend;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReportTest {
	@Before
	public void backend() {
		Backend.start();
		// Reset so the grid starts with only its add cell.
		Backend.reset();
	}

	/**
	 * A report: the templates from the stand-in, one opened, submitted without a label (refused), a label chosen,
	 * saved as a draft; the draft opened from the list and submitted; the submitted report opens read-only, and
	 * "撤回" makes it editable.
	 */
	@Test
	public void reportIsWrittenSubmittedAndWithdrawn() throws Exception {
		LogSheetListActivity list = RecordSteps.logSheet("zhangsan", "zhang123", "东城第一中学", R.id.ll_reportLayout);
		// One cell: just the add cell, since no report exists yet.
		RecordSteps.cells(list, 1);
		AddReportListActivity templates = Ui.start(AddReportListActivity.class, RecordSteps.tapCell(list, 0));
		// Waits for one template to appear, so the list is loaded before another row is tapped.
		RecordSteps.shown(templates.findViewById(R.id.lv_report), "东城区专项督导报告");
		RecordSteps.tap(templates.findViewById(R.id.lv_report), "学期督导报告");
		AddReportActivity form = Ui.start(AddReportActivity.class, Ui.next(templates));
		WebView page = (WebView) form.findViewById(R.id.mWebView);
		assertEquals("https://supervisor.example/Mobile-Report-form-id-1.html", shadowOf(page).getLastLoadedUrl());
		assertEquals("学期督导报告", Ui.text(form, R.id.tv_titleText));
		// Submitting before any label is chosen is refused with a toast, and the form stays open.
		RecordSteps.save(form, true);
		assertEquals("请选择标签", ShadowToast.getTextOfLatestToast());
		RecordSteps.chooseLabels(form, "学期报告");
		Ui.shot(form, "report-form");
		RecordSteps.save(form, false);
		// The draft save is finished by the page's script; without pageSaves no answer reaches the
		// bridge and the form never closes.
		pageSaves(form, "https://supervisor.example/Mobile-Report-form-id-1.html", "本学期开展督导八次。");
		RecordSteps.closesWith(form, "保存成功");
		assertTrue(templates.isFinishing());

		// Two cells: the add cell plus the new draft, whose cell shows its label and the
		// not-submitted mark.
		GridView grid = RecordSteps.cells(list, 2);
		assertNotNull(RecordSteps.find(grid.getChildAt(1), ". 学期报告"));
		RecordSteps.marked(grid, 1, true);
		Intent open = RecordSteps.tapCell(list, 1);
		AddReportActivity draft = Ui.start(AddReportActivity.class, open);
		RecordSteps.shown(draft.findViewById(R.id.tag_group), "学期报告");
		RecordSteps.save(draft, true);
		// The draft is reopened from the URL in the list's intent, and that page supplies the ids
		// to save under.
		pageSaves(draft, open.getStringExtra("reportUrl"), "本学期开展督导八次，均已记录。");
		RecordSteps.closesWith(draft, "提交成功");
		// Once submitted, the same cell loses its not-submitted mark.
		RecordSteps.marked(grid, 1, false);

		open = RecordSteps.tapCell(list, 1);
		AddReportActivity view = Ui.start(AddReportActivity.class, open);
		RecordSteps.shown(view.findViewById(R.id.tag_group), "学期报告");
		assertEquals("撤回", Ui.text(view, R.id.tv_rightText));
		view.findViewById(R.id.rl_labelLayout).performClick();
		// On a submitted report the label row starts nothing.
		assertNull(shadowOf(view).getNextStartedActivity());
		view.findViewById(R.id.ll_rightLayout).performClick();
		assertEquals("当前是可编辑状态", ShadowToast.getTextOfLatestToast());
		// Withdrawing reloads the same report URL with &isedit=1 appended.
		assertEquals(open.getStringExtra("reportUrl") + "&isedit=1",
				shadowOf((WebView) view.findViewById(R.id.mWebView)).getLastLoadedUrl());
		assertEquals("保存", Ui.text(view, R.id.tv_rightText));
		RecordSteps.chooseLabels(view, "专项督导");
		RecordSteps.save(view, true);
		// The ids for this save are read from the &isedit=1 page just loaded.
		pageSaves(view, open.getStringExtra("reportUrl") + "&isedit=1", "本学期开展督导九次。");
		RecordSteps.closesWith(view, "提交成功");
	}

	/**
	 * The report form page's report_save(json), as its script does it: the app's JSON with the page's template,
	 * report and field values, posted to Mobile-Report-save.html, and the answer handed to the bridge.
	 */
	private static void pageSaves(AddReportActivity screen, String pageUrl, String field) throws Exception {
		WebView webView = (WebView) screen.findViewById(R.id.mWebView);
		String call = shadowOf(webView).getLastLoadedUrl();
		// The app calls the page through a javascript: URL whose argument is JSON in single
		// quotes.
		assertTrue(call, call.startsWith("javascript:report_save('") && call.endsWith("')"));
		// Drops the prefix and the trailing two characters "')" to leave the bare JSON.
		JsonObject data = JsonParser.parseString(call.substring("javascript:report_save('".length(), call.length() - 2))
				.getAsJsonObject();
		String page = Ui.read(pageUrl);
		// Both ids are integers the page declares in its script; find fails the test if either is
		// missing.
		data.addProperty("templateId", Integer.parseInt(find(page, "var templateId = (\\d+);")));
		data.addProperty("recordId", Integer.parseInt(find(page, "var recordId = (\\d+);")));
		JsonArray fields = new JsonArray();
		fields.add(field);
		data.add("fields", fields);
		HttpURLConnection post = (HttpURLConnection) new URL("https://supervisor.example/Mobile-Report-save.html")
				.openConnection();
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = post.getOutputStream()) {
			// Sent form-encoded as key=, with the JSON URL-encoded and the body in UTF-8.
			out.write(("key=" + URLEncoder.encode(data.toString(), "UTF-8")).getBytes("UTF-8"));
		}
		// The server's reply body is passed as the answer, as the page's script would hand it to
		// the bridge.
		RecordSteps.bridge(webView, Ui.read(post.getInputStream()));
	}

	private static String find(String text, String regex) {
		Matcher matcher = Pattern.compile(regex).matcher(text);
		assertTrue(regex, matcher.find());
		// Returns the first group of the first match only.
		return matcher.group(1);
	}

	/** The server refuses the label list and the template list for a reason other than the session: each says so. */
	@Test
	public void refusedListsSaySo() {
		// Only the next getLabel call gets code 0, and its msg is expected as the toast.
		Backend.answerOnce("getLabel", "{\"code\":0,\"msg\":\"标签获取失败\"}");
		LogSheetListActivity list = RecordSteps.logSheet("zhangsan", "zhang123", "东城第一中学", R.id.ll_reportLayout);
		Ui.waitFor("the label list refused", () -> "标签获取失败".equals(ShadowToast.getTextOfLatestToast()));
		// After the label refusal, the grid still shows its add cell.
		RecordSteps.cells(list, 1);
		// Set before the template screen starts, so its reportList request is the one refused.
		Backend.answerOnce("reportList", "{\"code\":0,\"msg\":\"模板获取失败\"}");
		Ui.start(AddReportListActivity.class, RecordSteps.tapCell(list, 0));
		Ui.waitFor("the template list refused", () -> "模板获取失败".equals(ShadowToast.getTextOfLatestToast()));
	}
}
