/*
 * Shows a dialog with a title, a message and one of two button layouts, and reports clicks to
 * optional listeners. Callers set title, message, action and data before showing it.
 * onSaveInstanceState writes those four values to the bundle and onCreateDialog reads them back,
 * so they survive recreation. The listeners are not put in the bundle and must be set again on a
 * recreated fragment. Both cancel and OK go to the negative listener with the action; only sign-in
 * goes to the positive listener, with the action and the data.
 */
package nz.co.solrovik.vod.playervod;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.io.Serializable;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.views.TintedImageView;

public class DialogMessageFragment extends DialogFragment {

    /**
     * NONE is the value read back when the bundle lacks the action key; LOGIN selects the sign-in
     * and cancel layout.
     */
    public interface Action {
        int NONE = -1;
        int LOGIN = 1;
    }

    private OnPositiveActionListener positiveListener;

    /**
     * Because the listener types extend Serializable, any implementation has to be serializable as
     * well.
     */
    public interface OnPositiveActionListener extends Serializable {
        public void onPositiveActionClick(int action, Serializable data);
    }

    private OnNegativeActionListener negativeListener;

    public interface OnNegativeActionListener extends Serializable {
        public void onNegativeActionClick(int action);
    }

    public void setOnPositiveActionListener(OnPositiveActionListener listener) {
        this.positiveListener = listener;
    }

    public void setOnNegativeActionListener(OnNegativeActionListener listener) {
        this.negativeListener = listener;
    }

    private String title;
    private String message;
    /**
     * A fresh instance starts at 0, which is neither NONE nor LOGIN, so it shows the single OK
     * layout.
     */
    private int action;
    private Serializable data;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public void setData(Serializable data) {
        this.data = data;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // State is restored only on recreation; on first creation the values passed to the setters
        // are used as they are.
        if (savedInstanceState != null) {
            this.action = savedInstanceState.getInt("action_key", Action.NONE);
            this.message = savedInstanceState.getString("message_key", null);
            this.title = savedInstanceState.getString("title_key", null);
            this.data = savedInstanceState.getSerializable("data_key");
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // For example, setAction(Action.LOGIN) gives sign-in plus cancel, while NONE, 0 or any
        // other code gives a single OK button.
        if (this.action == Action.LOGIN) {
            builder.setPositiveButton(R.string.action_sign_in, (dialog, id) -> handlePositiveClick(dialog, id))
                    .setNegativeButton(android.R.string.cancel, (dialog, id) -> handleNegativeClick(dialog, id));
        } else {
            Log.d("Dialog", "Here it come");
            builder.setNegativeButton(android.R.string.ok, (dialog, id) -> handleOkClick(dialog, id));
        }

        // A null title or message is simply not passed to the builder, so the dialog leaves it
        // out.
        if (this.title != null) {
            builder.setTitle(this.title);
        }

        if (this.message != null) {
            builder.setMessage(this.message);
        }

        return builder.create();
    }

    private void handlePositiveClick(DialogInterface dialog, int id) {
        if (this.positiveListener != null) {
            this.positiveListener.onPositiveActionClick(action, data);
        }
    }

    private void handleNegativeClick(DialogInterface dialog, int id) {
        if (this.negativeListener != null) {
            this.negativeListener.onNegativeActionClick(action);
        }
    }

    /**
     * OK uses the negative callback too, so a listener can tell OK from cancel only by the action
     * code it receives.
     */
    private void handleOkClick(DialogInterface dialog, int id) {
        if (this.negativeListener != null) {
            this.negativeListener.onNegativeActionClick(action);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("title_key", this.title);
        outState.putString("message_key", this.message);
        outState.putInt("action_key", this.action);
        outState.putSerializable("data_key", this.data);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Tint the negative button with the current app tint colour
        AlertDialog d = (AlertDialog) getDialog();
        // This runs after super.onStart(), which shows the dialog, because getButton returns the
        // buttons only once the dialog has been shown. Both layouts put their dismissing button in
        // the negative slot, so the tint always lands on cancel or OK.
        d.getButton(Dialog.BUTTON_NEGATIVE).setTextColor(TintedImageView.getCurrentTintColor());
    }

    public void setButtonColor (){}

    }
