/*
 * Represents one downloadable segmented asset (HLS, HSS or DASH) together with the per-segment
 * rows it keeps in a content provider. The populate methods turn a parsed manifest into
 * SegmentDescriptor lists. addSegmentDescriptors bulk-inserts those lists in batches, but only
 * after verifyCanAdd finds the asset row at status 0, and then rewrites the asset row from
 * getContentValues. During download, initDownloadSegmentProvider, getNextDownloadSegment and
 * finalizeDownloadSegmentProvider hand out pending rows in ascending id order as SegmentRecord
 * objects. Each record shares the asset's SegmentedFileState and currentSize accumulator, so a
 * segment's size changes and completions roll up into asset-wide progress. Asset fields persist
 * through the readFromCursor/getContentValues pair and through a Parcel whose write and read
 * orders must match, and DRM licenses are fetched through KeyFetcher while the calling thread
 * blocks on CountDownLatch objects.
 */
package com.briridor.virtuososdk.interfaces.toolkit;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.text.TextUtils;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.briridor.dash.mpd.SegmentUrl;
import com.briridor.dash.mpd.VirtuosoAdaptationSet;
import com.briridor.dash.mpd.VirtuosoInitialization;
import com.briridor.dash.mpd.VirtuosoMediaPresentationDescription;
import com.briridor.dash.mpd.VirtuosoPeriod;
import com.briridor.dash.mpd.VirtuosoRepresentation;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.mp4.FragmentedMp4Extractor;
import com.briridor.virtuososdk.Common;
import com.briridor.virtuososdk.client.IAssetPermission;
import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.LicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.database.impl.provider.File;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.database.impl.provider.RootManifest;
import com.briridor.virtuososdk.download.DownloadSpec;
import com.briridor.virtuososdk.drm.KeyFetcher;
import com.briridor.virtuososdk.hlsm3u8.impl.Element;
import com.briridor.virtuososdk.hlsm3u8.impl.EncryptionInfo;
import com.briridor.virtuososdk.hssmanifest.impl.Chunk;
import com.briridor.virtuososdk.hssmanifest.impl.Manifest;
import com.briridor.virtuososdk.hssmanifest.impl.Protection;
import com.briridor.virtuososdk.hssmanifest.impl.QualityLevel;
import com.briridor.virtuososdk.hssmanifest.impl.StreamIndex;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;
import com.briridor.virtuososdk.manager.PermissionManager;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import unnamed.HlsManifestAdapter;
import unnamed.HlsPlaylistInfoAdapter;
import unnamed.ManifestWrapper;

/**
 * Segmented file asset (HLS, HSS and DASH content)
 */
class VirtuosoSegmentedFile extends VirtuosoFileBase implements IEngVSegmentedFile {

	// batch size for bulk inserts of plain segment urls
	private static final int sqliteBulkInsertMaxItems = 500;

	// batch size for bulk inserts of segment descriptors
	private static final int SEGMENT_DESCRIPTOR_BULK_INSERT_MAX_ITEMS = 250;

	/**
	 * Read once when the class loads. It bounds how many pending segment rows refreshCursor loads
	 * per query and sets the initial capacity of pendingSegments.
	 */
	private static final int downloadCacheSize = DownloadSpec.Instance().getDownloadCacheSize();

	/**
	 * Mutable holder so the anonymous KeyResponseHandler in fetchLicenses can bump a count through
	 * a final reference. The final count of license segments at status 10 is compared with the
	 * number of license segments to decide hasAllLicenses.
	 */
	static final class LicenseCounter
	{
        private int count = 0;

        private LicenseCounter() {}
	}

    /**
     * Progress counters shared by reference between the asset and every SegmentRecord built from
     * it, since each record copies this reference in its constructor. Values that segments change
     * concurrently are atomics so that updates from several downloader threads are not lost.
     */
    public static final class SegmentedFileState
	{
		/**
		 * Number of non-raw segment rows added. It is the denominator of segmentWeight and the
		 * value getTotalSegments reports.
		 */
		int fragmentCount = 0;
		/**
		 * Count of fileType 2 rows from addSegmentDescriptors, or of every url added through
		 * addSegments. getExpectedSize multiplies the average completed chunk size by this count.
		 */
		int videoFragmentCount = 0;
        /**
         * Incremented once per markComplete call and persisted as hlsFragmentCompletedCount.
         */
        AtomicInteger completedCount = new AtomicInteger(0);
        /**
         * Incremented only in downloaderUpdateSegment, for type 2 segments whose markedComplete
         * flag is still set.
         */
        AtomicInteger videoCompletedCount = new AtomicInteger(0);
        /**
         * Running sum of every segment's lastPercentContribution, moved by the deltas from
         * applyContribution. It is persisted as raw long bits in activePercentOfDownloads.
         */
        CommonUtil.AtomicDouble fractionComplete = new CommonUtil.AtomicDouble();
        AtomicInteger errorCount = new AtomicInteger(0);
		/**
		 * Cached value of 1/fragmentCount; 0 means not yet computed. Code that adds segments
		 * resets it to 0 so the next segmentWeight call recomputes it against the new count.
		 */
		CommonUtil.AtomicDouble weight = new CommonUtil.AtomicDouble();
		/**
		 * Cached value of weight/100, filled lazily by contributionPercent.
		 */
		CommonUtil.AtomicDouble segmentPercent = new CommonUtil.AtomicDouble();
	}

	/**
	 * Defaults to true. The HSS/DASH constructor sets it to false, the HLS factory takes it from
	 * its caller, and it is persisted as hlsdownloadEncryptionKeys.
	 */
	boolean encryptDownloads = true;

	// local base directory of the downloaded segments
	String localBaseDir;

	String hlsCodecs;
	/**
	 * Set to true by populateFromMpd when any adaptation set or representation carries content
	 * protection; persisted as protected.
	 */
	boolean contentProtected;
	/**
	 * Set when protection is found that cannot be handled, or when a key fetch fails. While it is
	 * set, hasLicenses returns false without checking any segments.
	 */
	boolean unsupportedProtection;
	/**
	 * Cached license result. Once it is true, fetchLicenses and hasLicenses return without
	 * touching the provider.
	 */
	boolean hasAllLicenses;
	String protectionUuid;
	/**
	 * Starts as "" rather than null because writeToParcel calls getBytes on it, and readFromCursor
	 * also turns a null column back into "".
	 */
	String playbackManifest = "";
	/**
	 * Bits per second. The populate methods divide it by 8 to estimate bytes per second for
	 * expectedSize.
	 */
	long bitRate = 0L;
	long audioBitRate = 0L;
	/**
	 * HLS target duration, or the raw HSS duration in timescale units before populate divides it
	 * down to seconds.
	 */
	long targetDuration = 0L;
	/**
	 * -1 until a populate method or the durationSeconds column sets it; the populate methods store
	 * whole seconds.
	 */
	long duration = -1L;
	String playlistType;
	String hlsVersion;
	SegmentedFileState state;

	/**
	 * In-memory form of one row to insert, converted to ContentValues by buildSegmentValues. Raw
	 * rows carry manifest tag or XML data instead of a file to fetch. The DASH path links raw rows
	 * into a tree through index and parentIndex, which are positions in the insert list and are
	 * stored as rawId and rawParent.
	 */
	static class SegmentDescriptor
	{
		String url;
		long duration;
		boolean encrypted;
		String encMethod;
		String encData;
		String rawTag;
		String rawData;
		int fileType;
		String subfolder;
		String rawAttribs;
		/**
		 * Index of the parent raw row in the same insert list; defaults to 0, which is the root
		 * MPD row in the DASH path.
		 */
		int parentIndex;
		int index;
		boolean raw = false;
		/**
		 * Set to true by a successful key response during populateFromMpd. Together with fileType
		 * 7, it makes buildSegmentValues insert the row with errorType 10.
		 */
		boolean needsLicense = false;

		private SegmentDescriptor() {}
	}

	/**
	 * One segment row loaded from a cursor. Besides the row's columns, it holds references to the
	 * parent's state and its currentSize accumulator, so setCurrentSize and markComplete update
	 * asset-level progress directly without calling back into the parent.
	 */
	static class SegmentRecord implements IEngVirtuosoFileSegment
	{
		String remotePath;
		String filePath;
		int id;
		double expectedSize;
		double contentLength;
		double currentSize;
		boolean pending;
		long completeTime;
		int downloadStatus;
		int duration;
		boolean encrypted;
		String encryptData;
		String encryptMethod;
		String customHeaders;
		/**
		 * Local base directory of the parent asset, copied at construction. getLocalBaseDir ends
		 * it with "/", so buildPath can append to it directly.
		 */
		String baseDir = null;
		int lastStatusCode;
		String mimeType;
		String parentUuid;
		/**
		 * The parent asset's currentSize accumulator. setCurrentSize adds only the change in this
		 * segment's size to it, so each segment's bytes are counted once.
		 */
		CommonUtil.AtomicDouble sharedCurrentSize;
        SegmentedFileState state;
        String clientAuthority;
		int type;
		String subtype;
		/**
		 * Set by markComplete and consumed by downloaderUpdateSegment, which clears it the first
		 * time so a video completion is counted only once.
		 */
		boolean markedComplete = false;
		String rawTag;
		String rawData;
		/**
		 * rawParent and rawId hold the parentIndex and index of the descriptor this row was
		 * inserted from.
		 */
		int rawParent;
		int rawId;
		boolean rawSegment;
		String rawAttribs;

        /**
         * Fraction of the whole asset this segment has already added to state.fractionComplete. It
         * is stored in the row as raw long bits so the delta logic in applyContribution resumes
         * correctly after the record is reloaded.
         */
        Double lastPercentContribution = new Double(0);

		/**
		 * Reads every column by name, so the cursor must come from a segment-table query that
		 * returns all columns, as the null projections in refreshCursor and querySegments do.
		 * completeTime and markedComplete are not read and keep their defaults of -1 and false.
		 */
		SegmentRecord(Cursor cursor, VirtuosoSegmentedFile vfile)
		{
			remotePath = null;
			filePath = null;
			id = -1;
			expectedSize = -1;
			contentLength = -1;
			currentSize = 0;
			pending = false;
			completeTime = -1;
			downloadStatus = 0;
			duration = 0;
			encrypted = false;
			encryptData = null;
			encryptMethod = null;
			lastStatusCode = 0;
			markedComplete = false;
			parentUuid = vfile.getUuid();
			baseDir = vfile.getLocalBaseDir();
			clientAuthority = vfile.clientProviderAuth();
			state = vfile.state;
			sharedCurrentSize = vfile.currentSize;
			remotePath = cursor.getString(cursor.getColumnIndex("assetUrl"));
			filePath = cursor.getString(cursor.getColumnIndex("filePath"));
			id = cursor.getInt(cursor.getColumnIndex("_id"));
			expectedSize = cursor.getLong(cursor.getColumnIndex("expectedSize"));
			contentLength = cursor.getLong(cursor.getColumnIndex("contentLength"));
			currentSize = cursor.getLong(cursor.getColumnIndex("currentSize"));
			// The errorType column holds the segment's download status; 10 is the value
			// markComplete sets and the value the license checks count as done.
			downloadStatus = (int)cursor.getLong(cursor.getColumnIndex("errorType"));
			pending = (cursor.getShort(cursor.getColumnIndex("pending")) == 1);
			duration = cursor.getInt(cursor.getColumnIndex("duration"));
			encrypted = (cursor.getShort(cursor.getColumnIndex("enc_fragment")) == 1);
			encryptData = cursor.getString(cursor.getColumnIndex("enc_data"));
			encryptMethod = cursor.getString(cursor.getColumnIndex("enc_method"));
			customHeaders = cursor.getString(cursor.getColumnIndex("customHeaders"));
			lastStatusCode = cursor.getInt(cursor.getColumnIndex("httpStatusCode"));
			rawSegment = (cursor.getShort(cursor.getColumnIndex("isRaw")) == 1);
			rawTag = cursor.getString(cursor.getColumnIndex("rawTag"));
			rawData = cursor.getString(cursor.getColumnIndex("rawData"));
			type= cursor.getInt(cursor.getColumnIndex("fileType"));
			subtype = cursor.getString(cursor.getColumnIndex("fileSubtype"));
			mimeType = cursor.getString(cursor.getColumnIndex("mimeType"));
			rawAttribs = cursor.getString(cursor.getColumnIndex("rawAttribs"));
			rawId = cursor.getInt(cursor.getColumnIndex("rawId"));
			rawParent = cursor.getInt(cursor.getColumnIndex("rawParent"));
			// Decodes the bits written by updatevalues with doubleToRawLongBits. A column value of
			// 0 decodes to 0.0, so a segment that was never saved starts with no contribution.
			lastPercentContribution = Double.longBitsToDouble(cursor.getLong(cursor.getColumnIndex("lastPercentContribution")));
		}

		@Override
		public void setMarkedComplete(boolean complete) {
			markedComplete = complete;
		}

		@Override
		public boolean isMarkedComplete() {
			return markedComplete;
		}

		@Override
		public void setRemotePath(String remotePath)
		{
			this.remotePath = remotePath;
		}

		@Override
		public int getId()
		{
			return id;
		}

		@Override
		public int getDuration() {
			return duration;
		}

		@Override
		public String getFilePath()
		{
			// Returns null unless PermissionManager.canPlay returns 1 for the parent asset.
			// internalFilePath returns the same field without this check.
			if (new PermissionManager().canPlay(CommonUtil.getApplicationContext(), clientAuthority, parentUuid) != 1) {
				return null;
			}
			return filePath;
		}

		@Override
		public String getRemotePath()
		{
			return remotePath;
		}

		@Override
		public double getExpectedSize()
		{
			return expectedSize;
		}

		@Override
		public double getCurrentSize()
		{
			// With a file path set, the size is read from the file on disk and overwrites the
			// cached value. java.io.File.length returns 0 for a missing file, so a segment whose
			// file has not been written yet reads as 0.
			if (TextUtils.isEmpty(filePath)) {
				return currentSize;
			}
			java.io.File f = new java.io.File(filePath);
			currentSize = f.length();
			return currentSize;
		}

		@Override
		public boolean isPending()
		{
			return pending;
		}

		@Override
		public int getDownloadStatus() {
			return downloadStatus;
		}

		@Override
		public int getType()
		{
			return type;
		}

		@Override
		public String getSubtype()
		{
			// subtype has the form folder + TEMPLATED_SUB_FOLDER_TAG + templated path, and this
			// returns the folder part. For example, "1TEMPLATED_CNC_SUBFOLDERhd" gives "1". For an
			// empty subtype, split is skipped and the raw value, null or "", is returned.
			String[] parts = splitSubtype();
			if (parts.length > 0)
			{
				return parts[0];
			} else {
				return subtype;
			}
		}

		/**
		 * Joins the two parts into a directory path for generateFilePath, for example "1" and "hd"
		 * give "1/hd". String.split drops a trailing empty part, so "1TEMPLATED_CNC_SUBFOLDER"
		 * yields just "1". It returns null for an empty subtype, and buildPath then adds no
		 * subfolder.
		 */
		public String getFullSubtype() {
			String[] parts = splitSubtype();
			if (parts.length > 1) {
				return parts[0]+"/"+parts[1];
			}
			else if (parts.length > 0) {
				return parts[0];
			}
			return null;
		}

