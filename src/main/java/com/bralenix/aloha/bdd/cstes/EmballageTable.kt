/*
 * Table and column name constants for emballage; note that LIGNEPRD names the produit_id column.
 */
package com.bralenix.aloha.bdd.cstes

object EmballageTable {
    const val NAME = "emballage"
    const val MISSION = "mission_id"
    const val LIGNEPRD = "produit_id"
    const val LIBELLE = "libelle"
    const val CODE = "code"
    const val QTEINITIALE = "qte_initiale"
    const val QTEMODIFIEE = "qte_modifiee"
}
