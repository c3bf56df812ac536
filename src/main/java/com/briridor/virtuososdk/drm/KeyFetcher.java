/*
 * Reads a media stream only until its DRM init data appears, then obtains a license for that data
 * through MediaDrm and an ILicenseManager, and persists it when the key status allows. fetch()
 * opens the URI with the nested HTTP data source and lets an extractor parse it; drmInitData()
 * builds the key request on the fetching thread, while track() throws to stop parsing. Each
 * request is executed on the "DrmRequestHandler" thread and its reply applied on the
 * "DrmResponseHandler" thread, with message code 0 for provisioning and 1 for a key. When the
 * device is not provisioned, provisioning runs first and the fetch or key request is retried
 * afterwards. Results and errors go to a KeyResponseHandler, and close() must be called to stop
 * both threads.
 */
package com.briridor.virtuososdk.drm;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.media.DeniedByServerException;
import android.media.MediaDrm;
import android.media.NotProvisionedException;
import android.media.UnsupportedSchemeException;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.DefaultExtractorInput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.Extractor;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorInput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorOutput;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.ExtractorSampleSource;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PositionHolder;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.PsshAtomUtil;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.SeekMap;
import com.briridor.exoplayer.com.google.android.exoplayer.extractor.TrackOutput;
import com.briridor.exoplayer.com.google.android.exoplayer.upstream.DataSource;
import com.briridor.exoplayer.com.google.android.exoplayer.upstream.DataSpec;
import com.briridor.exoplayer.com.google.android.exoplayer.upstream.UriDataSource;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Assertions;
import com.briridor.exoplayer.com.google.android.exoplayer.util.Util;
import com.briridor.virtuososdk.client.drm.IDrmInitData;
import com.briridor.virtuososdk.client.drm.ILicenseManager;
import com.briridor.virtuososdk.client.drm.UUIDS;
import com.briridor.virtuososdk.client.drm.UnsupportedDrmException;
import com.briridor.virtuososdk.utility.CommonUtil;
import com.briridor.virtuososdk.utility.logger.CnCLogger;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * MediaDrm exists only from API level 18. As an ExtractorOutput this class accepts DRM init data
 * and nothing else; it never supplies a TrackOutput.
 */
@TargetApi(value = 18)
public class KeyFetcher implements ExtractorOutput {
   /**
    * Performs the blocking provisioning and key exchanges on the request thread; null in the
    * provisioning-only instance.
    */
   private final ILicenseManager licenseManager;
   /**
    * fetch() opens the stream at this position and stores the input's position back in its finally
    * block, so a later fetch on the same instance starts where the previous one stopped.
    */
   private final PositionHolder positionHolder;
   private final KeyResponseHandler responseHandler;
   private final HandlerThread responseThread;
   /**
    * Nulled by close(); the request thread reads it into a local before posting, so a result that
    * arrives after close() is dropped.
    */
   private ResponseMessageHandler responseMessageHandler;
   private final HandlerThread requestThread;
   private RequestMessageHandler requestMessageHandler;
   private final Context context;
   private final UUID uuid;
   /**
    * Set when fetch() must wait for provisioning; handleProvisionResponse replays it once a
    * session is open.
    */
   private PendingFetch pendingFetch;
   private MediaDrm mediaDrm;
   private byte[] sessionId;
   private boolean sessionOpened;
   /**
    * Set by drmInitData(); fetch() reports an error at the end when it is still false.
    */
   private boolean initDataSeen;
   /**
    * Stops createProvisionRequest from sending a second provisioning request while one is
    * outstanding; cleared when the provisioning reply is handled.
    */
   private boolean provisionPending;
   /**
    * True when opening the session threw NotProvisionedException; sessionId is then null until
    * provisioning succeeds.
    */
   private boolean provisionNeeded;
   /**
    * close() releases the MediaDrm only when this instance created it, leaving a caller-supplied
    * one alone.
    */
   private boolean mediaDrmCreated;
   /**
    * Optional parameters passed unchanged to MediaDrm.getKeyRequest.
    */
   private final HashMap<String, String> keyRequestParams;

   // Used only for provisioning; no session is opened here.
   private KeyFetcher(Context context, MediaDrm mediaDrm, KeyResponseHandler responseHandler) {
      this.context = context;
      this.mediaDrm = mediaDrm;
      this.licenseManager = null;
      this.uuid = null;
      this.keyRequestParams = null;
      this.responseHandler = responseHandler;
      this.provisionNeeded = false;
      this.sessionOpened = false;
      this.provisionPending = false;
      this.positionHolder = null;
      // Each thread is started before its looper is taken; getLooper() waits until that looper
      // exists, so the handlers can be built right away.
      this.responseThread = new HandlerThread("DrmResponseHandler");
      this.responseThread.start();
      this.responseMessageHandler = new ResponseMessageHandler(this.responseThread.getLooper());
      this.requestThread = new HandlerThread("DrmRequestHandler");
      this.requestThread.start();
      this.requestMessageHandler = new RequestMessageHandler(this.requestThread.getLooper());
   }

   /**
    * Passes null for MediaDrm and session, so this instance creates both and owns them.
    */
   public KeyFetcher(Context context, UUID uuid, ILicenseManager licenseManager, KeyResponseHandler responseHandler, HashMap<String, String> keyRequestParams) throws UnsupportedDrmException {
      this(context, uuid, licenseManager, responseHandler, keyRequestParams, null, null);
   }

