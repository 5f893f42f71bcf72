package com.bralenix.aloha

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.UserHandle
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.view.View
import android.widget.TextView
import androidx.core.content.FileProvider
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import com.bralenix.aloha.metier.MissionHandler
import com.google.android.material.tabs.TabLayout
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.StorageVolumeBuilder
import com.sun.net.httpserver.HttpServer
import stubs.Portail
import java.io.File
import java.net.InetSocketAddress
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Banc d'essai commun : le téléphone (Robolectric) avec un réseau actif et les autorisations données,
 * et le portail de remplacement (stubs/) démarré sur un port libre avec ses données de départ.
 */
@RunWith(RobolectricTestRunner::class)
abstract class Banc {

    lateinit var portail: Portail
    private val autresServeurs = ArrayList<HttpServer>()
    val app: AppDonnees get() = RuntimeEnvironment.getApplication() as AppDonnees

    @Before
    fun preparerBanc() {
        portail = Portail().demarrer()
        MissionHandler.heureDerniereRequete = 0
        reseau(true)
        // volume principal du téléphone, avec son dossier Download
        val racine = Environment.getExternalStorageDirectory()
        File(racine, "Download").mkdirs()
        shadowOf(app.getSystemService(StorageManager::class.java)).addStorageVolume(
            StorageVolumeBuilder("primaire", racine, "Stockage interne", UserHandle.getUserHandleForUid(0), Environment.MEDIA_MOUNTED)
                .setIsPrimary(true).build()
        )
        // chemins du FileProvider (gardés d'un test à l'autre) recalculés pour ce téléphone
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    @After
    fun arreterBanc() {
        portail.arreter()
        autresServeurs.forEach { it.stop(0) }
    }

    /** port d'un autre serveur web de ce téléphone, sans le portail : il répond 404 à tout */
    fun serveurSansPortail(): Int = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).also {
        it.start()
        autresServeurs.add(it)
    }.address.port

    /** réseau Wi-Fi actif du téléphone, ou aucun */
    fun reseau(actif: Boolean) {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val capacites = ShadowNetworkCapabilities.newInstance()
        shadowOf(capacites).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, if (actif) capacites else null)
    }

    /** paramètres de connexion enregistrés et propriétaire connu, comme après une connexion */
    fun connecte(port: Int = portail.port) {
        app.utilisateur = "durand"
        app.motdepasse = "aloha2026"
        app.exploitation = "TRANSALP"
        app.hote = "127.0.0.1"
        app.port = "$port"
        app.ecrireParamConnexion()
        app.idProprietaire = "42"
    }

    /** fait tourner la file du thread principal jusqu'à ce que la condition soit vraie */
    fun attendre(quoi: String, condition: () -> Boolean) {
        val limite = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < limite) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("délai dépassé : $quoi")
    }

    fun <T : Activity> controleur(classe: Class<T>, intent: Intent = Intent(app, classe)): ActivityController<T> =
        Robolectric.buildActivity(classe, intent).setup()

    fun <T : Activity> ecran(classe: Class<T>, intent: Intent = Intent(app, classe)): T = controleur(classe, intent).get()

    /** l'intent de l'écran que l'activité lance (attendu) */
    fun lancement(activite: Activity): Intent {
        var intent: Intent? = null
        attendre("écran lancé par ${activite.javaClass.simpleName}") {
            intent = shadowOf(activite).nextStartedActivity
            intent != null
        }
        return intent!!
    }

    /** l'écran que l'activité lance, ouvert */
    fun suivant(activite: Activity): Activity {
        val intent = lancement(activite)
        @Suppress("UNCHECKED_CAST")
        return ecran(Class.forName(intent.component!!.className) as Class<Activity>, intent)
    }

    /** liste des missions ouverte, missions téléchargées et onglets remplis */
    fun listeTelechargee(intent: Intent = Intent(app, ListeMissionsActivity::class.java)): ListeMissionsActivity =
        ongletsRemplis(controleur(ListeMissionsActivity::class.java, intent)).get()

    /** attend les onglets remplis de la liste que ce contrôleur mène */
    fun ongletsRemplis(liste: ActivityController<ListeMissionsActivity>) = liste.also {
        attendre("missions téléchargées") {
            it.get().findViewById<TabLayout>(R.id.tabBar).getTabAt(0)!!.text.toString().contains("(")
        }
    }

    /** date du jour décalée de n jours, au format de l'écran */
    fun jour(n: Long) = LocalDate.now().plusDays(n).format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))

    /** clique sur la vue de l'écran qui porte ce texte */
    fun cliquer(racine: View, texte: String) {
        val vues = ArrayList<View>()
        racine.findViewsWithText(vues, texte, View.FIND_VIEWS_WITH_TEXT)
        vues.single { (it as TextView).text.toString() == texte }.performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun cliquer(activite: Activity, texte: String) = cliquer(activite.window.decorView, texte)

    /** la dernière boîte de dialogue ouverte (attendue), hors attente de réponse du portail */
    @Suppress("DEPRECATION")
    fun dialogue(): AlertDialog {
        attendre("boîte de dialogue") {
            ShadowAlertDialog.getLatestAlertDialog().let { it?.isShowing == true && it !is ProgressDialog }
        }
        return ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    /** répond OUI (ou NON) à la dernière boîte de confirmation */
    fun repondre(oui: Boolean) {
        dialogue().getButton(if (oui) DialogInterface.BUTTON_POSITIVE else DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** l'application appareil photo du téléphone */
    fun appareilPhoto() {
        val camera = ComponentName("com.exemple.camera", "com.exemple.camera.Camera")
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA, true)
        shadowOf(app.packageManager).addActivityIfNotPresent(camera)
        shadowOf(app.packageManager).addIntentFilterForActivity(camera,
            IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** l'appareil photo, lancé par l'écran, écrit un JPEG dans le fichier EXTRA_OUTPUT et répond RESULT_OK */
    fun photographier(controleur: ActivityController<out Activity>, largeur: Int = 64, hauteur: Int = 48) {
        val demande = shadowOf(controleur.get()).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, demande.intent.action)
        controleur.pause()
        @Suppress("DEPRECATION")
        app.contentResolver.openOutputStream(demande.intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!)!!.use {
            Bitmap.createBitmap(largeur, hauteur, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.BLUE) }
                .compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        shadowOf(controleur.get()).receiveResult(demande.intent, Activity.RESULT_OK, Intent())
        controleur.resume()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
