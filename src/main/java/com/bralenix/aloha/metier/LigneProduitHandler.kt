/*
 * Manages the product lines of missions in the ligne_produit table, keyed by mission_id together
 * with either produit_id or numLignePdtCde. Methods that take a SQLiteDatabase use the caller's
 * connection and leave it open, while the others open and close their own. modifierQuantites reads
 * the mission's type_cd and tlc_id_aloha, updates the line, then copies the same values to a
 * linked unloading mission so both stay in step. validerReponses writes to the mission table, not
 * to ligne_produit.
 */
package com.bralenix.aloha.metier

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase

import com.bralenix.aloha.LigneProduit
import com.bralenix.aloha.bdd.BaseHandler
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.bdd.conversions.ConvLigneProduit
import com.bralenix.aloha.utils.Statut
import com.bralenix.aloha.utils.TypeCD

import org.json.JSONArray

class LigneProduitHandler(private val bdd: DBHandler) : BaseHandler() {

    /**
     * The line's own id is handed to the converter as the row key. No existence check is made here
     * before the insert.
     */
    fun ajouter(ligne: LigneProduit, db: SQLiteDatabase) {
        val values = ConvLigneProduit().dtoEnOrm(ligne, ligne.id)
        db.insert("ligne_produit", null, values)
    }

    /**
     * Retourne une ligne de mission
     */
    fun trouver(id: String, idMission: String): LigneProduit? {
        // Wraps the overload that takes a connection, giving it a read connection of its own.
        val db = ouvrirEnLecture(bdd)
        val ligne = trouver(id, idMission, db)
        fermer(db)

        return ligne
    }

    fun trouver(id: String, idMission: String, db: SQLiteDatabase): LigneProduit? {
        var ligne: LigneProduit? = null

        val projection = arrayOf("mission_id", "produit_id", "code", "libelle", "unite", "qte_initiale", "qte_modifiee", "numLignePdtCde", "volume",
                "metrage_lineaire", "poids")
        val selection = "produit_id = ? AND mission_id = ?"
        val selectionArgs = arrayOf(id, idMission)

        val cursor = requete(db, "ligne_produit", projection, selection, selectionArgs, null, null, null)

        // Only the first row matching both product and mission is converted, and the result is
        // null when there is none.
        if (cursor.moveToFirst()) {
            ligne = ConvLigneProduit().enregEnDto(cursor)
        }

        cursor.close()

        return ligne
    }

    /**
     * Removes every line of one mission, and returns false when the mission had none.
     */
    fun supprimerParMission(idMission: String?, db: SQLiteDatabase): Boolean {
        val nb = db.delete("ligne_produit", "mission_id = ?", arrayOf(idMission))

        return nb > 0
    }

    /**
     * Modifie les quantités réellement chargées ou déchargées
     */
    fun modifierQuantites(idLigne: String, idMission: String, qte: String, poids: String, volume: String, metrageLineaire: String) {
        val db = ouvrirEnEcriture(bdd)
        // Both default to empty, so a missing mission row or null columns turn off the copy to the
        // unloading mission.
        var typeCD: String? = ""
        var tlcIdAloha = ""

        // Requête sur la table mission pour avoir le type et le tlc_id_aloha
        val req = "SELECT type_cd,tlc_id_aloha FROM mission WHERE _id = ?"

        var cursor = db.rawQuery(req, arrayOf(idMission))

        if (cursor.moveToFirst()) {
            typeCD = cursor.getString(cursor.getColumnIndexOrThrow("type_cd"))
            typeCD = if (typeCD == null) "" else typeCD
            tlcIdAloha = cursor.getString(cursor.getColumnIndexOrThrow("tlc_id_aloha")) ?: ""
        }
        cursor.close()

        val cv = ContentValues()
        cv.put("qte_modifiee", qte)
        cv.put("poids", poids)
        cv.put("volume", volume)
        cv.put("metrage_lineaire", metrageLineaire)

        // Lines are matched here by order-line number, not by produit_id as in trouver.
        val where = "numLignePdtCde = ? AND mission_id = ?"

        db.update("ligne_produit", cv, where, arrayOf(idLigne, idMission))

        // Si mission de chargement, on applique en parallèle sur la mission de déchargement
        if (tlcIdAloha.length > 0 && typeCD == TypeCD.CHARGEMENT.code) {
            cursor = db.rawQuery("SELECT _id FROM mission WHERE _id <> ? AND tlc_id_aloha= ? AND type_cd = ? AND statut < " +
                    Statut.TERMINEE.id, arrayOf(idMission, tlcIdAloha, TypeCD.DECHARGEMENT.code))

            if (cursor.moveToFirst()) {
                val autreIdMission = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                db.update("ligne_produit", cv, where, arrayOf(idLigne, autreIdMission))
            }
            cursor.close()
        }

        fermer(db)
    }

    /**
     * Insère dans la table mission les réponses aux questions
     */
    fun validerReponses(idMission: String, reponses: List<String>) {
        val db = ouvrirEnEcriture(bdd)

        // Each answer becomes one string element of a JSON array. That array is stored in the
        // mission's reponses column and replaces any earlier answers.
        val jsArray = JSONArray(reponses)

        // Récupère les données
        val cv = ContentValues()
        cv.put("reponses", jsArray.toString(0))

        db.update("mission", cv, "_id = ?", arrayOf(idMission))
        fermer(db)
    }
}
