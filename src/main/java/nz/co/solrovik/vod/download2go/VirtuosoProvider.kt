package nz.co.solrovik.vod.download2go

import com.briridor.virtuososdk.database.impl.provider.VirtuosoSDKContentProvider

/**
 * Content provider that gives the app its own authority for the Virtuoso SDK database and
 * channels all requests to the database through this class.
 */

class VirtuosoProvider : VirtuosoSDKContentProvider() {

    override fun getAuthority(): String {
        return AUTHORITY
    }

    companion object {

        /**
         * Runs when the class loads and sets the SDK authority to the value getAuthority returns,
         * so the two always agree.
         */
        init {
            VirtuosoSDKContentProvider.setAuthority(AUTHORITY)
        }
    }
}
