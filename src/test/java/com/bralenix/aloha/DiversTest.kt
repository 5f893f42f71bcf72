/*
 * Gathers checks of smaller features: the dashboard menu, the settings screen and its file, the
 * options menu, location capture and its use in portal requests, the packaging table, and the
 * call-stack helper. Most tests act through screens opened by the bench. They read results from
 * launched intents, dialogs, the aloha.properties file or the stub portal. The packaging and
 * call-stack tests call their classes directly.
 */
package com.bralenix.aloha

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.location.Location
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RadioButton
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.CmrActivity
import com.bralenix.aloha.controleurs.ConnexionActivity
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import com.bralenix.aloha.controleurs.Messages
import com.bralenix.aloha.controleurs.MissionActivity
import com.bralenix.aloha.controleurs.ParamActivity
import com.bralenix.aloha.controleurs.Synchro
import com.bralenix.aloha.controleurs.TableauDeBord
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.metier.EmballageHandler
import com.bralenix.aloha.utils.CallStack
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationResult
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.time.LocalDate
import java.util.Properties

class DiversTest : Banc() {

    private fun barre(ecran: Activity) = ecran.findViewById<Toolbar>(R.id.toolbar)

    @Test
    fun tableauDeBordDepuisLaBarreEtSesCinqEntrees() {
        connecte()
        val messages = ecran(Messages::class.java)
        // The toolbar's only ImageButton child is taken as the navigation button that opens the
        // dashboard.
        barre(messages).let { b -> (0 until b.childCount).map { b.getChildAt(it) }.single { it is ImageButton } }.performClick()
        val tableau = suivant(messages) as TableauDeBord
        val entrees = listOf(R.id.menu_missions to ListeMissionsActivity::class.java, R.id.menu_messages to Messages::class.java,
            R.id.menu_synchro to Synchro::class.java, R.id.menu_cmr to CmrActivity::class.java, R.id.menu_connexion to ConnexionActivity::class.java)
        // Each click is followed by lancement, which consumes the next started intent, so the
        // intents line up with the entries in order.
        val lances = entrees.map { (id, _) ->
            tableau.findViewById<View>(id).performClick()
            lancement(tableau)
        }
        assertEquals(entrees.map { it.second.name }, lances.map { it.component!!.className })
        // Only the last entry, the login screen, is checked for the reinitialisation extra that
        // brings its form back.
        assertEquals("true", lances.last().getStringExtra("reinitialisation"))
    }

    @Test
    fun parametresEnregistresPuisRelusAuDemarrage() {
        connecte()
        val param = ecran(ParamActivity::class.java)
        param.findViewById<Switch>(R.id.sw_notif).isChecked = true
        param.findViewById<RadioButton>(R.id.rb_cartesd).performClick()
        param.findViewById<EditText>(R.id.et_dist).setText("5")
        param.findViewById<EditText>(R.id.et_freq).setText("10")
        param.findViewById<Switch>(R.id.sw_emballage).isChecked = true
        cliquer(param, "Valider")
        assertEquals(ListeMissionsActivity::class.java.name, lancement(param).component!!.className)
        // Reads the saved file directly; utilisateur is included to show that the connection
        // settings written by connecte are kept alongside the new ones.
        val ini = Properties().apply { File(app.filesDir, "aloha.properties").inputStream().use { load(it) } }
        assertEquals(listOf("true", "cartesd", "5", "10", "true", "durand"),
            listOf("notification", "stockagePhoto", "distanceMAJ", "frequenceMAJ", "emballages", "utilisateur").map { ini.getProperty(it) })

        // In-memory values changed after saving; the reopened screen must still show the saved
        // ones, so it is expected to read them back from the file.
        app.notification = false
        app.stockagePhoto = "interne"
        app.distanceMAJ = "0"
        val encore = ecran(ParamActivity::class.java)
        assertTrue(encore.findViewById<Switch>(R.id.sw_notif).isChecked && encore.findViewById<RadioButton>(R.id.rb_cartesd).isChecked)
        assertEquals("5", encore.findViewById<EditText>(R.id.et_dist).text.toString())
    }

