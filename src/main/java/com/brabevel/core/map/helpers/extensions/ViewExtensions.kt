/*
 * Kotlin extension helpers for common Android view chores: toasts, keyboard show and hide,
 * visibility, margins, inflation, text styling, tinting and dp-to-pixel conversion. Each helper
 * wraps one framework call and resolves resource ids through the view's own context. The
 * exceptions are px and getScreenSize, which read the system display metrics and need no context
 * at all.
 */
package com.brabevel.core.map.helpers.extensions

import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.FontRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import com.brabevel.ThreadUtils
import com.brabevel.core.nativecore.wrappers.Plog

/**
 * The fragment variants do nothing when the fragment has no context, for example when it is
 * detached.
 */
fun Fragment.toast(text: String, length: Int = Toast.LENGTH_SHORT) { context?.let { Toast.makeText(it, text, length).show() } }

fun Fragment.toast(@StringRes textRes: Int, length: Int = Toast.LENGTH_SHORT) { context?.let { Toast.makeText(it, textRes, length).show() } }

fun Context.toast(@StringRes textRes: Int, length: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, textRes, length).show()

fun Context.toast(text: String, length: Int = Toast.LENGTH_SHORT) = Toast.makeText(this, text, length).show()

/**
 * Will show the soft keyboard. Does nothing if it is not called from the main thread.
 */
fun showKeyboard(view: View) {
  if (!ThreadUtils.isMainThread()) {
      Plog.w("'showKeyboard' method should be called in main thread!")
    return
  }

  val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
}

/**
 * Will hide the soft keyboard. Does nothing if it is not called from the main thread.
 */
fun hideKeyboard(view: View) {
  if (!ThreadUtils.isMainThread()) {
    Plog.w("'hideKeyboard' method should be called in main thread!")
    return
  }

  val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
  imm.hideSoftInputFromWindow(view.windowToken, 0)
}

fun View.setBackgroundColorRes(@ColorRes color: Int) {
  setBackgroundColor(ContextCompat.getColor(context, color))
}

/**
 * Setting false uses GONE, which frees the view's layout space. The getter also reports false for
 * INVISIBLE views.
 */
inline var View.isVisible: Boolean
  get() {
    return visibility == View.VISIBLE
  }
  set(value) {
    visibility = if (value) View.VISIBLE else View.GONE
  }

/**
 * Setting true uses INVISIBLE, which keeps the view's layout space. Setting false always forces
 * VISIBLE, even on a view that was GONE.
 */
inline var View.isHidden: Boolean
  get() {
    return visibility == View.INVISIBLE
  }
  set(value) {
    visibility = if (value) View.INVISIBLE else View.VISIBLE
  }

/**
 * Sides left out are reset to 0 rather than kept. Views whose layout params carry no margins are
 * left untouched.
 */
fun View.setMargins(left: Int = 0, top: Int = 0, right: Int = 0, bottom: Int = 0) {
  (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
    it.setMargins(left, top, right, bottom)
    requestLayout()
  }
}

/**
 * The listener returns whatever the destination's dispatch returns, so this view consumes a touch
 * only when the destination handles it.
 */
fun View.delegateInteractions(destinationView: View) {
  setOnTouchListener { view, motionEvent ->
    destinationView.dispatchTouchEvent(motionEvent)
  }
}

fun View.inflater(): LayoutInflater = LayoutInflater.from(this.context)

/**
 * With the defaults, the new view gets layout params generated by this group but is not added to
 * it.
 */
fun ViewGroup.inflate(@LayoutRes layoutRes: Int, viewGroup: ViewGroup? = this, attachRoot: Boolean = false): View {
  return LayoutInflater.from(context).inflate(layoutRes, viewGroup, attachRoot)
}

fun TextView.trimmedText(): String = this.text.toString().trim()

fun View.setViewVisible(visible: Boolean) {
  visibility = if (visible) View.VISIBLE else View.GONE
}

fun TextView.setTextRes(@StringRes textRes: Int, vararg params: Any) {
  this.text = context.getString(textRes, *params)
}

fun TextView.setTextColorRes(@ColorRes color: Int) {
  this.setTextColor(ContextCompat.getColor(context, color))
}

/**
 * The single-argument overload only exists from API 23, so older devices go through the
 * context-taking variant.
 */
fun TextView.setTextAppearanceRes(@StyleRes textAppearance: Int) {
  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    this.setTextAppearance(textAppearance)
  } else {
    this.setTextAppearance(context, textAppearance)
  }
}

fun TextView.setFont(@FontRes font: Int) {
  typeface = ResourcesCompat.getFont(context, font)
}

fun EditText.clearText() {
  setText("")
}

/**
 * Only afterTextChanged forwards anything, passing the whole current text after each edit.
 */
fun EditText.addTextWatcher(watcher: (String) -> Unit) = addTextChangedListener(object : TextWatcher {
  override fun afterTextChanged(s: Editable) {
    watcher(s.toString())
  }

  override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

  override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }
})

fun ImageView.setTint(@ColorRes colorRes: Int) {
  setColorFilter(ContextCompat.getColor(context, colorRes))
}

/**
 * The result is truncated, not rounded. For example, 10.px at density 2.625 gives 26.25, which
 * becomes 26.
 */
val Number.px: Int
  get() {
    return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, this.toFloat(), Resources.getSystem().displayMetrics).toInt()
  }

/**
 * The pair is width first, then height, both in pixels from the system display metrics.
 */
fun getScreenSize(): Pair<Int, Int> = Resources.getSystem().displayMetrics.let { Pair(it.widthPixels, it.heightPixels) }

fun View.getColor(@ColorRes colorResId: Int) = ContextCompat.getColor(context, colorResId)
