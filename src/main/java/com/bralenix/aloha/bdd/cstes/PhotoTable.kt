package com.bralenix.aloha.bdd.cstes

/**
 * Table and column constants for photo; the PHOTO column shares the table's name.
 */
object PhotoTable {
    const val NAME = "photo"
    const val REF = "ref"
    const val PHOTO = "photo"
    const val TYPE = "type"
    const val DATE = "date"
    const val MISSION = "mission_id"
}
