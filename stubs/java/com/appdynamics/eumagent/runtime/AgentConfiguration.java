// Stand-in for the AppDynamics agent configuration (com.appdynamics.eumagent.runtime.AgentConfiguration): what the app
// hands to Instrumentation.start.
package com.appdynamics.eumagent.runtime;

import android.content.Context;

public final class AgentConfiguration {

    private final String appKey;
    private final Context context;

    private AgentConfiguration(Builder builder) {
        this.appKey = builder.appKey;
        this.context = builder.context;
    }

    public static Builder builder() {
        return new Builder();
    }

    String getAppKey() {
        return appKey;
    }

    Context getContext() {
        return context;
    }

    public static final class Builder {

        private String appKey;
        private Context context;

        public Builder withAppKey(String appKey) {
            this.appKey = appKey;
            return this;
        }

        public Builder withContext(Context context) {
            this.context = context;
            return this;
        }

        public AgentConfiguration build() {
            return new AgentConfiguration(this);
        }
    }
}
