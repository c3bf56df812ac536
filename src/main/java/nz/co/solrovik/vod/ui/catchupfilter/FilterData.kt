/*
 * Serializable record of one filter choice: two step indexes, a title and any payload; serialising
 * fails unless filterData is serializable too.
 */
package nz.co.solrovik.vod.ui.catchupfilter

import java.io.Serializable

data class FilterData(
    var step1Index: Int = -1,
    var step2Index: Int = 0,
    var filterTitle: String = "",
    var filterData: Any? = null
) : Serializable {
    override fun toString(): String {
        return "FilterData(step1Index=$step1Index, step2Index=$step2Index, filterTitle=$filterTitle, filterData=$filterData)"
    }
}
