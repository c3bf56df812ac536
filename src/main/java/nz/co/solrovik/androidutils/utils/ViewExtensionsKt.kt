/*
 * Inflates a layout as a child of this ViewGroup without attaching it, and shows a TextView only
 * when its new text is non-empty (null or "" gives GONE).
 */
package nz.co.solrovik.androidutils.utils

import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.LayoutRes

fun <T> ViewGroup.inflateChild(@LayoutRes layout: Int): T {
    // T is not checked, so a wrong type only fails where the result is first used as T.
    @Suppress("UNCHECKED_CAST")
    return LayoutInflater.from(context).inflate(layout, this, false) as T
}

fun TextView.visibleWithText(text: CharSequence?) {
    this.text = text
    visibility = if (!TextUtils.isEmpty(text)) View.VISIBLE else View.GONE
}
