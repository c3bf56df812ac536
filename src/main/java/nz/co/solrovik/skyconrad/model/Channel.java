/*
 * Holds a serializable channel record whose group memberships are an int array, built from an
 * array or from a space-separated string and turned back into that string by getGroupsString.
 */
package nz.co.solrovik.skyconrad.model;

import java.io.Serializable;

public class Channel implements Serializable {
    public static final long serialVersionUID = -1685709023440202701L;

    public String id;
    public String name;
    public String logoUrl;

    public int[] groups;

    public static Channel createChannel(String id, String name, String logoUrl, int[] groups) {
        return new Channel(id, name, logoUrl, groups);
    }

    public static Channel createChannel(String id, String name, String logoUrl, String groups) {
        return new Channel(id, name, logoUrl, groups);
    }

    /**
     * Stores the caller's array reference as is, so later changes to that array show through this
     * channel.
     */
    private Channel(String id, String name, String logoUrl, int[] groups) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;
        this.groups = groups;
    }

    private Channel(String id, String name, String logoUrl, String groups) {
        this.id = id;
        this.name = name;
        this.logoUrl = logoUrl;

        // Splits on single spaces, so "3 7" gives {3, 7}; an empty string or doubled spaces yield
        // an empty token, on which Integer.parseInt throws NumberFormatException.
        String[] split = groups.split(" ");
        int length = split.length;

        this.groups = new int[length];

        for (int i = 0; i < length; i ++) {
            this.groups[i] = Integer.parseInt(split[i]);
        }
    }

    /**
     * Inverse of the string constructor: {3, 7} gives "3 7", and an empty array gives an empty
     * result.
     */
    public String getGroupsString() {
        String result = "";
        boolean first = true;

        for (int group : groups) {
            if (first) {
                result += group;
                first = false;
            } else {
                result += " " + group;
            }
        }

        return result;
    }
}
