package com.bralenix.aloha.utils

import android.app.DownloadManager
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import com.bralenix.aloha.Cmr
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import java.io.File

/**
 * Classe de gestion des fichiers documents ( PDF, lettre de voiture, etc)
 *
 */
class Fichier : ParentActivity() {

    //-----------------------------
    // créer le répertoire des lettres de voiture
    //-----------------------------
    private fun creerRepertoireLettresVoiture(repertoire:String): Boolean {
        // mkdir creates only the last level, so the parent must already exist. An existing path
        // counts as success.
        val dossier = File(repertoire)
        if (!dossier.exists()) {
            println("$repertoire existe pas")
            val created=dossier.mkdir()
            println("création répertoire=$created")
            return created
        }
        return true
    }

    //--------------------------------
    //sauvegarde PDF dans le répertoire donné
    fun sauvegardeLettreVoiture(repertoire: String, cmr: Cmr) {
        if (creerRepertoireLettresVoiture(repertoire)) {
            val bytes =
                Base64.decode(cmr.base64, Base64.NO_WRAP)  // transfomer base64 en tableau bytes
            val fichier = File(repertoire + "/" + cmr.nom)
            // The file's canonical parent must be the directory itself. Names holding "../" or a
            // subfolder are rejected, and nothing is written.
            if (fichier.canonicalFile.parentFile != File(repertoire + "/").canonicalFile) {
                println("dans sauvegardeLettreVoiture , nom de fichier invalide")
                return
            }
            if (!fichier.exists()) // créer le fichier s'il n'existe pas
                fichier.writeBytes(bytes)
            else if (!fichier.canWrite()) return

            else { // effacer le fichier existant et en créer un nouveau
                // The old file is deleted before writing the new content.
                fichier.delete()
                fichier.writeBytes(bytes)
            }
            // rendre le fichier visible dans les téléchargements
            rendreFichierVisibleDansDownload(fichier, "application/pdf")
        } else println("dans sauvegardeLettreVoiture , pas de répertoire")
    }

    //--------------------------------------------
    // rendre le fichier accessible dans répertoire téléchargements du téléphone
    fun rendreFichierVisibleDansDownload(fichier: File, mime:String) { // Pour qu'il soit doisponible dans le répertoire Download du téléphone
        // From API 29, the file's bytes are written through MediaStore into
        // Download/lettresDeVoitureAloha. If appDonnees is null, nothing is inserted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            val values = ContentValues().apply {

                put(MediaStore.MediaColumns.TITLE, fichier.name)
                put(MediaStore.MediaColumns.DISPLAY_NAME, fichier.name)
                put(MediaStore.MediaColumns.MIME_TYPE, mime)
                put(MediaStore.MediaColumns.SIZE, fichier.length())
                put(
                    MediaStore.MediaColumns.RELATIVE_PATH,
                    Environment.DIRECTORY_DOWNLOADS + File.separator + "lettresDeVoitureAloha"
                )
            }
            appDonnees?.contentResolver?.insert(
                MediaStore.Downloads.EXTERNAL_CONTENT_URI,
                values
            )?.let { uri -> appDonnees?.contentResolver?.openOutputStream(uri)?.use { it.write(fichier.readBytes()) } }
        } else { // pour anndroid < Q
            // Below API 29, DownloadManager registers the file. The last argument shows a
            // notification. As above, if appDonnees is null, nothing is registered.
            val manager = appDonnees?.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager?
            manager?.addCompletedDownload(
                fichier.name,
                fichier.name,
                true,
                mime,
                fichier.absolutePath,
                fichier.length(),
                true
            )
        }
    }

    fun listerRepertoire(repertoire:String): Array<String>{
        Log.d("aloha", "dans listerRepertoire")
        // list() returns null when the path isn't a readable directory, which becomes an empty
        // array.
        val fichiers= File(repertoire).list()
        return if(fichiers==null)
             arrayOf()
        else {
             fichiers.forEach() {
                 println("\t$it")
                 Log.d("aloha", it)
             }
             fichiers
         }
    }
}
