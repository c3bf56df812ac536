// Stand-in for the AppDynamics OkHttp 3 hook (com.appdynamics.eumagent.runtime.networkrequests.OkHttp3): called on a
// request builder just before build(); it leaves the request as it is.
package com.appdynamics.eumagent.runtime.networkrequests;

public final class OkHttp3 {

    private OkHttp3() {
    }

    public static final class Request {

        private Request() {
        }

        public static final class Builder {

            private Builder() {
            }

            public static final class build {

                private build() {
                }

                public static void Enter(okhttp3.Request.Builder builder) {
                }
            }
        }
    }
}
