/*
 * Supplies the device and profile identifiers and the current epoch time in whole seconds.
 */
package nz.co.solrovik.vod.download2go

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SkySharedPrefData

@SuppressLint("HardwareIds")
fun getDeviceId(context: Context): String {
    // The non-null assertion throws if the setting returns null.
    return Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)!!
}

fun getProfileId(context: Context): String {
    // Yields an empty string when no auth profile id is stored.
    return SkySharedPrefData.getAuthProfileID(context) ?: ""
}

fun getCurrentTimeInSeconds(): Long {
    // Integer division truncates, so 1999 ms gives 1.
    return System.currentTimeMillis() / 1000
}
