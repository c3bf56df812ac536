/*
 * Turns download broadcasts from the Virtuoso SDK into system notifications, and removes them when
 * an asset is deleted. onReceive routes each action to a handler. Each handler finds the asset,
 * builds text from getDownload's result, and shows the notification keyed by the asset id, so a
 * later broadcast for the same asset replaces its earlier notification. The update, stop and
 * complete handlers read the asset object carried in the intent, while the error and expiry
 * handlers look it up by id through the SDK's asset manager. Every notification opens the home
 * screen on its downloads section.
 */
package nz.co.solrovik.vod.download2go

import android.app.Notification
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import android.util.Log
import com.briridor.virtuososdk.client.ISegmentedAsset
import com.briridor.virtuososdk.client.Virtuoso
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.utils.NotificationUtils
import nz.co.solrovik.skyconrad.utils.NotificationUtils.ChannelImportance
import nz.co.solrovik.vod.ui.home.NavigationTarget
import nz.co.solrovik.vod.ui.home.VODHomeActivity

/**
 * Implementation of a Broadcast Receiver to receive notifications from the SDK. You must register
 * this receiver in your app's manifest by using an intent filter with the actions defined in this
 * class.
 */
class NotificationReceiver : BroadcastReceiver() {
    /**
     * A null intent or null action is ignored without logging. The actions it matches are the
     * companion constants, which carry the provider authority as a prefix.
     */
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent != null) {
            if (intent.action != null) {
                // Any Throwable from a handler is caught and logged here, so it does not propagate
                // out of onReceive. This includes a missing extras bundle and a failed cast.
                try {
                    Log.v(TAG, "I have received a notification about content. Action: " + intent.action)
                    when (intent.action) {
                        // Deletion needs no asset lookup: it cancels the notification using the id
                        // extra alone.
                        DOWNLOAD_DELETE -> removeNotification(context, intent)
                        DOWNLOAD_UPDATE -> showUpdateNotification(context, intent)
                        DOWNLOAD_STOPPED -> showStoppedNotification(context, intent)
                        DOWNLOAD_COMPLETED -> showCompleteNotification(context, intent)
                        DOWNLOAD_ERROR -> showErrorNotification(context, intent)
                        DOWNLOAD_EXPIRED -> showExpiredNotification(context, intent)
                        else -> Log.w(TAG, "This should never happen as there are no other actions defined in the manifest.")
                    }
                } catch (t: Throwable) {
                    Log.e(TAG, "The receiver encountered an error processing the notification: " + t.message)
                }

            }
        }
    }

    /**
     * Shows a download progress update notification.
     *
     * @param context The context from the `onReceive` event.
     * @param intent   The intent from the `onReceive` event.
     */
    private fun showUpdateNotification(context: Context, intent: Intent) {
        // The result is null when the extra is absent, and then nothing is shown.
        val asset = getAssetFromExtras(intent)
        if (asset != null) {
            val dto = getDownload(asset)

            // Only the progress notification passes NOTIFICATION_TIMEOUT to the builder.
            // downloadProgress is drawn against a maximum of 100, and false keeps the bar
            // determinate.
            val notification = NotificationUtils.getDefaultBuilder(context, DOWNLOADS_CHANNEL_ID,
                    NOTIFICATION_TIMEOUT)
                    .setContentTitle(context.resources.getString(R.string.download_update_notification_title))
                    .setContentText(buildContentText(dto))
                    .setProgress(100, dto.downloadProgress, false)
                    .setContentIntent(createContentIntent(context))
                    .build()

            // Using the asset id as the notification id replaces this asset's previous progress
            // notification instead of adding another one.
            NotificationUtils.display(context, notification, asset.id)
        }
    }

    /**
     * Shows a notification when a download stops.
     *
     * @param context The context from the `onReceive` event.
     * @param intent The intent from the `onReceive` event.
     */
    private fun showStoppedNotification(context: Context, intent: Intent) {
        val asset = getAssetFromExtras(intent)
        if (asset != null) {
            val dto = getDownload(asset)

            val notification = NotificationUtils.getDefaultBuilder(context, DOWNLOADS_CHANNEL_ID)
                    .setContentTitle(context.resources.getString(R.string.download_stopped_notification_title))
                    .setContentText(buildContentText(dto))
                    .setSubText(context.resources.getString(getStopReasonTextRes(intent)))
                    .setContentIntent(createContentIntent(context))
                    .build()

            NotificationUtils.display(context, notification, asset.id)
        }
    }

    /**
     * Shows a notification when a download completes.
     *
     * @param context The context from the `onReceive` event.
     * @param intent The intent from the `onReceive` event.
     */
    private fun showCompleteNotification(context: Context, intent: Intent) {
        val asset = getAssetFromExtras(intent)
        if (asset != null) {
            val dto = getDownload(asset)

            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val name = context.getString(R.string.download_notifications_channel_name)
            val description = context.getString(R.string.download_notifications_channel_description)
            // Completion goes to the progress channel at high importance, built with the channel
            // name and description. The other handlers use the default builder on the downloads
            // channel.
            val builder = NotificationUtils.getNotificationBuilder(context, DOWNLOADS_PROGRESS_CHANNEL_ID,
                    name, description, ChannelImportance.HIGH)
                    .setSmallIcon(R.drawable.skynotification)
                    .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.drawable.icon))

            // Auto cancel dismisses the notification once the user taps it.
            val notification = builder.setContentTitle(context.resources.getString(R.string.download_complete_notification_title))
                    .setContentText(buildContentText(dto))
                    .setContentIntent(createContentIntent(context))
                    .setAutoCancel(true)
                    .build()

            NotificationUtils.display(context, notification, asset.id)
        }
    }

    /**
     * Shows a notification when an error occurs during a download.
     *
     * @param context The context from the `onReceive` event.
     * @param intent The intent from the `onReceive` event.
     */
    private fun showErrorNotification(context: Context, intent: Intent) {
        // Looks the asset up by the id extra rather than reading it from the intent; a null result
        // shows nothing.
        val asset = getAsset(context, intent)
        if (asset != null) {
            val dto = getDownload(asset)

            Log.w(TAG, "Content with id " + dto.contentId + " stopped downloading due to errors.")

            val notification = NotificationUtils.getDefaultBuilder(context, DOWNLOADS_CHANNEL_ID)
                    .setContentTitle(context.resources.getString(R.string.download_error_notification_title))
                    .setContentText(buildContentText(dto))
                    .setContentIntent(createContentIntent(context))
                    .setAutoCancel(true)
                    .build()

            NotificationUtils.display(context, notification, asset.id)
        }
    }

    /**
     * Shows a notification when a download has expired.
     *
     * @param context The context from the `onReceive` event.
     * @param intent The intent from the `onReceive` event.
     */
    private fun showExpiredNotification(context: Context, intent: Intent) {
        // Uses the same lookup by id as the error handler, so an unknown id shows nothing.
        val asset = getAsset(context, intent)
        if (asset != null) {
            val dto = getDownload(asset)

            val notification = NotificationUtils.getDefaultBuilder(context, DOWNLOADS_CHANNEL_ID)
                    .setContentTitle(context.resources.getString(R.string.download_expired_notification_title))
                    .setContentText(buildContentText(dto))
                    .setSubText(context.resources.getString(R.string.download_expired_notification_subtext))
                    .setContentIntent(createContentIntent(context))
                    .setAutoCancel(true)
                    .build()

            NotificationUtils.display(context, notification, asset.id)
        }
    }

    /**
     * Removes a notification that has previously been triggered.
     *
     * @param context The context from the `onReceive` event.
     * @param intent The intent from the `onReceive` event.
     */
    private fun removeNotification(context: Context, intent: Intent) {
        // Cancels by the same asset id the show methods display with.
        NotificationUtils.remove(context, getAssetId(intent))
    }

    private fun getAsset(context: Context, intent: Intent): ISegmentedAsset? {
        // A fresh Virtuoso instance's asset manager is asked for this id. A null result stays
        // null, while an item of another type throws ClassCastException, which onReceive catches.
        return Virtuoso(context).assetManager.get(getAssetId(intent)) as ISegmentedAsset?
    }

    private fun getAssetId(intent: Intent): Int {
        // Defaults to 0 when the extra is missing.
        return intent.getIntExtra(EXTRA_ID, 0)
    }

    private fun buildContentText(dto: DownloadDTO): String {
        // With title "Show", parentSubtitle "Season 1" and subtitle "Episode 2", the text is
        // "Show,  Season 1 - Episode 2", with two spaces after the comma. If either subtitle is
        // null, only the title is used.
        val parentSubtitle = dto.metaData.parentSubtitle
        val subtitle = dto.metaData.subtitle
        return if (parentSubtitle != null && subtitle != null) {
            dto.metaData.title + ",  " + parentSubtitle + " - " + subtitle
        } else {
            dto.metaData.title
        }
    }

    private fun getAssetFromExtras(intent: Intent): ISegmentedAsset? {
        // The !! throws if the intent has no extras bundle. The asset object itself travels in the
        // "notification_file" extra.
        return intent.extras!!.get("notification_file") as ISegmentedAsset?
    }

    private fun createContentIntent(context: Context): PendingIntent {
        val intent = VODHomeActivity.getNavigationIntent(context, NavigationTarget.DOWNLOADS, false)

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, whose extras are refreshed by each call.
        return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    // Maps the SDK's download stop reason code to the message shown as sub text.
    private fun getStopReasonTextRes(intent: Intent): Int {
        // Both extras default to -1 when absent. The status is only logged, and -1 or any unlisted
        // reason falls through to the generic error text.
        val reason = intent.getIntExtra("notification_download_stop_reason", -1)
        val status = intent.getIntExtra("notification_engine_status", -1)

        Log.v(TAG, "Download stop reason: $reason")
        Log.v(TAG, "Engine status: $status")

        // Codes 4 and 5 share one message, as do 19 and 20.
        return when (reason) {
            1 -> R.string.downloads_stopped_data_disabled
            2 -> R.string.downloads_paused
            3 -> R.string.downloads_stopped_battery_low
            4,
            5 -> R.string.downloads_error_low_free_space
            6 -> R.string.downloads_error_too_many
            7 -> R.string.internet_connection_unavailable
            13 -> R.string.download_expired_notification_subtext
            19,
            20 -> R.string.downloads_error_total_limit
            21 -> R.string.downloads_error_access_limit
            else -> R.string.downloads_error_generic
        }
    }

    companion object {
        internal val TAG = NotificationReceiver::class.java.simpleName

        /**
         * Each action is prefixed with AUTHORITY, so the manifest intent filter must use these
         * same full strings for onReceive to match them.
         */
        const val DOWNLOAD_UPDATE = "$AUTHORITY.NOTIFICATION_DOWNLOAD_UPDATE"
        const val DOWNLOAD_STOPPED = "$AUTHORITY.NOTIFICATION_DOWNLOAD_STOPPED"
        const val DOWNLOAD_COMPLETED = "$AUTHORITY.NOTIFICATION_DOWNLOAD_COMPLETE"
        const val DOWNLOAD_ERROR = "$AUTHORITY.EVENT_DOWNLOAD_ERROR"
        const val DOWNLOAD_DELETE = "$AUTHORITY.virtuoso.intent.action.ASSET_DELETED"
        const val DOWNLOAD_EXPIRED = "$AUTHORITY.virtuoso.intent.action.ASSET_EXPIRED"

        /**
         * Key of the integer asset id read by getAssetId.
         */
        const val EXTRA_ID = "_id"

        const val NOTIFICATION_TIMEOUT: Long = 10000
    }
}
