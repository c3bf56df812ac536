/*
 * Holds one TV channel's id, name, logo URL and numeric group ids, built either from an int array
 * or from a space-separated string of group numbers. Equality and hashing use only the id, so two
 * instances with the same id but different names or groups count as one channel in sets and maps.
 */
package nz.co.solrovik.skyconrad.skyepg.models;

import java.io.Serializable;

import nz.co.solrovik.skyconrad.skyepg.managers.SkyEPGApplication;

public class Channel implements Serializable {

    //Serializable UID
    private static final long serialVersionUID = -1685709023440202701L;

    private String id, name, logoUrl;
    private int[] groups;

    public Channel(String channelId, String channelName, String drmLogoUrl, int[] groupsArray) {
        this.id = channelId;
        this.name = channelName;
        this.logoUrl = drmLogoUrl;

        // The array is stored as given, not copied, so later changes by the caller show through
        // getGroups.
        this.groups = groupsArray;
    }

    public Channel(String channelId, String channelName, String drmLogoUrl, String groupString){
        this.id = channelId;
        this.name = channelName;
        this.logoUrl = drmLogoUrl;

        // Tokens must be separated by single spaces: "3 7 12" gives {3, 7, 12}, while a double or
        // leading space yields an empty token and Integer.parseInt throws NumberFormatException.
        String[] tokens = groupString.split(" ");
        this.groups = new int[tokens.length];
        for (int i = 0; i < groups.length; i++) {
            String token = tokens[i];
            groups[i] = Integer.parseInt(token);
        }
    }

    @Override
    public boolean equals(Object that) {
        if (!(that instanceof Channel)) return false;
        return this.id.equals(((Channel)that).id);
    }

    @Override
    public int hashCode() {
        return this.id != null ? this.id.hashCode() : 0;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public String getLogoUrl() { return this.logoUrl; }

    public int[] getGroups() {
        return this.groups;
    }

    /**
     * Looks the id up in the favourites held by the application-wide preferences, so no Channel
     * instance is needed.
     */
    public static boolean isFavourite(String channelId) {
        return SkyEPGApplication.getApplication().preferences.getAllFavorites().contains(channelId);
    }

    public static Channel createChannel(String id, String name, String logoUrl, int[] groups) {
        return new Channel(id, name, logoUrl, groups);
    }
}