   /**
    * A supplied MediaDrm and session are reused and left for the caller to close; either null
    * makes this instance create that object itself.
    */
   public KeyFetcher(Context context, UUID uuid, ILicenseManager licenseManager, KeyResponseHandler responseHandler, HashMap<String, String> keyRequestParams, MediaDrm mediaDrm, byte[] sessionId) throws UnsupportedDrmException {
      this.uuid = uuid;
      this.provisionNeeded = false;

      try {
         // A MediaDrm constructor failure with UnsupportedSchemeException maps to code 1 and any
         // other failure to code 2. NotProvisionedException from openSession is not an error here:
         // it leaves sessionId null and defers to provisioning.
         this.mediaDrm = mediaDrm == null ? new MediaDrm(this.uuid) : mediaDrm;
         // Check if we are resuming an existing session.
         this.sessionId = sessionId == null ? this.mediaDrm.openSession() : sessionId;
      } catch (UnsupportedSchemeException e) {
         throw new UnsupportedDrmException(1, e);
      } catch (NotProvisionedException e) {
         this.provisionNeeded = true;
      } catch (Exception e) {
         throw new UnsupportedDrmException(2, e);
      }

      // True only when this instance opened a session itself, so close() ends only sessions this instance
      // opened and leaves a supplied session to its caller.
      this.sessionOpened = sessionId == null && !this.provisionNeeded;
      // Tracks whether this instance built the MediaDrm, so close() releases only that one.
      this.mediaDrmCreated = mediaDrm == null;
      this.provisionPending = false;
      this.positionHolder = new PositionHolder();
      this.licenseManager = licenseManager;
      this.keyRequestParams = keyRequestParams;
      this.context = context;
      this.responseHandler = responseHandler;
      this.responseThread = new HandlerThread("DrmResponseHandler");
      this.responseThread.start();
      this.responseMessageHandler = new ResponseMessageHandler(this.responseThread.getLooper());
      this.requestThread = new HandlerThread("DrmRequestHandler");
      this.requestThread.start();
      this.requestMessageHandler = new RequestMessageHandler(this.requestThread.getLooper());
   }

   /**
    * Pending messages are removed and both handlers nulled before the session is closed, so no
    * queued request or response runs against it afterwards. quit() ends each thread once the
    * message it is running finishes. The session is closed only when sessionOpened is set, which
    * is also the case after provisioning opened one.
    */
   public void close() {
      if(this.responseMessageHandler != null) {
         this.responseMessageHandler.removeCallbacksAndMessages((Object)null);
      }

      if(this.requestMessageHandler != null) {
         this.requestMessageHandler.removeCallbacksAndMessages((Object)null);
      }

      this.responseMessageHandler = null;
      this.requestMessageHandler = null;
      this.responseThread.quit();
      this.requestThread.quit();
      if(this.sessionOpened) {
         this.mediaDrm.closeSession(this.sessionId);
      }

      if(this.mediaDrmCreated) {
         this.mediaDrm.release();
      }

      this.provisionPending = false;
   }

   /**
    * Uses a RequestObject without init data, so after provisioning handleProvisionResponse skips
    * the key request and only onProvisioned is reported.
    */
   private void requestProvisioning() {
      KeyFetcher.RequestObject request = new KeyFetcher.RequestObject();
      this.createProvisionRequest(request);
   }

   /**
    * Performs blocking network reads on the calling thread. When provisioning is still needed, the
    * arguments are saved and provisioning starts instead; the fetch then runs later on the
    * response thread from handleProvisionResponse. Results arrive only through the
    * KeyResponseHandler.
    */
   public void fetch(String fetchUri, Extractor... extractors) {
      if(this.provisionNeeded) {
         this.pendingFetch = new KeyFetcher.PendingFetch(fetchUri, extractors);
         this.requestProvisioning();
         CnCLogger.Log.d("Requires provisioned session");
      } else {
         DataSource dataSource = new KeyFetcher.HttpDataSource(Util.getUserAgent());
         Object extractorInput = null;
         boolean errorNotified = false;

         try {
            Extractor[] selectedExtractors = extractors;
            long position = this.positionHolder.position;
            // Opens with unbounded length (-1), so the returned value is the count of remaining
            // bytes. Adding the start position gives the absolute end. For example, position 1000
            // with 5000 bytes left gives 6000, while an unknown length stays -1.
            long inputLength = dataSource.open(new DataSpec(Uri.parse(fetchUri), position, -1L, (String)null));
            if(inputLength != -1L) {
               inputLength += position;
            }

            extractorInput = new DefaultExtractorInput(dataSource, position, inputLength);
            // With no extractors given, one instance of each default extractor class is created.
            // ExtractorHolder.selectExtractor then sniffs the input to pick one of them.
            if (extractors == null || extractors.length == 0) {
               selectedExtractors = new Extractor[ExtractorSampleSource.DEFAULT_EXTRACTOR_CLASSES.size()];

               for (int i = 0; i < selectedExtractors.length; ++i) {
                  try {
                     selectedExtractors[i] = (Extractor) ExtractorSampleSource.DEFAULT_EXTRACTOR_CLASSES.get(i).newInstance();
                  } catch (InstantiationException e) {
                     throw new IllegalStateException("Unexpected error creating default extractor", e);
                  } catch (IllegalAccessException e) {
                     throw new IllegalStateException("Unexpected error creating default extractor", e);
                  }
               }
            }
            Extractor extractor = (new ExtractorSampleSource.ExtractorHolder(selectedExtractors, this)).selectExtractor((ExtractorInput)extractorInput);

            int result = 0;

            // A read result of 0 means continue. The loop also ends when the extractor asks for a
            // track, because track() throws UnsupportedTrackException.
            while(result == 0) {
               result = extractor.read((ExtractorInput)extractorInput, this.positionHolder);
            }
         } catch (KeyFetcher.UnsupportedTrackException e) {
            CnCLogger.Log.d("fetch ite");
         } catch (IOException e) {
            // errorNotified keeps the missing-init-data check below from sending a second error
            // for the same failure.
            this.notifyError(e);
            errorNotified = true;
         } catch (InterruptedException e1) {
            // Interruptions and other failures are only logged. If no init data was seen, the
            // check after the finally block still reports an error to the handler.
            CnCLogger.Log.w("fetchie", e1);
            e1.printStackTrace();
         } catch (Exception e1) {
            CnCLogger.Log.w("fetche", e1);
            e1.printStackTrace();
         } finally {
            if(extractorInput != null) {
               // Saves how far the input got, even after a failure, so the position holder
               // reflects the bytes consumed.
               this.positionHolder.position = ((ExtractorInput)extractorInput).getPosition();
            }

            try {
               // Close failures are logged rather than thrown, so they cannot replace the outcome
               // already reported.
               dataSource.close();
            } catch (IOException e) {
               CnCLogger.Log.w("fetch finally", e);
               e.printStackTrace();
            }

         }
         // A stream that ends without DRM init data is reported, so a caller waiting for the
         // response is released.
         if (!this.initDataSeen && !errorNotified) {
            this.notifyError(new IOException("no DRM init data in " + fetchUri));
         }

      }
   }

