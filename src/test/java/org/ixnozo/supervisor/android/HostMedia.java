package org.ixnozo.supervisor.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.ixnozo.supervisor.android.utils.FileUtils;
import org.robolectric.Robolectric;

/**
 * The host's media store under Robolectric: its scanner answers a file with the file's own uri (so a camera intent
 * keeps its file:// output), and its album is one folder holding the pictures a test puts there. Also the host's
 * camera and microphone, as a test plays their part.
 */
public class HostMedia extends ContentProvider {
	private static final List<File> album = new ArrayList<File>();

	/** Registers the media store for this test, its album holding these pictures. */
	static void install(File... pictures) {
		album.clear();
		album.addAll(Arrays.asList(pictures));
		Robolectric.setupContentProvider(HostMedia.class, MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		Bundle answer = new Bundle();
		answer.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
		return answer;
	}

	/** The folders (bucket id, name, first picture, count) or the pictures of the folder (their paths). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		if (projection.length == 4 && !album.isEmpty()) {
			cursor.addRow(new Object[] {"1", "Camera", album.get(0).getPath(), album.size()});
		} else if (projection.length == 1) {
			for (File picture : album) {
				cursor.addRow(new Object[] {picture.getPath()});
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/** A small picture of one colour, as a camera or an album holds it. */
	static File picture(File file, int color) {
		Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(color);
		return Ui.png(bitmap, file);
	}

	/** The photo button, "拍照", and the camera's part; returns the photo. */
	static File takePhoto(Activity screen, int color) {
		screen.findViewById(R.id.btn_photo).performClick();
		screen.findViewById(R.id.btn_take_pic).performClick();
		return photo(screen, color);
	}

	/** The camera's part: a picture of one colour written where EXTRA_OUTPUT points, and its result handed back. */
	static File photo(Activity screen, int color) {
		Intent camera = Ui.next(screen);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		File file = picture(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()), color);
		shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
		Ui.idle();
		return file;
	}

	/** The voice button, and a clip of these words a little over a second long (see record(press, ...)); its bytes. */
	static byte[] record(Activity screen, String words) {
		screen.findViewById(R.id.btn_voice).performClick();
		byte[] voice = words.getBytes(StandardCharsets.UTF_8);
		record(screen.findViewById(R.id.btn_press_record), voice, 1100);
		return voice;
	}

	/**
	 * The record button held (a long press) for more than these milliseconds of the wall clock, by which the app times
	 * the clip, then let go. The microphone's part: the recorder's new file filled with the sound.
	 */
	static void record(View press, byte[] sound, long millis) {
		File dir = new File(FileUtils.createRecordResourceFile("record"));
		List<File> before = Arrays.asList(dir.listFiles());
		press.performLongClick();
		long start = System.currentTimeMillis();
		for (File file : dir.listFiles()) {
			if (!before.contains(file)) {
				try {
					Files.write(file.toPath(), sound);
				} catch (IOException e) {
					throw new AssertionError(e);
				}
			}
		}
		Ui.waitFor("a clip over " + millis + " ms long", () -> System.currentTimeMillis() - start > millis);
		long now = SystemClock.uptimeMillis();
		press.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
		Ui.idle();
	}
}
