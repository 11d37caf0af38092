/*
 * Builds a debug dialog's content in code, without a layout file. It gathers (level, beacon) pairs
 * by walking every site, building and level the site manager knows, asking for each level's mapped
 * beacons. It then shows them in a RecyclerView, or a centred bold message when none were found. A
 * tap on a row dismisses the dialog and hands that beacon to the debug tools of the current Pointr
 * instance.
 */
package com.brabevel.core.map.helpers.debugTools

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R
import com.brabevel.core.management.Pointr
import com.brabevel.core.management.models.Level
import com.brabevel.core.management.models.MappedBeacon
import com.brabevel.core.map.helpers.UnitUtil

/**
 * Lists the mapped beacons of every level of every site. Tapping a row feeds a reading of that
 * beacon, as if it were heard close by.
 */
class BeaconSelectionFragment : DialogFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // Without an attached context no view can be built, so the dialog gets no content.
        val context = context ?: return null
        val pointr = Pointr.getPointr()
        val beacons = mutableListOf<Pair<Level, MappedBeacon>>()
        // When Pointr or its site manager is null, the list stays empty and the message view is
        // shown. A level whose beacon lookup returns null adds nothing.
        pointr?.siteManager?.let { siteManager ->
            siteManager.sites.forEach { site ->
                site.buildings.forEach { building ->
                    building.levels.forEach { level ->
                        siteManager.getMappedBeacons(site.internalIdentifier, building.internalIdentifier, level.index)
                            ?.forEach { beacons.add(level to it) }
                    }
                }
            }
        }

        val view: View = if (beacons.isNotEmpty()) {
            RecyclerView(context).apply {
                layoutManager = LinearLayoutManager(context)
                addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
                // The handler receives the whole pair but uses only the beacon. The dialog is
                // dismissed before the reading is fed.
                adapter = BeaconAdapter(beacons) { (_, beacon) ->
                    dismiss()
                    // Pointr is looked up again at tap time instead of reusing the instance read
                    // when the view was made. When it or its debug tools are null, the tap only
                    // dismisses.
                    Pointr.getPointr()?.pointrDebug?.feedBeaconReading(beacon)
                }
            }
        } else {
            TextView(context).apply {
                setText(R.string.debug_no_beacons)
                setTypeface(null, Typeface.BOLD)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f)
                gravity = Gravity.CENTER
            }
        }
        // Both branches get the same white background and fill their parent.
        view.setBackgroundColor(Color.WHITE)
        view.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        return view
    }


    private class BeaconAdapter(
        private val beacons: List<Pair<Level, MappedBeacon>>,
        private val onBeaconClicked: (Pair<Level, MappedBeacon>) -> Unit
    ) : RecyclerView.Adapter<BeaconAdapter.Holder>() {

        class Holder(val textView: TextView) : RecyclerView.ViewHolder(textView)

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
            val textView = TextView(parent.context)
            /**
             * 15 dp converted to pixels and truncated to an Int, used on all four sides.
             */
            val padding = UnitUtil.convertDpToPixel(15f, parent.context).toInt()
            textView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            textView.setPadding(padding, padding, padding, padding)
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
            val holder = Holder(textView)
            /**
             * Set once per holder, and the position is read at tap time, so a recycled holder
             * reports the row it now shows. A tap during a layout change, when the position is
             * NO_POSITION, is ignored.
             */
            textView.setOnClickListener {
                holder.adapterPosition.takeIf { it != RecyclerView.NO_POSITION }?.let { onBeaconClicked(beacons[it]) }
            }
            return holder
        }

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val (level, beacon) = beacons[position]
            // Row text is the building title, the level title, then the beacon's latitude and
            // longitude. A level without a building prints null in place of the title.
            holder.textView.text = "${level.building?.displayableTitle} / ${level.title}: " +
                    "${beacon.location.lat}, ${beacon.location.lon}"
        }

        override fun getItemCount(): Int = beacons.size
    }
}
