/*
 * Reuses the permission step for a single app. After the base setup, it replaces the intro text
 * with a single-app message and lists the controller's missing permissions, one readable label per
 * line. Eight known permissions get labels from string resources; any other name is cut to the
 * part after its last dot.
 */
package `in`.bravebex.launcher.fragments

import android.Manifest
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.TextView
import `in`.bravebex.launchers.base.R

class SingleAppPermissionsFragment : PermissionsFragment() {
    fun getPermissionLabel(ctx: Context, permission: String?): String {
        return when (permission) {
            Manifest.permission.READ_EXTERNAL_STORAGE -> ctx.getString(R.string.permission_storage)
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> ctx.getString(R.string.permission_storage)
            Manifest.permission.INTERNET -> ctx.getString(R.string.permission_internet)
            Manifest.permission.ACCESS_NETWORK_STATE -> ctx.getString(R.string.permission_network_state)
            Manifest.permission.VIBRATE -> ctx.getString(R.string.permission_vibrate)
            Manifest.permission.CAMERA -> ctx.getString(R.string.permission_camera)
            Manifest.permission.RECORD_AUDIO -> ctx.getString(R.string.permission_record_audio)
            Manifest.permission.WAKE_LOCK -> ctx.getString(R.string.permission_wake_lock)
            else -> permission?.let {
                var permission = it
                // For example, "android.permission.READ_CONTACTS" becomes "READ_CONTACTS". A name
                // with no dot, or whose last dot is at position 0, stays whole, and null gives an
                // empty string.
                val index = permission.lastIndexOf(".")
                if (index > 0) {
                    permission = permission.substring(index + 1)
                }
                permission
            } ?: ""
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TextView>(R.id.permissions_intro_message)?.text =
                getString(R.string.permissions_message_single_app)

        // Both storage permissions map to one label, so distinct keeps it once, and blank labels
        // are dropped. The list is built once, when the view is created, and is not rebuilt on
        // resume.
        val permissionsList = getController().missingPermissions
                .map { getPermissionLabel(context!!, it).trim() }
                .filter { it.isNotEmpty() }
                .distinct().joinToString(separator = "\n")

        view.findViewById<TextView>(R.id.permissions_list_message)?.text = permissionsList
    }
}
