/*
 * Checks the channel table through the two paths the app uses: ChannelConfigLoader.loadChannels
 * writes channels from config responses, and SkyMasterManager reads them back as a whole, by id,
 * or by channel group. Each test loads its own channels before it reads anything, so no test
 * depends on rows that another test wrote.
 */
package nz.co.solrovik.skyconrad.managers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

import nz.co.solrovik.skyconrad.model.Channel;
import nz.co.solrovik.skyconrad.model.ChannelGroup;
import nz.co.solrovik.skyconrad.network.response.config.ConfigChannelResponse;
import unnamed.ChannelConfigLoader;

/**
 * The channel table the guide and the home rows read: written from the app config, one row per
 * channel id, read back whole, and by channel group.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseManagerTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Gson builds the response from JSON that holds only id and name, so every other field keeps
     * the value Gson leaves for an absent key.
     */
    private static ConfigChannelResponse configChannel(String id, String name) {
        return new Gson().fromJson("{\"id\":\"" + id + "\",\"name\":\"" + name + "\"}", ConfigChannelResponse.class);
    }

    @Test
    public void configChannelsAreWrittenOncePerIdAndReadBack() {
        // Four entries go in but two rows come out: the entry with the empty id is dropped, and
        // the second "001" overwrites the first, which is why the name read back is "One again".
        ChannelConfigLoader.loadChannels(app, Arrays.asList(configChannel("001", "One"), configChannel("002", "Two"),
                configChannel("", "No id"), configChannel("001", "One again")));

        Channel[] channels = SkyMasterManager.getInstance(app).getAllChannelsFromDatabase();
        assertEquals(2, channels.length);
        Channel first = SkyMasterManager.getInstance(app).getChannelForId("001");
        assertEquals("One again", first.name);
        // A config channel with no groups in its JSON is stored in group 0 only.
        assertArrayEquals(new int[]{0}, first.groups);
        assertNull(SkyMasterManager.getInstance(app).getChannelForId("003"));
    }

    @Test
    public void aMissingConfigKeepsTheTableAndANewOneReplacesIt() {
        ChannelConfigLoader.loadChannels(app, Arrays.asList(configChannel("001", "One"), configChannel("002", "Two")));
        // A null list counts as "no config this time" and leaves the two rows written above in
        // place.
        ChannelConfigLoader.loadChannels(app, null);
        assertEquals(2, SkyMasterManager.getInstance(app).getAllChannelsFromDatabase().length);

        // A non-null list replaces the whole table rather than adding to it, so only 003 remains.
        ChannelConfigLoader.loadChannels(app, Arrays.asList(configChannel("003", "Three")));
        Channel[] channels = SkyMasterManager.getInstance(app).getAllChannelsFromDatabase();
        assertEquals(1, channels.length);
        assertEquals("003", channels[0].id);
    }

    @Test
    public void aGroupGivesOnlyItsChannels() {
        ChannelConfigLoader.loadChannels(app, Arrays.asList(configChannel("001", "One"), configChannel("002", "Two"),
                configChannel("003", "Three")));
        // The group lists 003 before 001 and leaves out 002, so only two of the three stored
        // channels may come back.
        ChannelGroup group = ChannelGroup.createChannelGroup("g", "g", new ArrayList<>(Arrays.asList("003", "001")));

        Channel[] channels = SkyMasterManager.getInstance(app).getChannelsInChannelGroupFromDatabase(group);
        assertEquals(2, channels.length);
        // Last of the group first.
        assertEquals("001", channels[0].id);
        assertEquals("003", channels[1].id);
    }
}
