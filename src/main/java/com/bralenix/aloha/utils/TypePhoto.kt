package com.bralenix.aloha.utils

/**
 * @File: TypePhoto
 * @Intro: les différents types de photos possibles
 */

enum class TypePhoto(val code: String) {
    /**
     * Every code is three letters, and CMR's code matches its name.
     */
    LIVRAISON("LIV"),
    LITIGE("LIT"),
    CMR("CMR");
}
