/*
 * Abstracts lookup of colours, strings and string arrays, so callers need no Context.
 */
package nz.co.solrovik.common.resource

interface ResourceProvider {
    fun getColor(colorId: Int): Int

    fun getColor(colorString: String): Int

    fun getString(stringId: Int): String

    fun getStringArray(stringArrayId: Int): Array<String>
}
