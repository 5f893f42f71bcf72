package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * Produit transporté pour une mission
 *
 * idMission has no JSON name and defaults to empty, so it stays empty until the caller assigns
 * the owning mission.
 */
class LigneProduit(@Json(name="PRODUIT_Pdt_id_incr") id: String,
        @Json(name="Pdt_ref") code: String,
        @Json(name="Pdt_Libelle") libelle: String,
        @Json(name="Lg_Pdt_unite_transportee") unite: String,
        @Json(name="Lg_Pdt_Quantite") qteInitiale: String,
        @Json(name="Lg_Pdt_Quantite_modifiee") qteModifiee: String,
        @Json(name="Lg_Num_Ligne_Pdt_Cde") numLignePdtCde: String,
        @Json(name="volume") volume: String,
        @Json(name="metragelineaire") metrageLineaire: String,
        @Json(name="poids") poids: String,
        idMission: String = "") {
    val id: String
    val code: String
    val libelle: String
    val unite: String
    /**
     * Quantities and measures are kept as the raw strings sent by the server; parse them before
     * doing arithmetic.
     */
    val qteInitiale: String
    var qteModifiee: String
    var numLignePdtCde: String
    var volume: String
    var metrageLineaire: String
    var poids: String

    // propriétaire de la ligne (non renvoyée par le serveur)
    var idMission: String

    init {
        this.id = id
        this.code = code
        this.libelle = libelle
        this.unite = unite
        this.qteInitiale = qteInitiale
        this.qteModifiee = qteModifiee
        this.numLignePdtCde = numLignePdtCde
        this.volume = volume
        this.metrageLineaire = metrageLineaire
        this.poids = poids
        this.idMission = idMission
    }
}
