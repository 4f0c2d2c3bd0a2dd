/*
 * Base for the launcher's step fragments. getController gives the host activity as the
 * ILauncherMethodsProvider that moves the startup flow on.
 */
package `in`.bravebex.launcher.fragments

import `in`.bravebex.launcher.ILauncherMethodsProvider

abstract class LauncherFragment : BaseFragment() {

    protected fun getController() = activity as ILauncherMethodsProvider
}