   @Override
   public TrackOutput track(int id) {
      throw new KeyFetcher.UnsupportedTrackException();
   }

   @Override
   public void endTracks() {
   }

   @Override
   public void seekMap(SeekMap seekMap) {
   }

   /**
    * Called by the extractor on the fetching thread, so the key request is built synchronously
    * within fetch().
    */
   @Override
   public void drmInitData(IDrmInitData drmInitData) {
      this.initDataSeen = true;
      this.handleInitData(drmInitData);
   }

   /**
    * A failure is reported as onKeyResponse with null key data and the exception; without a
    * handler it is dropped.
    */
   private void notifyError(Exception e) {
      if(this.responseHandler != null) {
         this.responseHandler.onKeyResponse((String)null, (byte[])null, e);
      }

   }

   /**
    * NotProvisionedException starts provisioning with the same request object, so the key request
    * for its init data is retried after provisioning. Every other error goes to the handler.
    */
   private void handleRequestError(KeyFetcher.RequestObject requestObject, Exception e) {
      if(e instanceof NotProvisionedException) {
         this.createProvisionRequest(requestObject);
      } else {
         this.notifyError(e);
      }

   }

   /**
    * Asks MediaDrm for the session's key status and returns true only when "PersistAllowed" is
    * present and equals "true", ignoring case. A missing or empty value gives false. At debug
    * level every status entry is logged first.
    */
   private boolean isPersistAllowed() {
      HashMap map = this.mediaDrm.queryKeyStatus(this.sessionId);
      if(CnCLogger.Log.isLevel(CommonUtil.CnCLogLevel.DEBUG)) {
         Iterator i = map.entrySet().iterator();

         while(i.hasNext()) {
            Map.Entry entry = (Map.Entry)i.next();
            CnCLogger.Log.d((String)entry.getKey() + ":" + (String)entry.getValue());
         }
      }

      boolean isAllowed = false;
      if(map.containsKey("PersistAllowed")) {
         String keyStatus = (String)map.get("PersistAllowed");
         isAllowed = !TextUtils.isEmpty(keyStatus) && keyStatus.equalsIgnoreCase("true");
      }

      return isAllowed;
   }

   private String toBase64(byte[] atomData) {
      // Flag 2 is Base64.NO_WRAP, so the string has no line breaks and can serve as a storage
      // identifier; null input gives null.
      return atomData != null?Base64.encodeToString(atomData, 2):null;
   }

   /**
    * The Base64 form of the init data is the identifier under which the license manager saves the
    * second argument, which handleKeyResponse fills with the key set id from provideKeyResponse.
    * When persistence is not allowed, nothing is saved and the handler receives a null identifier
    * with that key set id.
    */
   private void storeKeyResponse(byte[] atomData, byte[] keyResponse) {
      String keySetId = null;
      if(this.isPersistAllowed()) {
         keySetId = this.toBase64(atomData);
         CnCLogger.Log.d("Atom Data { " + new String(atomData) + ", " + keySetId);
         this.licenseManager.saveKey(this.context, keySetId, keyResponse);
      } else {
         CnCLogger.Log.d("License cannot be persisted");
      }

      if(this.responseHandler != null) {
         this.responseHandler.onKeyResponse(keySetId, keyResponse, (Exception)null);
      }

   }

   /**
    * Any failure while building or queuing the key request, checked or not, reaches the handler
    * through notifyError.
    */
   private void requestKey(KeyFetcher.RequestObject requestObject) {
      try {
         this.createKeyRequest(requestObject);
      } catch (Exception e) {
         this.notifyError(e);
      }
   }

