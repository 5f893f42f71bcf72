package com.bralenix.aloha.controleurs

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bralenix.aloha.Mission
import com.bralenix.aloha.Photo
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.metier.PhotoHandler
import com.bralenix.aloha.utils.Cryptage
import com.bralenix.aloha.utils.TypePhoto

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date

class LettreVoitureActivity : ParentActivity() {

    val missionHandler = MissionHandler(dbHandler)
    val photoHandler = PhotoHandler(dbHandler)
    /**
     * Request codes that tell apart the camera result and the permission result in the callbacks
     * below.
     */
    val RETOUR_PRENDRE_PHOTO = 1
    val PERMISSION_WRITE_EXTERNAL_STORAGE = 2
    var date: Date? = null
    var photoPath: String = ""
    var photo: Photo? = null
    var mission: Mission? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lettre_voiture)
        configToolbar()
        val id = intent.getStringExtra("mission_id")
        mission = missionHandler.trouver(id)

        // on écrit le numéro de la commande dans le header
        val tvTitre = findViewById<TextView>(R.id.tv_titre)
        // mission must exist for the given id, otherwise this throws.
        tvTitre.text = mission!!.numeroCde

        // on va récuperer la photo de la lettre de voiture si elle existe.
        val photos = photoHandler.listerParMissionEtType(id, TypePhoto.LIVRAISON.code)
        // Only the first photo of type LIVRAISON is used as the letter.
        if(photos.isNotEmpty()) {
            photo = photos[0]
        }

        // Clic sur le bouton "Ajouter une photo"
        val btnAjouter = findViewById<Button>(R.id.btn_ajouter_photo)
        btnAjouter.setOnClickListener {
            // When the permission is not held, it is requested and the photo is taken from
            // onRequestPermissionsResult.
            if (isWriteStoragePermissionGranted()) {
                actionPrendrePhoto()
            }
        }
        // Clic sur le bouton "Modifier la photo"
        val btnModifier = findViewById<Button>(R.id.btn_modifier_photo)
        btnModifier.setOnClickListener {
            if (isWriteStoragePermissionGranted()) {
                actionPrendrePhoto()
            }
        }

    }

    override fun onResume() {
        super.onResume()

        //rafraichir la lettre de voiture une fois l'enregistrement de la photo effectué
        Log.i("ONRESUME", "raffraichissement de l'ecran de la lettre de voiture")
        // Android calls onActivityResult before onResume, so a photo saved there is already listed
        // here. If the list is empty, photo keeps its current value.
        val photos = photoHandler.listerParMissionEtType(mission!!.id, TypePhoto.LIVRAISON.code)
        if(photos.isNotEmpty()) {
            photo = photos[0]
        }
        majEcran()
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            PERMISSION_WRITE_EXTERNAL_STORAGE -> {
                // An empty grantResults means the request was interrupted and is treated as
                // refused.
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    actionPrendrePhoto()
                }
            }
        }
    }

    /**
     * [onActivityResult]  Réupére le retour de l'activité de la prise de photo.
     * On stocke la lettre de voiture en base de donnée avec un resize.
     * On efface la photo initiale si elle existe.
     *
     * @param requestCode : Int (code sur la demande "RETOUR_PRENDRE_PHOTO")
     * @param resultCode : Int (résultat de la prise de photo)
     * @param data : Intent (Intent envoyé par le retour de l'action)
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == RETOUR_PRENDRE_PHOTO && resultCode == RESULT_OK) {

            val photoFile = File(photoPath)

            // Decode before the FileOutputStream below is opened, because opening it truncates the
            // same file the camera wrote.
            val bitmap: Bitmap = BitmapFactory.decodeFile(photoPath) ?: return
            val out = FileOutputStream(photoFile)
            // Halves each side, so 4000x3000 becomes 2000x1500, a quarter of the pixels; integer
            // division drops odd remainders (1001 becomes 500).
            val newWidth = bitmap.width / 2
            val newHeight = bitmap.height / 2
            val scaled = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, false)

            // Overwrites the camera's file with the reduced JPEG at quality 50, so the path kept
            // in the record points at the smaller image.
            scaled.compress(Bitmap.CompressFormat.JPEG, 50, out)
            out.flush()
            out.close()

            // The record also carries the reduced bitmap as Base64 text, alongside its file path.
            val photoEncode: String = Base64.encodeToString(Cryptage.bitmapToByteArray(scaled), Base64.DEFAULT)
            val nouvellePhoto = Photo(
                    -1,
                    TypePhoto.LIVRAISON.code,
                    photoPath,
                    mission!!,
                    photoEncode)

            // The new record is saved before the previous one is removed, so a failure in between
            // leaves two photos rather than none.
            photoHandler.ajouter(nouvellePhoto, scaled)
            Log.i("SAUV_PHOTO", "L'enregistrement a bien été effectuée")

            // photo still holds the letter loaded before this capture; onResume replaces it
            // afterwards.
            if (photo != null) {
                val fileInitiale = File(photo!!.ref)
                // The previous record is removed even when its file is no longer on disk.
                if (fileInitiale.exists()) {
                    fileInitiale.delete()
                }
                photoHandler.supprimer(photo!!.id)
            }
        }
    }

    /**
     * [isWriteStoragePermissionGranted] verifie la permission de l'utilisation du stockage exterieur.
     */
    fun isWriteStoragePermissionGranted(): Boolean {
        var retour = false
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            retour = true
        } else {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), PERMISSION_WRITE_EXTERNAL_STORAGE)
        }
        return retour
    }

    /**
     * [majEcran] permet de rafraichir l'ecran de la lettre de voiture.
     */
    fun majEcran() {

        val contentAjout = findViewById<LinearLayout>(R.id.content_ajout)
        val contentModif = findViewById<LinearLayout>(R.id.content_modif)

        if (photo != null) {
            // La photo existe deja
            contentAjout.visibility = View.GONE
            contentModif.visibility = View.VISIBLE

            // on récupére l'image du bitmap qu'on affichera dans l'ImageView
            val imgPhoto = findViewById<ImageView>(R.id.img_photo)
            // Shows the file at the stored path, which is the reduced image written after capture;
            // a missing file shows nothing.
            val bitmap: Bitmap? = BitmapFactory.decodeFile(photo!!.ref)
            imgPhoto.setImageBitmap(bitmap)

        } else {
            // La photo n'existe pas
            contentAjout.visibility = View.VISIBLE
            contentModif.visibility = View.GONE
            val imgPhoto = findViewById<ImageView>(R.id.img_photo)
            imgPhoto.setImageBitmap(null)
        }
    }

    /**
     * [actionPrendrePhoto] ouvre l'appareil photo.
     */
    fun actionPrendrePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With no camera app able to handle the Intent, nothing happens.
        if (takePictureIntent.resolveActivity(packageManager) != null) {
            // Create the File where the photo should go
            date = Date()
            val timeStamp = SimpleDateFormat("yyyyMMddHHmmss").format(date)
            val storageDir = this.getExternalFilesDir("Aloha/Lettres-de-voiture")

            // createTempFile appends a generated part to the timestamp prefix, so two captures in
            // the same second get different files.
            val photoFile = File.createTempFile(timeStamp, /* prefix */
                                                                    ".jpg",      /* suffix */
                                                                    storageDir /* directory */)
            // Save the file path, read back when the camera returns
            photoPath = photoFile.absolutePath
            Log.i("PATH_PHOTO", photoPath)
            // Get the content URI for the image file
            val photoUri = FileProvider.getUriForFile(this,
                                                    applicationContext.packageName + ".provider",
                                                photoFile
            )
            // With EXTRA_OUTPUT the camera writes the full image to this file, so the result is
            // read back from photoPath rather than from the returned Intent.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri)
            startActivityForResult(takePictureIntent, RETOUR_PRENDRE_PHOTO)
        }
    }

    /**
     * [actionSupprimerPhoto] supprime la lettre de voiture après confirmation.
     *
     */
    fun actionSupprimerPhoto(view: View) {

        val alertDialog = AlertDialog.Builder(this@LettreVoitureActivity)
        alertDialog.setTitle("Confirmation")
        alertDialog.setMessage("Etes-vous sur de vouloir supprimer cette photo ?")

        alertDialog.setPositiveButton("OUI",
                                        DialogInterface.OnClickListener { dialog, which ->
                                            photoHandler.supprimer(photo!!.id)
                                            val filePhoto = File(photo!!.ref)
                                            photo = null
                                            if (filePhoto.exists()) {
                                                filePhoto.delete()
                                            }
                                            majEcran()

                                            Toast.makeText(this@LettreVoitureActivity,
                                                    "La photo a bien été supprimée.",
                                                    Toast.LENGTH_SHORT).show()
                                        })

        alertDialog.setNegativeButton("NON",
                                        DialogInterface.OnClickListener { dialog, which ->
                                            Toast.makeText(this@LettreVoitureActivity,
                                                            "La photo n'a pas été supprimée.",
                                                        Toast.LENGTH_SHORT).show()
                                        })

        val dialog = alertDialog.create()
        dialog.show()
    }

    /**
     * [actionAfficherPhoto] permet d'afficher la Photo en plein écran.
     *
     * @param view : View (view recu lors du clic)
     */
    fun actionAfficherPhoto(view: View) {
        val intent = Intent(this, PhotoActivity::class.java)
        intent.putExtra("id", photo!!.id)
        intent.putExtra("activity", "lettre")
        startActivity(intent)
    }

    /**
     * [actionRetour] envoi l'utilisateur sur [MissionActivity]
     *
     * @param view : View (récupéré après le clic)
     */
    fun actionRetour(view: View) {
        val i = Intent(this@LettreVoitureActivity, MissionActivity::class.java)
        // The mission id is passed back so MissionActivity reopens the same mission.
        i.putExtra("mission_id", mission!!.id)
        startActivity(i)
    }

}