		@Override
		public String getTemplatedSubtypeSubTag() {
			return TEMPLATED_SUB_FOLDER_TAG;
		}

		@Override
		public String getTemplatedSubtypeSub()
		{
			// Returns "" when the templated part is absent, so callers can append it without a
			// null check.
			String[] parts = splitSubtype();
			if (parts.length > 1)
				return parts[1];
			return "";
		}

		/**
		 * The tag contains only letters and underscores, so the regular-expression split matches
		 * it literally.
		 */
		String[] splitSubtype()
		{
			String[] parts = new String[0];
			if (!TextUtils.isEmpty(subtype))
				parts = subtype.split(TEMPLATED_SUB_FOLDER_TAG);
			return parts;
		}

		@Override
		public double percentWeighting()
		{
			return segmentWeight(state);
		}

		/**
		 * Computes (currentSize / expectedSize) × segment weight. For example, with 200 fragments
		 * the weight is 0.005, and a segment half downloaded contributes 0.5 × 0.005 = 0.0025 of
		 * the whole asset.
		 */
		@Override
		public double FractionCompleteOfParent()
		{
			double seg_fraction_complete = fractionComplete();
			double segWeight = segmentWeight(state);
            double segPercent = contributionPercent(state);
			CnCLogger.Log.v("Segment " + getId() + " Calculating fraction complete for Parent: segmentWeight = " + segWeight );
            CnCLogger.Log.v("Segment " + getId() + " Calculating fraction complete for Parent: mCurrentSize = " + currentSize );
            CnCLogger.Log.v("Segment " + getId() + " Calculating fraction complete for Parent: mExpectedSize = " + expectedSize );
            CnCLogger.Log.v("Segment " + getId() + " Calculating fraction complete for Parent: 1 % of segment = " + segPercent );
            CnCLogger.Log.v("Segment " + getId() + " Calculating fraction complete for Parent: fraction of segment = " + seg_fraction_complete );
            double fractionOfParent = seg_fraction_complete * segWeight;
            CnCLogger.Log.v("Segment " + getId() + " Calculating fraction complete for Parent: fraction of parent = " + fractionOfParent );
			return fractionOfParent;
		}

        /**
         * Returns 0 while the expected size is unknown (-1) or zero, which also avoids a division
         * by zero. The ratio is not capped at 1.
         */
        private double fractionComplete()
        {
            if (expectedSize <= 0)
            {
                return 0;
            }
            return currentSize / expectedSize;
        }

		@Override
		public void setType(int type)
		{
			this.type = type;
		}

		@Override
		public void setSubtype(String subType)
		{
			this.subtype = subType;
		}

		@Override
		public void setExpectedSize(double size)
		{
			this.expectedSize = size;
		}

		/**
		 * Adds only the difference between the new and old size to the shared asset total, so many
		 * segments can report at once without recounting bytes. For example, going from 4000 to
		 * 6000 bytes adds 2000. A total driven below zero is reset to 0, and then the segment's
		 * share of the percentage is updated.
		 */
		@Override
		public void setCurrentSize(double bytes) {
            double cd = (bytes - currentSize);
            double rd = sharedCurrentSize.addAndGet(cd);
            if (rd < 0) {
                sharedCurrentSize.set(0);
            }
			currentSize = bytes;
			applyContribution();
		}

		/**
		 * Adds only the change since the last call, so repeated progress reports never
		 * double-count. For example, if the last contribution was 0.003 and the new fraction of
		 * the parent is 0.005, then 0.002 is added to state.fractionComplete and 0.005 is
		 * remembered. It must run after currentSize or expectedSize changes.
		 */
		private void applyContribution() {
			double newFractionComplete = FractionCompleteOfParent();
			CnCLogger.Log.v("Current Percentage contributed by segment " + this.id + " is " + lastPercentContribution );
			CnCLogger.Log.v("Current Fraction of Parent upd by segment " + this.id + " is " + newFractionComplete );
			//----------------------------------
			// COMPUTE NEW CONTRIBUTION PERCENT
			//----------------------------------
			double percentDifference = newFractionComplete - lastPercentContribution;
			CnCLogger.Log.v("new contribution %  to Parent  by segment " + this.id + " is " + percentDifference );
			lastPercentContribution = lastPercentContribution + percentDifference;
			CnCLogger.Log.v("CNew Calc Percentage contributed by segment " + this.id + " is " + lastPercentContribution );
			CnCLogger.Log.v("applying new contribution to ongoing");
			double currentValue = state.fractionComplete.addAndGet(percentDifference);
			CnCLogger.Log.v("Current Ongoing Fraction = " + currentValue );
		}

		@Override
		public void setPending(boolean pending)
		{
			this.pending = pending;
		}

		@Override
		public void setDownloadStatus(int status)
		{
			downloadStatus = status;
		}

		@Override
		public void setMimeType(String mimeType)
		{
			this.mimeType = mimeType;
		}

		@Override
		public String getMimeType()
		{
			return mimeType;
		}

		/**
		 * With urlOnly set, only the url and custom headers are written, which is what
		 * updateSegment uses. Otherwise the progress and status columns are written. Neither
		 * branch writes the encryption or raw-data columns, which keep the values set at insert
		 * time.
		 */
		@Override
		public ContentValues updatevalues(boolean urlOnly)
		{
			ContentValues cv = new ContentValues();
			if (urlOnly)
			{
				cv.put("assetUrl", remotePath);
				cv.put("customHeaders", customHeaders);
			} 
			else {
				cv.put("currentSize", currentSize);
				cv.put("expectedSize", expectedSize);
				cv.put("contentLength", contentLength);
				cv.put("errorType", downloadStatus);
                cv.put("httpStatusCode", lastStatusCode);
				cv.put("filePath", filePath);
				cv.put("pending", pending ? 1 : 0);
				cv.put("fileType", type);
				cv.put("fileSubtype", subtype);
				cv.put("mimeType", mimeType);
				cv.put("lastPercentContribution", Double.doubleToRawLongBits(lastPercentContribution));

				// completeTime stays at the constructor default of -1 until markComplete stores a
				// Unix time in seconds, so an unfinished segment leaves the stored column
				// untouched.
				if (completeTime > 1)
				{
					cv.put("completeTime", completeTime); // update only if positive
				}
			}
			return cv;
		}

		/**
		 * Sets status 10 and clears pending. When the expected size is known, it snaps the current
		 * size to it, so fractionComplete becomes 1 and the segment contributes its full weight.
		 * Each call also increments the asset's completedCount; the separate video count is left
		 * to downloaderUpdateSegment through the markedComplete flag.
		 */
		@Override
        public void markComplete()
        {
			completeTime = System.currentTimeMillis()/1000;
			downloadStatus = 10;
			pending = false;
			markedComplete = true;
			if (expectedSize > -1){
				currentSize = expectedSize;
			}
            // Changes only the shared in-memory counter; the asset row picks it up the next time
            // getContentValues is written.
            state.completedCount.incrementAndGet();
			applyContribution();
        }

		@Override
		public boolean saveOnCompleteMessage(Context context) {
			CnCLogger.Log.v("Save on Segment complete");
			return update(context, false);
		}

		/**
		 * Updates the row at this record's _id. It returns false when no row matched or when the
		 * provider threw, in which case the exception is logged and not rethrown. A null context
		 * throws IllegalArgumentException before any work is done.
		 */
		@Override
		public boolean update(Context context, boolean urlOnly)
		{
			if (context == null)
			{
				throw new IllegalArgumentException("Invalid Context");
			}
			ContentResolver cr = context.getContentResolver();
            int count = 0;
			try {
				count = cr.update(ContentUris.withAppendedId(FileSegment.SegmentColumns.CONTENT_URI(clientAuthority), id), updatevalues(urlOnly), null, null);
				CnCLogger.Log.dev("updated records " + count);
			} catch (Exception e) {
				CnCLogger.Log.e("failed updating fragment", e);
			}
			boolean rc = true;
			if (count <= 0) {
				rc = false;
			}
            return rc;
		}

		@Override
		public void setFilePath(String path)
		{
			filePath = path;
		}

		/**
		 * Key segments keep the directory buildPath chose but swap the file name for
		 * "key<id>.key". For example, "/base/12-k.bin" with id 12 becomes "/base/key12.key".
		 */
		@Override
		public void generateFilePath() {
			String fp = buildPath(remotePath, getFullSubtype(), id);
			if (encrypted && fp != null)
			{
				fp = fp.substring(0, fp.lastIndexOf("/")) + "/key" + id + ".key";
			}
			setFilePath(fp);
		}

		private String buildPath(String url, String subfolder, int indexer)
		{
			if (TextUtils.isEmpty(url))
				return null;
			try {
				StringBuilder sb = new StringBuilder();
				String cache_file_name = null;
				sb.append(baseDir);
				if (subfolder != null)
				{
					String base = sb.toString();
					sb.append(subfolder + "/");
					// The canonical-path check rejects subfolders such as "../x" that would leave
					// the asset directory. It runs before mkdirs, so no directory is created
					// outside the base.
					if (!isInsideDirectory(base, sb.toString())) {
						CnCLogger.Log.w("Segment subfolder is outside the asset directory: " + subfolder);
						return null;
					}
					java.io.File f = new java.io.File(sb.toString());
					if (!f.exists()) {
						CnCLogger.Log.d("Creating directory: " + sb.toString());
						try {
							// A SecurityException from mkdirs is only logged. The path is still
							// returned, and writing the file later will surface any problem.
							f.mkdirs();
						}catch (SecurityException e) {
							CnCLogger.Log.d("This exception has been handled gracefully.  Logging for tracking purposes.", e);
						}
					}
				}
				URL remotePathUrl = new URL(url);
				String path = remotePathUrl.getPath();
				int fileNameIndex = path.lastIndexOf("/") + 1;
				if (fileNameIndex >= 0) {
					cache_file_name = path.substring(fileNameIndex);
				}
				if (!TextUtils.isEmpty(cache_file_name)) {
					sb.append(indexer + "-" + cache_file_name);
				} else { // the url path has no file name
					sb.append(indexer + ".ts");
				}
				return sb.toString();
			}
			catch (Exception e)
			{
				CnCLogger.Log.d("This exception was eaten with no action.  Logging for tracking purposes.", e);
			}
			return null;
		}

