/*
 * Holds a pending action's id, type, date string and mission.
 */
package com.bralenix.aloha

class ActionEnAttente (

    val id: Int,
    val type: Int,
    val date:String,
    val mission: Mission)
