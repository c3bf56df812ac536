// Stand-in for the Youbora library 5 generic plugin (com.npaw.youbora.plugins.PluginGeneric): the base of the player
// plugins. Its handlers move the view's state (ViewManager) and make the view's requests with the parameters that
// InfoManager builds from the options and from the getters a plugin overrides.
package com.npaw.youbora.plugins;

import com.npaw.youbora.adnalyzers.AdnalyzerGeneric;
import com.npaw.youbora.youboralib.managers.InfoManager;
import com.npaw.youbora.youboralib.managers.ViewManager;
import com.npaw.youbora.youboralib.services.resourceparser.ResourceParser;

import org.json.JSONException;

import java.util.HashMap;
import java.util.Map;

public class PluginGeneric {

    protected String pluginName = "Generic";
    protected String pluginVersion = "5.3.1";
    protected AdnalyzerGeneric adnalyzer;
    protected Object player;
    protected ViewManager viewManager;
    /** Whether the player's own events start the view, rather than a playHandler call of the app. */
    protected boolean autoDetectStart = true;

    public PluginGeneric(Map<String, Object> options) {
        this.viewManager = new ViewManager(new InfoManager(this, options));
        init();
    }

    public PluginGeneric(String options) throws JSONException {
        this.viewManager = new ViewManager(new InfoManager(this, options));
        init();
    }

    /** Called once by the constructor, for a plugin to name itself and make its adnalyzer. */
    protected void init() {
    }

    public void startMonitoring(Object player) {
        if (this.player != null) {
            stopMonitoring();
        }
        this.player = player;
        viewManager.reset();
    }

    public void stopMonitoring() {
        endedHandler();
        player = null;
    }

    // *** Handlers

    public void playHandler() {
        if (!viewManager.isStartSent) {
            viewManager.isStartSent = true;
            viewManager.chronoJoin.start();
            viewManager.setResourceParser(new ResourceParser(info().getResource()));
            viewManager.send("/start", info().getStartParams());
        }
    }

    public void joinHandler() {
        if (viewManager.isStartSent && !viewManager.isJoinSent && !viewManager.isShowingAds) {
            viewManager.isJoinSent = true;
            Map<String, Object> params = new HashMap<>();
            params.put("time", viewManager.chronoJoin.stop());
            viewManager.send("/join", info().getJoinParams(params));
        }
    }

    public void pauseHandler() {
        if (viewManager.isJoinSent && !viewManager.isPaused) {
            viewManager.isPaused = true;
            viewManager.send("/pause", info().getPauseParams());
        }
    }

    public void resumeHandler() {
        if (viewManager.isPaused) {
            viewManager.isPaused = false;
            viewManager.send("/resume", info().getResumeParams());
        }
    }

    public void bufferingHandler() {
        if (viewManager.isJoinSent && !viewManager.isBuffering) {
            viewManager.isBuffering = true;
            viewManager.chronoBuffer.start();
        }
    }

    public void bufferedHandler() {
        if (viewManager.isBuffering) {
            viewManager.isBuffering = false;
            Map<String, Object> params = new HashMap<>();
            params.put("duration", viewManager.chronoBuffer.stop());
            viewManager.send("/bufferEnd", info().getBufferEndParams(params));
        }
    }

    public void seekingHandler() {
        if (viewManager.isJoinSent && !viewManager.isSeeking) {
            viewManager.isSeeking = true;
            viewManager.chronoSeek.start();
        }
    }

    public void seekedHandler() {
        if (viewManager.isSeeking) {
            viewManager.isSeeking = false;
            Map<String, Object> params = new HashMap<>();
            params.put("duration", viewManager.chronoSeek.stop());
            viewManager.send("/seek", info().getSeekEndParams(params));
        }
    }

    public void endedHandler() {
        if (viewManager.isStartSent) {
            viewManager.send("/stop", info().getStopParams());
            viewManager.reset();
        }
    }

    public void errorHandler(String message) {
        errorHandler(message, null, null);
    }

    public void errorHandler(String message, String code) {
        errorHandler(message, code, null);
    }

    /** Reports the error; with the haltOnError option (on by default) it also ends the view. */
    public void errorHandler(String message, String code, String description) {
        Map<String, Object> params = new HashMap<>();
        if (message != null) {
            params.put("msg", message);
        }
        if (code != null) {
            params.put("errorCode", code);
        }
        if (description != null) {
            params.put("errorMetadata", description);
        }
        viewManager.send("/error", info().getErrorParams(params));
        if (Boolean.TRUE.equals(info().getOptions().get("haltOnError"))) {
            endedHandler();
        }
    }

    /** An ad break began that no adnalyzer reports: the content view waits. */
    public void ignoringAdHandler() {
        viewManager.isShowingAds = true;
    }

    public void ignoredAdHandler() {
        viewManager.isShowingAds = false;
    }

    // *** What a plugin knows of the content; null where the plugin doesn't override it.

    public Double getPlayhead() {
        return null;
    }

    public Double getMediaDuration() {
        return null;
    }

    public Boolean getIsLive() {
        return null;
    }

    public Double getBitrate() {
        return null;
    }

    public Double getThroughput() {
        return null;
    }

    public String getRendition() {
        return null;
    }

    public String getResource() {
        return null;
    }

    public String getTitle() {
        return null;
    }

    public String getPlayerVersion() {
        return null;
    }

    public String getPluginName() {
        return pluginName;
    }

    public String getPluginVersion() {
        return pluginVersion;
    }

    public AdnalyzerGeneric getAdnalyzer() {
        return adnalyzer;
    }

    public ViewManager getViewManager() {
        return viewManager;
    }

    private InfoManager info() {
        return viewManager.getInfoManager();
    }
}
