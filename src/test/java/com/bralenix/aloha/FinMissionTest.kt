/*
 * Covers the end of a mission. The TERMINER action asks whether the goods were delivered: OUI
 * leads to the waybill choice or a plain confirmation, and NON leads to the incident screen. The
 * private helpers chain these steps: terminer starts the mission first when needed, and signatures
 * goes on to the signature screen. Each test therefore only fills the final screen and checks what
 * the local database and the stub portal hold.
 */
package com.bralenix.aloha

import android.content.Intent
import android.database.DatabaseUtils
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.IncidentActivity
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import com.bralenix.aloha.controleurs.ListePhotosActivity
import com.bralenix.aloha.controleurs.MissionActivity
import com.bralenix.aloha.controleurs.SignaturesActivity
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.utils.TypeMotif
import com.github.gcacace.signaturepad.views.SignaturePad
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

class FinMissionTest : Banc() {

    /** détail de la mission, commencée si besoin, TERMINER puis la réponse au dialogue "Marchandises … ?" */
    private fun terminer(id: String, reponse: String): MissionActivity {
        val detail = ecran(MissionActivity::class.java, Intent(app, MissionActivity::class.java).putExtra("mission_id", id))
        val action = detail.findViewById<Button>(R.id.btn_mission_action)
        // The same button first reads COMMENCER on a mission not yet started; it is pressed and
        // confirmed so that the second press ends the mission.
        if (action.text.startsWith("COMMENCER")) {
            action.performClick()
            repondre(oui = true)
        }
        action.performClick()
        // The answer is searched by its text in the dialog's own window, not in the activity's.
        cliquer(dialogue().window!!.decorView, reponse)
        return detail
    }

