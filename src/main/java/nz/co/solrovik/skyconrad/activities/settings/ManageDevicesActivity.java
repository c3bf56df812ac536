/*
 * Lists the user's registered devices under a summary footer and lets each one be renamed or
 * removed through UserManager server calls. onCreate calls loadDevices, which requests the device
 * list and, on success, swaps in user.registeredDevices and refreshes the adapter, which reads the
 * devices field directly on every call. Renaming slides a rename layer over one row, tracked by
 * editingPosition (-1 when none is open) and editingHolder. Removal asks for confirmation, calls
 * UserManager.removeDevice, then removes the device through DownloadSettingsManager. A successful
 * rename, and a removal whose result carries no error message, both end in another loadDevices
 * call.
 */
package nz.co.solrovik.skyconrad.activities.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;

import nz.co.solrovik.skyconrad.R;
import nz.co.solrovik.skyconrad.activities.SkyConradActivity;
import nz.co.solrovik.skyconrad.managers.SCAManager;
import nz.co.solrovik.skyconrad.managers.SkyConfigManager;
import nz.co.solrovik.skyconrad.model.UserDataModel;
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;
import nz.co.solrovik.skyconrad.utils.NotificationCenter;
import nz.co.solrovik.skyconrad.utils.SkyHelper;
import nz.co.solrovik.skyconrad.utils.UICommons;
import nz.co.solrovik.skyconrad.utils.Utils;
import nz.co.solrovik.skyconrad.views.TintedImageView;
import nz.co.solrovik.vod.auth.UserManager;
import nz.co.solrovik.vod.download2go.DownloadSettingsManager;

