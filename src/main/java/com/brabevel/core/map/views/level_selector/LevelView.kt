/*
 * Draws one cell of a level selector: a square, centred name label with a small current-level
 * badge near the top-left corner and arrow images at the top and bottom edges. The init block
 * builds every part and hides the badge and arrows. setModel then fills the label and sets badge
 * visibility and text colour from the model together with the two enabled flags. The arrow views
 * are exposed for outside code to show.
 */
package com.brabevel.core.map.views.level_selector

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.AttrRes
import androidx.core.content.ContextCompat

import com.brabevel.UtilHolder
import com.brabevel.core.R
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel

internal class LevelView @JvmOverloads constructor(
    context: Context, attributeSet: AttributeSet? = null, @AttrRes defStyleAttr: Int = 0
) : FrameLayout(context, attributeSet, defStyleAttr) {
    private val nameText = TextView(context)
    private val currentLevelIndicator = ImageView(context)
    internal val arrowUpImg = ImageView(context)
    internal val arrowDownImg = ImageView(context)

    private var model: LevelViewModel? = null

    /**
     * Read only inside setModel, so changing either flag takes effect at the next setModel call,
     * not on the cell already shown.
     */
    var currentLevelIndicatorEnabled: Boolean = true
    var shownOnMapIndicatorEnabled: Boolean = true
    var showArrowUpImg: Boolean = false

    var showArrowDownImg: Boolean = false

    val levelModel: LevelViewModel?
        get() = this.model


    init {
        tag = "defaultLevelView"
        nameText.gravity = Gravity.CENTER
        nameText.setEms(4)
        nameText.setBackgroundResource(R.drawable.rect_white_round_corners_12dp)

        val size =
            resources.getDimensionPixelSize(R.dimen.level_selector_cell_size)
        // The label is a fixed square of level_selector_cell_size pixels in both dimensions; the
        // badge and arrows are added after it, so FrameLayout draws them over the label.
        val nameParams = LayoutParams(
            size, size
        )
        addView(nameText, nameParams)
        nameText.text = "1"


        currentLevelIndicator.setImageResource(R.drawable.ic_current_level)
        currentLevelIndicator.tag = "currentLevelIndicator"
        val indicatorParams = MarginLayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        val margin: Int = UtilHolder.util.dpToPx(2)
        indicatorParams.leftMargin = margin
        indicatorParams.topMargin = margin
        addView(currentLevelIndicator, indicatorParams)
        currentLevelIndicator.visibility = GONE





        arrowUpImg.setImageResource(R.drawable.ic_arrow_up)
        val arrowUpParams = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        arrowUpParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
        arrowUpParams.width = UtilHolder.util.dpToPx(16)
        arrowUpParams.height = UtilHolder.util.dpToPx(16)
        addView(arrowUpImg, arrowUpParams)
        arrowUpImg.visibility = GONE

        // The down arrow reuses the up-arrow drawable turned 180 degrees.
        arrowDownImg.setImageResource(R.drawable.ic_arrow_up)
        arrowDownImg.rotation = 180f
        val arrowDownParams = LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT
        )
        arrowDownParams.gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
        arrowDownParams.width = UtilHolder.util.dpToPx(16)
        arrowDownParams.height = UtilHolder.util.dpToPx(16)
        addView(arrowDownImg, arrowDownParams)
        arrowDownImg.visibility = GONE
    }


    /**
     * Keeps the model for levelModel. The badge appears only when currentLevelIndicatorEnabled and
     * the model's isUserCurrentLevel are both true; for example, a current level with the flag set
     * to false stays without a badge. The name turns selectedLevelTextColor only when
     * shownOnMapIndicatorEnabled and isShownOnMap are both true, and otherwise wood_smoke.
     */
    fun setModel(model: LevelViewModel) {
        this.model = model
        nameText.text = model.name
        currentLevelIndicator.setViewVisible(
            currentLevelIndicatorEnabled && model.isUserCurrentLevel
        )
        if (shownOnMapIndicatorEnabled && model.isShownOnMap) {
            nameText.setTextColor(
                ContextCompat.getColor(
                    context, R.color.selectedLevelTextColor
                )
            )
        } else {
            nameText.setTextColor(ContextCompat.getColor(context, R.color.wood_smoke))
        }

    }

    /**
     * Hides the badge without touching the stored model, so a later setModel can show it again.
     */
    fun hideLevelSelectorImage() {
        currentLevelIndicator.setViewVisible(false)
    }

}
