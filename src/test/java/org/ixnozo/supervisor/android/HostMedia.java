package org.ixnozo.supervisor.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.Robolectric;

/**
 * The host's media store under Robolectric: its scanner answers a file with the file's own uri (so a camera intent
 * keeps its file:// output), and its album is one folder holding the pictures a test puts there.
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
}
