/*
 * Wraps an edit text with a clear button and a tap-catching foreground, so the search field acts
 * as a button until focused. While the foreground is visible, a tap advertises onSearchClick to
 * listeners; requestFocus hides it and opens the keyboard, clearFocus restores it and hides the
 * keyboard. A text watcher keeps the clear button visible only while text is present.
 */
package com.brabevel.core.map.views.search

import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.brabevel.core.R
import com.brabevel.core.map.helpers.extensions.addTextWatcher
import com.brabevel.core.map.helpers.extensions.clearText
import com.brabevel.core.map.helpers.extensions.hideKeyboard
import com.brabevel.core.map.helpers.extensions.showKeyboard
import com.brabevel.core.map.views.helper_views.PTRFrameLayout

class SearchEditText @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0) : PTRFrameLayout<SearchEditTextListener>(context,
        R.layout.view_search_edit_text, attrs, defStyleAttr) {

    var text: String
        get() = editText.text.toString()
        set(value) = editText.setText(value)

    /**
     * Property initializers run in declaration order before init, so these views exist when init
     * wires the listeners.
     */
    private val editText: EditText = findViewById(R.id.editTextSearch)
    private val clearButton: ImageView = findViewById(R.id.imageViewClear)
    private val foregroundView: View = findViewById(R.id.viewSearchForeground)

    init {
        foregroundView.setOnClickListener { onForegroundClick(this, it) }

        editText.addTextWatcher { clearButton.visibility = if (it.isNotEmpty()) View.VISIBLE else View.GONE }
        // Starts hidden because the watcher only reacts to later text changes.
        clearButton.visibility = View.GONE
        clearButton.setOnClickListener { onClearClick(this, it) }
    }

    override fun requestFocus(direction: Int, previouslyFocusedRect: Rect?): Boolean {
        foregroundView.visibility = View.GONE
        // The keyboard is shown whatever requestFocus returns.
        return editText.requestFocus().also { showKeyboard(editText) }
    }

    override fun clearFocus() {
        foregroundView.visibility = View.VISIBLE
        editText.clearFocus()
        hideKeyboard(editText)
    }

    /**
     * Adds to, rather than replaces, the watcher that drives the clear button's visibility.
     */
    fun addTextWatcher(watcher: (String) -> Unit) {
        editText.addTextWatcher(watcher)
    }

    companion object {
        private fun onForegroundClick(view: SearchEditText, clickedView: View) {
            view.advertise { it.onSearchClick() }
        }

        private fun onClearClick(view: SearchEditText, clearedView: View) {
            view.editText.clearText()
        }
    }
}
