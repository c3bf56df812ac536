/*
 * Stores channels in the Channels table of a SQLite database and reads them back as Channel
 * objects. Every operation follows one pattern: take the write lock, open the database from the
 * shared DatabaseHelper, do the work, then close the cursor and database and release the lock in
 * finally. When an exception is caught, the operation retries, up to three attempts in all. Reads
 * for a group return its channels ordered by their position in that group.
 */
package nz.co.solrovik.skyconrad.managers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.ChannelGroup;

import unnamed.DatabaseHelper;

/**
 * Manager for the sqlite database
 *
 */
@SuppressWarnings({"SameParameterValue", "ConstantConditions", "WeakerAccess"})
public class DatabaseManager {

	// Maximum number of attempts per operation, not extra retries: the counter rises only on
	// failure, and the loop stops when it reaches this value.
	private static final int TRANSACTION_RETRY_NUMBER = 3;

	// Readers also take the write lock, as each closes the shared database when it finishes. Clear and save take the write lock, which
	// excludes readers and other writers.
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
	private final Lock readLock = lock.readLock();
	private final Lock writeLock = lock.writeLock();
	private DatabaseHelper dbHelper;

	public DatabaseManager(Context context) {
		dbHelper = new DatabaseHelper(context);
	}

	void clearChannels() {
		boolean transactionSucceeded = false;
		SQLiteDatabase db = null;
		int i = 0;
		while (!transactionSucceeded && i < TRANSACTION_RETRY_NUMBER) {
			// Each pass assumes success; the catch sets this back to false so the loop tries
			// again.
			transactionSucceeded = true;

			writeLock.lock();
			try {
				db = dbHelper.getWritableDatabase();
				db.execSQL("DELETE FROM Channels;");
			} catch (Exception e) {
				i++;
				transactionSucceeded = false;
			} finally {
				if (db != null) {
					db.close();
				}
				writeLock.unlock();
			}
		}
	}

