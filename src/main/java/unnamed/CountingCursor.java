/*
 * Counts the SQLite cursors open across the process so that the database helper's close request
 * follows that count. Each construction increments a shared counter, and the first close of each
 * cursor decrements it. Going from zero to one clears the helper's close-requested flag, and
 * dropping back to zero sets it, so the helper is asked to close only when no counted cursor
 * remains open. Counts above 25 are logged.
 */
package unnamed;

import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import com.briridor.virtuososdk.database.impl.VSdkDb;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * Tracks open cursors so the helper can be closed when none remain open.
 */
class CountingCursor extends SQLiteCursor {
    /**
     * Shared by every instance and changed only inside increment and decrement, which both hold
     * the class lock.
     */
    private static int openCount = 0;

    @SuppressWarnings("deprecation")
    public CountingCursor (SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
        super(db, driver, editTable, query);
        // count number of open cursors
        int count = increment();
        if (count > 25) {
            CnCLogger.Log.d("Cursor created, open: " + count);
        }
    }

    @Override
    public synchronized void close() {
        // The isClosed guard means repeated close calls decrement only once, keeping the count
        // equal to the number of cursors still open.
        if (!isClosed()) {
            super.close();
            int count = decrement();
            if (count > 25) {
                CnCLogger.Log.d("Cursor closed, open: " + count);
            }
        }
    }

    private static synchronized int increment() {
        if (openCount == 0) {
            if (VSdkDb.getHelper() != null) {
                VSdkDb.getHelper().setCloseRequested(false);
            }
        }
        return ++openCount;
    }

    private static synchronized int decrement() {
        if (--openCount ==0) {
            if (VSdkDb.getHelper() != null) {
                VSdkDb.getHelper().setCloseRequested(true);
            }
        }
        return openCount;
    }
}
