/*
 * Cursor factory that makes every query on a database opened with it return a CountingCursor, so
 * each of those cursors joins the shared open-cursor count.
 */
package unnamed;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

public class CountingCursorFactory implements SQLiteDatabase.CursorFactory {
    @Override
    public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver masterQuery, String editTable, SQLiteQuery query) {
        return new CountingCursor(db, masterQuery, editTable, query);
    }
}
