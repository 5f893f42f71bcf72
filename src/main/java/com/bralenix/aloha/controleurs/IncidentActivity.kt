package com.bralenix.aloha.controleurs

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.RadioGroup

import com.bralenix.aloha.Mission
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.services.WebServices
import com.bralenix.aloha.utils.DateHeure
import com.bralenix.aloha.utils.MethodesCommunes
import com.bralenix.aloha.utils.Statut
import com.bralenix.aloha.utils.TypeAction
import com.bralenix.aloha.utils.TypeCD
import com.bralenix.aloha.utils.TypeMotif

/**
 * Screen for recording an incident reason and a note on a mission, then ending the mission. The
 * reason and note are saved locally before any confirmation.
 */
class IncidentActivity : ParentActivity() {

    private lateinit var btnAction: Button

    private val missionHandler = MissionHandler(dbHandler)
    private var mission: Mission? = null

    private var servicesREST: WebServices? = null
    private var radioGroup: RadioGroup? = null
    private lateinit var reserve: String
    private var idMission: String?
    private var positionMotif: Int
    init {
        idMission = "-1"
        positionMotif = -1
        reserve = ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_incident)
        configToolbar()

        servicesREST = WebServices(this, appDonnees!!, dbHandler)

        // Réception idMission et positionMotif précédent s'il y en a un
        idMission = intent.getStringExtra("mission_id")
        positionMotif = intent.getIntExtra("positionMotif", -1)

        // Récupération dernière version de la mission en bdlocale
        mission = missionHandler.trouver(idMission!!)

