/*
 * Table and column name constants for the mission table, the widest here, with columns for client
 * and address details, vehicles and driver, signatures, photo counts, status, and questions and
 * answers per mission.
 */
package com.bralenix.aloha.bdd.cstes

object MissionTable
{
    const val NAME = "mission"
    const val TLCIDALOHA = "tlc_id_aloha"
    const val NUMEROCDE = "numero_cde"
    const val NUMEROTRN = "numero_trn"
    // CHARGEMENT and DECHARGEMENT hold ids stored in chgt_id and dchgt_id; the constant names
    // differ from the column names, so refer to these columns through the constants.
    const val CHARGEMENT = "chgt_id"
    const val DECHARGEMENT = "dchgt_id"
    const val NOMCLIENT = "nom_client"
    const val NOMCONTACT = "nom_contact"
    const val REFCDECLIENT = "ref_cde_client"
    const val ADRESSE = "adresse"
    const val PAYS = "pays"
    const val VILLE = "ville"
    const val CODEPOSTAL = "code_postal"
    const val MAILLIEU = "mail_lieu"
    const val RESERVE = "reserve"
    const val DATE_SIGNATURE = "date_signature"
    const val IMMATTRACTEUR = "immat_tracteur"
    const val IMMATREMORQUE = "immat_remorque"
    const val NOMCHAUFFEUR = "nom_chauffeur"
    const val LIGNECDE = "ligne_cde_id"
    const val NOMDONNEUR = "nom_donneur"
    // The four signature constants map to shortened column names such as signature_expe, so refer
    // to them only through these constants.
    const val SVGEXPEDITEUR = "signature_expe"
    const val SVGCONDUCTEUR1 = "signature_cond1"
    const val SVGCONDUCTEUR2 = "signature_cond2"
    const val SVGDESTINATAIRE = "signature_dest"
    const val TYPECD = "type_cd"
    const val TYPERTD = "type_rtd"
    const val COMMENTAIRE = "commentaire"
    const val NBPHOTOSLIVRAISON = "nb_photos_liv"
    const val NBPHOTOSLITIGE = "nb_photos_lit"
    const val MOTIFNONLIVRAISON = "motif_non_liv_id"
    const val STATUT = "statut"
    const val KM = "km"
    const val ORDO = "ordo"
    const val QUESTIONS = "questions"
    const val REPONSES = "reponses"
}
