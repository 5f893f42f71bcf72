package com.bralenix.aloha

import com.squareup.moshi.Json

/**
 * The returned id is an Int, the same type as Photo.id.
 */
class ResultatPhoto (
    // id de la photo enregistrée en base
    @Json(name="Photo_Id") val photoId: Int)
