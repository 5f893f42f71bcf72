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
        // Unlike the other converters, _id is always written, even when empty.
        cv.put("_id", id)
        cv.put("nom", lieu.tie_nom)
        cv.put("type_cd", lieu.lieu_type_C_ou_D)
        cv.put("adresse", lieu.tie_adresse)
        cv.put("cp", lieu.tie_CP)
        cv.put("ville", lieu.tie_Ville)
        cv.put("pays", lieu.tie_Pays)
        cv.put("date", lieu.lieu_date_heure)
        cv.put("lieu_consigne", lieu.lieu_consigne)
        cv.put("siret", lieu.tie_Siret)
        cv.put("type2", lieu.lieu_type2)

        return cv
    }

    override fun enregEnDtoEn(cursor: Cursor): Lieu?	{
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

            // Only the CHARGEMENT and DECHARGEMENT codes give a Lieu. Any other type_cd, or a null
            // one, falls through and the method returns null.
            if (typeCD == TypeCD.CHARGEMENT.getCode()) {
                // Both branches pass the same fields. Only the class built depends on type_cd.
                lieu = Chargement(idLieu, nomLieu, typeCD, adresseLieu, cpLieu, villeLieu, paysLieu, dateHeure, commentaireLieu, siretLieu, "", typeLieu)
            } else if (typeCD == TypeCD.DECHARGEMENT.getCode()) {
                lieu = Dechargement(idLieu, nomLieu, typeCD, adresseLieu, cpLieu, villeLieu, paysLieu, dateHeure, commentaireLieu, siretLieu, "", typeLieu)
            }

        } catch (e: IllegalArgumentException) {
            // A missing column is only logged. The caller gets null, the same result as an unknown
            // type_cd.
            e.printStackTrace()
        }

        return lieu
    }

}