		/**
		 * Walks up the parents of the canonical path and returns true if the path or any of its
		 * ancestors equals the canonical base. An empty base is taken as the current directory.
		 * getCanonicalFile resolves ".." and may throw IOException, which buildPath's catch turns
		 * into a null path.
		 */
		private static boolean isInsideDirectory(String base, String path) throws IOException {
			java.io.File baseFile = new java.io.File(TextUtils.isEmpty(base) ? "." : base).getCanonicalFile();
			for (java.io.File f = new java.io.File(path).getCanonicalFile(); f != null; f = f.getParentFile()) {
				if (f.equals(baseFile)) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean isEncryptionSegment()
		{
			return encrypted;
		}

		@Override
		public String encryptData()
		{
			return encryptData;
		}
		@Override
		public String encryptMethod()
		{
			return encryptMethod;
		}


		@Override
		public String internalFilePath()
		{
			return filePath;
		}
		@Override
		public void setCustomHeaders(Bundle headers)
		{
			customHeaders = CommonUtil.bundleToJsonString(headers, "headers");
		}

		@Override
		public Bundle getCustomHeaders()
		{
			return CommonUtil.jsonStringToBundle(customHeaders, "headers");
		}

		@Override
		public int getLastStatusCode() {
			return lastStatusCode;
		}

		@Override
		public void setStatusCode(int code) {
			lastStatusCode = code;
		}

		@Override
		public double getContentLength() {
			return contentLength;
		}

		@Override
		public void setContentLength(double content_length) {
			contentLength = content_length;
		}

		@Override
		public String getParentUuid() {
			return parentUuid;
		}

		@Override
		public boolean isRawDataSegment() {
			return rawSegment;
		}

		@Override
		public String getRawTag() {
			return rawTag;
		}

		@Override
		public String getRawData() {
			return rawData;
		}

		@Override
		public int getRawParent() {
			return rawParent;
		}

		@Override
		public int getRawId() {
			return rawId;
		}

		@Override
		public String getRawAttribs() {
			return rawAttribs;
		}
	}

	/**
	 * Segments may be added only while the asset row, looked up by uuid under "/cid/", has
	 * errorType 0. A missing row, a null cursor or any exception yields false. Callers then insert
	 * nothing but still rewrite the asset record.
	 */
	private boolean verifyCanAdd(ContentResolver cr) {
		Cursor cursor = null;
		boolean rc = false;
		try
        {
        	// the asset record must exist with download status 0
        	Uri qUri = Uri.parse(File.FileColumns.CONTENT_URI(clientProviderAuth()) + "/cid/" + uuid);
        	cursor = cr.query(qUri, new String[]{"_id", "errorType"}, null, null, null);
            if (cursor != null && cursor.moveToFirst())
            {
            	int assetStatus = (int)cursor.getLong(cursor.getColumnIndex("errorType"));
            	CnCLogger.Log.d("Current asset status is: " + assetStatus);
                rc = (assetStatus == 0);
            }
            else
            {
				if (cursor == null) {
					CnCLogger.Log.e("Error in verifyCanAdd: returned cursor was null");
				} else {
					CnCLogger.Log.e("Error in verifyCanAdd: returned cursor was empty.");
				}
            }
        }
        catch (Exception e)
        {
        	CnCLogger.Log.e("error verifying HLS file instance", e);
        }
        finally
        {
        	if (cursor != null && !cursor.isClosed())
        		cursor.close();
        }
        return rc;
	}

	/**
	 * Every new row starts pending with errorType 1, expected size -1 (unknown), current size 0
	 * and no completion time, and is tied to this asset through parentUuid. fetchLicenses only
	 * attempts license rows whose status is still 1.
	 */
	private ContentValues buildUrlValues(String aUrl)
	{
		ContentValues values = new ContentValues();
		values.put("assetUrl", aUrl);
		values.put("completeTime", -1);
		values.put("currentSize", 0);
		values.put("expectedSize", -1);
		values.put("errorType", 1);
		values.put("pending", 1);
		values.put("parentUuid", uuid);
		return values;
	}

	/**
	 * Layers descriptor fields over the url defaults. Raw rows get pending 0 and are never handed
	 * out for download. License rows (type 7) whose key was already obtained during populate get
	 * status 10, so both license checks count them as done.
	 */
	private ContentValues buildSegmentValues(SegmentDescriptor desc, Context context, ContentResolver cr) {
		ContentValues values = buildUrlValues(desc.url);
		values.put("duration", desc.duration);
		values.put("enc_fragment", desc.encrypted ? 1 : 0);
		values.put("enc_data", desc.encData);
		values.put("enc_method", desc.encMethod);
		values.put("isRaw", desc.raw ? 1 : 0);
		values.put("rawTag", desc.rawTag);
		values.put("rawData", desc.rawData);
		values.put("fileType", desc.fileType);
		values.put("fileSubtype", desc.subfolder);
		values.put("rawAttribs", desc.rawAttribs);
		values.put("rawParent", desc.parentIndex);
		values.put("rawId", desc.index);

		if (desc.raw) {
			values.put("pending", 0);
		}
		if (desc.fileType == 7 && desc.needsLicense) {
			values.put("errorType", 10);
		}
		return values;
	}

	/**
	 * Constructor for root record, stubs out all the entries
	 */
	private VirtuosoSegmentedFile(int contentType)
	{
		super(4, contentType);
		// expectedSize starts at 0 rather than unknown, and contentLength starts at -1. "VOD" and
		// "3" are defaults that the HLS factory overrides.
		expectedSize = 0;
		contentLength = -1;
		currentSize.set(0);
		playlistType = "VOD";
		hlsVersion = "3";
		state = new SegmentedFileState();
	}

	/**
	 * Constructor from parcel
	 *
	 * @param chunk Parcel to init from
	 */
	public VirtuosoSegmentedFile(Parcel chunk) {
		// state must exist before readFromParcel, which fills its counters. This constructor does
		// not chain to the int constructor, so only field initializers apply before the parcel is
		// read.
		state = new SegmentedFileState();
		readFromParcel(chunk);
	}

	VirtuosoSegmentedFile() {
		this(4);
	}

	/**
	 * HLS construction. It requires a non-empty asset id, and playlist type and version come from
	 * the caller in place of the defaults.
	 */
	private VirtuosoSegmentedFile(String aAssetId, String aMetadata, boolean downloadEncryption, String aPlaylistType, String aVersion, int contentType) {
		this(contentType);
		if (TextUtils.isEmpty(aAssetId)) {
			throw new IllegalArgumentException("aAssetId must be provided");
		}
		assetId = aAssetId;
		metadata = aMetadata;
		encryptDownloads = downloadEncryption;
		playlistType = aPlaylistType;
		hlsVersion = aVersion;
		state = new SegmentedFileState();
		CnCLogger.Log.d("created new HLS asset with download encryption [" + encryptDownloads + "] type [" + playlistType + "] version ["
				+ hlsVersion + "]");
	}

	/**
	 * Shared by the HSS and DASH factories. Download encryption is turned off and the version is
	 * set to "2".
	 */
	private VirtuosoSegmentedFile(String aAssetId, String aMetadata, int contentType) {
		this(contentType);
		if (TextUtils.isEmpty(aAssetId)) {
			throw new IllegalArgumentException("aAssetId must be provided");
		}
		assetId = aAssetId;
		metadata = aMetadata;
		encryptDownloads = false;
		hlsVersion = "2";
		state = new SegmentedFileState();
	}

	/**
	 * The subContentType column is read first because the chained constructor needs it, and then
	 * every other asset column is applied on top.
	 */
	VirtuosoSegmentedFile(Cursor cursor) {
		this(cursor.getInt(cursor.getColumnIndex("subContentType")));
		state = new SegmentedFileState();
		readFromCursor(cursor);
	}

	@NonNull
	public static VirtuosoSegmentedFile newHlsFile(String aAssetId, String aMetadata, boolean downloadEncryption, String aPlaylistType, String aVersion) {
		return new VirtuosoSegmentedFile(aAssetId, aMetadata, downloadEncryption, aPlaylistType, aVersion, 6);
	}

	@NonNull
	public static VirtuosoSegmentedFile newHssFile(String aAssetId, String aMetadata) {
		return new VirtuosoSegmentedFile(aAssetId, aMetadata, 7);
	}

	@NonNull
	public static VirtuosoSegmentedFile newDashFile(String aAssetId, String aMetadata) {
		return new VirtuosoSegmentedFile(aAssetId, aMetadata, 8);
	}

	@Override
	public String toString() {
		// Summary for logs, showing sizes in bytes and both the total and video fragment counts.
		return "VirtuosoSegmentedFile:[ asset: " + assetId + ", curr_size: " + currentSize.longValue() + ", expected_size: " + (long) expectedSize
				+ ", frags: [ total: " + state.fragmentCount + ", complete: " + state.completedCount.get() + "], videofrags: [ total: " + state.videoFragmentCount
				+ ", complete: " + state.videoCompletedCount.get() + "]]";
	}

	/**
	 * The column names here must match the keys getContentValues writes, since the two methods
	 * round-trip the asset row. activePercentOfDownloads restores the accumulated fraction from
	 * its raw long bits.
	 */
	void readFromCursor(Cursor cursor) {
		setAssetId(cursor.getString(cursor.getColumnIndex("assetId")));
		setCurrentSize(cursor.getLong(cursor.getColumnIndex("currentSize")));
		setExpectedSize(cursor.getLong(cursor.getColumnIndex("expectedSize")));
		setContentLength(cursor.getLong(cursor.getColumnIndex("contentLength")));
		metadata = cursor.getString(cursor.getColumnIndex("description"));
		assetUrl = cursor.getString(cursor.getColumnIndex("assetUrl"));
		setDownloadStatus((int) cursor.getLong(cursor.getColumnIndex("errorType")));
		setLocalBaseDir(cursor.getString(cursor.getColumnIndex("filePath")));
		setUuid(cursor.getString(cursor.getColumnIndex("uuid")));
		setPending(cursor.getShort(cursor.getColumnIndex("pending")) == 1);
		setId(cursor.getInt(cursor.getColumnIndex("_id")));
		setCompletionTime(cursor.getLong(cursor.getColumnIndex("completeTime")));
		setClientProviderAuth(cursor.getString(cursor.getColumnIndex("clientAuthority")));
		hlsVersion = cursor.getString(cursor.getColumnIndex("hlsVersion"));
		playlistType = cursor.getString(cursor.getColumnIndex("playlistType"));
		state.fragmentCount = cursor.getInt(cursor.getColumnIndex("hlsFragmentCount"));
		state.videoFragmentCount = cursor.getInt(cursor.getColumnIndex("hlsVideoFragmentCount"));
		retries = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
		state.completedCount.set(cursor.getInt(cursor.getColumnIndex("hlsFragmentCompletedCount")));
		state.videoCompletedCount.set(cursor.getInt(cursor.getColumnIndex("hlsVideoFragmentCompletedCount")));
		bitRate = cursor.getLong(cursor.getColumnIndex("bitrate"));
		audioBitRate = cursor.getLong(cursor.getColumnIndex("audio_bitrate"));
		targetDuration = cursor.getLong(cursor.getColumnIndex("targetDuration"));
		duration = cursor.getLong(cursor.getColumnIndex("durationSeconds"));
		playbackManifest = cursor.getString(cursor.getColumnIndex("manifest_string"));
		if (playbackManifest == null) {
			playbackManifest = "";
		}
		// Stored as 1 or 0; any other value reads as false.
		encryptDownloads = cursor.getInt(cursor.getColumnIndex("hlsdownloadEncryptionKeys")) == 1;
		setContentState(cursor.getInt(cursor.getColumnIndex("contentState")));
		setErrorCount(cursor.getLong(cursor.getColumnIndex("errorCount")));
		setStartWindow(cursor.getLong(cursor.getColumnIndex("startWindow")));
		setEndWindow(cursor.getLong(cursor.getColumnIndex("endWindow")));
		setEap(cursor.getLong(cursor.getColumnIndex("eap")));
		setEad(cursor.getLong(cursor.getColumnIndex("ead")));
		setFirstPlayTime(cursor.getLong(cursor.getColumnIndex("firstPlayTime")));
		customHeaders = cursor.getString(cursor.getColumnIndex("customHeaders"));
		setStatusCode(cursor.getInt(cursor.getColumnIndex("httpStatusCode")));
		setFeedUuid(cursor.getString(cursor.getColumnIndex("feedUuid")));
		setAutoCreated(cursor.getInt(cursor.getColumnIndex("autoCreated")) == 1);
		setSubscribed(cursor.getInt(cursor.getColumnIndex("subscribed")) == 1);
		retries = cursor.getInt(cursor.getColumnIndex("hlsRetryCount"));
		hlsCodecs = cursor.getString(cursor.getColumnIndex("hlsCodecs"));
		width = cursor.getInt(cursor.getColumnIndex("width"));
		height = cursor.getInt(cursor.getColumnIndex("height"));
		state.errorCount.set(cursor.getInt(cursor.getColumnIndex("segmentErrorCount")));
		downloadPermissionCode = cursor.getInt(cursor.getColumnIndex("downloadPermissionCode"));
		assetDownloadLimit = cursor.getInt(cursor.getColumnIndex("assetDownloadLimit"));
		contentProtected = cursor.getInt(cursor.getColumnIndex("protected")) == 1;
		unsupportedProtection = cursor.getInt(cursor.getColumnIndex("unsupportedProtection")) == 1;
		protectionUuid = cursor.getString(cursor.getColumnIndex("protectionUuid"));
		hasAllLicenses = cursor.getInt(cursor.getColumnIndex("hasAllLicenses")) == 1;
		// The permission response is stored as a Base64-serialized object and cast back after
		// deserialization.
		downloadPermissionResponse = (IAssetPermission) Common.Base64Serialization.deserialize(cursor.getString(cursor.getColumnIndex("downloadPermissionResponse")));
		state.fractionComplete.setRawLongBits(cursor.getLong(cursor.getColumnIndex("activePercentOfDownloads")));
	}

	/**
	 * Everything after the super call must be read by readFromParcel in exactly this order and
	 * with the same types. The manifest goes out as an int length followed by gzip bytes. If
	 * compression throws, the plain manifest bytes are written instead.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out,flags);
		writeStringProperty(out, localBaseDir);
		out.writeInt(state.fragmentCount);
		out.writeInt(state.videoFragmentCount);
		out.writeInt(state.completedCount.get());
		out.writeInt(state.videoCompletedCount.get());
		out.writeLong(bitRate);
		out.writeLong(audioBitRate);
		byte[] manifestBytes = playbackManifest.getBytes();
		try {
			manifestBytes = gzipCompress(playbackManifest);
		}
		catch (IOException e) {

		}
		// The explicit length lets readFromParcel size its buffer before calling readByteArray,
		// which needs an array of the written length.
		out.writeInt(manifestBytes.length);
		out.writeByteArray(manifestBytes);
		out.writeLong(targetDuration);
		out.writeInt(encryptDownloads ? 1 : 0);
		writeStringProperty(out, hlsVersion);
		writeStringProperty(out, playlistType);
		writeStringProperty(out, hlsCodecs);
		out.writeInt(width);
		out.writeInt(height);
		out.writeInt(contentProtected ? 1 : 0);
		out.writeInt(unsupportedProtection ? 1 : 0);
		out.writeInt(hasAllLicenses ? 1 : 0);
		writeStringProperty(out, protectionUuid);
		out.writeLong(duration);
		out.writeInt(state.errorCount.get());
        out.writeLong(state.fractionComplete.rawLongBits());
	}

	/**
	 * Mirrors writeToParcel field for field. If decompression fails, playbackManifest keeps its ""
	 * initializer.
	 */
	@Override
	protected void readFromParcel(Parcel chunk) {
		super.readFromParcel(chunk);
		localBaseDir = readStringProperty(chunk);
		state.fragmentCount = chunk.readInt();
		state.videoFragmentCount = chunk.readInt();
		state.completedCount.set(chunk.readInt());
        state.videoCompletedCount.set(chunk.readInt());
		bitRate = chunk.readLong();
		audioBitRate = chunk.readLong();
		byte[] manifestBytes = new byte[chunk.readInt()];
		chunk.readByteArray(manifestBytes);
		try {
			playbackManifest = gzipDecompress(manifestBytes);
		} catch (IOException e) {
			// if this fails we just won't have a manifest
		}
		targetDuration = chunk.readLong();
		encryptDownloads = chunk.readInt() == 1;
	    hlsVersion = readStringProperty(chunk);
		playlistType = readStringProperty(chunk);
		hlsCodecs = readStringProperty(chunk);
		width = chunk.readInt();
		height = chunk.readInt();
		contentProtected = chunk.readInt() == 1;
		unsupportedProtection = chunk.readInt() == 1;
		hasAllLicenses = chunk.readInt() == 1;
		protectionUuid = readStringProperty(chunk);
		duration = chunk.readLong();
		state.errorCount.set(chunk.readInt());
        state.fractionComplete.setRawLongBits(chunk.readLong());
	}

	/**
	 * getBytes uses the platform default charset, and gzipDecompress decodes with the same
	 * default, so the round trip matches on one device. Closing the gzip stream finishes the
	 * compressed data before the bytes are taken.
	 */
	private static byte[] gzipCompress(String str) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
		GZIPOutputStream gzip = new GZIPOutputStream(out);
		gzip.write(str.getBytes());
		gzip.close();
		byte[] ret = out.toByteArray();
		out.close();
		return ret;
	}

	/**
	 * Reads the inflated data in 32-byte steps until read returns -1 at the end of the stream.
	 */
	private static String gzipDecompress(byte[] compressed) throws IOException {
		ByteArrayInputStream in = new ByteArrayInputStream(compressed);
		GZIPInputStream gzip = new GZIPInputStream(in, 32);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[32];
		int len;
		while ((len = gzip.read(buf)) != -1) {
			out.write(buf, 0, len);
        }
		gzip.close();
		in.close();
		// decode once so that multi-byte characters split across reads stay intact
		return new String(out.toByteArray());
	}

	// CONSTANTS FOR HLS ----------------------------------
	static final String TEMPLATED_SUB_FOLDER_TAG = "TEMPLATED_CNC_SUBFOLDER";

	@Override
	public boolean isContentProtected() {
		return contentProtected;
	}

	@Override
	public String contentProtectionUuid() {
		return protectionUuid;
	}

