package nz.co.solrovik.skyconrad.skyepg.utilities;

@Deprecated
public class Strings {

    /** 
     * Method will return a non null String, or an empty String instead. 
     * */
    public static String nullToEmpty(String toCheck) {
        return toCheck == null ? "" : toCheck;
    }
}
