/*
 * Hosts a DownloadsFragment under a custom action bar whose delete-state button the fragment
 * controls through callbacks. On each attach to the window it shows a no-connection snackbar.
 * Afterwards, each availability report from ConnectionStateMonitor replaces the current snackbar
 * with one offering to relaunch into PromoActivity. The snackbar field is shared by these two
 * paths so that the newer message can dismiss the older one.
 */
package nz.co.solrovik.skyconrad.activities.download2go

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import com.google.android.material.snackbar.Snackbar
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.activities.SkyConradActivity
import nz.co.solrovik.skyconrad.features.start.ui.view.PromoActivity
import nz.co.solrovik.skyconrad.utils.ConnectionStateMonitor
import nz.co.solrovik.skyconrad.utils.UICommons
import nz.co.solrovik.skyconrad.views.TintedTextView
import nz.co.solrovik.vod.ui.downloads.DownloadsFragment

/**
 * Hosts the downloads list and offers a relaunch once a network connection is detected.
 */
class DownloadsActivity : SkyConradActivity() {

    private var snackbar: Snackbar? = null

    /**
     * Built with this activity's lifecycle when the activity is constructed; its availability
     * stream is only subscribed in onCreate.
     */
    private val connectionStateMonitor = ConnectionStateMonitor(this, lifecycle)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_downloads)

        setUpToolbar()

        // Reuses the fragment the FragmentManager restores by tag after recreation, so a second
        // copy is not added on top of it.
        var fragment: DownloadsFragment? = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG) as DownloadsFragment?
        if (fragment == null) {
            fragment = DownloadsFragment.createInstance(false)
            supportFragmentManager.beginTransaction().add(R.id.content, fragment, FRAGMENT_TAG).commit()
        }

        // assign this fragment delete state button handling
        customActionBar.findViewById<TintedTextView>(R.id.textView_delete_state).setOnClickListener(DeleteStateClickListener(fragment))
        // The fragment drives the delete-state button: these callbacks push its label text and
        // enabled state into the action bar view, looking the view up on every call.
        fragment.setDeleteStateButtonTextCallback { text -> customActionBar.findViewById<TintedTextView>(R.id.textView_delete_state).text = text }
        fragment.setDeleteStateButtonEnableCallback { enabled -> customActionBar.findViewById<TintedTextView>(R.id.textView_delete_state).isEnabled = enabled }

        // The subscription is handed to addUntilDestroy; results are observed on the main thread
        // because the consumer touches views.
        addUntilDestroy( connectionStateMonitor.isNetworkAvailableObservable()
            .observeOn(AndroidSchedulers.mainThread())
            .filter(BooleanPredicate)
            .subscribe( object : Consumer<Boolean> {
                    // Only true values arrive here because of BooleanPredicate; each one dismisses
                    // the current snackbar, such as the no-connection message, before showing the
                    // relaunch prompt.
                    override fun accept(isAvailable: Boolean) {
                        snackbar?.dismiss()
                        snackbar = UICommons.showActionSnackBar(findViewById(R.id.container), R.string.download_network_detected, R.string.download_network_relaunch_button,
                            View.OnClickListener { openPromoActivity() }, SNACKBAR_DURATION)
                    }
            })
        )
    }

    public override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Shown on every attach without checking the network, and kept in snackbar so the first
        // availability event can dismiss it.
        snackbar = UICommons.showErrorSnackBar(findViewById(R.id.container), R.string.no_internet_connection_detected, SNACKBAR_DURATION)
    }

    private fun setUpToolbar() {
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar!!
        actionBar.setDisplayShowCustomEnabled(true)
        actionBar.setDisplayShowTitleEnabled(false)
        customActionBar = View.inflate(this, R.layout.custom_action_bar_downloads, null)
        actionBar.setCustomView(customActionBar)
        // Set after setCustomView, since a view inflated with a null parent has no layout params
        // until it has been added; the custom bar then fills the toolbar in both directions.
        customActionBar.layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        customActionBar.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
    }

    private fun openPromoActivity() {
        val intent = Intent(this, PromoActivity::class.java)
        // CLEAR_TASK together with NEW_TASK removes this task's activities, this one included, and
        // starts PromoActivity as the new root.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK
        startActivity(intent)
    }

    companion object {

        /**
         * Passed as the display duration to both snackbar helpers in UICommons.
         */
        const val SNACKBAR_DURATION = 8000
        val FRAGMENT_TAG = "javaClass"

        fun push(context: Context) {
            val intent = Intent(context, DownloadsActivity::class.java)
            context.startActivity(intent)
        }
    }
}
