/*
 * Builds and posts notifications that carry the app's small and large icons.
 * getNotificationBuilder first registers a channel with the chosen importance on Android O and
 * later, then returns a builder bound to that channel id. Older versions get the default builder
 * directly. display and cancel work by notification id through NotificationManagerCompat, so
 * reusing an id updates or clears that notification.
 */
package nz.co.solrovik.skyconrad.utils

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.graphics.BitmapFactory
import android.os.Build
import android.util.Log
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationManagerCompat
import nz.co.solrovik.skyconrad.R

/**
 * Helper to provide notifications.
 */
object NotificationUtils {

    /**
     * context.run gives access to resources for the large icon, which is decoded again on every
     * call.
     */
    fun getDefaultBuilder(context: Context, channelId: String): Notification.Builder = context.run {
        createBuilder(context, channelId)
                .setSmallIcon(R.drawable.skynotification)
                .setLargeIcon(BitmapFactory.decodeResource(resources, R.drawable.icon))
    }

    /**
     * setTimeoutAfter, which takes milliseconds, exists only from O onward. On older versions the
     * timeout is ignored and the notification stays until removed.
     */
    fun getDefaultBuilder(context: Context, channelId: String, timeout: Long): Notification.Builder = context.run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getDefaultBuilder(context, channelId).setTimeoutAfter(timeout)
        } else getDefaultBuilder(context, channelId)
    }

    /**
     * Create a notification builder for a notification "channel"
     */
    fun getNotificationBuilder(context: Context, channelId: String, channelName: String, channelDescription: String, channelImportance: ChannelImportance): Notification.Builder = context.run {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Create a notification channel with an ID, name and description but importance as set.
            val channel = NotificationChannel(channelId, channelName, getNotificationImportance(channelImportance))
            channel.description = channelDescription

            // Register the notification channel with the system. Notifications cannot appear until there is a notification channel.
            val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            Log.v(TAG, "Creating notification channel")
            // Calling this again with an existing channel id does not create a second channel.
            notificationManager.createNotificationChannel(channel)
            Log.v(TAG, "Creating notification for channel " + channelId)
            getDefaultBuilder(context, channelId)
        } else {
            Log.v(TAG, "Creating notification")
            getDefaultBuilder(context, channelId)
        }
    }

    /**
     * Display the given notification
     */
    fun display(context: Context, notification: Notification, notificationId: Int) {
        NotificationManagerCompat.from(context).notify(notificationId, notification)
    }

    /**
     * Remove a notification for the given notification ID
     */
    fun remove(context: Context, notificationId: Int) {
        NotificationManagerCompat.from(context).cancel(notificationId)
    }

    /**
     * Create a builder, bound to the channel on Android O and later
     */
    private fun createBuilder(context: Context, channelId: String): Notification.Builder {
        // Before O the builder has no channel, so channelId has no effect there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Notification.Builder(context, channelId).setChannelId(channelId)
        } else return Notification.Builder(context)
    }

    /**
     * It is called only inside the O branch, which also meets the N requirement of the importance
     * constants.
     */
    @RequiresApi(Build.VERSION_CODES.N)
    private fun getNotificationImportance(importance: ChannelImportance): Int {
        // The when is exhaustive over the enum, so each new ChannelImportance value needs its own
        // branch here.
        return when (importance) {
            ChannelImportance.LOW -> NotificationManager.IMPORTANCE_LOW
            ChannelImportance.HIGH -> NotificationManager.IMPORTANCE_HIGH
            ChannelImportance.DEFAULT -> NotificationManager.IMPORTANCE_DEFAULT
        }
    }

    internal val TAG: String = NotificationUtils::class.java.simpleName

    /**
     * Keeps the platform importance constants out of callers, and getNotificationImportance maps
     * each value to one.
     */
    enum class ChannelImportance {
        LOW,
        HIGH,
        DEFAULT
    }
}
