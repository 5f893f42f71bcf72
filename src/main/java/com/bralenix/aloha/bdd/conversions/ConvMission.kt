/*
 * Converts a Mission to and from a database row, mostly one column per field. Writing flattens the
 * chargement and dechargement lists to the ids chgt_id and dchgt_id. Reading does not rebuild
 * them: all three list arguments of the Mission are passed empty. Sentinel strings stand for
 * absent data. A mission id of "-1" leaves _id out of the row, and a stored motif that is null or
 * "null" is read back as "-1".
 */
package com.bralenix.aloha.bdd.conversions

import android.content.ContentValues
import android.database.Cursor
import com.bralenix.aloha.Mission

class ConvMission : Iconv<Mission> {

    /**
     * The id parameter is not used; the key comes from mission.id instead, and a value of "-1"
     * leaves _id out of the values.
     */
    override fun dtoEnOrm(mission : Mission, id : String): ContentValues{
        val cv = ContentValues()
        if(mission.id != "-1") {
            cv.put("_id", mission.id)
        }
        cv.put("numero_cde", mission.numeroCde)
        cv.put("ordo", mission.ordo)
        cv.put("type_cd", mission.typeCD)
        cv.put("type_rtd", mission.typeRTD)
        cv.put("statut", mission.statut)
        // Only the first chargement and dechargement are stored. An empty list throws
        // IndexOutOfBoundsException, which is not caught here.
        cv.put("chgt_id",mission.chargement.get(0).id)
        cv.put("dchgt_id", mission.dechargement.get(0).id)
        cv.put("nb_photos_liv", mission.nbPhotosLivraison)
        cv.put("nb_photos_lit", mission.nbPhotosLitige)
        cv.put("motif_non_liv_id", mission.motif)
        cv.put("ref_cde_client", mission.cdeRefClient)
        // The two signature columns and commentaire are written here but never read back by
        // enregEnDto, so a round trip leaves those Mission fields at their constructor defaults.
        cv.put("signature_cond1", mission.svgConducteur)
        cv.put("signature_expe", mission.svgLieu)
        cv.put("numero_trn", mission.numeroTrn)
        cv.put("nom_chauffeur", mission.nomChauffeur)
        cv.put("immat_tracteur", mission.immatTracteur)
        cv.put("immat_remorque", mission.immatRemorque)
        cv.put("km", mission.km)
        cv.put("nom_client", mission.nomClient)
        cv.put("adresse", mission.adresse)
        cv.put("code_postal", mission.codePostal)
        cv.put("ville", mission.ville)
        cv.put("pays", mission.pays)
        cv.put("nom_contact", mission.nomContact)

        cv.put("mail_lieu", mission.mailLieu)
        cv.put("commentaire", mission.commentaire)
        cv.put("nom_donneur", mission.nomDonneur)
        cv.put("questions", mission.questions)
        cv.put("date_signature", mission.dateSignature)
        cv.put("reserve", mission.reserve)
        cv.put("tlc_id_aloha", mission.tlc_id_aloha)
        return cv
    }

