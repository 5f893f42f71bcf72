/*
 * Extends Lieu with an id that Moshi reads from the JSON key Lieu_chargement_id_incr. Every other
 * constructor argument is passed unchanged, in the same order, to the Lieu constructor.
 */
package com.bralenix.aloha

import com.squareup.moshi.Json

class Chargement (
    @Json(name = "Lieu_chargement_id_incr") val id: String,
    Tie_nom: String, Lieu_type_C_ou_D: String, Tie_adresse: String,
    Tie_CP: String, Tie_Ville: String, Tie_Pays: String,
    Lieu_date_heure: String, Lieu_consigne: String,
    Tie_Siret: String, Tie_Mail: String, Lieu_type2: String
) : Lieu(Tie_nom, Lieu_type_C_ou_D, Tie_adresse,
    Tie_CP, Tie_Ville, Tie_Pays, Lieu_date_heure,
    Lieu_consigne,  Tie_Siret, Tie_Mail, Lieu_type2) {
}
