/*
 * Builds its content from the end_slate_view layout in every constructor, then fills it from an
 * EndSlateModel and a countdown string supplied by the caller. The two buttons report only through
 * the callback properties, and this view keeps no timer or playback state of its own.
 */
package nz.co.solrovik.vod.ui.player

import android.content.Context
import android.text.SpannableString
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import com.squareup.picasso.Picasso

import nz.co.solrovik.androidutils.utils.inflateChild
import nz.co.solrovik.skyconrad.R

/**
 * Shown near the end of an episode: the next episode's image, title, subtitle and synopsis, the
 * countdown (or "still watching") text, and Cancel and Play buttons that report through
 * onCancelClick and onPlayClick.
 */
class EndSlateView : FrameLayout {

    var onCancelClick: (() -> Unit)? = null
    var onPlayClick: (() -> Unit)? = null

    private lateinit var imageView: ImageView
    private lateinit var titleView: TextView
    private lateinit var subTitleView: TextView
    private lateinit var synopsisView: TextView
    private lateinit var countDownView: TextView

    /**
     * All three constructors call init, so the child views exist however the view is created; the
     * lateinit fields are assigned only there.
     */
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }

    private fun init() {
        // The layout must be added as a child before the findViewById lookups below, which search
        // this view's children.
        addView(inflateChild<View>(R.layout.end_slate_view))
        imageView = findViewById(R.id.end_slate_image)
        titleView = findViewById(R.id.end_slate_title)
        subTitleView = findViewById(R.id.end_slate_sub_title)
        synopsisView = findViewById(R.id.end_slate_synopsis)
        countDownView = findViewById(R.id.end_slate_count_down)
        // The lambdas read onCancelClick and onPlayClick when the click happens, so callbacks set
        // after construction are used, and an unset one makes the click do nothing.
        InstrumentationCallbacks.setOnClickListenerCalled(findViewById(R.id.end_slate_cancel), View.OnClickListener {
            onCancelClick?.invoke()
        })
        InstrumentationCallbacks.setOnClickListenerCalled(findViewById(R.id.end_slate_play), View.OnClickListener {
            onPlayClick?.invoke()
        })
    }

    /**
     * A null model (no next episode) leaves the slate as it is.
     */
    fun setEndSlateModel(endSlateModel: EndSlateModel?) {
        val model = endSlateModel ?: return
        titleView.text = model.title
        subTitleView.text = model.subTitle
        synopsisView.text = model.synopsis
        // takeIf turns an empty contentImageUrl into null, so Picasso shows the placeholder
        // instead of attempting an empty path; the same drawable stands in when loading fails.
        Picasso.get()
            .load(model.contentImageUrl.takeIf { it.isNotEmpty() })
            .placeholder(R.drawable.carosal_placeholder)
            .error(R.drawable.carosal_placeholder)
            .into(imageView)
    }

    /**
     * Takes a SpannableString so styled parts of the countdown text are kept; the text is set as
     * given.
     */
    fun setCountDownText(countDownText: SpannableString) {
        countDownView.text = countDownText
    }
}
