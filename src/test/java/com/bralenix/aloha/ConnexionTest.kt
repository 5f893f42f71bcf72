/*
 * Drives the login screen against the stub portal. A good login opens the mission list, stores the
 * owner id and writes the connection file; refusals show a titled dialog and store nothing. With
 * settings already stored, the screen connects at once without its form, unless the
 * reinitialisation extra asks for the form again. Outcomes are read through the bench helpers
 * lancement and dialogue, which run the main looper while waiting.
 */
package com.bralenix.aloha

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.bralenix.aloha.controleurs.ConnexionActivity
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class ConnexionTest : Banc() {

    /**
     * Fills the five fields the form needs and presses connect; the port defaults to the stub
     * portal, so callers only change it to force a failure.
     */
    private fun saisir(ecran: ConnexionActivity, mdp: String, port: Int = portail.port) {
        ecran.findViewById<EditText>(R.id.et_utilisateur).setText("durand")
        ecran.findViewById<EditText>(R.id.et_mdp).setText(mdp)
        ecran.findViewById<EditText>(R.id.et_exploit).setText("TRANSALP")
        ecran.findViewById<EditText>(R.id.et_hote).setText("127.0.0.1")
        ecran.findViewById<EditText>(R.id.et_port).setText("$port")
        ecran.findViewById<View>(R.id.btn_connexion).performClick()
    }

    /**
     * Title and message of the latest dialog that is not a progress dialog, as one pair for a
     * single assertion.
     */
    private fun message(): Pair<String, String> {
        val boite = shadowOf(dialogue())
        return boite.title.toString() to boite.message.toString()
    }

    /**
     * File where connection settings are expected after a login; it must not exist after a
     * refusal.
     */
    private val fichierIni get() = File(app.filesDir, "aloha.properties")

    @Test
    fun connexionOuvreLaListeEtEnregistreLeProprietaire() {
        val ecran = ecran(ConnexionActivity::class.java)
        saisir(ecran, "aloha2026")
        assertEquals(ListeMissionsActivity::class.java.name, lancement(ecran).component!!.className)
        assertEquals("42", app.idProprietaire)
        assertTrue(fichierIni.readText().contains("hote=127.0.0.1"))
    }

    @Test
    fun mauvaisMotDePasseRefuseSansRienEnregistrer() {
        val ecran = ecran(ConnexionActivity::class.java)
        saisir(ecran, "faux")
        assertEquals("Echec de la connexion" to "Utilisateur ou mot de passe incorrect", message())
        assertNull(app.idProprietaire)
        assertFalse(fichierIni.exists())
        assertNull(shadowOf(ecran).nextStartedActivity)
    }

    @Test
    fun portailInjoignableErreurHttpOuPasDeReseau() {
        val ecran = ecran(ConnexionActivity::class.java)
        saisir(ecran, "aloha2026", port = serveurSansPortail())
        assertEquals("Echec de la connexion" to "Not Found", message())
        // Port 1 gives no HTTP answer, so the screen falls back to its generic message instead of
        // an HTTP reason.
        saisir(ecran, "aloha2026", port = 1)
        assertEquals("Echec de la connexion" to "Vérifiez si tous les champs ont bien été remplis.", message())
        reseau(false)
        // The fields are still filled from the previous try, so a bare click isolates the
        // missing-network case.
        ecran.findViewById<View>(R.id.btn_connexion).performClick()
        assertEquals("Pas de connexion internet", message().first)
        assertNull(app.idProprietaire)
    }

    @Test
    fun parametresEnregistresConnexionDirecteSaufReinitialisation() {
        connecte()
        // Cleared so the assertion below proves the direct connection fetched the owner again.
        app.idProprietaire = null
        val direct = ecran(ConnexionActivity::class.java)
        // No form field exists: with settings stored, the screen skips the form and launches the
        // list itself.
        assertNull(direct.findViewById<View>(R.id.et_utilisateur))
        assertEquals(ListeMissionsActivity::class.java.name, lancement(direct).component!!.className)
        assertEquals("42", app.idProprietaire)

        val formulaire = ecran(ConnexionActivity::class.java,
            Intent(app, ConnexionActivity::class.java).putExtra("reinitialisation", "true"))
        assertEquals("durand", formulaire.findViewById<EditText>(R.id.et_utilisateur).text.toString())
        assertEquals(View.GONE, formulaire.findViewById<View>(R.id.et_hote).visibility)
        assertEquals("", formulaire.findViewById<EditText>(R.id.et_mdp).text.toString())
    }

    @Test
    fun connexionDirecteRefuseeRouvreLeFormulaire() {
        connecte()
        app.motdepasse = "ancien"
        app.ecrireParamConnexion()
        app.idProprietaire = null
        val direct = ecran(ConnexionActivity::class.java)
        // la boîte du portail, sous celle des services Google Play absents de ce téléphone
        var refus: AlertDialog? = null
        // dialogue() only looks at the latest dialog, so every shown dialog is searched for the
        // portal's refusal.
        attendre("refus du portail") {
            refus = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
                .firstOrNull { shadowOf(it).message.toString() == "Utilisateur ou mot de passe incorrect" }
            refus != null
        }
        refus!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Accepting the refusal closes this screen and relaunches it with reinitialisation set, so
        // the user gets the form back.
        assertTrue(direct.isFinishing)
        assertEquals("true", lancement(direct).getStringExtra("reinitialisation"))
    }
}
