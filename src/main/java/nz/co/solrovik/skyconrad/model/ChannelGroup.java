/*
 * Models a named group of channel ids held as a list of strings, created from a list or from a
 * space-separated string. getChannelIdsList renders the ids as a quoted, comma-separated,
 * parenthesised list.
 */
package nz.co.solrovik.skyconrad.model;

import java.util.ArrayList;
import java.util.Arrays;

public class ChannelGroup {
    private final String groupId;
    private final String groupName;
    public final ArrayList<String> channelIds;

    public static ChannelGroup createChannelGroup(String groupId, String groupName, ArrayList<String> channelIds) {
        return new ChannelGroup(groupId, groupName, channelIds);
    }

    /**
     * Takes the name before the id, the opposite order to the list-based factory above.
     */
    public static ChannelGroup createChannelGroup(String groupName, String groupId, String channelIds) {
        return new ChannelGroup(groupName, groupId, channelIds);
    }

    /**
     * Keeps the caller's list itself, so changes made through the public channelIds field alter
     * that same list.
     */
    private ChannelGroup(String groupId, String groupName, ArrayList<String> channelIds) {
        this.groupId = groupId;
        this.groupName = groupName;
        this.channelIds = channelIds;
    }

    private ChannelGroup(String groupName, String groupId, String channelIds) {
        this.groupName = groupName;
        this.groupId = groupId;

        String[] split = channelIds.split(" ");
        int length = split.length;

        this.channelIds = new ArrayList<>();
        // subList(0, length) covers the whole split array, so every token is kept, including empty
        // ones from doubled spaces.
        this.channelIds.addAll(Arrays.asList(split).subList(0, length));
    }

    private String joinChannelIds() {
        String result = "";
        boolean first = true;

        for (String channelId : channelIds) {
            if (first) {
                first = false;
                result += channelId;
            } else {
                result += " " + channelId;
            }
        }

        return result;
    }

    /**
     * Joins the ids with spaces, splits them again and quotes each one: ids "5" and "12" give
     * ('5', '12'), and an empty list gives ('').
     */
    public String getChannelIdsList() {
        String channelIdsJoined = joinChannelIds();
        String channelIdList = "";
        String[] channelIds = channelIdsJoined.split(" ");

        channelIdList += "(";
        boolean first = true;

        for (String channelId : channelIds) {
            if (first) {
                first = false;
            } else {
                channelIdList += ", ";
            }

            channelIdList += "'" + channelId + "'";
        }

        channelIdList += ")";

        return channelIdList;
    }
}