public class ManageDevicesActivity extends SkyConradActivity
                                   implements NotificationCenter.NotificationCenterObserver
{
    private static String TAG = "ManageDevicesActivity";
    /**
     * Starts empty and is replaced wholesale by user.registeredDevices after each successful load,
     * rename or removal. The adapter reads this field on every call, so replacing it and then
     * calling notifyDataSetChanged is enough to redraw.
     */
    private ArrayList<UserDataModel.Device> devices;

    /**
     * Position of the row whose rename layer is open, or -1 when none is. loadDevices sets it to
     * -1 before the first row is drawn, and the back-press and row-click logic depend on that
     * value.
     */
    private int editingPosition;

    /**
     * Holder of the row being renamed. Hiding the layer does not clear it; only loadDevices sets
     * it back to null. animateHideRenameLayer, showRenameKeyboard and confirmRename all
     * dereference it, so they need it set.
     */
    private DeviceViewHolder editingHolder;

    private Typeface graphikFont;

    private Typeface graphikBoldFont;

    /**
     * Pressed and normal text colours built from the current tint colour, shared by every row's
     * rename, remove and confirm buttons.
     */
    private ColorStateList buttonTextColor;

    private DownloadSettingsManager downloadSettingsManager;

    /**
     * Click handler shared by every row and the footer; it runs onBackArrowClicked with the
     * clicked row's holder in the view tag.
     */
    private View.OnClickListener clickListener;

    public static void push(Context context) {
        Intent intent = new Intent(context, ManageDevicesActivity.class);
        context.startActivity(intent);
    }

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        downloadSettingsManager = new DownloadSettingsManager(getApplicationContext(), getLifecycle());

        this.setContentView(R.layout.activity_settings_manage_devices);
        this.handler = new Handler();

        Log.d(ManageDevicesActivity.TAG, "Before Screen view event");
        SkyEPGApplication.getApplication().trackScreenView("ManageDevices Screen");
        Toolbar myToolbar = findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        buttonTextColor = Utils.getPressableText(TintedImageView.getCurrentTintColor());

        clickListener = v -> onBackArrowClicked(v);
        this.devices = new ArrayList<UserDataModel.Device>();

        graphikFont = SkyHelper.getGraphikFont(this);
        graphikBoldFont = SkyHelper.getGraphikBoldFont(this);

        // Called before the adapter exists. The device list is still empty at this point, so the
        // block that would fetch and refresh the adapter is skipped, and only the editing state
        // reset and the server request take effect.
        loadDevices();

        BaseAdapter adapter = new BaseAdapter()
        {
            @Override public int getCount()
            {
                // One extra row for the summary footer, which always sits at position
                // devices.size().
                return devices.size() + 1;
            }

            @Override public int getViewTypeCount()
            {
                return 3;
            }

            @Override public int getItemViewType(int position)
            {
                // Type 0 is a device row and type 1 is the footer, for example positions 0 and 1
                // are devices and 2 is the footer when there are two devices.
                return (position < devices.size()) ? 0 : 1;
            }

            @Override public Object getItem(int i)
            {
                return null;
            }

            @Override public long getItemId(int i)
            {
                return i;
            }

            private void startRenameAnimation(EditText renameField, RelativeLayout renameFlood, RelativeLayout renameLayer, View view)
            {
                // Only one rename layer is open at a time, so another open row is slid away first.
                if (editingPosition != -1)
                    hideRenameLayer();

                // The rename button's tag is its row's holder, set during getView, so the holder's
                // position says which device is being edited.
                editingHolder = (DeviceViewHolder) view.getTag();
                editingPosition = editingHolder.position;

                // The field's tag holds its original value from before editing.
                renameField.setText(renameField.getTag().toString());
                renameField.requestFocus();
                // Selects the whole name so typing replaces it.
                renameField.setSelection(0, renameField.length());

                AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
                alphaAnimation.setDuration(getResources().getInteger(R.integer.event_animations_duration));
                alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override public void onAnimationStart(Animation animation)
                    {
                        // Re-enable and show the flood layer
                        renameFlood.setVisibility(View.VISIBLE);
                        renameFlood.setClickable(true);

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    @Override public void onAnimationEnd(Animation animation) {}
                    @Override public void onAnimationRepeat(Animation animation) {}
                });

                // Slides the rename layer in from the left, starting one flood-width off to the
                // left and ending at its normal place.
                TranslateAnimation translateAnimation = new TranslateAnimation(-renameFlood.getWidth(), 0.0f, 0.0f, 0.0f);
                translateAnimation.setDuration(getResources().getInteger(R.integer.event_animations_duration));

                renameFlood.startAnimation(alphaAnimation);
                renameLayer.startAnimation(translateAnimation);
            }

            private void onRenameConfirmClick(View view)
            {
                confirmRename();
            }

            private boolean onRenameEditorAction(TextView view, int actionId, KeyEvent keyEvent)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE)
                    confirmRename();

                // Returning false lets the field's default handling of the action go on after the
                // rename is confirmed.
                return false;
            }

            private boolean onRenameKey(View view, int keyCode, KeyEvent keyEvent)
            {
                // Only the key-down of Enter or D-pad centre confirms, and it is consumed so the
                // field does not also act on it; key-ups pass through.
                if ((keyEvent.getAction() == KeyEvent.ACTION_DOWN) && ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)))
                {
                    confirmRename();
                    return true;
                }

                return false;
            }

            private void onRemoveClick(UserDataModel.Device device, View view)
            {
                confirmRemoveDevice(device);
            }

            @Override public View getView(int position, View convertView, ViewGroup parent)
            {
                int viewType = this.getItemViewType(position);

                // The footer is rebuilt on every call and never reused. Its holder carries only
                // the position, so a tap on it still lets onBackArrowClicked close an open rename
                // layer.
                if (viewType == 1)
                {
                    RelativeLayout relativeLayout = new RelativeLayout(ManageDevicesActivity.this);
                    relativeLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                    relativeLayout.setBackgroundColor(Color.rgb(228, 228, 228));

                    TextView textView = new TextView(ManageDevicesActivity.this);
                    textView.setPadding(
                            (int) Utils.getCertainDPI(ManageDevicesActivity.this, 25),
                            (int) Utils.getCertainDPI(ManageDevicesActivity.this, 15),
                            (int) Utils.getCertainDPI(ManageDevicesActivity.this, 25),
                            (int) Utils.getCertainDPI(ManageDevicesActivity.this, 15));
                    textView.setTextSize(14);

                    // The footer's position equals the device count, so it doubles as the plural
                    // quantity: at position 0 the no-devices string is used, and at position 3 the
                    // plural string gets 3.
                    String summaryText = getString(R.string.manage_devices_max_devices, SkyConfigManager.registerDeviceLimit) +
                                         getString(R.string.manage_devices_allowed_devices, SkyConfigManager.registerDeviceLimit) +
                                         ((position == 0) ? getString(R.string.manage_devices_no_registered_device) :
                                                            ManageDevicesActivity.this.getResources().getQuantityString(R.plurals.manage_devices_registered_device, position, position));

                    textView.setText(Html.fromHtml(summaryText));
                    relativeLayout.addView(textView);

                    DeviceViewHolder holder = new DeviceViewHolder();
                    holder.position = position;

                    relativeLayout.setTag(holder);
                    InstrumentationCallbacks.setOnClickListenerCalled(relativeLayout, clickListener);
                    return relativeLayout;
                }
                else
                {
                    View view;

                    // New device rows are inflated with fonts and button styling applied once, and
                    // their child views are cached in a holder tag. Recycled rows reuse that
                    // holder.
                    if (convertView == null)
                    {
                        view = getLayoutInflater().inflate(R.layout.single_device_cell, null);

                        TextView dateText = view.findViewById(R.id.deviceDateText);
                        dateText.setTypeface(graphikFont);

                        TextView dataText = view.findViewById(R.id.deviceDataText);
                        dataText.setTypeface(graphikFont);

                        TextView nameText = view.findViewById(R.id.deviceNameText);
                        nameText.setTypeface(graphikFont);

                        Button button;

                        button = view.findViewById(R.id.renameButton);
                        button.setTypeface(graphikBoldFont);
                        button.setBackground(null);
                        button.setTextColor(buttonTextColor);

                        Button removeButton = view.findViewById(R.id.removeButton);
                        removeButton.setTypeface(graphikBoldFont);
                        removeButton.setBackground(null);
                        removeButton.setTextColor(buttonTextColor);

                        EditText renameField = view.findViewById(R.id.renameField);
                        renameField.setTypeface(graphikFont);

                        Button confirmButton = view.findViewById(R.id.renameConfirm);
                        confirmButton.setTypeface(graphikBoldFont);
                        confirmButton.setBackground(null);
                        confirmButton.setTextColor(buttonTextColor);
                        RelativeLayout renameFlood = view.findViewById(R.id.renameFlood);
                        RelativeLayout renameLayer = view.findViewById(R.id.renameLayer);

                        DeviceViewHolder holder = new DeviceViewHolder();

                        holder.dateText = dateText;
                        holder.dataText = dataText;
                        holder.nameText = nameText;
                        holder.renameButton = button;
                        holder.removeButton = removeButton;
                        holder.renameField = renameField;
                        holder.confirmButton = confirmButton;
                        holder.renameFlood = renameFlood;
                        holder.renameLayer = renameLayer;

                        view.setTag(holder);
                    }
                    else
                        view = convertView;

                    InstrumentationCallbacks.setOnClickListenerCalled(view, clickListener);

                    DeviceViewHolder holder = (DeviceViewHolder)view.getTag();

                    TextView dateText = holder.dateText;
                    TextView dataText = holder.dataText;
                    TextView nameText = holder.nameText;
                    Button   renameButton = holder.renameButton;
                    Button removeButton = holder.removeButton;
                    EditText renameField = holder.renameField;
                    Button confirmButton = holder.confirmButton;
                    RelativeLayout renameFlood = holder.renameFlood;
                    RelativeLayout renameLayer = holder.renameLayer;

                    // The position is refreshed on each bind because a recycled view may have held
                    // a different device before.
                    holder.position = position;

                    UserDataModel.Device device = devices.get(position);

                    dateText.setText(getString(R.string.manage_devices_device_registered, devices.get(position).deviceRegisteredDate));
                    dataText.setText(device.deviceDescription);

                    if (TextUtils.isEmpty(device.alias))
                        nameText.setText(R.string.manage_devices_default_device_name);
                    else
                        nameText.setText(device.alias);

                    // The tag keeps the name as it was before editing ("" when there is no alias).
                    // startRenameAnimation and the empty-name case in confirmRename restore the
                    // field from it.
                    renameField.setTag(TextUtils.isEmpty(device.alias) ? "" : device.alias);

                    renameButton.setTag(holder);

                    // Listeners are set again on every bind because they capture this row's device
                    // and views. The remove handler is bound to the device object itself, not to a
                    // position.
                    InstrumentationCallbacks.setOnClickListenerCalled(renameButton, clickedView -> startRenameAnimation(renameField, renameFlood, renameLayer, clickedView));
                    InstrumentationCallbacks.setOnClickListenerCalled(confirmButton, this::onRenameConfirmClick);
                    renameField.setOnEditorActionListener(this::onRenameEditorAction);

                    renameField.setOnKeyListener((v, keyCode, event) -> onRenameKey(v, keyCode, (KeyEvent)event));
                    InstrumentationCallbacks.setOnClickListenerCalled(removeButton, clickedView -> onRemoveClick(device, clickedView));

                    return view;
                }
            }
        };

        ListView listView = findViewById(R.id.manageDevicesListView);

        listView.setAdapter(adapter);
        // Lets children take focus before the list itself, so the rename field and buttons inside
        // a row can be focused.
        listView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    /**
     * Closes the open rename layer when some other row or the footer is tapped. A tap on the row
     * being edited leaves it open.
     */
    private void onBackArrowClicked(View view) {
        DeviceViewHolder holder = (DeviceViewHolder)view.getTag();
        if (editingPosition != -1 && editingPosition != holder.position) {
            hideRenameLayer();
        }
    }

    @Override
    public void onBackPressed() {
        // While a rename layer is open, back only closes it; the next back press leaves the
        // screen.
        if (editingPosition != -1)
            hideRenameLayer();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch ( item.getItemId() )
        {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        this.setActionBarCustomView();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        updateActionBar();
    }

    /**
     * Shows the keyboard for the rename field of the row held in editingHolder.
     */
    private void showRenameKeyboard()
    {
        UICommons.displaySoftKeyboard(this,editingHolder.renameField,false);
    }

    private void loadDevices()
    {
        RelativeLayout loadingView = findViewById(R.id.loadingFlood);

        // Closes any open rename layer at once (zero duration) and clears the editing state,
        // because the reload may rebind rows to other devices.
        if (editingHolder != null)
            animateHideRenameLayer(0);
        editingPosition = -1;
        editingHolder = null;

        if ((devices != null) && (devices.size() > 0))
        {
            // Refresh the list before the request goes out.
            ListView listView = findViewById(R.id.manageDevicesListView);
            BaseAdapter adapter = (BaseAdapter)listView.getAdapter();

            adapter.notifyDataSetChanged();
        }

        showLoadingViewForResource(loadingView, R.string.manage_devices_status_updating);

        UserManager userManager = UserManager.getInstance(this);

        // The result arrives through onDevicesLoaded, which keeps the loading view so it can be
        // hidden in either outcome.
        userManager.getDevices(this,(result, errorMessage) -> onDevicesLoaded(loadingView, result, errorMessage));
    }

    private void onDevicesLoaded(RelativeLayout loadingView, boolean result, String errorMessage)
    {
        if (result)
        {
            UserManager     userManager  = UserManager.getInstance(getApplication());
            UserDataModel   user = userManager.getUserData();

            // On success the list is taken from the user data held by UserManager. On failure the
            // old list stays on screen and only the loading view is hidden.
            this.devices = user.registeredDevices;
            Log.d(TAG,"updatedevices: onResponseReceived");
            hideLoadingView(loadingView);

            ListView listView = findViewById(R.id.manageDevicesListView);
            BaseAdapter adapter = (BaseAdapter)listView.getAdapter();

            adapter.notifyDataSetChanged();
        }
        else
            hideLoadingView(loadingView);
    }

    private void hideRenameLayer()
    {
        animateHideRenameLayer(getResources().getInteger(R.integer.event_animations_duration));
    }

    /**
     * Sets editingPosition to -1 at once, so a back press right afterwards already leaves the
     * screen. The flood turns invisible and stops taking clicks only when its fade ends, and with
     * duration 0 that happens straight away.
     */
    private void animateHideRenameLayer(int duration)
    {
        RelativeLayout renameFlood = editingHolder.renameFlood;

        showRenameKeyboard();

        editingPosition = -1;

        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}

            @Override public void onAnimationEnd(Animation animation)
            {
                renameFlood.setVisibility(View.INVISIBLE);
                renameFlood.setClickable(false);
            }
        });

        // Mirrors the slide-in: the layer moves from its place to one flood-width left.
        TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, -editingHolder.renameFlood.getWidth(), 0.0f, 0.0f);
        translateAnimation.setDuration(duration);
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationEnd(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationStart(Animation animation) {}
        });

        editingHolder.renameFlood.startAnimation(alphaAnimation);
        editingHolder.renameLayer.startAnimation(translateAnimation);
    }

    private void confirmRename()
    {
        EditText renameField = editingHolder.renameField;
        int position = editingHolder.position;
        UserDataModel.Device device = devices.get(position);

        RelativeLayout loadingV = findViewById(R.id.loadingFlood);

        String newName = renameField.getText().toString();

        // An empty name is refused with a dialog and the field is reset to its original value,
        // while the rename layer stays open.
        if (TextUtils.isEmpty(newName))
        {
            AlertDialog.Builder errorBuilder =
                    new AlertDialog.Builder(this)
                                   .setMessage(R.string.manage_devices_empty_nickname)
                                   .setPositiveButton(R.string.ok, null);

            errorBuilder.create().show();

            renameField.setText(renameField.getTag().toString());
        }
        else
        {
            String oldAlias = device.alias;
            // The alias is changed on the device object before the request, because renameDevice
            // is passed that object. The callback puts the old alias back when the request fails.
            device.alias = newName;

            UserManager userManager = UserManager.getInstance(this);
            userManager.renameDevice(this, (result, errorMessage) -> {
                if (!result)
                    device.alias = oldAlias;
                onRenameResponse(loadingV, result, errorMessage);
            }, device);
            showRenameKeyboard();
            showLoadingViewForResource(loadingV, R.string.manage_devices_status_renaming);
        }
    }

    /**
     * On success the layer is closed at once and the list is fetched again. On failure the layer
     * stays open with the typed name, an error dialog appears, and the keyboard is toggled.
     */
    private void onRenameResponse(RelativeLayout loadingView, boolean result, String errorMessage) {
        if (result)
        {
            Log.d(TAG,"In success of rename Device");
            changeLoadingTextForResource(loadingView, R.string.manage_devices_status_success, true);
            UserManager userManager = UserManager.getInstance(getApplication());
            UserDataModel user = userManager.getUserData();
            this.devices = user.registeredDevices;
            animateHideRenameLayer(0);
            this.loadDevices();
        } else {
            hideLoadingView(loadingView);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(getApplication().getResources().getString(R.string.dev_rename_error_message))
                    .setPositiveButton(R.string.ok, null);
            alertBuilder.create().show();

            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        }
    }

    private void confirmRemoveDevice(UserDataModel.Device device)
    {
        RelativeLayout loadingView = findViewById(R.id.loadingFlood);

        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.dev_remove_confirmation_text))
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.yes, (dialog, which) -> onRemoveConfirmed(device, loadingView, dialog, which));
        alertBuilder.create().show();
    }

    private void onRemoveConfirmed(UserDataModel.Device device, RelativeLayout loadingView, DialogInterface dialog, int which)
    {
        // The flag is set as soon as removal is confirmed, before the server answers.
        SCAManager.getInstance().reloadVideoDueToSettingsChange = true;

        UserManager userManager = UserManager.getInstance(this);
        userManager.removeDevice(this,(result, errorMessage) -> onRemoveResponse(device, loadingView, result, errorMessage),device);
        showLoadingViewForResource(loadingView, R.string.manage_devices_status_removing);
    }

    /**
     * A failure with no message from the server falls back to the generic removal error text.
     */
    private void onRemoveResponse(UserDataModel.Device device, RelativeLayout loadingView, boolean result, String errorMessage)
    {
        Log.d(TAG,"Remove Device Response:  "+errorMessage);
        if (result)
        {
            Log.d(TAG,"In success of remove Device");
            removeDeviceFromBackplane(device, loadingView, errorMessage);
        }
        else
        {
            hideLoadingView(loadingView);

            if (TextUtils.isEmpty(errorMessage))
            {
                errorMessage = getApplication().getResources().getString(R.string.dev_remove_error_message);
            }

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(errorMessage)
                    .setPositiveButton(R.string.ok, null);
            alertBuilder.create().show();
        }
    }

    /**
     * After the account-side removal succeeds, the device is also removed by id through
     * DownloadSettingsManager, with results delivered on the main thread. Errors and completion
     * both go to showLoadingDialog with the message from the first call, so what the user sees
     * depends only on that message and not on this second step.
     */
    private void removeDeviceFromBackplane(UserDataModel.Device device, RelativeLayout loadingView, String errorMessage) {
        addUntilDestroy(downloadSettingsManager.removeDevice(device.deviceId).observeOn(AndroidSchedulers.mainThread())
                .subscribe(ManageDevicesActivity::onRemoveNext, throwable -> onBackplaneRemoveError(loadingView, errorMessage, throwable), () -> onBackplaneRemoveSuccess(loadingView, errorMessage)));
    }

    /**
     * Emitted items are ignored; only error and completion matter.
     */
    private static void onRemoveNext(Object result) throws Exception {

    }

    private void onBackplaneRemoveError(RelativeLayout loadingView, String errorMessage, Throwable throwable) throws Exception {
        Log.e(ManageDevicesActivity.TAG, "Error while removing device from backplane", throwable);
        showLoadingDialog(loadingView, errorMessage);
    }

    private void onBackplaneRemoveSuccess(RelativeLayout loadingView, String errorMessage) throws Exception {
        Log.v(ManageDevicesActivity.TAG, "Device was removed successfully from backplane");
        showLoadingDialog(loadingView, errorMessage);
    }

    /**
     * A non-empty message, even after a success, is shown in a dialog and the list is not
     * reloaded. An empty or null message shows the success text and reloads the devices.
     */
    private void showLoadingDialog(RelativeLayout loadingView, String errorMessage)
    {
        if (errorMessage != null && errorMessage.length() > 0)
        {
            hideLoadingView(loadingView);

            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this).setMessage(errorMessage).setPositiveButton(R.string.ok, null);
            alertBuilder.create().show();
        }
        else
        {
            changeLoadingTextForResource(loadingView,R.string.manage_devices_status_success,true);
            UserManager userManager  = UserManager.getInstance(getApplication());
            UserDataModel user = userManager.getUserData();
            this.devices =user.registeredDevices;

            this.loadDevices();
        }
    }

    /**
     * Caches a device row's child views and its current list position. In footer rows only
     * position is set.
     */
    static class DeviceViewHolder
    {
        TextView dateText;
        TextView dataText;
        TextView nameText;
        Button   renameButton;
        Button removeButton;
        Button confirmButton;
        RelativeLayout renameFlood;
        RelativeLayout renameLayer;
        EditText renameField;

        int position;
    }
}
