/*
 * Shows a dialog filled from a PtrDialogModel. The constructor inflates the layout, fills it
 * through setModel and makes the window background transparent. setModel can be called again later
 * to refill the same views. Button taps go to the listeners stored by setButtonClickListener, and
 * a button with no listener simply dismisses the dialog.
 */
package com.brabevel.core.map.views.helper_views

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import androidx.annotation.DrawableRes
import com.brabevel.PtrDialogBinding
import com.brabevel.core.map.helpers.extensions.setMargins
import com.brabevel.core.map.helpers.extensions.setViewVisible

/**
 * Stylised dialog
 */
class PTRDialog(context: Context, ptrDialogModel: PtrDialogModel) : Dialog(context) {

    private var positiveListener: DialogInterface.OnClickListener? = null
    private var negativeListener: DialogInterface.OnClickListener? = null

    private var _binding: PtrDialogBinding? = null

    /**
     * This getter throws if it is read while _binding is null, so the init block assigns _binding
     * before it calls setModel.
     */
    private val binding: PtrDialogBinding
        get() = _binding!!

    init {
        _binding = PtrDialogBinding.inflate(LayoutInflater.from(context))
        setContentView(binding.root)
        setModel(ptrDialogModel)
        window?.setBackgroundDrawableResource(android.R.color.transparent)
    }

    /**
     * Returns this so the call can be chained after construction. If no secondary listener is
     * passed, the secondary button just dismisses the dialog.
     */
    fun setButtonClickListener(clickListener: DialogInterface.OnClickListener, secondaryClickListener: DialogInterface.OnClickListener? = null): PTRDialog {
        this.positiveListener = clickListener
        this.negativeListener = secondaryClickListener
        return this
    }


    private fun onPositiveClicked(view: View) {
        // onClick returns Unit, which is never null, so dismiss runs only when no listener is set.
        // A listener that is set must dismiss the dialog itself.
        positiveListener?.onClick(this, DialogInterface.BUTTON_POSITIVE) ?: dismiss()
    }

    private fun onNegativeClicked(view: View) {
        negativeListener?.onClick(this, DialogInterface.BUTTON_NEGATIVE) ?: dismiss()
    }

    fun setModel(model: PtrDialogModel) {
        with(binding) {
            // A resource id of 0 means no icon, so the image view is hidden and no resource is
            // loaded.
            ptrDialogImg.setViewVisible(model.iconDrawableResId != 0)
            if (model.iconDrawableResId != 0) {
                ptrDialogImg.setImageResource(model.iconDrawableResId)
            }
            ptrDialogBigTv.setViewVisible(model.bigTextString != null)
            ptrDialogBigTv.text = model.bigTextString
            ptrDialogSmallTv.setViewVisible(model.smallTextString != null)
            ptrDialogSmallTv.text = model.smallTextString
            primaryPtrDialogButton.text = model.buttonText

            if (model.secondaryButtonText != null) {
                secondaryPtrDialogButton.text = model.secondaryButtonText
                secondaryPtrDialogButton.visibility = View.VISIBLE
            }
            else {
                secondaryPtrDialogButton.visibility = View.GONE
                primaryPtrDialogButton.setMargins(0, 0, 0, 0)
            }

            // The click handlers are attached again on every setModel call. They read the listener
            // fields only when a button is tapped, so setButtonClickListener works whether it is
            // called before or after setModel.
            primaryPtrDialogButton.setOnClickListener {
                onPositiveClicked(it)
            }
            secondaryPtrDialogButton.setOnClickListener {
                onNegativeClicked(it)
            }
        }
    }

    data class PtrDialogModel(
        @DrawableRes val iconDrawableResId: Int = 0,
        val bigTextString: String? = null,
        val smallTextString: String? = null,
        val buttonText: String,
        val secondaryButtonText: String? = null
        )
}
