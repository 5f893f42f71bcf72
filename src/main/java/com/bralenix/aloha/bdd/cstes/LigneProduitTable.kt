/*
 * Table and column name constants for ligne_produit; like EmballageTable, it has both an initial
 * and a modified quantity column, plus product measurement columns.
 */
package com.bralenix.aloha.bdd.cstes

object LigneProduitTable
{
    const val NAME = "ligne_produit"
    const val NUMLIGNEPDTCDE = "numLignePdtCde"
    const val PRODUITID = "produit_id"
    const val MISSION = "mission_id"
    const val CODE = "code"
    const val LIBELLE = "libelle"
    const val QTEINITIALE = "qte_initiale"
    const val QTEMODIFIEE = "qte_modifiee"
    const val UNITE = "unite"
    const val VOLUME = "volume"
    const val METRAGELINEAIRE = "metrage_lineaire"
    const val POIDS = "poids"
}