    @Test
    fun menuParametresEtDeconnexion() {
        connecte()
        val ecran = ecran(Messages::class.java)
        assertTrue(shadowOf(ecran).clickMenuItem(R.id.action_param))
        assertEquals(ParamActivity::class.java.name, lancement(ecran).component!!.className)

        shadowOf(ecran).clickMenuItem(R.id.action_deco)
        val boite = dialogue()
        assertEquals("Etes vous sûr de vouloir quitter l'application ?", shadowOf(boite).message.toString())
        // OUI ferme les écrans et arrête le processus : pas ici
        assertEquals("OUI", boite.getButton(DialogInterface.BUTTON_POSITIVE).text.toString())
        repondre(oui = false)
        assertFalse(ecran.isFinishing)
    }

    @Test
    fun localisationDemandeeEnregistreeEtPorteeParLesRequetes() {
        connecte()
        listeTelechargee()
        // With the location permission refused, the messages screen is expected to ask for it on
        // opening.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val sans = ecran(Messages::class.java)
        assertArrayEquals(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(sans).lastRequestedPermission.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val detail = ecran(MissionActivity::class.java, Intent(app, MissionActivity::class.java).putExtra("mission_id", "1003"))
        // une position livrée par les services de localisation
        val rappel = ParentActivity::class.java.getDeclaredField("locationCallback").apply { isAccessible = true }.get(detail) as LocationCallback
        rappel.onLocationResult(LocationResult.create(listOf(Location("fused").apply { latitude = 45.764043; longitude = 4.835659 })))
        assertEquals("45.764043" to "4.835659", app.latitude to app.longitude)
        // The fix is stamped with today's date and written to the properties file along with the
        // coordinates.
        assertEquals(LocalDate.now().toString(), app.derDateLoc)
        assertTrue(File(app.filesDir, "aloha.properties").readText().contains("latitude=45.764043"))

        detail.findViewById<Button>(R.id.btn_mission_action).performClick()
        repondre(oui = true)
        attendre("mission EN COURS sur le portail") { portail.mission("1003")["Cde_statut_android"] == "1" }
        // Starting the mission sends the last fix: date and time as recorded, coordinates as
        // strings.
        assertEquals(mapOf("date" to app.derDateLoc, "heure" to app.derHeureLoc, "lon" to "4.835659", "lat" to "45.764043"),
            portail.mission("1003")["position"])
    }

    @Test
    fun emballagesAjoutesTrouvesModifiesSupprimes() {
        val emballages = EmballageHandler(DBHandler(app, null))
        // Added with id 0 into an empty table, the first row is then found under id 1.
        emballages.ajouter(Emballage(0, "EUR", "Palette Europe", 5, 5))
        assertEquals("Palette Europe" to 5, emballages.trouver(1)!!.let { it.libelle to it.qteModifiee })
        // modifierQuantite takes the id as a string, unlike trouver and supprimer.
        emballages.modifierQuantite("1", 3)
        assertEquals(3, emballages.trouver(1)!!.qteModifiee)
        assertTrue(emballages.supprimer(1))
        assertNull(emballages.trouver(1))
        // A second delete of the same id returns false, as no row is left.
        assertFalse(emballages.supprimer(1))
    }

    @Test
    fun pileDAppels() {
        // The first two entries name the calling class and method.
        assertEquals(listOf(javaClass.name, "pileDAppels"), CallStack.getClasseEtMethode().take(2))
        val sortie = ByteArrayOutputStream()
        val avant = System.out
        // Output is captured by swapping System.out; the finally block puts the console stream
        // back even when the call throws.
        System.setOut(PrintStream(sortie))
        try {
            CallStack.afficheHistoriqueAppels()
        } finally {
            System.setOut(avant)
        }
        assertTrue(sortie.toString().contains("${javaClass.name}.pileDAppels"))
    }
}
