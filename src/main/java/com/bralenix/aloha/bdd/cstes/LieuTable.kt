/*
 * Table and column name constants for lieu, kept as compile-time strings so every reference uses
 * one spelling.
 */
package com.bralenix.aloha.bdd.cstes

object LieuTable {
    const val NAME = "lieu"
    const val NOM = "nom"
    const val SIRET = "siret"
    const val ADRESSE = "adresse"
    const val CP = "cp"
    const val VILLE = "ville"
    const val PAYS = "pays"
    /**
     * The column is lieu_consigne, not commentaire.
     */
    const val COMMENTAIRE = "lieu_consigne"
    const val DATE = "date"
    const val DATE_REELLE = "date_reelle"
    const val EMAIL = "email"
    const val TYPECD = "type_cd"
    const val TYPE2 = "type2"
}
