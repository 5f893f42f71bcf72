/*
 * Shows one mission's loading and delivery details and moves its status from received to read, in
 * progress and finished. onCreate looks the mission up by the "mission_id" extra through
 * MissionHandler and fills the views from the first loading place, the first delivery place and
 * the first product line. onResume then sets the action button for the current status. Each status
 * change is sent through WebServices, saved through MissionHandler and stored on the in-memory
 * mission, and onResume is called again to rebuild the buttons. Finishing opens a dialog that
 * leads to IncidentActivity, a final confirmation, or avantAppelLettreVoiture in ParentActivity.
 */
package com.bralenix.aloha.controleurs

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.bralenix.aloha.Mission
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.metier.PhotoHandler
import com.bralenix.aloha.services.WebServices
import com.bralenix.aloha.utils.DateHeure
import com.bralenix.aloha.utils.MethodesCommunes
import com.bralenix.aloha.utils.Statut
import com.bralenix.aloha.utils.TypeAction
import com.bralenix.aloha.utils.TypeCD
import com.bralenix.aloha.utils.TypePhoto

// Gère le détail d'une mission
class MissionActivity : ParentActivity() {
    /**
     * Both handlers read dbHandler while the activity object is being constructed, before onCreate
     * runs.
     */
    private val missionHandler = MissionHandler(dbHandler)
    private val photoHandler = PhotoHandler(dbHandler)
    /**
     * Assigned once in onCreate. Every other method dereferences it with !!, so they all rely on
     * onCreate having found the mission.
     */
    private var mission: Mission? = null
    private var btnAction: Button? = null //statut : bouton d'action possible
    private var ligneLayout: LinearLayout? = null //référence vers le layout d'un produit, pour lui ajouter des comportements une fois qu'il est passé à "en cours"
    private var nomClient: TextView? = null
    private var nomDonneur: TextView? = null
    private var chgtStatut: TextView? = null
    private var dchgtStatut: TextView? = null
    private var refcli: TextView? = null // reférence commande client


