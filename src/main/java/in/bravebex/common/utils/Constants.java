package in.bravebex.common.utils;

import android.text.TextUtils;

/**
 * Scene distances and the servers' base URLs. The launcher picks the stage or production server
 * from the manifest's "in.bravebex.launchers.base.stage" meta-data; a server URL set from the
 * "in.bravebex.launchers.base.server" meta-data takes the place of both and of the store's pages.
 */
public final class Constants {
    // a shown scene sits where the cursor (14.8) and the action bars' arc (radius 15) are; under a
    // dialogue it recedes as far as the details scene does (its controls at 15, pushed back 9)
    public static final float DEFAULT_DISTANCE = 15f;
    public static final float DIALOGUE_BACKGROUND_DISTANCE = 24f;

    private static final String PRODUCTION_URL = "https://api.launcher.example";
    private static final String STAGE_URL = "https://stage.launcher.example";
    private static final String STORE_URL = "https://play.google.com";

    private static volatile boolean stageEnabled;
    private static volatile String serverUrl;

    private Constants() {
    }

    public static void setStageEnabled(boolean enabled) {
        stageEnabled = enabled;
    }

    public static void setServerUrl(String url) {
        serverUrl = TextUtils.isEmpty(url) ? null : url;
    }

    public static String getBaseUrl() {
        final String server = serverUrl;
        return server != null ? server : stageEnabled ? STAGE_URL : PRODUCTION_URL;
    }

    public static String getApiUrl() {
        return getBaseUrl();
    }

    public static String getStoreUrl() {
        final String server = serverUrl;
        return server != null ? server : STORE_URL;
    }
}
