/*
 * Queries the Uri given by assets.contentUri() and forwards only the sort order, so projection,
 * selection and its arguments are dropped and rows come back unfiltered.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.database.Cursor;

class Assets$6 extends Assets.CursorSource {
	final Assets assets;

	Assets$6 (Assets assets){
		assets.super();
		this.assets = assets;
	}
	@Override
	public Cursor getCursor(String[] projection,
			String selection,
			String[] selectionArgs,
			String sortOrder) {
		return assets.context.getContentResolver().query(assets.contentUri(),null,null,null, sortOrder);
	}
}
