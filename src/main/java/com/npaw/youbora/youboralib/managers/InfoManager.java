package com.npaw.youbora.youboralib.managers;

import android.annotation.TargetApi;

import com.npaw.youbora.plugins.PluginGeneric;
import com.npaw.youbora.youboralib.data.Options;
import com.npaw.youbora.youboralib.services.resourceparser.ResourceParser;
import com.npaw.youbora.youboralib.utils.YBLog;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * This class gathers information and return it as a map.
 */
public class InfoManager {

    private PluginGeneric plugin;

    private Options options;

    private long startTime = 0;
    private long pauseTime = 0;

    /**
     * Constructor.
     * @param plugin Plugin that requested it.
     */
    public InfoManager(PluginGeneric plugin) {
        this.plugin = plugin;
        options = new Options();
    }

    /**
     * Constructor.
     * @param plugin Plugin that requested it.
     * @param options Options to be set.
     */
    public InfoManager(PluginGeneric plugin , Map<String, Object> options) {
        // this(plugin) builds the defaults first, then the given options are merged over them, so
        // omitted keys keep their defaults.
        this(plugin);
        this.options.setOptions(options);
    }

    /**
     * Constructor.
     * @param plugin Plugin that requested it.
     * @param options Options to be set.
     * @throws JSONException If the JSON cannot be parsed.
     */
    public InfoManager(PluginGeneric plugin , String options) throws JSONException {
        // A string that is not valid JSON throws from here, after the defaults already exist.
        this(plugin);
        this.options.setOptions(options);
    }

    ////////////////////////////////////// SENDERS /////////////////////////////////////////////////

    /**
     * (Dataparams) Get params for /data with default param.
     * @return Map with params.
     */
    public Map<String, Object> getDataParams() {
        return getDataParams(null);
    }

    /**
     * (Dataparams) Get params for /data.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getDataParams(Map<String, Object> params) {
        try {
            // The caller's map is filled in place and returned; it is not copied.
            if (params == null) {
                params = new HashMap<>();
            }

            // A caller-supplied entry is kept even when its value is null, because containsKey
            // decides, not a null check. The default getter runs only when the key is absent.
            params.put("system", params.containsKey("system") ? params.get("system") : getOptions().get("accountCode"));
            params.put("pluginName", params.containsKey("pluginName") ? params.get("pluginName") : plugin.getPluginName());
            params.put("pluginVersion", params.containsKey("pluginVersion") ? params.get("pluginVersion") : plugin.getPluginVersion());

            return params;
        } catch (Exception e) {
            // On any exception the caller's partly filled map is dropped and a new empty map is
            // returned instead.
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (Start) Get params for /start with default param.
     * @return Map with params.
     */
    public Map<String, Object> getStartParams() {
        return getStartParams(null);
    }

