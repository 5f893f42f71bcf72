package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * Both ids are decoded as strings, not as numbers.
 */
class ResultatConnexion (
    // id du propriétaire que l'appli vient de créer
    @Json(name="pro_id") val proprietaireId: String,
    @Json(name="gcm_id") val gcm_id:String)
