// Stand-in for the Virtuoso download SDK's SanityChecker: checks a finished asset's segments
// before it is reported complete.
package com.briridor.virtuososdk.download;

import android.content.ContentResolver;
import android.content.ContentUris;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SanityChecker {
    private final IEngVAsset asset;
    private final DownloaderImpl.DownloadState state;

    public SanityChecker(IEngVAsset asset, DownloaderImpl.DownloadState state) {
        this.asset = asset;
        this.state = state;
    }

    private List<IEngVirtuosoFileSegment> segments() {
        List<IEngVirtuosoFileSegment> list = new ArrayList<>();
        if (asset instanceof IEngVSegmentedFile) {
            for (ISegment s : ((IEngVSegmentedFile) asset).getSegments(state.context)) {
                list.add((IEngVirtuosoFileSegment) s);
            }
        }
        return list;
    }

    private static long onDisk(IEngVirtuosoFileSegment s) {
        String path = s.internalFilePath();
        return path == null ? 0 : CommonUtil.FileHelpers.getFileSize(new File(path));
    }

    /** At most maxErrors segments are not complete. */
    public boolean checkCount(int maxErrors) {
        if (!(asset instanceof IEngVSegmentedFile)) {
            return true;
        }
        int missing = 0;
        for (IEngVirtuosoFileSegment s : segments()) {
            if (s.getDownloadStatus() != 10) {
                missing++;
            }
        }
        CnCLogger.Log.d("sanity: " + missing + " segments not complete, " + maxErrors + " allowed");
        return missing <= Math.max(0, maxErrors);
    }

    /** At most maxErrors complete segments have a file whose size differs from their content length. */
    public boolean validateContentLengths(int maxErrors) {
        int bad = 0;
        for (IEngVirtuosoFileSegment s : segments()) {
            if (s.getDownloadStatus() == 10 && s.getContentLength() > 0
                    && !CommonUtil.DoubleCompare.equals(onDisk(s), s.getContentLength())) {
                bad++;
            }
        }
        return bad <= Math.max(0, maxErrors);
    }

    /** Bytes of the asset's complete segments on disk. */
    public double finalSize() {
        double total = 0;
        for (IEngVirtuosoFileSegment s : segments()) {
            if (s.getDownloadStatus() == 10) {
                total += onDisk(s);
            }
        }
        return total;
    }

    /** The kill code for content that failed the checks: too many segment errors. */
    public int handleInvalidContent(DownloaderImpl owner) {
        asset.setErrorCount(asset.getErrorCount() + 1);
        return 12;
    }

    /** Deletes the segments that did not complete, with their files; returns how many. */
    public int removeIncompleteFragments(DownloaderImpl owner) {
        ContentResolver resolver = state.context.getContentResolver();
        int removed = 0;
        for (IEngVirtuosoFileSegment s : segments()) {
            if (s.getDownloadStatus() != 10) {
                if (s.internalFilePath() != null) {
                    new File(s.internalFilePath()).delete();
                }
                removed += resolver.delete(ContentUris.withAppendedId(
                        FileSegment.SegmentColumns.CONTENT_URI(state.assetId), s.getId()), null, null);
            }
        }
        if (asset instanceof IEngVSegmentedFile) {
            ((IEngVSegmentedFile) asset).resetSegmentErrorCount();
        }
        return removed;
    }
}
