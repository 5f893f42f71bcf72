/*
 * The launcher intent is resolved through the package manager, so the test opens whichever
 * activity the manifest declares as entry point. It then fills the login form and waits, through
 * listeTelechargee, for the launched list to fill its tabs.
 */
package com.bralenix.aloha

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Démarre l'application comme le lanceur du téléphone, avec le portail de remplacement sur 127.0.0.1,
 * se connecte avec les valeurs données (-Dutilisateur, -Dmdp, -Dexploitation ; par défaut l'utilisateur
 * des données de départ) et enregistre l'écran de connexion et la liste des missions dans target/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Demarrage : Banc() {

    @Test
    fun demarrer() {
        val lancement = app.packageManager.getLaunchIntentForPackage("com.bralenix.aloha")!!
        @Suppress("UNCHECKED_CAST")
        val connexion = ecran(Class.forName(lancement.component!!.className) as Class<Activity>, lancement)
        assertEquals(View.VISIBLE, connexion.findViewById<View>(R.id.et_utilisateur).visibility)
        photo(connexion, "demarrage-connexion.png")

        connexion.findViewById<EditText>(R.id.et_utilisateur).setText(System.getProperty("utilisateur", "durand"))
        connexion.findViewById<EditText>(R.id.et_mdp).setText(System.getProperty("mdp", "aloha2026"))
        connexion.findViewById<EditText>(R.id.et_exploit).setText(System.getProperty("exploitation", "TRANSALP"))
        connexion.findViewById<EditText>(R.id.et_hote).setText("127.0.0.1")
        connexion.findViewById<EditText>(R.id.et_port).setText("${portail.port}")
        connexion.findViewById<View>(R.id.btn_connexion).performClick()

        val liste = listeTelechargee(lancement(connexion))
        photo(liste, "demarrage-missions.png")
        // The third tab's title carries the count of missions in progress from the stub's starting
        // data.
        assertEquals("EN COURS (2)", liste.findViewById<TabLayout>(R.id.tabBar).getTabAt(2)!!.text)
    }

    /**
     * Draws the whole window into a bitmap of its current size and writes it as PNG, relying on
     * the class's NATIVE graphics mode for actual rendering. The target folder must already exist,
     * as File.outputStream does not create missing folders.
     */
    private fun photo(activite: Activity, nom: String) {
        val vue = activite.window.decorView
        val image = Bitmap.createBitmap(vue.width, vue.height, Bitmap.Config.ARGB_8888)
        vue.draw(Canvas(image))
        File("target", nom).outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("écran enregistré : target/$nom")
    }
}
