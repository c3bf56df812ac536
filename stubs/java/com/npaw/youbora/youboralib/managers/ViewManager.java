// Stand-in for the Youbora library 5 view manager (com.npaw.youbora.youboralib.managers.ViewManager): the state of one
// view, which the plugin's and adnalyzer's handlers move, and the requests they make. No NPAW analytics service here:
// each request is written to the log (YBLog's request level) with the parameters InfoManager builds.
package com.npaw.youbora.youboralib.managers;

import com.npaw.youbora.youboralib.services.resourceparser.ResourceParser;
import com.npaw.youbora.youboralib.utils.Chrono;
import com.npaw.youbora.youboralib.utils.YBLog;

import java.util.Map;

public class ViewManager {

    public final Chrono chronoJoin = new Chrono();
    public final Chrono chronoBuffer = new Chrono();
    public final Chrono chronoSeek = new Chrono();

    public boolean isStartSent;
    public boolean isJoinSent;
    public boolean isPaused;
    public boolean isBuffering;
    public boolean isSeeking;
    public boolean isShowingAds;
    public boolean isAdJoinSent;

    private final InfoManager infoManager;
    private ResourceParser resourceParser;

    public ViewManager(InfoManager infoManager) {
        this.infoManager = infoManager;
    }

    public InfoManager getInfoManager() {
        return infoManager;
    }

    public ResourceParser getResourceParser() {
        return resourceParser;
    }

    public void setResourceParser(ResourceParser resourceParser) {
        this.resourceParser = resourceParser;
    }

    public void send(String service, Map<String, Object> params) {
        YBLog.requestLog(service + " " + params);
    }

    /** Ends the view: everything is as before its start. */
    public void reset() {
        isStartSent = false;
        isJoinSent = false;
        isPaused = false;
        isBuffering = false;
        isSeeking = false;
        isShowingAds = false;
        isAdJoinSent = false;
        resourceParser = null;
    }
}
