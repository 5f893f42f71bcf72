/*
 * Stores and reads packaging rows in the emballage table, and each method opens its own connection
 * and closes it before returning. Rows are converted to and from Emballage objects by
 * ConvEmballage. Lookups go either by _id or by produit_id, the key that ties a packaging to a
 * product line. Deletions report whether at least one row was removed.
 */
package com.bralenix.aloha.metier

import android.content.ContentValues

import com.bralenix.aloha.Emballage
import com.bralenix.aloha.bdd.BaseHandler
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.bdd.conversions.ConvEmballage

class EmballageHandler(private val bdd: DBHandler) : BaseHandler() {

    val ligneProduitHandler = LigneProduitHandler(bdd)

    fun ajouter(emballage: Emballage) {
        val values = ConvEmballage().dtoEnOrm(emballage, "")

        val db = ouvrirEnEcriture(bdd)
        db.insert("emballage", null, values)
        fermer(db)
    }

    fun trouver(id: Int): Emballage? {
        val db = ouvrirEnLecture(bdd)
        var emballage: Emballage? = null

        val projection = arrayOf("_id", "code", "libelle", "qte_initiale", "qte_modifiee", "produit_id")
        val selection = "_id = ?"
        val selectionArgs = arrayOf(id.toString())

        // Only the first matching row is converted, and null is returned when no row has this _id.
        val cursor = requete(db, "emballage", projection, selection, selectionArgs, null, null, null)

        if (cursor.moveToFirst()) {
            emballage = ConvEmballage().enregEnDto(cursor)
        }

        cursor.close()
        fermer(db)

        return emballage
    }

    fun listerParLigne(idLigne: String): ArrayList<Emballage> {
        val db = ouvrirEnLecture(bdd)
        val emballages = ArrayList<Emballage>()

        val projection = arrayOf("_id", "code", "libelle", "qte_initiale", "qte_modifiee", "produit_id")
        val selection = "produit_id = ?"
        val selectionArgs = arrayOf(idLigne)

        val cursor = requete(db, "emballage", projection, selection, selectionArgs, null, null, null)

        // Starting before the first row, moveToNext visits every match. Rows the converter turns
        // into null are dropped, so the list can be shorter than the number of matches, and it is
        // empty when the line has no packagings.
        while (cursor.moveToNext()) {
            val emb = ConvEmballage().enregEnDto(cursor)
            if (emb != null) {
                emballages.add(emb)
            }
        }

        cursor.close()
        fermer(db)

        return emballages
    }

    /**
     * Returns true only when at least one row was deleted, so an unknown id gives false.
     */
    fun supprimer(id: Int): Boolean {
        val db = ouvrirEnEcriture(bdd)
        val nb = db.delete("emballage", "_id = ?", arrayOf(id.toString()))
        fermer(db)

        return nb > 0
    }

    /**
     * Removes every packaging of one product line in a single statement, and returns false when
     * the line had none.
     */
    fun supprimerParLigne(idLigne: String): Boolean {
        val db = ouvrirEnEcriture(bdd)
        val nb = db.delete("emballage", "produit_id = ?", arrayOf(idLigne))
        fermer(db)

        return nb > 0
    }

    /**
     * Only qte_modifiee is written, so qte_initiale keeps its loaded value. SQLite column names
     * are case-insensitive, so _ID matches the _id column.
     */
    fun modifierQuantite(id: String, qteModifiee: Int) {
        val db = bdd.writableDatabase

        val cv = ContentValues()
        cv.put("qte_modifiee", qteModifiee)
        db.update("emballage", cv, "_ID = ?", arrayOf(id))

        fermer(db)
    }
}
