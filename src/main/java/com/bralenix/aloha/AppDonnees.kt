/*
 * Keeps the app's connection settings, preferences and last known location in memory, and saves
 * them to aloha.properties in the app's private files directory. init reads the three groups of
 * keys through lectureIni, then stores the application context and works out the download folder
 * for CMR documents. Each ecrire method passes ecritureIni a lambda that copies fields into one
 * shared Properties object, and the whole object is then written out. Because the file is
 * rewritten from that shared object, the keys of the other groups survive a write only if they
 * were loaded or set earlier, so init should run before any ecrire call.
 */
package com.bralenix.aloha

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.HashMap
import java.util.Properties

// Données de la connexion et paramétrage de l'application stockées dans un objet de type Properties

class AppDonnees : Application() {

    var context: Activity? = null
    var appContext: Context? = null

    // informations de connexion
    var utilisateur: String? = null
    var exploitation: String? = null
    var hote: String? = null
    var port: String? = null
    var motdepasse: String? = null

    // identifiant Google Cloud Messaging
    var idGCM: String? = null

    // objet utilisé pour la lecture/écriture des fichiers de properties
    private val properties = Properties()

    // properties de l'application stockées dans le fichier aloha.properties
    var notification: Boolean? = false
    /**
     * Defaults such as "0" and "interne" stay in place when the file is missing, because
     * lectureIni then skips the callback.
     */
    var distanceMAJ: String? = "0"
    var frequenceMAJ: String? = "0"

    var stockagePhoto: String? = "interne"

    var idProprietaire: String? = null

    // filtre emballages
    var emballages: Boolean? = false

    // localisation
    var latitude: String = "0"
    var longitude: String= "0"
    var derDateLoc: String = ""
    var derHeureLoc: String= ""

    var premieresDates: MutableMap<String, String> = HashMap<String, String>()

    // répertoire de stockage des CMR
    var repertoireCmr: String = ""


    /**
     * Each read reloads the whole file into the shared Properties, so after these three calls it
     * holds every stored key, which later writes rely on.
     */
    fun init(){

        // récupération des paramètres de connexion et de l'application : méthodes spécifiques
        lireParamConnexion()
        lireParamApp()
        lireLocalisation()

        // récupération du context de l'appli
        appContext = applicationContext

        println("this.appContext=${this.appContext}")

        // Computed once here: on API 30 and up it sits under the primary volume's Download folder,
        // otherwise under the app's own external downloads directory.
        repertoireCmr = repertoireCmr()
    }

    fun ecrireParamConnexion() {
        Log.i("APPDONNEES", "ecrire param connexion")
        // The lambda runs after the output file is opened and before store, so the new values are
        // part of what gets written.
        ecritureIni {
            properties.setProperty("utilisateur", utilisateur)
            properties.setProperty("exploitation", exploitation)
            properties.setProperty("hote", hote)
            properties.setProperty("port", port)
            properties.setProperty("motdepasse", motdepasse)
        }
    }

    fun ecrireParamApp() {
        Log.i("APPDONNEES", "ecrire param app")
        ecritureIni {
            // Booleans are stored as text, and a null field is written as "null", which
            // lireParamApp later reads back as false.
            properties.setProperty("notification", notification.toString())
            properties.setProperty("distanceMAJ", distanceMAJ)
            properties.setProperty("frequenceMAJ", frequenceMAJ)
            properties.setProperty("stockagePhoto", stockagePhoto)
            properties.setProperty("emballages", emballages.toString())
        }
    }

    fun ecrireLocalisation() {
        ecritureIni {
            properties.setProperty("latitude", latitude)
            properties.setProperty("longitude", longitude)
            properties.setProperty("derDateLoc", derDateLoc)
            properties.setProperty("derHeureLoc", derHeureLoc)
        }
    }

    private fun lireParamConnexion() {
        Log.i("APPDONNEES", "lecture param connexion")
        lectureIni {
            // getProperty returns null for an absent key, so a connection field becomes null
            // whenever the file lacks that key.
            utilisateur = properties.getProperty("utilisateur")
            exploitation = properties.getProperty("exploitation")
            hote = properties.getProperty("hote")
            port = properties.getProperty("port")
            motdepasse = properties.getProperty("motdepasse")
        }
    }

