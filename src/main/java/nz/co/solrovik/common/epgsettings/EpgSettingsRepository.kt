/*
 * Contract for the EPG settings store: session token, profile id, email, password,
 * terms-and-conditions version and download settings version, each with a getter and setter, some
 * with removal.
 */
package nz.co.solrovik.common.epgsettings

interface EpgSettingsRepository {
    fun setAuthSessionToken(token: String)
    fun getAuthSessionToken(): String?
    fun removeAuthSessionToken()

    fun setAuthProfileId(profileId: String)
    fun getAuthProfileId(): String?

    fun setEmail(emailAddress: String)
    fun getEmail(): String
    fun removeEmail()

    fun setPassword(password: String)
    fun getPassword(): String
    fun removePassword()

    fun setTermsAndConditionsVersion(version: String)
    fun getTermsAndConditionsVersion(): String?


    fun getDownloadSettingsVersion(): Int
    fun setDownloadSettingsVersion(version: Int)
}
