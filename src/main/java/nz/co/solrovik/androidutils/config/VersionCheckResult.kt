/*
 * Holds whether a forced update is required and its message.
 */
package nz.co.solrovik.androidutils.config

data class VersionCheckResult(val updateRequired: Boolean,
                              val message: String)
