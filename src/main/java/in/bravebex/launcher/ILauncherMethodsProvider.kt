/*
 * The step-flow operations and permission list that LauncherActivityBase exposes through this
 * interface.
 */
package `in`.bravebex.launcher

interface ILauncherMethodsProvider {
    fun showNextStep()
    fun requestRequiredPermissions()
    fun pushCurrentStep()

    val missingPermissions: List<String>
}