    /**
     * Built only in the EN_COURS click listener of onResume. actionNonLivraison and
     * actionsSignatures dismiss it, so calling either before that dialog exists throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var alerteMarchandisesChargees: AlertDialog
    private var servicesREST: WebServices? = null

    /**
     * Index into listMotifs. -1 means no reason, and it maps to the "-1" motif string sent on
     * completion. No method here assigns it.
     */
    private var positionMotif = -1; // -1 : aucun motif sélectionné


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_mission)
        this.configToolbar()
        // The !! means appDonnees must already be set by the time onCreate runs.
        servicesREST = WebServices(this, appDonnees!!, dbHandler)
        val missionId = intent.getStringExtra("mission_id")
        // A missing "mission_id" extra throws here. An id not found locally sends the user back to
        // the mission list and closes this screen before onResume.
        mission = missionHandler.trouver(missionId!!)
        if (mission != null) {
            val titre = findViewById<TextView>(R.id.tv_titre)
            titre.text = mission!!.numeroCde


            btnAction = findViewById(R.id.btn_mission_action)
            val chgtLayout = findViewById<LinearLayout>(R.id.layout_chgt)
            chgtStatut = findViewById(R.id.tv_chgt_statut)
            val dchgtLayout = findViewById<LinearLayout>(R.id.layout_dchgt)
            dchgtStatut = findViewById(R.id.tv_dchgt_statut)

            // There is no else branch. A typeCD matching neither code keeps the layout's default
            // colours and label visibility, and onResume then writes no status label.
            when (mission!!.typeCD) {
                TypeCD.CHARGEMENT.code -> {
                    chgtLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPink))
                    chgtStatut!!.visibility = View.VISIBLE
                    dchgtStatut!!.visibility = View.GONE
                }
                TypeCD.DECHARGEMENT.code -> {
                    dchgtLayout.setBackgroundColor(ContextCompat.getColor(this, R.color.colorBlue))
                    dchgtStatut!!.visibility = View.VISIBLE
                    chgtStatut!!.visibility = View.GONE
                }
            }


            refcli = findViewById<TextView>(R.id.tv_refcdeclient)
            if (refcli != null) {
                refcli!!.text = mission!!.cdeRefClient
            }

            //chargement

            val chgtNom = findViewById<TextView>(R.id.tv_chgt_nom_adr)
            // Only index 0 of chargement, dechargement and lignesProduit is used. An empty list
            // throws IndexOutOfBoundsException here.
            chgtNom.text = mission!!.chargement.get(0).Tie_nom
            val chgtAdresse = findViewById<TextView>(R.id.tv_chgt_adresse)
            chgtAdresse.text = mission!!.chargement.get(0).Tie_adresse
            val chgtCP = findViewById<TextView>(R.id.tv_chgt_cp)
            chgtCP.text = mission!!.chargement.get(0).Tie_CP
            val chgtVille = findViewById<TextView>(R.id.tv_chgt_ville)
            chgtVille.text = mission!!.chargement.get(0).Tie_Ville
            val chgtDate = findViewById<TextView>(R.id.tv_chgt_date_heure)
            // The loading line formats the date and the hour separately and joins them with a
            // space. The delivery line at 120 shows the whole converted date-time string.
            chgtDate.text = DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.chargement.get(0).Lieu_date_heure)) + " " + DateHeure.getHeure(mission!!.chargement.get(0).Lieu_date_heure, false)
            val chgtCommentaire = findViewById<TextView>(R.id.tv_chgt_commentaire)
            chgtCommentaire.text = mission!!.chargement.get(0).Lieu_consigne
            // Empty instructions are hidden so that no blank row is left. The delivery block does
            // the same at 124.
            if (chgtCommentaire.getText().length == 0) {
                chgtCommentaire.visibility = View.GONE
            }

            //livraison

            val dchgtNom = findViewById<TextView>(R.id.tv_dchgt_nom_adr)
            dchgtNom.text = mission!!.dechargement.get(0).Tie_nom
            val dchgtAdresse = findViewById<TextView>(R.id.tv_dchgt_adresse)
            dchgtAdresse.text = mission!!.dechargement.get(0).Tie_adresse
            val dchgtCP = findViewById<TextView>(R.id.tv_dchgt_cp)
            dchgtCP.text = mission!!.dechargement.get(0).Tie_CP
            val dchgtVille = findViewById<TextView>(R.id.tv_dchgt_ville)
            dchgtVille.text = mission!!.dechargement.get(0).Tie_Ville
            val dchgtDate = findViewById<TextView>(R.id.tv_dchgt_date_heure)
            dchgtDate.text = DateHeure.dateHeureSQLToFR(mission!!.dechargement.get(0).Lieu_date_heure)
            val dchgtCommentaire = findViewById<TextView>(R.id.tv_dchgt_commentaire)
            dchgtCommentaire.text = mission!!.dechargement.get(0).Lieu_consigne

            if (dchgtCommentaire.getText().length == 0) {
                dchgtCommentaire.visibility = View.GONE
            }

            nomDonneur = findViewById<TextView>(R.id.tv_nomdonneur)
            if (nomDonneur != null) {
                nomDonneur!!.text = mission!!.nomDonneur
            }

            nomClient = findViewById<TextView>(R.id.tv_nomclient)
            if (nomClient != null) {
                nomClient!!.text = mission!!.nomClient
            }

            //produit
            val ligne = mission!!.lignesProduit.get(0)
            ligneLayout = findViewById(R.id.layout_produit)
            // The tag carries the product line id. actionDetailProduit reads it back from the
            // clicked view as "produit_id".
            ligneLayout!!.tag = ligne.id
            val produitLibelle = findViewById<TextView>(R.id.tv_mission_prd)
            produitLibelle.text = ligne.libelle
            val produitQte = findViewById<TextView>(R.id.tv_mission_prd_qte)
            // Shows the modified quantity over the initial one, for example "8 / 10".
            produitQte.text = ligne.qteModifiee + " / " + ligne.qteInitiale
            val produitUnite = findViewById<TextView>(R.id.tv_mission_prd_unite)
            produitUnite.text = ligne.unite

            val lstEmballages = findViewById<ListView>(R.id.lst_emballages)

        } else {
            val myIntent = Intent(this, ListeMissionsActivity::class.java)
            startActivity(myIntent)
            finish()
        }
    }

    /*
       Cette méthode est appelée automatiquement à chaque retour sur cette page
       On affiche dynamiquement les actions nécessaires au changement d'état
     */
    override fun onResume() {
        super.onResume()
        val btnRetour = findViewById<ImageButton>(R.id.btn_retour)
        println("mission!!.statut=" + mission!!.statut)
        // Only RECUE, LUE and EN_COURS change buttons. For TERMINEE or any other value, only the
        // status label below is refreshed.
        when (mission!!.statut) {
            // Opening a received mission marks it read on the server, in the database and in
            // memory. The nested onResume call then runs the LUE branch. When it returns, the
            // outer call rewrites the same label.
            Statut.RECUE.id -> {
                mission!!.id?.let { servicesREST!!.majStatut(it, Statut.LUE.id, "-1", -1) }
                mission!!.statut = Statut.LUE.id
                mission!!.id?.let { missionHandler.modifierStatut(it, Statut.LUE.id, "-1") }
                mission!!.statut = Statut.LUE.id
                //appel recursif seulement dans le cas d'un changement de statut
                this.onResume()
            }
            // Before work starts, the product row does not respond and back navigation is offered.
            // Confirming calls actionValider.
            Statut.LUE.id -> {
                // désactiver les clicks sur le produit
                ligneLayout!!.isClickable = false
                // activer le bouton retour
                btnRetour.visibility = View.VISIBLE
                btnAction!!.text = "COMMENCER " + if (mission!!.typeCD == TypeCD.CHARGEMENT.code) "LE CHARGEMENT" else "LA LIVRAISON"
                btnAction!!.setOnClickListener { v ->
                    MethodesCommunes.confirmDialog(this, "Etes-vous sûr de vouloir commencer cette mission ?", { actionValider() })
                }
            }
            // In progress, the submenu and product details open and back is hidden. Each click on
            // the action button builds a new dialog_termine dialog and replaces
            // alerteMarchandisesChargees.
            Statut.EN_COURS.id -> {
                val sousMenu = findViewById<LinearLayout>(R.id.menu_mission)
                sousMenu.visibility = View.VISIBLE
                ligneLayout!!.setOnClickListener { v -> actionDetailProduit(v) }
                ligneLayout!!.isClickable = true
                btnRetour.visibility = View.GONE
                btnAction!!.text = "TERMINER " + if (mission!!.typeCD == TypeCD.CHARGEMENT.code) "LE CHARGEMENT" else "LA LIVRAISON"
                btnAction!!.setOnClickListener { v ->

                    val alertView = LayoutInflater.from(this).inflate(R.layout.dialog_termine, null)

                    val builder = AlertDialog.Builder(this)
                    builder.setView(alertView)
                    builder.setTitle("Marchandises " + (if (mission!!.typeCD == TypeCD.CHARGEMENT.code) "chargées" else "livrées") + " ?")
                    alerteMarchandisesChargees = builder.create()

                    alerteMarchandisesChargees.show()

                }

            }
        }

        // The status label is written only on the side that matches the mission type, the same
        // side onCreate made visible.
        when (mission!!.typeCD) {

            TypeCD.CHARGEMENT.code -> {
                chgtStatut!!.text = statut
            }

            TypeCD.DECHARGEMENT.code -> {
                dchgtStatut!!.text = statut
            }

        }
    }

    /**
     * Maps the numeric status to the enum name. For example, EN_COURS gives "EN COURS" after the
     * underscore is replaced. An unknown id gives "".
     */
    private val statut: String
        get() {
            var libelle = ""
            when (mission!!.statut) {
                Statut.RECUE.id -> libelle = Statut.RECUE.name
                Statut.LUE.id -> libelle = Statut.LUE.name
                Statut.EN_COURS.id -> libelle = Statut.EN_COURS.name.replace("_", " ")
                Statut.TERMINEE.id -> libelle = Statut.TERMINEE.name
            }
            return libelle
        }

    /**
     * Starting the mission follows the same sequence as the RECUE branch of onResume: server,
     * database, memory, then onResume to show the EN_COURS buttons. Both calls are skipped when
     * mission.id is null, but the in-memory status still changes.
     */
    internal fun actionValider() {

        mission!!.id?.let { servicesREST!!.majStatut(it, Statut.EN_COURS.id, "-1", -1) }
        mission!!.id?.let { missionHandler.modifierStatut(it, Statut.EN_COURS.id, "-1") }
        mission!!.statut = Statut.EN_COURS.id
        //rappel recursif de la méthode pour mettre à jour les boutons
        this.onResume()
    }

    fun actionLettreVoiture(view: View) {
        val myIntent = Intent(this, LettreVoitureActivity::class.java)
        myIntent.putExtra("mission_id", mission!!.id)
        startActivity(myIntent)
    }

    fun actionAutresPhotos(view: View) {
        println("actionAutresPhotos")
    }

    /**
     * The view passed in is expected to be ligneLayout, whose tag holds the product line id.
     */
    fun actionDetailProduit(view: View) {
        val myIntent = Intent(this, ProduitActivity::class.java)
        val produitId = view.tag
        myIntent.putExtra("produit_id", produitId.toString())
        myIntent.putExtra("mission_id", mission!!.id)

        // Questions are stored as one ";"-separated string. For example, "A;B" gives ["A","B"],
        // and an empty string gives a single empty entry.
        val lblQuestions = mission!!.questions.split(";")
        val questions = ArrayList<String>()
        for (lblQuestion in lblQuestions) {
            questions.add(lblQuestion)
        }

        myIntent.putStringArrayListExtra("questions", questions)

        startActivity(myIntent)
    }


    fun actionNavigation(view: View) {
        // Builds a directions URL from the first loading address to the first delivery address.
        // Each part is address, postcode and city joined with "+", and the values are concatenated
        // without encoding.
        val gmmIntentUri = Uri
                .parse("https://www.google.com/maps/dir/?api=1&origin=" + mission!!.chargement.get(0).Tie_adresse
                        + "+" + mission!!.chargement.get(0).Tie_CP + "+" + mission!!.chargement.get(0).Tie_Ville
                        + "&destination=" + mission!!.dechargement.get(0).Tie_adresse
                        + "+" + mission!!.dechargement.get(0).Tie_CP + "+" + mission!!.dechargement.get(0).Tie_Ville)

        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)

        startActivity(mapIntent)

    }


    /**
     * Goes back to the mission list with the planned date of the side that matches the mission
     * type. The "date" extra is null when typeCD matches neither code.
     */
    fun actionRetour(view: View) {
        var dateEnvoyee: String? = null
        when (mission!!.typeCD) {
            TypeCD.CHARGEMENT.code -> dateEnvoyee = DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.chargement.get(0).Lieu_date_heure))
            TypeCD.DECHARGEMENT.code -> dateEnvoyee = DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.dechargement.get(0).Lieu_date_heure))
        }
        if (dateEnvoyee != null) {
            Log.i("MISSION", dateEnvoyee)
        }

        val myIntent = Intent(this, ListeMissionsActivity::class.java)
        myIntent.putExtra("date", dateEnvoyee)
        startActivity(myIntent)
    }

    /**
     * The motif is "-1" when no reason was chosen, or otherwise the id of the selected reason. It
     * is written to the database, then copied onto the mission before terminerMission sends it.
     */
    private fun validerMission(motif : String) {
        //mise à jour et envoi
        mission!!.id?.let { missionHandler.modifierStatut(it, Statut.TERMINEE.id, motif) }
        // Called after the status update and before sending, so that the mission sent carries its
        // signatures and names.
        missionHandler.rechercheSignaturesEtNoms(mission!!)
        mission!!.motif = motif
        // The action argument is the negated TypeAction.TERMINER.id.
        servicesREST!!.terminerMission(mission!!,-TypeAction.TERMINER.id )
        //retour à la liste des missions
        retourListe()
    }

    /**
     * Does the same as actionRetour, but is reached after the mission is finished or the final
     * dialog is declined.
     */
    private fun retourListe() {
        var dateEnvoyee: String? = null
        when (mission!!.typeCD) {
            TypeCD.CHARGEMENT.code -> dateEnvoyee = DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.chargement.get(0).Lieu_date_heure))
            TypeCD.DECHARGEMENT.code -> dateEnvoyee = DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.dechargement.get(0).Lieu_date_heure))
        }
        if (dateEnvoyee != null) {
            Log.i("MISSION", dateEnvoyee)
        }

        val myIntent = Intent(this, ListeMissionsActivity::class.java)
        myIntent.putExtra("date", dateEnvoyee)
        startActivity(myIntent)
    }

    /**
     * Closes the finished-goods dialog and opens IncidentActivity with the mission id and the
     * current reason index.
     */
    fun actionNonLivraison(view: View) {

        alerteMarchandisesChargees.dismiss()

        val myIntent = Intent(this, IncidentActivity::class.java)
        myIntent.putExtra("mission_id", mission!!.id)
        myIntent.putExtra("positionMotif", positionMotif)
        startActivity(myIntent)
    }

    fun actionsSignatures(view: View) {
        actionsSignatures()
    }

    /**
     * Decides between finishing straight away and calling avantAppelLettreVoiture, based on the
     * first place's Lieu_type2 for the mission's side.
     */
    fun actionsSignatures() {
        alerteMarchandisesChargees.dismiss()

        val encoreSurLeLieu = mission!!.typeCD == TypeCD.CHARGEMENT.code && mission!!.chargement.get(0).Lieu_type2 == TypeCD.CHARGEMENT.code || mission!!.typeCD == TypeCD.DECHARGEMENT.code && mission!!.dechargement.get(0).Lieu_type2 == TypeCD.DECHARGEMENT.code
        println(encoreSurLeLieu)

        // Both flags are true when the place type does not match the mission type. Once choixVide
        // is true, choixPlein is forced to true as well. For example, a CHARGEMENT mission whose
        // first loading place has a different Lieu_type2 goes to the confirmation. If Lieu_type2
        // matches, it goes to avantAppelLettreVoiture.
        val choixVide = mission!!.typeCD == TypeCD.CHARGEMENT.code && mission!!.chargement.get(0).Lieu_type2 != TypeCD.CHARGEMENT.code
        val choixPlein: Boolean
        if(!choixVide) {
            choixPlein =  mission!!.typeCD == TypeCD.DECHARGEMENT.code && mission!!.dechargement.get(0).Lieu_type2 != TypeCD.DECHARGEMENT.code
        } else {
            choixPlein = true
        }

        if(choixVide || choixPlein) {
            var message : String = ""
            // With a reason selected, its label from listMotifs is added to the confirmation text.
            if (positionMotif == -1) {
                message = "Etes-vous sûr de vouloir terminer cette mission ?"
            } else {
                message = "Etes-vous sûr de vouloir terminer cette mission ? Signalement d'un problème au motif suivant : "+listMotifs[positionMotif]
            }

            // On confirm, the label at positionMotif is looked up in itemsMotifs to get the reason
            // id sent by validerMission. The second callback returns to the list without finishing
            // the mission.
            MethodesCommunes.confirmDialog(this, message, {
                validerMission(if (positionMotif == -1) "-1" else itemsMotifs.get(listMotifs.get(positionMotif))!!.id)
            }, {
                retourListe()
            })
        } else {

            var list = mission!!.questions.split(";")
            print(list)

            // Hands the mission and the reason index to ParentActivity for the remaining steps.
            super.avantAppelLettreVoiture(mission, positionMotif)

        }
    }

    /**
     * Opens the photo list filtered by the LIVRAISON type. actionPhotosLitige does the same with
     * LITIGE.
     */
    fun actionPhotosLivraison(view: View) {
        val myIntent = Intent(this, ListePhotosActivity::class.java)
        myIntent.putExtra("type", TypePhoto.LIVRAISON.code)
        myIntent.putExtra("mission_id", mission!!.id)
        startActivity(myIntent)
    }

    fun actionPhotosLitige(view: View) {
        val myIntent = Intent(this, ListePhotosActivity::class.java)
        myIntent.putExtra("type", TypePhoto.LITIGE.code)
        myIntent.putExtra("mission_id", mission!!.id)
        startActivity(myIntent)
    }

}
