/*
 * Queries content by string content id, forwarding every query argument the caller passes.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

class Assets$8 extends Assets.CursorSource {
	final Assets assets;

	Assets$8 (Assets assets, String contentId){
		assets.super();
		this.assets = assets;
		this.contentId = contentId;
	}
	final String contentId;
	@Override
	public Cursor getCursor(String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {

		ContentResolver resolver = assets.context.getContentResolver();
		Uri uri = Assets.baseUri(assets.authority);
		// contentId is appended as given, without encoding; for "abc" the path becomes the base
		// followed by /content/cid/abc.
		uri = Uri.parse(uri + "/content/cid/" + contentId);
		Cursor altCursor = resolver.query(uri, projection, selection, selectionArgs, sortOrder);
		return altCursor;
	}
}
