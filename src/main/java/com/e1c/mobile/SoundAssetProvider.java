package com.e1c.mobile;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

/**
 * Serves read-only sound files from the app's packaged assets through openAssetFile; every other
 * provider operation is a stub returning null, 0 or false.
 */
public class SoundAssetProvider extends ContentProvider
{
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
	{
		// Only mode r, in either case, is accepted, and a write mode fails as a missing file.
		if (mode == null || mode.compareToIgnoreCase("r") != 0)
			throw new FileNotFoundException("Invalid mode: " + mode);

		List<String> segments = uri.getPathSegments();
		// The path must have exactly two segments, the first being sounds or platform_sounds in
		// any case. For example, /sounds/alarm opens the asset sounds/alarm.mp3, while
		// /sounds/alarm.wav keeps its own extension.
		if (segments != null && segments.size() == 2 &&
				(segments.get(0).compareToIgnoreCase("sounds") == 0 ||
				segments.get(0).compareToIgnoreCase("platform_sounds") == 0)) {
			String assetPath = segments.get(0) + "/" + segments.get(1);
			if (segments.get(1).indexOf('.') < 0) {
				assetPath += ".mp3";
			}

			try{
				return this.getContext().getAssets().openFd(assetPath);
			} catch (IOException e) {
				// Asset errors are reported as FileNotFoundException, the only checked exception
				// this method declares.
				throw new FileNotFoundException("Cannot open asset: " + assetPath);
			}
		}
		else
			throw new FileNotFoundException("Invalid Uri: " + uri);
	}

	@Override
	public boolean onCreate(){return false;}

	@Override
	public Cursor query(Uri uri, String projection[], String selection, String selectionArgs[], String sortOrder){return null;}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {return 0;}

	@Override
	public String getType(Uri uri){return null;}

	@Override
	public Uri insert(Uri uri, ContentValues values){return null;}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
					  String[] selectionArgs){return 0;}
}
