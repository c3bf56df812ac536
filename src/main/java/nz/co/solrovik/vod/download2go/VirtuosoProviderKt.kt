/*
 * Provider authority, also used as the prefix of the receiver's broadcast action names.
 */
@file:JvmName("VirtuosoProviderKt")

package nz.co.solrovik.vod.download2go

const val AUTHORITY = "nz.co.solrovik.skyconrad.virtuoso.content.provider"
