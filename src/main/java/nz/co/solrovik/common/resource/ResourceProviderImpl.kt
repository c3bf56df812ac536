/*
 * Implements ResourceProvider over one application Context. Resource ids go to ContextCompat or
 * the context's Resources, and colour strings are parsed without touching resources.
 */
package nz.co.solrovik.common.resource

import android.content.Context
import android.graphics.Color
import androidx.annotation.ArrayRes
import androidx.annotation.ColorRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import nz.co.solrovik.common.injection.ApplicationContext

class ResourceProviderImpl(
    @param:ApplicationContext private val context: Context
) : ResourceProvider {

    override fun getColor(@ColorRes colorId: Int): Int {
        return ContextCompat.getColor(context, colorId)
    }

    /**
     * Color.parseColor accepts forms such as "#RRGGBB" or "#AARRGGBB" and throws
     * IllegalArgumentException on unknown input; for example, "#FF0000" gives opaque red.
     */
    override fun getColor(colorString: String): Int {
        return Color.parseColor(colorString)
    }

    override fun getString(@StringRes stringId: Int): String {
        return context.resources.getString(stringId)
    }

    override fun getStringArray(@ArrayRes stringArrayId: Int): Array<String> {
        return context.resources.getStringArray(stringArrayId)
    }
}
