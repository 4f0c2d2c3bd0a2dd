/*
 * Holds the package name that isShellInstalled checks to decide whether the shell app is
 * installed.
 */
package `in`.bravebex.launcher

interface Constants {
    companion object {
        val shellPackageName = "in.bravebex.shell"
    }
}
