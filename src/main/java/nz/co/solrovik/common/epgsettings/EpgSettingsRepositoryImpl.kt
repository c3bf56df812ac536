/*
 * Keeps EPG settings in an injected SharedPreferences, with every key except the download settings
 * version looked up from string resources through ResourceProvider. Email and password pass
 * through putEncryptedString and getDecryptedString, which encrypt with EncodeDecodeAES on write
 * and decrypt on read; the other values are stored as plain strings or an int. Each write opens an
 * editor and ends with commit(), so the change is written synchronously before the method returns.
 * Getters fall back to an empty string or 0 when a key is absent.
 */
package nz.co.solrovik.common.epgsettings

import android.content.SharedPreferences
import javax.inject.Named
import nz.co.solrovik.common.injection.component.CommonComponent
import nz.co.solrovik.common.resource.ResourceProvider
import nz.co.solrovik.skyconrad.R
import nz.co.solrovik.skyconrad.utils.EncodeDecodeAES
import timber.log.Timber

class EpgSettingsRepositoryImpl (@Named(CommonComponent.EPG_SETTINGS_SHARED_PREFERENCE) private val sharedPreferences: SharedPreferences,
                                 private val resourceProvider: ResourceProvider) : EpgSettingsRepository {

    private fun getStringResource(resourceId: Int): String {
        return resourceProvider.getString(resourceId)
    }

    override fun setAuthSessionToken(token: String) {
        // An empty token is skipped rather than stored, so it never clears a saved token;
        // removeAuthSessionToken does that.
        if (!token.isEmpty()) {
            val editor = sharedPreferences.edit()
            editor.putString(getStringResource(R.string.auth_session_token), token)
            editor.commit()
        }
    }

    override fun getAuthSessionToken(): String? {
        // Returns an empty string, not null, when no token has been saved.
        return sharedPreferences.getString(getStringResource(R.string.auth_session_token), "")
    }

    override fun removeAuthSessionToken() {
        val editor = sharedPreferences.edit()
        editor.remove(getStringResource(R.string.auth_session_token))
        editor.commit()
    }

    override fun setAuthProfileId(profileId: String) {
        // As with the token, an empty id is skipped and any saved id stays in place.
        if (!profileId.isEmpty()) {
            val editor = sharedPreferences.edit()
            editor.putString(getStringResource(R.string.auth_profile_id), profileId)
            editor.commit()
        }
    }

    override fun getAuthProfileId(): String? {
        return sharedPreferences.getString(getStringResource(R.string.auth_profile_id), "")
    }

    override fun setEmail(emailAddress: String) {
        putEncryptedString(emailAddress, R.string.email_address)
    }

    /**
     * Writes nothing for empty input. If encryption throws, the error is logged and commit still
     * runs with no pending change, so any earlier value under that key is kept.
     */
    private fun putEncryptedString(plainString: String, resourceId: Int) {
        if (!plainString.isEmpty()) {
            val editor = sharedPreferences.edit()
            val aes = EncodeDecodeAES()
            try {
                val encrypt = aes.encrypt(plainString)
                val string = String(encrypt)
                editor.putString(getStringResource(resourceId), string)
            } catch (e: Exception) {
                Timber.e(e, "Exception happened when set String")
            }

            editor.commit()
        }
    }

    override fun getEmail(): String {
        return getDecryptedString(R.string.email_address)
    }

    private fun getDecryptedString(resourceId: Int): String {
        // A missing key yields an empty string, which is passed to decrypt like any stored value;
        // any exception there makes the method return an empty string.
        val encodedString = sharedPreferences.getString(getStringResource(resourceId), "")
        val aes = EncodeDecodeAES()
        try {
            val decrypt = aes.decrypt(encodedString)
            // The spaces that pad the text to the cipher's block size are removed before it is returned.
            return String(decrypt).replace(" +$".toRegex(), "")
        } catch (e: Exception) {
            Timber.e(e, "Exception happened when get " + encodedString)
            return ""
        }

    }

    override fun removeEmail() {
        val editor = sharedPreferences.edit()
        editor.remove(getStringResource(R.string.email_address))
        editor.commit()
    }

    override fun setPassword(password: String) {
        putEncryptedString(password, R.string.user_password)
    }

    override fun getPassword(): String {
        return getDecryptedString(R.string.user_password)
    }

    override fun removePassword() {
        val editor = sharedPreferences.edit()
        editor.remove(getStringResource(R.string.user_password))
        editor.commit()
    }

    override fun setTermsAndConditionsVersion(version: String) {
        // Unlike the token and profile id setters there is no empty check, so an empty version is
        // stored as given.
        val editor = sharedPreferences.edit()
        editor.putString(getStringResource(R.string.terms_and_conditions_ver), version)
        editor.commit()
    }

    override fun getTermsAndConditionsVersion(): String? {
        return sharedPreferences.getString(getStringResource(R.string.terms_and_conditions_ver), "")
    }

    override fun getDownloadSettingsVersion(): Int {
        // Keyed by a fixed constant instead of a string resource; returns 0 until a version has
        // been set.
        return sharedPreferences.getInt(KEY_SETTINGS_VER, 0)
    }

    override fun setDownloadSettingsVersion(version: Int) {
        val editor = sharedPreferences.edit()
        editor.putInt(KEY_SETTINGS_VER, version)
        editor.commit()
    }

    companion object {
        private const val KEY_SETTINGS_VER = "download_settings_version"
    }
}
