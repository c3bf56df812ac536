/*
 * Checked exception with no added behaviour beyond a message and cause.
 */
package nz.co.solrovik.vod.player.drm

class Drm3322Exception(message: String?, cause: Throwable?) : Exception(message, cause)
