package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.school.AddContentActivity;
import org.ixnozo.supervisor.android.activity.school.ChooseSomeTabActivity;
import org.ixnozo.supervisor.android.activity.school.LogSheetListActivity;
import org.ixnozo.supervisor.android.activity.school.SchoolDetailActivity;
import org.ixnozo.supervisor.android.utils.FileUtils;
import org.ixnozo.supervisor.android.widget.WheelView;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Steps of the record, event, suggestion and report tests: the way to the list, and what a user taps there. */
final class RecordSteps {
	private RecordSteps() {
	}

	/** Signed in, the school's row on the schools tab, then the tile (R.id.ll_recordLayout ...): its log sheet list. */
	static LogSheetListActivity logSheet(String user, String password, String school, int tile) {
		MainActivity main = Ui.signIn(user, password);
		tap(shown(main.findViewById(R.id.lv_school), school), school);
		SchoolDetailActivity detail = Ui.start(SchoolDetailActivity.class, next(main));
		detail.findViewById(tile).performClick();
		return Ui.start(LogSheetListActivity.class, next(detail));
	}

	/** The intent the activity started next (waits for it). */
	static Intent next(Activity activity) {
		Intent[] intent = new Intent[1];
		Ui.waitFor("a started activity", () -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return intent[0];
	}

	/** Lays the window out as a frame would, so that lists and grids have their rows. */
	static <T extends View> T layout(T view) {
		View root = view.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		return view;
	}

	/** Waits until the view shows the text; returns the view. */
	static View shown(View view, String text) {
		Ui.waitFor("\"" + text + "\" shown", () -> find(view, text) != null);
		return view;
	}

	/** The shown TextView under the view holding exactly this text, or null. */
	static TextView find(View view, String text) {
		return Ui.find(layout(view), text);
	}

	static void tap(View view, String text) {
		Ui.tap(layout(view), text);
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** The log sheet grid, once it holds this many cells (the add cell included). */
	static GridView cells(LogSheetListActivity list, int count) {
		GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.gv_logsheet_list)).getRefreshableView();
		Ui.waitFor(count + " cells", () -> grid.getAdapter().getCount() == count);
		layout(grid);
		return grid;
	}

	/** Taps a cell of the log sheet grid (0 is the add cell); returns the intent the list sends. */
	static Intent tapCell(LogSheetListActivity list, int position) {
		GridView grid = ((PullToRefreshGridView) list.findViewById(R.id.gv_logsheet_list)).getRefreshableView();
		layout(grid).getChildAt(position).findViewById(R.id.fl_layout).performClick();
		return next(list);
	}

	/** Waits until the grid's cell shows (or no longer shows) the "not submitted" mark. */
	static void marked(GridView grid, int position, boolean draft) {
		Ui.waitFor("cell " + position + (draft ? " a draft" : " submitted"), () -> layout(grid).getChildAt(position)
				.findViewById(R.id.iv_notCommit).getVisibility() == (draft ? View.VISIBLE : View.GONE));
	}

	/** Waits for the toast and for the screen to close. */
	static void closesWith(Activity screen, String toast) {
		Ui.waitFor("toast " + toast, () -> toast.equals(ShadowToast.getTextOfLatestToast()) && screen.isFinishing());
	}

	/** The label row, the chooser the app starts, the labels tapped, its "保存", and its answer handed back. */
	static void chooseLabels(Activity screen, String... labels) {
		screen.findViewById(R.id.rl_labelLayout).performClick();
		Intent asked = next(screen);
		ChooseSomeTabActivity chooser = Ui.start(ChooseSomeTabActivity.class, asked);
		View list = shown(chooser.findViewById(R.id.lv_tab), labels[0]);
		for (String label : labels) {
			tap(list, label);
		}
		chooser.findViewById(R.id.ll_rightLayout).performClick();
		answer(screen, asked, chooser);
	}

	/** Hands what a closed screen set as its result to the screen that asked for it. */
	static void answer(Activity screen, Intent asked, Activity answered) {
		if (!answered.isFinishing()) {
			throw new AssertionError(answered.getClass().getSimpleName() + " did not close");
		}
		shadowOf(screen).receiveResult(asked, shadowOf(answered).getResultCode(), shadowOf(answered).getResultIntent());
		Ui.idle();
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
		Intent asked = next(screen);
		AddContentActivity content = Ui.start(AddContentActivity.class, asked);
		if (picture) {
			takePicture(content);
		}
		if (voice) {
			recordVoice(content, "voice of " + text);
		}
		content.findViewById(R.id.ll_rightLayout).performClick();
		editorSave((WebView) content.findViewById(R.id.webview), text);
		answer(screen, asked, content);
	}

	/** The photo button, "拍照", and the camera's part: a picture written where EXTRA_OUTPUT points. */
	static void takePicture(Activity screen) {
		screen.findViewById(R.id.btn_photo).performClick();
		screen.findViewById(R.id.btn_take_pic).performClick();
		Intent camera = next(screen);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), Color.BLUE);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Ui.idle();
	}

	/** A small picture of one colour, as a camera or an album holds it. */
	static File picture(File file, int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return file;
	}

	/**
	 * The voice button, and the record button held a little over a second, then let go. The microphone's part: the
	 * recorder's new file, filled with these words.
	 */
	static void recordVoice(Activity screen, String words) {
		screen.findViewById(R.id.btn_voice).performClick();
		View press = screen.findViewById(R.id.btn_press_record);
		File dir = new File(FileUtils.createRecordResourceFile("record"));
		List<File> before = Arrays.asList(dir.listFiles());
		press.performLongClick();
		long start = System.currentTimeMillis();
		for (File file : dir.listFiles()) {
			if (!before.contains(file)) {
				try (FileOutputStream out = new FileOutputStream(file)) {
					out.write(words.getBytes("UTF-8"));
				} catch (Exception e) {
					throw new AssertionError(e);
				}
			}
		}
		Ui.waitFor("a clip over a second long", () -> System.currentTimeMillis() - start > 1100);
		press.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		Ui.idle();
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

	/** What the stand-in answers at this URL. */
	static String read(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	static String read(InputStream stream) throws Exception {
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		}
	}
}
