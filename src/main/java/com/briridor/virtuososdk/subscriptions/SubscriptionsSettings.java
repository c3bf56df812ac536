package com.briridor.virtuososdk.subscriptions;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.briridor.virtuososdk.database.impl.provider.Registry;
import com.briridor.virtuososdk.database.impl.provider.RegistryInstance;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

/**
 * <p>
 * Registry-backed subscription settings.
 * </p>
 * 
 */
public class SubscriptionsSettings extends RegistryInstance {

	/**
	 * This is a registry row name. getBundle, resetDevice and reset each list all three keys, so
	 * any new setting must be added to all three.
	 */
	public static final String MAX_ITEMS = "max_items";
	/** @hide */
	public SubscriptionsSettings(ContentResolver resolver, String cid) {
		super(resolver,cid);
	}

	public static final String CAN_DELETE = "can_delete";

	public static final String BITRATE = "bitrate";

	/**
	 * Returns the max items setting
	 * @return a string representing the maximum number of items
	 */
	public String maxItems() {
		return get(MAX_ITEMS);
	}

	/**
	 * Returns the can delete setting.
	 * @param queueId unused
	 * @return the can delete value
	 */
	public String canDelete(int queueId) {
		// queueId is ignored, so every queue gets the same value.
		return get(CAN_DELETE);
	}

	/**
	 * Returns the bitrate setting
	 * @return the bitrate string
	 */
	public String bitrate() {
		return get(BITRATE);
	}

	/**
	 * Change the number of allowed items
	 * @param str The value to set number of items to
	 * @return The same object for a builder pattern
	 */
	public SubscriptionsSettings setMaxItems(String str) {
		set(MAX_ITEMS,str);
		return this;
	}

	/**
	 * Set whether or not can delete is active
	 * @param str The value to set the can delete to
	 * @return The same object for a builder pattern
	 */
	public SubscriptionsSettings setCanDelete(String str) {
		set(CAN_DELETE,str);
		return this;
	}

	/**
	 * Set the maximum permitted download bitrate
	 * @param str The value to set the bitrate limit to
	 * @return The same object for a builder pattern
	 */
	public SubscriptionsSettings setBitrate(String str) {
		set(BITRATE,str);
		return this;
	}



	/**
	 * Update by supplying a bundle which may contain key values of registry settings
	 * @param b The bundle of registry settings
	 */
	public void update(Bundle b) {
		updateFromBundle(b);
	}

	/**
	 * Reads the subscription values from the registry into a bundle
	 * keyed by setting name.
	 * @return A bundle of the setting names and their associated values
	 */
	@Override
	public Bundle getBundle() {
		String [] columns = new String []
				{ "name",
						"value" };
		String [] keys = {MAX_ITEMS,CAN_DELETE,BITRATE};
		Uri uri = Registry.RegistryColumns.CONTENT_URI(authority);
		Bundle b = new Bundle();
		Cursor cursor = null;
		try
		{
			// The selection has one placeholder per entry in keys, and the two must stay the same
			// length.
			cursor = resolver.query(uri, columns, "name=? OR name=? OR name=?",keys, null);
			if (cursor != null)
			{
				// On an empty cursor isAfterLast is immediately true, so an empty bundle is
				// returned.
				cursor.moveToFirst();
				while (!cursor.isAfterLast())
				{
					// Index 0 is name and index 1 is value, following the order of columns.
					b.putString(cursor.getString(0), cursor.getString(1));
					cursor.moveToNext();
				}				
			}
		}
		catch (Exception e)
		{ CnCLogger.Log.d("backplane getBundle exception: ", e); }
		finally
		{
			if (cursor != null)
			{
				cursor.close();
			}
		}
		return b;
	}

	/**
	 * Marks the subscription settings for removal from the registry.
	 */
	public void resetDevice() {
		Bundle b = new Bundle();
		// Removal goes through removeValues, while reset deletes the rows directly.
		b.putChar(MAX_ITEMS, 'r');
		b.putChar(CAN_DELETE, 'r');
		b.putChar(BITRATE, 'r');
		removeValues(b);
	}

	/*
	 * Deletes the subscription settings from the registry.
	 */
	public void reset() {
		String[] keys = {MAX_ITEMS,CAN_DELETE,BITRATE};
		deleteValues("name=? OR name=? OR name=?", keys);
	}

	/**
	 * Delete values based on the supplied selection and filters.
	 * @param selection The selection
	 * @param selectionArgs The selection args
	 */
    private void deleteValues(String selection, String[] selectionArgs) {
        try {
            // A lock failure is only logged, and the delete still runs without the lock.
            mutex.lock();
        } catch (Exception e) {
            CnCLogger.Log.e("Lock Failed in registry doReset", e);
        }
        try {
            resolver.delete(Registry.RegistryColumns.CONTENT_URI(authority), selection,selectionArgs);
        }
        catch (IllegalArgumentException ie) {
            // Only IllegalArgumentException is caught. Other exceptions propagate after the unlock
            // in finally.
            CnCLogger.Log.e("removeOverrideValues(): delete issue ", ie);
        } finally {
            try {
                mutex.unlock();
            } catch (Exception e) {
                CnCLogger.Log.e("removeOverrideValues(): Exception unlocking mutex.  Gracefully handled and reported for tracking.", e);
            }
        }
    }

}
