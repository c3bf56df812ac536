/*
 * Queries the content path for rows whose assetId column equals the given asset id.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

class Assets$9 extends Assets.CursorSource {
	final Assets assets;

	Assets$9(Assets assets, String assetId){
		assets.super();
		this.assets = assets;
		this.assetId = assetId;
	}
	final String assetId;
	@Override
	public Cursor getCursor(String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {

		ContentResolver resolver = assets.context.getContentResolver();
		Uri uri = Assets.baseUri(assets.authority);
		uri = Uri.parse(uri + "/content");
		// The caller's selection and selectionArgs are replaced by this filter, and assetId is
		// bound through the ? placeholder rather than placed in the selection text.
		Cursor altCursor = resolver.query(uri, projection, "assetId=?", new String[] {assetId}, sortOrder);
		return altCursor;		
	}
}
