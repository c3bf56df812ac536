/*
 * Shows a vertically paged list of the channels in one channel group, with tinted triangle images
 * above and below it. Construction inflates the layout and builds the adapter first, then loads
 * the channels from the local database and scrolls to the channel last watched. A MinuteHandler is
 * created on each attach and stopped on detach; its onMinute callback rebinds the adapter's rows,
 * and refreshUI does the same on demand. A configuration change reloads the channel list and the
 * start position.
 */
package nz.co.solrovik.vod.ui.player

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.recyclerview.widget.LinearLayoutManager
import com.lsjwzh.widget.recyclerviewpager.RecyclerViewPager
import nz.co.solrovik.androidutils.utils.inflateChild
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.managers.MPXFeedManager
import nz.co.solrovik.skyconrad.managers.SkyMasterManager
import nz.co.solrovik.skyconrad.model.PrecalculatedEventData
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData
import nz.co.solrovik.skyconrad.video.MinuteHandler
import nz.co.solrovik.skyconrad.views.TintedImageView
import nz.co.solrovik.skyconrad.views.home.HomeVerticalAdapter

class MiniEventRecyclerView : FrameLayout, MinuteHandler.MinuteCallback {
    /**
     * Called back by the MinuteHandler started in onAttachedToWindow; it rebinds every row without
     * reloading the channel list.
     */
    override fun onMinute() {
        homeVerticalAdapter.notifyDataSetChanged()
    }

    private lateinit var minuteHandler: MinuteHandler

    private lateinit var topTriangle: ImageView
    private lateinit var bottomTriangle: ImageView
    private lateinit var epgViewPager: RecyclerViewPager


    private lateinit var homeVerticalAdapter: HomeVerticalAdapter

    /**
     * Holds the last-watched channel id read from settings; loadChannels overwrites it each time
     * it runs.
     */
    var currentChannelId = ""

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    private fun init() {
        // initViews must run first, because loadChannels uses the adapter and pager that initViews
        // assigns to lateinit fields.
        initViews()
        loadChannels()
    }

    private fun initViews() {
        addView(inflateChild<View>(R.layout.mini_event_recycler_view))

        topTriangle = findViewById(R.id.top_triangle)
        bottomTriangle = findViewById(R.id.bottom_triangle)

        // Both drawables are tinted once, with the tint color current at construction.
        topTriangle.setImageDrawable(
            TintedImageView.tintDrawableWithCurrentTintColor(
                context,
                resources.getDrawable(R.drawable.top_triangle)
            )
        )
        bottomTriangle.setImageDrawable(
            TintedImageView.tintDrawableWithCurrentTintColor(
                context,
                resources.getDrawable(R.drawable.bottom_triangle)
            )
        )


        homeVerticalAdapter = HomeVerticalAdapter(context, 1)

        epgViewPager = findViewById(R.id.epg_view_pager)
        epgViewPager.layoutManager =
            LinearLayoutManager(epgViewPager.context, LinearLayoutManager.VERTICAL, false)
        epgViewPager.adapter = homeVerticalAdapter

    }

    private fun loadChannels() {
        PrecalculatedEventData.clearPrecalculatedData()

        // Load SkyGO channel group
        val solroVikChannelGroupId = MPXFeedManager.getInstance(this.context).skyGOChannelGroup()
        val array = SkyMasterManager.getInstance(this.context)
            .getChannelsInChannelGroupFromDatabase(solroVikChannelGroupId)
        val channelList = ArrayList(array.asList())

        homeVerticalAdapter.setData(channelList)
        homeVerticalAdapter.notifyDataSetChanged()

        currentChannelId = SettingSharedPrefData.loadLastChannelWatchedId(context)
        // indexOfFirst gives -1 when the id is missing or the list is empty. For example, ids [a,
        // b, c] with saved id b give 1, and saved id z gives -1, which is reset to 0 below.
        var startIndex = channelList.indexOfFirst { it.id == currentChannelId }
        if (startIndex < 0) {
            startIndex = 0
        }
        epgViewPager.scrollToPosition(startIndex)
    }

    fun refreshUI() {
        homeVerticalAdapter.notifyDataSetChanged()
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        currentChannelId = SettingSharedPrefData.loadLastChannelWatchedId(context)
        // Rebuilds the adapter data and the scroll position, so after a change such as rotation
        // the pager lands on the last-watched channel again.
        loadChannels()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // A fresh handler is created on every attach, so each start pairs with the stop in
        // onDetachedFromWindow.
        minuteHandler =
            MinuteHandler(this)
        minuteHandler.start()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        minuteHandler.stop()
    }
}