    private fun lireParamApp() {
        lectureIni {
            // A missing key gives false. Otherwise String.toBoolean is true only for "true" in any
            // letter case, so "TRUE" gives true while "yes" or "1" gives false.
            notification = if (properties.getProperty("notification") == null) false else properties.getProperty("notification").toBoolean()
            // The elvis fallbacks match the field initializers, so an absent key leaves the same
            // value as a fresh instance.
            distanceMAJ = properties.getProperty("distanceMAJ") ?: "0"
            frequenceMAJ = properties.getProperty("frequenceMAJ") ?: "0"
            stockagePhoto = properties.getProperty("stockagePhoto") ?: "interne"
            emballages = if (properties.getProperty("emballages") == null) false else properties.getProperty("emballages").toBoolean()
        }
    }

    private fun lireLocalisation() {
        lectureIni {
            latitude = properties.getProperty("latitude") ?: "0"
            longitude = properties.getProperty("longitude") ?: "0"
            derDateLoc = properties.getProperty("derDateLoc") ?: ""
            derHeureLoc = properties.getProperty("derHeureLoc") ?: ""
        }
    }

    // méthode pour lire les properties à partir du fichier de properties
    // getProperties : fonction passée en paramètre, qui sera déclarée lors de l'appel de la méthode
    private fun lectureIni(getProperties: () -> Unit) {
        // Declared outside try so finally can close it even when load throws.
        var input: InputStream? = null
        try {
            val dossier = this.applicationContext.filesDir
            val fichierIni = "$dossier/aloha.properties"
            val fichier = File(fichierIni)
            // A missing or unreadable file is not treated as an error: nothing is loaded and the
            // callback is not invoked, so every field is left unchanged.
            if (fichier.isFile && fichier.canRead()) {
                input = FileInputStream(fichier)
                properties.load(input)
                getProperties()
            }
        } catch (ex: IOException) {
            // If opening or loading fails, the callback never runs and the fields keep their
            // previous values. The failure is only logged.
            Log.e("CONNEXION", "Methode lectureIni :Echec lecture du fichier ini", ex)
        } finally {
            try {
                input?.close()
            } catch (ex: IOException) {
                Log.e(
                    "CONNEXION",
                    "Methode lectureIni : Echec fermeture du fichier ini", ex
                )
            }
        }
    }

    // méthode pour enregistrer les properties dans le fichier de properties
    private fun ecritureIni(setProperties: () -> Unit) {
        var output: OutputStream? = null
        try {
            val dossier = this.applicationContext.filesDir
            val fichierIni = "$dossier/aloha.properties"
            // FileOutputStream truncates the existing file, so any key the shared Properties lacks
            // at store time is lost from disk.
            output = FileOutputStream(fichierIni)
            setProperties()
            properties.store(output, null)
        } catch (io: IOException) {
            // Failures are only logged, so callers cannot tell whether the file was written.
            Log.e("AppelLogin", "Methode ecritureIni :  Echec écriture du fichier de properties", io)
        } finally {
            try {
                output?.close()
            } catch (ex: IOException) {
                Log.e(
                    "AppelLogin",
                    "Methode ecritureIni :Echec fermeture du fichier de properties", ex
                )
            }
        }
    }

    //méthode pour récupérer le répertoire de téléchargement des documents commerciaux (LdV et CMR)
    private fun repertoireCmr() : String{
        // Build.VERSION_CODES.R is API 30, the level from which StorageManager exposes the primary
        // volume's directory.
        return if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
            val sm = this.getSystemService(Context.STORAGE_SERVICE) as StorageManager
            // When the directory is null, the prefix is empty and the result starts directly with
            // "/Download/lettresDeVoitureAloha" (or "/lettresDeVoitureAloha" on the older branch).
            val volume = sm.primaryStorageVolume
            "${volume.directory?.absolutePath ?: ""}/Download/lettresDeVoitureAloha"
        }else{
            "${getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath ?: ""}/lettresDeVoitureAloha"
    }
    }


}
