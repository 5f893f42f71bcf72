/*
 * Maps an Emballage to and from one database row: dtoEnOrm builds the ContentValues to write, and
 * enregEnDto reads the cursor's current row back into an Emballage, or returns null when a column
 * is missing.
 */
package com.bralenix.aloha.bdd.conversions

import android.content.ContentValues
import android.database.Cursor
import com.bralenix.aloha.Emballage

class ConvEmballage : Iconv<Emballage> {
    override fun dtoEnOrm(emballage : Emballage, id : String): ContentValues {
        val cv = ContentValues()
        //ajouter l'id que si ce n'est pas vide
        if (id != "") {
            cv.put("_id", id)
        }
        cv.put("code", emballage.code)
        cv.put("libelle", emballage.libelle)
        cv.put("qte_initiale", emballage.qteInitiale)
        cv.put("qte_modifiee", emballage.qteModifiee)

        return cv
    }

    /**
     * Reads the row the cursor is already positioned on. getColumnIndexOrThrow throws
     * IllegalArgumentException for an absent column; that is caught and printed, and the method
     * then returns null.
     */
    override fun enregEnDto(cursor : Cursor) : Emballage? {
        var emballage : Emballage? = null

        try {
            val idEmb = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val codeEmb = cursor.getString(cursor.getColumnIndexOrThrow("code"))
            val libelleEmb = cursor.getString(cursor.getColumnIndexOrThrow("libelle"))
            val qteInit = cursor.getInt(cursor.getColumnIndexOrThrow("qte_initiale"))
            val qteModif = cursor.getInt(cursor.getColumnIndexOrThrow("qte_modifiee"))

            emballage = Emballage(idEmb, codeEmb, libelleEmb, qteInit, qteModif)
        }  catch (e : IllegalArgumentException) {
            e.printStackTrace()
        }

        return emballage
    }
}
