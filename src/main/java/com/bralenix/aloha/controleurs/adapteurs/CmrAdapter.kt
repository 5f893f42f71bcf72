/*
 * Shows a list of Cmr entries in a RecyclerView, one row per entry with its name beside a PDF
 * button. RecyclerView calls onCreateViewHolder to inflate a row and find its views once, then
 * calls onBindViewHolder for each position to fill them from lstCmrs.
 */
package com.bralenix.aloha.controleurs.adapteurs

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralenix.aloha.Cmr
import com.bralenix.aloha.R

class CmrAdapter(private val activite: Activity, private val lstCmrs : ArrayList<Cmr>):
        RecyclerView.Adapter<CmrAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent : ViewGroup, viewType : Int): ViewHolder{
        val context = parent.context
        val cmrView = LayoutInflater.from(context).inflate(R.layout.item_liste_cmr, parent, false)
        return ViewHolder(cmrView)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val cmr = lstCmrs[position]

        val textView = holder.nameTextView
        textView.text = cmr.nom

        val button = holder.pdfButton
        // Holders are reused for other positions, so each bind sets the button's enabled state
        // explicitly rather than keeping whatever an earlier row left.
        button.isEnabled = true

        // The name is the tag of both the row and the button, so either view on its own identifies
        // its entry.
        holder.itemView.tag = cmr.nom
        button.tag = cmr.nom
    }

    override fun getItemCount(): Int {
        return lstCmrs.size
    }

    inner class ViewHolder (itemView: View): RecyclerView.ViewHolder(itemView){
        val nameTextView = itemView.findViewById<TextView>(R.id.tv_item_cmr)
        val pdfButton = itemView.findViewById<ImageButton>(R.id.btn_item_cmr)
    }
}
