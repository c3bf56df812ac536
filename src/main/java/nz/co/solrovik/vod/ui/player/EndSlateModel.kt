/*
 * Holds the title, formatted subtitle, synopsis and image URL for one content item.
 */
package nz.co.solrovik.vod.ui.player

import android.text.SpannableString

data class EndSlateModel(
  val title: String,
  val subTitle: SpannableString,
  val synopsis: String,
  val contentImageUrl: String
)