    /**
     * (Start) Get params for /start.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getStartParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("system", params.containsKey("system") ? params.get("system") : getOptions().get("accountCode"));
            params.put("player", params.containsKey("player") ? params.get("player") : plugin.getPluginName());
            params.put("user", params.containsKey("user") ? params.get("user") : options.get("username"));
            params.put("transcode", params.containsKey("transcode") ? params.get("transcode") : options.get("transactionCode"));
            params.put("hashTitle", params.containsKey("hashTitle") ? params.get("hashTitle") : options.get("hashTitle"));
            params.put("deviceId", params.containsKey("deviceId") ? params.get("deviceId") : options.getFromMap("device", "deviceId"));

            params.put("pluginVersion", params.containsKey("pluginVersion") ? params.get("pluginVersion") : plugin.getPluginVersion());
            params.put("playerVersion", params.containsKey("playerVersion") ? params.get("playerVersion") : getPlayerVersion());

            params.put("resource", params.containsKey("resource") ? params.get("resource") : getResource());
            params.put("duration", params.containsKey("duration") ? params.get("duration") : getMediaDuration());
            params.put("live", params.containsKey("live") ? params.get("live") : getIsLive());
            params.put("rendition", params.containsKey("rendition") ? params.get("rendition") : getRendition());
            params.put("title", params.containsKey("title") ? params.get("title") : getTitle());
            params.put("properties", params.containsKey("properties") ? params.get("properties") : options.get("properties"));
            params.put("cdn", params.containsKey("cdn") ? params.get("cdn") : getCDN());
            params.put("isp", params.containsKey("isp") ? params.get("isp") : options.getFromMap("network", "isp"));
            params.put("ip", params.containsKey("ip") ? params.get("ip") : options.getFromMap("network", "ip"));

            //Parse extraparams
            Map<String, Object> extraParams = (Map<String, Object>) options.get("extraParams");
            // The cast above throws if extraParams was replaced by a non-map, and the catch then
            // returns an empty map. Only param1 to param10 are copied, null values included; any
            // other key in extraParams is ignored.
            if (extraParams != null && extraParams.size() > 0) {
                for (Integer i = 1; i < 11; i++) {
                    String key = "param" + i.toString();
                    params.put(key, params.containsKey(key) ? params.get(key) : extraParams.get(key));
                }
            }

            params.put("adsExpected", params.containsKey("adsExpected") ? params.get("adsExpected") : options.getFromMap("ads", "adsExpected"));

            // Added only when the option is exactly the String "1". An Integer 1 or the default
            // "0" leaves the caller's value, or no key at all. A "1" overwrites any caller value.
            if ("1".equals(options.get("isBalanced"))) {
                params.put("isBalanced", "1");
            }
            if ("1".equals(options.get("isResumed"))) {
                params.put("isResumed", "1");
            }

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (Join) Get params for /join with default param.
     * @return Map with params.
     */
    public Map<String, Object> getJoinParams() {
        return getJoinParams(null);
    }

    /**
     * (Join) Get params for /join.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getJoinParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("eventTime", params.containsKey("eventTime") ? params.get("eventTime") : getPlayhead());
            params.put("mediaDuration", params.containsKey("mediaDuration") ? params.get("mediaDuration") : getMediaDuration());

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (Stop) Get params for /stop with default param.
     * @return Map with params.
     */
    public Map<String, Object> getStopParams() {
        return getStopParams(null);
    }

    /**
     * (Stop) Get params for /stop.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getStopParams(Map<String, Object> params) {
        // Stop, pause and resume add nothing; they return the caller's map, or a new empty one
        // when it is null.
        if (params == null) {
            params = new HashMap<>();
        }

        return params;
    }

    /**
     * (Pause) Get params for /pause with default param.
     * @return Map with params.
     */
    public Map<String, Object> getPauseParams() {
        return getPauseParams(null);
    }

    /**
     * (Pause) Get params for /pause.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getPauseParams(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }

        return params;
    }

    /**
     * (Resume) Get params for /resume with default param.
     * @return Map with params.
     */
    public Map<String, Object> getResumeParams() {
        return getResumeParams(null);
    }

    /**
     * (Resume) Get params for /resume.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getResumeParams(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }

        return params;
    }

    /**
     * (SeekEnd) Get params for /seek with default param.
     * @return Map with params.
     */
    public Map<String, Object> getSeekEndParams() {
        return getSeekEndParams(null);
    }

    /**
     * (SeekEnd) Get params for /seek.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getSeekEndParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("time", params.containsKey("time") ? params.get("time") : getPlayhead());

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (Buffer) Get params for /buffer with default param.
     * @return Map with params.
     */
    public Map<String, Object> getBufferEndParams() {
        return getBufferEndParams(null);
    }

    /**
     * (Buffer) Get params for /buffer.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getBufferEndParams(Map<String, Object> params) {
        try {
            // Starts from the seek params, so time defaults to the playhead.
            params = getSeekEndParams(params);
            // On live content a zero time is reported as 1
            if (getIsLive() == true) {
                // If getIsLive yields null, the unboxing above throws and an empty map is
                // returned. Any numeric zero, such as 0.0, becomes the Integer 1, while a
                // non-numeric caller value is left as is.
                Object time = params.get("time");
                if (time instanceof Number && ((Number) time).doubleValue() == 0) {
                    params.put("time", 1);
                }
            }
            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (Error) Get params for /error with default param.
     * @return Map with params.
     */
    public Map<String, Object> getErrorParams() {
        return getErrorParams(null);
    }

