// Stand-in for the Youbora library 6 plugin (com.npaw.youbora.lib6.plugin.Plugin). No NPAW analytics service here: each
// event of its adapters is put together with the options and the adapter's figures and written to the log, or kept
// while the options say offline, until fireOfflineEvents.
package com.npaw.youbora.lib6.plugin;

import android.content.Context;

import com.npaw.youbora.lib6.YouboraLog;
import com.npaw.youbora.lib6.adapter.PlayerAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Plugin {

    private Options options;
    private Context context;
    private PlayerAdapter<?> adapter;
    private PlayerAdapter<?> adsAdapter;
    private boolean enabled = true;
    private boolean initSent;
    private final List<String> offlineEvents = new ArrayList<>();

    public Plugin(Options options, Context context) {
        this.options = options;
        this.context = context;
    }

    public void enable() {
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public Options getOptions() {
        return options;
    }

    public void setOptions(Options options) {
        this.options = options;
    }

    public void setApplicationContext(Context context) {
        this.context = context;
    }

    public PlayerAdapter<?> getAdapter() {
        return adapter;
    }

    /** A new adapter replaces the old one, whose view is stopped and whose listeners are removed. */
    public void setAdapter(PlayerAdapter<?> adapter) {
        this.adapter = replace(this.adapter, adapter);
    }

    public PlayerAdapter<?> getAdsAdapter() {
        return adsAdapter;
    }

    public void setAdsAdapter(PlayerAdapter<?> adsAdapter) {
        this.adsAdapter = replace(this.adsAdapter, adsAdapter);
    }

    public void fireInit() {
        if (enabled && !initSent) {
            initSent = true;
            send("init", contentParams(null));
        }
    }

    public void fireStop() {
        if (adapter != null) {
            adapter.fireStop();
        }
        initSent = false;
    }

    /** Sends the events kept while offline, once the options are no longer offline. */
    public void fireOfflineEvents() {
        if (options.isOffline()) {
            return;
        }
        for (String event : offlineEvents) {
            YouboraLog.debug("Sent (kept offline) " + event);
        }
        offlineEvents.clear();
    }

    /** Called by an adapter for each event its state lets through. */
    public void onAdapterEvent(PlayerAdapter<?> source, String event, Map<String, String> params) {
        if (!enabled) {
            return;
        }
        Map<String, String> all = contentParams(source);
        all.put("adapter", source == adsAdapter ? "ads" : "content");
        all.putAll(params);
        send(event, all);
    }

    private PlayerAdapter<?> replace(PlayerAdapter<?> old, PlayerAdapter<?> replacement) {
        if (old != null && old != replacement) {
            old.fireStop();
            old.unregisterListeners();
            old.setPlugin(null);
        }
        if (replacement != null) {
            replacement.setPlugin(this);
        }
        return replacement;
    }

    private Map<String, String> contentParams(PlayerAdapter<?> source) {
        Map<String, String> params = new LinkedHashMap<>();
        put(params, "system", options.getAccountCode());
        put(params, "username", options.getUsername());
        put(params, "title", options.getContentTitle());
        put(params, "contentMetadata", options.getContentMetadata());
        put(params, "customDimension1", options.getContentCustomDimension1());
        put(params, "customDimension2", options.getContentCustomDimension2());
        put(params, "customDimension4", options.getContentCustomDimension4());
        put(params, "customDimension5", options.getContentCustomDimension5());
        put(params, "mediaResource", options.getContentResource() != null || source == null
                ? options.getContentResource() : read(source::getResource));
        put(params, "live", options.getContentIsLive() != null || source == null
                ? options.getContentIsLive() : read(source::getIsLive));
        if (source != null) {
            put(params, "playhead", read(source::getPlayhead));
            put(params, "mediaDuration", read(source::getDuration));
            put(params, "bitrate", read(source::getBitrate));
            put(params, "rendition", read(source::getRendition));
            put(params, "droppedFrames", read(source::getDroppedFrames));
            put(params, "player", read(source::getPlayerName));
            put(params, "playerVersion", read(source::getPlayerVersion));
            put(params, "pluginVersion", read(source::getVersion));
        }
        return params;
    }

    /** An adapter's figure, or null when the adapter fails to give it (its player may hold no item any more). */
    private static Object read(Callable<?> getter) {
        try {
            return getter.call();
        } catch (Exception e) {
            YouboraLog.debug("Adapter value not available: " + e);
            return null;
        }
    }

    private static void put(Map<String, String> params, String key, Object value) {
        if (value != null) {
            params.put(key, String.valueOf(value));
        }
    }

    /**
     * Where the library would send each event as a request to the analytics service, this stub
     * makes no network call: the line is only written to YouboraLog, or added to offlineEvents in
     * memory while the options say offline.
     */
    private void send(String event, Map<String, String> params) {
        String line = "/" + event + " " + params;
        if (options.isOffline()) {
            offlineEvents.add(line);
        } else {
            YouboraLog.debug("Sent " + line);
        }
    }
}
