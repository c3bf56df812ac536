package nz.co.solrovik.skyconrad.managers

import android.content.Context
import io.reactivex.Completable
import io.reactivex.schedulers.Schedulers
import nz.co.solrovik.vod.auth.UserManager

/**
 * Resets the DRM state after a licence failure (errors 3322 and 3323): the MPX token that
 * licences are requested with is dropped, so the next download or playback authenticates afresh
 * and fetches a new licence.
 */
object DrmResetManager {

    fun start(context: Context): Completable =
        Completable.fromAction { UserManager.getInstance(context).removeMpxToken() }
            .subscribeOn(Schedulers.io())
}
