/*
 * Small helpers for any ContextWrapper. Int properties are kept in the private preferences file
 * named after the package plus "_preference", and strings are read from the manifest's application
 * meta-data. Each helper logs its result and catches its errors, so callers get a default value
 * instead of an exception.
 */
package `in`.bravebex.launcher

import android.content.ContextWrapper
import android.content.pm.PackageManager
import `in`.bravebex.common.utils.HLog

fun ContextWrapper.setIntProperty(tag: String, value: Int) {
    try {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a following getIntProperty already sees the new value.
        getSharedPreferences(packageName + "_preference", 0).edit().putInt(tag, value).apply()
        HLog.debug(javaClass.simpleName, "setProperty: " + value + "  " + tag)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun ContextWrapper.getIntProperty(tag: String, def: Int): Int {
    var value = def
    try {
        value = getSharedPreferences(packageName + "_preference", 0).getInt(tag, def)
        HLog.debug(javaClass.simpleName, "getProperty: " + value + "  " + tag)
    } catch (e: Exception) {
        e.printStackTrace()
    }

    return value
}

fun ContextWrapper.getMetaDataString(tag: String): String {
    var metaDataString: String
    try {
        val ai = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
        val bundle = ai.metaData
        // metaData is null when the manifest declares no meta-data; that NullPointerException is
        // caught below. A missing key also yields an empty string.
        metaDataString = bundle.getString(tag) ?: ""
    } catch (e: PackageManager.NameNotFoundException) {
        HLog.error(javaClass.simpleName, "Failed to load meta-data, NameNotFound: " + e.message)
        metaDataString = ""
    } catch (e: NullPointerException) {
        HLog.error(javaClass.simpleName, "Failed to load meta-data, NullPointer: " + e.message)
        metaDataString = ""
    }

    HLog.debug(javaClass.simpleName, "checkMetaTag: $tag value: $metaDataString")

    return metaDataString
}
