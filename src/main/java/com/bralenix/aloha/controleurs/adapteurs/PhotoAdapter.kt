/*
 * Shows photos in a list or grid, each item holding an image decoded from the photo's ref and
 * tagged with the photo's id. getCount and getItem read the photos list directly, and getView
 * inflates a new item for each position.
 */
package com.bralenix.aloha.controleurs.adapteurs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.bralenix.aloha.Photo
import com.bralenix.aloha.R

class PhotoAdapter(context: Context, photos: ArrayList<Photo>) : BaseAdapter() {
    var photos : ArrayList<Photo>
    var context : Context?=null

    init{
        this.photos = photos
        this.context = context
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val photo = this.photos[position]
        // context is declared nullable but is set in init from a non-null parameter, so the !!
        // here does not throw for adapters built by this constructor.
        val inflater=this.context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val photoView = inflater.inflate(R.layout.item_photo, null)
        // photo.ref is read as a file path and decoded at full size on every call; a missing or
        // unreadable file leaves the image empty.
        val bitmap: Bitmap? = BitmapFactory.decodeFile(photo.ref)
        val imgPhoto = photoView.findViewById<ImageView>(R.id.img_photo)
        imgPhoto.setImageBitmap(bitmap)
        // The photo's id is the image's tag, so the touched image alone tells which photo it
        // shows.
        imgPhoto.tag = photo.id
        return photoView
    }

    override fun getCount(): Int {
        return this.photos.size
    }

    override fun getItem(position: Int): Any {
        return this.photos[position]
    }

    override fun getItemId(position: Int): Long {
        // The position is used as the item id, so ids follow list order rather than photo.id.
        return position.toLong()
    }
}
