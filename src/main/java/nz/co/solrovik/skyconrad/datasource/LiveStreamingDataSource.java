/*
 * Plays a live channel behind a concurrency lock. It makes sure an MPX token exists, requests the
 * channel's SMIL URL with that token, parses the XML reply into a lock, and gives the unlocked
 * stream URL to the PlayerView. While the stream plays, a Handler sends a lock update every
 * updateLockInterval seconds; a JSON update reply refreshes the lock id and sequence token, and a
 * 403 reply takes a new lock. Failures while getting the token or the lock end in
 * PlayerView.onError, while update and unlock failures are only logged. setMpxChannelData must be
 * called before getConcurrencyLock.
 */
package nz.co.solrovik.skyconrad.datasource;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.model.MPXChannelData;
import nz.co.solrovik.skyconrad.network.response.concurrency.ConcurrencyResult;
import nz.co.solrovik.skyconrad.network.retrofit.request.GetMPXTokenRequest;
import nz.co.solrovik.skyconrad.network.retrofit.request.GetStreamUrlRequest;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.vod.auth.AuthManagerKt;
import nz.co.solrovik.vod.auth.RenewTokenResponseDTO;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.data.rest.dto.ConcurrencyLockResponseDTO;
import nz.co.solrovik.vod.data.rest.dto.ConcurrencyLockUpdateResponseDTO;
import nz.co.solrovik.vod.data.rest.dto.MPXTokenDTO;
import nz.co.solrovik.vod.playervod.Media;
import nz.co.solrovik.vod.playervod.PlayerView;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import retrofit2.HttpException;

public class LiveStreamingDataSource extends DisposableDataSource {
  private static final String TAG = "LiveStreamingDataSource";

  private Context context;
  private RequestQueue requestQueue;
  private PlayerView playerView;
  private MPXChannelData channelData;
  private ConcurrencyLockResponseDTO lockResponse;
  private String mpxToken;
  /**
   * Holds this data source only weakly, so a pending update message does not keep it alive.
   */
  private LockUpdateHandler handler;


 public LiveStreamingDataSource(Context context, @NonNull PlayerView playerView, Lifecycle lifecycle) {
    super(lifecycle);
    initRequestQueue(context);

    this.context = context;
    this.playerView = playerView;
   // Token cached from earlier use; when it is empty, getConcurrencyLock fetches a new one first.
   mpxToken = UserManager.getInstance(context).getMpxToken();
   handler = new LockUpdateHandler(new WeakReference<>(this));
  }

  /** LIVE STREAMING CONTENT REQUEST **/
  public void setMpxChannelData(@NonNull MPXChannelData channelData) {
    this.channelData = channelData;
  }

  /**
   * One Volley queue shared by all instances, built from the application context and created under
   * the class lock, so it is made at most once.
   */
  private static RequestQueue sharedRequestQueue;

  private void initRequestQueue(Context context) {
    synchronized (LiveStreamingDataSource.class) {
      if (sharedRequestQueue == null) {
        sharedRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
      }
      requestQueue = sharedRequestQueue;
    }
  }


  // First of all check if a token exists,
  // if yes move on to getting the live streaming URL otherwise first obtain the necessary mpx token
  public void getConcurrencyLock() {
    if(!TextUtils.isEmpty(mpxToken)) {
      requestConcurrencyLock(context, false);
    }
    else {
      fetchMpxToken();
    }
  }


  private void fetchMpxToken() {
    LiveStreamingDataSource tmp = this;

    // The subscription is kept so that it is disposed when the lifecycle is destroyed.
    disposeOnDestroy(new GetMPXTokenRequest(context).getData()
            .subscribe(tmp::onMpxTokenReceived,
                    tmp::handleTokenError));
  }

  private void onMpxTokenReceived(MPXTokenDTO mpxTokenDTO) throws Exception {
    // A reply without a token is reported as a playback error and is not retried.
    if(mpxTokenDTO.getToken() != null) {
      mpxToken = mpxTokenDTO.getToken();
      UserManager.getInstance(context).setMpxToken(mpxToken);
      requestConcurrencyLock(context, false);
    }
    else {
      reportErrorResource(R.string.vod_mediaplay_error);
    }
  }

