// Stand-in for the Virtuoso download SDK's engine type IEngVSegmentedFile: a segmented asset as
// the download engine, the parsers and the local proxy handle it.
package com.briridor.virtuososdk.internal.interfaces;

import android.content.ContentResolver;
import android.content.Context;

import com.briridor.virtuososdk.client.ISegment;
import com.briridor.virtuososdk.client.ISegmentedAsset;
import com.briridor.virtuososdk.internal.interfaces.hss.IHssManifest;
import com.briridor.virtuososdk.internal.interfaces.m3u8.IHlsManifest;

import java.util.List;
import java.util.Set;

public interface IEngVSegmentedFile extends ISegmentedAsset, IEngVAsset {
    boolean isContentProtected();

    String contentProtectionUuid();

    boolean fetchLicenses(Context context);

    int incrementAndGetSegmentErrorCount();

    void resetSegmentErrorCount();

    boolean hasLicenses(Context context);

    boolean contentProtectionTypeIsSupported();

    boolean downloadEncryptionKeys();

    /** 6 HLS, 7 smooth streaming, 8 DASH. */
    int segmentedFileType();

    String version();

    String playlistType();

    String codecs();

    void setValidatedFinalSize(double size);

    int getSegmentErrorCount();

    void setCompletedCount(int count);

    int getVideoCompletedCount();

    void setVideoCompletedCount(int count);

    double getFractionComplete();

    void setLocalBaseDir(String dir);

    int getWidth();

    int getHeight();

    int addSegments(Context context, List<String> urls);

    int addSegments(List<String> urls);

    void removeSegments(ContentResolver resolver);

    boolean downloaderUpdateSegment(Context context, IEngVirtuosoFileSegment segment);

    int getCompletedCount(Context context);

    void initDownloadSegmentProvider();

    void finalizeDownloadSegmentProvider();

    IEngVirtuosoFileSegment getNextDownloadSegment(Context context);

    IEngVirtuosoFileSegment getNextDownloadSegment(Context context, Set<Integer> loaded);

    List<IEngVirtuosoFileSegment> pendingFragments(Context context);

    List<ISegment> getAllSegments(Context context);

    List<ISegment> getSegmentsForTypes(Context context, String type, String subtype);

    List<ISegment> getSegmentsForTypes(Context context, int type, String subtype);

    void regenerateFilePath(ContentResolver resolver, String localDir, Context context);

    void populate(IHlsManifest manifest, int bitRate, String codecs);

    void populate(IHssManifest manifest, int videoBitRate, int audioBitRate, String codecs);

    long getBitRate();

    long getAudioBitRate();

    String getPlaybackManifest();

    long getTargetDuration();

    void updateSegment(Context context, ISegment segment);

    double percentWeighting();
}
