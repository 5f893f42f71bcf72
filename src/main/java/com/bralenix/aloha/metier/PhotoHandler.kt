/*
 * Stores mission photos as blobs in the photo table and reads them back as Base64 text, either as
 * Photo objects or as JSON strings ready to send. Reads that build Photo objects first resolve the
 * owning mission through MissionHandler, and they yield nothing when that mission is not found.
 * The photo counts kept in the mission table are recomputed from the stored rows of one type. They
 * therefore reflect inserts and deletes only once majMissionNbPhotosLiv or majMissionNbPhotosLit
 * is called afterwards. Each public method opens and closes its own connection.
 */
package com.bralenix.aloha.metier

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Bitmap
import android.util.Base64
import android.util.Log

import com.bralenix.aloha.Mission
import com.bralenix.aloha.Photo
import com.bralenix.aloha.bdd.BaseHandler
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.utils.Cryptage
import com.bralenix.aloha.utils.TypePhoto

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class PhotoHandler(private val bdd: DBHandler) : BaseHandler() {

    private val missionHandler = MissionHandler(bdd)

    fun ajouter(photo: Photo, bitmap: Bitmap) {
        val values = ContentValues()
        values.put("ref", photo.ref)
        values.put("type", photo.type)
        values.put("mission_id", photo.mission.id)
        // Cryptage.bitmapToByteArray turns the bitmap into bytes, which are stored as a blob. The
        // photo's id is not part of the inserted values.
        values.put("photo", Cryptage.bitmapToByteArray(bitmap))

        val db = ouvrirEnEcriture(bdd)
        db.insert("photo", null, values)
        fermer(db)
    }

    /**
     * Retourne une photo d'après son identifiant
     */
    fun trouver(id: Int): Photo? {

        val db = ouvrirEnLecture(bdd)
        var photo: Photo? = null

        val projection = arrayOf("ref", "type", "mission_id", "photo")
        val selection = "_id = ?"
        val selectionArgs = arrayOf(id.toString())

        val cursor = requete(db, "photo", projection, selection, selectionArgs, null, null, null)

        if (cursor.moveToFirst()) {
            val ref = cursor.getString(cursor.getColumnIndexOrThrow("ref"))
            val type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
            val missionId = cursor.getString(cursor.getColumnIndexOrThrow("mission_id"))
            // The mission is looked up through a separate MissionHandler call while this cursor is
            // still open.
            val mission = missionHandler.trouver(missionId)
            val photoByte = cursor.getBlob(cursor.getColumnIndexOrThrow("photo"))

            // A photo whose mission cannot be found yields null, the same result as an unknown id.
            if (mission != null) {
                // Base64.DEFAULT wraps the encoded text with line breaks, so the string contains
                // newlines.
                val photoEncode = Base64.encodeToString(photoByte, Base64.DEFAULT)
                photo = Photo(id, type, ref, mission, photoEncode)
            }
        }
        cursor.close()

        fermer(db)

        return photo
    }

    /**
     * Liste les photos d'une mission pour un type donné
     */
    fun listerParMissionEtType(idMission: String?, type: String): ArrayList<Photo> {

        val photos = ArrayList<Photo>()
        // Checking the mission first means an unknown mission gives an empty list without opening
        // a connection. Every photo in the list shares this one Mission instance.
        val mission = missionHandler.trouver(idMission)

        if (mission != null) {
            // On récupère les photos de la mission dans la base de données
            val projection = arrayOf("_id", "ref", "photo")
            val selection = "mission_id = ? AND type = ?"
            val selectionArgs = arrayOf(idMission, type)

            val db = ouvrirEnLecture(bdd)
            val cursor = requete(db, "photo", projection, selection, selectionArgs, null, null, null)

            while (cursor.moveToNext()) {
                val id = cursor.getInt(cursor.getColumnIndex("_id"))
                val ref = cursor.getString(cursor.getColumnIndexOrThrow("ref"))
                val photoByte = cursor.getBlob(cursor.getColumnIndexOrThrow("photo"))
                val photoEncode = Base64.encodeToString(photoByte, Base64.DEFAULT)

                val photo = Photo(id, type, ref, mission, photoEncode)
                photos.add(photo)
            }

            cursor.close()
            fermer(db)
        }

        return photos
    }

    /**
     * Prépare l'envoi des photos par mission en format Json
     */
    fun preparerEnvoiPhotosParMission(idMission: String): ArrayList<String> {
        var photoEncode: String
        var id: Int
        var type: String?

        val db = ouvrirEnLecture(bdd)

        // Recherche des photos de la mission
        val cursor = recherchePhotosDeLaMission(db, idMission)

        // Mise en tableau Json des photos
        val tableauJsonPhoto = ArrayList<String>()

        // Each photo yields its own string: an object whose photo key holds a one-element array
        // with the mission id, photo id, type and Base64 data. Three photos therefore give three
        // separate JSON strings, not one array.
        while (cursor.moveToNext()) {
            id = cursor.getInt(cursor.getColumnIndex("_id"))
            type = cursor.getString(cursor.getColumnIndexOrThrow("type"))
            photoEncode = Base64.encodeToString(cursor.getBlob(cursor.getColumnIndexOrThrow("photo")), Base64.DEFAULT)

            val ja = JSONArray()
            val jsonAEnvoyer = JSONObject()

            // A JSON error is only logged and the string is still added, so that entry can carry
            // an empty photo array.
            try {
                ja.put(JSONObject().put("ID_Mis", idMission)
                        .put("ID_photo", id)
                        .put("type", type)
                        .put("photoEncode", photoEncode))
            } catch (e: JSONException) {
                Log.e("PhotoHandler", "Methode preparerEnvoiPhotosParMission : Erreur lors de la création d'un objet photo en json json", e)
            }

            try {
                jsonAEnvoyer.put("photo", ja)
            } catch (e: JSONException) {
                Log.e("PhotoHandler", "Methode preparerEnvoiPhotosParMission : Erreur lors d'insertion d'un objet photo dans un tableau json", e)
            }

            tableauJsonPhoto.add(jsonAEnvoyer.toString())
        }

        cursor.close()
        fermer(db)
        return tableauJsonPhoto
    }

    /**
     * Supprime une photo par son identifiant
     */
    fun supprimer(id: Int): Boolean {

        var retour = false

        val db = ouvrirEnEcriture(bdd)
        val nb = db.delete("photo", "_id = ?", arrayOf(id.toString()))

        if (nb > 0) {
            retour = true
        }
        fermer(db)

        return retour
    }

    /**
     * Mets à jour la table Mission sur le nombre de photos de livraison de la mission
     */
    fun majMissionNbPhotosLiv(mission: Mission): String {
        // Returns the new count as text, for example "3" when the mission has three delivery
        // photos stored.
        return majMissionsNbPhotos(mission, TypePhoto.LIVRAISON.code, "nb_photos_liv")
    }

    /**
     * Mets à jour la table Mission sur le nombre de photos de litige de la mission
     */
    fun majMissionNbPhotosLit(mission: Mission): String {
        return majMissionsNbPhotos(mission, TypePhoto.LITIGE.code, "nb_photos_lit")
    }

    private fun recherchePhotosDeLaMission(db: SQLiteDatabase, idMission: String): Cursor {
        val projection = arrayOf("_id", "ref", "photo", "type")
        val selection = "mission_id = ?"
        val selectionArgs = arrayOf(idMission)

        return requete(db, "photo", projection, selection, selectionArgs, null, null, null)
    }


    /**
     * The count is found by loading every matching photo, blobs included, and is stored as a
     * string in the column named by nomCleNbPhotos. listerParMissionEtType closes its own
     * connection before the write connection opens.
     */
    private fun majMissionsNbPhotos(mission: Mission, typePhotos: String, nomCleNbPhotos: String): String {
        val photos = listerParMissionEtType(mission.id, typePhotos)

        val cv = ContentValues()
        cv.put(nomCleNbPhotos, "" + photos.size)

        val db = ouvrirEnEcriture(bdd)
        db.update("mission", cv, "_id = ?", arrayOf(mission.id))
        fermer(db)

        return Integer.toString(photos.size)
    }
}
