// Stand-in for the Pangle SDK's PAGConfig: the app ID and debug-log switch given to PAGSdk.init.
package com.bytedance.sdk.openadsdk.api.init;

public final class PAGConfig {
    private final String appId;
    private final boolean debugLog;

    private PAGConfig(String appId, boolean debugLog) {
        this.appId = appId;
        this.debugLog = debugLog;
    }

    public static final class Builder {
        private String appId;
        private boolean debugLog;

        public Builder() {}

        public Builder appId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder debugLog(boolean debugLog) {
            this.debugLog = debugLog;
            return this;
        }

        public PAGConfig build() {
            return new PAGConfig(appId, debugLog);
        }
    }
}
