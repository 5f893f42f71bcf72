/*
 * Shows a screen where a driver and a site contact sign for the mission named by the "mission_id"
 * extra, with the site contact's name, email, the driver's name and a comment. Stored signatures
 * and names are loaded back into the screen. Pad listeners record whether each pad has been
 * signed. On validation, the text fields are saved together with the SVG of each pad whose flag is
 * set, and the user is then asked to confirm. Confirming marks the mission finished locally and
 * sends it through WebServices, while cancelling only leaves. Both paths go back to
 * ListeMissionsActivity through retourListe.
 */
package com.bralenix.aloha.controleurs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.caverock.androidsvg.SVG
import com.github.gcacace.signaturepad.views.SignaturePad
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
import kotlin.math.roundToInt

class SignaturesActivity : ParentActivity() {
    private var signaturePadconducteur: SignaturePad? = null
    private var signaturePadlieu: SignaturePad? = null
    /**
     * Set true by a pad's onSigned and false by its onClear; actionValider saves a pad's SVG only
     * when its flag is true and saves an empty string otherwise.
     */
    private var signatureconducteurok=false
    private var signaturelieuok=false
    private var btnAction: Button? = null
    private var ligneLayout: LinearLayout? = null
    private var mission: Mission? = null
    /**
     * The order of this array matches positionMotif, so an index of 2 selects the REFUS label
     * shown in the confirmation message.
     */
    private val listItems = arrayOf(TypeMotif.ADRINTROUVABLE.libelle, TypeMotif.ADRFERMEE.libelle, TypeMotif.REFUS.libelle, TypeMotif.INCIDENT.libelle, TypeMotif.AUTRE.libelle)
    private val missionHandler = MissionHandler(dbHandler)
    private var servicesREST: WebServices? = null
    private var nomlieu = ""
    private var maillieu = ""
    private var nomcond = ""
    private var idMission: String? = "-1"
    /**
     * A value of -1 means no problem was reported; any other value indexes listItems and becomes
     * the mission's motif string.
     */
    private var positionMotif=-1
    private var commentaire=""


    //***************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signatures)
        configToolbar()
        signatureconducteurok=false
        signaturelieuok=false
        // Mise en place d'objet d'accès aux services REST
        servicesREST = WebServices(this, appDonnees!!, dbHandler)

        idMission= intent.getStringExtra("mission_id")
        positionMotif=intent.getIntExtra("positionMotif",-1)

        // The mission is looked up by the extra's id; when none is found, the else branch sends
        // the user back to the mission list.
        mission = missionHandler.trouver(idMission!!)

