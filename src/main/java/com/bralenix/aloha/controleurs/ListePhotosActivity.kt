/*
 * Lists the photos of one type attached to a mission and lets the user take new ones with the
 * camera. onCreate reads the photo type and mission id from the intent, loads the mission and
 * picks the storage directory. onResume reloads the photos from the database and refills the grid
 * each time the screen is shown. A new photo goes through the permission check, then the camera
 * writes into a temp file whose path is held in photoPath until onActivityResult shrinks,
 * recompresses, encodes and stores it. For the CMR type a validate button ends the mission, sends
 * it to the web service and opens the mission list.
 */
package com.bralenix.aloha.controleurs

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.GridView
import android.widget.ImageButton
import android.widget.TextView

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.bralenix.aloha.Mission
import com.bralenix.aloha.Photo
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.controleurs.adapteurs.PhotoAdapter
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.metier.PhotoHandler
import com.bralenix.aloha.services.WebServices
import com.bralenix.aloha.utils.Cryptage
import com.bralenix.aloha.utils.DateHeure
import com.bralenix.aloha.utils.MethodesCommunes
import com.bralenix.aloha.utils.Statut
import com.bralenix.aloha.utils.TypeAction
import com.bralenix.aloha.utils.TypeCD
import com.bralenix.aloha.utils.TypePhoto

import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date

class ListePhotosActivity : ParentActivity() {

    private val missionHandler = MissionHandler(dbHandler)
    private val photoHandler = PhotoHandler(dbHandler)
    private var servicesREST: WebServices? = null

    /**
     * Index into listMotifs. It stays -1 when the intent carries no motif, and then no motif text
     * is added to the confirmation message.
     */
    private var positionMotif = -1
    /**
     * Set in actionPrendrePhoto before the camera starts and read back in onActivityResult, so it
     * must survive between the two calls. It stays empty until the first capture.
     */
    private var photoPath: String = ""
    private var photos: ArrayList<Photo> = ArrayList()
    private var mission: Mission? = null
    private var photosDir: File? = null
    private var missionId: String = "-1"
    private var type: String = ""
    private var date: Date? = null

