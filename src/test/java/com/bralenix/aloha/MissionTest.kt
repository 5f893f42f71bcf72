/*
 * Robolectric tests of the mission detail screen, opened with a mission_id extra. The first test
 * follows a received mission through being read and then started. Each step is checked both on the
 * portal, polled through portail.mission, and in the local row read by statutLocal. The second
 * test checks the menu entries, the product panel and the back button through the intents they
 * start, and checks that an unknown id closes the screen during creation.
 */
package com.bralenix.aloha

import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.Button
import android.widget.TextView
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.LettreVoitureActivity
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import com.bralenix.aloha.controleurs.MissionActivity
import com.bralenix.aloha.controleurs.ProduitActivity
import com.bralenix.aloha.metier.MissionHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MissionTest : Banc() {

    private fun detail(id: String) = ecran(MissionActivity::class.java, Intent(app, MissionActivity::class.java).putExtra("mission_id", id))

    /**
     * Reads the status straight from the local database through a new handler, independent of the
     * screen; !! makes a missing mission fail the test.
     */
    private fun statutLocal(id: String) = MissionHandler(DBHandler(app, null)).trouver(id)!!.statut

    private fun texte(ecran: MissionActivity, id: Int) = ecran.findViewById<TextView>(id).text.toString()

    /**
     * Opening a RECUE mission shows it as LUE with a pink loading panel, and sends status "0" to
     * the portal.
     */
    @Test
    fun missionRecueLuePuisEnCoursSurLePortailEtEnLocal() {
        connecte()
        listeTelechargee()
        val detail = detail("1001")
        assertEquals(listOf("CDE1001", "Entrepôt Nord", "Lyon", "10 / 10", "PAL", "LUE"),
            listOf(R.id.tv_titre, R.id.tv_chgt_nom_adr, R.id.tv_dchgt_ville, R.id.tv_mission_prd_qte, R.id.tv_mission_prd_unite, R.id.tv_chgt_statut).map { texte(detail, it) })
        assertEquals(app.getColor(R.color.colorPink), (detail.findViewById<View>(R.id.layout_chgt).background as ColorDrawable).color)
        // The portal update is asynchronous, so attendre polls until Cde_statut_android becomes
        // "0", the LUE id.
        attendre("mission LUE sur le portail") { portail.mission("1001")["Cde_statut_android"] == "0" }
        assertEquals("0", statutLocal("1001"))

        val action = detail.findViewById<Button>(R.id.btn_mission_action)
        assertEquals("COMMENCER LE CHARGEMENT", action.text)
        action.performClick()
        // Confirming sends status "1" (EN COURS). The mission menu then appears, and the button
        // moves on to finishing the loading, whose click asks for confirmation.
        repondre(oui = true)
        attendre("mission EN COURS sur le portail") { portail.mission("1001")["Cde_statut_android"] == "1" }
        assertEquals("1", statutLocal("1001"))
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.menu_mission).visibility)
        assertEquals("TERMINER LE CHARGEMENT", action.text)
        action.performClick()
        assertEquals("Marchandises chargées ?", shadowOf(dialogue()).title)
    }

    @Test
    fun sousMenuProduitNavigationEtRetour() {
        connecte()
        listeTelechargee()
        val detail = detail("1005")
        cliquer(detail, "Navigation")
        val carte = shadowOf(detail).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, carte.action)
        // Origin and destination are each written as address, postal code and town joined by "+"
        // inside the query string.
        assertEquals("https://www.google.com/maps/dir/?api=1&origin=3 chemin des Vignes+33000+Bordeaux&destination=7 rue du Port+17000+La Rochelle", carte.dataString)
        cliquer(detail, "Lettre de voiture")
        lancement(detail).let {
            assertEquals(LettreVoitureActivity::class.java.name to "1005", it.component!!.className to it.getStringExtra("mission_id"))
        }
        // The product panel opens ProduitActivity for product P4, read from mission 1005.
        detail.findViewById<View>(R.id.layout_produit).performClick()
        lancement(detail).let {
            assertEquals(ProduitActivity::class.java.name to "P4", it.component!!.className to it.getStringExtra("produit_id"))
        }

        val lue = detail("1003")
        // Back leads to the list with a date extra, which is today for mission 1003.
        lue.findViewById<View>(R.id.btn_retour).performClick()
        lancement(lue).let {
            assertEquals(ListeMissionsActivity::class.java.name to jour(0), it.component!!.className to it.getStringExtra("date"))
        }

        // mission inconnue : retour à la liste, écran fermé avant onResume
        val inconnue = Robolectric.buildActivity(MissionActivity::class.java, Intent(app, MissionActivity::class.java).putExtra("mission_id", "9999")).create().get()
        // Only create() is run, so a true isFinishing shows the unknown id is handled inside
        // onCreate, and lancement still reports the list screen being started.
        assertTrue(inconnue.isFinishing)
        assertEquals(ListeMissionsActivity::class.java.name, lancement(inconnue).component!!.className)
    }
}