    /**
     * Reads the cursor's current row, so the caller must have moved the cursor onto a row first.
     * chgt_id and dchgt_id are not read either, which is why the chargement and dechargement data
     * come back as empty lists.
     */
    override fun enregEnDto(cursor: Cursor) : Mission?	{
        var mission : Mission? = null

        try {
            // _id is read as a string, matching mission.id, which dtoEnOrm compares with the
            // string "-1".
            val id = cursor.getString(cursor.getColumnIndexOrThrow("_id"))
            val numeroCde = cursor.getString(cursor.getColumnIndexOrThrow("numero_cde"))
            val ordo = cursor.getString(cursor.getColumnIndexOrThrow("ordo"))
            val typeCd = cursor.getString(cursor.getColumnIndexOrThrow("type_cd"))
            val typeRtd = cursor.getString(cursor.getColumnIndexOrThrow("type_rtd"))
            val statut = cursor.getString(cursor.getColumnIndexOrThrow("statut"))
            // Count columns such as the photo numbers are read as strings and handed on unchanged,
            // with no null default.
            val nbPhotoLiv = cursor.getString(cursor.getColumnIndexOrThrow("nb_photos_liv"))
            val nbPhotoLit = cursor.getString(cursor.getColumnIndexOrThrow("nb_photos_lit"))
            //cas du motif = null ou motif = "null"
            var motif = cursor.getString(cursor.getColumnIndexOrThrow("motif_non_liv_id"))
            if(motif == null || motif == "null")
                motif = "-1"

            // Each optional text column from here on is turned from null into an empty string, so
            // the Mission never receives null for these fields. numero_cde, ordo, type_cd,
            // type_rtd, statut and the photo counts get no such default.
            var cdeClientRef = cursor.getString(cursor.getColumnIndexOrThrow("ref_cde_client"))
            if(cdeClientRef == null)
                cdeClientRef =""

            var numeroTrn = cursor.getString(cursor.getColumnIndexOrThrow("numero_trn"))
            if(numeroTrn == null)
                numeroTrn =""

            var nomChauffeur = cursor.getString(cursor.getColumnIndexOrThrow("nom_chauffeur"))
            if(nomChauffeur == null)
                nomChauffeur =""

            var immatTracteur = cursor.getString(cursor.getColumnIndexOrThrow("immat_tracteur"))
            if(immatTracteur == null)
                immatTracteur = ""

            var immatRemorque = cursor.getString(cursor.getColumnIndexOrThrow("immat_remorque"))
            if(immatRemorque == null)
                immatRemorque =""

            var km = cursor.getString(cursor.getColumnIndexOrThrow("km"))
            if(km == null)
                km =""


            var nomClient = cursor.getString(cursor.getColumnIndexOrThrow("nom_client"))
            if(nomClient == null)
                nomClient =""

            var adresse = cursor.getString(cursor.getColumnIndexOrThrow("adresse"))
            if(adresse == null)
                adresse =""

            var cp = cursor.getString(cursor.getColumnIndexOrThrow("code_postal"))
            if(cp == null)
                cp =""

            var ville = cursor.getString(cursor.getColumnIndexOrThrow("ville"))
            if(ville == null)
                ville =""

            var pays = cursor.getString(cursor.getColumnIndexOrThrow("pays"))
            if(pays == null)
                pays =""

            var mailLieu = cursor.getString(cursor.getColumnIndexOrThrow("mail_lieu"))
            if(mailLieu == null)
                mailLieu =""

            var nomDonneur = cursor.getString(cursor.getColumnIndexOrThrow("nom_donneur"))
            if(nomDonneur == null)
                nomDonneur =""

            var questions = cursor.getString(cursor.getColumnIndexOrThrow("questions"))
            if(questions == null)
                questions =""

            var dateSignature = cursor.getString(cursor.getColumnIndexOrThrow("date_signature"))
            if(dateSignature == null)
                dateSignature =""

            var reserve = cursor.getString(cursor.getColumnIndexOrThrow("reserve"))
            if(reserve == null)
                reserve =""

            var nomContact = cursor.getString(cursor.getColumnIndexOrThrow("nom_contact"))
            if(nomContact == null)
                nomContact =""

            var tlcIdAloha = cursor.getString(cursor.getColumnIndexOrThrow("tlc_id_aloha"))
            if(tlcIdAloha == null)
                tlcIdAloha = ""

            // Arguments are positional up to tlcIdAloha, so adding a column means matching the
            // Mission constructor's parameter order exactly. dateSignature and reserve are bound
            // by name, and parameters not passed keep their defaults.
            mission =  Mission(id, numeroCde, ordo, typeCd, typeRtd, statut, emptyList(),
                emptyList(), nbPhotoLiv, nbPhotoLit, emptyList(), motif, cdeClientRef, numeroTrn, nomChauffeur,
                immatTracteur, immatRemorque, km, nomClient, adresse, cp, ville, pays, mailLieu, nomContact,
                nomDonneur, questions, tlcIdAloha, dateSignature = dateSignature, reserve = reserve)

        } catch (e : IllegalArgumentException) {
            // Only a missing column is caught. The method then returns null rather than a partly
            // read mission.
            e.printStackTrace()
        }
        return mission
    }
}
