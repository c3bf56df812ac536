/*
 * Forwards clicks on whatever view it is set on to the given DownloadsFragment's delete-state
 * handler.
 */
package nz.co.solrovik.skyconrad.activities.download2go

import android.view.View
import nz.co.solrovik.vod.ui.downloads.DownloadsFragment

internal class DeleteStateClickListener(private val fragment: DownloadsFragment) : View.OnClickListener {

    override fun onClick(view: View) {
        fragment.onDeleteStateButtonClicked()
    }
}
