package common.internal;

import com.google.android.gms.common.internal.RootTelemetryConfiguration;

public final class RootTelemetryConfigManager {
    private static final RootTelemetryConfiguration defaultConfig = new RootTelemetryConfiguration(0, false, false, 0, 0);
    private static RootTelemetryConfigManager instance;
    private RootTelemetryConfiguration config;

    private RootTelemetryConfigManager() {
    }

    /**
     * The synchronized method and the inner block lock the same class object. The instance is
     * created once, on first call.
     */
    public static synchronized RootTelemetryConfigManager getInstance() {
        RootTelemetryConfigManager rootTelemetryConfigManager;
        synchronized (RootTelemetryConfigManager.class) {
            if (instance == null) {
                instance = new RootTelemetryConfigManager();
            }
            rootTelemetryConfigManager = instance;
        }
        return rootTelemetryConfigManager;
    }

    /**
     * Not synchronized. Returns null until updateConfig has been called.
     */
    public RootTelemetryConfiguration getConfig() {
        return this.config;
    }

    /**
     * Null resets to the all-zero default, even over a newer config. Otherwise the new config is
     * kept only if its version is strictly larger, so an equal value keeps the current one.
     */
    public final synchronized void updateConfig(RootTelemetryConfiguration rootTelemetryConfiguration) {
        if (rootTelemetryConfiguration == null) {
            this.config = defaultConfig;
            return;
        }
        RootTelemetryConfiguration current = this.config;
        if (current == null || current.getVersion() < rootTelemetryConfiguration.getVersion()) {
            this.config = rootTelemetryConfiguration;
        }
    }
}
