/*
 * Holds the app context and hands out shared helpers: a memory cache, a file cache, fixed
 * interpolator instances, and string and resource lookups. It also reads and writes typed values
 * in a private preferences file named after the package. Preference access catches any exception
 * and falls back to the caller's default. Two values are read lazily and cached: the auto-click
 * flag, reset by any boolean write, and the current skybox index, checked against the skybox list.
 */
package in.bravebex.common.framework;

import android.content.Context;
import android.content.res.Resources;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import in.bravebex.common.components.SkyboxItem;
import in.bravebex.common.utils.FileCache;
import in.bravebex.common.utils.HLog;
import in.bravebex.common.utils.MemoryCache;

import java.util.ArrayList;

public class ResourcesManager {
    private static final String logTag = ResourcesManager.class.getSimpleName();

    /**
     * Static, yet replaced on every constructor call, so the most recently built ResourcesManager
     * decides the cache that all instances return.
     */
    private static MemoryCache memoryCache = null;
    private static FileCache fileCache = null;

    private Context context = null;
    /**
     * Tri-state cache for the auto-click preference: -1 means not read yet, 1 enabled, 0 disabled.
     */
    private int autoClickState = -1;
    /**
     * Stays -1 until the first lookup in getCurrentSkybox with a non-empty list; after that the
     * chosen index is kept.
     */
    private int skyboxIndex = -1;
    private int defaultSkyboxIndex = 0;
    private ArrayList<SkyboxItem> skyboxItems = new ArrayList<SkyboxItem>();

    private LinearInterpolator linearInterpolator = new LinearInterpolator();
    private AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
    private AccelerateDecelerateInterpolator accelerateDecelerateInterpolator = new AccelerateDecelerateInterpolator();
    private DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public ResourcesManager(Context context) {
        this.context = context;

        memoryCache = new MemoryCache();

        fileCache =
                new FileCache(context);
    }

    public int getIntProperty(String key, int defaultValue) {
        try {
            // Any failure, a null context included, leaves the passed default in place, so the
            // caller always gets a value back.
            defaultValue = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE).getInt(key, defaultValue);
            HLog.debug(logTag, "getProperty: " + defaultValue + "  " + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public MemoryCache getMemoryCache() {
        return memoryCache;
    }

    public String getString(int messageId) {
        return context.getString(messageId);
    }

    public void setBooleanProperty(String key, boolean value) {
        // Reset before the write for every key, not just the auto-click one, so the next
        // isAutoClickEnabled rereads the file. apply updates the in-memory values at once and
        // writes to disk in the background.
        autoClickState = -1;
        try {
            context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
            HLog.debug(logTag, "setProperty: " + value + "  " + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Context getContext() {
        return context;
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        try {
            defaultValue = context.getSharedPreferences(context.getPackageName() + "_preference", Context.MODE_PRIVATE).getBoolean(key, defaultValue);
            HLog.debug(logTag, "getProperty: " + defaultValue + "  " + key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return defaultValue;
    }

    public Resources getResources() {
        return context != null ?
                context.getResources() :
                null;

    }

    public void clearMemoryCache() {
        memoryCache.clear();
    }

    public boolean isAutoClickEnabled() {
        // Treated as enabled when the preference was never written.
        if (autoClickState == -1) {
            autoClickState = getBooleanProperty("PREFERENCE_AUTOCLICK", true) ? 1 : 0;
        }
        return autoClickState == 1;
    }

    public LinearInterpolator getLinearInterpolator() {
        return linearInterpolator;
    }

    public AccelerateInterpolator getAccelerateInterpolator() {
        return accelerateInterpolator;
    }

    public DecelerateInterpolator getDecelerateInterpolator() {
        return decelerateInterpolator;
    }

    public SkyboxItem getCurrentSkybox() {
        // While the list is empty nothing is read and null is returned, so the lookup is tried
        // again on a later call. A stored index outside the list falls back to defaultSkyboxIndex:
        // with 3 items, a stored 5 or a missing value (-1) both give 0.
        if (skyboxIndex == -1 && !skyboxItems.isEmpty()) {
            skyboxIndex = getIntProperty("skybox_index", -1);
            if (skyboxIndex < 0 || skyboxIndex >= skyboxItems.size()) {
                skyboxIndex = defaultSkyboxIndex;
            }
        }
        return skyboxIndex >= 0 && skyboxIndex < skyboxItems.size() ? skyboxItems.get(skyboxIndex) : null;
    }
}
