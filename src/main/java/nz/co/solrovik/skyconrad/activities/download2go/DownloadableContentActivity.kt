/*
 * Shows a grid of downloadable content that the user can narrow with a filter bar and a separate
 * filter screen. onCreate builds the custom toolbar, wires the filter view's callbacks and
 * attaches the adapter to the RecyclerView, while the first fill of the list happens when the
 * window is attached. Every later change, whether from the filter bar or from a filter screen
 * result, goes through refreshContent. It reads the current filters back from the filter view,
 * queries a new ContentDao and either fills the adapter or swaps in the empty view.
 */
package nz.co.solrovik.skyconrad.activities.download2go

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.activities.SkyConradActivity
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication
import nz.co.solrovik.skyconrad.utils.UICommons
import nz.co.solrovik.vod.data.dao.ContentDao
import nz.co.solrovik.vod.ui.catchup.CatchUpRecyclerAdapter
import nz.co.solrovik.vod.ui.catchupfilter.ContentFilterView
import nz.co.solrovik.vod.ui.catchupfilter.FilterData
import nz.co.solrovik.vod.ui.catchupfilter.VodFilterActivity

class DownloadableContentActivity : SkyConradActivity() {

    /**
     * Last filter list seen by this screen; refreshContent always overwrites it from the filter
     * view before querying, so the view is the real source of the filters.
     */
    private var selectedFilterData: ArrayList<FilterData>? = null
    /**
     * Assigned in setUpFilterView during onCreate; refreshContent and onActivityResult rely on
     * that having happened, since reading a lateinit before assignment throws.
     */
    private lateinit var contentFilterView: ContentFilterView
    val adapter = CatchUpRecyclerAdapter()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_downloadable_content)

        SkyEPGApplication.getApplication().trackScreenView("DownloadableContent Screen")

        setUpToolbar()

        setUpFilterView()

        val gridColumns = UICommons.getInstance().numberOfCatchUpGridColumns

        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = GridLayoutManager(this, gridColumns)

        list.adapter = adapter
    }

    companion object {

        fun push(context: Context) {
            val intent = Intent(context, DownloadableContentActivity::class.java)
            context.startActivity(intent)
        }
    }

    /**
     * Runs after onCreate has set up the filter view, so refreshContent can read its filters; this
     * call gives the screen its first load.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        refreshContent()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setUpToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // setSupportActionBar has just installed the toolbar, so supportActionBar is expected to
        // be non-null here; the !! throws if it is not.
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)

        customActionBar = View.inflate(this, R.layout.custom_action_bar_downloadable_content, null)
        actionBar.setCustomView(customActionBar)

        val backArrowImage = customActionBar.findViewById<ImageView>(R.id.back_arrow_image)
        // The custom bar draws its own back arrow, which acts like the home item handled in
        // onOptionsItemSelected.
        backArrowImage.setOnClickListener { onBackPressed() }
    }

    private fun setUpFilterView() {
        contentFilterView = findViewById(R.id.contentFilterView)
        // The filter screen is opened with the filters currently selected in the bar, and any
        // change made in the bar itself reloads the list at once.
        contentFilterView.onFilterClick = {
            VodFilterActivity.push(this, contentFilterView.selectedFilterDataList)
        }
        contentFilterView.onFilterChange = {
            refreshContent()
        }
    }

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Only request code 0 with RESULT_OK is handled; cancelled or other results leave the
        // filters as they were.
        if (0 == requestCode && Activity.RESULT_OK == resultCode) {
            selectedFilterData = data?.getSerializableExtra("extra_selected_filter_data") as ArrayList<FilterData>

            // The filter view is updated before refreshContent because refreshContent rereads
            // selectedFilterDataList from the view, not from selectedFilterData.
            selectedFilterData?.let {
                contentFilterView.updateSelectedFilter(it)
                refreshContent()
            }
        }
    }

    private fun refreshContent() {
        selectedFilterData = contentFilterView.selectedFilterDataList
        val dao = ContentDao()
        val downloadableContent = dao.getDownloadableContent(contentFilterView.getSortIndex(), selectedFilterData)

        // be graceful if the content wasn't found
        val list = findViewById<RecyclerView>(R.id.list)
        val empty_view = findViewById<View>(R.id.empty_view)
        // Null and empty results are treated alike: the grid is hidden, the empty view is shown,
        // and the adapter keeps whatever data it already had, which stays hidden until a later
        // non-empty result replaces it.
        if (null == downloadableContent || downloadableContent.isEmpty()) {
            list.visibility = View.GONE
            empty_view.visibility = View.VISIBLE
            return
        }

        list.visibility = View.VISIBLE
        empty_view.visibility = View.GONE
        adapter.setData(downloadableContent)
    }
}
