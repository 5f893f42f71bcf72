package com.bralenix.aloha.utils

/**
 * @File: TypeAction
 * @Intro: les différentes actions possibles
 */


enum class TypeAction(val id: Int) {
    /**
     * Ids run from 1 to 4, while the ordinal starts at 0.
     */
    STATUT(1),
    QTE(2),
    PHOTOS(3),      //Prise de photos
    TERMINER(4);
}
