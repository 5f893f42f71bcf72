package com.bralenix.aloha.controleurs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.View
import android.widget.ImageButton

import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.bralenix.aloha.Photo
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.metier.PhotoHandler
import com.bralenix.aloha.utils.MethodesCommunes
import com.bralenix.aloha.utils.Statut

import java.io.File

/**
 * Affichage d'une photo
 * Accessible depuis l'activité ListePhotosActivity ou depuis LettreVoitureAcitvity
 *
 */
class PhotoActivity : ParentActivity() {

    private lateinit var imgPhoto : SubsamplingScaleImageView
    var photo : Photo? =null
    private val photoHandler = PhotoHandler(this.dbHandler)
    private var activity = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_detail_photo)
        this.configToolbar()
        // Callers must pass "activity" ("liste" or "lettre"); a missing extra throws here, and any
        // other value makes the back button do nothing.
        this.activity = intent.getStringExtra("activity")!!

        this.imgPhoto = findViewById(R.id.img_photo_large)
        // Falls back to -1 when no "id" extra is given.
        val id = intent.getIntExtra("id", -1)
        this.photo = this.photoHandler.trouver(id)

        // si afficahce à partir de la lettre, suppression impossible
        if(activity == "lettre"){
            // Opened from the letter, the photo can only be viewed, not deleted.
            val btnSupp = findViewById<ImageButton>(R.id.btn_supprimer_photo)
            btnSupp.visibility = View.GONE
        }


        // A photo whose file can't be read shows nothing; a photo not found closes the screen.
        if (this.photo != null) {
            val bitmap: Bitmap? = BitmapFactory.decodeFile(this.photo!!.ref)
            if (bitmap != null) this.imgPhoto.setImage(ImageSource.bitmap(bitmap))

        } else finish()

        // retour
        val btnRetour = this.findViewById<ImageButton>(R.id.btn_retour_photo)
        btnRetour.setOnClickListener{
            actionRetour()
        }

        // suppression
        val btnSupprimer = this.findViewById<ImageButton>(R.id.btn_supprimer_photo)
        // Deletion is also hidden once the mission is finished.
        if (this.photo?.mission?.statut == Statut.TERMINEE.id){
            btnSupprimer.visibility = View.GONE
        }
    }

    /**
     * Action du bouton retour
     */
    private fun actionRetour(){
        // si l'activité parent est la liste des photos
        when(activity){
            "liste" -> {
                val intent = Intent(this, ListePhotosActivity::class.java)
                // Type and mission id let the list screen reopen the same filtered list.
                intent.putExtra("type", photo!!.type)
                intent.putExtra("mission_id", photo!!.mission.id)
                startActivity(intent)
            }
            // si l'activité parent est la lettre de voiture
            "lettre" -> {
                val intent = Intent(this, LettreVoitureActivity::class.java)
                intent.putExtra("mission_id", photo!!.mission.id)
                startActivity(intent)
            }
        }

    }

    /**
     * Action du bouton supprimer
     */
    fun actionSupprimer(view: View){
        // The file and record are removed only after the user confirms.
        MethodesCommunes.confirmDialog(this, "Etes-vous sur de vouloir supprimer cette photo ?"){

            // suppression du fichier
            val filePhoto = File(this.photo!!.ref)
            // The database record is removed even when the file is already gone.
            if (filePhoto.exists()){
                filePhoto.delete()
            }

            // suppression de l'objet
            this.photoHandler.supprimer(this.photo!!.id)

            // retour
            actionRetour()
        }
    }
}
