/*
 * Lists the missions that match one statut and one day, using a separate row layout for unloading
 * missions. The constructor filters lstMissions once into missionsFiltrees, and getCount, getItem
 * and getView all read that filtered list, so later changes to the source list do not appear until
 * a new adapter is built. Each row shows the order number, plates, client and both places.
 * Missions in progress get photo buttons, and the others show their time instead.
 */
package com.bralenix.aloha.controleurs.adapteurs

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.bralenix.aloha.Lieu
import com.bralenix.aloha.Mission
import com.bralenix.aloha.R
import com.bralenix.aloha.utils.DateHeure
import com.bralenix.aloha.utils.Statut
import com.bralenix.aloha.utils.TypeCD

class MissionAdapter(
    private val context: Activity,
    private val lstMissions: ArrayList<Mission>,
    statut: String?,
    date: String?
) :
    ArrayAdapter<Mission>(context, R.layout.item_mission_c_2, lstMissions) {

    /**
     * Positions given to getView, getItem and getCount index this filtered list, not lstMissions.
     */
    private var missionsFiltrees: ArrayList<Mission>

    init {
//        Filtrer les missions selon le statut et la date
        missionsFiltrees = ArrayList()
        for (mission in lstMissions) {
            // This is an equality test, so a null statut argument keeps only missions whose statut
            // is also null.
            if (mission.statut == statut) {
                // A mission is kept only if its typeCD is the loading or the unloading code and
                // its list for that type is not empty. Any other typeCD, or an empty list, drops
                // it.
                if (mission.typeCD == TypeCD.CHARGEMENT.code && !mission.chargement.isEmpty()) {
                    // The first entry's SQL date is converted with dateSqlToFr and compared as
                    // text, so date must be in the same form that dateSqlToFr produces.
                    if (DateHeure.dateSqlToFr(mission.chargement.get(0).Lieu_date_heure) == date) {
                        missionsFiltrees.add(mission)
                    }
                } else if (mission.typeCD == TypeCD.DECHARGEMENT.code && !mission.dechargement.isEmpty()) {
                    if (DateHeure.dateSqlToFr(mission.dechargement.get(0).Lieu_date_heure) == date) {
                        missionsFiltrees.add(mission)
                    }
                }
            }
        }
    }

    override fun getViewTypeCount(): Int {
        return 2
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {

        var res = R.layout.item_mission_c_2

        // Only the unloading code switches layouts. Every other mission keeps the loading layout.
        if (missionsFiltrees.get(position).typeCD == TypeCD.DECHARGEMENT.code) {
            res = R.layout.item_mission_d_2
        }

        val inflater = context.layoutInflater
        // A new row is inflated on each call and convertView goes unused, so every view starts
        // from the layout's defaults.
        val rowView = inflater.inflate(res, null, true)

        val btnDetail = rowView.findViewById<LinearLayout>(R.id.btn_detail)
        // The mission id is stored as the tag of the detail button, the number text and the row
        // layout, so any of these views identifies its mission.
        btnDetail.tag = missionsFiltrees.get(position).id

        val numText = rowView.findViewById<TextView>(R.id.tv_item_num)
        numText.text = missionsFiltrees.get(position).numeroCde
        numText.tag = missionsFiltrees.get(position).id

        val layoutMission = rowView.findViewById<LinearLayout>(R.id.layout_mission)
        layoutMission.tag = missionsFiltrees.get(position).id

        // The plate block is hidden only when both plates are null or empty. If only one is
        // present, both texts are still set and the missing one shows blank.
        if (missionsFiltrees.get(position).immatTracteur.isNullOrEmpty() &&
            missionsFiltrees.get(position).immatRemorque.isNullOrEmpty()
        ) {
            val moyens = rowView.findViewById<LinearLayout>(R.id.moyens)
            moyens.visibility = View.GONE
        } else {
            val immat1Text = rowView.findViewById<TextView>(R.id.tv_item_immattracteur)
            immat1Text.text = missionsFiltrees.get(position).immatTracteur

            val immat2Text = rowView.findViewById<TextView>(R.id.tv_item_immatremorque)
            immat2Text.text = missionsFiltrees.get(position).immatRemorque
        }

        val clientText = rowView.findViewById<TextView>(R.id.tv_item_client)
        clientText.text = missionsFiltrees.get(position).nomClient

        val chgtText = rowView.findViewById<TextView>(R.id.tv_item_lieu1)
        // Both lines read the first chargement and the first dechargement entry whatever typeCD
        // is.
        afficherLieu(missionsFiltrees.get(position).chargement, chgtText)

        val dchgtText = rowView.findViewById<TextView>(R.id.tv_item_lieu2)
        afficherLieu(missionsFiltrees.get(position).dechargement, dchgtText)

        val btnLiv = rowView.findViewById<ImageButton>(R.id.btn_item_ph_liv)
        val btnLit = rowView.findViewById<ImageButton>(R.id.btn_item_ph_lit)

//        Si mission en cours, on affiche les boutons, sinon on affiche l'heure
        if (missionsFiltrees.get(position).statut != Statut.EN_COURS.id) {
//            Afficher l'heure
            btnLiv.visibility = View.GONE
            btnLit.visibility = View.GONE

            val tvHeure = rowView.findViewById<TextView>(R.id.tv_heure)
            tvHeure.visibility = View.VISIBLE
            val typeCD = missionsFiltrees.get(position).typeCD
            if (typeCD.equals(TypeCD.CHARGEMENT.code)) {
                // The filter admitted this mission only with a non-empty list for its own type, so
                // get(0) finds an entry.
                tvHeure.text = DateHeure.getHeure(
                    missionsFiltrees.get(position).chargement.get(0).Lieu_date_heure,
                    false
                )
            } else if (typeCD.equals(TypeCD.DECHARGEMENT.code)) {
                tvHeure.text = DateHeure.getHeure(
                    missionsFiltrees.get(position).dechargement.get(0).Lieu_date_heure,
                    false
                )
            }
        } else {
//            Mettre à jour les contours des boutons des mission en cours
//            Photos de livraison
            btnLiv.tag = missionsFiltrees.get(position).id
            // Because each row is freshly inflated, the icon changes only when there are photos.
            // With a count of 0 the layout's icon stays, and with a count of 2 it becomes the blue
            // one.
            val nbphotoLiv = missionsFiltrees.get(position).nbPhotosLivraison.toInt()
            if (nbphotoLiv > 0) {
                btnLiv.setImageResource(R.drawable.photo_btn_blue)
            }
//            Photos de litige
            btnLit.tag = missionsFiltrees.get(position).id
            val nbphotoLit = missionsFiltrees.get(position).nbPhotosLitige.toInt()
            if (nbphotoLit > 0) {
                // Litige photos follow the same rule: any count above 0 switches to the red icon.
                btnLit.setImageResource(R.drawable.litige_btn_red)
            }
        }

        return rowView
    }

    /**
     * Writes the first place's address and city on the line; an empty list leaves the layout's text.
     */
    private fun afficherLieu(lieux: List<Lieu>, ligne: TextView) {
        if (lieux.isNotEmpty()) {
            ligne.text = lieux.get(0).Tie_adresse + " " + lieux.get(0).Tie_Ville
        }
    }

    override fun getCount(): Int {
        return missionsFiltrees.size
    }

    override fun getItem(position: Int): Mission {
        return missionsFiltrees[position]
    }
}