  private void handleTokenError(Throwable throwable) throws Exception {
    if(throwable instanceof HttpException) {
      HttpException exception = (HttpException) throwable;

      LogUtils.logInfo(exception);
      switch(exception.code()) {
        // 403 means the auth token is stale: it is renewed, and onTokenRenewed then fetches the
        // MPX token again.
        case 403:
         LiveStreamingDataSource tmp = this;

         // Renew token and resubscribe again to getting the mpxtoken
         AuthManagerKt.renewToken(this.context)
                 .subscribeOn(Schedulers.io())
                 .observeOn(AndroidSchedulers.mainThread())
                 .subscribe(tmp::onTokenRenewed, tmp::onRenewTokenError);
         break;
        case 400: // this is the device management check i.e. max devices reached
          reportErrorResource(R.string.max_devices_reached);
          break;
        default:
          reportErrorResource(R.string.vod_mediaplay_error);
      }
    } else {
      LogUtils.logInfo(throwable);
      reportErrorResource(R.string.vod_mediaplay_error);
    }
  }

  private void onTokenRenewed(RenewTokenResponseDTO responseDTO) throws Exception {
   Log.v(TAG, "Success Renewing token");
   fetchMpxToken();
  }

  private void onRenewTokenError(Throwable throwable) throws Exception {
    Log.v(TAG, "Error renewing token: ", throwable);
    LogUtils.leaveBreadcrumb("[UserManager] Renew Auth Token failed.");
    LogUtils.logException(throwable);
    reportErrorResource(R.string.vod_mediaplay_error);
  }


  /**
   * isUpdate is false for the first lock, whose success starts the player, and true when an update
   * got a 403 and the lock is being taken again, whose success restarts the update timer instead.
   */
  private void requestConcurrencyLock(Context context, boolean isUpdate) {
    if (requestQueue == null)
      initRequestQueue(context);

    LiveStreamingDataSource tmp = this;

    // Use data from Mpx channel data as query parameters to send to the smil url to get the securely provisioned url
    disposeOnDestroy(new GetStreamUrlRequest(context, getStreamUrl(), mpxToken).getData()
            .subscribe(res -> tmp.onConcurrencyLockResponse(isUpdate, res),
                    tmp::onConcurrencyLockError));
  }

  /**
   * The SMIL URL to lock, which must already carry a query string: the channel's stream.
   */
  protected String getStreamUrl() {
    return channelData.getStream(context);
  }

  private void onConcurrencyLockResponse(boolean isUpdate, String response) throws Exception {
    // Success
    Log.v(TAG, "Concurrency lock achieved. Response: " + response);
    handleConcurrencyResponse(response, isUpdate);
  }

  private void onConcurrencyLockError(Throwable obj) throws Exception {
    // Failure
    Log.v(TAG, "Error getting concurrency lock from MPX");
    LogUtils.logInfo(obj);
    reportErrorResource(R.string.vod_mediaplay_error);
  }

