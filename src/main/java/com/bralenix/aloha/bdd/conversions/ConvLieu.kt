/*
 * Converts a Lieu to and from a database row, with one column per field. Writing stores the type
 * code in type_cd. Reading uses that same column to choose between building a Chargement and a
 * Dechargement. The stored code must therefore equal one of the TypeCD codes for the row to come
 * back as an object.
 */
package com.bralenix.aloha.bdd.conversions

import android.content.ContentValues
import android.database.Cursor
import com.bralenix.aloha.Chargement
import com.bralenix.aloha.Dechargement
import com.bralenix.aloha.Lieu
import com.bralenix.aloha.utils.TypeCD

class ConvLieu : Iconv<Lieu> {
    override fun dtoEnOrm(lieu: Lieu, id : String): ContentValues {
        val cv = ContentValues()
        // The id argument is always stored as _id, with no check for an empty value.
        cv.put("_id", id)
        cv.put("nom", lieu.Tie_nom)
        cv.put("type_cd", lieu.Lieu_type_C_ou_D)
        cv.put("adresse", lieu.Tie_adresse)
        cv.put("cp", lieu.Tie_CP)
        cv.put("ville", lieu.Tie_Ville)
        cv.put("pays", lieu.Tie_Pays)
        cv.put("date", lieu.Lieu_date_heure)
        cv.put("lieu_consigne", lieu.Lieu_consigne)
        cv.put("siret", lieu.Tie_Siret)
        cv.put("type2", lieu.Lieu_type2)

        return cv
    }

    override fun enregEnDto(cursor: Cursor): Lieu?	{
        var lieu : Lieu? = null

        try {
            val idLieu = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
            val nomLieu = cursor.getString(cursor.getColumnIndexOrThrow("nom"))
            val typeCD = cursor.getString(cursor.getColumnIndexOrThrow("type_cd"))
            val adresseLieu = cursor.getString(cursor.getColumnIndexOrThrow("adresse"))
            val cpLieu = cursor.getString(cursor.getColumnIndexOrThrow("cp"))
            val villeLieu = cursor.getString(cursor.getColumnIndexOrThrow("ville"))
            val paysLieu = cursor.getString(cursor.getColumnIndexOrThrow("pays"))
            val dateHeure = cursor.getString(cursor.getColumnIndexOrThrow("date"))
            val commentaireLieu = cursor.getString(cursor.getColumnIndexOrThrow("lieu_consigne"))
            val siretLieu = cursor.getString(cursor.getColumnIndexOrThrow("siret"))
            val typeLieu = cursor.getString(cursor.getColumnIndexOrThrow("type2"))

            // A type_cd matching neither the CHARGEMENT nor the DECHARGEMENT code leaves lieu
            // null, so the method returns null; a missing column, caught below, also gives null.
            if (typeCD == TypeCD.CHARGEMENT.code) {
                // No column read here supplies the argument after the SIRET, so an empty string is
                // passed for it in both branches.
                lieu = Chargement(idLieu, nomLieu, typeCD, adresseLieu, cpLieu, villeLieu, paysLieu, dateHeure, commentaireLieu, siretLieu, "", typeLieu)
            } else if (typeCD == TypeCD.DECHARGEMENT.code) {
                lieu = Dechargement(idLieu, nomLieu, typeCD, adresseLieu, cpLieu, villeLieu, paysLieu, dateHeure, commentaireLieu, siretLieu, "", typeLieu)
            }

        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        return lieu
    }

}
