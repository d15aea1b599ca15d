package org.ixnozo.supervisor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;

import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.activity.MainActivity;
import org.ixnozo.supervisor.android.activity.school.SchoolDetailActivity;
import org.robolectric.Robolectric;

/**
 * Test helpers: run the paused main looper until a condition holds, the screen steps several tests share, the
 * stand-in's answers, and screenshots into target/screens.
 */
public final class Ui {
	private Ui() {
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper (Volley and AsyncTask work on real threads) until the condition holds, or fails. */
	public static void waitFor(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (true) {
				idle();
				if (Boolean.TRUE.equals(condition.call())) {
					return;
				}
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting for " + what);
				}
				Thread.sleep(20);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Signs in through LoginActivity as a user would and starts the MainActivity it opens. */
	public static MainActivity signIn(String userName, String password) {
		return start(MainActivity.class, next(login(userName, password)));
	}

	/** LoginActivity started, the user name and the password typed, and its login button tapped. */
	public static LoginActivity login(String userName, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.et_userName, userName);
		type(login, R.id.et_password, password);
		login.findViewById(R.id.btn_Login).performClick();
		return login;
	}

	/** The intent of the activity the given one started next, once it has. */
	public static Intent next(Activity activity) {
		Intent[] next = new Intent[1];
		waitFor("a started activity", () -> (next[0] = shadowOf(activity).getNextStartedActivity()) != null);
		return next[0];
	}

	/**
	 * Builds, creates, starts and resumes the activity an intent asks for, as the host would: the activity gets a
	 * copy of the intent made through a parcel, its extras copied.
	 */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getName() + ", got " + intent.getComponent().getClassName());
		}
		T activity = Robolectric.buildActivity(type, parceled(intent)).setup().get();
		idle();
		return activity;
	}

	/** Hands what a closed screen set as its result (through a parcel, as the host does) to the screen that asked. */
	public static void answer(Activity screen, Intent asked, Activity answered) {
		if (!answered.isFinishing()) {
			throw new AssertionError(answered.getClass().getSimpleName() + " did not close");
		}
		shadowOf(screen).receiveResult(asked, shadowOf(answered).getResultCode(),
				parceled(shadowOf(answered).getResultIntent()));
		idle();
	}

	/** The intent as the host hands it from one activity to another: through a parcel, its extras copied. */
	private static Intent parceled(Intent intent) {
		if (intent == null) {
			return null;
		}
		Parcel parcel = Parcel.obtain();
		try {
			intent.writeToParcel(parcel, 0);
			parcel.setDataPosition(0);
			return Intent.CREATOR.createFromParcel(parcel);
		} finally {
			parcel.recycle();
		}
	}

	/** Signed in, the school tapped on the schools tab (an admin opens its district 东城区 first): its page. */
	public static SchoolDetailActivity school(String user, String password, String school) {
		MainActivity main = signIn(user, password);
		final View tab = main.findViewById(R.id.fragment_container);
		waitFor("the schools", () -> shown(tab).contains("东城区") || shown(tab).contains(school));
		if (find(tab, school) == null) {
			tap(tab, "东城区");
		}
		tap(tab, school);
		return start(SchoolDetailActivity.class, next(main));
	}

	/** Lays the view's window out at the size of the screenshots, as a frame would (the looper runs none itself). */
	public static <T extends View> T layout(T view) {
		View root = view.getRootView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		root.getViewTreeObserver().dispatchOnPreDraw();
		return view;
	}

	/** Lays the activity's window out, as layout(view); returns its decor view. */
	public static View layout(Activity activity) {
		return layout(activity.getWindow().getDecorView());
	}

	/** A PNG of the window, laid out as layout(activity) does it. */
	public static File shot(Activity activity, String name) {
		return shot(layout(activity), Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888), name);
	}

	/** A PNG of a dialog's window (its own size, at most the screen's), as shot(activity, name) takes a screen. */
	public static File shot(android.app.Dialog dialog, String name) {
		View root = dialog.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		root.getViewTreeObserver().dispatchOnPreDraw();
		Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.GRAY);
		return shot(root, bitmap, name);
	}

	private static File shot(View root, Bitmap bitmap, String name) {
		root.draw(new Canvas(bitmap));
		return png(bitmap, new File("target/screens/" + name + ".png"));
	}

	/** Writes the bitmap as a PNG file (its folder made); returns the file. */
	public static File png(Bitmap bitmap, File file) {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return file;
	}

	/** The texts of the shown TextViews in a view and its children, in drawing order, joined by "|". */
	public static String shown(View view) {
		if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0) {
			return "";
		}
		if (view instanceof android.widget.TextView) {
			return ((android.widget.TextView) view).getText() + "|";
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				texts.append(shown(group.getChildAt(i)));
			}
		}
		return texts.toString();
	}

	/** A finger's vertical drag over a view by dy pixels (positive: down), from its middle, as a user pulls a list. */
	public static void drag(View view, float dy) {
		long t = android.os.SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f - dy / 2;
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 10; i++) {
			view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE,
					x, y + dy * i / 10, 0));
		}
		view.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 110, android.view.MotionEvent.ACTION_UP, x, y + dy, 0));
		idle();
	}

	/**
	 * A call to the backend stand-in as another device of the same service would send it: a POST of the form field
	 * "key" holding the JSON to Api-Index-(call).html. Returns the answer.
	 */
	public static com.google.gson.JsonObject post(String call, String json) {
		try {
			java.net.HttpURLConnection connection = (java.net.HttpURLConnection) new java.net.URL(
					"https://api.service.example/Api-Index-" + call + ".html").openConnection();
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			try (java.io.OutputStream out = connection.getOutputStream()) {
				out.write(("key=" + java.net.URLEncoder.encode(json, "UTF-8")).getBytes("UTF-8"));
			}
			try (java.io.InputStream in = connection.getInputStream()) {
				return com.google.gson.JsonParser.parseReader(new java.io.InputStreamReader(in, "UTF-8")).getAsJsonObject();
			}
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The token of a user signed in on another device. */
	public static String token(String userName, String password) {
		return post("login", "{\"userName\":\"" + userName + "\",\"password\":\"" + password + "\"}")
				.get("token").getAsString();
	}

	/** The page the screen's WebView (R.id.mWebView) was last asked for, as the stand-in serves it. */
	public static String page(Activity screen) {
		return read(shadowOf((WebView) screen.findViewById(R.id.mWebView)).getLastLoadedUrl());
	}

	/** What the stand-in answers at this URL, as text. */
	public static String read(String url) {
		return new String(fetch(url), StandardCharsets.UTF_8);
	}

	/** All of an answer's stream, as text; the stream closed. */
	public static String read(InputStream stream) {
		return new String(bytes(stream), StandardCharsets.UTF_8);
	}

	/** What the stand-in answers at this URL (a stored file, as a page links it), as bytes. */
	public static byte[] fetch(String url) {
		try {
			return bytes(new URL(url).openStream());
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	private static byte[] bytes(InputStream stream) {
		try (InputStream in = stream) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} catch (IOException e) {
			throw new AssertionError(e);
		}
	}

	/** The text of a TextView of the screen, or null where it is not shown (its own visibility). */
	public static String text(Activity screen, int id) {
		TextView view = (TextView) screen.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Types a text into a field, the cursor after it. */
	public static void type(Activity screen, int id, String text) {
		android.widget.EditText field = (android.widget.EditText) screen.findViewById(id);
		field.setText(text);
		field.setSelection(text.length());
	}

	/** The open face panel's first page of faces, laid out. */
	public static GridView faces(Activity screen) {
		layout(screen);
		return (GridView) ((ViewPager) screen.findViewById(R.id.view_pager)).getChildAt(0);
	}

	/** A list row as the list's adapter makes it for a position (0 is the pull-to-refresh header). */
	public static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The text of a row's TextView, or null where the row has none shown. */
	public static String rowText(ListView list, int position, int id) {
		TextView view = (TextView) row(list, position).findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/** Taps a list row; returns the intent of the activity it starts, if any. */
	public static Intent tap(Activity activity, ListView list, int position) {
		list.performItemClick(row(list, position), position, position);
		idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Taps the list's "查看更多" footer; returns the footer's content. */
	public static View loadMore(ListView list) {
		View more = row(list, list.getAdapter().getCount() - 1).findViewById(R.id.ll_footerContent);
		more.performClick();
		return more;
	}

	/** The shown TextView in a view's tree whose text is the given one, or null. */
	public static android.widget.TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE || view.getHeight() == 0) {
			return null;
		}
		if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
			return (android.widget.TextView) view;
		}
		if (view instanceof android.view.ViewGroup) {
			android.view.ViewGroup group = (android.view.ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				android.widget.TextView found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/**
	 * A tap on the shown text, as a finger's: on the first clickable view holding it (a clickable list row takes it
	 * itself), or else on the list row holding it.
	 */
	public static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" shown in " + shown(root));
		}
		while (!view.isClickable() && view.getParent() instanceof View
				&& !(view.getParent() instanceof android.widget.AdapterView)) {
			view = (View) view.getParent();
		}
		if (!view.isClickable() && view.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		idle();
	}
}