        if (mission != null) {
            btnAction = findViewById(R.id.btn_mission_action)
            radioGroup = findViewById(R.id.rg_incident)

            // The stored motif overrides the intent value. It must be an integer string, or toInt
            // throws. -1 means no reason, and no button is pre-checked.
            positionMotif = mission!!.motif.toInt()

            // S'il y a un précédent motif, pré-cochage du radio bouton correspondant
            if (positionMotif >= 0) {
                // The index is a child position, so the order of the radio buttons in the layout
                // must match the stored motif values.
                val rbMotif = radioGroup!!.getChildAt(positionMotif) as RadioButton
                rbMotif.isChecked = true
            }

            reserve = mission!!.reserve
            findViewById<EditText>(R.id.reserve).setText(reserve)

            println("positionMotif=$positionMotif")
        } else {
            // With no local mission, the views are never bound and the list screen opens instead.
            val i = Intent(this, ListeMissionsActivity::class.java)
            startActivity(i)
        }
    }

    /**
     * Action selon le statut de la mission
     */
    override fun actionValider(view: View) {

        // 1. Détermine motif choisi dans le cas où l'utilisateur aurait changé le motif précédent

        if (radioGroup!!.checkedRadioButtonId == -1) {
            // Aucun motif coché, on ne fera pas de notification
            positionMotif = -1
        } else {
            // The TypeMotif ordinal is stored, so reordering that enum changes what existing saved
            // motifs point to.
            if (radioGroup!!.checkedRadioButtonId == R.id.rb_adresse_introuvable) {
                positionMotif = TypeMotif.ADRINTROUVABLE.ordinal
            } else if (radioGroup!!.checkedRadioButtonId == R.id.rb_adresse_fermee) {
                positionMotif = TypeMotif.ADRFERMEE.ordinal
            } else if (radioGroup!!.checkedRadioButtonId == R.id.rb_refus) {
                positionMotif = TypeMotif.REFUS.ordinal
            } else if (radioGroup!!.checkedRadioButtonId == R.id.rb_incident) {
                positionMotif = TypeMotif.INCIDENT.ordinal
            } else if (radioGroup!!.checkedRadioButtonId == R.id.rb_autre) {
                positionMotif = TypeMotif.AUTRE.ordinal
            }
        }
        println("actionValider this.positionMotif=$positionMotif")

        // Enregistrement dans la bdlocale des informations sur le motif du radiobouton activé
        var reserveView = findViewById<EditText>(R.id.reserve)
        reserve = reserveView.text.toString()
        mission!!.motif = positionMotif.toString()
        mission!!.reserve = reserve
        if (mission!!.id != null) {
            // This is saved before the confirmation dialog, so the reason and note persist even if
            // the user cancels.
            missionHandler.modifierIncident(mission!!.id!!, positionMotif.toString(), reserve)
        }

        /*L'utilisateur est en train de clôturer sa mission
                       2 cas possibles :
                       - Mission de Chargement => l'utilisateur se trouvait encore sur le lieu de Chargement
                       - Mission de Dechargement => l'utilisateur se trouvait encore sur le lieu de Dechargement

                       Suivant le cas, il faut vérifier si la mission a une porte initialement sur le site où elle est cloturée
                       Si elle en a une, il faudra ignorer le suivi de cet incident
                       */
        val encoreSurLeLieu = mission!!.typeCD == TypeCD.CHARGEMENT.code && mission!!.chargement[0].Lieu_type2 == TypeCD.CHARGEMENT.code || mission!!.typeCD == TypeCD.DECHARGEMENT.code && mission!!.dechargement[0].Lieu_type2 == TypeCD.DECHARGEMENT.code
        println(encoreSurLeLieu)
        //Si la mission n'a pas de porte d'entree le motif d'incident ne sera pas ignoré
        val sansPorteDarrivee = mission!!.typeCD == TypeCD.CHARGEMENT.code && mission!!.chargement[0].Lieu_type2 != TypeCD.CHARGEMENT.code
        /*
          * Lancement du pop_up qui alerte l'utilisateur
          * 2 cas possibles :
          * - Aucun motif n'a été renseigné => L'utilisateur est alerté qu'il va terminer sa mission
          * - Un motif a été renseigné => L'utilisateur est alerté qu'un problème va être signalé
          */
        if (!sansPorteDarrivee && (mission!!.typeCD != TypeCD.DECHARGEMENT.code || mission!!.dechargement[0].Lieu_type2 == TypeCD.DECHARGEMENT.code)) {
            super.avantAppelLettreVoiture(mission!!, positionMotif)
        } else {
            val message = if (positionMotif == -1) {
                "Etes-vous sûr de vouloir terminer cette mission ?"
            } else {
                "Etes-vous sûr de vouloir terminer cette mission ? Signalement d'un problème au motif suivant : " + listMotifs[positionMotif]
            }
            MethodesCommunes.confirmDialog(this, message, {
                // Liaison motif suivant position
                val motif = if (positionMotif == -1) {
                    "-1"
                } else {
                    // The value sent is TypeMotif.id, not the ordinal kept locally. For example,
                    // the ordinal 2 becomes REFUS.id.
                    itemsMotifs[listMotifs[positionMotif]]!!.id
                }
                // Cancelling only returns to the list, so the status stays unchanged.
                validerMission(motif)
            }, { retourListe() })
        }
    }

    /**
     * Validation de la mission
     */
    private fun validerMission(motif: String) {

        mission!!.id?.let { missionHandler.modifierStatut(it, Statut.TERMINEE.id, motif) }

        // Recherche des signatures et noms des signataires
        missionHandler.rechercheSignaturesEtNoms(mission!!)

        // From here on, mission.motif holds the id rather than the ordinal.
        mission!!.motif = motif

        // Appel WS
        servicesREST!!.terminerMission(mission!!, -TypeAction.TERMINER.id)

        retourListe()
    }

    /**
     * Retour à la liste des missions
     */
    private fun retourListe() {
        val type = mission!!.typeCD
        // A date is sent only for "C" or "D" missions. Any other type puts a null "date" extra.
        val dateEnvoyee =
                if (type == TypeCD.CHARGEMENT.code) {
                    DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.chargement[0].Lieu_date_heure))
                } else if (type == TypeCD.DECHARGEMENT.code) {
                    DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.dechargement[0].Lieu_date_heure))
                } else {
                    null
                }
        if (dateEnvoyee != null) {
            Log.i("MISSION", dateEnvoyee)
        }
        val i = Intent(this, ListeMissionsActivity::class.java)

        // Date de la mission envoyée
        i.putExtra("date", dateEnvoyee)
        startActivity(i)
    }
}
