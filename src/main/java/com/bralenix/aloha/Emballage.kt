/*
 * Holds one packaging item with a fixed initial quantity and a modified quantity that stays
 * writable after construction.
 */
package com.bralenix.aloha

class Emballage    {
    val id: Int
    val code: String     // id_emballage
    val libelle: String
    val qteInitiale: Int
    var qteModifiee: Int

    constructor(id: Int, code: String, libelle: String, qteInitiale: Int, qteModifiee: Int) {
        this.id = id
        this.code = code
        this.libelle = libelle
        this.qteInitiale = qteInitiale
        this.qteModifiee = qteModifiee
    }
}
