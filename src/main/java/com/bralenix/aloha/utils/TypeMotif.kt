package com.bralenix.aloha.utils

/**
 * @File: TypeMotif
 * @Intro: les différents motifs possibles
 */

enum class TypeMotif(val id: String, val libelle: String) {
    /**
     * Ids are strings starting at "0", unlike TypeAction ids, which start at 1.
     */
    ADRINTROUVABLE("0", "Adresse introuvable"),
    ADRFERMEE("1", "Adresse fermée"),
    REFUS("2", "Refus"),
    INCIDENT("3", "Incident"),
    AUTRE("4", "Autre");
}
