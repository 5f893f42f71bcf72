package com.bralenix.aloha

class Photo    {
    val id: Int
    val type: String
    val ref: String         // nom du fichier image
    /**
     * Keeps a reference to the whole Mission, not just its id.
     */
    val mission: Mission
    val encode: String      // Data encodée en Base64

    constructor(id: Int, type: String, ref: String, mission: Mission, encode: String) {
        this.id = id
        this.type = type
        this.ref = ref
        this.mission = mission
        this.encode = encode
    }
}
