/*
 * Shows a title line and a subtitle line that ends in a rating in brackets. Construction inflates
 * the layout, gives both lines the bold font from assets and colors the title with the current
 * tint. setVodInfoBoardModel then fills in the text and colors only the rating part of the
 * subtitle.
 */
package nz.co.solrovik.vod.ui.player

import android.content.Context
import android.graphics.Typeface
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import nz.co.solrovik.androidutils.utils.inflateChild
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.views.TintedImageView

class VodInfoBoardView: FrameLayout {
    private lateinit var titleTv: TextView
    private lateinit var subtitleTv: TextView

    constructor(context: Context): super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?): super(context, attrs) {
        init()

    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int): super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        initViews()
    }

    private fun initViews() {
        addView(inflateChild<View>(R.layout.vod_info_board))
        titleTv = findViewById(R.id.title_tv)
        subtitleTv = findViewById(R.id.subTitle_tv)

        // Set typeface
        val typeface = Typeface.createFromAsset(context.assets, "fonts/EuclidSKY-Bold.ttf")
        titleTv.typeface = typeface
        subtitleTv.typeface = typeface

        // Set color
        titleTv.setTextColor(TintedImageView.getCurrentTintColor())
    }

    fun setVodInfoBoardModel(vodInfoBoardModel: VodInfoBoardModel) {
        titleTv.text = vodInfoBoardModel.title
        val string = SpannableString(vodInfoBoardModel.subtitle + " (" + vodInfoBoardModel.rating + ")")
        // The span starts at the subtitle's length, so it covers the space, brackets and rating.
        // For example, subtitle Drama with rating M gives Drama (M), and the span runs from index
        // 5 to 9.
        string.setSpan(ForegroundColorSpan(ContextCompat.getColor(context, R.color.end_slate_rating_text)), vodInfoBoardModel.subtitle.length, string.length, 0)
        subtitleTv.text = string
    }
}
