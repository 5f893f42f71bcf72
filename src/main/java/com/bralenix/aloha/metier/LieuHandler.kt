/*
 * Persists loading and unloading places in the lieu table and attaches them back to missions. Both
 * methods work on a SQLiteDatabase supplied by the caller and never close it, so the caller owns
 * the connection and any transaction around it. The lookup runs one IN query over all chargement
 * and dechargement ids, then sets each place found on the mission at the matching position.
 */
package com.bralenix.aloha.metier

import android.database.sqlite.SQLiteDatabase

import com.bralenix.aloha.Chargement
import com.bralenix.aloha.Dechargement
import com.bralenix.aloha.Lieu
import com.bralenix.aloha.Mission
import com.bralenix.aloha.bdd.BaseHandler
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.bdd.conversions.ConvLieu
import com.bralenix.aloha.utils.TypeCD

class LieuHandler(private val bdd: DBHandler) : BaseHandler() {

    fun ajouterOuModifier(lieu: Lieu, db: SQLiteDatabase) {

        // The id is read from the Chargement or Dechargement subtype, chosen by the type_cd code.
        // A place of neither type keeps -1.
        var id = "-1"
        if (lieu.Lieu_type_C_ou_D == TypeCD.CHARGEMENT.code) {
            id = (lieu as Chargement).id
        } else if (lieu.Lieu_type_C_ou_D == TypeCD.DECHARGEMENT.code) {
            id = (lieu as Dechargement).id
        }

        // convertir Lieu en ContentValues
        val values = ConvLieu().dtoEnOrm(lieu, id)

        // Upsert: a row that already has this id is updated, otherwise a new row is inserted.
        val enregExisteDeja = bdd.existeDeja(db, "lieu", id)
        if (enregExisteDeja) {
            db.update("lieu", values, "_id = ?", arrayOf(id))
        } else {
            db.insert("lieu", null, values)
        }
    }

    /**
     * missions, idC and idD are read with the same index i, so idD must be at least as long as
     * idC, and missions must line up with both lists. Example: idC = [a, b] and idD = [x, y] give
     * the placeholders "?, ?, ?, ?", bound to [a, b, x, y].
     */
    fun trouverLieux(missions: List<Mission>, idC: List<String?>, idD: List<String?>, dbEnLecture: SQLiteDatabase) {

        val ids = idC + idD
        val listeIds = ids.joinToString { "?" }

        var lieu: Lieu? = null

        val requete = ("SELECT _id,nom,type_cd,adresse,cp,ville,pays,date,lieu_consigne,siret,type2  FROM lieu WHERE _id IN ("
                + listeIds + ")")

        val cursor = dbEnLecture.rawQuery(requete, ids.toTypedArray())

        if (cursor.moveToFirst()) {
            do {
                val id = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
                lieu = ConvLieu().enregEnDto(cursor)

                // Each returned row is checked against every position. At a given index, a match
                // on the chargement id is taken before the dechargement id, and a place shared by
                // several missions is set on all of them. Missions whose ids match no row are left
                // untouched.
                for (i in idC.indices) {
                    if (idC[i] == id) {
                        val mission = missions[i]
                        mission.chargement = arrayListOf(lieu as Chargement)
                    } else if (idD[i] == id) {
                        val mission = missions[i]
                        mission.dechargement = arrayListOf(lieu as Dechargement)
                    }
                }

            } while (cursor.moveToNext())
        }
        cursor.close()
    }
}
