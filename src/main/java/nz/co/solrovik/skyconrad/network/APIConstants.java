/*
 * Gathers the fixed identifiers, store and share links and global switches used by the network
 * layer.
 */
package nz.co.solrovik.skyconrad.network;

public class APIConstants {

    /**
     * Compares two different string literals, so this is always false.
     */
    public static final boolean PRELIVE = "production".equals("prelive");

    public static final String ENCRYPTED_STRING = "7cdec589346a401bf52bf151941dfef143d4e90df612833eced3400025e739f839917529511a420aa3b1a8604d3b8c05";

    /**
     * Non-final statics, so a change made at run time is seen by every reader.
     */
    public static boolean DEBUGGING = false;
    public static boolean PUSH_NOTIFICATIONS_ENABLE = true;

    public static String getProduct() {
        return "skygo";
    }

    public static String getPartnerID() {
        return "skygo";
    }

    public static String getAndroidStoreString() {
        return "https://play.google.com/store/apps/details?id=nz.co.solrovik.skyconrad";
    }

    public static String getIOSStoreString() {
        return "https://itunes.apple.com/nz/app/sky-go-nz/id767698707?mt=8";
    }

    public static String getFacebookShareString() {
        return "http://www.streamhub.example/support/all_about_the_app/";
    }
}
