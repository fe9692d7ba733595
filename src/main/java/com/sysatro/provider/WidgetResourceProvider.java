package com.sysatro.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.sysatro.profootball.R;
import com.sysatro.service.WidgetService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the files of the unpacked widget (files/content/) as content://<authority>/<path>, so
 * the WebView can load them; the bundled widget is served from the assets instead.
 */
public class WidgetResourceProvider extends ContentProvider
{
	/** content://<authority> of this provider, without a trailing slash. */
	public static Uri getContentUri()
	{
		return Uri.parse(WidgetService.getInstance().getString(R.string.ContentUri));
	}

	/** file:///android_asset/bootstrapWidget, where the bundled widget's files lie. */
	public static Uri getAssetUri()
	{
		return Uri.parse(WidgetService.getInstance().getString(R.string.AssetUri));
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException
	{
		try
		{
			File root = new File(getContext().getFileStreamPath("").getPath(), "content");
			File file = new File(root, uri.getPath());
			if (!file.isFile() || !file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator))
				throw new FileNotFoundException(uri.toString());
			return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		catch (IOException e)
		{
			throw new FileNotFoundException(uri.toString());
		}
	}

	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri uri)
	{
		return null;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
	{
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values)
	{
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs)
	{
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
	{
		return 0;
	}
}
