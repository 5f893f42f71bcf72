package com.bralenix.aloha.utils

/**
 * @File: TypeCD
 * @Intro: chargement/déchargement
 */

enum class TypeCD(val code: String) {
    /**
     * The code "D" is also used by TypeRTD.DISTRIBUTION, so codes are unique only within one enum.
     */
    CHARGEMENT("C"),
    DECHARGEMENT("D");
}
