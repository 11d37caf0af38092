/*
 * Builds an overlay with a 150 dp joystick at the bottom centre and four small buttons on its
 * corners. Two of the buttons step the joystick's displayed level through the selected building's
 * level list, and two pass a direction string to the joystick to change building. The joystick
 * reads the selected level and map rotation back through the JoystickListener callbacks, which
 * reach the controller held weakly in mapDataWorker. On attach, the view searches its siblings for
 * a MapView and sets its visibility only if it finds one.
 */
package com.brabevel.core.map.views.helper_views.joystick

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.mapbox.mapboxsdk.maps.MapView
import com.brabevel.MapLevelController
import com.brabevel.core.R
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.helpers.UnitUtil
import com.brabevel.core.map.models.JoystickListener
import com.brabevel.core.nativecore.wrappers.Plog
import java.lang.ref.WeakReference

class PinControlView @JvmOverloads constructor(context: Context,
                                               attrs: AttributeSet? = null,
                                               defStyleAttr: Int = 0)
    : RelativeLayout(context, attrs, defStyleAttr), JoystickListener {

    /**
     * Outside code must set this before the level buttons or the callbacks can do anything. Every
     * read goes through get(), so an unset or collected controller yields null, which makes the
     * level handlers return early and the callbacks return null.
     */
    internal var mapDataWorker: WeakReference<MapLevelController>? = null

    private lateinit var levelUpButton: Button
    private lateinit var levelDownButton: Button
    private lateinit var buildingUpButton: Button
    private lateinit var buildingDownButton: Button

    /**
     * This is nullable because onDetachedFromWindow drops it, so every use goes through a
     * null-safe call.
     */
    private var joystickView: PinJoystickView? = null

    init {
        val resources = context.resources
        val displayMetrics = resources.displayMetrics
        val densityDpi = displayMetrics.densityDpi

        joystickView = PinJoystickView(context)
        joystickView?.setListener(this)
        // The buttons' RelativeLayout rules anchor to this id, so it must be set before they are
        // built.
        joystickView?.id = generateViewId()

        run { // set layout rules for the joystick
            val diameterPixel = UnitUtil.convertDpToPixel(150F, densityDpi.toFloat()).toInt()
            val layoutParams = RelativeLayout.LayoutParams(diameterPixel, diameterPixel)

            layoutParams.addRule(CENTER_HORIZONTAL)
            layoutParams.addRule(ALIGN_PARENT_BOTTOM)

            joystickView?.layoutParams = layoutParams
            joystickView?.let { addView(it) }
        }

        run { // value buttons
            val sizePixel = UnitUtil.convertDpToPixel(38F, densityDpi.toFloat()).toInt()

            // The same drawable instance becomes the background of all four buttons, so any change
            // to it shows on each of them.
            val background = GradientDrawable()
            background.setColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.white)))
            background.cornerRadius = 30F

            levelUpButton = Button(context)
            levelUpButton.text = "+"
            levelUpButton.setTextColor(ContextCompat.getColor(context, R.color.blue))
            levelUpButton.id = generateViewId()
            levelUpButton.background = background

            // ALIGN_START with ALIGN_TOP places "+" on the joystick square's top-start corner. "-"
            // uses end/top, "f+" uses start/bottom and "f-" uses end/bottom.
            var layoutParams = RelativeLayout.LayoutParams(sizePixel, sizePixel)
            joystickView?.id?.let { joystickId ->
                layoutParams.addRule(ALIGN_START, joystickId)
                layoutParams.addRule(ALIGN_TOP, joystickId)
            }

            levelUpButton.layoutParams = layoutParams
            addView(levelUpButton)

            levelDownButton = Button(context)
            levelDownButton.text = "-"
            levelDownButton.setTextColor(ContextCompat.getColor(context, R.color.blue))
            levelDownButton.id = generateViewId()
            levelDownButton.background = background

            layoutParams = RelativeLayout.LayoutParams(sizePixel, sizePixel)
            joystickView?.id?.let { joystickId ->
                layoutParams.addRule(ALIGN_END, joystickId)
                layoutParams.addRule(ALIGN_TOP, joystickId)
            }

            levelDownButton.layoutParams = layoutParams
            addView(levelDownButton)

            buildingUpButton = Button(context)
            buildingUpButton.text = "f+"
            buildingUpButton.id = generateViewId()
            buildingUpButton.setTextColor(ContextCompat.getColor(context, R.color.blue))
            buildingUpButton.background = background

            layoutParams = RelativeLayout.LayoutParams(sizePixel, sizePixel)
            joystickView?.id?.let { joystickId ->
                layoutParams.addRule(ALIGN_START, joystickId)
                layoutParams.addRule(ALIGN_BOTTOM, joystickId)
            }

            buildingUpButton.layoutParams = layoutParams
            addView(buildingUpButton)

            buildingDownButton = Button(context)
            buildingDownButton.text = "f-"
            buildingDownButton.id = generateViewId()
            buildingDownButton.setTextColor(ContextCompat.getColor(context, R.color.blue))
            buildingDownButton.background = background

            layoutParams = RelativeLayout.LayoutParams(sizePixel, sizePixel)
            joystickView?.id?.let { joystickId ->
                layoutParams.addRule(ALIGN_END, joystickId)
                layoutParams.addRule(ALIGN_BOTTOM, joystickId)
            }

            buildingDownButton.layoutParams = layoutParams
            addView(buildingDownButton)
        }

        // The 100 dp bottom padding lifts the bottom-aligned joystick and its corner buttons above
        // the lower edge of this view.
        val bottomPadding = UnitUtil.convertDpToPixel(100F, densityDpi.toFloat()).toInt()
        setPadding(0, 0, 0, bottomPadding)

        // This must run after the four lateinit buttons are assigned above; otherwise reading them
        // throws.
        setupClickListeners()
    }

    private fun setupClickListeners() {
        // Each listener hands this view to the matching companion handler, which reads the
        // joystick and controller from it.
        levelUpButton.setOnClickListener { onLevelUpClicked(this, it) }
        levelDownButton.setOnClickListener { onLevelDownClicked(this, it) }
        buildingUpButton.setOnClickListener { onBuildingUpClicked(this, it) }
        buildingDownButton.setOnClickListener { onBuildingDownClicked(this, it) }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Visibility is settled here because bindPinControls reads parent, which is only set once
        // the view is attached.
        bindPinControls(true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        // The listener is cleared first so the joystick stops calling back into this view, and
        // then both references are released.
        joystickView?.clearListener()
        removeView(joystickView)
        joystickView = null
        mapDataWorker = null
    }

    fun bindPinControls(bind: Boolean) {
        // The parent must be a ViewGroup; the unchecked cast fails for a null parent or any other
        // kind.
        val parentView = parent as ViewGroup

        var mapView: MapView? = null

        // Only direct siblings are scanned, and the first MapView found is used.
        for (i in 0 until parentView.childCount) {
            val child = parentView.getChildAt(i)

            if (child is MapView) {
                mapView = child
                break
            }
        }

        // Without a sibling MapView, a warning is logged and the current visibility stays as it
        // is, whatever bind was.
        if (mapView == null) {
            Plog.w(NO_MAP_ERROR + ", pin controls won't work")
            return
        }

        // GONE, rather than INVISIBLE, also removes the view from its parent's layout.
        val visibility = if (bind) View.VISIBLE else View.GONE
        setVisibility(visibility)
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //
    // Joystick listener
    //
    ////////////////////////////////////////////////////////////////////////////////////////////////

    override fun onJoystickRequestedDisplayedLevel(): Level? {
        // This is null when mapDataWorker is unset or its controller has been collected.
        return mapDataWorker?.get()?.selectedLevel
    }

    override fun onJoystickRequestedDisplayedRotation(): Double? {
        // The call follows the controller, its fragment reference and then the map fragment; a
        // null at any link returns null.
        return mapDataWorker?.get()?.fragmentRef?.get()?.mapFragment?.rotationalDirection;
    }

    companion object {
        ////////////////////////////////////////////////////////////////////////////////////////////////
        //
        // On Clicks
        //
        ////////////////////////////////////////////////////////////////////////////////////////////////

        const val NO_MAP_ERROR = "There should be a PointrTileMap in the same hierarchy level with DebugConsole"

        private fun onLevelUpClicked(pinControlView: PinControlView, clickedView: View) {
            // The joystick's current level is read from its position, so the controller's selected
            // level plays no part in stepping.
            val currentLevelIndex: Int? = pinControlView.joystickView?.position?.level?.index
            val building = pinControlView.mapDataWorker?.get()?.selectedBuilding ?: return

            building.levels?.let {
                // The match is on Level.index, not on list position; the result is -1 when
                // currentLevelIndex is null or no level has that index.
                var currentIndex = it.indexOfFirst { element ->
                    currentLevelIndex?.equals(element.index) ?: false
                }
                // For example, with level indexes [0, 1, 2] and the joystick on index 1, the
                // position is 1 and 1 < 2, so levels[2] is shown. On index 2 the check fails and
                // nothing changes. A position of -1 passes the check, so levels[0] is shown.
                it.takeIf { currentIndex < it.size - 1 }?.let {
                    currentIndex = it.indexOfFirst { element ->
                        currentLevelIndex?.equals(element.index) ?: false
                    }
                    pinControlView.joystickView?.setDisplayedLevel(it[currentIndex + 1])
                }
            }

        }

        private fun onLevelDownClicked(pinControlView: PinControlView, clickedView: View) {
            val currentLevelIndex = pinControlView.joystickView?.position?.level?.index
            val building = pinControlView.mapDataWorker?.get()?.selectedBuilding ?: return

            building.levels?.let {
                var currentIndex = it.indexOfFirst { element ->
                    currentLevelIndex?.equals(element.index) ?: false}
                // Requiring a position above 0 stops at the first level and also rejects -1, so a
                // not-found level never moves down.
                it.takeIf { currentIndex > 0 }?.let {
                    currentIndex = it.indexOfFirst { element ->
                        currentLevelIndex?.equals(element.index) ?: false}
                    // For example, with level indexes [0, 1, 2] and the joystick on index 2, the
                    // position is 2, so levels[1] is shown.
                    pinControlView.joystickView?.setDisplayedLevel(it[currentIndex - 1])
                }
            }
        }

        private fun onBuildingUpClicked(pinControlView: PinControlView, clickedView: View) {
            // The building buttons skip the controller entirely and leave the meaning of "up" and
            // "down" to the joystick.
            pinControlView.joystickView?.changeBuilding("up")
        }

        private fun onBuildingDownClicked(pinControlView: PinControlView, clickedView: View) {
            pinControlView.joystickView?.changeBuilding("down")
        }
    }
}
