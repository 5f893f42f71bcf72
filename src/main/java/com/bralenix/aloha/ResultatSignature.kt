/*
 * Reads the signature count that the web service returns under nbSignatures.
 */
package com.bralenix.aloha

import com.squareup.moshi.Json

class ResultatSignature (
    // nombre de signatures
    @Json(name="nbSignatures") val nbSignatures: Int)