    /**
     * Request codes used to match the camera result and the permission answer to their callbacks.
     */
    private val RETOUR_PRENDRE_PHOTO: Int = 1
    private val PERMISSION_WRITE_EXTERNAL_STORAGE: Int = 2


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_liste_photos)

        configToolbar()

        // The "type" extra is required; the !! throws if the caller omits it.
        type = intent.getStringExtra("type")!!
        println("type photo=$type")
        positionMotif = intent.getIntExtra("positionMotif", -1)
        servicesREST = WebServices(this, appDonnees!!, dbHandler)

        // Only the consignment-note (CMR) screen can validate the mission.
        if (type == TypePhoto.CMR.code) {
            val bouton_valider = findViewById<Button>(R.id.btn_valider)
            bouton_valider.visibility = View.VISIBLE
        }

        missionId = intent.getStringExtra("mission_id")!!

        // Mission en cours
        mission = missionHandler.trouver(missionId)

        // Titre
        val tvTitre = findViewById<TextView>(R.id.tv_titre)
        tvTitre.text = mission!!.numeroCde

        // Appends a label to the layout's title text, e.g. type LITIGE gives "<title> litige". An
        // unknown type leaves a trailing space.
        val titrePhotos = findViewById<TextView>(R.id.tv_titre_photos).text.toString() + " " + (
            if(type == TypePhoto.LITIGE.code) "litige"
            else if(type == TypePhoto.LIVRAISON.code) "livraison"
            else if(type == TypePhoto.CMR.code) "lettre de voiture"
            else ""
        )
        findViewById<TextView>(R.id.tv_titre_photos).text = titrePhotos

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Log.i("MEDIA", externalMediaDirs.size.toString())
        }

        // "cartesd" stores photos on the second external files directory (index 1). Any other
        // value, or no SD card mounted, uses the primary one.
        if (appDonnees!!.stockagePhoto == "cartesd" && getExternalFilesDirs(null).getOrNull(1) != null) {
            // With the "cartesd" setting and type LIVRAISON, photos go under <second external
            // files dir>/Aloha/<LIVRAISON code>.
            photosDir = File(getExternalFilesDirs(null)[1].absolutePath + "/Aloha/" + type)
        } else {
            Log.i("INTERNE", "ok")
            photosDir = getExternalFilesDir("/Aloha/" + type)
        }

        val btnAjouterPhoto = findViewById<ImageButton>(R.id.btn_ajouter_photo)
        // A finished mission hides the add button, so no photo can be added to it.
        if(mission!!.statut == Statut.TERMINEE.id) {
            btnAjouterPhoto.visibility = View.GONE
        }
        else {
            btnAjouterPhoto.setOnClickListener {
                // When permission is missing, a request is shown and onRequestPermissionsResult
                // resumes the capture once it is granted.
                if (isWriteStoragePermissionGranted()) {
                    actionPrendrePhoto()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // liste des photos
        photos = photoHandler.listerParMissionEtType(missionId, type)

        // affichage de la liste des photos
        val gridview = findViewById<GridView>(R.id.grid_photos)

        val photoAdapter = PhotoAdapter(this, photos)
        gridview.adapter = photoAdapter

        // gestion de l'affichage en fonction du nb de photos
        val tvAucunePhoto = findViewById<TextView>(R.id.tv_0photo)

        // The "no photo" text follows the count stored on the mission, not the size of the photos
        // list. CMR and other types always hide it.
        if (type == TypePhoto.LIVRAISON.code) {
            if(mission!!.nbPhotosLivraison == "0")
                tvAucunePhoto.visibility = View.VISIBLE
            else
                tvAucunePhoto.visibility = View.GONE
        }
        else if(type == TypePhoto.LITIGE.code){
            if(mission!!.nbPhotosLitige == "0")
                tvAucunePhoto.visibility = View.VISIBLE
            else
                tvAucunePhoto.visibility = View.GONE
        }
        else
            tvAucunePhoto.visibility = View.GONE
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResult: IntArray
    ) {
        when (requestCode) {
            PERMISSION_WRITE_EXTERNAL_STORAGE ->
                if (grantResult.isNotEmpty() && grantResult[0] == PackageManager.PERMISSION_GRANTED)
                    actionPrendrePhoto()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            RETOUR_PRENDRE_PHOTO ->
                if (resultCode == Activity.RESULT_OK) {
                    val file = File(photoPath)

                    // If the file cannot be decoded, the method returns before the file is opened,
                    // and nothing is saved.
                    val bitmap = BitmapFactory.decodeFile(photoPath) ?: return
                    // The stream is opened on the same path only after the bitmap is in memory,
                    // because opening it truncates the camera's original file.
                    val outStream = FileOutputStream(file)

                    Log.i("BITMAP", "longueur : " + bitmap.width + " largeur : " + bitmap.height)

                    // Halves each side with integer division, e.g. 4000x3000 becomes 2000x1500,
                    // and 4001 becomes 2000.
                    val bitmapRes = Bitmap.createScaledBitmap(bitmap, bitmap.width/2, bitmap.height/2, false)

                    Log.i("BITMAP", "longueur : " + bitmapRes.width + " largeur : " + bitmapRes.height)

                    // compression en JPEG (ratio de 50)
                    bitmapRes.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
                    outStream.flush();
                    outStream.close();

                    // The encoded string comes from the scaled bitmap, not from the JPEG just
                    // written to disk.
                    val photoEncode = Base64.encodeToString(Cryptage.bitmapToByteArray(bitmapRes), Base64.DEFAULT)
                    // enregistrement en base de la photo
                    val photo = Photo(-1, type, photoPath, mission!!, photoEncode)
                    photoHandler.ajouter(photo, bitmapRes)

                    // mise à jour du nombre de photos de la mission
                    when(type) {
                        TypePhoto.LIVRAISON.code -> {
                            Log.i("TYPE", "liv")
                            mission!!.nbPhotosLivraison = photoHandler.majMissionNbPhotosLiv(mission!!)
                        }
                        TypePhoto.LITIGE.code -> {
                            Log.i("TYPE", "lit")
                            mission!!.nbPhotosLitige = photoHandler.majMissionNbPhotosLit(mission!!)
                        }
                    }

                    Log.i("SAUV_PHOTO", "L'enregistrement a bien été effectuée")
                }
        }
    }

    //Check for permission.
    private fun isWriteStoragePermissionGranted(): Boolean {
        var res = false

        // Before API 23 permissions are granted at install, so true is returned directly.
        // Otherwise false is returned while the request is pending.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            val permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            if (permission == PackageManager.PERMISSION_GRANTED)
                res = true
            else {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                    PERMISSION_WRITE_EXTERNAL_STORAGE
                )
            }
        }
        else
            res = true

        return res
    }

    private fun actionPrendrePhoto() {
        val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

        // Without a camera nothing happens, and photoPath keeps its previous value.
        if (applicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            date = Date()
            val formatter = SimpleDateFormat("yyyyMMddHHmmss")
            val strDate = formatter.format(date!!)

            Log.i("DIRFILE", photosDir!!.absolutePath)
            // The 14-digit timestamp is only a prefix. createTempFile adds a unique suffix, so two
            // photos taken in the same second do not collide.
            val photoFile = File.createTempFile(strDate, ".jpg", photosDir)

            photoPath = photoFile.absolutePath
            Log.i("PATH_PHOTO", photoPath)

            // getUriForFile throws IllegalArgumentException if no FileProvider with this authority
            // covers photosDir.
            val photoFileUri = FileProvider.getUriForFile(
                this,
                applicationContext.packageName + ".provider",
                photoFile
            )

            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoFileUri)
            startActivityForResult(takePictureIntent, RETOUR_PRENDRE_PHOTO)
        }
    }

    fun actionAfficherPhoto(view: View) {
        val intent = Intent(this, PhotoActivity::class.java)
        // The grid item's tag carries the photo id as text; toInt throws if it is not numeric.
        val photoId = view.tag.toString()
        intent.putExtra("id", photoId.toInt())
        intent.putExtra("activity", "liste")
        startActivity(intent)
    }

    /**
     * Opens MissionActivity again with the mission id instead of finishing this screen.
     */
    fun actionRetour(view: View) {
        val activite: Class<*> = MissionActivity::class.java

        val intent = Intent(this, activite)
        intent.putExtra("mission_id", mission!!.id)

        startActivity(intent)
    }

    override fun actionValider(view: View) {

        var message = "Etes-vous sûr de vouloir terminer cette mission ?"
        if(positionMotif != -1)
            // For example positionMotif 2 appends the text of listMotifs[2] to the question.
            message += " Signalement d'un problème au motif suivant : ${listMotifs[positionMotif]}"

        MethodesCommunes.confirmDialog(this,
            message,
            { ->
                validerMission(positionMotif.toString()) },
            { ->
                retourListe() }
        )
    }

    /**
     * The motif is the motif position as text, so "-1" is sent when none was chosen.
     */
    private fun validerMission(motif: String) {

        // The stored status changes only when the mission has an id. The signatures and names are
        // then looked up and the motif set before the mission is sent.
        mission!!.id?.let { missionHandler.modifierStatut(it, Statut.TERMINEE.id, motif) }
        missionHandler.rechercheSignaturesEtNoms(mission!!)
        mission!!.motif = motif

        // The negated action id is passed: TERMINER's id 4 is sent as -4.
        servicesREST!!.terminerMission(mission!!, -TypeAction.TERMINER.id)

        retourListe()
    }

    /**
     * Opens the mission list on the date of the first loading or unloading entry, depending on the
     * mission's typeCD. Any other typeCD sends a null date.
     */
    private fun retourListe() {
        // date de la mission renvoyée à la liste des missions
        val typeCD = mission!!.typeCD
        var dateEnvoyee: String? = null

        if(typeCD == TypeCD.CHARGEMENT.code)
            // get(0) throws if the mission has no loading entry.
            dateEnvoyee = DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.chargement.get(0).Lieu_date_heure))
        else if(typeCD == TypeCD.DECHARGEMENT.code)
            dateEnvoyee = DateHeure.getDate(DateHeure.dateHeureSQLToFR(mission!!.dechargement.get(0).Lieu_date_heure))

        if (dateEnvoyee != null)
            Log.i("MISSION", dateEnvoyee)
        val intent = Intent(this, ListeMissionsActivity::class.java)
        intent.putExtra("date", dateEnvoyee)
        startActivity(intent)
    }
}