	/**
	 * Returns false below API 18 or when nothing is protected, and returns true at once if every
	 * license is already held. Otherwise the work runs on a new thread while the caller blocks on
	 * mainLatch, so the call is synchronous for the caller. Licenses are fetched one at a time
	 * because each fetch waits on its own latch. Any failure sets unsupportedProtection.
	 */
	@Override
	public boolean fetchLicenses(final Context context) {
		if (Build.VERSION.SDK_INT < 18) {
			CnCLogger.Log.d("Not retrieving licenses API is less than 18");
			return false;
		}
		if (!contentProtected) {
			return false; // no licensed segments
		}
		if (hasAllLicenses) {
			return true;
		}
		final CountDownLatch mainLatch = new CountDownLatch(1);
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				// acquire the licenses for all license segments that are still pending
				try {
					List<ISegment> licSegs = getLicenseSegments(context);
					int totalTries = licSegs.size();
					IEngVirtuosoFileSegment seg = null;
					final LicenseCounter counter = new LicenseCounter();
					ILicenseManager lm = LicenseManager.buildWithAsset(context, VirtuosoSegmentedFile.this);
					// Bit 1 of the manager's supported flags gates every Widevine fetch below.
					// Without it, pending license rows are left as they are.
					boolean retrieveWidevine = (lm.supportedLicenseFlags() & 1) > 0;
					for (ISegment s : licSegs) {
						seg = (IEngVirtuosoFileSegment)s;
						// Rows already at status 10 count toward the total without any work. Rows
						// at status 1 with a recognised scheme id in rawData are fetched, and rows
						// at any other status are skipped.
						if (seg.getDownloadStatus() == 10) {
							counter.count++;
						}
						else if (seg.getDownloadStatus() == 1) {
							String cacheId = seg.getRawData();
							if (TextUtils.isEmpty(cacheId)) {
								continue;
							}
							// rawData holds the scheme uuid string that populateFromMpd stored on
							// each Widevine license row, compared here without regard to case.
							if (cacheId.equalsIgnoreCase(UUIDS.WIDEVINE_UUID.toString()) && retrieveWidevine) {
								KeyFetcher fetcher = null;
								final IEngVirtuosoFileSegment finalSeg = seg;
								final CountDownLatch latch = new CountDownLatch(1);
								try {
									final Context ctx = CommonUtil.getApplicationContext();
									fetcher = new KeyFetcher(ctx, UUIDS.WIDEVINE_UUID, lm, new KeyFetcher.KeyResponseHandler() {

										@Override
										public void onProvisioned() {
											CnCLogger.Log.d("onProvisioned");
										}

										@Override
										public void onKeyResponse(String cacheId, byte[] data, Exception e) {
											if (e != null) {
												if (e instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
													unsupportedProtection = true;
												}
												CnCLogger.Log.e("onKeyResponse: ", e);
											} else {
												CnCLogger.Log.d("onKeyResponse: received " + data.length + " bytes for cacheid: " + cacheId);
												// On success, the row is persisted at status 10
												// right away, so a later hasLicenses call sees it
												// even if this run stops partway.
												finalSeg.setDownloadStatus(10);
												finalSeg.update(context, false);
												counter.count++;
											}
											latch.countDown();
										}
									}, null);
									final String remotePath = seg.getRemotePath();
									if (TextUtils.isEmpty(remotePath)) {
										throw new Exception("Unable to retrieve license without path");
									}
									// An http or https remote path is an initialization segment to
									// parse as fragmented MP4. Any other value is the base64 pssh
									// that populateFromMpd stored as the row's url.
									if (remotePath.startsWith("http://") || remotePath.startsWith("https://")) {
										fetcher.fetch(remotePath, new FragmentedMp4Extractor());
									} else {
										// the remote path holds the init data; the key may already be stored
										if (lm.getKey(CommonUtil.getApplicationContext(), remotePath) == null) {
											fetcher.drmInitData(new IDrmInitData() {
												@Override
												public SchemeInitData get(UUID schemeUuid) {
													// Decodes the stored pssh without line wrapping and
													// hands it over as MP4 init data.
													return new SchemeInitData("video/mp4", Base64.decode(remotePath, Base64.NO_WRAP));
												}
											});
										}
										else {
											// set as complete as we have license and don't need to fetch one.
											CnCLogger.Log.d("key already set for cacheid: " + remotePath);
											// A key already held for this pssh means no request is
											// needed. The row is marked complete, and the latch is
											// released here because no callback will fire.
											seg.setDownloadStatus(10);
											seg.update(context, false);
											counter.count++;
											latch.countDown();
										}
									}
								} catch (UnsupportedDrmException e){
									CnCLogger.Log.e("fetchLicenses : ", e);
									unsupportedProtection = true;
									latch.countDown();
								} catch (Exception e) {
									CnCLogger.Log.e("fetchLicenses : ", e);
									unsupportedProtection = true;
									latch.countDown();
								}
								// Waits until the callback or one of the catch blocks counts down,
								// then always closes the fetcher before the next license row.
								try {
									latch.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} finally {
									if (fetcher != null) {
										fetcher.close();
									}
								}
							}
						}
					}
					// True only when every license row ended at status 10. For example, 3 license
					// rows with 2 complete gives false. With no license rows at all, 0 == 0 gives
					// true.
					hasAllLicenses = (counter.count == totalTries); // all are complete
				} catch (Exception e) {
					CnCLogger.Log.e("Problem checking Licenses.", e);
				}
				mainLatch.countDown();
			}
		});
		t.start();
		try {
			// An interrupt ends the wait early, and the method then returns whatever
			// hasAllLicenses holds at that moment.
			mainLatch.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return hasAllLicenses;
	}

    @Override
    public int incrementAndGetSegmentErrorCount() {
        return state.errorCount.incrementAndGet();
    }

    @Override
    public void resetSegmentErrorCount() {
        state.errorCount.set(0);
    }

	/**
	 * Non-blocking check that counts license rows already at status 10 without fetching anything.
	 * Unprotected content returns true. If the query throws, the previous cached value is
	 * returned.
	 */
	@Override
	public boolean hasLicenses(Context context) {
		if (unsupportedProtection)
			return false; // unsupported protection type,
		if (contentProtected && !hasAllLicenses) {
			try {
				List<ISegment> licSegs = getLicenseSegments(context);
				int totalTries = licSegs.size();
				IEngVirtuosoFileSegment seg = null;
				int tries = 0;
				for (ISegment s : licSegs) {
					seg = (IEngVirtuosoFileSegment)s;
					if (seg.getDownloadStatus() == 10) {
						tries++;
					}
				}
				hasAllLicenses = (tries == totalTries); // all are complete
			} catch (Exception e) {
				CnCLogger.Log.e("Problem checking Licenses.", e);
				return hasAllLicenses;
			}
		}
		else {
			return true; // no licensed segments
		}
		return hasAllLicenses;
	}

	@Override
	public boolean contentProtectionTypeIsSupported() {
		return !unsupportedProtection;
	}

	@Override
	public boolean downloadEncryptionKeys()
	{
		return encryptDownloads;
	}

	/**
	 * The no-argument constructor's content type 4 is resolved from the audio bitrate: 7 when an
	 * audio bitrate was recorded, otherwise 6. Every other content type is returned unchanged.
	 */
	@Override
	public int segmentedFileType() {
		if (subContentType == 4) {
			if (audioBitRate > 0) {
				return 7;
			}
			return 6;
		}
		return subContentType;
	}

	@Override
	public String version()
	{
		return hlsVersion;
	}

	@Override
	public String playlistType()
	{
		return playlistType;
	}

	@Override
	public String codecs() { return hlsCodecs; }

	/**
	 * Appends a missing trailing "/" and stores it back, so buildPath can append names directly.
	 */
	@Override
	public String getLocalBaseDir()
	{
		if (!TextUtils.isEmpty(localBaseDir))
		{
			if (!localBaseDir.endsWith("/"))
				localBaseDir = localBaseDir + "/";
		}
		return localBaseDir;
	}

	@Override
	public void setValidatedFinalSize(double aSize)
	{
		currentSize.set(aSize);
	}

	/**
	 * Once the asset is at status 10, the actual downloaded size is reported. Once video chunks
	 * complete, the size is extrapolated. For example, 30 MB downloaded across 10 of 120 video
	 * fragments gives 3 MB × 120 = 360 MB. The downloaded total includes the bytes of non-video
	 * segments too.
	 */
	@Override
	public double getExpectedSize()
	{
		int completedFragments = 0;
		if (10 == downloadStatus) {
			return currentSize.get(); // previously stored
		} else {
			completedFragments = state.videoCompletedCount.get();
		}
		// With nothing complete and exactly one video fragment, known per-segment sizes are used
		// instead. The video size plus the sum of the other known sizes is returned when the video
		// size is known. DASH with an unknown video size falls back to the stored estimate. With
		// known audio sizes, the average known non-video size is multiplied by fragmentCount, for
		// example 400 KB over 4 segments × 50 fragments = 5000 KB.
		if (completedFragments == 0) {
			if (state.videoFragmentCount == 1)
			{
				double exSize = 0;
				int knownSizeCount = 0;
				long val = 0;
				boolean avgAudio = false;
				// Loads every non-raw segment row, so this branch costs a full provider query each
				// time it runs.
				List<ISegment> segs = getSegments(CommonUtil.getApplicationContext());
				for (ISegment seg : segs) {
					SegmentRecord r = (SegmentRecord) seg;
					if (r.type == 2) {
						val = (long) (r.expectedSize > 0 ? r.expectedSize : -1);
					} else {
						if (r.expectedSize > 0) {
							exSize += r.expectedSize;
							if (!avgAudio) {
								// only avg audio
								avgAudio = r.type == 3;
							}
							knownSizeCount++;
						}
					}
				}
				if (segmentedFileType() == 8 && val <= 0) {
					return expectedSize;
				}

				if (val > 0)
				{
					return exSize + val;
				}
				if (avgAudio) {
					double avg = exSize / knownSizeCount;
					return avg * (double)state.fragmentCount;
				}
				return expectedSize;
			}
			return expectedSize; // whatever in db already
		} else {
			double current = currentSize.get();
			double avgPerChunk = current / completedFragments;
			CnCLogger.Log.d("cur(" + current + ") comp(" + completedFragments + ") exp(" + (avgPerChunk * state.videoFragmentCount) + ")");
			// our size is simply our average size per chunk * N
			return avgPerChunk * state.videoFragmentCount;
		}
	}

	@Override
	public int getTotalSegments()
	{
		return state.fragmentCount;
	}

	@Override
	public int getSegmentErrorCount() {
        return state.errorCount.get();
	}

	@Override
	public int getTotalSegmentsComplete()
	{
		return state.completedCount.get();
	}

	@Override
	public void setCompletedCount(int aCount)
	{
        state.completedCount.set(aCount);
	}

	@Override
	public int getVideoCompletedCount()
	{
		return state.videoCompletedCount.get();
	}

	@Override
	public void setVideoCompletedCount(int aCount)
	{
        state.videoCompletedCount.set(aCount);
	}

	/**
	 * Returns the sum of segment contributions, and 0 before any segments exist.
	 */
	@Override
	public double getFractionComplete()
	{
		if (state.fragmentCount > 0)
		{
			// In this case we return the total fraction of complete downloadable pieces
			double percent = state.fractionComplete.get();
			CnCLogger.Log.dev("Calculating fraction complete  = " + percent );
			return state.fractionComplete.get();
		}
		else return 0;
	}

	@Override
	public void setLocalBaseDir(String aDestinationDirectory)
	{
		localBaseDir = aDestinationDirectory;
	}

	int width = -1;
	int height = -1;
	/**
	 * Expects the form "WIDTHxHEIGHT", for example "1280x720" gives 1280 and 720. Any other shape
	 * leaves the previous values, -1 by default. A non-numeric part makes parseInt throw
	 * NumberFormatException.
	 */
	public void setResolution(String res) {
		if (TextUtils.isEmpty(res)) {
			return;
		}
		String[] parts = res.split("x");
		if (parts.length == 2)
		{
			width = Integer.parseInt(parts[0]);
			height = Integer.parseInt(parts[1]);
		}
		CnCLogger.Log.d("updated HLS asset resolution " + width + "x" + height);
	}

	@Override
	public int getWidth() {
		return width;
	}

	@Override
	public int getHeight() {
		return height;
	}

	/**
	 * Inserts plain urls as fileType 2 in batches of 500. For example, 1200 urls go in as [0,500),
	 * [500,1000) and [1000,1200). The loop stops at the first batch where the provider reports 0
	 * rows or throws. Every inserted row counts toward both the total and the video fragment
	 * counts, and then the asset row is rewritten.
	 */
	@Override
	public int addSegments(Context context, List<String> aFragmentUrls) {
		if (aFragmentUrls == null)
			throw new IllegalArgumentException("aFragmentUrls cannot be null");
		
		int rc = 0;
		if (context == null)
			throw new IllegalArgumentException("Invalid Context");
		
		ContentResolver cr = context.getContentResolver();
		if (verifyCanAdd(cr)) {
			int total = aFragmentUrls.size();
			int startd = 0;
			int stopDex = Math.min(sqliteBulkInsertMaxItems,total);

			while( startd < total) {
				List<String> subSection = aFragmentUrls.subList(startd, stopDex);
				ContentValues[] contents = new ContentValues[subSection.size()];

				for (int i=0; i < subSection.size();i++) {
					contents[i] = buildUrlValues(subSection.get(i));
					contents[i].put("fileType", 2);
				}

				ContentProviderClient client = null;
				try
				{
					// A provider client is acquired and released for each batch; the finally block
					// releases it even when bulkInsert throws.
					client = cr.acquireContentProviderClient(clientProviderAuth());
					int insertd = client.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()),contents);
					if (insertd <= 0) {
						break;
					}
					startd += insertd;
					rc += insertd;
				} catch(Exception e) {
					CnCLogger.Log.e("failure bulk insert on fragment list",e);
					break;
				}
				finally {
				    if (client != null) client.release();
				}
				// The next window starts after the rows actually inserted, so a partial insert is
				// retried from the first row that was not stored.
				stopDex =  Math.min((startd + sqliteBulkInsertMaxItems) , total);

			}
		}
		// we need to set fragmentcount up for correct completion calcs
		state.fragmentCount += rc;
		state.videoFragmentCount += rc;
		updateAssetRecord(context);
		return rc;
	}

	/**
	 * Stores one playlist entry for this uuid in the root manifest table. An
	 * HlsPlaylistInfoAdapter payload supplies only the entry text with type 2. An HlsMediaInfo
	 * payload also supplies language, type and subfolder. Any other payload, or empty entry text,
	 * stores nothing, and insert failures are only logged.
	 */
	private void insertRootManifest(Context context, Object payload) {
		if (context == null)
		{
			throw new IllegalArgumentException("Invalid Context");
		}
		if (payload == null)
		{
			return;
		}
		String manifestLine = null;
		String language = null;
		String subFolder = null;
		int type = 2;
		if (payload instanceof HlsPlaylistInfoAdapter) {
			manifestLine = ((HlsPlaylistInfoAdapter)payload).getLine();
		}
		else if (payload instanceof HlsMediaInfo) {
			manifestLine = ((HlsMediaInfo)payload).getLineWithUriTag();
			language = ((HlsMediaInfo)payload).getLanguage();
			type = ((HlsMediaInfo)payload).getManifestType();
			subFolder = ((HlsMediaInfo)payload).getSubFolder();
		}
		if (TextUtils.isEmpty(manifestLine)) {
			return;
		}
		ContentResolver cr = context.getContentResolver();
		ContentValues cv = new ContentValues();
		cv.put("uuid",uuid);
		cv.put("line",manifestLine);
		cv.put("lang",language);
		cv.put("sub_folder",subFolder);
		cv.put("type",type);
		try {
			CnCLogger.Log.d("Inserting root manifest into " + uuid + " info for: " + manifestLine);
			cr.insert(RootManifest.RootManifestColumns.CONTENT_URI(clientProviderAuth()), cv);
		} catch (Exception e) {
			CnCLogger.Log.e("Root Manifest insertion failed", e);
		}
	}

	/**
	 * Inserts descriptors in batches of 250. rc counts only non-raw rows and rcv only non-raw rows
	 * of type 2, so raw rows are stored but never count toward progress. For example, a batch of
	 * 10 raw and 240 media rows, 200 of them video, adds 240 and 200. The return value is that
	 * non-raw count, not the number of rows stored.
	 */
	private int addSegmentDescriptors(Context context, List<SegmentDescriptor> aFragmentList) {
		if (aFragmentList == null)
			throw new IllegalArgumentException("aFragments cannot be null");
		
		int rc = 0;
		int rcv = 0;
		if (context == null)
		{	
			throw new IllegalArgumentException("Invalid Context");
		}
		ContentResolver cr = context.getContentResolver();
		if (verifyCanAdd(cr))
		{
			int total = aFragmentList.size();
			int insertd = 0;
			int startd = 0;
			int stopDex = Math.min(SEGMENT_DESCRIPTOR_BULK_INSERT_MAX_ITEMS,total);

			while( startd < total) {
				List<SegmentDescriptor> subSection = aFragmentList.subList(startd, stopDex);
				ContentValues[] contents = new ContentValues[subSection.size()];
				int fCount = 0;
				int vCount = 0;
				for (int i=0; i < subSection.size();i++) {

					contents[i] = buildSegmentValues(subSection.get(i),context,cr);
					CnCLogger.Log.d("AssetUuid" +  getUuid().toString() + " addSegmentDescriptors: Adding Segment Values: " + contents[i].toString());
					if (!subSection.get(i).raw) {
					    fCount++;
						if (subSection.get(i).fileType == 2) {
							vCount++;
						}
					}
				}

				ContentProviderClient client = null;
				try
				{
					client = cr.acquireContentProviderClient(clientProviderAuth());
					insertd = client.bulkInsert(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()),contents);
					if (insertd <= 0) {
						break;
					}
					startd += insertd;
					// The whole batch's counts are added once the provider reports at least one
					// row inserted.
					rc += fCount;
					rcv += vCount;
				} catch(Exception e) {
					CnCLogger.Log.e("failure bulk insert on fragment list",e);
					break;
				}
				finally {
				    if (client != null) client.release();
				}
				stopDex =  Math.min((startd + SEGMENT_DESCRIPTOR_BULK_INSERT_MAX_ITEMS) , total);

			}
		}
		else {
			CnCLogger.Log.d("Failed to pass verifyCanAdd() check!");
		}
		// we need to set fragmentcount up for correct completion calcs
		state.fragmentCount += rc;
		state.videoFragmentCount += rcv;
		CnCLogger.Log.d("AssetUuid" +  getUuid().toString() + " addSegmentDescriptors: Added total frags " + rc + " of which video are "  + rcv);
		updateAssetRecord(context);
		return rc; // rows inserted
	}

	/**
	 * Writes the full getContentValues set to the asset row by id. That includes getExpectedSize,
	 * which in one case queries every segment row. A null context skips the write.
	 */
	private void updateAssetRecord(Context context) {
		if (context == null) {
			return;
		}
		Uri uriXX = Uri.parse(Assets.baseUri(clientProviderAuth()) + "/content");
		ContentResolver cr = context.getContentResolver();
		Uri asset = ContentUris.withAppendedId(uriXX, id);
		cr.update(asset, getContentValues(), null, null);
	}

	/**
	 * Deletes every segment row whose parent is this asset's uuid. Failures are logged, not
	 * thrown.
	 */
	@Override
	public void removeSegments(ContentResolver aResolver) {
		if (aResolver == null)
			throw new IllegalArgumentException("Invalid Resolver");
		try {
			Uri uriXX = Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + uuid);
			aResolver.delete(uriXX, null, null);
		} catch (Exception e) {
			CnCLogger.Log.e("failed removing segments", e);
		}
	}
	
	/**
	 * Consumes the markedComplete flag that markComplete set, so a type 2 segment bumps
	 * videoCompletedCount only once even if it is saved again. Then it writes the full progress
	 * columns.
	 */
	@Override
	public boolean downloaderUpdateSegment(Context context, IEngVirtuosoFileSegment aSegment)
	{
		if (aSegment.isMarkedComplete()) {
			aSegment.setMarkedComplete(false);
			if (aSegment.getType() == 2) {
                state.videoCompletedCount.getAndIncrement();
			}
		}
		return aSegment.update(context,false);
	}

	@Override
	public int getCompletedCount(Context context) {
		if (context == null)
		{
			throw new IllegalArgumentException("Invalid Context");
		}

		ContentResolver cr = context.getContentResolver();
		return completedCount(cr);	
	}

	/**
	 * Returns the in-memory completed count; the resolver is only checked for null.
	 */
	int completedCount(ContentResolver cr)
	{
		if (cr == null)
			throw new IllegalArgumentException("Invalid cr");
	    return state.completedCount.get();
	}

	/**
	 * The current page of pending rows, consumed from the front by getNextDownloadSegment. It is
	 * null between finalizeDownloadSegmentProvider and the next init or fetch.
	 */
	List<IEngVirtuosoFileSegment> pendingSegments = null;

	/**
	 * Highest id handed out so far. Each refresh loads only greater ids, so rows come out in
	 * ascending order and rows already handed out are not reloaded while still pending.
	 */
	int lastSegmentId = 0;

	/**
	 * Cursor from the last refresh, kept until the next refresh or finalize closes it.
	 */
	Cursor segmentCursor = null;

	/**
	 * Loads up to downloadCacheSize rows that are non-raw, pending, not at status 10 and above
	 * lastSegmentId. Ids in aLoaded, which the caller already holds, are dropped. An exception is
	 * logged and leaves the page empty or partly filled.
	 */
	private void refreshCursor(Context context, Set<Integer> aLoaded)
	{
		closeCursor();
		if (context == null)
		{
			throw new IllegalArgumentException("Invalid Context");
		}
 		ContentResolver cr = context.getContentResolver();
		if (pendingSegments.size() > 0) {
			CnCLogger.Log.d("ERROR ERROR ERROR Download Cache should be empty!!!!!!!!!! ");
		}
		pendingSegments.clear();
		try
		{
			// The LIMIT clause is appended to the sort order, so the provider's query returns at
			// most downloadCacheSize rows starting from the lowest id.
			String sortOrder = "_id ASC LIMIT 0, " + downloadCacheSize;
			String selectionString = "isRaw=0 AND errorType<>10 AND pending=1 AND _id>" + lastSegmentId;

			Uri uriXX = Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + uuid);
		    segmentCursor = cr.query(uriXX, null, selectionString , null,sortOrder );
		    if (segmentCursor != null && segmentCursor.moveToFirst()) {
				do
				{ 
					IEngVirtuosoFileSegment s = new SegmentRecord(segmentCursor, this);
					if (aLoaded.contains(s.getId())) {
						CnCLogger.Log.w("segment : " + s.getId() + " for ["+uuid+"] already loaded!! discarding...");
					} else {
						pendingSegments.add(s);
					}
				}
				while (segmentCursor.moveToNext());
			}
		}
		catch(Exception e)
		{
            CnCLogger.Log.e("problem refreshCursor for ["+uuid+"]", e);
		}
	}

	private void closeCursor() {
		if (segmentCursor != null) {
			if (!segmentCursor.isClosed()) {
			    segmentCursor.close();
			}
			segmentCursor = null;
		}

	}

	@Override
	public void initDownloadSegmentProvider() {
		CnCLogger.Log.d(" INITIALIZING SEGMENT PROVIDER");
		// Resets the id watermark so the next refresh starts again from the first pending row.
		// Call it before a run of getNextDownloadSegment calls.
		lastSegmentId = 0;
		if (pendingSegments == null)
		{
			pendingSegments = new ArrayList<IEngVirtuosoFileSegment>(downloadCacheSize);
		}
	}

	/**
	 * Closes the cursor and drops the page. The next getNextDownloadSegment call recreates the
	 * list, but it keeps lastSegmentId, so it resumes above the last id handed out.
	 */
	@Override
	public void finalizeDownloadSegmentProvider() {
		closeCursor();
		if  (pendingSegments != null) {
			pendingSegments.clear();
			pendingSegments = null;
		}
	}

	/**
	 * Both overloads are synchronized on the asset, so two downloader threads cannot receive the
	 * same record.
	 */
	@Override
	public synchronized IEngVirtuosoFileSegment getNextDownloadSegment(Context context) {
		return  getNextDownloadSegment(context,new HashSet<Integer>());
	}

	/**
	 * Refills the page only when it is empty and returns null once no qualifying rows remain. For
	 * example, with a cache of 10, the first call loads ids 1–10 and returns 1, and the eleventh
	 * call refreshes with _id > 10.
	 */
	@Override
	public synchronized IEngVirtuosoFileSegment getNextDownloadSegment(Context context, Set<Integer> aLoaded) {
		IEngVirtuosoFileSegment s = null;
		if (pendingSegments == null || pendingSegments.isEmpty()) {
			if (pendingSegments == null) {
				pendingSegments = new ArrayList<IEngVirtuosoFileSegment>(downloadCacheSize);
			}
			refreshCursor(context,aLoaded);
		}

		if (!pendingSegments.isEmpty()) {
			s = pendingSegments.remove(0);


			if(lastSegmentId > s.getId()) {
				CnCLogger.Log.d("ERROR ERROR ERROR NEXT ID shoudl BE GREATER !!!!!!!!!! ");
			}
			lastSegmentId = s.getId();
			CnCLogger.Log.v("Sending Segment with ID [" + lastSegmentId + "]");
		}
		return s;
	}

	/**
	 * Collects all rows with pending = 1 in pages of 1000 using LIMIT offset, count. The loop ends
	 * at the first empty page, for example 2500 rows are read at offsets 0, 1000 and 2000, and
	 * offset 3000 comes back empty. Errors are logged and the rows gathered so far are returned.
	 */
	@Override
	public List<IEngVirtuosoFileSegment> pendingFragments(Context context) {
	    if (context == null)
		{
			throw new IllegalArgumentException("Invalid Context");
		}
		List<IEngVirtuosoFileSegment> rc = new ArrayList<IEngVirtuosoFileSegment>();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;

		int current = 0;
		
		try 
		{
			int pageLimit = 1000;
			String limit = "" + current + ", "+ pageLimit;
			String selectionString = "pending=1";
			Uri uriXX = Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + uuid);
			
			cursor = cr.query(uriXX, null, selectionString , null, "_id ASC LIMIT " + limit);
			while (cursor != null && cursor.getCount() > 0) { 
				CnCLogger.Log.i("retrieving paged fragment results: [" +  cursor.getCount() + ", " + limit + "]" );
				
				if (cursor.moveToFirst()) {
					do
					{ 
						rc.add(new SegmentRecord(cursor, this));
					}
					while (cursor.moveToNext());
				} 
				
				current += pageLimit;
				limit = "" + current + ", " + pageLimit;
				cursor.close();
				cursor = cr.query(uriXX, null, selectionString , null, "_id ASC LIMIT " + limit);
			}
		}
		catch(Exception e)
		{
            CnCLogger.Log.e("problem retrieving fragments for ["+uuid+"]", e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return rc;
	}

	/**
	 * Uses the shared application context, then clears the cached weight so the next segmentWeight
	 * call divides by the new fragment count.
	 */
	@Override
	public int addSegments(List<String> urls) {
		int count = addSegments(VirtuosoContentBox.appContext, urls);
		state.weight.setAndGet(0);
		return count;
	}

	@Override
	public List<ISegment> getSegments() {
		return getSegments(VirtuosoContentBox.appContext);
	}

	@Override
	public List<ISegment> getAllSegments(Context context) {
		return querySegments(context, null, null);
	}

	/**
	 * Pages through this asset's rows 1000 at a time in id order, passing selection and parms
	 * through to the provider. A null selection returns every row, raw rows included.
	 */
	public List<ISegment> querySegments(Context context, String selection, String[] parms) {
		if (context == null)
		{
			throw new IllegalArgumentException("Invalid Context");
		}
		List<ISegment> rc = new ArrayList<ISegment>();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = null;

		int current = 0;
		
		try
		{
			int pageLimit = 1000;
			String limit = "" + current + ", "+ pageLimit;

			Uri uriXX = Uri.parse(FileSegment.SegmentColumns.CONTENT_URI(clientProviderAuth()) + "/parent/" + uuid);
			
			cursor = cr.query(uriXX, null, selection , parms, "_id ASC LIMIT " + limit);
			while (cursor != null && cursor.getCount() > 0) { 
				CnCLogger.Log.i("retrieving paged fragment results: [" +  cursor.getCount() + ", " + limit + "]" );
				
				if (cursor.moveToFirst()) {
					do
					{ 
						rc.add(new SegmentRecord(cursor, this));
					}
					while (cursor.moveToNext());
				} 
				
				current += pageLimit;
				limit = "" + current + ", " + pageLimit;
				cursor.close();
				cursor = cr.query(uriXX, null, selection , parms, "_id ASC LIMIT " + limit);
			}
		}
		catch(Exception e)
		{
            CnCLogger.Log.e("problem retrieving fragments for ["+uuid+"]", e);
		}
		finally
		{
			if (cursor != null && !cursor.isClosed())
				cursor.close();
		}
		return rc;
	}

	@Override
	public List<ISegment> getSegments(Context context) {
		// return all fragments that are not raw
		return querySegments(context, "isRaw=0", null);
	}

	/**
	 * License rows are the ones stored with fileType 7 by populateFromMpd.
	 */
	public List<ISegment> getLicenseSegments(Context context) {
		return getSegmentsForTypes(context, "7", null);
	}

	/**
	 * Builds a parameterised selection from whichever arguments are non-empty: both arguments,
	 * only the subtype, or only the type. If both are empty it throws.
	 */
	@Override
	public List<ISegment> getSegmentsForTypes(Context context, String subfolderValue, String subfolderSubtype)
	{
		if (TextUtils.isEmpty(subfolderValue) && TextUtils.isEmpty(subfolderSubtype))
		{
			throw new IllegalArgumentException("Invalid types");
		}
		String selection = null;
		String parms[] = null;
		if (!TextUtils.isEmpty(subfolderValue) && !TextUtils.isEmpty(subfolderSubtype)) {
			selection = "fileType=? AND fileSubtype=?";
			parms = new String[]{subfolderValue, subfolderSubtype};
		} else if (!TextUtils.isEmpty(subfolderSubtype)) {
			selection = "fileSubtype=?";
			parms = new String[]{subfolderSubtype};

		} else {
			selection = "fileType=?";
			parms = new String[]{subfolderValue};
		}
		return querySegments(context, selection, parms);
	}

	@Override
	public List<ISegment> getSegmentsForTypes(Context context, int subfolderValue, String subfolderSubtype) {
		return getSegmentsForTypes(context, ""+subfolderValue, subfolderSubtype);
	}

	/**
	 * Recomputes the local base directory through VirtuosoContentBox and stores it without the
	 * trailing "/" check, which getLocalBaseDir applies on read.
	 */
	@Override
	public void regenerateFilePath(final ContentResolver cr, final String localDir, final Context context) 
	{
		setLocalBaseDir(VirtuosoContentBox.buildLocalBaseDir(this, cr, localDir, context));	
	}

	/**
	 * Returns null when canPlay does not return 1 or no local HTTP base exists. Otherwise it wraps
	 * the url from createPlaylistUrl, and an empty url from that method surfaces as
	 * MalformedURLException.
	 */
	@Override
	public URL getPlaylist() throws MalformedURLException {
		if (new PermissionManager().canPlay(CommonUtil.getApplicationContext(), clientProviderAuth(), uuid) != 1) {
			return null;
		}
		String server = VirtuosoContentBox.httpServiceBase();
		if (server == null) {
			CnCLogger.Log.w("getPlaylist(): http service base is null");
			return null;
		}
		String localPlayListUrl = createPlaylistUrl(server);
		return new URL(localPlayListUrl);
	}

	/**
	 * Converts one HLS media playlist into rows. Each element may yield raw rows for its extra
	 * tags, then a key row when its encryption info differs from the previous element's, then its
	 * media row. Durations of type 2 rows are summed to estimate the size. The root manifest entry
	 * is stored before the segment rows are inserted.
	 */
	@Override
	public void populate(IHlsManifest manifest, int bitRate, String hlsCodecs) {
		CnCLogger.Log.d("AssetUuid: " +  getUuid().toString() + " populate HLS");

		this.bitRate = bitRate;
		this.hlsCodecs = hlsCodecs;
		HlsManifestAdapter hlsManifest = (HlsManifestAdapter)manifest;
        targetDuration = hlsManifest.getTargetDuration();
		String baseUrl = "";
		if (hlsManifest.url != null) {
			String s = hlsManifest.url.toString();
			baseUrl = s.substring(0,s.lastIndexOf("/"));
		}
		// keep the raw manifest text
		playbackManifest = hlsManifest.getRawManifest();
		List<Element> elements = hlsManifest.getElements();
		List<SegmentDescriptor> segmentRecords = new ArrayList<SegmentDescriptor>();
		float duration = 0;
		EncryptionInfo lastInfo = null;
		for (Element element: elements)
		{
			//add any component data from parser which does not correspond to a standard url
			if (element.hasRawElements()) {
				List<Element> rawList = element.rawElements();
				for (Element rawElement : rawList) {
					SegmentDescriptor rawElementRec = new SegmentDescriptor();
					rawElementRec.raw = true;
					rawElementRec.rawTag = rawElement.getTag();
					rawElementRec.rawData = rawElement.getData();
					rawElementRec.fileType = hlsManifest.getType();
					rawElementRec.subfolder = hlsManifest.getSequence();
					segmentRecords.add(rawElementRec);
					CnCLogger.Log.d("AssetUuid" +  getUuid().toString() + " Raw Manifest Element : t[" + rawElementRec.rawTag + "] d[" + rawElementRec.rawData + "]");
				}
			}
			String encryptUrl = "";
			String method = "";
			if (element.isEncrypted())
			{
				CnCLogger.Log.d("AssetUuid" +  getUuid().toString() + " Manifest Element is encrypted");
				EncryptionInfo ei = element.getEncryptionInfo();
				// Comparing with the previous info means a key shared by consecutive segments
				// becomes a single key row, placed before the first segment that uses it.
				if (ei != null  && !ei.isEqual(lastInfo)) {
					lastInfo = ei;
					method = ei.getMethod();
					URI encryptUri = ei.getURI();
					String keyData = ei.getExtra();
					encryptUrl = encryptUri.toString();
					encryptUrl = resolveUrl(encryptUrl, baseUrl);
					SegmentDescriptor r = new SegmentDescriptor();
					r.url = encryptUrl;
					r.encMethod = method;
					r.encData = keyData;
					r.encrypted = true;
					r.fileType = hlsManifest.getType();
					r.subfolder = hlsManifest.getSequence();
					segmentRecords.add(r);
				}
			}
			URI uri = element.getURI();
			float elementDuration = element.getFloatDuration();
			String title = element.getTitle();
			CnCLogger.Log.d("AssetUuid" +  getUuid().toString() + " Manifest Element : u["+uri+"] d["+elementDuration+"] ei:{u["+encryptUrl+"] m["+method+"]} t["+hlsManifest.getType()+"] s["+hlsManifest.getSequence()+"]");
			String urlString = uri.toString();
			if (!urlString.startsWith("http")) {
				if (urlString.startsWith("/")) {
					urlString = URI.create(baseUrl).resolve(urlString).toString();
				} else if (baseUrl.endsWith("/")) {
					urlString = baseUrl + urlString;
				} else {
					urlString = baseUrl + "/" + urlString;
				}
			}
			SegmentDescriptor r = new SegmentDescriptor();
			r.url = urlString;
			// Duration is truncated to whole seconds for the row, while the float value feeds the
			// summed duration.
			r.duration = (long)elementDuration;
			r.fileType = hlsManifest.getType();
			r.subfolder = hlsManifest.getSequence();
			if (r.fileType == 2) {
				duration += elementDuration;
			}
			if (!TextUtils.isEmpty(title))
			{
				r.rawData = title;
			}
			segmentRecords.add(r);
		}
		Object payload = hlsManifest.getPayload();
		// Resolution is taken only from a master-level payload, that is, when the manifest has no
		// sequence.
		if (TextUtils.isEmpty(hlsManifest.getSequence()) && payload != null && payload instanceof HlsPlaylistInfoAdapter) {
			setResolution(((HlsPlaylistInfoAdapter)payload).getResolution());
		}
		// Integer division to bytes per second. For example, 2,000,000 bps gives 250,000 B/s, and
		// 600 s of video gives an estimate of 150,000,000 bytes.
		long averageSize = this.bitRate/8;
		this.duration = (long)duration;
		expectedSize = this.duration * averageSize;

		CnCLogger.Log.d("AssetUuid" +  getUuid().toString() + " HLS TargetDuration: " + targetDuration + " , SummedDuration: " + this.duration);
		insertRootManifest(VirtuosoContentBox.appContext, payload);
		addSegmentDescriptors(VirtuosoContentBox.appContext, segmentRecords);
	}

	/**
	 * One download row per chunk, with its url built for the chosen bitrate. HSS rows carry no
	 * subfolder, encryption or raw data.
	 */
	private SegmentDescriptor chunkToSegment(Chunk chunk, long bitrate) {
		SegmentDescriptor desc = new SegmentDescriptor();
		desc.url = chunk.url(bitrate);
		desc.duration = chunk.duration();
		desc.fileType = chunk.getManifestType();
		CnCLogger.Log.d("Created HSS Fragment : " + desc.url);
		return desc;
	}

	/**
	 * For each stream type it picks one quality level: text takes the highest bitrate, and video
	 * and audio take the highest at or below the requested bandwidth, falling back to the lowest.
	 * For example, with video levels of 500k, 1.5M and 3M, a 2M request picks 1.5M and a 300k
	 * request picks 500k. It then builds the interleaved chunk list and a playback manifest with
	 * one quality level per stream.
	 */
	@Override
	public void populate(IHssManifest manifest, int requestedVideoBW, int requestedAudioBW, String hlsCodecs) {
		long maxVideoBW = requestedVideoBW;
		bitRate = maxVideoBW;
		long maxAudioBW = requestedAudioBW;
		this.audioBitRate = maxAudioBW;
		this.hlsCodecs = hlsCodecs;
		ManifestWrapper manifestWrapper = (ManifestWrapper)manifest;
		targetDuration = manifestWrapper.getDuration();
		// Converts timescale units to seconds, for example a duration of 6,000,000,000 with
		// timescale 10,000,000 gives 600.
		duration = targetDuration / manifestWrapper.getTimescale();
		CnCLogger.Log.d("HSS TargetDuration: " + targetDuration + " , SummedDuration: " + duration);

		List<StreamIndex> indexes = manifestWrapper.getStreamIndices();
		List<SegmentDescriptor> segmentRecords = new ArrayList<SegmentDescriptor>();

		List<StreamIndex> videoStreams = new LinkedList<StreamIndex>();
		List<QualityLevel> videoQualityLevel = new LinkedList<QualityLevel>();
		List<StreamIndex> audioStreams = new LinkedList<StreamIndex>();
		List<QualityLevel> audioQualityLevel = new LinkedList<QualityLevel>();
		List<StreamIndex> textStreams = new LinkedList<StreamIndex>();
		List<QualityLevel> textQualityLevel = new LinkedList<QualityLevel>();

		// Parse manifest to find the streams and quality levels that fit our requirements
		// find the max quality level for text streams
		try {
			for(StreamIndex index : indexes)
			{
				if (index.type().equals("text"))
				{
					textStreams.add(index);
					QualityLevel highestQuality = null;
					for(QualityLevel qLevel : index.qualityLevels())
					{
						if(highestQuality == null || qLevel.bitrate() > highestQuality.bitrate())
						{
							highestQuality = qLevel;
						}
					}

					textQualityLevel.add(highestQuality);
				}
				else if(index.type().equals("video"))
				{
					videoStreams.add(index);
					QualityLevel highestQuality = null;
					QualityLevel lowestQuality = null;

					for(QualityLevel qLevel : index.qualityLevels())
					{
						// Check for the highest quality	
						if((highestQuality == null || qLevel.bitrate() > highestQuality.bitrate()) && qLevel.bitrate() <= maxVideoBW)
						{
							highestQuality = qLevel;
						}
						
						// Check for the lowest quality level in case we can't find one that fits the minimum bandwidth required
						if(lowestQuality == null || ((qLevel.bitrate() < lowestQuality.bitrate()) || (lowestQuality.bitrate() <= 0 ) ) )
						{
							lowestQuality = qLevel;
						}
					}
					
					if(highestQuality == null && lowestQuality != null)
					{
						videoQualityLevel.add(lowestQuality);	
						// bitRate is overwritten by each video stream's choice, so with several
						// video streams the last one processed wins.
						bitRate = lowestQuality.bitrate();
					}
					else
					{
						videoQualityLevel.add(highestQuality);
						bitRate = highestQuality.bitrate();
					}
				}
				else if(index.type().equals("audio"))
				{
					audioStreams.add(index);
					QualityLevel highestQuality = null;
					QualityLevel lowestQuality = null;

					for(QualityLevel qLevel : index.qualityLevels())
					{
						// Check for the highest quality
						if((highestQuality == null || qLevel.bitrate() > highestQuality.bitrate()) && qLevel.bitrate() <= maxAudioBW)
						{
							highestQuality = qLevel;
						}
						
						// Check for the lowest quality level in case we can't find one that fits the minimum bandwidth required
						if(lowestQuality == null || ((qLevel.bitrate() < lowestQuality.bitrate()) || (lowestQuality.bitrate() <= 0 ) ) )
						{
							lowestQuality = qLevel;
						}
					}
					
					if(highestQuality == null && lowestQuality != null)
					{
						audioQualityLevel.add(lowestQuality);
						audioBitRate = lowestQuality.bitrate();
					}
					else
					{
						audioQualityLevel.add(highestQuality);
						audioBitRate = highestQuality.bitrate();
					}
				}
			}
	
			// add the video chunks to array, skip the audio ones
			for(StreamIndex stream : videoStreams)
			{
				for(Chunk chunk : stream.chunks())
				{
					// Looks up the chosen level by the stream's position in videoStreams, which
					// matches the order levels were added in the first pass.
					segmentRecords.add(chunkToSegment(chunk, (videoQualityLevel.get(videoStreams.indexOf(stream))).bitrate()));
				}
			}
			// Audio chunks are inserted in front of the video chunks. Starting from V0 V1 V2 V3,
			// inserting at position 0, 2, 4 and 6 gives A0 V0 A1 V1 A2 V2 A3 V3. When position
			// passes the end, extraVideo grows and insertion restarts near the front with a wider
			// stride.
			int extraVideo = 0;
			int position = 0;
			// interleave audio into video
			for(StreamIndex stream : audioStreams)
			{
				for(Chunk chunk : stream.chunks())
				{
					segmentRecords.add(position, chunkToSegment(chunk, (audioQualityLevel.get(audioStreams.indexOf(stream))).bitrate()));
					position = position+extraVideo+2;
					int size = segmentRecords.size();
					if(position > size){
						extraVideo++;
						position = extraVideo;
					}
				}
			}
			// interleave text into the rest
			for(StreamIndex stream : textStreams)
			{
				for(Chunk chunk : stream.chunks())
				{
					segmentRecords.add(position, chunkToSegment(chunk, (textQualityLevel.get(textStreams.indexOf(stream))).bitrate()));
					position = position+extraVideo+2;
					int size = segmentRecords.size();
					if(position > size){
						extraVideo++;
						position = extraVideo;
					}
				}
			}
			
			for(SegmentDescriptor segment : segmentRecords)
			{
				CnCLogger.Log.d(""+segment.fileType);
			}

			// compile a manifest for this chunklist
			
			Manifest newM = (Manifest) manifestWrapper.manifest.clone();
			
			List<Protection> protections = new LinkedList<Protection>();
			List<Protection> mprotections = manifestWrapper.manifest.protection();
			if(mprotections.isEmpty() == false)
			{
				for(Protection original : mprotections)
				{
					protections.add(original.clone());
				}
			}
			
			for(StreamIndex index : manifestWrapper.manifest.streamIndices())
			{
				StreamIndex si = index.clone();
				// The rebuilt stream index declares a single quality level, which matches the one
				// level added below.
				si.setNumberOfQualityLevels(1);
				if (index.type().equals("text"))
				{
					QualityLevel highestQuality = null;
					for(QualityLevel qLevel : index.qualityLevels())
					{
						if(highestQuality == null || qLevel.bitrate() > highestQuality.bitrate())
						{
							highestQuality = qLevel;
						}
					}

					// Text keeps the highest level regardless of bandwidth, matching the first
					// selection pass.
					QualityLevel qlx = highestQuality.clone();
					qlx.setIndex(0);
					si.addQualityLevel(qlx);

					for(Chunk chunk : index.chunks()){
						si.addChunk(chunk.clone());
					}
				}
				else if(index.type().equals("video"))
				{
					QualityLevel highestLevel = null;
					QualityLevel lowestLevel = null;
					

					for(QualityLevel qLevel : index.qualityLevels())
					{
						// Check for the highest quality	
						if((highestLevel == null || qLevel.bitrate() > highestLevel.bitrate()) && qLevel.bitrate() <= maxVideoBW)
						{
							highestLevel = qLevel;
						}
						
						// Check for the lowest quality level in case we can't find one that fits the minimum bandwidth required
						if(lowestLevel == null || ((qLevel.bitrate() < lowestLevel.bitrate()) || (lowestLevel.bitrate() <= 0 ))  )
						{
							lowestLevel = qLevel;
						}
					}
					
					if(highestLevel == null && lowestLevel != null)
					{
						QualityLevel qlx = lowestLevel.clone();
						qlx.setIndex(0);
						si.addQualityLevel(qlx);
						// Video also carries the chosen level's maximum dimensions onto the stream
						// index.
						si.setMaxWidth(lowestLevel.maxWidth());
						si.setMaxHeight(lowestLevel.maxHeight());
					}
					else
					{
						QualityLevel qlx = highestLevel.clone();
						qlx.setIndex(0);
						si.addQualityLevel(qlx);
						si.setMaxWidth(highestLevel.maxWidth());
						si.setMaxHeight(highestLevel.maxHeight());
					}	
					for(Chunk chunk : index.chunks()){
						si.addChunk(chunk.clone());
					}
				}
				else if(index.type().equals("audio"))
				{
					QualityLevel highestLevel = null;
					QualityLevel lowestLevel = null;
					

					for(QualityLevel qLevel : index.qualityLevels())
					{
						// Check for the highest quality
						if((highestLevel == null || qLevel.bitrate() > highestLevel.bitrate()) && qLevel.bitrate() <= maxAudioBW)
						{
							highestLevel = qLevel;
						}
						
						// Check for the lowest quality level in case we can't find one that fits the minimum bandwidth required
						if( lowestLevel == null || ((qLevel.bitrate() < lowestLevel.bitrate()) || ( lowestLevel.bitrate() <= 0 )) )
						{
							lowestLevel = qLevel;
						}
					}
					
					if(highestLevel == null && lowestLevel!= null)
					{

						QualityLevel qlx = lowestLevel.clone();
						qlx.setIndex(0);
						si.addQualityLevel(qlx);
					}
					else
					{
						QualityLevel qlx = highestLevel.clone();
						qlx.setIndex(0);
						si.addQualityLevel(qlx);
					}
					for(Chunk chunk : index.chunks()){
						si.addChunk(chunk.clone());
					}
				}
				newM.addStreamIndex(si);
			}

			for(Protection protection : protections)
			{
				newM.addProtection(protection);
			}

			// The generated manifest text becomes playbackManifest, which is persisted as
			// manifest_string and gzip-compressed into parcels.
			playbackManifest = newM.toString();
			CnCLogger.Log.d("Generated playback manifest: \n");
			String report = playbackManifest.toString();
			String line[] = report.split("\n");
			for (String string : line) {
				CnCLogger.Log.d(getClass().getName(), string);
			}
			// rough estimate of the total size from the selected bitrates
			expectedSize = bitRate / 8 * duration + audioBitRate / 8 * duration;
			addSegmentDescriptors(VirtuosoContentBox.appContext, segmentRecords);
		} catch (CloneNotSupportedException e) {
			CnCLogger.Log.e("Caught exception populating manifest.  Most likely this manifest is invalid.", e);
		}
	}

	private String resolveUrl(String url, String baseUrl) {
		// Absolute URLs and null are returned unchanged. A path starting with "/" is resolved
		// against the host root; other relative URLs are joined to the base with exactly one "/".
		if (url != null && !url.startsWith("http")) {
			if (url.startsWith("/")) {
				return URI.create(baseUrl).resolve(url).toString();
			}
			if (baseUrl.endsWith("/")) {
				return baseUrl + url;
			}
			return baseUrl + "/" + url;
		}
		return url;
	}

	/**
	 * Only file types 6, 7 and 8 produce a playlist file through CommonUtil. Any other type
	 * returns "".
	 */
	private String createPlaylistUrl(String httpBase)
	{
		String url = "";
		int type = segmentedFileType();
		if (type == 6)
		{
			url = CommonUtil.createPlaylistFile(httpBase, localBaseDir, clientProviderAuth(), getUuid(), 6);
		}
		else if (type == 7) {
			url = CommonUtil.createPlaylistFile(httpBase, localBaseDir, clientProviderAuth(), getUuid(), 7);
		}
		else if (type == 8) {
			url = CommonUtil.createPlaylistFile(httpBase, localBaseDir, clientProviderAuth(), getUuid(), 8);
		}
		return url;
	}

 	@Override
	public long getBitRate()
	{
		return bitRate;
	}

	@Override
	public long getAudioBitRate()
	{
		return audioBitRate;
	}

	@Override
	public String getPlaybackManifest() {
		return playbackManifest;
	}

	@Override
	public long getTargetDuration() { return targetDuration; }

	@Override
	public long getDuration() { return duration; }

	/**
	 * Writes only the url and custom headers, for callers that changed a segment's remote
	 * location.
	 */
	@Override
	public void updateSegment(Context context, ISegment segment) {
		((IEngVirtuosoFileSegment)segment).update(context, true);
	}

	// values written back to the asset record
	@Override
	public ContentValues getContentValues()
	{
		ContentValues cv = new ContentValues();
		
		cv.put("assetId", getAssetId());
		cv.put("currentSize", getCurrentSize());
		cv.put("assetUrl", getAssetURL());
		cv.put("description", getMetadata());
		cv.put("firstPlayTime", getFirstPlayTime());
		cv.put("endWindow", getEndWindow());
		cv.put("startWindow", getStartWindow());
		cv.put("eap", getEap());
		cv.put("ead", getEad());
		cv.put("customHeaders", customHeaderString());
		cv.put("subscribed", subscribed());
		cv.put("autoCreated", autoCreated());
		cv.put("hlsdownloadEncryptionKeys", downloadEncryptionKeys());
		cv.put("hlsVersion", version());
		cv.put("playlistType", playlistType());
		cv.put("hlsCodecs", codecs());
		cv.put("errorType", getDownloadStatus());
		cv.put("expectedSize", getExpectedSize());
		cv.put("contentLength", getContentLength());
		cv.put("filePath", getLocalBaseDir());
		cv.put("uuid", getUuid());
		cv.put("pending", isPending());
		cv.put("contentType", getType());
		cv.put("subContentType", subContentType);
		cv.put("completeTime", getCompletionTime());
		cv.put("feedUuid", feedUuid());
		cv.put("clientAuthority", clientProviderAuth());
		cv.put("hlsFragmentCompletedCount",getTotalSegmentsComplete());
		cv.put("hlsVideoFragmentCompletedCount",state.videoCompletedCount.get());
		cv.put("hlsFragmentCount", getTotalSegments());
		cv.put("hlsVideoFragmentCount", state.videoFragmentCount);
		cv.put("bitrate", getBitRate());
		cv.put("audio_bitrate", getAudioBitRate());
		cv.put("manifest_string", getPlaybackManifest());
		cv.put("targetDuration", getTargetDuration());
		cv.put("durationSeconds", getDuration());
		cv.put("errorCount", getErrorCount());
		cv.put("hlsRetryCount", retryCount());
		cv.put("httpStatusCode", getLastStatusCode());
		cv.put("width", width);
		cv.put("height", height);
		cv.put("protected", contentProtected);
		cv.put("unsupportedProtection", unsupportedProtection);
		cv.put("protectionUuid", protectionUuid);
		cv.put("hasAllLicenses", hasAllLicenses);
        cv.put("segmentErrorCount", state.errorCount.get());
		cv.put("downloadPermissionCode", downloadPermissionCode);
		// The permission response is stored Base64-serialized, and readFromCursor deserializes it
		// back.
		cv.put("downloadPermissionResponse", Common.Base64Serialization.serialize(downloadPermissionResponse));
        cv.put("activePercentOfDownloads", state.fractionComplete.rawLongBits());
		cv.put("assetDownloadLimit", getAssetDownloadLimit());
 		return  cv;
	}

	@Override
	public double percentWeighting() {
		return segmentWeight(state);
	}

	/**
	 * Returns 1/fragmentCount, cached with a compare-and-set from 0 so concurrent first callers
	 * store one value. For example, 400 fragments give 0.0025. With no fragments it returns 0 and
	 * caches nothing. Setting weight back to 0 forces a recompute.
	 */
	private static double segmentWeight(SegmentedFileState state) {
		if (state.fragmentCount == 0) {
			return 0;
		}
		double w = state.weight.get();
		if (w > 0) {
			return w;
		}
		// equal weighting for every segment
		return state.weight.compareSetGet(0, (double)1.0/(double)state.fragmentCount);
	}

    /**
     * Returns one hundredth of a segment's weight, for example 400 fragments give 0.0025 / 100 =
     * 0.000025. The first positive result is cached in segmentPercent.
     */
    private static double contributionPercent(SegmentedFileState state) {
	    double p = state.segmentPercent.get();
	    if (p > 0) {
	        return state.segmentPercent.get();
        }
        if (state.fragmentCount == 0) {
	        return 0;
        }
        double sw = segmentWeight(state);
	    return state.segmentPercent.setAndGet(sw/100.0);
    }

	String relativeSubfolder(String base, String ref) {
		String commonPath = "";
		if (TextUtils.isEmpty(base)) {
			base = "";
		}
		if (TextUtils.isEmpty(ref)) {
			ref = "";
		}
		CnCLogger.Log.d("base: " + base);
		CnCLogger.Log.d("ref: " + ref);
		if (base.equals(ref)) {
			return commonPath;
		}
		else {
			CnCLogger.Log.d("base and ref differ");
			if (!TextUtils.isEmpty(base)) {
				String parts[] = base.split("/");
				String parts2[] = ref.split("/");
				StringBuilder sb = new StringBuilder();
				// Elements are compared index by index up to the shorter list, and each equal pair
				// is appended with a "/" to rebuild the shared prefix.
				for (int i = 0; i < parts.length && i < parts2.length; i++) {
					if (parts[i].equals(parts2[i])) {
						CnCLogger.Log.d("COMMON ELEMENTS ["+i+"]: b= " + parts[i] + ", r= " + parts2[i]);
						sb.append(parts[i]);
						sb.append("/");
					}
				}
				CnCLogger.Log.d("COMMON BASE: " + sb);
				base = sb.toString();
			}
			String without_base = ref.replace(base,"");
			int lastSep = without_base.lastIndexOf("/");
			if (lastSep > -1) {
				CnCLogger.Log.d("without_base [" + without_base + "] has subfolder in path");
				commonPath = without_base.substring(0, lastSep);
				CnCLogger.Log.d("subfolders: " + commonPath);
			}
		}
		return commonPath;
	}

	/**
	 * Populates the segmented file from the provided media presentation description
	 * @param mpd The MPD object
	 */
	public void populateFromMpd(VirtuosoMediaPresentationDescription mpd, int maxVideoBW, int maxAudioBW, String maxAudioCodec) {
		// Builds mediaItems in insertion order. It starts with raw rows mirroring the MPD tree:
		// root, period, adaptation set, representation, segment element and initialization. Each
		// raw row's index is its position in the list, and parentIndex points at its parent's
		// position. Download and license rows are collected separately and appended after all raw
		// rows, interleaved.
		expectedSize = 0;
		if (mpd != null) {
			long mpdDuration = mpd.presentationDuration;
			List<SegmentDescriptor> mediaItems = new ArrayList<SegmentDescriptor>();
			List<SegmentDescriptor> videoItems = new ArrayList<SegmentDescriptor>();
			List<SegmentDescriptor> otherItems = new ArrayList<SegmentDescriptor>();
			SegmentDescriptor rootDescXml = new SegmentDescriptor();
			rootDescXml.raw = true;
			rootDescXml.encrypted = false;
			rootDescXml.rawAttribs = mpd.attributes;
			rootDescXml.rawData = mpd.rawChildrenDataNoBaseUrl();
			rootDescXml.encData = mpd.text;
			rootDescXml.rawTag = mpd.name;
			// The root is at index 0, which is also the default parentIndex of every descriptor.
			rootDescXml.index = mediaItems.size();
			mediaItems.add(rootDescXml);
			long maxVVal = 0;
			long maxAVal = 0;
			long mduration = 0;

			int pindex = 0;

			for (VirtuosoPeriod period : mpd.periods) {
				SegmentDescriptor desc = new SegmentDescriptor();
				desc.raw = true;
				desc.encrypted = false;
				desc.rawAttribs = period.attributes;
				desc.rawData = period.rawChildrenDataNoBaseUrl();
				desc.encData = period.text;
				desc.rawTag = period.name;
				desc.index = mediaItems.size();
				desc.parentIndex = rootDescXml.index;
				mediaItems.add(desc);
				// Sums period durations for comparison with the presentation duration below.
				mduration += period.duration;
				for (VirtuosoAdaptationSet set : period.adaptationSets) {
					boolean drmProtectedForAS = set.hasContentProtection();
					boolean widevineProtectedForAS = set.hasWidevineProtection();
					final String setPssh = set.cencPsshData();
					// Video rows live under the period number. Other types get "<period>/audio",
					// "<period>/text" or "<period>/unknown", plus "-language" when set, for
					// example "0/audio-en". The templated tag is appended to every form so later
					// relative paths split cleanly.
					String baseSubfolderString = pindex + "";
					if (set.type != 2) {
						// for audio and other types we create an extra level of directory stubbing
						String sType = "unknown";
						if (set.type == 3) {
							sType = "audio";
						} else if (set.type == 5) {
							sType = "text";
						}
						baseSubfolderString += "/" + sType + (TextUtils.isEmpty(set.language) ? "" : "-"+set.language);
					}

					baseSubfolderString += TEMPLATED_SUB_FOLDER_TAG;

					SegmentDescriptor setDesc = new SegmentDescriptor();
					setDesc.raw = true;
					setDesc.encrypted = false;
					setDesc.rawAttribs = set.attributes;
					setDesc.rawData = set.rawChildrenDataNoBaseUrl();
					setDesc.encData = set.text;
					setDesc.rawTag = set.name;
					setDesc.index = mediaItems.size();
					setDesc.parentIndex = desc.index;
					if (!TextUtils.isEmpty(baseSubfolderString)) // first node
					{
						setDesc.subfolder = baseSubfolderString;
					}

					mediaItems.add(setDesc);

					boolean supportsWidevine = false;
					// Widevine handling is enabled only from API 18; below that, protected content
					// takes the unsupported branch.
					if (Build.VERSION.SDK_INT >= 18) {
						supportsWidevine = true;
					}

					for (VirtuosoRepresentation rep : set.representations) {
						// Tracks the highest video and audio bandwidth across all representations
						// for the size estimate.
						if (set.type == 2 && maxVVal < rep.bandwidth) {
							maxVVal = rep.bandwidth;
						} else if (set.type == 3 && maxAVal < rep.bandwidth) {
							maxAVal = rep.bandwidth;
						}
						// UPDATE UP TO DEPTH 3 ITEM ATTRIBUTES:


						SegmentDescriptor depth3Desc = new SegmentDescriptor();
						depth3Desc.raw = true;
						depth3Desc.encrypted = false;
						// set as depth 3
						depth3Desc.rawAttribs = rep.attributes;
						depth3Desc.rawData = rep.rawChildrenDataNoBaseUrl();
						depth3Desc.encData = rep.text;
						depth3Desc.rawTag = rep.name;
						depth3Desc.index = mediaItems.size();
						depth3Desc.parentIndex = setDesc.index;
						mediaItems.add(depth3Desc);


						rep.vsegment.withRepresentationId(rep.identifier).withBandwidth(rep.bandwidth);

						// UPDATE THE VSEGMENTS and VSEGMENTINITIALIZATION ON THE MAP
						SegmentDescriptor segXml = new SegmentDescriptor();
						segXml.raw = true;
						segXml.encrypted = false;
						segXml.rawAttribs = rep.vsegment.attributes;
						segXml.rawData = rep.vsegment.rawChildrenData(true);
						segXml.encData = rep.vsegment.text;
						segXml.rawTag = rep.vsegment.name;
						segXml.index = mediaItems.size();
						segXml.parentIndex = depth3Desc.index;
						mediaItems.add(segXml);

						// UPDATE THE INITIALIZATION ON THE MAP
						int depth5ParentID = -1;
						VirtuosoInitialization init = rep.vsegment.initialization();
						if (init != null) {
							SegmentDescriptor iSegXml = new SegmentDescriptor();
							iSegXml.raw = true;
							iSegXml.encrypted = false;
							iSegXml.rawAttribs = init.attributes;
							iSegXml.rawData = init.rawChildrenData(true);
							iSegXml.encData = init.text;
							iSegXml.rawTag = init.name;
							iSegXml.index = mediaItems.size();
							iSegXml.parentIndex = segXml.index;
							depth5ParentID = iSegXml.index;

							mediaItems.add(iSegXml);
						}

						String churl = rep.vsegment.initializationUrl();

						// For Widevine content with an initialization url, the license is
						// requested synchronously here, during populate. A successful response
						// sets needsLicense, so the row goes in at status 10. Otherwise it goes in
						// at status 1 for fetchLicenses to retry with the stored url.
						if (supportsWidevine && (widevineProtectedForAS || rep.hasWidevineProtection())) {
							contentProtected = true;
							protectionUuid = UUIDS.WIDEVINE_UUID.toString();
							CnCLogger.Log.d("Content is widevine protected AS level: " + widevineProtectedForAS);
							CnCLogger.Log.d("init url : " + churl);
							String licenseUrl = churl;
							// Falls back to the initialization element's own url when the
							// representation reports no initialization url.
							if (init != null && TextUtils.isEmpty(churl)) {
								licenseUrl = init.url();
								CnCLogger.Log.d("Should use : " + licenseUrl);
							}
							final Context ctx = CommonUtil.getApplicationContext();
							ILicenseManager lm = LicenseManager.buildWithAsset(ctx, this);
							if (!TextUtils.isEmpty(licenseUrl) && (lm.supportedLicenseFlags() & 1) > 0)  {


								final SegmentDescriptor licDesc = new SegmentDescriptor();
								licDesc.raw = true;
								licDesc.fileType = 7;
								licDesc.url = licenseUrl;
								licDesc.needsLicense = false;
								licDesc.index = -1;
								licDesc.rawData = UUIDS.WIDEVINE_UUID.toString();

								KeyFetcher fetcher = null;
								final CountDownLatch latch = new CountDownLatch(1);
								try {
									fetcher = new KeyFetcher(ctx, UUIDS.WIDEVINE_UUID, lm, new KeyFetcher.KeyResponseHandler() {

										@Override
										public void onProvisioned() {
											CnCLogger.Log.d("onProvisioned");
										}

										@Override
										public void onKeyResponse(String cacheId, byte[] data, Exception e) {
											if (e != null) {
												if (e instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
													unsupportedProtection = true;
												}
												CnCLogger.Log.e("onKeyResponse: ", e);
											} else {
												CnCLogger.Log.d("onKeyResponse: received " + data.length + " bytes for cacheid: " + cacheId);
												licDesc.needsLicense = true;
											}
											latch.countDown();
										}
									}, null);
									fetcher.fetch(licenseUrl, new FragmentedMp4Extractor());
								} catch (UnsupportedDrmException e) {
									CnCLogger.Log.e("onPopulate : ", e);
									unsupportedProtection = true;
									latch.countDown();
								}
								try {
									latch.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} finally {
									if (fetcher != null) {
										fetcher.close();
									}
								}
								otherItems.add(licDesc);
							}
						} else if (drmProtectedForAS || rep.hasContentProtection()) {
							CnCLogger.Log.w("Content uses unsupported protection 1 drm_supported:" + supportsWidevine);
							contentProtected = true;
							unsupportedProtection = true;
							final SegmentDescriptor licDesc = new SegmentDescriptor();
							licDesc.raw = true;
							licDesc.fileType = 7;
							licDesc.needsLicense = false;
							licDesc.index = -1;
							otherItems.add(licDesc);
						}

						// Initialization segments are non-raw type 6 rows, so they are downloaded.
						// When an initialization raw row exists, they point to it through
						// parentIndex.
						if (!TextUtils.isEmpty(churl)) {
							CnCLogger.Log.d("Got Initialization URL: " + churl);
							SegmentDescriptor descInit = new SegmentDescriptor();
							descInit.fileType = 6;
							if (rep.vsegment.isTemplate())
							{
								// subfolder relative to the base url
								CnCLogger.Log.d("isTemplated");
								String sfolder = relativeSubfolder(rep.vsegment.baseUrl(), churl);
								descInit.subfolder = baseSubfolderString + sfolder;
							}
							else {
								descInit.subfolder = baseSubfolderString;
							}
							descInit.raw = false;
							descInit.encrypted = false;
							descInit.url = churl;
							if (depth5ParentID > -1) {
								descInit.parentIndex = depth5ParentID;
							}
							otherItems.add(descInit);
						}

						// Segment urls are generated for the period's duration in microseconds.
						List<String> murls = rep.vsegment.segmentUrls(period.durationUs() );
						// Template or base-url representations give one download row per url.
						// Segment lists also get one raw row per SegmentURL element, so duplicate
						// urls, such as byte ranges of one file, are downloaded once but keep
						// every list entry.
						if (!rep.vsegment.isList()) {
							for (String murl : murls) {
								CnCLogger.Log.d("Got Segment URL: " + murl);
								SegmentDescriptor segmentDesc = new SegmentDescriptor();
								segmentDesc.fileType = set.type;
								if (rep.vsegment.isTemplate())
								{
									// subfolder relative to the base url
									CnCLogger.Log.d("isTemplated");
									String sfolder = relativeSubfolder(rep.vsegment.baseUrl(), murl);
									segmentDesc.subfolder = baseSubfolderString + sfolder;
								}
								else {
									segmentDesc.subfolder = baseSubfolderString;
								}
								segmentDesc.raw = false;
								segmentDesc.encrypted = false;
								segmentDesc.url = murl;
								segmentDesc.parentIndex = segXml.index;
								if (segmentDesc.fileType == 2) {
									videoItems.add(segmentDesc);
								} else {
									otherItems.add(segmentDesc);
								}
							}
						} else {

							int cnt = murls.size();
							List<String> added = new ArrayList<String>();
							for (int i = 0; i < cnt; i++) {
								SegmentUrl srcMm = rep.vsegment.getSegmentUrlElement(i);
								String murl = srcMm.url();
								SegmentDescriptor rawDesc = new SegmentDescriptor();
								rawDesc.raw = true;
								rawDesc.encrypted = false;
								rawDesc.rawAttribs = srcMm.attributes;
								rawDesc.rawData = murl;
								rawDesc.encData = srcMm.text;
								rawDesc.rawTag = srcMm.name;
								rawDesc.index = mediaItems.size();
								rawDesc.parentIndex = segXml.index;
								if (!added.contains(murl)) {
									added.add(murl);
									CnCLogger.Log.d("Adding Segment URL: " + murl);
									SegmentDescriptor segmentDesc = new SegmentDescriptor();
									segmentDesc.fileType = set.type;
									String sfolder = relativeSubfolder(rep.vsegment.baseUrl(), murl);
									segmentDesc.subfolder = baseSubfolderString + sfolder;
									segmentDesc.raw = false;
									segmentDesc.encrypted = false;
									segmentDesc.url = murl;
									segmentDesc.parentIndex = segXml.index;

									if (segmentDesc.fileType == 2) {
										videoItems.add(segmentDesc);
									} else {
										otherItems.add(segmentDesc);
									}
								}
								mediaItems.add(rawDesc);
							}
						}
						// A representation-level pssh is acted on only when the license manager
						// holds no key for it. The license row's url is then the base64 pssh,
						// which fetchLicenses recognises as not being an http url and decodes.
						final String psshData = rep.cencPsshData();
						if (!TextUtils.isEmpty(psshData)) {
							if (supportsWidevine && (widevineProtectedForAS ||
									(rep.hasWidevineProtection()) )
							) {
								CnCLogger.Log.d("Representation set pssh: " + psshData);
								Context ctx = CommonUtil.getApplicationContext();
								ILicenseManager lManager = LicenseManager.buildWithAsset(ctx, this);
								// only fetch when the license manager has no key for this pssh yet
								if (lManager.getKey(ctx, psshData) == null) {

									contentProtected = true;
									protectionUuid = UUIDS.WIDEVINE_UUID.toString();
									if ((lManager.supportedLicenseFlags() & 1) > 0)  {
										final SegmentDescriptor licDesc = new SegmentDescriptor();
										licDesc.raw = true;
										licDesc.fileType = 7;
										licDesc.url = psshData;
										licDesc.needsLicense = false;
										licDesc.index = -1;
										licDesc.rawData = UUIDS.WIDEVINE_UUID.toString();

										// we have a widevine pssh for this representation, get the license
										final CountDownLatch latch = new CountDownLatch(1);

										KeyFetcher fetcher = null;
										try {
											fetcher = new KeyFetcher(CommonUtil.getApplicationContext(), UUIDS.WIDEVINE_UUID, lManager, new KeyFetcher.KeyResponseHandler() {

												@Override
												public void onProvisioned() {
													CnCLogger.Log.d("onProvisioned  rep pssh");
												}

												@Override
												public void onKeyResponse(String cacheId, byte[] data, Exception e) {
													if (e != null) {
														if (e instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
															unsupportedProtection = true;
														}
														CnCLogger.Log.e("onKeyResponse rep pssh: ", e);
													} else {
														CnCLogger.Log.d("onKeyResponse rep pssh: received " + data.length + " bytes for cacheid: " + cacheId);
														licDesc.needsLicense = true;
													}
													latch.countDown();
												}
											}, null);
											fetcher.drmInitData(new IDrmInitData() {
												@Override
												public SchemeInitData get(UUID schemeUuid) {
													return new SchemeInitData("video/mp4", Base64.decode(psshData, Base64.NO_WRAP));
												}
											});
										} catch (UnsupportedDrmException e) {
											CnCLogger.Log.e("onPopulate rep pssh: ", e);
											unsupportedProtection = true;
											latch.countDown();
										}
										try {
											latch.await();
										} catch (InterruptedException e) {
											e.printStackTrace();
										} finally {
											if (fetcher != null) {
												fetcher.close();
											}
										}
										otherItems.add(licDesc);
									}
								}
							}
						}


					}

					// we have parsed the reps. if we have a set pssh then we must deal with it.
					if (supportsWidevine && widevineProtectedForAS && !TextUtils.isEmpty(setPssh)) {
						CnCLogger.Log.d("Adaptation set pssh: " +setPssh);
						// first check if we have a key for this already
						Context ctx = CommonUtil.getApplicationContext();
						ILicenseManager lManager = LicenseManager.buildWithAsset(ctx, this);
						if (lManager.getKey(ctx, setPssh) == null) {
							contentProtected = true;
							protectionUuid = UUIDS.WIDEVINE_UUID.toString();
							if ((lManager.supportedLicenseFlags() & 1) > 0) {
								final SegmentDescriptor licDesc = new SegmentDescriptor();
								licDesc.raw = true;
								licDesc.fileType = 7;
								licDesc.url = setPssh;
								licDesc.needsLicense = false;
								licDesc.index = -1;
								licDesc.rawData = UUIDS.WIDEVINE_UUID.toString();

								// we have a widevine pssh for this AS get the license
								final CountDownLatch latch = new CountDownLatch(1);
								KeyFetcher fetcher = null;
								try {
									fetcher = new KeyFetcher(CommonUtil.getApplicationContext(), UUIDS.WIDEVINE_UUID, lManager, new KeyFetcher.KeyResponseHandler() {

										@Override
										public void onProvisioned() {
											CnCLogger.Log.d("onProvisioned adaptation pssh");
										}

										@Override
										public void onKeyResponse(String cacheId, byte[] data, Exception e) {
											if (e != null) {
												if (e instanceof ExtractorSampleSource.UnrecognizedInputFormatException) {
													unsupportedProtection = true;
												}
												CnCLogger.Log.e("onKeyResponse adaptation pssh: ", e);
											} else {
												CnCLogger.Log.d("onKeyResponse adaptation pssh: received " + data.length + " bytes for cacheid: " + cacheId);
												licDesc.needsLicense = true;
											}
											latch.countDown();
										}
									}, null);
									fetcher.drmInitData(new IDrmInitData() {
										@Override
										public IDrmInitData.SchemeInitData get(UUID schemeUuid) {
											return new IDrmInitData.SchemeInitData("video/mp4", Base64.decode(setPssh, Base64.NO_WRAP));
										}
									});
								} catch (UnsupportedDrmException e) {
									CnCLogger.Log.e("onPopulate adaptation pssh: ", e);
									unsupportedProtection = true;
									latch.countDown();
								}
								try {
									latch.await();
								} catch (InterruptedException e) {
									e.printStackTrace();
								} finally {
									if (fetcher != null) {
										fetcher.close();
									}
								}
								otherItems.add(licDesc);
							}
						}
					}
				}
				pindex++;
			}

			// now - distribute the other items (licenses, initializations, audio, text) among the video items
			int omax = otherItems.size();
			int vmax = videoItems.size();
			CnCLogger.Log.d("Adding " + (omax + vmax) + " media segments.");

			// the other items come first at each position, so a DRM license (if present) is queued first
			int remainder = omax - vmax;
			if (remainder < 0) {
				// fewer other items than video items
				for (int i=0;i < vmax;i++) {
					if (i < omax) {
						mediaItems.add(otherItems.get(i));
					}
					mediaItems.add(videoItems.get(i));
				}
			} else if (remainder > 0){
				for (int i=0;i < omax;i ++) {
					mediaItems.add(otherItems.get(i));
					if (i >= remainder) {
						mediaItems.add(videoItems.get(i - remainder));
					}
				}
			} else {
				for (int i=0;i < omax;i ++) {
					mediaItems.add(otherItems.get(i));
					mediaItems.add(videoItems.get(i));
				}
			}
			// we have all the media items.
			maxVVal = maxVVal / 8;
			maxAVal = maxAVal / 8;

			// use the MPD duration unless it is not positive and shorter than the summed period duration
			if (mduration < mpdDuration || (mduration > mpdDuration && mpdDuration > 0)) {
				mduration = mpdDuration;
			}

			// convert from milliseconds to seconds
			mduration = mduration / 1000;
			// For example, 5,000,000 bps video and 128,000 bps audio over 600 s give 625,000 × 600
			// + 16,000 × 600 = 384,600,000 bytes.
			expectedSize = maxVVal * mduration + maxAVal * mduration;
			CnCLogger.Log.d("MPD TargetDuration: " + mpdDuration + " , SummedDuration: " + mduration);
			this.duration = mduration;
			// All rows, raw tree first, go in through the batched insert, which also rewrites the
			// asset record with the new counts.
			addSegmentDescriptors(VirtuosoContentBox.appContext, mediaItems);
			// Clears the cached weight so the next segmentWeight call divides by the fragment
			// count that now includes these rows.
			state.weight.setAndGet(0); // flush forcing reset on next need
		}
	}

}
