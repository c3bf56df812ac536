/*
 * Recolors the text of an AlertDialog's positive, negative and neutral buttons once it is shown,
 * since its buttons exist only then; any absent button is skipped.
 */
package nz.co.solrovik.androidutils.ui

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

internal class ButtonColorizer(private val color : Int, private val dialog : AlertDialog) : DialogInterface.OnShowListener {

    override fun onShow(di: DialogInterface?) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)?.setTextColor(color)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE)?.setTextColor(color)
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL)?.setTextColor(color)
    }
}
