package com.bralenix.aloha.controleurs

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity

/*
 * Permet d'afficher le menu principale de l'appli avec :
    Mes Missions
    Ma messagerie
    Synchroniser
    CMR
    Connexion
 */
class TableauDeBord : ParentActivity() {
    // ressources identifiants pour chaque menu
    private val menuIds = intArrayOf(
            R.id.menu_missions,
            R.id.menu_messages,
            R.id.menu_synchro,
            R.id.menu_cmr,
            R.id.menu_connexion
    )
    // activités associées à chaque bouton du menu
    val activites = arrayOf<Class<out ParentActivity?>>(
        ListeMissionsActivity::class.java,
        Messages::class.java,
        Synchro::class.java,
        CmrActivity::class.java,
        ConnexionActivity::class.java
    )

    //***************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tableau_de_bord)
        configToolbar()
        // ajout des écouteurs pour chaque menu
        for (i in menuIds.indices) {
            // Each listener captures its own i, so every menu opens the activity at the same
            // index.
            findViewById<LinearLayout>(menuIds[i]).setOnClickListener { lancerActivite(activites[i]) }
        }
    }

    //***************************************************************
    // Lance l'activité associée à un bouton (menu) en paramètre
    private fun lancerActivite(activite: Class<*>) {
        // lancement de l'activité correspondante
        val intent = Intent(this@TableauDeBord, activite)
        System.out.println("lancerActivite")
        // The reset flag is sent as the text "true", not as a boolean, so the receiving screen
        // must read it as a string.
        if (activite == ConnexionActivity::class.java) {
            // si on lance l'activité connexion alors ajout d'un extra pour réinitialiser les données de connexion
            intent.putExtra("reinitialisation", "true")
        }
        startActivity(intent)
    }
}