  private void handleConcurrencyResponse(String response, boolean isUpdate) {
    if (response != null) {
      // Null means the reply did not parse as XML.
      lockResponse = parseConcurrencyLock(response) ;

      if (lockResponse == null) {
        Log.v(TAG, "Error getting Content to play");
        reportErrorResource(R.string.getting_content_to_play_error);
        return;
      }

      // Only status 403 is told apart by exception name; any other status with isException gives
      // the generic streaming error.
      if (lockResponse.isException()) {
        LogUtils.logInfo(new Exception("GetConcurrencyLock failed with exception: " + lockResponse.toString()));
        if (lockResponse.getConcurrencyStatusCode() == 403) {
          // GeoLocationBlocked is compared case-sensitively and the other names ignore case. The
          // Auth and EntitlementValidationError cases fetch a new MPX token, which on success
          // leads to another lock request.
          String exception = lockResponse.getException();
          if ("GeoLocationBlocked".equals(exception)) {
            reportErrorResource(R.string.geo_location_block_error);
          } else if ("LicenseNotGranted".equalsIgnoreCase(exception)) {
            reportError("Entitlement check failed: There are no entitlements for the current user and device that allow access to the release");
          } else if ("ConcurrencyLimitViolationAuth".equalsIgnoreCase(exception) || "EntitlementValidationError".equalsIgnoreCase(exception)) {
            //refresh the MPX token
            fetchMpxToken();
          } else if ("ConcurrencyLimitViolation".equalsIgnoreCase(exception)) {
            reportErrorResource(R.string.max_concurrency_reached);
          } else {
            reportErrorResource(R.string.streaming_content_error);
          }
        } else {
          Log.v(TAG, "streaming_content_error");
          reportErrorResource(R.string.streaming_content_error);
        }
        return;
      }

      // Unlock media to play, with the token the lock was taken with: a 401 on the way renews it
      mpxToken = UserManager.getInstance(context).getMpxToken();
      ConcurrencyResult result = new ConcurrencyResult(lockResponse.getUnlockedStreamUrl(), mpxToken);

      // Start the player, or keep sending update messages when this was a lock refresh
      if(!isUpdate) {
        // The player gets the unlocked URL together with the token, and the token carried in the
        // result is then saved as the current one.
        playerView.onSuccess(result, createMedia());
        UserManager.getInstance(context).setMpxToken(result.getConcurrencyToken());
      }
      else {
        startConcurrencyLockUpdates();
      }
    }
  }


  /**
   * What the player is told it plays: the live channel.
   */
  protected Media createMedia() {
    Media media = new Media(channelData.getTitle(),
            channelData.getChannelDescription(),
            channelData.getSkyGoChannelId(),
            channelData.getSkyStreamUrl(),
            0
    );
    media.setLive(true);
    return media;
  }

  /**
   * param elements give the status, meta elements give the lock fields, and the last video element
   * with a non-empty src gives the stream URL. Fields without an element keep the DTO defaults,
   * and a non-numeric responseCode or updateLockInterval throws NumberFormatException from this
   * method.
   */
  private ConcurrencyLockResponseDTO parseConcurrencyLock(String response) {
    ConcurrencyLockResponseDTO dto = new ConcurrencyLockResponseDTO();

    Log.d("parseXML", response);
    Document doc = parseXml(response);
    if (doc == null) {
      return null;
    }
    NodeList headNodeList = doc.getElementsByTagName("meta");
    NodeList paramNodeList = doc.getElementsByTagName("param");
    NodeList videoNodeList = doc.getElementsByTagName("video");

    Log.d("parseXML", "headNodeList : " + headNodeList.getLength()
            + " paramNodeList : " + paramNodeList.getLength() + " videoNodeList : " + videoNodeList.getLength());

    if(paramNodeList.getLength() > 0) {
      for (int i = 0; i < paramNodeList.getLength(); i ++) {
        Element node = (Element) paramNodeList.item(i);
        String key = node.getAttribute("name");
        String value = node.getAttribute("value");

        if("responseCode".equals(key)) {
          dto.setConcurrencyStatusCode(Integer.parseInt(value));
        }

        else if("isException".equals(key)) {
          dto.setException(Boolean.parseBoolean(value));
        }

        else if("exception".equals(key)) {
          dto.setException(value);
        }
      }
    }


    if(headNodeList.getLength() > 0) {
      for (int i = 0; i < headNodeList.getLength(); i ++) {
        Element node = (Element) headNodeList.item(i);
        String key = node.getAttribute("name");
        String value = node.getAttribute("content");

        if("updateLockInterval".equals(key)) {
          dto.setConcurrencyUpdateLockInterval(Integer.parseInt(value));
        }

        else if("concurrencyServiceUrl".equals(key)) {
          dto.setConcurrencyServiceUrl(value);
        }

        else if("lockId".equals(key)) {
          dto.setConcurrencyLockId(value);
        }

        else if("lockSequenceToken".equals(key)) {
          dto.setConcurrencyLockSequenceToken(value);
        }

        else if("lock".equals(key)) {
          dto.setConcurrencyLock(value);
        }

      }
    }


    if(videoNodeList.getLength() > 0) {
      for(int i = 0; i < videoNodeList.getLength(); i++) {
        Element videoElement = (Element) videoNodeList.item(i);
        String src = videoElement.getAttribute("src");

        // getAttribute returns an empty string when src is absent, so such video elements are
        // skipped, and a later match replaces an earlier one.
        if(src != null && src.length() > 0) {
          dto.setUnlockedStreamUrl(src);
        }
      }
    }

    return dto;
  }


