/*
 * Base for the launcher's fragments. Subclasses supply a layout id, and can optionally supply a
 * title, a back button and toolbar visibility. onCreateView inflates the layout, and onViewCreated
 * then wires an optional toolbar view into the host activity's action bar. Static helpers show or
 * hide a view and report whether its visibility actually changed.
 */
package `in`.bravebex.launcher.fragments

import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import `in`.bravebex.launchers.base.R

abstract class BaseFragment : Fragment() {

    private var toolbar: Toolbar? = null

    companion object {

        /**
         * Returns true only when the view's visibility was actually switched.
         */
        fun updateVisibility(view: View, visible: Boolean) =
                if (visible)
                    showView(view)
                else
                    hideView(view)

        /**
         * Only a VISIBLE view becomes GONE. A null, INVISIBLE or already GONE view is left alone
         * and false is returned.
         */
        fun hideView(view: View?): Boolean {
            var visibilityChanged = false
            if (view != null && view.visibility == View.VISIBLE) {
                view.visibility = View.GONE
                visibilityChanged = true
            }
            return visibilityChanged
        }

        /**
         * A GONE or INVISIBLE view becomes VISIBLE. A null view or one that is already visible
         * returns false.
         */
        fun showView(view: View?): Boolean {
            var visibilityChanged = false
            if (view != null && view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
                visibilityChanged = true
            }
            return visibilityChanged
        }
    }

    protected abstract fun getLayoutId(): Int

    protected open fun getTitle(): CharSequence? = null

    protected open fun hasBackButton() = false

    protected open fun isToolbarVisible() = false

    /**
     * Used as the toolbar navigation handler, so the arrow behaves like the system back key.
     */
    protected fun goBack() =
            activity?.onBackPressed()

    /**
     * The view is inflated without attaching to container, because the fragment manager adds it
     * itself.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // If the layout has no view under this id, or that view is not a Toolbar, toolbar stays
        // null and all the setup below is skipped.
        toolbar = view.findViewById<View>(R.id.toolbar) as? Toolbar
        toolbar?.let {
            updateVisibility(it, isToolbarVisible())

            // A hidden toolbar is never installed as the action bar. A visible one is installed
            // only when the host is an AppCompatActivity.
            if (isToolbarVisible())
                (activity as? AppCompatActivity)?.let { appCompatActivity ->
                    appCompatActivity.setSupportActionBar(it)
                    val supportActionBar = appCompatActivity.supportActionBar
                    supportActionBar?.let { actionBar ->
                        if (hasBackButton()) {
                            actionBar.setDisplayHomeAsUpEnabled(true)
                            actionBar.setHomeButtonEnabled(true)
                            actionBar.setDisplayShowHomeEnabled(true)
                            // The options menu is enabled only for fragments that show a back
                            // button.
                            setHasOptionsMenu(true)
                            it.setNavigationOnClickListener({ goBack() })
                        }

                        // Applied whether or not a back button is shown. A null title is passed as
                        // an empty string.
                        actionBar.title = getTitle() ?: ""
                    }
                }
        }
    }
}
