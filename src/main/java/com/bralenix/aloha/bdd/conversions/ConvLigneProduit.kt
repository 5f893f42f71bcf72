/*
 * Converts a LigneProduit, a line linked to a mission through mission_id, to and from a database
 * row. The line's own id is written to produit_id rather than _id, so the id argument of dtoEnOrm
 * goes unused. Reading takes every column as a string, including the quantities. A null volume,
 * metrage_lineaire or poids is turned into an empty string.
 */
package com.bralenix.aloha.bdd.conversions

import android.content.ContentValues
import android.database.Cursor
import com.bralenix.aloha.LigneProduit

class ConvLigneProduit : Iconv<LigneProduit> {
    override fun dtoEnOrm(ligne: LigneProduit, id : String): ContentValues {
        val cv = ContentValues()
        // Both println calls write to standard output on every conversion, the second one with the
        // whole ContentValues.
        println("ligne.idMission=" + ligne.idMission)
        cv.put("produit_id", ligne.id)
        cv.put("mission_id", ligne.idMission)
        cv.put("code", ligne.code)
        cv.put("libelle", ligne.libelle)
        cv.put("unite", ligne.unite)
        cv.put("qte_initiale",ligne.qteInitiale)
        cv.put("qte_modifiee", ligne.qteModifiee)
        cv.put("numLignePdtCde", ligne.numLignePdtCde)
        cv.put("volume", ligne.volume)
        cv.put("metrage_lineaire", ligne.metrageLineaire) 
        cv.put("poids", ligne.poids)

        println("dtoEnOrm $cv")

        return cv
    }

    override fun enregEnDto(cursor: Cursor) : LigneProduit?	{
        var product : LigneProduit? = null

        try {
            // A missing column makes getColumnIndexOrThrow throw IllegalArgumentException, which
            // is caught below, and null is returned. Null values in other columns, such as code or
            // qte_initiale, are passed on to LigneProduit as null.
            val idMission = cursor.getString(cursor.getColumnIndexOrThrow("mission_id"))
            val idPdt = cursor.getString(cursor.getColumnIndexOrThrow("produit_id"))
            val codePdt = cursor.getString(cursor.getColumnIndexOrThrow("code"))
            val libellePdt = cursor.getString(cursor.getColumnIndexOrThrow("libelle"))
            val unitePdt = cursor.getString(cursor.getColumnIndexOrThrow("unite"))
            val qteInit = cursor.getString(cursor.getColumnIndexOrThrow("qte_initiale"))
            val qteModif = cursor.getString(cursor.getColumnIndexOrThrow("qte_modifiee"))
            val numLigPrdCde = cursor.getString(cursor.getColumnIndexOrThrow("numLignePdtCde"))
            var volume = cursor.getString(cursor.getColumnIndexOrThrow("volume"))
            if(volume == null) { volume = ""}
            var metrage = cursor.getString(cursor.getColumnIndexOrThrow("metrage_lineaire"))
            if(metrage == null) { metrage = ""}
            var poids = cursor.getString(cursor.getColumnIndexOrThrow("poids"))
            if(poids == null) { poids = ""}
            product = LigneProduit(idPdt, codePdt, libellePdt, unitePdt, qteInit, qteModif,numLigPrdCde,volume,metrage,poids, idMission)


        } catch (e : IllegalArgumentException) {
            e.printStackTrace()
        }

        return product
    }
}
