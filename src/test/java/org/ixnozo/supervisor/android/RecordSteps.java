package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import org.ixnozo.supervisor.android.activity.school.AddContentActivity;
import org.ixnozo.supervisor.android.activity.school.ChooseSomeTabActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.android.activity.school.SchoolDetailActivity;
import org.ixnozo.supervisor.android.widget.WheelView;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Steps of the log sheet, record, event, suggestion and report tests: the way to the list, what a user taps there. */
final class RecordSteps {
	private RecordSteps() {
	}

	/** Signed in, the school's page (Ui.school), then the tile (R.id.ll_recordLayout ...): its log sheet list. */
	static LogSheetListActivity logSheet(String user, String password, String school, int tile) {
		SchoolDetailActivity detail = Ui.school(user, password, school);
		detail.findViewById(tile).performClick();
		return Ui.start(LogSheetListActivity.class, Ui.next(detail));
	}

	/** Waits until the view shows the text; returns the view. */
	static View shown(View view, String text) {
		Ui.waitFor("\"" + text + "\" shown", () -> find(view, text) != null);
		return view;
	}

	/** The shown TextView under the view holding exactly this text, or null. */
	static TextView find(View view, String text) {
		return Ui.find(Ui.layout(view), text);
	}

	static void tap(View view, String text) {
		Ui.tap(Ui.layout(view), text);
	}

	/** The log sheet list's grid. */
	static GridView grid(LogSheetListActivity list) {
		return ((PullToRefreshGridView) list.findViewById(R.id.gv_logsheet_list)).getRefreshableView();
	}

	/** Waits until the grid holds this many cells (the add cell included); returns it. */
	static GridView waitForCards(GridView grid, int cells) {
		Ui.waitFor(cells + " cells", () -> grid.getAdapter().getCount() == cells);
		return grid;
	}

	/** The log sheet grid, once it holds this many cells, laid out. */
	static GridView cells(LogSheetListActivity list, int count) {
		return Ui.layout(waitForCards(grid(list), count));
	}

	/** Taps a cell of the log sheet grid (0 is the add cell); returns the intent the list sends. */
	static Intent tapCell(LogSheetListActivity list, int position) {
		Ui.layout(grid(list)).getChildAt(position).findViewById(R.id.fl_layout).performClick();
		return Ui.next(list);
	}

	/** Waits until the grid's cell shows (or no longer shows) the "not submitted" mark. */
	static void marked(GridView grid, int position, boolean draft) {
		Ui.waitFor("cell " + position + (draft ? " a draft" : " submitted"), () -> Ui.layout(grid).getChildAt(position)
				.findViewById(R.id.iv_notCommit).getVisibility() == (draft ? View.VISIBLE : View.GONE));
	}

	/** Waits for the toast and for the screen to close. */
	static void closesWith(Activity screen, String toast) {
		Ui.waitFor("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()) && screen.isFinishing());
	}

	/** The label row, the chooser the app starts, the labels tapped, its "保存", and its answer handed back. */
	static void chooseLabels(Activity screen, String... labels) {
		screen.findViewById(R.id.rl_labelLayout).performClick();
		Intent asked = Ui.next(screen);
		ChooseSomeTabActivity chooser = Ui.start(ChooseSomeTabActivity.class, asked);
		View list = shown(chooser.findViewById(R.id.lv_tab), labels[0]);
		for (String label : labels) {
			tap(list, label);
		}
		chooser.findViewById(R.id.ll_rightLayout).performClick();
		Ui.answer(screen, asked, chooser);
	}

	/** The time field, its wheels turned to this date (and time, where the picker has it), and "确定". */
	static void pickDate(Activity screen, int year, int month, int day, int hour, int minute) {
		screen.findViewById(R.id.et_time).performClick();
		View picker = popup().getContentView();
		int[] wheels = {R.id.wheel_year, R.id.wheel_month, R.id.wheel_day, R.id.wheel_hour, R.id.wheel_minute};
		int[] positions = {year - 2015, month - 1, day - 1, hour, minute};
		for (int i = 0; i < wheels.length; i++) {
			((WheelView) picker.findViewById(wheels[i])).setSelection(positions[i], false);
		}
		picker.findViewById(R.id.tv_save).performClick();
	}

	/** The title's "保存", then in its popup "保存" (a draft) or "提交". */
	static void save(Activity screen, boolean submit) {
		screen.findViewById(R.id.ll_rightLayout).performClick();
		TextView button = (TextView) popup().getContentView().findViewById(submit ? R.id.btn_second : R.id.btn_first);
		assertEquals(submit ? "提交" : "保存", button.getText().toString());
		button.performClick();
	}

	/** An edited record left by the title's back button, "取消" in the dialog that asks whether to save. */
	static void leaveUnsaved(Activity screen) {
		screen.findViewById(R.id.ll_leftLayout).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		Ui.idle();
	}

	static PopupWindow popup() {
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		if (popup == null || !popup.isShowing()) {
			throw new AssertionError("no popup showing");
		}
		return popup;
	}

	/**
	 * A content block as a user fills it: the block tapped, the AddContentActivity the app starts, a picture from
	 * the camera, a voice clip ("voice of" the text), the text in the editor page, "保存", and the block handed back.
	 */
	static void writeBlock(Activity screen, int block, String text, boolean picture, boolean voice) {
		screen.findViewById(block).performClick();
		Intent asked = Ui.next(screen);
		AddContentActivity content = Ui.start(AddContentActivity.class, asked);
		if (picture) {
			HostMedia.takePhoto(content, Color.BLUE);
		}
		if (voice) {
			HostMedia.record(content, "voice of " + text);
		}
		content.findViewById(R.id.ll_rightLayout).performClick();
		editorSave((WebView) content.findViewById(R.id.webview), text);
		Ui.answer(screen, asked, content);
	}

	/** The editor page's editor_save(): its text and HTML handed to the bridge. */
	static void editorSave(WebView webView, String text) {
		try {
			bridge(webView, new JSONObject().put("text", text).put("editor_html", "<p>" + text + "</p>").toString());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** A page calling control.returnResult(answer) of the bridge the screen registered. */
	static void bridge(WebView webView, String answer) throws Exception {
		Object bridge = shadowOf(webView).getJavascriptInterface("control");
		bridge.getClass().getMethod("returnResult", String.class).invoke(bridge, answer);
		Ui.idle();
	}
}
