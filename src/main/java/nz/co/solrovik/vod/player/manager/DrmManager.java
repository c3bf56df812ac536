package nz.co.solrovik.vod.player.manager;

import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import com.adobe.mediacore.DRMMetadataInfoEvent;
import com.adobe.mediacore.DRMMetadataInfoEventListener;
import com.adobe.mediacore.MediaPlayer;
import com.adobe.mediacore.MediaPlayerEvent;
import com.adobe.mediacore.drm.DRMMetadata;
import com.adobe.mediacore.drm.DRMOperationCompleteListener;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.utils.LogUtils;
import nz.co.solrovik.vod.player.drm.Drm3305Exception;
import nz.co.solrovik.vod.player.drm.Drm3322Exception;
import nz.co.solrovik.vod.player.drm.Drm3323Exception;
import nz.co.solrovik.vod.player.drm.Drm3329Exception;

/**
 * The playback side of DRM: when the player finds the DRM metadata of a protected item, the
 * token set for that item authenticates the player's DRM module with its licence server. An item
 * without a token (an offline copy) plays on the licence stored when it was downloaded. DRM
 * failures reach the listeners as (major, minor, message).
 */
public class DrmManager implements IManager {

    private static final String TAG = DrmManager.class.getSimpleName();

    /** Adobe DRM errors are numbered 3300 to 3399. */
    private static final int DRM_ERROR_FIRST = 3300;
    private static final int DRM_ERROR_LAST = 3399;

    private final MediaPlayer player;
    private final List<DrmManagerEventListener> listeners = new ArrayList<>();
    private String token;

    private final DRMMetadataInfoEventListener metadataListener = new DRMMetadataInfoEventListener() {
        @Override
        public void onDRMMetadataInfo(DRMMetadataInfoEvent event) {
            DRMMetadata metadata = event.getDRMMetadataInfo().getDRMMetadata();
            if (metadata != null && !TextUtils.isEmpty(token)) {
                authenticate(metadata, token);
            }
        }
    };

    public DrmManager(MediaPlayer player) {
        this.player = player;
        player.addEventListener(MediaPlayerEvent.DRM_METADATA, metadataListener);
    }

    /**
     * The token of the item about to be set up; it is used when the item's DRM metadata arrives.
     */
    public void setToken(String token) {
        this.token = token;
    }

    public void addEventListener(DrmManagerEventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void destroy() {
        player.removeEventListener(MediaPlayerEvent.DRM_METADATA, metadataListener);
        listeners.clear();
    }

    private void authenticate(DRMMetadata metadata, String token) {
        player.getDRMManager().setAuthenticationToken(metadata, metadata.getServerUrl(),
                token.getBytes(StandardCharsets.UTF_8), new DRMOperationCompleteListener() {
                    @Override
                    public void onDRMOperationComplete() {
                        Log.i(TAG, "DRM authentication complete.");
                    }

                    @Override
                    public void onDRMError(int major, int minor, String shortMessage, String longMessage) {
                        logDrmException(major, minor, shortMessage, longMessage);
                        for (DrmManagerEventListener listener : new ArrayList<>(listeners)) {
                            listener.onError(major, minor, shortMessage != null ? shortMessage : "");
                        }
                    }
                });
    }

    public static boolean isDrmError(int nativeError) {
        return nativeError >= DRM_ERROR_FIRST && nativeError <= DRM_ERROR_LAST;
    }

    /**
     * Logs a DRM failure and returns it as an exception: the typed ones for the errors the app
     * acts on (3305, 3322, 3323, 3329), a plain one for the rest.
     */
    public static Exception logDrmException(int major, int minor, String shortMessage, String longMessage) {
        String message = "DRM error [" + major + "] [" + minor + "]: [" + shortMessage + "] [" + longMessage + "]";
        Exception exception;
        switch (major) {
            case 3305:
                exception = new Drm3305Exception(message, null);
                break;
            case 3322:
                exception = new Drm3322Exception(message, null);
                break;
            case 3323:
                exception = new Drm3323Exception(message, null);
                break;
            case 3329:
                exception = new Drm3329Exception(message, null);
                break;
            default:
                exception = new Exception(message);
                break;
        }
        LogUtils.logException(exception);
        return exception;
    }

    /**
     * The user message for raw DRM codes: the string resource drm_error_CODE when the app has
     * one, otherwise a generic message with both codes.
     */
    public static String buildMessage(long code, long subCode, String packageName, Resources resources) {
        int id = resources.getIdentifier("drm_error_" + code, "string", packageName);
        if (id != 0) {
            return resources.getString(id);
        }
        return resources.getString(R.string.vod_drm_error_generic, code, subCode);
    }

    public interface DrmManagerEventListener {

        void onError(long errorCode, long errorSubcode, String errorString);

        void onRetry();
    }
}
