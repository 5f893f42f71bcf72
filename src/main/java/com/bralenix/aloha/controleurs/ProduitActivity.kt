/*
 * Shows one product line of a mission, lets the user replace its transported quantity, weight,
 * volume and linear metering, and collects answers to optional questions. onCreate loads the
 * LigneProduit through LigneProduitHandler from the "produit_id" and "mission_id" extras, then
 * builds one label and one input per string in the "questions" extra. actionNouvelleQte checks the
 * quantity and asks for confirmation. It then saves the values through the handler, copies them
 * into the in-memory ligneProduit, sends the answers and returns to MissionActivity. onResume
 * refreshes the displayed transported quantity from ligneProduit.
 */
package com.bralenix.aloha.controleurs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

import com.bralenix.aloha.LigneProduit
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.metier.LigneProduitHandler
import com.bralenix.aloha.utils.MethodesCommunes

class ProduitActivity : ParentActivity() {

    private var ligneProduit: LigneProduit? = null
    /**
     * Built as a property initializer, so dbHandler from ParentActivity is read when the activity
     * object is constructed, before onCreate runs.
     */
    private val ligneProduitHandler = LigneProduitHandler(dbHandler)
    /**
     * Overwritten in onCreate from the "mission_id" extra, then reused by actionRetour and by
     * every handler call.
     */
    private var idMission = "-1"
    /**
     * Filled in step with et_reponses, so index i of both lists belongs to the same question.
     */
    private var tv_questions: MutableList<TextView> = mutableListOf()
    private var et_reponses: MutableList<EditText> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_produit)

        configToolbar()

        // extraction de l'id du produit
        val idProduit = intent.getStringExtra("produit_id")
        // The !! makes the "mission_id" extra mandatory for any caller starting this activity.
        idMission = intent.getStringExtra("mission_id")!!
        val questions = intent.getStringArrayListExtra("questions") // On récupère un tableau avec les questions sous forme de texte
        // Without a "produit_id" extra, ligneProduit stays null and the product views keep their
        // layout contents.
        ligneProduit = if (idProduit != null)
            ligneProduitHandler.trouver(idProduit, idMission)
        else
            null

        // initialisations et récup des infos du produit en base
        if (ligneProduit != null) {
            var tv = findViewById<TextView>(R.id.tv_prd_libelle)
            tv.text = ligneProduit!!.libelle
            tv = findViewById(R.id.tv_prd_unite)
            // The label text already in the layout is kept, and the value is appended after a
            // space.
            tv.text = "${tv.text} ${ligneProduit!!.unite}"
            tv = findViewById(R.id.tv_prd_qte_initiale)
            tv.text = "${tv.text} ${ligneProduit!!.qteInitiale}"
            var et = findViewById<EditText>(R.id.et_poids)
            et.setText(ligneProduit!!.poids)
            et = findViewById(R.id.et_volume)
            et.setText(ligneProduit!!.volume)
            et = findViewById(R.id.et_metrage)
            et.setText(ligneProduit!!.metrageLineaire)
        }

        // Each question gets a vertical LinearLayout holding its TextView above an empty EditText,
        // added to vue_mesures in list order.
        if (questions != null && questions.isNotEmpty()) {
            val vueMesures = findViewById<LinearLayout>(R.id.vue_mesures)
            // On remplit la vue qui contient les questions et les champs de réponse :

            for (question in questions) {
                println("ajoutQuestion $question")
                val layout = LinearLayout(this)
                val layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layout.orientation = LinearLayout.VERTICAL
                // setMargins takes pixels, not dp.
                layoutParams.setMargins(2, 1, 2, 1)
                layout.layoutParams = layoutParams
                tv_questions.add(nouveauTextView(question, layout))
                et_reponses.add(nouveauEditText(layout))
                vueMesures.addView(layout)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        if (ligneProduit != null) {
            // Runs on every resume and after a confirmed change, so the shown value follows
            // ligneProduit.qteModifiee.
            val tv = findViewById<TextView>(R.id.tv_prd_qte_transportee_valeur)
            tv.text = ligneProduit!!.qteModifiee
        }
    }

    fun actionRetour(view: View) {
        val intent = Intent(this@ProduitActivity, MissionActivity::class.java)
        // on passe l'id de la mission à l'activité de la mission
        intent.putExtra("mission_id", idMission)
        startActivity(intent)
    }

    /***
     * Evénement déclenché quand la qté transportée est remplacé dans le détail produit
     * @param view
     */
    fun actionNouvelleQte(view: View) {
        val etQte = findViewById<EditText>(R.id.et_nouv_qte)
        val etPoids = findViewById<EditText>(R.id.et_poids)
        val etVolume = findViewById<EditText>(R.id.et_volume)
        val etMetrageLineaire = findViewById<EditText>(R.id.et_metrage)

        println("dans actionNouvelleQte : etVolume.text.toString()=${etVolume.text.toString()}")
        println("dans actionNouvelleQte : etMetrageLineaire.text.toString()=${etMetrageLineaire.text.toString()}")
        // Accepts "12", "3.5" and "3,5" but rejects "3.", ",5" and "-2". An empty quantity skips
        // the check and goes straight to confirmation.
        val regex = Regex("[0-9]+([\\.,][0-9]+)?")
        if ((etQte.text.toString().length > 0) && !regex.matches(etQte.text.toString())) {
            MethodesCommunes.okDialog(this, "erreur", "Si vous validez, la quantité n'est pas un nombre"){}.show()
        } else {
            // The block below runs only if the user confirms the dialog.
            MethodesCommunes.confirmDialog(this, "Etes vous sûr de vouloir remplacer la quantité \"${ligneProduit!!.qteModifiee}\" par \"${etQte.text}\" ?") {
                // Commas become dots before saving, so "3,5" is stored as "3.5", while
                // ligneProduit below keeps the text as typed.
                ligneProduitHandler.modifierQuantites(
                    ligneProduit!!.numLignePdtCde,
                    idMission,
                    etQte.text.toString().replace(",", "."),
                    etPoids.text.toString().replace(",", "."),
                    etVolume.text.toString().replace(",", "."),
                    etMetrageLineaire.text.toString().replace(",", ".")
                )
                ligneProduit!!.qteModifiee = etQte.text.toString()
                ligneProduit!!.poids = etPoids.text.toString()
                ligneProduit!!.volume = etVolume.text.toString()
                ligneProduit!!.metrageLineaire = etMetrageLineaire.text.toString()

                if (tv_questions.isNotEmpty()) {

                    val listeReponses = mutableListOf<String>()
                    for (et_reponse in et_reponses) {
                        listeReponses.add(et_reponse.text.toString())
                    }
                    // Answers are sent as plain strings in question order, and empty fields are
                    // sent as empty strings.
                    ligneProduitHandler.validerReponses(idMission, listeReponses)


                }

                etQte.setText("")
                // Calling onResume directly rewrites the transported-quantity view from the
                // just-updated qteModifiee.
                onResume() // permet la mise à jour de la qté modifiée
                // Starts a new MissionActivity with the mission id rather than finishing this one.
                actionRetour(view)
            }
        }
    }

    /**
     * Adds the label to the given layout and returns it so the caller can keep it in tv_questions.
     */
    private fun nouveauTextView(s: String, layout: LinearLayout): TextView {
        val textView = TextView(this)
        textView.text = s
        layout.addView(textView)
        return textView
    }

    /**
     * Adds an empty input to the layout and returns it so its text can be read when the answers
     * are sent.
     */
    private fun nouveauEditText(layout: LinearLayout): EditText {
        val editText = EditText(this)
        editText.setText("")
        layout.addView(editText)
        return editText
    }
}
