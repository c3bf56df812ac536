package com.briridor.virtuososdk.download;

import android.os.Bundle;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.exoplayer.com.google.android.exoplayer.util.MimeTypes;
import com.briridor.virtuososdk.database.impl.provider.FileSegment;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVSegmentedFile;
import com.briridor.virtuososdk.internal.interfaces.IEngVirtuosoFileSegment;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCDependancyExecutor;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver, RejectedExecutionHandler
{
    static class DownloadThread extends Thread {
        private AtomicInteger counter = new AtomicInteger();
        private AtomicBoolean cancelled = new AtomicBoolean(false);
        private DownloaderImpl owner;

        private final RetryState retryState;
        private IEngVAsset asset;
        private final DownloadState state;
        private Bundle extras;

        // Downloads one file segment to its internal file, resuming with a range request where possible,
        // and returns the result code.
        private int downloadFragment(IEngVirtuosoFileSegment segment, int offset, AtomicBoolean cancelled) throws Exception {
            final String TAG = "downloadFragment(HLS)";
            CnCLogger.Log.i("c[ " + state.assetId + "] " + TAG + ": [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] url -> " + segment.getRemotePath());

            final File file = new File(segment.internalFilePath());
            FileOutputStream fos = new FileOutputStream(file, true);
            // Opening in append mode creates the file if it is missing without truncating bytes
            // already on disk. Taking and releasing the channel lock blocks until any other
            // process holding a lock on the file lets go, so the partial file is stable before its
            // length is read.
            fos.getChannel().lock().release();
            fos.close();
            CnCLogger.Log.i("c[ " + state.assetId + "] " + TAG + ": [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] path -> " + file.getAbsolutePath());

            URL url = new URL(segment.getRemotePath());
            HttpURLConnection connection = openConnection(url);

            processConnection(connection, extras);
            processConnection(connection, asset.getCustomHeaders());
            processConnection(connection, segment.getCustomHeaders());

            long currentFileSize = CommonUtil.FileHelpers.getFileSize(file);
            CnCLogger.Log.v("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] current length of file: " + currentFileSize);
            if (currentFileSize > 0 ) {
                // Sizes are compared as doubles. An expected size of -1, meaning unknown, never
                // equals a positive file size, so such a file falls through to the checks below.
                if ((double) currentFileSize == segment.getExpectedSize()) {
                    CnCLogger.Log.w("c[ " + state.assetId + "] File [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] already full downloaded: " + file.getName());
                    segment.setCurrentSize((double) currentFileSize);
                    return 0;
                }
                // Encryption segments are never resumed. Setting the content length and expected
                // size to -1 marks them unknown, so they are taken again from this response.
                if (segment.isEncryptionSegment()) {
                    // Partial encrypted segments are deleted and their sizes reset.
                    boolean ok = file.delete();
                    CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] partial encrypted file was deleted: " + ok);
                    segment.setCurrentSize(0.0);
                    segment.setContentLength(-1.0);
                    segment.setExpectedSize(-1.0);
                    currentFileSize = 0;
                } else {
                    // Resume from the end of the partial file.
                    segment.setCurrentSize((double) currentFileSize);
                    // The range starts at the current file length because byte offsets are
                    // zero-based: with 1,000 bytes on disk the header is "bytes=1000-", asking for
                    // byte 1,000 onward.
                    final String rangeRequestStr = "bytes=" + file.length() + "-";
                    CnCLogger.Log.d("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] requesting range: " + rangeRequestStr);
                    setHeader(connection, "Range", rangeRequestStr);
                }
            } else {
                CnCLogger.Log.dev("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] no range request");
            }

            logHeaders("Request Properties", connection.getRequestProperties().entrySet());

            // Cancellation is checked after all request headers are set but before any network
            // I/O. Returning here skips the try block below, so this connection is not
            // disconnected by its finally.
            if (cancelled.get()) {
                return 519;
            }

            InputStream input = null;
            try {
                int responseCode;
                try {
                    final String responseLabel = "[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Response Properties";
                    // Each call that may touch the network is wrapped by the instrumentation
                    // callbacks. An IOException is reported to them and then rethrown unchanged.
                    InstrumentationCallbacks.requestAboutToBeSent(connection);
                    try {
                        connection.connect();
                        InstrumentationCallbacks.requestSent(connection);
                    } catch(IOException ioe) {
                        InstrumentationCallbacks.networkError(connection, ioe);
                        throw ioe;
                    }
                    InstrumentationCallbacks.requestAboutToBeSent(connection);
                    final Map<String, List<String>> fields = connection.getHeaderFields();
                    InstrumentationCallbacks.requestHarvestable(connection);
                    logHeaders(responseLabel, fields.entrySet());
                    InstrumentationCallbacks.requestAboutToBeSent(connection);
                    try {
                        responseCode = connection.getResponseCode();
                        InstrumentationCallbacks.requestHarvestable(connection);
                    } catch (IOException e) {
                        InstrumentationCallbacks.networkError(connection, e);
                        throw e;
                    }
                } catch (SSLProtocolException e) {
                    // An SSL protocol failure is treated as 403 Forbidden.
                    responseCode = HttpURLConnection.HTTP_FORBIDDEN;
                }

                CnCLogger.Log.i("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Http response for download: " + responseCode);
                segment.setStatusCode(responseCode);
                int ret;
                // Every status outside 2xx yields 6; a 416 can replace that result below.
                if (responseCode >= 500) {
                    CnCLogger.Log.w("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] HTTP Server error: " + Integer.toString(responseCode));
                    ret = 6;
                } else if (responseCode < 200 || responseCode >= 300) {
                    CnCLogger.Log.w("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] HTTP other error: " + responseCode);
                    ret = 6;
                    // 416 is the only error status that can still end in success: the file on disk
                    // is accepted only when its length matches the size the server reports.
                    // Otherwise it is deleted, and a missing file also ends in 513.
                    if (responseCode == 416) {
                        boolean fileCommitted = false;
                        if (file.exists()) {
                            // Check whether the length reported by the server matches the file already on disk.
                            long contentLength = (long)segment.getExpectedSize();
                            long originalContentLength = (long) segment.getContentLength();
                            // A reported size of 0 is taken to mean the server sent no length,
                            // which triggers the HEAD request below.
                            long reportedFileSize = getRemoteSize(connection, false);
                            CnCLogger.Log.d("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                            CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 reported[" + reportedFileSize + "] expected[" + contentLength + "] content[" + originalContentLength + "]");
                            if ( reportedFileSize == 0 ) {
                                CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 no length reported from server trying head");
                                // A fresh connection is used so the earlier Range header is not sent with the HEAD request.
                                HttpURLConnection connectionHead = null;
                                try {
                                    URL url2 = new URL(segment.getRemotePath());
                                    connectionHead = openConnection(url2);
                                    // A HEAD response has no body, so only its headers are read
                                    // for the size.
                                    connectionHead.setRequestMethod("HEAD");
                                    processConnection(connectionHead, extras);
                                    processConnection(connectionHead, asset.getCustomHeaders());
                                    processConnection(connectionHead, segment.getCustomHeaders());
                                    logHeaders("HEAD Request Properties", connectionHead.getRequestProperties().entrySet());
                                    InstrumentationCallbacks.requestAboutToBeSent(connectionHead);
                                    try {
                                        connectionHead.connect();
                                        InstrumentationCallbacks.requestSent(connectionHead);
                                    } catch (IOException e) {
                                        InstrumentationCallbacks.networkError(connectionHead, e);
                                        throw e;
                                    }
                                    String responseHeadLabel = "[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] HEAD Response Properties";
                                    InstrumentationCallbacks.requestAboutToBeSent(connectionHead);
                                    final Map<String, List<String>> fields2 = connectionHead.getHeaderFields();
                                    InstrumentationCallbacks.requestHarvestable(connectionHead);
                                    logHeaders(responseHeadLabel, fields2.entrySet());
                                    reportedFileSize = getRemoteSize(connectionHead, true);
                                    CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 head reported[" + reportedFileSize + "]");
                                }catch(Exception e){
                                    // A failed HEAD request leaves the reported size as it was.
                                }finally{
                                    if (connectionHead != null) {
                                        connectionHead.disconnect();
                                    }
                                }
                            }
                            // Example: 5,000 bytes on disk, server reports 5,000 and no expected
                            // size stored. All three sizes become 5,000 and the result is 0. If an
                            // expected size such as 4,800 was already stored, the file is deleted
                            // instead.
                            if (reportedFileSize > 0) {
                                if ( currentFileSize == reportedFileSize ) {
                                    // contentLength holds the segment's expected size here, not
                                    // its content length.
                                    if ( contentLength < 0 ) {
                                        // deemed to have completed the file.
                                        CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] 416 expected not set updating to " + reportedFileSize);
                                        segment.setExpectedSize(reportedFileSize);
                                        segment.setCurrentSize(reportedFileSize);
                                        segment.setContentLength(reportedFileSize);
                                        fileCommitted = true;
                                    } else {
                                        CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] 416 expected already set " + contentLength);
                                    }
                                }
                            }else {
                                CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 no length reported from server");
                            }

                            // Delete the file and reset the sizes so the segment is downloaded from scratch.
                            if (!fileCommitted) {
                                // The delete result is only logged. The sizes are reset even when
                                // the delete fails.
                                boolean ok = file.delete();
                                CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error 416 file deletion was " + ok);
                                segment.setCurrentSize(0.0);
                                segment.setExpectedSize(-1.0);
                                segment.setContentLength(-1.0);
                            }

                        }
                        ret = (fileCommitted) ? 0 : 513;
                    }
                } else {

                    InstrumentationCallbacks.requestAboutToBeSent(connection);
                    String mimeType = connection.getContentType();
                    InstrumentationCallbacks.requestHarvestable(connection);

                    // Accept encryption segments, media content and, for segment types 4 and 5, text content;
                    // anything else is reported as a MIME mismatch.
                    if (segment.isEncryptionSegment() || isMediaContentType(mimeType) || ((segment.getType() == 4 || segment.getType() == 5) && MimeTypes.isText(mimeType))) {
                        segment.setMimeType(mimeType);

                        CnCLogger.Log.v("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Getting size for testing or setting  current length of file: " + CommonUtil.FileHelpers.getFileSize(file) + " file report: " + file.length());
                        // Forcing the expected size to -1 sends encryption segments down the
                        // branch that always takes the size from the server.
                        if (segment.isEncryptionSegment()) {
                            segment.setExpectedSize(-1.0);
                        }

                        double remoteSize = getRemoteSize(connection, false);
                        final double segmentExpectedSize = segment.getExpectedSize();

                        // -1 marks an expected size that has not been set yet.
                        if (segmentExpectedSize > -1.0) {
                            if (currentFileSize > 0) {
                                if (responseCode == HttpURLConnection.HTTP_PARTIAL) {
                                    // The range response size plus the partial file must add up to the reported size.
                                    double rangeRequestSize = getRemoteSize(connection, true);
                                    // Example: 3,000 bytes on disk and a range response of 7,000
                                    // add up to 10,000. If the reported size is 10,000 it is kept;
                                    // any other total gives -1, which never equals an expected
                                    // size above -1 and so forces the reset below.
                                    double dbRemoteSize = rangeRequestSize + (double) currentFileSize;
                                    remoteSize = CommonUtil.DoubleCompare.equals(dbRemoteSize, remoteSize) ? remoteSize : -1.0;
                                } else {
                                    // Without a 206 the server ignored the Range header and is
                                    // sending the whole file. The partial file is discarded so
                                    // those bytes are not written twice. If the delete fails, the
                                    // sizes are left as they were.
                                    CnCLogger.Log.d("Range request not supported, deleting partial file");
                                    if (file.exists()) {
                                        if (!file.delete()) {
                                            CnCLogger.Log.w("Could not delete file when range request returned " + responseCode);
                                        } else {
                                            segment.setCurrentSize(0.0);
                                            currentFileSize = 0L;
                                        }
                                    } else {
                                        segment.setCurrentSize(0.0);
                                        currentFileSize = 0L;
                                    }
                                }
                            }
                            // This is an exact double comparison. On mismatch the expected size is
                            // kept, only the current size is reset, and 10 is returned.
                            if (remoteSize != segmentExpectedSize) {
                                if (file.exists()) {
                                    CnCLogger.Log.d("downloadFragment: Resetting download and deleting fragment on reported size mismatch with expected");
                                    if (!file.delete())
                                        CnCLogger.Log.w("Could not delete file when reported size fails to match previously expected");
                                }
                                // Reset and report - full download will start on next run
                                segment.setCurrentSize(0.0);
                                CnCLogger.Log.w("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] On error BLOCKED_ERROR_SIZE reported: " + (long) remoteSize + " , expected: " + (long) segmentExpectedSize);
                                return 10;
                            }
                        } else {
                            // Segment has no expected size yet: take it from the server and store it.
                            segment.setExpectedSize(remoteSize);
                            // The cast requires the asset to implement IEngVSegmentedFile; any
                            // other asset throws ClassCastException here.
                            owner.postSegmentUpdate((IEngVSegmentedFile) asset, segment);
                        }
                        // A content length of zero or less is treated as unset and replaced by the
                        // remote size.
                        if (CommonUtil.DoubleCompare.lessThan(segment.getContentLength(), 0.0) || CommonUtil.DoubleCompare.equals(segment.getContentLength(), 0.0)) {
                            segment.setContentLength(remoteSize);
                            CnCLogger.Log.i("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Setting content length: contentLength = " + segment.getContentLength());
                            owner.postSegmentUpdate((IEngVSegmentedFile) asset, segment);
                        }
                        input = new BufferedInputStream(InstrumentationCallbacks.getInputStream(connection), DownloadSpec.Instance().getBufferSize());

                        ret = downloadToFile(input, segment, file, segment.getExpectedSize(), offset, true, cancelled);
                        CnCLogger.Log.i("c[ " + state.assetId + "] [parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] DownloadFragment: finished url -> " + segment.getRemotePath() + ", Expected size -> " + segment.getExpectedSize() + ", Size -> " + file.length());
                        // This counts only the bytes added by this call. Example: 3,000 bytes
                        // before and 10,000 after gives 7,000. After the partial file was
                        // discarded above, currentFileSize is 0, so the whole file counts.
                        retryState.bytesRead = file.length() - currentFileSize;
                    } else {
                        CnCLogger.Log.d("[parent: " + segment.getParentUuid() + ", id: " + segment.getId() + "] Returning MIME-MISMATCH for fragment of type " + FileSegment.FileSegmentTypes.SegmentTypeToString(segment.getType()) + " with " + mimeType);
                        ret = 9;
                    }
                }
                return ret;
            } finally {
                // This runs on every return and exception inside the try, including result 10 and
                // rethrown network errors.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /**
         * Verification is delegated to the platform's default hostname verifier, so this accepts
         * exactly what that verifier accepts.
         */
        static class AcceptAllHostnameVerifier implements HostnameVerifier {
            private AcceptAllHostnameVerifier() {}

            @Override
            public boolean verify(final String hostname, final SSLSession session) {
                return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
            }
        }
    }

    /**
     * Marks the runnable of a pending DependantTask as ready and submits it
     * to the thread pool while holding the lock.
     */
    static class DependantTaskRunner implements Runnable {

        private final Runnable task;
        private final ThreadPoolExecutor executor;
        private final CnCReentrantLock lock;

        DependantTaskRunner(Runnable task, ThreadPoolExecutor executor, CnCReentrantLock lock) {
            this.task = task;
            this.executor = executor;
            this.lock = lock;
        }

        @Override
        public void run() {
            // Runnables that are not DependantTask instances are ignored.
            if (task instanceof CnCDependancyExecutor.DependantTask) {
                try {
                    lock.lock();
                    CnCDependancyExecutor.DependantTask dependantTask = (CnCDependancyExecutor.DependantTask) task;
                    // The wrapped runnable must be a DownloadProgressRunnable, or this throws
                    // ClassCastException. The lock is still released by the finally.
                    DownloadProgressRunnable runnable = (DownloadProgressRunnable) dependantTask.Runnable();
                    // The ready flag is set and the runnable submitted while the lock is held, so
                    // other code holding the same lock sees both changes together.
                    runnable.setReady(true);
                    executor.submit(runnable);
                } finally {
                    lock.unlock();
                }
            }
        }
    }

    /**
     * Decides whether a queued item may run, based on the dependencies in the list it was given.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate{
        private List<Dependency> dependancies;

        public DependencyPredicate(List<Dependency> deps)
        {
            // The list is stored by reference, so later changes to the caller's list change what
            // this predicate reports.
            dependancies = deps;
        }

        public boolean checkDependancies(Dependency segment)
        {
            // Non-placeholder items always pass. A placeholder passes only when it depends on none
            // of the listed items; with an empty list it always passes.
            if(segment.isPlaceholder()) {
                for (Dependency segment2 : dependancies) {
                    if (segment.dependsOn(segment2)) {
                        CnCLogger.Log.dev("Dependancy : " + segment2 + " not yet complete for " + segment);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " +segment + "completed ");
            }
            return true;
        }

        @Override
        public boolean complete(Object item) {
            // Items must be Dependency instances, or this throws ClassCastException.
            return checkDependancies((Dependency)item);
        }
    }

    private final AtomicReference<DownloadThread> downloadThread = new AtomicReference<>(null);
    VirtuosoEngineStatus engineStatus = null;
    CnCReentrantLock lock;
    DependencyHook hook;


    int activeDownloads = 0;
    OrderedBlockingDeque<DownloadProgressRunnable> downloadQueue;

    /**
     * bytesRead is overwritten after each fragment download with the bytes that download added.
     */
    static class RetryState {
        boolean active = false;
        long bytesRead = 0;
        int count = 0;

        private RetryState() {}
    }

}
