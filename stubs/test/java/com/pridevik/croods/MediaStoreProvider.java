/*
 * Stand-in for the device's media provider (authority "media"), which Robolectric lacks. It keeps
 * the inserted rows, each with a file of its own as its _data, and answers what MediaStore and
 * Croods ask of it.
 */
package com.pridevik.croods;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreProvider extends ContentProvider {

	private final Map<Long, ContentValues> rows = new HashMap<Long, ContentValues>();
	private long lastId;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = ++lastId;
		ContentValues row = new ContentValues(values);
		row.put(MediaStore.Images.Media._ID, id);
		row.put(MediaStore.Images.Media.DATA, new File(getContext().getFilesDir(), "media" + id + ".jpg").getPath());
		rows.put(id, row);
		return ContentUris.withAppendedId(uri, id);
	}

	/**
	 * Answers only the single row whose id ends the uri and ignores selection, arguments and sort
	 * order; the device's media provider also answers whole tables, filtered and sorted.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		ContentValues row = row(uri);
		Object[] values = new Object[projection.length];
		for (int i = 0; i < projection.length; i++) {
			values[i] = row.get(projection[i]);
		}
		MatrixCursor cursor = new MatrixCursor(projection);
		cursor.addRow(values);
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		row(uri).putAll(values);
		return 1;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = new File(row(uri).getAsString(MediaStore.Images.Media.DATA));
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	private ContentValues row(Uri uri) {
		return rows.get(ContentUris.parseId(uri));
	}
}