        if (mission!=null) {
            println("dans SignaturesActivity : mission!!.reserve="+mission!!.reserve)

            val tvTitre = findViewById<TextView>(R.id.tv_titre)
            tvTitre.text=mission!!.numeroCde

            btnAction = findViewById(R.id.btn_mission_action)
            if (mission!!.nomChauffeur.length>0) {
                val input_nom_cond = findViewById<EditText>(R.id.nom_cond)
                input_nom_cond.setText(mission!!.nomChauffeur)
            }

        // TV pour afficher le nom du lieu Expé ou Dest
        val tvNomLieu = findViewById<TextView>(R.id.tv_nomlieu)
            // Missions whose typeCD is the loading code are labelled "Expé", and every other type
            // is labelled "Dest".
            tvNomLieu.text = if (mission!!.typeCD == TypeCD.CHARGEMENT.code) "Expé" else "Dest"

            signaturePadconducteur = findViewById(R.id.signature_padcond)
            signaturePadlieu = findViewById(R.id.signature_padlieu)

        val nomledit = findViewById<EditText>(R.id.nom_lieu)
            // These fields are read before the prefill below, so they hold the layout's starting
            // text; actionValider reads all four fields again before saving.
            nomlieu=nomledit.text.toString()

            val nomconddit = findViewById<EditText>(R.id.nom_cond)
            nomcond=nomconddit.text.toString()

        val maillieudit = findViewById<EditText>(R.id.mail_lieu)
            maillieu=maillieudit.text.toString()

            val commenttxt=findViewById<EditText>(R.id.commentaire)
            commentaire=commenttxt.text.toString()
            println("this.commentaire="+commentaire)

            // récup du svg de signature
            if (mission!!.svgConducteur.length>0){
                // Stored SVG text is rendered into a bitmap for the pad; the listeners are
                // attached only after both pads are filled.
                signaturePadconducteur!!.signatureBitmap = svgToBitmap(mission!!.svgConducteur)
            }
            // récup du svg de signature
            if (mission!!.svgLieu.length>0){
                signaturePadlieu!!.signatureBitmap = svgToBitmap(mission!!.svgLieu)
            }
            // récup du nom du conducteur
            if (mission!!.nomChauffeur.length>0) {
                val input_nom_cond = findViewById<EditText>(R.id.nom_cond)
                input_nom_cond.setText(mission!!.nomChauffeur)
            }
            // récup du nom du contact sur le lieu
            if (mission!!.nomContact.length>0) {
                val input_nom_lieu = findViewById<EditText>(R.id.nom_lieu)
                input_nom_lieu.setText(mission!!.nomContact)
            }
            // récup du mail du contact sur le lieu
            var mail:String=mission!!.mailLieu
            if(mission!!.mailLieu.length>0) {
                val input_mail_lieu = findViewById<EditText>(R.id.mail_lieu)
                // A stored email equal to the literal text "null" is shown as an empty field.
                if (mission!!.mailLieu=="null") mail=""
                input_mail_lieu.setText(mail)
            }
        signaturePadconducteur!!.setOnSignedListener(object : SignaturePad.OnSignedListener {
            override fun onStartSigning() {
            }
            override fun onSigned() {
                signatureconducteurok=true
            }
            override fun onClear() {
                signatureconducteurok=false
            }
        })
            signaturePadlieu!!.setOnSignedListener(object : SignaturePad.OnSignedListener {
                override fun onStartSigning() {
                }
                override fun onSigned() {
                    signaturelieuok=true
                }
                override fun onClear() {
                    signaturelieuok=false
                }
            })
        }else{
            // retour à la liste des missions
            val intentTableauBord = Intent(this@SignaturesActivity, ListeMissionsActivity::class.java)
            startActivity(intentTableauBord)
        }
    }

    /**
     * The fields are saved first, and the confirmation dialog is shown afterwards.
     */
    override fun actionValider(view: View) {


        var nom_lieu = findViewById<EditText>(R.id.nom_lieu)
        this.nomlieu = nom_lieu.text.toString()
        var mail_lieu = findViewById<EditText>(R.id.mail_lieu)
        this.maillieu= mail_lieu.text.toString()
        var nom_cond = findViewById<EditText>(R.id.nom_cond)
        this.nomcond = nom_cond.text.toString()
        var this_commentaire= findViewById<EditText>(R.id.commentaire)
        this.commentaire=this_commentaire.text.toString()

        // Saving happens before the dialog, so the entered names, comment and flagged signatures
        // stay stored even if the user cancels.
        if (mission!!.id!= null) {
            missionHandler.modifierSignatures(mission!!.id!!,
                    if (signatureconducteurok) signaturePadconducteur!!.signatureSvg else "",
                    if (signaturelieuok) signaturePadlieu!!.signatureSvg else "",nomlieu,
                    maillieu,
                    nomcond,
                    commentaire
            )
        }
        // With positionMotif at -1 only the question is shown; with 1 it is followed by the
        // problem sentence and the ADRFERMEE label.
        var messageconfirm="Etes-vous sûr de vouloir terminer cette mission ?"+
                if (positionMotif==-1) "" else " Signalement d'un problème au motif suivant : "+listItems[positionMotif]

        MethodesCommunes.confirmDialog(this@SignaturesActivity,
            messageconfirm,{
                // The motif index is passed as text, so "no problem" travels as "-1".
                validerMission(  positionMotif.toString())
            },{
                // annulé
                retourListe()
            })

    }

    /**
     * The order is: set TERMINEE status with the motif in the local database, call
     * rechercheSignaturesEtNoms on the mission, set its motif, send it with the negated TERMINER
     * action id, then return to the list.
     */
    private fun validerMission( motif:String) {

        // modif du statut de la mission dans la bdd interne
        if (mission!!.id != null) {
            missionHandler.modifierStatut(mission!!.id!!, Statut.TERMINEE.id, motif)
        }

        // récupération des signatures et des noms
            missionHandler.rechercheSignaturesEtNoms(mission!!)
            mission!!.motif=motif
            // envoi de la mission terminée
            servicesREST!!.terminerMission(mission!!,-TypeAction.TERMINER.id)

    // retour liste des missions
        retourListe()
    }

    /**
     * Both signature flags are cleared, and the list screen is reopened on the date of the
     * mission's first loading or unloading entry.
     */
    private fun retourListe(){
        signatureconducteurok=false
        signaturelieuok=false
        val typeCD = mission!!.typeCD
        // The first entry's Lieu_date_heure goes through dateHeureSQLToFR and then getDate.
        // Missions that are neither loading nor unloading get null, which is still put as the
        // "date" extra.
        val dateEnvoyee = if (typeCD == TypeCD.CHARGEMENT.code) {
                DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.chargement[0].Lieu_date_heure))
            } else if (typeCD == TypeCD.DECHARGEMENT.code) {
                DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.dechargement[0].Lieu_date_heure))
            } else {
                null
            }

            if (dateEnvoyee != null) {
                Log.i("MISSION", dateEnvoyee)
            }

            val intentListeMissions = Intent(this@SignaturesActivity, ListeMissionsActivity::class.java)
            intentListeMissions.putExtra("date", dateEnvoyee)
            startActivity(intentListeMissions)


    }


    /**
     * A missing XML declaration is prepended to the SVG text. The bitmap then takes the document's
     * size, falling back to 1024 by 550 when a dimension is reported as -1. A width of 800.4
     * rounds to 800 pixels.
     */
    private fun svgToBitmap(ssvg:String):Bitmap {
        // ajout de l'entête XML si absente
        var xmlsvg:String="<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>"
        // The test matches only this exact declaration, so a declaration written differently gets
        // a second one in front of it.
        if (!ssvg.startsWith(xmlsvg)){
            xmlsvg+=ssvg
        }else{
            xmlsvg=ssvg
        }
        val svg = SVG.getFromString(xmlsvg)
        val scaleSizeX = if (svg.documentWidth != -1f) svg.documentWidth else 1024f
        val scaleSizeY = if (svg.documentHeight != -1f) svg.documentHeight else 550f
        val newBM = Bitmap.createBitmap(scaleSizeX.roundToInt(), scaleSizeY.roundToInt(), Bitmap.Config.ARGB_8888)
        val bmcanvas = Canvas(newBM)
        svg.renderToCanvas(bmcanvas)
        return newBM
    }
}
