package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * The new status is numeric, unlike the string codeRetour of Reponse.
 */
class ResultatStatut (
    // nouveau statut de la mission
    @Json(name="nouveauStatut") val nouveauStatut: Int)
