/*
 * Settings screen for offline downloads: it lets the user limit downloads to Wi-Fi, delete
 * finished downloads, and see device storage split into other use, downloads and free space.
 * onCreate builds a DownloadSettingsManager, styles the text, wires the switch and delete button,
 * and subscribes to a downloads-info stream. Each emission is handled on the main thread and
 * refreshes both the switch and the storage bar. Deleting goes through a dialog tagged
 * "deleteallconfirm"; its close listener is registered under that tag in onCreate and calls
 * deleteAllCompleted only on a positive result.
 */
package nz.co.solrovik.skyconrad.activities.settings

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.widget.Toolbar
import com.appdynamics.eumagent.runtime.InstrumentationCallbacks
import io.reactivex.android.schedulers.AndroidSchedulers
import nz.co.solrovik.androidutils.ui.SimpleDialogFragment
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.activities.SkyConradActivity
import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication
import nz.co.solrovik.skyconrad.utils.SkyHelper
import nz.co.solrovik.skyconrad.utils.sharedPrefs.SettingSharedPrefData
import nz.co.solrovik.skyconrad.views.TintedImageView
import nz.co.solrovik.skyconrad.views.TintedSwitch
import nz.co.solrovik.vod.download2go.DownloadDTO
import nz.co.solrovik.vod.download2go.DownloadSettingsManager
import nz.co.solrovik.vod.download2go.DownloadsInfoDTO
import nz.co.solrovik.vod.download2go.calculateDataUnits

class DownloadSettingsActivity : SkyConradActivity() {
    companion object {
        /**
         * Starts this screen from the given context with a plain explicit intent and no extras.
         */
        fun push(context: Context) {
            context.startActivity(Intent(context, DownloadSettingsActivity::class.java))
        }
    }

    /**
     * Assigned first in onCreate, before the click handlers, the stream and deleteConfirmListener
     * can use it.
     */
    private lateinit var downloadSettingsManager: DownloadSettingsManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The manager gets the application context rather than the activity, plus this activity's
        // lifecycle.
        downloadSettingsManager = DownloadSettingsManager(applicationContext, lifecycle)

        setContentView(R.layout.activity_settings_download_settings)
        SkyEPGApplication.getApplication().trackScreenView("DownloadSettings Screen")
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        val graphikFont = SkyHelper.getGraphikFont(applicationContext)
        val graphikBoldFont = SkyHelper.getGraphikBoldFont(applicationContext)

        listOf(
                findViewById<TextView>(R.id.wifi_only_switch_title),
                findViewById<TextView>(R.id.delete_all_downloads_button_title),
                findViewById<TextView>(R.id.download_used_space_title)
        ).forEach { it.typeface = graphikBoldFont }

        listOf(
                findViewById<TextView>(R.id.delete_all_downloads_button_description),
                findViewById<TextView>(R.id.download_used_space_label),
                findViewById<TextView>(R.id.download_skygo_space_label),
                findViewById<TextView>(R.id.download_free_space_label)
        ).forEach { it.typeface = graphikFont }

        // deleteConfirmListener is a property initialised at construction, so it is already
        // non-null here even though it is declared below onCreate.
        SimpleDialogFragment.setOnDialogCloseListener(supportFragmentManager, "deleteallconfirm", deleteConfirmListener)
        InstrumentationCallbacks.setOnClickListenerCalled(findViewById<ImageView>(R.id.delete_all_downloads_button), View.OnClickListener { confirmDeleteAll() })
        findViewById<TintedSwitch>(R.id.wifi_only_switch).setOnCheckedChangeListener { _, checked ->
            updateMobileDataSetting(checked)
        }

