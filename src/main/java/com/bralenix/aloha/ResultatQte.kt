package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * Only a count of lines comes back, not the lines themselves.
 */
class ResultatQte (
    // nombre de lignes
    @Json(name="nbLigneTab") val nbLignes: Int)
