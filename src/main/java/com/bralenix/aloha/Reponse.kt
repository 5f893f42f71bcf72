package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * Réponse d'un web service qui a subi un traitement.
 * Le résultat peut être une string vide ou contenir une donnée.
 */
class Reponse<T>(
        @Json(name="coderetour") val codeRetour: String,
        @Json(name="resultat") var resultat: T? = null)
