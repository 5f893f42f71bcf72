/*
 * Tests of the product screen for product P1 of mission 1001, opened with two extra questions. A
 * quantity typed with a decimal comma is saved with a dot on the line of 1001 and copied to the
 * same product on mission 1002. The weight is saved, and the answers go as a JSON array into the
 * mission's reponses column. A non-numeric quantity brings up an error dialog and leaves the
 * stored 10 unchanged.
 */
package com.bralenix.aloha

import android.content.Intent
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.MissionActivity
import com.bralenix.aloha.controleurs.ProduitActivity
import com.bralenix.aloha.metier.LigneProduitHandler
import org.json.JSONArray
import android.database.DatabaseUtils
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProduitTest : Banc() {

    /**
     * Connects and downloads itself. The questions are passed as a String ArrayList extra, and
     * each one gets an input row in vue_mesures.
     */
    private fun produit(): ProduitActivity {
        connecte()
        listeTelechargee()
        return ecran(ProduitActivity::class.java, Intent(app, ProduitActivity::class.java)
            .putExtra("produit_id", "P1").putExtra("mission_id", "1001")
            .putStringArrayListExtra("questions", arrayListOf("Palettes échangées ?", "Température du camion ?")))
    }

    /**
     * Finds the line of product P1 for a given mission; !! fails the test if there is none.
     */
    private fun ligne(mission: String) = LigneProduitHandler(DBHandler(app, null)).trouver("P1", mission)!!

    @Test
    fun quantiteRecopieeSurLaMissionDeDechargementEtReponsesEnregistrees() {
        val ecran = produit()
        assertEquals("Unité : PAL", ecran.findViewById<TextView>(R.id.tv_prd_unite).text.toString())
        ecran.findViewById<EditText>(R.id.et_nouv_qte).setText("8,5")
        ecran.findViewById<EditText>(R.id.et_poids).setText("120")
        val mesures = ecran.findViewById<LinearLayout>(R.id.vue_mesures)
        listOf("oui", "4°C").forEachIndexed { i, reponse ->
            ((mesures.getChildAt(mesures.childCount - 2 + i) as LinearLayout).getChildAt(1) as EditText).setText(reponse)
        }
        cliquer(ecran, "Valider")
        repondre(oui = true)

        // "8,5" typed with a comma is stored as "8.5", and the weight "120" is stored as typed.
        assertEquals("8.5" to "120", ligne("1001").let { it.qteModifiee to it.poids })
        assertEquals("8.5", ligne("1002").qteModifiee)
        val reponses = JSONArray(DatabaseUtils.stringForQuery(DBHandler(app, null).readableDatabase,
            "SELECT reponses FROM mission WHERE _id = '1001'", null))
        // The answers are stored in question order as a JSON array of strings.
        assertEquals(listOf("oui", "4°C"), (0 until reponses.length()).map { reponses.getString(it) })
        lancement(ecran).let {
            assertEquals(MissionActivity::class.java.name to "1001", it.component!!.className to it.getStringExtra("mission_id"))
        }
    }

    @Test
    fun quantiteQuiNestPasUnNombreRefusee() {
        val ecran = produit()
        ecran.findViewById<EditText>(R.id.et_nouv_qte).setText("douze")
        cliquer(ecran, "Valider")
        assertEquals("erreur", shadowOf(dialogue()).title)
        // After the refusal the line keeps its downloaded quantity, "10".
        assertEquals("10", ligne("1001").qteModifiee)
    }
}