    /**
     * Feeds the pad a stroke of synthetic touches: a press at (20, 20), six moves 20 ms apart
     * ending at (200, 80), then a release there at 200 ms. This is enough for the pad to stop
     * being empty.
     */
    private fun signer(pad: SignaturePad) {
        val t = SystemClock.uptimeMillis()
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20f, 20f, 0))
        for (i in 1..6) pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 20L * i, MotionEvent.ACTION_MOVE, 20f + 30 * i, 20f + 10 * i, 0))
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 200f, 80f, 0))
    }

    private fun signatures(id: String): SignaturesActivity {
        val detail = terminer(id, "OUI")
        assertEquals("Sélectionnez un type de lettre de voiture", shadowOf(dialogue()).title)
        // The first item of the waybill list leads to the signature screen.
        shadowOf(dialogue()).clickOnItem(0)
        return suivant(detail) as SignaturesActivity
    }

    private val missionHandler get() = MissionHandler(DBHandler(app, null))

    @Test
    fun finAvecSignaturesElectroniques() {
        connecte()
        listeTelechargee()
        val ecran = signatures("1004")
        ecran.findViewById<EditText>(R.id.nom_cond).setText("Paul Durand")
        ecran.findViewById<EditText>(R.id.nom_lieu).setText("Mme Martin")
        ecran.findViewById<EditText>(R.id.mail_lieu).setText("accueil@ouest.fr")
        signer(ecran.findViewById(R.id.signature_padcond))
        signer(ecran.findViewById(R.id.signature_padlieu))
        cliquer(ecran, "Valider")
        repondre(oui = true)

        attendre("mission terminée sur le portail") { portail.mission("1004")["Cde_statut_android"] == "2" }
        @Suppress("UNCHECKED_CAST")
        val fin = portail.mission("1004")["fin"] as Map<String, String>
        // Both pads are sent as SVG text.
        assertTrue(fin.getValue("signature_cond").contains("<svg") && fin.getValue("signature_lieu").contains("<svg"))
        assertEquals(listOf("Paul Durand", "Mme Martin", "accueil@ouest.fr"), listOf("nom_cond", "nom_lieu", "mail_lieu").map { fin[it] })
        assertTrue(fin.getValue("dateSignature").startsWith(LocalDate.now().toString()))
        assertEquals("2", missionHandler.trouver("1004")!!.statut)
        assertEquals(ListeMissionsActivity::class.java.name, lancement(ecran).component!!.className)
        // Put back to 0, the value the bench sets before each test, before lister runs again; the
        // ended mission must then be missing from the list.
        MissionHandler.heureDerniereRequete = 0
        assertFalse(missionHandler.lister(null).any { it.id == "1004" })
    }

    @Test
    fun signaturesAnnuleesPuisRetrouvees() {
        connecte()
        listeTelechargee()
        val ecran = signatures("1004")
        ecran.findViewById<EditText>(R.id.nom_cond).setText("Paul Durand")
        signer(ecran.findViewById(R.id.signature_padcond))
        cliquer(ecran, "Valider")
        // Declining the final confirmation still returns to the list but leaves the mission in
        // progress, both locally and on the portal.
        repondre(oui = false)
        assertEquals(ListeMissionsActivity::class.java.name, lancement(ecran).component!!.className)
        assertEquals("1", missionHandler.trouver("1004")!!.statut)
        assertEquals("1", portail.mission("1004")["Cde_statut_android"])

        val encore = ecran(SignaturesActivity::class.java, Intent(app, SignaturesActivity::class.java).putExtra("mission_id", "1004"))
        // Reopening shows what was entered before the refusal: the driver's name and signature are
        // kept, and the empty place pad stays empty.
        assertEquals("Paul Durand", encore.findViewById<EditText>(R.id.nom_cond).text.toString())
        assertFalse(encore.findViewById<SignaturePad>(R.id.signature_padcond).isEmpty)
        assertTrue(encore.findViewById<SignaturePad>(R.id.signature_padlieu).isEmpty)
    }

    @Test
    fun finAvecIncident() {
        connecte()
        listeTelechargee()
        val incident = suivant(terminer("1005", "NON")) as IncidentActivity
        incident.findViewById<View>(R.id.rb_refus).performClick()
        incident.findViewById<EditText>(R.id.reserve).setText("Client absent")
        cliquer(incident, "Valider")
        // motif et note enregistrés avant la confirmation
        assertEquals("2|Client absent", DatabaseUtils.stringForQuery(DBHandler(app, null).readableDatabase,
            "SELECT motif_non_liv_id || '|' || reserve FROM mission WHERE _id = '1005'", null))
        assertTrue(shadowOf(dialogue()).message.toString().endsWith("motif suivant : Refus"))
        repondre(oui = true)

        attendre("mission terminée sur le portail") { portail.mission("1005")["Cde_statut_android"] == "2" }
        // The portal receives the motif as the enum's id, not as its label.
        assertEquals(TypeMotif.REFUS.id, portail.mission("1005")["motif"])
        @Suppress("UNCHECKED_CAST")
        assertEquals("Client absent", (portail.mission("1005")["fin"] as Map<String, String>)["reserve"])

        val encore = ecran(IncidentActivity::class.java, Intent(app, IncidentActivity::class.java).putExtra("mission_id", "1005"))
        // Reopening the incident screen restores the saved motif and note.
        assertTrue(encore.findViewById<RadioButton>(R.id.rb_refus).isChecked)
        assertEquals("Client absent", encore.findViewById<EditText>(R.id.reserve).text.toString())
    }

    @Test
    fun etapeLettreDeVoitureSelonLeLieu() {
        connecte()
        listeTelechargee()
        // lieu de même type que la mission (C/C, D/D) : choix de la lettre de voiture ; sinon confirmation
        for ((id, titre) in listOf("1001" to "Sélectionnez un type de lettre de voiture", "1004" to "Sélectionnez un type de lettre de voiture",
                "1003" to "Confirmation", "1005" to "Confirmation")) {
            terminer(id, "OUI")
            // The mission id is the failure message, naming which case broke.
            assertEquals(id, titre, shadowOf(dialogue()).title)
            // Dismissed so that dialogue() in the next round waits for a new dialog instead of
            // finding this one.
            dialogue().dismiss()
        }
        // par l'incident, le motif choisi suit jusqu'à la photo de lettre de voiture
        val incident = suivant(terminer("1004", "NON")) as IncidentActivity
        incident.findViewById<View>(R.id.rb_adresse_fermee).performClick()
        cliquer(incident, "Valider")
        // The second item of the waybill list is expected to lead to the photo list with type CMR
        // and the chosen motif's position.
        shadowOf(dialogue()).clickOnItem(1)
        lancement(incident).let {
            assertEquals(ListePhotosActivity::class.java.name, it.component!!.className)
            assertEquals("CMR" to TypeMotif.ADRFERMEE.ordinal, it.getStringExtra("type") to it.getIntExtra("positionMotif", -1))
        }
    }
}
