/*
 * Shows a list of image URLs in a RecyclerView, one item per URL, each loaded by Picasso into the
 * item's ImageView. The adapter reads the list it was given by reference, so whoever owns that
 * list must change it in place and then notify the adapter.
 */
package com.brabevel.core.map.views.poi

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.brabevel.core.R
import com.brabevel.core.map.helpers.extensions.inflate
import com.squareup.picasso.Picasso

/**
 * Adapter to provide images from imageUrls
 */
internal class PoiDetailImagesAdapter(private val imageUrls: List<String>) :
    RecyclerView.Adapter<PoiDetailImagesAdapter.ImageViewHolder>() {

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val imageView = view.findViewById<ImageView>(R.id.poiImageView)

        /**
         * Picasso scales the image to the width and height from the dimension resources, and
         * centerInside fits the whole image within those bounds without cropping it.
         */
        fun bind(imageUrl: String) {
            Picasso.get()
                .load(imageUrl)
                .resizeDimen(R.dimen.poi_image_width, R.dimen.poi_image_height)
                .centerInside()
                .into(imageView)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageViewHolder =
        ImageViewHolder(parent.inflate(R.layout.item_poi_image))

    /**
     * The count follows the shared list's current size, so changes to that list only show after a
     * notify call.
     */
    override fun getItemCount(): Int = imageUrls.size

    override fun onBindViewHolder(holder: ImageViewHolder, position: Int) {
        holder.bind(imageUrls[position])
    }
}
