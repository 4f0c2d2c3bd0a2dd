/*
 * Result callback that LauncherActivityBase.requestPermissions uses below API 23, where no runtime
 * permission dialog exists.
 */
package `in`.bravebex.launcher

interface OnRequestPermissionsResultCallback {
    fun onPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray)
}