   private void createKeyRequest(KeyFetcher.RequestObject requestObject) {
      try {
         // Key type 2 is MediaDrm.KEY_TYPE_OFFLINE, so the license can be stored. The built
         // request travels in requestObject.response to the request thread as message 1.
         requestObject.response = this.mediaDrm.getKeyRequest(this.sessionId, requestObject.mAtomData, requestObject.mimeType, 2, this.keyRequestParams);
         this.requestMessageHandler.obtainMessage(1, requestObject).sendToTarget();

      } catch (NotProvisionedException e) {
         this.handleRequestError(requestObject, e);
      }
   }

   private void createProvisionRequest(KeyFetcher.RequestObject requestObject) {
      // A call made while provisioning is outstanding is ignored together with its request object,
      // so only the first request object is retried after provisioning.
      if(!this.provisionPending) {
         this.provisionPending = true;
         requestObject.response = this.mediaDrm.getProvisionRequest();
         this.requestMessageHandler.obtainMessage(0, requestObject).sendToTarget();
      }
   }

   /**
    * Uses only the init data registered for this instance's uuid. Null data is reported to the
    * handler as an IllegalStateException instead of being requested.
    */
   private void handleInitData(IDrmInitData drmInitData) {
      IDrmInitData.SchemeInitData schemeInitData = drmInitData.get(this.uuid);
      String mimeType = schemeInitData.mimeType;
      byte[] data = schemeInitData.data;
      if(data == null) {
         if(this.responseHandler != null) {
            this.responseHandler.onKeyResponse((String)null, (byte[])null, new IllegalStateException("Media does not support uuid: " + this.uuid));
         }

      } else {
         // Below API 21, the scheme-specific payload is taken out of the PSSH atom, using the
         // fixed UUID constant from UUIDS. When parsing yields null, the full data is sent.
         if(Util.SDK_INT < 21) {
            CnCLogger.Log.i("+++Android version<21, Reading pssh header");
            byte[] psshData = PsshAtomUtil.parseSchemeSpecificData(data, UUIDS.WIDEVINE_UUID);
            if(psshData != null) {
               data = psshData;
            }
         }

         this.requestKey(new KeyFetcher.RequestObject(data, mimeType));
      }
   }

   /**
    * Runs on the response thread. provisionPending is cleared first, so even a failed reply allows
    * a new provisioning attempt.
    */
   private void handleProvisionResponse(KeyFetcher.RequestResult requestResult) {
      this.provisionPending = false;
      if(requestResult.result instanceof Exception) {
         this.notifyError((Exception)requestResult.result);
      } else {
         try {
            this.mediaDrm.provideProvisionResponse((byte[])((byte[])requestResult.result));
            // Only an instance built while unprovisioned opens its session here and takes
            // ownership of it. Replaying the pending fetch runs that whole fetch synchronously on
            // this thread before onProvisioned is reported.
            if(this.provisionNeeded) {
               this.provisionNeeded = false;
               this.sessionId = this.mediaDrm.openSession();
               this.sessionOpened = true;
               if(this.pendingFetch != null) {
                  this.fetch(this.pendingFetch.fetchUri, this.pendingFetch.extractors);
               }
            }

            if(this.responseHandler != null) {
               this.responseHandler.onProvisioned();
            }

            // Init data is present only when a key request hit NotProvisionedException, so that
            // request is retried. A plain provisioning request carries none and stops here.
            if(requestResult.requestObject.mAtomData != null) {
               this.requestKey(requestResult.requestObject);
            }
         } catch (DeniedByServerException e) {
            this.notifyError(e);
         } catch (NotProvisionedException e) {
            this.notifyError(e);
         } catch (Exception e) {
            this.notifyError(e);
         }
      }

   }

   /**
    * Runs on the response thread. A server exception goes through handleRequestError, so
    * NotProvisionedException leads to provisioning and a retry. Otherwise provideKeyResponse
    * returns the key set id, which storeKeyResponse saves.
    */
   private void handleKeyResponse(KeyFetcher.RequestResult requestResult) {
      CnCLogger.Log.d("onKeyResponse");
      if(requestResult.result instanceof Exception) {
         CnCLogger.Log.e("onKeyResponse : ", (Exception)requestResult.result);
         this.handleRequestError(requestResult.requestObject, (Exception)requestResult.result);
      } else {
         try {
            byte[] keySetId = this.mediaDrm.provideKeyResponse(this.sessionId, (byte[])((byte[])requestResult.result));
            this.storeKeyResponse(requestResult.requestObject == null?null:requestResult.requestObject.mAtomData, keySetId);
         } catch (Exception e) {
            // Failures from provideKeyResponse or from saving take the same path as a failed
            // request, including the provisioning retry.
            this.handleRequestError(requestResult.requestObject, e);
         }
      }

   }

   /**
    * Wraps the provisioning-only constructor for a MediaDrm the caller owns. Outcomes arrive as
    * onProvisioned or as onKeyResponse with an error. close() stops the threads without releasing
    * that MediaDrm.
    */
   public static class SessionProvisioner {
      private final KeyFetcher fetcher;

      public SessionProvisioner(Context context, MediaDrm mediaDrm, KeyFetcher.KeyResponseHandler responseHandler) {
         this.fetcher = new KeyFetcher(context, mediaDrm, responseHandler);
      }

      public void requestProvisioning() {
         this.fetcher.requestProvisioning();
      }

      public void close() {
         this.fetcher.close();
      }
   }

   /**
    * Called on the fetching thread or the response thread, never on a fixed thread. A non-null
    * error means both other arguments are null. On success, encodedAtomData is null when the
    * license could not be persisted.
    */
   public interface KeyResponseHandler {
      void onKeyResponse(String encodedAtomData, byte[] keySetId, Exception error);

