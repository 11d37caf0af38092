/*
 * Builds a deferred task that sets the enabled state and icon of the map widget's AR button.
 * Invoking it does no UI work directly; it only posts that work through the widget's executor to
 * the main thread. The static helper then combines the readiness captured at construction with the
 * AR setting of the fragment that the listener still holds weakly.
 */
package com.brabevel

import com.brabevel.core.R
import com.brabevel.core.map.views.PTRMapWidgetFragment

internal class ArButtonUpdater : () -> Unit {

    private val widget: PTRMapWidgetFragment
    /**
     * Snapshot of readiness taken at construction; later readiness changes need a new updater.
     */
    private val ready: Boolean
    private val controller: ArControllerListener

    constructor(
        widget: PTRMapWidgetFragment,
        ready: Boolean,
        controller: ArControllerListener
    ) {
        this.widget = widget
        this.ready = ready
        this.controller = controller
    }

    fun postUpdate() {
        widget.executor.postToMainThread {
            updateArButton(ready, controller, widget)
        }
    }

    override fun invoke() {
        postUpdate()
    }

    companion object {
        /**
         * Updates the augmented reality button status
         *
         * @param enabled   whether the AR controller is ready
         */
        private fun updateArButton(
            enabled: Boolean,
            arControllerListener: ArControllerListener,
            fragment: PTRMapWidgetFragment
        ) {
            // Readiness alone is not enough. The button stays disabled when the weakly held
            // fragment is gone, has no config, or has AR turned off. For example, ready true with
            // a null config yields false.
            val listenerFragment = arControllerListener.fragmentRef.get()
            var enabled = enabled
            if (listenerFragment != null) {
                val config =
                    listenerFragment.widgetConfig
                if (config == null || !config.augmentingRealityEnabled) {
                    enabled = false
                }
            } else {
                // fragment is not alive anymore
                enabled = false
            }
            val binding = fragment.mapWidgetBinding
            binding.arButton.isEnabled = enabled
            binding.arButton.setImageResource(
                if (enabled) R.drawable.ic_ar_button_activated else R.drawable.ic_ar_button
            )
        }
    }
}