	// Writes all channels in one transaction, so a failure partway commits none of that attempt's
	// rows. Only SQLException triggers a retry; any other exception passes out after the finally
	// block has closed the database and unlocked.
	void saveChannels(Channel[] channels) {
		boolean transactionSucceeded = false;
		SQLiteDatabase db = null;
		int i = 0;
		while (!transactionSucceeded && i < TRANSACTION_RETRY_NUMBER) {
			transactionSucceeded = true;

			writeLock.lock();
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();

				for (Channel c : channels) {
					ContentValues values = new ContentValues();
					values.put("channelid", c.id);
					values.put("channelname", c.name);
					values.put("channellogourl", c.logoUrl);
					values.put("channelgroupids", c.getGroupsString());
					DatabaseUtils.InsertHelper ih = new DatabaseUtils.InsertHelper(db, "Channels");
					// replace inserts the row or, where a unique key in the table conflicts,
					// overwrites the existing row.
					ih.replace(values);
					ih.close();
				}
				// Without this mark, endTransaction in finally rolls the whole batch back.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				i++;
				transactionSucceeded = false;
			} finally {
				if (db != null) {
					// endTransaction runs on both paths: it commits when the transaction was
					// marked successful and rolls back otherwise.
					db.endTransaction();
					db.close();
				}
				writeLock.unlock();
			}
		}
	}

	// Reads every row into an array sized by the cursor's count, filling each slot at the cursor's
	// position, so the array follows the query's row order. An empty table leaves the zero-length
	// array, never null.
	Channel[] getAllChannels() {
		boolean transactionSucceeded = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Channel[] channels = new Channel[0];
		int i = 0;
		while (!transactionSucceeded && i < TRANSACTION_RETRY_NUMBER) {
			transactionSucceeded = true;

			writeLock.lock();
			try {
				db = dbHelper.getReadableDatabase();
				cursor = db.query("Channels", null, null, null, null, null, null);
				// moveToFirst is false for an empty result, which skips both the column lookups
				// and the array allocation.
				if (cursor.moveToFirst()) {

					int idColumnIndex = cursor.getColumnIndex("channelid");
					int nameColumnIndex = cursor.getColumnIndex("channelname");
					int logoutUrlColumnIndex = cursor.getColumnIndex("channellogourl");
					int groupsColumnIndex = cursor.getColumnIndex("channelgroupids");

					channels = new Channel[cursor.getCount()];
					do {
						String channelid = cursor.getString(idColumnIndex);
						String channelname = cursor.getString(nameColumnIndex);
						String channellogourl = cursor.getString(logoutUrlColumnIndex);
						String channelgroupids = cursor.getString(groupsColumnIndex);
						channels[cursor.getPosition()] = Channel.createChannel(channelid, channelname, channellogourl, channelgroupids);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				i++;
				transactionSucceeded = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				writeLock.unlock();
			}
		}
		return channels;
	}

	// Returns the first row whose channelid matches, or null when none matches or every attempt
	// fails; the id is bound as a query argument.
	public Channel getChannelForId(String channelId) {
		boolean transactionSucceeded = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Channel channel = null;
		int i = 0;
		while (!transactionSucceeded && i < TRANSACTION_RETRY_NUMBER) {
			transactionSucceeded = true;

			writeLock.lock();
			try {

				db = dbHelper.getReadableDatabase();
				cursor = db.query("Channels", null, "channelid = ?", new String[]{channelId}, null, null, null);
				if (cursor.moveToFirst()) {

					int idColumnIndex = cursor.getColumnIndex("channelid");
					int nameColumnIndex = cursor.getColumnIndex("channelname");
					int logoutUrlColumnIndex = cursor.getColumnIndex("channellogourl");
					int groupsColumnIndex = cursor.getColumnIndex("channelgroupids");

					String channelid = cursor.getString(idColumnIndex);
					String channelname = cursor.getString(nameColumnIndex);
					String channellogourl = cursor.getString(logoutUrlColumnIndex);
					String channelgroupids = cursor.getString(groupsColumnIndex);
					channel = Channel.createChannel(channelid, channelname, channellogourl, channelgroupids);

				}
			} catch (Exception e) {
				i++;
				transactionSucceeded = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				writeLock.unlock();
			}
		}
		return channel;
	}

	// Selects rows whose channelid is in the text from group.getChannelIdsList, which is placed
	// directly after IN and so must already be a parenthesised list.
	Channel[] getChannelsForGroup(ChannelGroup group) {
		boolean transactionSucceeded = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Channel[] channels = new Channel[0];
		int i = 0;
		while (!transactionSucceeded && i < TRANSACTION_RETRY_NUMBER) {
			transactionSucceeded = true;

			writeLock.lock();
			try {

				db = dbHelper.getReadableDatabase();
				cursor = db.query("Channels", null, "channelid IN " + group.getChannelIdsList(), null, null, null, null);
				if (cursor.moveToFirst()) {

					int idColumnIndex = cursor.getColumnIndex("channelid");
					int nameColumnIndex = cursor.getColumnIndex("channelname");
					int logoutUrlColumnIndex = cursor.getColumnIndex("channellogourl");
					int groupsColumnIndex = cursor.getColumnIndex("channelgroupids");

					channels = new Channel[cursor.getCount()];
					do {
						String channelid = cursor.getString(idColumnIndex);
						String channelname = cursor.getString(nameColumnIndex);
						String channellogourl = cursor.getString(logoutUrlColumnIndex);
						String channelgroupids = cursor.getString(groupsColumnIndex);
						channels[cursor.getPosition()] = Channel.createChannel(channelid, channelname, channellogourl, channelgroupids);
					} while (cursor.moveToNext());
				}
			} catch (Exception e) {
				i++;
				transactionSucceeded = false;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				writeLock.unlock();
			}
		}

		//Sort returned channels by their position in the channel group, last first
		ArrayList<Channel> sortedList = new ArrayList<>(Arrays.asList(channels));
		ArrayList channelGroupIds = group.channelIds;

		// A higher index in group.channelIds sorts first. With channelIds [A, B, C] and rows B, A,
		// C, the indexes 1, 0, 2 give the order C, B, A. An id missing from channelIds has index
		// -1 and goes last.
		Collections.sort(sortedList, (c1, c2) -> {
			int id1Index = channelGroupIds.indexOf(c1.id);
			int id2Index = channelGroupIds.indexOf(c2.id);
			if (id1Index > id2Index) {
				return -1;
			} else if (id1Index == id2Index) {
				return 0;
			} else {
				return 1;
			}
		});

		//Convert array list to array
		for (int j = 0; j < sortedList.size(); j++) {
			// The sorted list has as many entries as the array, so copying back overwrites every
			// slot in place.
			channels[j] = (Channel) sortedList.get(j);
		}

		return channels;
	}


}
