package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * missions is required; cmrs and missionsSupprimees are nullable, so absent keys decode to null.
 */
class ResultatMissions(
        // Liste des missions à synchroniser
        @Json(name="missions") val missions: List<Mission>,

        // Liste des EC(M)R (seulement si le user a la compétence, sinon undefined)
        @Json(name="ecmr") val cmrs: List<Cmr>?,

        // liste des missions supprimees, identifiées seulement par leur id
        @Json(name="missionsSupprimees") val missionsSupprimees: List<Int>?)
