package com.bralenix.aloha

// CMR : mission, nom et contenu en base64
class Cmr (
    val id_mission: Int,
    val nom: String,
    val base64: String)
