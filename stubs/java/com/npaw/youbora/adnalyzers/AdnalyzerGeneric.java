// Stand-in for the Youbora library 5 generic adnalyzer (com.npaw.youbora.adnalyzers.AdnalyzerGeneric): the base of the
// ad reporters. Its handlers move the ad's state in the plugin's ViewManager and make the ad requests with the
// parameters that InfoManager builds.
package com.npaw.youbora.adnalyzers;

import com.npaw.youbora.plugins.PluginGeneric;
import com.npaw.youbora.youboralib.managers.InfoManager;
import com.npaw.youbora.youboralib.managers.ViewManager;
import com.npaw.youbora.youboralib.utils.Chrono;

import java.util.HashMap;
import java.util.Map;

public class AdnalyzerGeneric {

    protected PluginGeneric plugin;
    protected Object player;

    private final Chrono chronoAdJoin = new Chrono();
    private final Chrono chronoAdBuffer = new Chrono();
    private boolean adPaused;
    private boolean adBuffering;

    public AdnalyzerGeneric(PluginGeneric plugin) {
        this.plugin = plugin;
    }

    public void startMonitoring(Object player) {
        this.player = player;
    }

    public void stopMonitoring() {
        endedAdHandler();
        player = null;
    }

    // *** Handlers

    public void playAdHandler() {
        ViewManager view = plugin.getViewManager();
        if (!view.isShowingAds) {
            view.isShowingAds = true;
            view.isAdJoinSent = false;
            chronoAdJoin.start();
            view.send("/adStart", info().getAdStartParams());
        }
    }

    public void joinAdHandler() {
        ViewManager view = plugin.getViewManager();
        if (view.isShowingAds && !view.isAdJoinSent) {
            view.isAdJoinSent = true;
            Map<String, Object> params = new HashMap<>();
            params.put("time", chronoAdJoin.stop());
            view.send("/adJoin", info().getAdJoinParams(params));
        }
    }

    public void pauseAdHandler() {
        ViewManager view = plugin.getViewManager();
        if (view.isAdJoinSent && !adPaused) {
            adPaused = true;
            view.send("/adPause", info().getAdPauseParams());
        }
    }

    public void resumeAdHandler() {
        if (adPaused) {
            adPaused = false;
            plugin.getViewManager().send("/adResume", info().getAdResumeParams());
        }
    }

    public void bufferingAdHandler() {
        if (plugin.getViewManager().isAdJoinSent && !adBuffering) {
            adBuffering = true;
            chronoAdBuffer.start();
        }
    }

    public void bufferedAdHandler() {
        if (adBuffering) {
            adBuffering = false;
            Map<String, Object> params = new HashMap<>();
            params.put("duration", chronoAdBuffer.stop());
            plugin.getViewManager().send("/adBufferEnd", info().getAdBufferEndParams(params));
        }
    }

    public void skipAdHandler() {
        stopAd(true);
    }

    public void endedAdHandler() {
        stopAd(false);
    }

    private void stopAd(boolean skipped) {
        ViewManager view = plugin.getViewManager();
        if (view.isShowingAds) {
            Map<String, Object> params = new HashMap<>();
            if (skipped) {
                params.put("skipped", true);
            }
            view.send("/adStop", info().getAdStopParams(params));
            view.isShowingAds = false;
            view.isAdJoinSent = false;
            adPaused = false;
            adBuffering = false;
        }
    }

    // *** What an adnalyzer knows of the ad; null where it doesn't override it.

    public Double getAdDuration() {
        return null;
    }

    public Double getAdBitrate() {
        return null;
    }

    public Double getAdPlayhead() {
        return null;
    }

    public String getAdResource() {
        return null;
    }

    public String getAdPosition() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdPlayerVersion() {
        return null;
    }

    /** The content's playhead, which the plugin knows. */
    public Double getMediaPlayhead() {
        return plugin.getPlayhead();
    }

    public String getAdnalyzerVersion() {
        return "5.3.1-" + plugin.getPluginName();
    }

    private InfoManager info() {
        return plugin.getViewManager().getInfoManager();
    }
}
