package org.ixnozo.supervisor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

import org.ixnozo.supervisor.android.activity.LoginActivity;
import org.ixnozo.supervisor.android.activity.MainActivity;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Test helpers: run the paused main looper until a condition holds, and screenshots into target/screens. */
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
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((android.widget.EditText) login.findViewById(R.id.et_userName)).setText(userName);
		((android.widget.EditText) login.findViewById(R.id.et_password)).setText(password);
		login.findViewById(R.id.btn_Login).performClick();
		final ShadowActivity shadow = shadowOf(login);
		final Intent[] next = new Intent[1];
		waitFor("the main screen", new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadow.getNextStartedActivity();
				return next[0] != null;
			}
		});
		return start(MainActivity.class, next[0]);
	}

	/** Builds, creates, starts and resumes the activity an intent asks for, as the host would. */
	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		if (!type.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + type.getName() + ", got " + intent.getComponent().getClassName());
		}
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return activity;
	}

	public static File shot(Activity activity, String name) {
		View root = activity.getWindow().getDecorView();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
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
					"http://api.service.example/Api-Index-" + call + ".html").openConnection();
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

	/** A tap on the shown text: on the first clickable view holding it, or on the list row holding it. */
	public static void tap(View root, String text) {
		View view = find(root, text);
		if (view == null) {
			throw new AssertionError("no \"" + text + "\" shown in " + shown(root));
		}
		while (!view.isClickable() && view.getParent() instanceof View
				&& !(view.getParent() instanceof android.widget.AdapterView)) {
			view = (View) view.getParent();
		}
		if (view.getParent() instanceof android.widget.AdapterView) {
			android.widget.AdapterView<?> list = (android.widget.AdapterView<?>) view.getParent();
			int position = list.getPositionForView(view);
			list.performItemClick(view, position, list.getItemIdAtPosition(position));
		} else {
			view.performClick();
		}
		idle();
	}

	/** A PNG of a dialog's window (its own size, at most the screen's), as shot(activity, name) takes a screen. */
	public static File shot(android.app.Dialog dialog, String name) {
		View root = dialog.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
		Bitmap bitmap = Bitmap.createBitmap(root.getMeasuredWidth(), root.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(android.graphics.Color.GRAY);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return file;
	}
}
