/*
 * Shows a spinning image while pending data is sent and missions are fetched again. onCreate
 * starts an endless rotation and then calls synchronisation, which runs envoyerDonneesEnAttente
 * before creating a WebServices object and calling recupererMissions(false). The rotation runs
 * until finAnimation clears it.
 */
package com.bralenix.aloha.controleurs

import android.os.Bundle
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.DecelerateInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.metier.PhotoHandler
import com.bralenix.aloha.services.WebServices

/*
 * Écran de synchronisation : envoie les données en attente
    et récupère les missions
 */
class Synchro : ParentActivity() {
    /**
     * Assigned in onCreate before the animation starts, so finAnimation may only run after
     * onCreate.
     */
    private lateinit var myImageView: ImageView
    private val missionHandler = MissionHandler(dbHandler)
    private val photoHandler = PhotoHandler(dbHandler)

    //***************************************************************
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_synchro)
        configToolbar()

        myImageView= findViewById(R.id.imageView4)

        val animSet = AnimationSet(true)
        animSet.interpolator = DecelerateInterpolator()
        animSet.fillAfter = true
        animSet.isFillEnabled = true

        // The pivot values of 0.5 relative to the view itself turn the image around its own
        // centre.
        val animRotate = RotateAnimation(0.0f, 360.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f)

        animRotate.duration = 1500
        animRotate.fillAfter = true

        // A repeat count of -1 repeats the rotation without end, so only clearAnimation stops it.
        animRotate.repeatCount=-1
        animSet.addAnimation(animRotate)

        myImageView.startAnimation(animSet)


        synchronisation()

    }

    private fun synchronisation() {
        // envoi des données en attente
        missionHandler.envoyerDonneesEnAttente(this, appDonnees!!, dbHandler, photoHandler)
        // Récupération des missions
        val servicesREST = WebServices(this, appDonnees!!, dbHandler)
        // connexion et récup des missions
        servicesREST.recupererMissions(false)
    }

    /**
     * Clears the rotation started in onCreate, leaving the image at rest.
     */
    fun finAnimation() {
        myImageView.clearAnimation()
    }

}
