/*
 * Names the action_attente table and its columns as compile-time constants.
 */
package com.bralenix.aloha.bdd.cstes

object ActionAttenteTable {
    const val NAME = "action_attente"
    const val DATE = "DATE"
    const val TYPE = "type"
    const val MISSION = "mission_id"
}
