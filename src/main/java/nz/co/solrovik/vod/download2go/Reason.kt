/*
 * Enumerates reason constants for downloads, ending with an UNKNOWN fallback value.
 */
package nz.co.solrovik.vod.download2go

enum class Reason {
    ASSET_DOWNLOAD_DENIED,
    ACCOUNT_ACCESS_DENIED,
    REACHABILITY_ERROR,
    CONNECTION_ERROR,
    ASSET_ALREADY_DOWNLOADED,
    DEVICE_RUNNING_OUT_OF_SPACE,
    DEVICE_RUNNING_OUT_OF_POWER,
    MAX_DEVICES_REACHED,
    ACCOUNT_UNAUTHORISED,
    ENTITLEMENT_ERROR,
    UNKNOWN
}
