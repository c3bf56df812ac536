/*
 * Builds a cursor source over the provider's /content path under the Assets authority.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

class Assets$1 extends Assets.CursorSource {
	final Assets assets;

	Assets$1 (Assets assets){
		assets.super();
		this.assets = assets;
	}
	@Override
	public Cursor getCursor(String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {

		ContentResolver resolver = assets.context.getContentResolver();
		Uri uri = Uri.parse("content://" + assets.authority + "/content");
		// Only sortOrder is forwarded, and projection, selection and selectionArgs are ignored, so
		// the provider's default columns and unfiltered rows come back.
		Cursor altCursor = resolver.query(uri, null, null, null, sortOrder);
		return altCursor;
	}
}