  /**
   * Obtain xml information from API response /provisioning string
   *
   * @param xml The xml information from API response
   * @return Document document
   */
  private Document parseXml(String xml) {
    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
    // Coalescing merges CDATA into the text nodes; entity expansion and external entities are
    // switched off where the parser supports these settings.
    docFactory.setCoalescing(true);
    docFactory.setExpandEntityReferences(false);
    try {
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    } catch (ParserConfigurationException ignored) {
      // the platform parser does not support these features
    }
    DocumentBuilder docBuilder = null;
    Document doc = null;
    try {
      docBuilder = docFactory.newDocumentBuilder();

      InputSource is = new InputSource();
      is.setCharacterStream(new StringReader(xml));
      doc = docBuilder.parse(is);
    } catch (ParserConfigurationException | SAXException | IOException e) {
      // Any parse failure returns null, which the caller reports as a content error.
      return null;
    }
    return doc;
  }


/** LOCK UPDATE REQUESTS **/
  public void startConcurrencyLockUpdates() {
    // If you set a lockUpdateInterval to 0 then you won't start update timed events and also the lock will timeout, but at least you avoid a network error
    if(lockResponse != null && lockResponse.getConcurrencyUpdateLockInterval() > 0) {
      // Removing first leaves a single pending update even when this is called again before the
      // message fires. The interval is in seconds, so 30 is scheduled as 30000 ms.
      handler.removeMessages(0);
      handler.sendEmptyMessageDelayed(0, lockResponse.getConcurrencyUpdateLockInterval() * 1000);
    }
  }

  private void sendConcurrencyUpdate() {
    // A relock may have cleared lockResponse after the message was scheduled, and buildQueryParams
    // needs it.
    if (lockResponse == null)
      return;
    String url =  buildUpdateUrl();

    if (requestQueue == null)
      initRequestQueue(context);

    LiveStreamingDataSource tmp = this;
    StringRequest sr = new StringRequest(Request.Method.GET,
            url,
            tmp::onConcurrencyUpdateResponse,
            LiveStreamingDataSource::onConcurrencyUpdateError);
    // Volley delivers the reply on the main thread, which is where handleUpdateResponse changes
    // lockResponse.
    requestQueue.add(sr);
  }

  private void onConcurrencyUpdateResponse(String response) {
    handleUpdateResponse(response);
    // Success
    Log.v(TAG, "Concurrency lock update achieved. Response: " + response);
  }

  private static void onConcurrencyUpdateError(VolleyError obj) {
    // Failure
    Log.v(TAG, "Error getting concurrency lock update from MPX");
  }

  /**
   * The caller must make sure lockResponse is non-null, as sendConcurrencyUpdate does.
   */
  private String buildUpdateUrl() {
    String url = lockResponse.getConcurrencyServiceUrl() + "/web/Concurrency/update";
    url += buildQueryParams();
    Log.v(TAG, "Concurrency lock update url: " + url);
    return url;
  }

  private String buildUnlockUrl() {
    String url;
    if (lockResponse != null && lockResponse.getConcurrencyServiceUrl() != null) {
      url = lockResponse.getConcurrencyServiceUrl() + "/web/Concurrency/unlock";
      Log.v(TAG, "Concurrency unlock url: " + url);
    } else {
      // Used when the lock reply had no service URL; buildQueryParams still reads lockResponse,
      // which unlockConcurrency has already checked for null.
      url = "https://concurrency.delivery.theplatform.com/concurrency/unlock";
    }
    url += buildQueryParams();
    Log.v(TAG,"Concurrency unlock url FULL: " + url);
    return url;
  }

