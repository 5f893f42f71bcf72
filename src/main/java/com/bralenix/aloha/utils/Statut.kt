/*
 * Statuses, each carrying its string code from "-1" to "2".
 */
package com.bralenix.aloha.utils

enum class Statut(val id:String){
    RECUE("-1"),
    LUE("0"),
    EN_COURS("1"),
    TERMINEE("2");
}
