/*
 * Lists the objects a Dagger component extending this interface must expose, so components that
 * depend on it, such as ActivityComponent through ApplicationComponent, can inject them; a binding
 * not listed here is not visible to those dependents.
 */
package nz.co.solrovik.common.injection.component

import android.content.SharedPreferences
import com.google.android.gms.tagmanager.TagManager
import javax.inject.Named
import nz.co.solrovik.common.config.ConfigurationRepository
import nz.co.solrovik.common.domain.usecase.IsNetworkAvailableUseCase
import nz.co.solrovik.common.domain.usecase.IsUserLoggedInUseCase
import nz.co.solrovik.common.domain.usecase.TermsAndConditionsUseCase
import nz.co.solrovik.common.download2go.DownloadSettingsRepository
import nz.co.solrovik.common.epgsettings.EpgSettingsRepository
import nz.co.solrovik.common.resource.ResourceProvider
import nz.co.solrovik.common.setting.SettingsRepository
import nz.co.solrovik.skyconrad.features.start.domain.usecase.GetTintColorUseCase
import nz.co.solrovik.skyconrad.managers.SkyConfigManager
import nz.co.solrovik.vod.auth.UserManager

interface CommonComponent {
    fun tagManager(): TagManager
    fun IsUserLoggedInUseCase(): IsUserLoggedInUseCase
    fun TermsAndConditionsUseCase(): TermsAndConditionsUseCase
    fun getTintColorUseCase(): GetTintColorUseCase
    fun skyConfigManager(): SkyConfigManager
    fun isNetworkAvailableUseCase():IsNetworkAvailableUseCase
    fun configurationRepositroy(): ConfigurationRepository
    fun userManager(): UserManager
    fun resourceProvider(): ResourceProvider
    fun downloadSettingsRepository():DownloadSettingsRepository
    fun epgSettingsRepository(): EpgSettingsRepository
    fun settingsRepository(): SettingsRepository

    /**
     * The name selects this store among the SharedPreferences bindings and must match the
     * qualifier where it is provided.
     */
    @Named(SETTINGS_SHARED_PREFERENCE)
    fun settingSharedPreference(): SharedPreferences

    companion object {
        const val EPG_SETTINGS_SHARED_PREFERENCE = "epg_settings_shared_pref"
        const val SETTINGS_SHARED_PREFERENCE = "settings_shared_pref"

    }
}
