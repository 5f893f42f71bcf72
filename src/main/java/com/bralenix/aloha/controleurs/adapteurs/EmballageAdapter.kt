/*
 * Shows packaging entries in a list view, with each row giving the label and qteModifiee. getView
 * inflates a fresh row on every call and fills it from the list passed at construction.
 */
package com.bralenix.aloha.controleurs.adapteurs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.bralenix.aloha.Emballage
import com.bralenix.aloha.R

class EmballageAdapter(private val context : Activity, lstEmballages : ArrayList<Emballage>) :
    ArrayAdapter<Emballage>(context, R.layout.item_emballage, lstEmballages) {

    /**
     * This is the same list instance handed to ArrayAdapter, so getView and the base adapter's
     * count read the same entries.
     */
    val emballages : ArrayList<Emballage> = lstEmballages

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val inflater = context.layoutInflater
        val rowView = inflater.inflate(R.layout.item_emballage, null, true)

        val tvLibelle = rowView.findViewById<TextView>(R.id.tv_mission_emballage)
        tvLibelle.text = emballages[position].libelle

        val tvQte = rowView.findViewById<TextView>(R.id.tv_mission_emballage_qte)
        tvQte.text = emballages[position].qteModifiee.toString()

        return rowView
    }
}
