package com.briridor.virtuososdk.download;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.virtuososdk.internal.interfaces.IEngVAsset;
import com.briridor.virtuososdk.internal.interfaces.IEngVFile;
import com.briridor.virtuososdk.internal.interfaces.concurrent.CnCReentrantLock;
import com.briridor.virtuososdk.internal.interfaces.concurrent.OrderedBlockingDeque;
import com.briridor.virtuososdk.monitor.CpuMonitor;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;

public final class DownloaderImpl implements DownloaderInterfaces.IDownloader, CpuMonitor.ICpUObserver,
        RejectedExecutionHandler
{
    VirtuosoEngineStatus engineStatus = null;
    /**
     * Held atomically so the current download thread can be swapped or cleared without taking the
     * lock.
     */
    private final AtomicReference<DownloadThread> activeDownloadThread = new AtomicReference<>(null);
    private DownloadState downloadState;
    OrderedBlockingDeque<DownloadProgressRunnable> progressQueue;
    CnCReentrantLock lock;
    ThreadPoolHook poolHook;

    /**
     * Tracks the most recent attempt: bytesRead is what that attempt added to the file, and active
     * is cleared whenever download() exits.
     */
    static class RetryState
    {
        boolean active = false;
        long bytesRead = 0L;
        int count = 0;

        private RetryState()
        {
        }
    }

    /**
     * Completes only once none of the given dependencies is still pending for the tested entry.
     */
    static class DependencyPredicate implements CnCReentrantLock.Predicate
    {
        private List<DependencyEntry> dependencies;

        /**
         * The lock passes an Object, so anything other than a DependencyEntry fails the cast.
         */
        @Override
        public boolean complete(Object o)
        {
            return isReady((DependencyEntry) o);
        }

        public DependencyPredicate(List<DependencyEntry> dependencies)
        {
            this.dependencies = dependencies;
        }

        public boolean isReady(DependencyEntry entry)
        {
            if (entry.hasDependencies())
            {
                for (DependencyEntry other : dependencies)
                {
                    if (entry.dependsOn(other))
                    {
                        CnCLogger.Log.dev("Dependancy : " + other + " not yet complete for " + entry);
                        return false;
                    }
                }
                CnCLogger.Log.dev("Dependancies for " + entry + "completed ");
            }
            return true;
        }
    }

    static class DownloadThread extends Thread
    {
        private final DownloaderImpl.RetryState retryState;
        private final DownloadState state;
        private Bundle extras;
        private IEngVAsset asset;
        private String contentType;
        private AtomicInteger counter = new AtomicInteger();
        private AtomicBoolean cancelled = new AtomicBoolean(false);

        /**
         * Hands host name verification over to the platform's default verifier.
         */
        static class AcceptAllHostnameVerifier implements HostnameVerifier
        {
            /**
             * Captured once when the class loads, so a later change to the default verifier is not
             * picked up here.
             */
            private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

            private AcceptAllHostnameVerifier()
            {
            }

            /* (non-Javadoc)
             * @see javax.net.ssl.HostnameVerifier#verify(java.lang.String, javax.net.ssl.SSLSession)
             */
            @Override
            @SuppressLint("BadHostnameVerifier")
            public boolean verify( String host, SSLSession sess )
            {
                return PLATFORM_VERIFIER.verify( host, sess );
            }
        }


        /**
         * Null or empty types are never media. Substring checks accept parameters such as ";
         * codecs=...". The two octet-stream types match only when the whole string is equal,
         * ignoring case.
         */
        private boolean isMediaContentType( String mt )
        {
            if (TextUtils.isEmpty(mt)) {
                return false;
            }

            return mt.toLowerCase(Locale.getDefault()).contains("video/mp2t") ||
                mt.toLowerCase(Locale.getDefault()).contains("video/mp2ts") ||
                mt.toLowerCase(Locale.getDefault()).contains("audio/") ||
                mt.toLowerCase(Locale.getDefault()).contains("video/") ||
                mt.toLowerCase(Locale.getDefault()).contains("text/vtt") ||
                mt.toLowerCase(Locale.getDefault()).contains("application/binary") ||
                mt.toLowerCase(Locale.getDefault()).contains("application/ttml+xml") ||
                "binary/octet-stream".equalsIgnoreCase( mt ) ||
                "application/octet-stream".equalsIgnoreCase(mt);
        }

        /**
         * Downloads one file, resuming from any data already on disk, and returns the resulting status code.
         */
        private int download(IEngVFile f, int attempt, AtomicBoolean cancelled) throws Exception
        {
            File tempFile = null;
            long expectedLength = 0;
            HttpURLConnection conn = null;
            InputStream in = null;
            CnCLogger.Log.i("c[ " + state.assetId + "] DownloadItem: url -> " + f.getAssetURL() + " uuid -> " + f.getUuid());
            try
            {
                tempFile = new File(f.internalFilePath());
                int response;
                conn = openConnection( new URL( fixUrl( f.getAssetURL() ) ) );
                processConnection(conn, extras);

                //  Bundle custom headers
                processConnection(conn, f.getCustomHeaders());
                // Despite its name, this holds the byte count already on disk, so the finally
                // block can work out how much this attempt added.
                expectedLength = CommonUtil.FileHelpers.getFileSize(tempFile);
                //  If the file has some data, check it matches the expected file size and then carry on
                if (expectedLength > 0)
                {
                    // This returns before connect() is called, but the finally block still
                    // disconnects and records zero new bytes.
                    if((double)expectedLength == asset.getExpectedSize())
                    {
                        CnCLogger.Log.i("c[ " + state.assetId + "] File already full downloaded: " + tempFile.getName());
                        response = 0;
                        return response;
                    }

                    asset.setCurrentSize(expectedLength);
                    // Resumes from the end of the local file: with 4096 bytes on disk this sends
                    // "bytes=4096-", and a 206 reply is expected further down.
                    setHeader(conn, "Range", "bytes=" +tempFile.length()+"-");
                }
                if( CnCLogger.Log.isLevel( CommonUtil.CnCLogLevel.DEBUG ) )
                {
                    logHeaders( "Request Properties", conn.getRequestProperties().entrySet() );
                }

                try
                {
                    InstrumentationCallbacks.requestAboutToBeSent(conn);
                    try
                    {
                        conn.connect();
                        InstrumentationCallbacks.requestSent(conn);
                    }
                    catch (IOException e)
                    {
                        InstrumentationCallbacks.networkError(conn, e);
                        throw e;
                    }

                    String title = "[file: "+f.getId()+"] Response Properties";
                    InstrumentationCallbacks.requestAboutToBeSent(conn);
                    Map<String, List<String>> headerFields = conn.getHeaderFields();
                    InstrumentationCallbacks.requestHarvestable(conn);
                    logHeaders( title, headerFields.entrySet() );

                    InstrumentationCallbacks.requestAboutToBeSent(conn);
                    try
                    {
                        response = conn.getResponseCode();
                        InstrumentationCallbacks.requestHarvestable(conn);
                    }
                    catch (IOException e)
                    {
                        InstrumentationCallbacks.networkError(conn, e);
                        throw e;
                    }
                }
                catch (SSLProtocolException e)
                {
                    response = 403;
                }

                CnCLogger.Log.i("Http response for download: "+response);
                f.setStatusCode(response);
                //  Consider a 5xx range to be a error due to server problem.
                if (response >= 500)
                {
                    CnCLogger.Log.w("c[ " + state.assetId + "] HTTP Server error: " + Integer.toString(response));
                    return 6;
                }
                else if(response < 200 || response >= 300)
                {
                    CnCLogger.Log.w("c[ " + state.assetId + "] HTTP other error: " + response);
                    //  if the server return code is 416, we need to clear the file and set the fields to 0/invalid
                    if(response == 416)
                    {
                        if (tempFile.exists())
                        {
                            if(tempFile.delete())
                            {
                                f.setCurrentSize(0.0);
                                f.setExpectedSize(-1);
                                f.setContentLength(-1);
                            }
                            else
                                CnCLogger.Log.w("Could not delete file on 416");
                        }
                        else
                        {
                            f.setCurrentSize(0.0);
                            f.setExpectedSize(-1);
                            f.setContentLength(-1);
                        }
                        return 513;
                    }
                    return 6;
                }

                //  If an expected mime type is set, ensure the downloaded type matches.
                InstrumentationCallbacks.requestAboutToBeSent(conn);
                String mimeType = conn.getContentType();
                InstrumentationCallbacks.requestHarvestable(conn);
                this.contentType = mimeType;

                String expectedMime = f.getExpectedMimeType();
                if(!TextUtils.isEmpty(expectedMime))
                {
                    if(!expectedMime.equalsIgnoreCase(contentType))
                    {
                        return 9;
                    }

                }

                //If the name had no valid extension attempt to get one
                int lastDot = f.internalFilePath().lastIndexOf(".");
                // Distance from the last dot to the end. "a.mp4" gives 4 and ".mpeg" gives 5, so
                // both are kept. A missing dot gives length + 1, which triggers the lookup of a
                // server-supplied name.
                int ix = f.internalFilePath().length() - lastDot;
                if (ix > 5 || ix < 2)
                {
                    String fileName = extractFileName(conn);
                    if (!TextUtils.isEmpty(fileName))
                    {
                        int i = fileName.lastIndexOf(".");
                        String end = null;
                        if (i >= 0)
                            end = fileName.substring(i);
                        if (!TextUtils.isEmpty(end))
                        {
                            f.setFilePath(f.internalFilePath() + end);
                            File tFile = new File(f.internalFilePath());
                            // Data already on disk is moved to the new name. An empty file only
                            // needs its reference switched.
                            if (tempFile.length() > 0)
                            {
                                tempFile.renameTo(tFile);
                            }
                            else
                            {
                                tempFile = tFile;
                            }
                        }
                    }
                }

                double expectedRemaining = getRemoteSize(conn, false);

                boolean mediaChanged = false;

                // A negative content length means none has been recorded yet. The first reported
                // size is stored and pushed to the download queue. Any later mismatch means the
                // remote media changed.
                if (CommonUtil.DoubleCompare.lessThan(f.getContentLength(), 0.0))
                {
                    f.setContentLength(expectedRemaining);
                    state.assets.getDownloadQueue().updateFromDownloader(f, true);
                }
                else if (!CommonUtil.DoubleCompare.equals(f.getContentLength(), expectedRemaining))
                {
                    CnCLogger.Log.d("downloadItem: Resetting download and deleting file on reported size change");
                    mediaChanged = true;
                }

                if ((!mediaChanged) && (asset.getExpectedSize() > -1))
                {
                    if( expectedLength > 0 )
                    {
                        // Resuming needs a 206. A 200 would resend the whole body on top of the
                        // partial file.
                        if( response == 206 )
                        {
                            //  Check if the header info is the same as our stored information and we can recover left over file data
                            double remaining = getRemoteSize(conn, true);
                            // Local plus remaining must equal the full size, e.g. 4096 on disk
                            // plus 5904 from the range headers must equal 10000.
                            double actualSize = remaining + (double)expectedLength;

                            if(!CommonUtil.DoubleCompare.equals(actualSize, expectedRemaining))
                            {
                                CnCLogger.Log.d("downloadItem: Resetting download and deleting file on remaining length not matching expected size in range headers");
                                mediaChanged = true;
                            }
                        }
                        else
                        {
                            CnCLogger.Log.d("downloadItem: Resetting download and deleting file on range request not returning range response");
                            mediaChanged = true;
                        }
                    }
                    if(!CommonUtil.DoubleCompare.equals(asset.getExpectedSize(), expectedRemaining))
                    {
                        CnCLogger.Log.d("downloadItem: Resetting download and deleting file on stored expected size not matching reported size");
                        mediaChanged = true;
                    }

                }
                else if (!mediaChanged)
                    asset.setExpectedSize(expectedRemaining);

                // Stale data is discarded and status 10 is returned, so the next attempt starts
                // from byte zero.
                if(mediaChanged)
                {
                    if(tempFile.exists())
                    {
                        CnCLogger.Log.i("deleted file: " + tempFile.getName());
                        // Delete files no longer valid.
                        tempFile.delete();
                    }
                    f.setCurrentSize(0.0);
                    return 10;
                }

                in = new BufferedInputStream(InstrumentationCallbacks.getInputStream(conn), DownloadSpec.Instance().getBufferSize());
                response = writeStream(in, f, tempFile, asset.getExpectedSize(), attempt, cancelled);
                double expSize = asset.getExpectedSize();
                CnCLogger.Log.i("c[ " + state.assetId + "] DownloadItem: finished url -> " + asset.getAssetURL() + ", Expected size -> "+expSize+", Size -> " + tempFile.length() + ", Status -> " + response);
                return response;
            }

            finally
            {
                // Runs on every exit, including early returns and exceptions, so the retry state
                // always reflects bytes gained in this attempt only.
                retryState.bytesRead = tempFile.length() - expectedLength;
                retryState.active = false;
                if (in != null)
                {
                    try
                    {
                        in.close();
                    }
                    catch (IOException e)
                    {
                        CnCLogger.Log.d("Ignored ioexception on close.");
                    }
                }
                if (conn != null)
                    conn.disconnect();
            }
        }


        /**
         * Passes the attempt number through as region, with the flag always false.
         */
        private int writeStream(InputStream in, Object obj, File outputFile, double fileSize, int region, AtomicBoolean cancelled) throws Exception
        {
            return downloadToFile(in, obj, outputFile, fileSize, region, false, cancelled);
        }
    }
}