    /**
     * (Error) Get params for /error.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getErrorParams(Map<String, Object> params) {
        try {
            // Error params carry every start param; msg and errorCode are then added only where
            // the caller did not set them.
            params = getStartParams(params);

            params.put("msg", params.containsKey("msg") ? params.get("msg") : "Unknown error");
            params.put("errorCode", params.containsKey("errorCode") ? params.get("errorCode") : 9000);

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (Ping) Get params for /ping with default param.
     * @return Map with params.
     */
    public Map<String, Object> getPingParams() {
        return getPingParams(null);
    }

    /**
     * (Ping) Get params for /ping.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getPingParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("time", params.containsKey("time") ? params.get("time") : getPlayhead());
            // getBitrate and getThroughput never return null, so intValue does not throw here. It
            // truncates: 1500.9 becomes 1500, and -1.0 stays -1.
            params.put("bitrate", params.containsKey("bitrate") ? params.get("bitrate") : getBitrate().intValue());
            params.put("throughput", params.containsKey("throughput") ? params.get("throughput") : getThroughput().intValue());

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (Ping Ad) Get params for /ping with default param.
     * @return Map with params.
     */
    public Map<String, Object> getAdPingParams() {
        return getAdPingParams(null);
    }

    /**
     * (Ping) Get params for /ping.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getAdPingParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("adPlayhead", params.containsKey("adPlayhead") ? params.get("adPlayhead") : getAdPlayhead());
            // Unlike the content ping, the ad bitrate is sent as a Double without truncation.
            params.put("adBitrate", params.containsKey("adBitrate") ? params.get("adBitrate") : getAdBitrate());

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (AdStart) Get params for /start with default param.
     * @return Map with params.
     */
    public Map<String, Object> getAdStartParams() {
        return getAdStartParams(null);
    }

    /**
     * (AdStart) Get params for /start.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getAdStartParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("resource", params.containsKey("resource") ? params.get("resource") : getAdResource());
            params.put("position", params.containsKey("position") ? params.get("position") : getAdPosition());
            params.put("campaign", params.containsKey("campaign") ? params.get("campaign") : options.getFromMap("ads", "campaign"));
            params.put("title", params.containsKey("title") ? params.get("title") : getAdTitle());
            params.put("adDuration", params.containsKey("adDuration") ? params.get("adDuration") : getAdDuration());
            params.put("playhead", params.containsKey("playhead") ? params.get("playhead") : getPlayhead());
            params.put("adnalyzerVersion", params.containsKey("adnalyzerVersion") ? params.get("adnalyzerVersion") : plugin.getAdnalyzer().getAdnalyzerVersion());
            params.put("adPlayerVersion", params.containsKey("adPlayerVersion") ? params.get("adPlayerVersion") : getAdPlayerVersion());

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (AdJoin) Get params for /join with default param.
     * @return Map with params.
     */
    public Map<String, Object> getAdJoinParams() {
        return getAdJoinParams(null);
    }

    /**
     * (AdJoin) Get params for /join.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getAdJoinParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("adPlayhead", params.containsKey("adPlayhead") ? params.get("adPlayhead") : getAdPlayhead());

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (AdStop) Get params for /stop with default param.
     * @return Map with params.
     */
    public Map<String, Object> getAdStopParams() {
        return getAdStopParams(null);
    }

    /**
     * (AdStop) Get params for /stop.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getAdStopParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("adPlayhead", params.containsKey("adPlayhead") ? params.get("adPlayhead") : getAdPlayhead());
            params.put("adBitrate", params.containsKey("adBitrate") ? params.get("adBitrate") : getAdBitrate());

            // Drops adPlayhead when it is null or any numeric zero, including a zero the caller
            // supplied. Without an adnalyzer and without a caller value, getAdPlayhead gives 0, so
            // the key is dropped.
            if (params.get("adPlayhead") == null || (params.get("adPlayhead") instanceof Number
                    && ((Number) params.get("adPlayhead")).doubleValue() == 0)) {
                params.remove("adPlayhead");
            }

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    /**
     * (AdPause) Get params for /pause with default param.
     * @return Map with params.
     */
    public Map<String, Object> getAdPauseParams() {
        return getAdPauseParams(null);
    }

