/*
 * A map overlay that shows the current level as one collapsed cell and expands into a scrolling
 * list of all levels. levelViewModelList is handed to LevelAdapter in init, and updateLevelsList
 * refills it and pushes it to the adapter. A tap on the collapsed cell calls
 * onLevelSelectorClicked, and a pick in the list calls onLevelSelected. Both reach
 * LevelSelectorEventListener instances through the weakly held advertiser. Expanding grows the
 * recycler to one row per level, capped at this view's height. Collapsing shrinks it back to
 * cellSize and shows the cell again after 300 ms. showLevelSelectorView decides whether the
 * collapsed cell may reappear.
 */
package com.brabevel.core.map.views.level_selector

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.PointF
import android.graphics.Rect
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.LevelSelectorBinding
import com.brabevel.advertise
import com.brabevel.core.R
import com.brabevel.core.management.PTRListener
import com.brabevel.core.management.models.Level
import com.brabevel.core.map.helpers.AnimUtils
import com.brabevel.core.map.helpers.extensions.setViewVisible
import com.brabevel.core.map.models.events_listeners.LevelSelectorEventListener
import com.brabevel.core.map.viewmodels.level_selector.LevelViewModel
import com.brabevel.core.nativecore.wrappers.Plog
import com.brabevel.core.util.PTRAdvertiserImpl
import java.lang.ref.WeakReference

/**
 * Enables [Level] selection on map.
 */
