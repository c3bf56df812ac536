/*
 * Plain values shown by VodInfoBoardView: a title, and a subtitle with the rating appended.
 */
package nz.co.solrovik.vod.ui.player

data class VodInfoBoardModel(
        val title: String,
        val subtitle: String,
        val rating: String
)
