/*
 * Holds one mission record read from and written to JSON through Moshi, where each @Json
 * annotation maps a server key to a Kotlin property and the trailing properties with no annotation
 * keep their own names as keys. Loading, unloading and product lines are nested lists, and counts
 * such as photo numbers and kilometres are kept as strings.
 */
package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * Only id is nullable, so every other property without a default must be present when the record
 * is parsed. The five val properties (id, numeroCde, ordo, typeCD, typeRTD) are fixed after
 * parsing, while every var, such as statut or reponses, can be reassigned in place.
 */
data class Mission(
    @Json(name = "Cde_id_incremente") val id : String?,
    @Json(name = "Cde_num_TMS") val numeroCde : String,
    @Json(name = "Cde_num_ordre_TMS") val ordo : String,
    @Json(name = "Cde_Type_Mission") val typeCD : String,
    @Json(name = "Type_RTD") val typeRTD : String,
    @Json(name = "Cde_statut_android") var statut : String,
    @Json(name = "Chargement") var chargement : List<Chargement> = emptyList(),
    @Json(name = "Dechargement") var dechargement : List<Dechargement> = emptyList(),
    @Json(name = "nbPhotosLivraisons") var nbPhotosLivraison : String,
    @Json(name = "nbPhotosLitiges") var nbPhotosLitige : String,
    @Json(name = "lignes_prod") var lignesProduit : List<LigneProduit> = emptyList(),
    @Json(name = "motif") var motif : String = "",
    @Json(name = "Cde_ref_client") var cdeRefClient: String,
    @Json(name = "Cde_No_Trn_TMS") var numeroTrn: String,
    @Json(name = "nomChauffeur") var nomChauffeur: String,
    @Json(name = "immatTracteur") var immatTracteur: String,
    @Json(name = "immatRemorque") var immatRemorque: String,
    @Json(name = "km") var km: String,
    @Json(name = "nomClient") var nomClient: String,
    @Json(name = "adresse") var adresse: String,
    @Json(name = "codePostal") var codePostal: String,
    @Json(name = "ville") var ville: String,
    @Json(name = "pays") var pays: String,
    @Json(name = "mailLieu") var mailLieu: String,
    @Json(name = "nomLieu") var nomContact: String,
    @Json(name = "nomDonneur") var nomDonneur: String,
    @Json(name = "questions") var questions: String,
    @Json(name = "tlc_id_aloha") var tlc_id_aloha: String,
    var dateHeurePourTri : String = "", //qui va etre utilisé pour trier par date les CD
    var svgConducteur : String = "",
    var svgLieu : String = "",
    var commentaire : String = "",
    var reponses: String = "",
    var dateSignature: String = "",
    var reserve: String = ""
)
