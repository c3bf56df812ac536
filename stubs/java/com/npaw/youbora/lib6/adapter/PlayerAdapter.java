// Stand-in for the Youbora library 6 player adapter (com.npaw.youbora.lib6.adapter.PlayerAdapter): the base of the
// adapters that turn a player's events into the fire* calls below. It keeps the state of the view (started, joined,
// paused, buffering, seeking), lets through only the calls that state allows, and hands each to its Plugin.
package com.npaw.youbora.lib6.adapter;

import com.npaw.youbora.lib6.plugin.Plugin;

import java.util.HashMap;
import java.util.Map;

public class PlayerAdapter<PlayerT> {

    private final PlayerT player;
    private Plugin plugin;

    private boolean started;
    private boolean joined;
    private boolean paused;
    private boolean buffering;
    private boolean seeking;

    public PlayerAdapter(PlayerT player) {
        this.player = player;
    }

    public PlayerT getPlayer() {
        return player;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public void setPlugin(Plugin plugin) {
        this.plugin = plugin;
    }

    public void registerListeners() {
    }

    public void unregisterListeners() {
    }

    // *** What the adapter knows of the content; null where it doesn't.

    /** Seconds. */
    public Double getPlayhead() {
        return null;
    }

    /** Seconds. */
    public Double getDuration() {
        return null;
    }

    /** Bits per second. */
    public Long getBitrate() {
        return null;
    }

    public Integer getDroppedFrames() {
        return null;
    }

    public Boolean getIsLive() {
        return null;
    }

    public String getRendition() {
        return null;
    }

    public String getResource() {
        return null;
    }

    public String getPlayerVersion() {
        return null;
    }

    public String getVersion() {
        return null;
    }

    public String getPlayerName() {
        return null;
    }

    // *** Events

    public void fireStart() {
        if (!started) {
            started = true;
            send("start", null);
        }
    }

    public void fireJoin() {
        if (started && !joined) {
            joined = true;
            send("join", null);
        }
    }

    public void firePause() {
        if (joined && !paused) {
            paused = true;
            send("pause", null);
        }
    }

    public void fireResume() {
        if (joined && paused) {
            paused = false;
            send("resume", null);
        }
    }

    public void fireBufferBegin() {
        if (joined && !buffering) {
            buffering = true;
            send("bufferBegin", null);
        }
    }

    public void fireBufferEnd() {
        if (buffering) {
            buffering = false;
            send("bufferEnd", null);
        }
    }

    public void fireSeekBegin() {
        if (joined && !seeking) {
            seeking = true;
            send("seekBegin", null);
        }
    }

    public void fireSeekEnd() {
        if (seeking) {
            seeking = false;
            send("seekEnd", null);
        }
    }

    public void fireStop() {
        fireStop(null);
    }

    /** Ends the view: the next fireStart begins a new one. */
    public void fireStop(Map<String, String> params) {
        if (started) {
            started = false;
            joined = false;
            paused = false;
            buffering = false;
            seeking = false;
            send("stop", params);
        }
    }

    /** Reports the error, which ends the view. */
    public void fireFatalError(String message, String code, String errorMetadata) {
        Map<String, String> params = new HashMap<>();
        params.put("errorMsg", message);
        params.put("errorCode", code);
        params.put("errorMetadata", errorMetadata);
        send("error", params);
        fireStop();
    }

    /** An ad was skipped: its view ends. */
    public void fireSkip() {
        Map<String, String> params = new HashMap<>();
        params.put("skipped", "true");
        fireStop(params);
    }

    public void fireClick() {
        if (started) {
            send("click", null);
        }
    }

    private void send(String event, Map<String, String> params) {
        if (plugin != null) {
            plugin.onAdapterEvent(this, event, params != null ? params : new HashMap<>());
        }
    }
}
