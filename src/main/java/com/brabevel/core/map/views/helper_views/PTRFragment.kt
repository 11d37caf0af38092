/*
 * Base fragment that inflates an optional layout and runs subclass lifecycle hooks only if the
 * core instance existed when the activity was created. onActivityCreated records whether
 * getPointr() was non-null and then calls handleOnActivityCreated. onResume and onStop check that
 * record before calling onPointrResume and onPointrStop. Keyboard, toast and colour helpers work
 * on the fragment's view or context.
 */
package com.brabevel.core.map.views.helper_views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.brabevel.core.management.Pointr
import com.brabevel.core.map.helpers.PendingTasksHandler
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.positioning.model.CalculatedLocation

abstract class PTRFragment @JvmOverloads constructor(@LayoutRes private val layoutResId: Int? = null) : Fragment() {

    /**
     * Set only in onActivityCreated and never reset here; it gates both the resume hook and the
     * stop hook.
     */
    private var activityCreated = false

    /**
     * Holds work until the fragment is ready for it; subclasses start it when their view is ready.
     */
    internal open val fragmentReadyTaskHandler: PendingTasksHandler = PendingTasksHandler()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // With no layout id, nothing is inflated and the fragment has a null view.
        return layoutResId?.let { inflater.inflate(it, container, false) }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

        // When the core instance is absent, the flag stays false, so the creation hook and all
        // later resume and stop hooks are skipped.
        if (Pointr.getPointr() == null) {
            Plog.w("Pointr is null. Did you call Pointr.with(Context applicationContext, LicenseKey licenseKey) before?")
            return
        } else {
            activityCreated = true
            handleOnActivityCreated(savedInstanceState)
        }
    }

    override fun onResume() {
        super.onResume()
        if (activityCreated) {
            onPointrResume()
        }
    }

    override fun onStop() {
        super.onStop()
        if (activityCreated) {
            onPointrStop()
        }
    }

    protected open fun onPointrResume() {}

    protected open fun onPointrStop() {}

    internal open fun handleOnActivityCreated(savedInstanceState: Bundle?) {}

    fun hideKeyboard() {
        val fragmentView = this.view
        CalculatedLocation()
        // Does nothing when the view has not been created yet or has already been destroyed.
        if (fragmentView != null && fragmentView.context != null) {
            val manager = fragmentView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            manager.hideSoftInputFromWindow(fragmentView.windowToken, 0)
        }
    }

    fun showKeyboard(et: EditText) {
        val manager = et.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        et.requestFocus()
        manager.showSoftInput(et, 0)
    }

    fun toast(@StringRes stringResId: Int) {
        toast(getString(stringResId))
    }

    fun toast(text: String?) {
        // The string template turns a null text into the literal "null" instead of failing.
        Toast.makeText(context, "$text", Toast.LENGTH_LONG).show()
    }

    @ColorInt
    fun getColor(@ColorRes colorResId: Int): Int {
        // Returns 0, which is transparent, when the fragment has no context.
        return context?.let { ContextCompat.getColor(it, colorResId) } ?: 0
    }
}
