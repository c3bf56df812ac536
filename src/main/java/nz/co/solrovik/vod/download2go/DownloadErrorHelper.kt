/*
 * Turns a download failure reason into an error dialog for the user. The two public functions log
 * the reason and call showErrorDialog with their own generic and connection-error strings, one set
 * for a failed start and one for a failure during download. showErrorDialog maps the reason to a
 * message and opens a simple dialog under the caller's tag.
 */
package nz.co.solrovik.vod.download2go

import android.app.Activity
import android.util.Log
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentManager
import nz.co.solrovik.androidutils.ui.SimpleDialogFragment
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.managers.SCAManager
import nz.co.solrovik.skyconrad.views.TintedImageView

private const val TAG = "DownloadErrorHandler"

fun showDownloadStartError(activity: Activity, fragmentManager: FragmentManager, reason: Reason?, errorDialogTag: String) {
    Log.d(TAG, "Show start download error: $reason")
    showErrorDialog(activity, fragmentManager, reason, errorDialogTag, R.string.downloads_error_generic_start, R.string.downloads_error_connection_error)
}

fun showDownloadError(activity: Activity, fragmentManager: FragmentManager, reason: Reason?, errorDialogTag: String) {
    Log.d(TAG, "Show download error: $reason")
    showErrorDialog(activity, fragmentManager, reason, errorDialogTag, R.string.downloads_error_generic, R.string.downloads_error_download_connection_error)
}

private fun showErrorDialog(activity: Activity, fragmentManager: FragmentManager, reason: Reason?, tag: String, @StringRes genericError: Int, @StringRes connectionError: Int) {

    // Reasons with a dedicated message get it from either entry point; reachability and connection
    // errors use the caller's connection string, and null or any other reason falls back to the
    // caller's generic string.
    val message = when (reason) {
        Reason.ACCOUNT_UNAUTHORISED -> R.string.downloads_error_invalid_token
        Reason.ASSET_DOWNLOAD_DENIED -> R.string.downloads_error_access_limit
        Reason.ACCOUNT_ACCESS_DENIED -> R.string.downloads_error_total_limit
        Reason.REACHABILITY_ERROR, Reason.CONNECTION_ERROR -> connectionError
        Reason.DEVICE_RUNNING_OUT_OF_SPACE -> R.string.downloads_error_low_free_space
        Reason.MAX_DEVICES_REACHED -> R.string.downloads_error_device_limit
        Reason.ENTITLEMENT_ERROR -> {
            // An entitlement error shows a separate cannot-play dialog instead and returns before
            // the simple dialog opens.
            SCAManager.showCannotPlayEventDialog(activity)
            return
        }
        else -> genericError
    }

    // Opens a message-only dialog with an OK button, tinted with the current tint colour.
    SimpleDialogFragment.open(fragmentManager, tag, null, null, message, R.string.ok, null, TintedImageView.getCurrentTintColor(), false, null)
}