  private String buildQueryParams() {

    // The '?' is followed straight by '&', giving "?&schema=1.0&form=JSON&...". Only the sequence
    // token and the encrypted lock are URL-encoded; the lock id is appended as it is.
    String queryString = "?";
    queryString += "&schema=1.0";
    queryString += "&form=JSON";
    queryString += "&_clientId=sky-iphone";
    queryString += "&_id=" + lockResponse.getConcurrencyLockId();
    queryString += "&_sequenceToken=" + urlEncode(lockResponse.getConcurrencyLockSequenceToken());
    queryString += "&_encryptedLock=" + urlEncode(lockResponse.getConcurrencyLock());

    return queryString;
  }

  private String urlEncode(String str) {

    if (str == null) {
      str = "";
    }
    String encoded = null;

    try {
      // URLEncoder writes a space as '+' and a literal '+' as %2B, so after the replace both
      // become a plus-sign escape: "a b+c" turns into "a%2bb%2Bc".
      encoded = URLEncoder.encode(str, "UTF-8");
      encoded = encoded.replaceAll("\\+", "%2b");
    } catch (UnsupportedEncodingException e) {
      LogUtils.logException(e);
    }

    return encoded;
  }


  private void handleUpdateResponse(String json) {
    Gson gson = new Gson();
    ConcurrencyLockUpdateResponseDTO response = null;

    try {
      response = gson.fromJson(json, ConcurrencyLockUpdateResponseDTO.class);

      // A successful reply carries a new id and sequence token that the next update must send; a
      // 403 reply takes the lock again with isUpdate set to true.
      if (response != null && response.getUpdateResponse() != null) {
        // Update the lock id and token from this response
        lockResponse.setConcurrencyLockId(response.getUpdateResponse().getId());
        lockResponse.setConcurrencyLockSequenceToken(response.getUpdateResponse().getSequenceToken());
      } else if (response != null && 403 == response.getResponseCode()) {
        requestConcurrencyLock(context, true);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public void stopConcurrencyUpdateRequests() {
   // Cancels only the pending update message; the lock stays held until unlockConcurrency is
   // called.
   handler.removeMessages(0);
  }



  // Cancel Concurrency Lock request with MPX
  public void unlockConcurrency(Context context) {

    // If no lock was ever parsed, there is nothing to release.
    if (lockResponse == null)
      return;

    String url =  buildUnlockUrl();
    Log.d(TAG, "unlockConcurrency Called");

    if (requestQueue == null)
      initRequestQueue(context);

    StringRequest sr = new StringRequest(Request.Method.GET,
            url,
           LiveStreamingDataSource::onUnlockResponse,
            LiveStreamingDataSource::onUnlockError);
    requestQueue.add(sr);
  }

  private static void onUnlockResponse(String response) {
    Log.v(TAG, "Concurrency unlock achieved. Response: " + response);
  }

  private static void onUnlockError(VolleyError obj) {
    Log.v(TAG, "Error getting concurrency unlock from MPX");
  }


  private void reportError(String message) {
    playerView.onError(message);
  }

  private void reportErrorResource(int errorMessageResId) {
    playerView.onError(context.getResources().getString(errorMessageResId));
  }


/**
 * Handler that periodically sends concurrency lock updates
 */
static class LockUpdateHandler extends Handler {

  private  WeakReference<LiveStreamingDataSource> ownerRef;

  LockUpdateHandler(WeakReference<LiveStreamingDataSource> weakReference) {
    this.ownerRef = weakReference;
  }

  @Override
  public void handleMessage(Message msg) {
    // Once the data source has been garbage-collected, the message is dropped and no further
    // update is scheduled.
    if(ownerRef == null || ownerRef.get() == null)
      return;

    LiveStreamingDataSource owner =  ownerRef.get();

    switch (msg.what) {
      case 0:
        // Each message sends one update and schedules the next, before the reply arrives. Updates
        // therefore repeat until stopConcurrencyUpdateRequests removes the message or the interval
        // is not positive.
        owner.sendConcurrencyUpdate(); // send concurrency update to MPX

        // resend messages
        owner.startConcurrencyLockUpdates();
        break;
    }
  }
}

}
