package unnamed;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the SQLite database that holds the channel table DatabaseManager reads and writes. The
 * channel id is the primary key, so a saved channel replaces the row with the same id.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "channels.db";
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Channels (channelid TEXT PRIMARY KEY, channelname TEXT, channellogourl TEXT, channelgroupids TEXT)");
    }

    /**
     * The table is a copy of the channel config, rebuilt on every start: an older one is dropped.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS Channels");
        onCreate(db);
    }
}
