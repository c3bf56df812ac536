// Stand-in for Google Tag Manager's TagManager (play-services-tagmanager is not to be had here).
// It loads the container that the app names from the app's raw resource: a JSON object of the
// container's values. A value may name a Java system property as ${name}; the stand-in puts that
// property's value in its place when it loads (so the container's URLs can be written against
// ${backend.url}, the address of the backend that tests and the start command set).
package com.google.android.gms.tagmanager;

import android.content.Context;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TagManager {

    private static final Pattern PROPERTY = Pattern.compile("\\$\\{([^}]+)\\}");

    private static TagManager instance;

    private final Context context;
    private final DataLayer dataLayer = new DataLayer();
    private boolean verboseLogging;

    private TagManager(Context context) {
        this.context = context;
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) {
            instance = new TagManager(context.getApplicationContext());
        }
        return instance;
    }

    public DataLayer getDataLayer() {
        return dataLayer;
    }

    public void setVerboseLoggingEnabled(boolean enabled) {
        verboseLogging = enabled;
    }

    /** No network copy can be had, so the fresh copy is the bundled one. */
    public PendingResult<ContainerHolder> loadContainerPreferFresh(String containerId, int defaultContainerResourceId) {
        return new LoadedResult(load(containerId, defaultContainerResourceId));
    }

    /** No saved or downloaded copy exists, so the bundled one is used. */
    public PendingResult<ContainerHolder> loadContainerPreferNonDefault(String containerId, int defaultContainerResourceId) {
        return new LoadedResult(load(containerId, defaultContainerResourceId));
    }

    private ContainerHolder load(String containerId, int resourceId) {
        Map<String, Object> values = new HashMap<>();
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                JsonElement value = entry.getValue();
                if (value.isJsonPrimitive() && value.getAsJsonPrimitive().isBoolean()) {
                    values.put(entry.getKey(), value.getAsBoolean());
                } else if (value.isJsonPrimitive()) {
                    values.put(entry.getKey(), expand(value.getAsString()));
                }
            }
        } catch (Exception e) {
            return new ContainerHolder(new Container(containerId, values),
                    new Status(CommonStatusCodes.ERROR, "container " + containerId + " could not be read: " + e));
        }
        return new ContainerHolder(new Container(containerId, values), Status.RESULT_SUCCESS);
    }

    private static String expand(String value) {
        Matcher matcher = PROPERTY.matcher(value);
        StringBuffer expanded = new StringBuffer();
        while (matcher.find()) {
            String property = System.getProperty(matcher.group(1));
            matcher.appendReplacement(expanded, Matcher.quoteReplacement(property != null ? property : matcher.group()));
        }
        matcher.appendTail(expanded);
        return expanded.toString();
    }

    /** The container is read when the load is asked for, so the result is ready at once. */
    private static final class LoadedResult extends PendingResult<ContainerHolder> {
        private final ContainerHolder holder;
        private boolean canceled;

        LoadedResult(ContainerHolder holder) {
            this.holder = holder;
        }

        @Override
        public ContainerHolder await() {
            return holder;
        }

        @Override
        public ContainerHolder await(long time, TimeUnit unit) {
            return holder;
        }

        @Override
        public void cancel() {
            canceled = true;
        }

        @Override
        public boolean isCanceled() {
            return canceled;
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback) {
            if (!canceled) {
                callback.onResult(holder);
            }
        }

        @Override
        public void setResultCallback(ResultCallback<? super ContainerHolder> callback, long time, TimeUnit unit) {
            setResultCallback(callback);
        }
    }
}
