/*
 * Declares, for Retrofit, the HTTP endpoints for login, mission listing, status updates,
 * quantities, photos, document download and mission completion. Each method returns a Call that
 * the caller must execute or enqueue. Seven results are wrapped in Reponse with a typed payload,
 * and the document endpoint returns a plain String. Most endpoints carry date, time, longitude and
 * latitude as URL path segments.
 */
package com.bralenix.aloha.services

import com.bralenix.aloha.Reponse
import com.bralenix.aloha.ResultatConnexion
import com.bralenix.aloha.ResultatMissions
import com.bralenix.aloha.ResultatPhoto
import com.bralenix.aloha.ResultatQte
import com.bralenix.aloha.ResultatSignature
import com.bralenix.aloha.ResultatStatut

import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FieldMap
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path

interface IWebServices {
    /**
     * The credentials, including mdp, travel in the URL path rather than a body, and Retrofit
     * percent-encodes each value.
     */
    @GET("login/{exploitation}/{utilisateur}/{mdp}/date/{date}/heure/{heure}/lon/{lon}/lat/{lat}")
    fun connexion(
        @Path("exploitation") exploitation: String,
        @Path("utilisateur") utilisateur: String,
        @Path("mdp") mdp: String,
        @Path("date") date: String,
        @Path("heure") heure: String,
        @Path("lon") lon: String,
        @Path("lat") lat: String
    ): Call<Reponse<ResultatConnexion>>

    @GET("ligne_commande/proprietaire/{proprietaire}/date/{date}/heure/{heure}/lon/{lon}/lat/{lat}")
    fun listeMissions(
        @Path("proprietaire") proprietaire: String,
        @Path("date") date: String,
        @Path("heure") heure: String,
        @Path("lon") lon: String,
        @Path("lat") lat: String
    ): Call<Reponse<ResultatMissions>>

    @PUT("idMission/{id}/statut/{statut}/date/{date}/heure/{heure}/lon/{lon}/lat/{lat}")
    fun envoiStatut(
        @Path("id") id: String,
        @Path("statut") statut: String,
        @Path("date") date: String,
        @Path("heure") heure: String,
        @Path("lon") lon: String,
        @Path("lat") lat: String
    ): Call<Reponse<ResultatStatut>>

    /**
     * Same route as envoiStatut with an extra motif segment.
     */
    @PUT("idMission/{id}/statut/{statut}/motif/{motif}/date/{date}/heure/{heure}/lon/{lon}/lat/{lat}")
    fun envoiStatutAvecMotif(
        @Path("id") id: String,
        @Path("statut") statut: String,
        @Path("motif") motif: String,
        @Path("date") date: String,
        @Path("heure") heure: String,
        @Path("lon") lon: String,
        @Path("lat") lat: String
    ): Call<Reponse<ResultatStatut>>

    /**
     * The whole quantity table goes into one path segment, so it is percent-encoded into the URL.
     */
    @PUT("json/tableauqte/{tabqte}")
    fun envoiQte(@Path("tabqte") tabqte: String): Call<Reponse<ResultatQte>>

    /**
     * The photo payload goes in the form field Fichier, not in the path.
     */
    @FormUrlEncoded
    @POST("json/tableauphoto/")
    fun envoiPhoto(@Field("Fichier") json: String): Call<Reponse<ResultatPhoto>>

    /**
     * The parameter ecmr fills the id segment, and the body is returned without a Reponse wrapper.
     */
    @GET("document_ged/idMission/{id}")
    fun recupereLettreDeVoiture(@Path("id") ecmr: String): Call<String>

    /**
     * Status, reason, time and position go in the path, and the remaining data are sent as form
     * fields; each FieldMap entry becomes its own field named by its key.
     */
    @FormUrlEncoded
    @POST("terminerMission/{id}/statut/{statut}/motif/{motif}/date/{date}/heure/{heure}/lon/{lon}/lat/{lat}")
    fun terminerMission(
        @Path("id") id: String,
        @Path("statut") statut: String,
        @Path("motif") motif: String,
        @Path("date") date: String,
        @Path("heure") heure: String,
        @Path("lon") lon: String,
        @Path("lat") lat: String,
        @Field("tabqte") tabqte: String,
        @Field("Fichier") fichier: String,
        @FieldMap signatures: Map<String, String>,
        @FieldMap noms: Map<String, String>,
        @Field("commentaire") commentaire: String,
        @Field("reponses") reponses: String,
        @Field("dateSignature") dateSignature: String,
        @Field("reserve") reserve: String): Call<Reponse<ResultatSignature>>
}