    /**
     * (AdPause) Get params for /pause.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getAdPauseParams(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }

        return params;
    }

    /**
     * (AdResume) Get params for /resume with default param.
     * @return Map with params.
     */
    public Map<String, Object> getAdResumeParams() {
        return getAdResumeParams(null);
    }

    /**
     * (AdResume) Get params for /resume.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getAdResumeParams(Map<String, Object> params) {
        if (params == null) {
            params = new HashMap<>();
        }

        return params;
    }

    /**
     * (Buffer) Get params for /buffer with default param.
     * @return Map with params.
     */
    public Map<String, Object> getAdBufferEndParams() {
        return getAdBufferEndParams(null);
    }

    /**
     * (Buffer) Get params for /buffer.
     * @param params Map with default params.
     * @return Map with params.
     */
    public Map<String, Object> getAdBufferEndParams(Map<String, Object> params) {
        try {
            if (params == null) {
                params = new HashMap<>();
            }

            params.put("adPlayhead", params.containsKey("adPlayhead") ? params.get("adPlayhead") : getAdPlayhead());

            return params;
        } catch (Exception e) {
            YBLog.error(e);
            return new HashMap<>();
        }
    }

    ////////////////////////////////////// GETTERS /////////////////////////////////////////////////

    /**
     * Retrieves the resource.
     * Can be found in the resource parser, in options or in plugin.
     * @return Resource string.
     */
    @TargetApi(9)
    public String getResource() {
        try {
            ResourceParser resourceParser = plugin.getViewManager().getResourceParser();

            // Precedence is: a non-empty resource from the resource parser, then media.resource
            // from the options, then the plugin. Any exception, including a non-String option
            // value, gives "unknown".
            if (resourceParser != null && resourceParser.getRealResource() != null && !resourceParser.getRealResource().isEmpty()) {
                return resourceParser.getRealResource();
            }

            if (getOptions().getFromMap("media", "resource") != null) {
                return (String) getOptions().getFromMap("media", "resource");
            }

            return plugin.getResource();
        } catch (Exception e) {
            YBLog.error(e);
            return "unknown";
        }
    }

    /**
     * Retrieves content (media) duration.
     * Can be found in options or in plugin.
     * @return Content duration.
     */
    public Double getMediaDuration() {
        try {
            Double duration = 0.;

            if (getOptions().getFromMap("media", "duration") != null) {
                Object duraTemp = getOptions().getFromMap("media", "duration");
                // Only Double, String and Integer are read; any other type, such as Long or Float,
                // leaves the duration at 0. A String that does not parse throws, and 0 is
                // returned.
                if (duraTemp instanceof Double) {
                    duration = (Double) duraTemp;
                } else if (duraTemp instanceof String) {
                    duration = Double.parseDouble((String) duraTemp);
                } else if (duraTemp instanceof Integer) {
                    duration = ((Integer) duraTemp).doubleValue();
                }
            } else {
                duration = plugin.getMediaDuration();
            }

            // Null and negative values become 0. For example, -3.0 gives 0.0, while "12.5" in
            // options gives 12.5.
            if (duration == null || duration < 0) {
                duration = 0.;
            }
            return duration;
        } catch (Exception e) {
            YBLog.error(e);
            return 0.;
        }
    }

    /**
     * Retrieves content (media) liveness.
     * Can be found in options or in plugin.
     * @return Content liveness.
     */
    public Boolean getIsLive() {
        try {

            // media.isLive from the options overrides the plugin. A non-Boolean value there
            // throws, and false is returned.
            if (getOptions().getFromMap("media", "isLive") != null) {
                return (Boolean) getOptions().getFromMap("media", "isLive");
            }

            return plugin.getIsLive();

        } catch (Exception e) {
            YBLog.error(e);
            return false;
        }
    }