        // The subscription is handed to addUntilDestroy. observeOn moves each DownloadsInfoDTO to
        // the main thread before updateStorageInfo touches views.
        addUntilDestroy(downloadSettingsManager.getDownloadsInfo()
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext { downloadsInfo ->
                    updateStorageInfo(downloadsInfo)
                }
                .subscribe())

    }

    /**
     * A checked switch means Wi-Fi only, so mobile data is allowed exactly when the switch is off.
     */
    private fun updateMobileDataSetting(checked: Boolean) {
        // User has toggled Wi-Fi only
        downloadSettingsManager.allowDownloadsOverData(!checked)

        // The shared-preference flag is set before the dialog opens, so the mobile-data notice
        // appears once at most; later switch-offs skip it.
        if (!checked && !SettingSharedPrefData.getDownloadOnMobileDataConfirm(this)) {
            SettingSharedPrefData.setDownloadOnMobileDataConfirm(this, true)
            SimpleDialogFragment.open(
                    supportFragmentManager,
                    "mobiledataconfirm", null, null,
                    R.string.download_settings_download_over_mobile_data_message, R.string.ok, null,
                    TintedImageView.getCurrentTintColor(),
                    true
            )
        }
    }

    /**
     * The trailing Unit gives the lambda the type (Boolean) -> Unit. A false result, meaning the
     * dialog was cancelled, deletes nothing.
     */
    private val deleteConfirmListener = { dialogResult: Boolean ->
        if (dialogResult) downloadSettingsManager.deleteAllCompleted()
        Unit
    }

    override fun onStart() {
        super.onStart()
        setActionBarCustomView()
    }

    /**
     * The action bar is refreshed on every focus change, whether focus is gained or lost.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        updateActionBar()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun updateStorageInfo(downloadsInfo: DownloadsInfoDTO) {
        // The switch shows Wi-Fi only, which is the inverse of dataEnabled.
        findViewById<TintedSwitch>(R.id.wifi_only_switch).isChecked = !downloadsInfo.dataEnabled

        val total = downloadsInfo.totalSpace
        val free = downloadsInfo.freeSpace
        val current = downloadsInfo.downloadsSize.toLong()

        // Space used by everything except downloads. For example, with 64 GiB total, 20 GiB free
        // and 4 GiB of downloads, 40 GiB is used.
        val used = total - free - current
        setStorageRow(findViewById(R.id.download_used_space), findViewById(R.id.download_used_space_label), R.string.download_settings_storage_used_label, used)
        setStorageRow(findViewById(R.id.download_skygo_space), findViewById(R.id.download_skygo_space_label), R.string.download_settings_storage_skygo_label, current)
        setStorageRow(findViewById(R.id.download_free_space), findViewById(R.id.download_free_space_label), R.string.download_settings_storage_free_label, free)
    }

    private fun setStorageRow(view: View, label: TextView, @StringRes stringResId: Int, value: Long) {
        // Weight of the bar is the size in whole MiB
        view.layoutParams = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (value / 1048576f).toInt().toFloat())
        // The returned pair fills the label string's two format arguments, in order.
        val dataUnits = calculateDataUnits(resources, value)
        label.text = getString(stringResId, dataUnits.first, dataUnits.second)
    }

    private fun confirmDeleteAll() {

        // Only DOWNLOADED or EXPIRED items count. If the only entries are in other states, the
        // user gets the no-downloads message instead of the confirm dialog.
        val hasDownloads = downloadSettingsManager.getDownloads()
                .any { download -> download.state in setOf(DownloadDTO.DownloadState.DOWNLOADED, DownloadDTO.DownloadState.EXPIRED) }

        if (hasDownloads) {
            SimpleDialogFragment.open(
                    supportFragmentManager,
                    "deleteallconfirm", deleteConfirmListener, null,
                    R.string.download_settings_delete_all_confirm_message, R.string.confirm, R.string.cancel,
                    TintedImageView.getCurrentTintColor(),
                    true
            )
        } else {
            // Reuses the confirm tag but passes no listener, and offers only an OK button.
            SimpleDialogFragment.open(
                    supportFragmentManager,
                    "deleteallconfirm", null, null,
                    R.string.download_settings_delete_all_no_downloads, R.string.ok, null,
                    TintedImageView.getCurrentTintColor(),
                    true
            )
        }
    }
}
