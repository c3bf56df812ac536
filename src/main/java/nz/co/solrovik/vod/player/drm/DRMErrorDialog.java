package nz.co.solrovik.vod.player.drm;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import nz.co.solrovik.skyconrad.R;

/**
 * Tells the user that a protected video cannot be played. The message comes from the "message"
 * argument; OK closes the player screen, which cannot go on without the licence.
 */
public class DRMErrorDialog extends AlertDialog {

    private final Activity activity;
    private Bundle arguments;

    public DRMErrorDialog(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    public void setArguments(Bundle arguments) {
        this.arguments = arguments;
    }

    @Override
    public void show() {
        setTitle(R.string.vod_drm_error_title);
        setMessage(arguments != null ? arguments.getString("message") : null);
        setCancelable(false);
        setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(R.string.ok),
                (dialog, which) -> activity.finish());
        super.show();
    }
}
