/*
 * Queries a single content row by numeric id, forwarding the caller's projection, selection,
 * arguments and sort order unchanged.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;

class Assets$7 extends Assets.CursorSource {
	final Assets assets;

	Assets$7 (Assets assets, int id){
		assets.super();
		this.assets = assets;
		this.id = id;
	}
	final int id;
	@Override
	public Cursor getCursor(String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {

		ContentResolver resolver = assets.context.getContentResolver();
		Uri uri = Assets.baseUri(assets.authority);
		uri = Uri.parse(uri + "/content");
		// withAppendedId adds the id as the last path segment, so id 42 yields the base Uri
		// followed by /content/42.
		uri = ContentUris.withAppendedId(uri,  id);
		Cursor altCursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		return altCursor;
	}
}
