package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * Adresse d'un lieu de chargement/déchargement.
 */
open class Lieu(
    @Json(name="Tie_nom") val Tie_nom: String,

    @Json(name="Lieu_type_C_ou_D") val Lieu_type_C_ou_D: String,

    @Json(name="Tie_adresse") val Tie_adresse: String,

    @Json(name="Tie_CP") val Tie_CP: String,

    @Json(name="Tie_Ville") val Tie_Ville: String,

    @Json(name="Tie_Pays") val Tie_Pays: String,

    @Json(name="Lieu_date_heure") val Lieu_date_heure: String,

    @Json(name="Lieu_consigne") val Lieu_consigne: String,

    @Json(name="Tie_Siret") val Tie_Siret: String,

    @Json(name="Tie_Mail") val Tie_Mail: String,

    @Json(name="Lieu_type2") val Lieu_type2: String)