      void onProvisioned();
   }

   /**
    * Carries init data and mime type toward MediaDrm, and the built request back out in response.
    * That request is a ProvisionRequest for message 0 and a KeyRequest for message 1. Null init
    * data marks a provisioning-only request.
    */
   public static class RequestObject {
      public final byte[] mAtomData;
      final String mimeType;
      Object response;

      public RequestObject(byte[] initializationData, String mimeType) {
         this.mAtomData = initializationData;
         this.mimeType = mimeType;
      }

      public RequestObject() {
         this((byte[])null, (String)null);
      }
   }

   /**
    * Pairs a request with the server reply bytes or the Exception in result. requestObject is null
    * when the message carried no request.
    */
   class RequestResult {
      final KeyFetcher.RequestObject requestObject;
      Object result;

      RequestResult(KeyFetcher.RequestObject request) {
         this.requestObject = request;
      }
   }

   /**
    * Serializes all reply handling on the response thread; message codes other than 0 and 1 are
    * ignored.
    */
   @SuppressLint(value = {"HandlerLeak"})
   class ResponseMessageHandler extends Handler {
      ResponseMessageHandler(Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
         KeyFetcher.RequestResult result = (KeyFetcher.RequestResult) msg.obj;
         switch (msg.what) {
            case 0:
               KeyFetcher.this.handleProvisionResponse(result);
               break;
            case 1:
               KeyFetcher.this.handleKeyResponse(result);
         }

      }
   }

   /**
    * Executes one blocking license-manager call per message on the request thread. Each failure,
    * including an unknown message code, becomes the result instead of being thrown.
    */
   @SuppressLint(value = {"HandlerLeak"})
   class RequestMessageHandler extends Handler {
      RequestMessageHandler(Looper looper) {
         super(looper);
      }

      @Override
      public void handleMessage(Message msg) {
         KeyFetcher.RequestObject request = null;
         Object result;

         try {
            if (msg.obj != null) {
               request = (KeyFetcher.RequestObject) msg.obj;
            }

            if (request == null) {
               throw new KeyFetcher.NullRequestException("request is null.");
            }

            switch (msg.what) {
               case 0:
                  result = KeyFetcher.this.licenseManager.executeProvisionRequest(KeyFetcher.this.uuid, (MediaDrm.ProvisionRequest) request.response);
                  break;
               case 1:
                  result = KeyFetcher.this.licenseManager.executeKeyRequest(KeyFetcher.this.uuid, (MediaDrm.KeyRequest) request.response);
                  break;
               default:
                  throw new RuntimeException();
            }
         } catch (Exception e) {
            result = e;
         }

         // Errors are passed on as the result so the response thread can handle them.
         KeyFetcher.RequestResult requestResult = KeyFetcher.this.new RequestResult(request);
         requestResult.result = result;
         // Read once into a local, because close() may null the field from another thread; when it
         // is null the result is dropped.
         ResponseMessageHandler handler = KeyFetcher.this.responseMessageHandler;
         if (handler != null) {
            handler.obtainMessage(msg.what, requestResult).sendToTarget();
         }
      }
   }

   /**
    * Thrown only when a message arrives without a RequestObject; it then travels as the result.
    */
   class NullRequestException extends Exception {
      NullRequestException(String message) {
         super(message);
      }
   }

   class PendingFetch {
      final String fetchUri;
      final Extractor[] extractors;

      public PendingFetch(String fetchUri, Extractor... extractors) {
         this.fetchUri = fetchUri;
         this.extractors = extractors;
      }
   }

   /**
    * UriDataSource over HttpURLConnection used by fetch(). Each network call is wrapped in
    * instrumentation callbacks: requestAboutToBeSent before it, then requestHarvestable or
    * requestSent, or networkError on failure. The defaults are 8000 ms connect and read timeouts,
    * with cross-protocol redirects off.
    */
   static class HttpDataSource implements UriDataSource {
      /**
       * Groups 1 to 3 capture first byte, last byte and total length, as in "bytes
       * 1000-1499/6000".
       */
      private static final Pattern CONTENT_RANGE_PATTERN = Pattern.compile("^bytes (\\d+)-(\\d+)/(\\d+)$");
      /**
       * Shared across instances: getAndSet(null) lets one skipper borrow the buffer while others
       * allocate their own.
       */
      private static final AtomicReference<byte[]> skipBuffer = new AtomicReference();
      private final String userAgent;
      private final HashMap<String, String> requestProperties;
      private final int connectTimeout;
      private final int readTimeout;
      private final boolean allowCrossProtocolRedirects;
      private DataSpec dataSpec;
      private HttpURLConnection connection;
      private InputStream inputStream;
      private boolean opened;
      /**
       * dataOffset is the count of bytes to discard before the requested data starts, and
       * bytesSkipped counts those already discarded. bytesTotal is -1 when the length is unknown.
       */
      private long dataOffset;
      private long bytesRead;
      private long bytesSkipped;
      private long bytesTotal;

      HttpDataSource(String userAgent) {
         this(userAgent, 8000, 8000, false);
      }

      HttpDataSource(String userAgent, int connectTimeoutMillis, int readTimeoutMillis, boolean allowCrossProtocolRedirects) {
         this.userAgent = Assertions.checkNotEmpty(userAgent);
         this.requestProperties = new HashMap();
         this.connectTimeout = connectTimeoutMillis;
         this.readTimeout = readTimeoutMillis;
         this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
      }