    /**
     * Retrieves the player version.
     * @return Player version.
     */
    public String getPlayerVersion() {
        try {
            return plugin.getPlayerVersion();

        } catch (Exception e) {
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Retrieves media (content) title.
     * Can be found in options or in plugin.
     * @return Media tile.
     */
    public String getTitle() {
        try {
            // Options take precedence over the plugin. A non-String title there throws, and null
            // is returned.
            if (getOptions().getFromMap("media", "title") != null) {
                return (String) getOptions().getFromMap("media", "title");
            }

            return plugin.getTitle();
        } catch (Exception e) {
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Parse cdn name and code.
     * Can be found in options or in resource parser.
     * @return CDN name/code.
     */
    @TargetApi(9)
    public String getCDN() {
        try {
            ResourceParser resourceParser = plugin.getViewManager().getResourceParser();
            // The parser's CDN code is used only when useCDNFromParser is true and the code is
            // non-empty. A null or non-Boolean flag throws, and "" is returned.
            if (((Boolean) options.get("useCDNFromParser")) && resourceParser != null
                    && resourceParser.getCDNCode() != null && !resourceParser.getCDNCode().isEmpty()) {
                return resourceParser.getCDNCode();
            } else {
                // Falls back to media.cdn, or "" when it is unset, so the result is never null.
                String cdn = (String) options.getFromMap("media", "cdn");
                if (cdn == null) {
                    cdn = "";
                }

                return cdn;
            }
        } catch (Exception e) {
            YBLog.error(e);
            return "";
        }
    }

    /**
     * Retrieves format name.
     * Can be found in options or in plugin.
     * @return Format name.
     */
    public String getRendition() {
        try {
            // media.rendition is not among the defaults, so the plugin value is used unless it was
            // set explicitly.
            if (getOptions().getFromMap("media", "rendition") != null) {
                return (String) getOptions().getFromMap("media", "rendition");
            }

            return plugin.getRendition();
        } catch (Exception e) {
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Retrieves bitrate.
     * Gets it from the plugin.
     * @return Bitrate.
     */
    public Double getBitrate() {
        try {
            // observed bitrate
            Double ret = plugin.getBitrate();

            // Both null and 0 map to -1; a plugin bitrate of 0.0 is reported as -1.0.
            if (ret == null || ret == 0) {
                ret = -1.;
            }

            return ret;
        } catch (Exception e) {
            YBLog.error(e);
            return -1.;
        }

    }

    /**
     * Retrieves throughput.
     * Gets it from the plugin.
     * @return Throughput.
     */
    public Double getThroughput() {
        try {
            Double ret = plugin.getThroughput();

            // Only null maps to -1; a throughput of 0 passes through unchanged.
            if (ret == null) {
                ret = -1.;
            }

            return ret;
        } catch (Exception e) {
            YBLog.error(e);
            return -1.;
        }

    }

    /**
     * Retrieves playhead.
     * Gets it from the adnalyzer if there is one, else from the plugin.
     * @return Playhead.
     */
    public Double getPlayhead() {
        try {
            Double ret;

            // When an adnalyzer exists, its content playhead replaces the plugin's, so the value
            // is read from one source only. Null becomes 0.
            if (plugin.getAdnalyzer()!= null) {
                ret = plugin.getAdnalyzer().getMediaPlayhead();
            } else {
                ret = plugin.getPlayhead();
            }

            if (ret == null) {
                ret = 0.;
            }

            return ret;
        } catch (Exception e) {
            YBLog.error(e);
            return 0.;
        }
    }

    /**
     * Retrieves adPlayhead.
     * Gets it from the plugin's adnalyzer.
     * @return adPlayhead.
     */
    public Double getAdPlayhead() {
        try {
            Double ret = 0.;

            // Without an adnalyzer the ad playhead is 0, which getAdStopParams then removes.
            if (plugin.getAdnalyzer()!= null) {
                ret = plugin.getAdnalyzer().getAdPlayhead();

                if (ret == null) {
                    ret = 0.;
                }
            }

            return ret;
        } catch (Exception e) {
            YBLog.error(e);
            return 0.;
        }
    }

    /**
     * Retrieves adBitrate.
     * Gets it from the plugin's adnalyzer.
     * @return Bitrate.
     */
    public Double getAdBitrate() {
        try {
            Double ret = -1.;

            // Without an adnalyzer, or when it returns null, the ad bitrate is -1.
            if (plugin.getAdnalyzer()!= null) {
                ret = plugin.getAdnalyzer().getAdBitrate();

                if (ret == null) {
                    ret = -1.;
                }
            }

            return ret;
        } catch (Exception e) {
            YBLog.error(e);
            return -1.;
        }
    }

    /**
     * Retrieves ad resource.
     * Can be found in options or in plugin.
     * @return Ad resource.
     */
    public String getAdResource() {
        try {
            // Options take precedence over the adnalyzer. With neither, the result is null, while
            // an exception gives "unknown".
            if (getOptions().getFromMap("ads", "resource") != null) {
                return (String) getOptions().getFromMap("ads", "resource");
            }

            if (plugin.getAdnalyzer()!= null) {
                return plugin.getAdnalyzer().getAdResource();
            }

            return null;
        } catch (Exception e) {
            YBLog.error(e);
            return "unknown";
        }
    }

    /**
     * Retrieves ad position.
     * Can be found in options or in plugin.
     * @return Ad position.
     */
    public String getAdPosition() {
        try {
            // Same precedence as the ad resource: null when nothing is set, "unknown" on an
            // exception.
            if (getOptions().getFromMap("ads", "position") != null) {
                return (String) getOptions().getFromMap("ads", "position");
            }

            if (plugin.getAdnalyzer()!= null) {
                return plugin.getAdnalyzer().getAdPosition();
            }

            return null;
        } catch (Exception e) {
            YBLog.error(e);
            return "unknown";
        }
    }

    /**
     * Retrieves ad title.
     * Can be found in options or in plugin.
     * @return Ad title.
     */
    public String getAdTitle() {
        try {
            if (getOptions().getFromMap("ads", "title") != null) {
                return (String) getOptions().getFromMap("ads", "title");
            }

            if (plugin.getAdnalyzer()!= null) {
                return plugin.getAdnalyzer().getAdTitle();
            }

            return null;
        } catch (Exception e) {
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Retrieves ad duration.
     * Can be found in options or in plugin.
     * @return Ad duration.
     */
    public Double getAdDuration() {
        try {
            Double duration = null;

            if (getOptions().getFromMap("ads", "duration") != null) {
                // The option must be a Double. An Integer or String there throws, and null is
                // returned, unlike the other numeric getters, which fall back to a number.
                duration = (Double) getOptions().getFromMap("ads", "duration");
            } else if (plugin.getAdnalyzer()!= null) {
                duration = plugin.getAdnalyzer().getAdDuration();
            }

            if (duration == null) {
                duration = 0.;
            }

            // Rounded to the nearest whole number, with halves going up: 14.5 gives 15.0 and 14.4
            // gives 14.0.
            return (double) Math.round(duration);
        } catch (Exception e) {
            YBLog.error(e);
            return null;
        }
    }

    /**
     * Retrieves ad player version.
     * Gets it from the plugin's adnalyzer.
     * @return Ad player version.
     */
    public String getAdPlayerVersion() {
        try {
            if (plugin.getAdnalyzer()!= null) {
                return plugin.getAdnalyzer().getAdPlayerVersion();
            }

            return null;
        } catch (Exception e) {
            YBLog.error(e);
            return null;
        }
    }

    ////////////////////////////////////// OTHER FUNCTIONS /////////////////////////////////////////

    /**
     * Gets options.
     * @return All the options from the manager.
     */
    public Options getOptions() {
        // Returns the live Options object, so changes made through it affect every later params
        // call.
        return options;
    }

    /**
     * Set options.
     * @param json JSON with values to be set. Ommited values will remain as before.
     * @throws JSONException If the JSONObject cannot be created from the string
     */
    public void setOptions(String json) throws JSONException {
        // Merges over the current values rather than resetting to defaults first.
        options.setOptions(json);
    }

    /**
     * Set options.
     * @param map Map with values to be set. Ommited values will remain as before.
     */
    public void setOptions(Map<String, Object> map) {
        options.setOptions(map);
    }
}
