package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

import nz.co.solrovik.vod.ui.player.BasePlayerControllerView;

/**
 * Hides the player controller when its delayed message (what 0) fires. The controller is held
 * weakly, so a queued message does not keep the view alive.
 */
public class ControllerHideHandler extends Handler {

    private final WeakReference<BasePlayerControllerView> controllerRef;

    public ControllerHideHandler(WeakReference<BasePlayerControllerView> controllerRef) {
        super(Looper.getMainLooper());
        this.controllerRef = controllerRef;
    }

    @Override
    public void handleMessage(Message msg) {
        BasePlayerControllerView controller = controllerRef.get();
        if (msg.what == 0 && controller != null) {
            controller.hideController();
        }
    }
}