      @Override
      public String getUri() {
         // After redirects this is the final URL; it is null before open() and after close().
         return this.connection == null?null:this.connection.getURL().toString();
      }

      /**
       * Resets the counters, connects and rejects any status outside 200–299. It then computes the
       * offset and length and opens the body stream. Every failure closes the connection and
       * throws with error type 1.
       */
      @Override
      public long open(DataSpec dataSpec) throws HttpDataSource.HttpDataSourceException {

         this.dataSpec = dataSpec;
         this.bytesRead = 0L;
         this.bytesSkipped = 0L;
         // Make the request.
         try {
            this.connection = this.openConnection(dataSpec);
         } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec, 1);
         }
         int responseCode;
         try {
            HttpURLConnection connection = this.connection;
            InstrumentationCallbacks.requestAboutToBeSent(connection);
            try {
               responseCode = connection.getResponseCode();
               InstrumentationCallbacks.requestHarvestable(connection);
            } catch (IOException e) {
               InstrumentationCallbacks.networkError(connection, e);
               throw e;
            }
         } catch (IOException e) {
            this.closeConnection();
            throw new HttpDataSource.HttpDataSourceException("Unable to connect to " + dataSpec.uri.toString(), e, dataSpec, 1);
         }
         // Check for a valid response code.
         if (responseCode < 200 || responseCode > 299) {
            HttpURLConnection connection = this.connection;
            InstrumentationCallbacks.requestAboutToBeSent(connection);
            Map<String, List<String>> headers;
            try {
               if(false)
                  throw new IOException();
               headers = connection.getHeaderFields();
               InstrumentationCallbacks.requestHarvestable(connection);
            } catch (IOException e) {
               InstrumentationCallbacks.networkError(connection, e);
               throw sneakyThrow(e);
            }
            this.closeConnection();
            throw new HttpDataSource.InvalidResponseCodeException(responseCode, headers, dataSpec);
         }
         // Set the target byte offsets of the remaining data
         this.dataOffset = responseCode == 200 && dataSpec.position != 0L ? dataSpec.position : 0L;
         long contentLength;
         // Without the gzip flag, the length comes from the DataSpec, or else from Content-Length
         // minus the skipped offset. For example, 6000 - 1000 = 5000. With gzip allowed,
         // Content-Length measures compressed bytes, so only the DataSpec length is used.
         if ((dataSpec.flags & 1) == 0) {
            contentLength = getContentLength(this.connection);
            this.bytesTotal = dataSpec.length != -1L?dataSpec.length:(contentLength != -1L?contentLength - this.dataOffset:-1L);
         } else {
            this.bytesTotal = dataSpec.length;
         }
         // Open the input stream.
         try {
            if(false)
               throw new IOException();
            this.inputStream = InstrumentationCallbacks.getInputStream(this.connection);
         } catch (IOException e) {
            this.closeConnection();
            throw new HttpDataSource.HttpDataSourceException(e, dataSpec, 1);
         }
         this.opened = true;
         return this.bytesTotal;
      }

      /**
       * skipFully runs before each read but only does work until the offset is consumed.
       * IOExceptions are rethrown with error type 2.
       */
      @Override
      public int read(byte[] buffer, int offset, int readLength) throws HttpDataSource.HttpDataSourceException {
         try {
            this.skipFully();
            return this.readInternal(buffer, offset, readLength);
         } catch (IOException e) {
            throw new HttpDataSource.HttpDataSourceException(e, this.dataSpec, 2);
         }
      }

      /**
       * Util.maybeTerminateInputStream receives the count of unread bytes, which is -1 when
       * unknown. The finally block disconnects even when closing the stream throws, which uses
       * error type 3.
       */
      @Override
      public void close() throws HttpDataSource.HttpDataSourceException {
         try {
            if (this.inputStream != null) {
               Util.maybeTerminateInputStream(this.connection, bytesRemaining());
               try {
                  this.inputStream.close();
               } catch (IOException e) {
                  throw new HttpDataSource.HttpDataSourceException(e, this.dataSpec, 3);
               }
            }
         } finally {
            this.inputStream = null;
            this.closeConnection();
            if (this.opened) {
               this.opened = false;
            }
         }
      }

      final long bytesRemaining() {
         // With -1 meaning unknown, a total of 5000 with 1200 read gives 3800.
         return this.bytesTotal == -1L?this.bytesTotal:this.bytesTotal - this.bytesRead;
      }

      /**
       * With cross-protocol redirects off, HttpURLConnection follows redirects itself; it does not
       * switch between http and https. Otherwise redirects are followed by hand, up to 21
       * connections: the first plus 20 redirects. The 22nd pass throws with count 22.
       */
      private HttpURLConnection openConnection(DataSpec dataSpec) throws IOException {
         URL url = new URL(dataSpec.uri.toString());
         byte[] postBody = dataSpec.postBody;
         long position = dataSpec.position;
         long length = dataSpec.length;
         boolean allowGzip = (dataSpec.flags & 1) != 0;
         if (!this.allowCrossProtocolRedirects) {
            return this.makeConnection(url, postBody, position, length, allowGzip, true);
         } else {
            int redirectCount = 0;
            while (true) {

               if (redirectCount++ > 20) {
                  throw new NoRouteToHostException("Too many redirects: " + redirectCount);
               }
               HttpURLConnection connection = this.makeConnection(url, postBody, position, length, allowGzip, false);
               int responseCode;
               InstrumentationCallbacks.requestAboutToBeSent(connection);
               try {
                  responseCode = connection.getResponseCode();
                  InstrumentationCallbacks.requestHarvestable(connection);
               } catch (IOException e) {
                  InstrumentationCallbacks.networkError(connection, e);
                  throw e;
               }
               // A 300 to 303 reply is followed with the body dropped, so the next hop is sent
               // without a body. A 307 or 308 reply is followed only when there was no body, so a
               // POST that gets one is returned as is.
               if (responseCode == 300 || responseCode == 301 || responseCode == 302 || responseCode == 303 || postBody == null && (responseCode == 307 || responseCode == 308)) {
                  postBody = null;
                  InstrumentationCallbacks.requestAboutToBeSent(connection);
                  String location;
                  try {
                     if(false)
                        throw new IOException();
                     location = connection.getHeaderField("Location");
                     InstrumentationCallbacks.requestHarvestable(connection);
                  } catch (IOException e) {
                     InstrumentationCallbacks.networkError(connection, e);
                     throw e;
                  }

                  // Each redirect connection is disconnected before the next hop, so only the
                  // returned connection stays open.
                  connection.disconnect();
                  url = resolveRedirect(url, location);
               } else {
                  return connection;
               }

            }
         }
      }

      private HttpURLConnection makeConnection(URL url, byte[] postBody, long position, long length, boolean allowGzip, boolean followRedirects) throws IOException {
         HttpURLConnection connection = CommonUtil.Parser.getConnection(url);
         connection.setConnectTimeout(this.connectTimeout);
         connection.setReadTimeout(this.readTimeout);
         connection.setRequestProperty("User-Agent", this.userAgent);
         synchronized (this.requestProperties) {
            Iterator i = this.requestProperties.entrySet().iterator();

            while(i.hasNext()) {
               Map.Entry header = (Map.Entry)i.next();
               connection.setRequestProperty((String)header.getKey(), (String)header.getValue());
            }
         }

         // Position 1000 with length 500 sends "bytes=1000-1499". Length -1 sends "bytes=1000-".
         // Position 0 with length -1 sends no Range header.
         if (position != 0L || length != -1L) {
            String rangeRequest = "bytes=" + position + "-";
            if (length != -1L) {
               rangeRequest = rangeRequest + (position + length - 1L);
            }

            connection.setRequestProperty("Range", rangeRequest);
         }

         // Without gzip the server is asked for identity encoding, so Content-Length matches the
         // bytes read.
         if (!allowGzip) {
            connection.setRequestProperty("Accept-Encoding", "identity");
         }

         connection.setInstanceFollowRedirects(followRedirects);
         // An empty POST body only connects. A non-empty one uses fixed-length streaming and is
         // written after connect().
         connection.setDoOutput(postBody != null);
         if (postBody != null) {
            connection.setRequestMethod("POST");
            if (postBody.length == 0) {
               InstrumentationCallbacks.requestAboutToBeSent(connection);
               try {
                  connection.connect();
                  InstrumentationCallbacks.requestSent(connection);
               } catch (IOException e) {
                  InstrumentationCallbacks.networkError(connection, e);
                  throw e;
               }
            } else {
               connection.setFixedLengthStreamingMode(postBody.length);
               InstrumentationCallbacks.requestAboutToBeSent(connection);
               try {
                  connection.connect();
                  InstrumentationCallbacks.requestSent(connection);
               } catch (IOException e) {
                  InstrumentationCallbacks.networkError(connection, e);
                  throw e;
               }

               InstrumentationCallbacks.requestAboutToBeSent(connection);
               OutputStream out;
               try {
                  out = connection.getOutputStream();
                  InstrumentationCallbacks.requestSent(connection);
               } catch (IOException e) {
                  InstrumentationCallbacks.networkError(connection, e);
                  throw e;
               }

               out.write(postBody);
               out.close();
            }
         } else {
            InstrumentationCallbacks.requestAboutToBeSent(connection);
            try {
               connection.connect();
               InstrumentationCallbacks.requestSent(connection);
            } catch (IOException e) {
               InstrumentationCallbacks.networkError(connection, e);
               throw e;
            }
         }

         return connection;
      }

      /**
       * Resolves a relative Location against the current URL. A null Location or any protocol
       * other than http or https throws ProtocolException.
       */
      private static URL resolveRedirect(URL originalUrl, String location) throws IOException {
         if (location == null) {
            throw new ProtocolException("Null location redirect");
         } else {
            URL url = new URL(originalUrl, location);
            String protocol = url.getProtocol();
            if (!"https".equals(protocol) && !"http".equals(protocol)) {
               throw new ProtocolException("Unsupported protocol redirect: " + protocol);
            } else {
               return url;
            }
         }
      }

      /**
       * Content-Length 500 with "bytes 1000-1499/6000" agrees: 1499 - 1000 + 1 = 500. Without
       * Content-Length, the range length is used. When they differ, the larger is kept with a
       * warning. Unparsable values are logged and leave the length at -1 or at the Content-Length
       * value.
       */
      private static long getContentLength(HttpURLConnection connection) {
         long contentLength = -1L;
         String contentLengthHeader;
         InstrumentationCallbacks.requestAboutToBeSent(connection);
         try {
            if(false)
               throw new IOException();
            contentLengthHeader = connection.getHeaderField("Content-Length");
            InstrumentationCallbacks.requestHarvestable(connection);
         } catch (IOException e) {
            InstrumentationCallbacks.networkError(connection, e);
            throw sneakyThrow(e);
         }
         if(!TextUtils.isEmpty(contentLengthHeader)) {
            try {
               contentLength = Long.parseLong(contentLengthHeader);
            } catch (NumberFormatException e) {
               CnCLogger.Log.e("Unexpected Content-Length [" + contentLengthHeader + "]");
            }
         }

         String contentRangeHeader;
         InstrumentationCallbacks.requestAboutToBeSent(connection);
         try {
            if(false)
               throw new IOException();
            contentRangeHeader = connection.getHeaderField("Content-Range");
            InstrumentationCallbacks.requestHarvestable(connection);
         } catch (IOException e) {
            InstrumentationCallbacks.networkError(connection, e);
            throw sneakyThrow(e);
         }
         if(!TextUtils.isEmpty(contentRangeHeader)) {
            Matcher matcher = CONTENT_RANGE_PATTERN.matcher(contentRangeHeader);
            if(matcher.find()) {
               try {
                  long rangeLength = Long.parseLong(matcher.group(2)) - Long.parseLong(matcher.group(1)) + 1L;
                  if(contentLength < 0L) {
                     contentLength = rangeLength;
                  } else if(contentLength != rangeLength) {
                     CnCLogger.Log.w("Inconsistent headers [" + contentLengthHeader + "] [" + contentRangeHeader + "]");
                     contentLength = Math.max(contentLength, rangeLength);
                  }
               } catch (NumberFormatException e) {
                  CnCLogger.Log.e("Unexpected Content-Range [" + contentRangeHeader + "]");
               }
            }
         }

         return contentLength;
      }

      /**
       * Discards bytes until bytesSkipped equals dataOffset, in chunks no larger than the buffer.
       * An offset of 10000 with a 4096-byte buffer reads at most 4096, 4096, then 1808. The buffer
       * goes back to the shared slot only after a full skip.
       */
      private void skipFully() throws IOException {
         if(this.bytesSkipped != this.dataOffset) {
            byte[] skipBuffer = (byte[])this.skipBuffer.getAndSet(null);
            if(skipBuffer == null) {
               skipBuffer = new byte[4096];
            }

            while(this.bytesSkipped != this.dataOffset) {
               int readLength = (int)Math.min(this.dataOffset - this.bytesSkipped, (long)skipBuffer.length);
               int read = this.inputStream.read(skipBuffer, 0, readLength);
               // Checked after each chunk, so an interrupt during a long skip ends it with
               // InterruptedIOException.
               if(Thread.interrupted()) {
                  throw new InterruptedIOException();
               }

               if(read == -1) {
                  throw new EOFException();
               }

               this.bytesSkipped += (long)read;

            }
            this.skipBuffer.set(skipBuffer);
         }
      }

      private int readInternal(byte[] buffer, int offset, int readLength) throws IOException {
         // A zero-length read returns 0 without touching the stream. End of stream is an
         // EOFException when the total is known and not fully read; otherwise it returns -1.
         if(readLength == 0) {
            return 0;
         } else {
            int read = this.inputStream.read(buffer, offset, readLength);
            if(read == -1) {
               if(this.bytesTotal != -1L && this.bytesTotal != this.bytesRead) {
                  throw new EOFException();
               } else {
                  return -1;
               }
            } else {
               this.bytesRead += (long)read;
               return read;
            }
         }
      }

      /**
       * Disconnect errors are only logged, and nulling the field makes repeated calls do nothing.
       */
      private void closeConnection() {
         if(this.connection != null) {
            try {
               this.connection.disconnect();
            } catch (Exception e) {
               CnCLogger.Log.e("Unexpected error while disconnecting", e);
            }

            this.connection = null;
         }

      }

      // Rethrows a checked exception without declaring it.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
         // The declared RuntimeException return lets call sites write "throw sneakyThrow(e)", so
         // the compiler sees that branch end.
         throw (T) thrown;
      }

      /**
       * Raised for any status outside 200–299, carrying the code and response headers, with error
       * type 1.
       */
      final class InvalidResponseCodeException extends KeyFetcher.HttpDataSource.HttpDataSourceException {
         final int responseCode;
         final Map<String, List<String>> headers;

         InvalidResponseCodeException(int responseCode, Map<String, List<String>> headers, DataSpec dataSpec) {
            super("Response code: " + responseCode, dataSpec, 1);
            this.responseCode = responseCode;
            this.headers = headers;
         }
      }

      /**
       * errorType is 1 for failures in open(), 2 in read() and 3 in close(), as this class uses
       * it.
       */
      class HttpDataSourceException extends IOException {
         final DataSpec dataSpec;
         public final int errorType;

         HttpDataSourceException(IOException cause, DataSpec dataSpec, int errorType) {
            super(cause);
            this.dataSpec = dataSpec;
            this.errorType = errorType;
         }

         HttpDataSourceException(String message, DataSpec dataSpec, int errorType) {
            super(message);
            this.dataSpec = dataSpec;
            this.errorType = errorType;
         }

         HttpDataSourceException(String message, IOException cause, DataSpec dataSpec, int errorType) {
            super(message, cause);
            this.dataSpec = dataSpec;
            this.errorType = errorType;
         }
      }
   }

   /**
    * Unchecked, so it passes up through the extractor's read() to fetch(), which treats it as the
    * stop signal.
    */
   final class UnsupportedTrackException extends RuntimeException {
      private UnsupportedTrackException() {
      }
   }
}
