package com.bralenix.aloha.utils

/**
 * @File: TypeRTD
 * @Intro: les différents types possibles : ramasse, traction, distribution
 */

enum class TypeRTD(val code: String) {
    /**
     * Each code is one letter, and "D" also appears in TypeCD.DECHARGEMENT.
     */
    RAMASSE("R"),
    TRACTION("T"),
    DISTRIBUTION("D");
}
