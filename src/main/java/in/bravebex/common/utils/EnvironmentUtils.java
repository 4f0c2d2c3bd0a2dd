/*
 * Reports whether a package is installed by asking the package manager for its info. A
 * NameNotFoundException means it is missing.
 */
package in.bravebex.common.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public final class EnvironmentUtils {
    private EnvironmentUtils() {
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