@SuppressLint("ClickableViewAccessibility")
class LevelSelectorView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0,
) :
        FrameLayout(context, attrs, defStyleAttr) {

    companion object {
        private fun showLevelView(binding: LevelSelectorBinding) {
            binding.levelView.visibility = View.VISIBLE
        }

        /**
         * Handle view click internally and request any level selector listeners.
         */
        private fun handleClick(selector: LevelSelectorView, view: View) {
            (selector.advertiser?.get())?.let {
                // Listeners that are not LevelSelectorEventListener fail the safe cast and are
                // skipped. A null advertiser, or one that has been collected, sends nothing.
                it.advertise { listener: PTRListener ->
                    (listener as? LevelSelectorEventListener)?.onLevelSelectorClicked(selector)
                }
            }
        }

        /**
         * Handle touch event to hide view.
         */
        private fun handleTouch(
                recyclerView: RecyclerView,
                selector: LevelSelectorView,
                view: View,
                event: MotionEvent,
        ): Boolean {
            val eventOrigin = PointF(event.rawX, event.rawY)
            var isTouchInsideView = false

            // While the recycler is GONE, isTouchInsideView stays false, so every touch collapses
            // the list.
            if (recyclerView.visibility != View.GONE) {
                val globalVisibleRect = Rect()
                recyclerView.getGlobalVisibleRect(globalVisibleRect)

                isTouchInsideView = globalVisibleRect.contains(eventOrigin.x.toInt(), eventOrigin.y.toInt())
            }

            if (!isTouchInsideView) {
                selector.collapseSelections()
            }

            // Returning false leaves the event to the recycler, so it still scrolls and handles
            // row clicks.
            return false
        }
    }


    /**
     * This instance is the one handed to LevelAdapter in init. It is also the list searched by
     * indexOf for scrolling and arrow state, so it is refilled in place rather than replaced.
     */
    private val levelViewModelList: ArrayList<LevelViewModel> = ArrayList()

    /**
     * A list of the available [levels][LevelViewModel].
     */
    val levels: ArrayList<LevelViewModel>
        get() = levelViewModelList

    /**
     * The pixel height of one cell, read in init. It is the recycler's starting height and the
     * height it collapses back to.
     */
    private var cellSize = 0

    /**
     * Held weakly, so once the advertiser is collected, get() returns null and events stop being
     * forwarded.
     */
    internal var advertiser: WeakReference<PTRAdvertiserImpl<PTRListener>?>? = null
    /**
     * While false, collapseSelections and setSelectedLevelModel do not make the collapsed cell
     * visible, and updateLevelsList hides the whole view with GONE.
     */
    var showLevelSelectorView = true

    /**
     * Set or get the current [selected][LevelViewModel] level.
     */
    fun setSelectedLevelModel(levelViewModel: LevelViewModel, shouldUpdateUiPosition: Boolean = true) {
        // Shown flags are rewritten only when the new model is shown, so only the matching level
        // is marked as shown. User-current flags are rewritten only when the new model is the
        // user's level; otherwise the old flags stay.
        levelViewModelList.forEach { model ->
            if (levelViewModel.isShownOnMap) {
                // Example: with levels A, B and C and an incoming B flagged as shown, A and C
                // become false and B becomes true.
                model.isShownOnMap = model.level == levelViewModel.level
            }
            if (levelViewModel.isUserCurrentLevel) {
                model.isUserCurrentLevel = levelViewModel.level == model.level
            }
        }
        // Set after the loop, so the loop's choice of whether to rewrite the other flags uses the
        // incoming flag value.
        levelViewModel.isShownOnMap = true

        binding.run {
            if (shouldUpdateUiPosition) {
                levelView.setModel(levelViewModel)
                levelSelectorRecyclerView.adapter?.let {
                    // This unchecked cast relies on init having installed a LevelAdapter; any
                    // other adapter throws here.
                    it as LevelAdapter
                    val chips = it.getItems { item -> item.level == levelViewModel.level }
                    // Exactly one matching item is required. With zero or duplicate matches, no
                    // adapter item is updated and only an error is logged.
                    if (chips.size == 1) {
                        val matchingChip = chips.last()
                        matchingChip.isUserCurrentLevel = levelViewModel.isUserCurrentLevel
                        matchingChip.isShownOnMap = levelViewModel.isShownOnMap
                    } else Plog.e("Could not find Level: ${levelViewModel.level.title} on RecyclerView.Adapter items")
                }
            }
            if (showLevelSelectorView) {
                levelView.visibility = VISIBLE
            }
            // This refresh runs even when shouldUpdateUiPosition is false, so rows still redraw
            // the flags rewritten in the loop.
            levelSelectorRecyclerView.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Read from the level view, so it is the model last passed to setModel.
     */
    val selectedLevelModel: LevelViewModel?
        get() = binding.levelView.levelModel

    /**
     * Set visibility of the level selector for map-rwo level visibilities
     */
    fun setLevelSelectorVisibility(level: Level?) {
        // A non-null level shows both views. For null, INVISIBLE hides them but keeps their layout
        // space.
        level?.let {
            /** If the level selector should be visible for provided level */
            binding.levelSelectorRecyclerView.visibility = VISIBLE
            binding.levelView.visibility = VISIBLE
        } ?: run {
            /** If the level selector should not be visible for provided level */
            binding.levelSelectorRecyclerView.visibility = INVISIBLE
            binding.levelView.visibility = INVISIBLE
        }
    }

    /**
     * Expand selections
     */
    fun expandSelections() {
        // With no levels there is no row to scroll to or expand, so the method returns before
        // touching the recycler.
        if (levelViewModelList.size == 0) {
            Plog.e("LevelSelectorView no levels")
            return
        }

        binding.run levelBinding@ {
            // indexOf returns -1 when the cell has no model or its model is not in the list, and
            // then no scroll happens.
            val currentLevelIndex = levelViewModelList.indexOf(levelView.levelModel)
            val layoutManager = levelSelectorRecyclerView.layoutManager

            if (currentLevelIndex != -1 && layoutManager != null) {
                layoutManager.scrollToPosition(currentLevelIndex)
            }

            // Example: 5 levels × a 48 px cell = 240 px, and with this view 200 px tall, the
            // recycler animates to 200 px. Before layout levelView.height is 0, which gives a
            // target of 0.
            val requestedRecyclerHeight = levelViewModelList.size * levelView.height
            val actualRecyclerHeight = minOf(height, requestedRecyclerHeight)

            levelSelectorRecyclerView.startAnimation(
                    AnimUtils.HeightAnimation(
                            levelSelectorRecyclerView,
                            actualRecyclerHeight
                    )
            )

            // The collapsed cell is hidden while the expanded list takes its place.
            levelView.visibility = INVISIBLE
        }
    }

    fun showLevelSelectorView(isVisible: Boolean) {
        // The flag is stored before the cell's visibility is set, so later collapse and selection
        // calls follow the same setting.
        showLevelSelectorView = isVisible
        binding.run {
            levelView.setViewVisible(isVisible)
        }
    }

    /**
     * Collapse selections
     */
    fun collapseSelections() {
        binding.run levelBinding@ {
            levelSelectorRecyclerView.startAnimation(
                    AnimUtils.HeightAnimation(
                            levelSelectorRecyclerView,
                            cellSize
                    )
            )
            // The level view reappears 300 ms later on the main thread, not at once, unless the
            // selector is turned off by then.
            Handler(Looper.getMainLooper()).postDelayed({
                if (showLevelSelectorView) {
                    showLevelView(this@levelBinding)
                }
            }, 300L)
            // The arrows are refreshed for the current level, and a level that is not in the list
            // leaves them unchanged.
            setLevelArrowIcons(levelViewModelList.indexOf(levelView.levelModel))
        }
    }

    /**
     * Update the level list, re-order the list to match the level index, show levels selector according to number of levels available
     */
    fun updateLevelsList(levelViewModels: List<LevelViewModel>) {
        binding.run {
            levelViewModelList.clear()
            levelViewModelList.addAll(levelViewModels)

            // Same unchecked cast as in setSelectedLevelModel, which relies on the adapter set in
            // init.
            val adapter = levelSelectorRecyclerView.adapter as LevelAdapter
            adapter.setItems(levelViewModels)
            this@LevelSelectorView.visibility = if (levelViewModels.isEmpty()) INVISIBLE else VISIBLE

            setLevelArrowIcons(levelViewModelList.indexOf(levelView.levelModel))
            if (!showLevelSelectorView) {
                this@LevelSelectorView.visibility = GONE
            }
        }
    }


    /**
     * Set the arrows up and down according to current level index, if number of levels less than 2, labels to be hidden
     */
    fun setLevelArrowIcons(currentLevelIndex: Int) {
        binding.run levelBinding@ {
            // A negative index, such as indexOf's -1, leaves the arrow flags and views as they
            // were.
            if (currentLevelIndex < 0)
                return  // if index not found in the passed recyclerview items, do nothing
            if (levelViewModelList.size > 1) {
                // Example with 3 levels: index 2 shows only the up arrow, index 0 only the down
                // arrow, and index 1 both.
                if (currentLevelIndex == levelViewModelList.size - 1) {
                    levelView.showArrowUpImg = true
                    levelView.showArrowDownImg = false
                } else if (currentLevelIndex == 0) {
                    levelView.showArrowUpImg = false
                    levelView.showArrowDownImg = true
                } else {
                    levelView.showArrowUpImg = true
                    levelView.showArrowDownImg = true
                }
            } else {
                levelView.showArrowUpImg = false
                levelView.showArrowDownImg = false
            }
            // The flags are stored on the level view first and then applied to the arrow images.
            levelView.arrowUpImg.setViewVisible(levelView.showArrowUpImg)
            levelView.arrowDownImg.setViewVisible(levelView.showArrowDownImg)
        }
    }

    /**
     * Fades in the view
     */
    fun fadeIn() {
        // The view is made visible before animating so the fade can be seen. Each setListener
        // replaces the one left by fadeOut, so a fade-out interrupted by a fade-in does not hide
        // the view afterwards.
        visibility = VISIBLE
        animate()
                .alpha(1f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        visibility = VISIBLE
                    }
                })
                .start()
    }

    /**
     * Fades out the view
     */
    fun fadeOut() {
        animate()
                .alpha(0f)
                .setDuration(300)
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator?) {
                        // INVISIBLE is set only when the fade ends, so the view keeps its layout
                        // space throughout.
                        visibility = INVISIBLE
                    }
                })
                .start()
    }

    // region Initialization
    private var _binding: LevelSelectorBinding? = LevelSelectorBinding.inflate(LayoutInflater.from(context), this)
    /**
     * Property initializers run in declaration order, so _binding is already inflated when init
     * runs below. The !! throws only if _binding becomes null, which nothing here does.
     */
    private val binding
        get() = _binding!!

    /**
     * Initialize the views with current style and set the listeners.
     */
    init {
        binding.run levelBinding@ {
            // Level view.
            levelView.setOnClickListener { handleClick(this@LevelSelectorView, it) }
            // The cell stays hidden until a model is set through setSelectedLevelModel or a
            // visibility call.
            levelView.visibility = INVISIBLE
            levelView.shownOnMapIndicatorEnabled = false
            levelView.tag = "levelSelectorLevelView"

            // Recycler view.
            cellSize = levelView.resources.getDimensionPixelSize(R.dimen.level_selector_cell_size)
            // The recycler starts collapsed at exactly one cell's height.
            levelSelectorRecyclerView.layoutParams.height = cellSize
            levelSelectorRecyclerView.adapter = LevelAdapter(levelViewModelList,
                    object : LevelAdapter.LevelClickListener {
                        // A pick in the list is only forwarded here. Changing the selection is
                        // left to listeners, for example through setSelectedLevelModel.
                        override fun onLevelClicked(levelViewModel: LevelViewModel) {
                            (advertiser?.get())?.let {
                                it.advertise { listener: PTRListener ->
                                    (listener as? LevelSelectorEventListener)?.onLevelSelected(this@LevelSelectorView,
                                            levelViewModel)
                                }
                            }
                        }
                    })

            // handleTouch collapses the list for touches outside the recycler's visible area and
            // never consumes the event.
            levelSelectorRecyclerView.setOnTouchListener { v, event ->
                handleTouch(
                        levelSelectorRecyclerView,
                        this@LevelSelectorView,
                        v,
                        event
                )
            }
        }
    }
    // endregion
}
