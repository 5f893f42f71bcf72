/*
 * Checks the queue of actions kept while the portal cannot be reached. A status or an end of
 * mission made offline is stored, then sent later by the sync screen or by the mission list. Each
 * test forces the failure by pointing the connection at port 1 or at a bare 404 server, then waits
 * on enAttente. It then reconnects to the stub portal and waits until the portal holds the
 * expected state and the queue is empty. The timing of the list's resends is driven by back-dating
 * the static ListeMissionsActivity.tps and by advancing the Robolectric main looper.
 */
package com.bralenix.aloha

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import android.widget.ImageView
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import com.bralenix.aloha.controleurs.MissionActivity
import com.bralenix.aloha.controleurs.SignaturesActivity
import com.bralenix.aloha.controleurs.Synchro
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.utils.TypeAction
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class AttenteTest : Banc() {

    /**
     * A new handler is built on each read, so every check re-reads the pending actions from the
     * database instead of reusing an earlier list.
     */
    private val enAttente get() = MissionHandler(DBHandler(app, null)).listerActionsEnAttente()

    @Test
    fun statutEnAttenteEnvoyeParLaSynchro() {
        connecte()
        listeTelechargee()
        // Port 1 on the loopback makes every request to the portal fail, so the status set on
        // opening the mission below is queued.
        connecte(port = 1)
        ecran(MissionActivity::class.java, Intent(app, MissionActivity::class.java).putExtra("mission_id", "1001"))
        attendre("statut mis en attente") { enAttente.size == 1 }
        assertEquals(TypeAction.STATUT.id to "1001", enAttente[0].type to enAttente[0].mission.id)

        connecte()
        // l'image tourne dès l'ouverture, avant toute réponse du portail
        val synchro = Robolectric.buildActivity(Synchro::class.java).create()
        val image = synchro.get().findViewById<ImageView>(R.id.imageView4)
        assertNotNull(image.animation)
        // Starting and showing the screen is what sends the queue; the image was checked above
        // after create alone.
        synchro.start().resume().visible()
        attendre("statut reçu par le portail") { portail.mission("1001")["Cde_statut_android"] == "0" }
        attendre("fin de l'animation après le téléchargement") { image.animation == null }
        assertTrue(enAttente.isEmpty())
    }

    @Test
    fun finEnAttenteEnvoyeeParLaListeAvecSaDateDeSignature() {
        connecte()
        listeTelechargee()
        connecte(port = 1)
        val signatures = ecran(SignaturesActivity::class.java, Intent(app, SignaturesActivity::class.java).putExtra("mission_id", "1004"))
        signatures.findViewById<EditText>(R.id.nom_cond).setText("Paul Durand")
        cliquer(signatures, "Valider")
        repondre(oui = true)
        attendre("fin de mission mise en attente") { enAttente.size == 1 }
        // Read from the local record while still offline, so the value the portal receives later
        // can be compared with the one saved at signing.
        val dateSignature = MissionHandler(DBHandler(app, null)).trouver("1004")!!.dateSignature
        assertEquals(TypeAction.TERMINER.id, enAttente[0].type)

        // un quart d'heure plus tard, portail toujours injoignable : la fin renvoyée reste dans la file
        ListeMissionsActivity.tps = System.currentTimeMillis() - 15 * 60 * 1000
        ecran(ListeMissionsActivity::class.java)
        // The list is expected to have tried again: tps moved to within the last minute while the
        // end stays the only queued action.
        attendre("fin gardée après l'échec du renvoi") { ListeMissionsActivity.tps > System.currentTimeMillis() - 60000 && enAttente.size == 1 }

        // portail de nouveau joignable, quinze minutes plus tard : la liste envoie la file
        connecte()
        ListeMissionsActivity.tps = System.currentTimeMillis() - 15 * 60 * 1000
        ecran(ListeMissionsActivity::class.java)
        attendre("fin reçue par le portail") { portail.mission("1004")["Cde_statut_android"] == "2" }
        @Suppress("UNCHECKED_CAST")
        val fin = portail.mission("1004")["fin"] as Map<String, String>
        assertEquals("Paul Durand" to dateSignature, fin["nom_cond"] to fin["dateSignature"])
        assertTrue(dateSignature.isNotEmpty() && enAttente.isEmpty())
    }

    @Test
    fun finRefuseeParLeServeurMiseEnAttente() {
        connecte()
        listeTelechargee()
        // A server that answers 404 to everything, so the request gets an HTTP answer but the end
        // is refused and must still be queued.
        connecte(port = serveurSansPortail())
        val signatures = ecran(SignaturesActivity::class.java, Intent(app, SignaturesActivity::class.java).putExtra("mission_id", "1004"))
        cliquer(signatures, "Valider")
        repondre(oui = true)
        attendre("fin de mission mise en attente") { enAttente.size == 1 }
        assertEquals(TypeAction.TERMINER.id to "1004", enAttente[0].type to enAttente[0].mission.id)
    }

    @Test
    fun laListeEnvoieLaFileToutesLesQuinzeMinutesSaufEnPause() {
        connecte()
        // tps set to now so the first opening of the list does not count as fifteen minutes
        // elapsed.
        ListeMissionsActivity.tps = System.currentTimeMillis()
        val liste = ongletsRemplis(controleur(ListeMissionsActivity::class.java))
        // Queues a status for the given mission through port 1 and reconnects. It then back-dates
        // tps by fifteen minutes and advances the main looper by as much, so the list's next
        // periodic send is due.
        val statutHorsLigne = { id: String ->
            connecte(port = 1)
            ecran(MissionActivity::class.java, Intent(app, MissionActivity::class.java).putExtra("mission_id", id))
            attendre("statut mis en attente") { enAttente.size == 1 }
            connecte()
            ListeMissionsActivity.tps -= 15 * 60 * 1000
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(15))
        }
        statutHorsLigne("1001")
        attendre("statut envoyé au quart d'heure suivant") { enAttente.isEmpty() }
        assertEquals("0", portail.mission("1001")["Cde_statut_android"])

        // liste quittée : plus d'envoi, jusqu'au retour sur la liste
        liste.pause()
        statutHorsLigne("1002")
        // With the list paused, the second status must still be waiting after the looper has run
        // fifteen minutes.
        assertEquals(1, enAttente.size)
        liste.resume()
        attendre("statut envoyé au retour sur la liste") { enAttente.isEmpty() }
    }
}
