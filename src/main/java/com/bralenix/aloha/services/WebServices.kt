/*
 * Exchanges a driver's mission data with a remote server over Retrofit, building a fresh client
 * for each request and handling every reply on the main thread. recupererMissions pulls mission,
 * deletion and waybill updates into the local store through MissionHandler and CmrHandler, then
 * refreshes either the mission list screen or Synchro. majStatut, majQte, envoyerPhoto and
 * terminerMission push driver actions. They share one queue rule: an ok reply removes the queued
 * action when actionEnAttente is positive, and a failure queues the action through mettreEnAttente
 * so it can be sent again. All calls except terminerMission do nothing when
 * appDonnees.idProprietaire is null.
 */
package com.bralenix.aloha.services

import android.content.Context
import android.util.Log
import android.view.View
import android.widget.ImageButton
import androidx.core.content.ContextCompat

import com.bralenix.aloha.AppDonnees
import com.bralenix.aloha.LigneProduit
import com.bralenix.aloha.Mission
import com.bralenix.aloha.R
import com.bralenix.aloha.Reponse
import com.bralenix.aloha.ResultatMissions
import com.bralenix.aloha.ResultatPhoto
import com.bralenix.aloha.ResultatQte
import com.bralenix.aloha.ResultatSignature
import com.bralenix.aloha.ResultatStatut
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import com.bralenix.aloha.controleurs.Synchro
import com.bralenix.aloha.metier.CmrHandler
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.metier.PhotoHandler
import com.bralenix.aloha.utils.DateHeure
import com.bralenix.aloha.utils.Statut
import com.bralenix.aloha.utils.ToStringConverterFactory
import com.bralenix.aloha.utils.TypeAction
import com.bralenix.aloha.utils.TypeCD
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.net.URLEncoder
import java.util.Date

import okhttp3.OkHttpClient

import org.json.JSONArray
import org.json.JSONObject

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

/**
 * The context must be a ListeMissionsActivity or a Synchro, because afficherMissions casts it to
 * one of them after a mission fetch.
 */
class WebServices(
    private val context: Context,
    private val appDonnees: AppDonnees,
    bdd: DBHandler
) {

    /**
     * Shared by every callback, both to write missions and to add or remove entries in the
     * pending-action queue.
     */
    val missionHandler = MissionHandler(bdd)
    val photoHandler = PhotoHandler(bdd)

    fun build(): IWebServices {
        val baseUrl =
            "http://${appDonnees.hote}:${appDonnees.port}/portailtms/chauffeur/"

        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        // Retrofit offers each body to the converter factories in the order they are added, so
        // Moshi is consulted before ToStringConverterFactory.
        val builder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(
                MoshiConverterFactory.create(moshi)
            )
            .addConverterFactory(
                ToStringConverterFactory()
            )
            // réponses traitées sur le thread principal, comme sur un téléphone
            .callbackExecutor(ContextCompat.getMainExecutor(context))

        // Every request passes through AddCookiesInterceptor before it goes out.
        val httpClient = OkHttpClient.Builder()
            .addInterceptor(AddCookiesInterceptor(context))
            .build()

        val retrofit = builder
            .client(httpClient)
            .build()

        return retrofit.create(IWebServices::class.java)
    }

    /**
     * depuisListeMissions chooses which screen is refreshed once the fetch ends, whether it
     * succeeds or fails.
     */
    fun recupererMissions(depuisListeMissions: Boolean) {
        appDonnees.idProprietaire?.let {
            // debut is only reused for timing prints, not for any logic.
            var debut = System.currentTimeMillis()
            println("entrée recupererMissions $debut")

            // The owner id is sent together with the last known location date, time and
            // coordinates.
            val missionsService = build().listeMissions(
                it,
                appDonnees.derDateLoc,
                appDonnees.derHeureLoc,
                appDonnees.longitude,
                appDonnees.latitude
            )
            Log.i("WEBSERVICES", missionsService.request().url().toString())
            missionsService.enqueue(object : Callback<Reponse<ResultatMissions>> {
                override fun onResponse(
                    call: Call<Reponse<ResultatMissions>>,
                    response: Response<Reponse<ResultatMissions>>
                ) {
                    val reponse = response.body()
                    // A reply counts as good only when it has a body whose codeRetour is "ok". An
                    // HTTP error, an empty body or any other code is routed to onFailure, so those
                    // cases take the same fallback as a network error.
                    if (reponse != null && reponse.codeRetour == "ok") {
                        response.headers().names().forEach {
                            println("$it= ${response.headers().get(it)}")
                        }
                        val resultat = reponse.resultat
                        debut = System.currentTimeMillis()
                        println("resultat récupéré $debut")
                        if (resultat != null) {
                            // Updates are applied before deletions, and empty or null lists are
                            // skipped. A mission that appears in both lists therefore ends up
                            // deleted.
                            if (resultat.missions.isNotEmpty()) {
                                missionHandler.ajouterOuModifierDesMissions(resultat.missions)
                            }
                            if (resultat.missionsSupprimees != null && resultat.missionsSupprimees.isNotEmpty()) {
                                missionHandler.supprimerMissions(resultat.missionsSupprimees)
                            }
                            if (resultat.cmrs != null && resultat.cmrs.isNotEmpty()) {
                                CmrHandler(appDonnees).ajouterOuModifierDesLettresDeVoiture(resultat.cmrs)
                            }
                        }
                        debut = System.currentTimeMillis()
                        println("après ajouter ou modifier $debut")
                        // Runs only after the store is updated, so the recount sees the fresh
                        // data.
                        afficherMissions(depuisListeMissions)
                    } else onFailure(call, Throwable("réponse ${response.code()} : ${reponse?.codeRetour}"))
                }

                override fun onFailure(call: Call<Reponse<ResultatMissions>>, t: Throwable) {
                    Log.i(
                        "WEBSERVICES",
                        "onFailure : échec de la récupération des missions",
                        t
                    )
                    // Even when the fetch fails, the overdue-mission alert is still computed from
                    // what is stored locally.
                    infoMissionsNonTerminees()
                    // l'écran s'affiche avec les missions déjà enregistrées
                    afficherMissions(depuisListeMissions)
                }
            })
        }
    }

    /**
     * Recompte les missions enregistrées puis remplit la liste, ou arrête l'animation de Synchro
     */
    private fun afficherMissions(depuisListeMissions: Boolean) {
        // This is called before appDonnees.premieresDates is read on the next line.
        val nbMissionsParStatut = missionHandler.recupNouvellesDatesMissions(appDonnees)
        // If the context is neither of these activities, the cast throws ClassCastException.
        if (depuisListeMissions) (context as ListeMissionsActivity).initialiserEcran(appDonnees.premieresDates, nbMissionsParStatut)
        else (context as Synchro).finAnimation()
    }

    /**
     * Counts stored missions whose first loading or unloading place has a date before today while
     * their status is still below TERMINEE. The alert icon is shown when the count is at least
     * one.
     */
    fun infoMissionsNonTerminees() {
        // Splitting on the first space keeps only the date text of the formatted current time, so
        // the check is made against today's date and not against the current clock time.
        val dateDuJour = DateHeure.timeToDateFR(Date().time).split(" ")[0]
        val missionsEnAlerte = missionHandler.lister("infoMissionsNonTerminées")
            .filter {
                // Only the first place of each list is checked, and an empty list throws
                // IndexOutOfBoundsException. Any other typeCD is never flagged.
                when (it.typeCD) {
                    TypeCD.CHARGEMENT.code -> {
                        DateHeure.dateFRToTime(dateDuJour) > DateHeure.dateSQLToTime(
                            DateHeure.getDate(it.chargement[0].Lieu_date_heure)
                        ) && it.statut.toInt() < Statut.TERMINEE.id.toInt()
                    }
                    TypeCD.DECHARGEMENT.code -> {
                        DateHeure.dateFRToTime(dateDuJour) > DateHeure.dateSQLToTime(
                            DateHeure.getDate(it.dechargement[0].Lieu_date_heure)
                        ) && it.statut.toInt() < Statut.TERMINEE.id.toInt()
                    }
                    else -> false
                }
            }
        // The count is kept in a static field of ListeMissionsActivity. The icon is only ever made
        // visible here, never hidden.
        ListeMissionsActivity.nbMissionsAlert = missionsEnAlerte.size
        if (ListeMissionsActivity.nbMissionsAlert > 0) {
            // Throws if appDonnees.context is null, or if the current view has no img_alert.
            val imgAlert = appDonnees.context!!.findViewById<ImageButton>(R.id.img_alert)
            imgAlert.visibility = View.VISIBLE
        }
    }

    /**
     * For actionEnAttente, a positive value is the id of a queued action to remove on success, and
     * a negative value means a first send that is queued if the server rejects it. A network
     * failure queues the action in every case.
     */
    fun majStatut(
        idMission: String,
        statut: String,
        motif: String,
        actionEnAttente: Int
    ) {
        appDonnees.idProprietaire?.let {
            when (motif) {
                "-1" -> println("-1")
                "null" -> println("null")
                else -> println("else")
            }
            // "-1" et "null" : statut envoyé sans motif
            val statutService = when (motif) {
                "-1" -> build().envoiStatut(
                    idMission,
                    statut,
                    appDonnees.derDateLoc,
                    appDonnees.derHeureLoc,
                    appDonnees.longitude,
                    appDonnees.latitude
                )
                "null" -> build().envoiStatut(
                    idMission,
                    statut,
                    appDonnees.derDateLoc,
                    appDonnees.derHeureLoc,
                    appDonnees.longitude,
                    appDonnees.latitude
                )
                else -> build().envoiStatutAvecMotif(
                    idMission,
                    statut,
                    motif,
                    appDonnees.derDateLoc,
                    appDonnees.derHeureLoc,
                    appDonnees.longitude,
                    appDonnees.latitude
                )
            }
            // request() reads the prepared URL without sending anything; enqueue then sends it
            // asynchronously.
            Log.i("WEBSERVICES ", statutService.request().url().toString())
            statutService.enqueue(object : Callback<Reponse<ResultatStatut>> {
                override fun onResponse(
                    call: Call<Reponse<ResultatStatut>>,
                    response: Response<Reponse<ResultatStatut>>
                ) {
                    val reponse = response.body()
                    if (reponse != null && reponse.codeRetour == "ok") {
                        Log.i("WEBSERVICES", "onResponse : ok")
                        // A rejected resend (positive id) is neither removed nor queued again, so
                        // it stays in the queue.
                        if (actionEnAttente > 0) missionHandler.retirerActionEnAttente(
                            actionEnAttente
                        )
                    } else if (actionEnAttente < 0) missionHandler.mettreEnAttente(TypeAction.STATUT.id, idMission)
                }

                override fun onFailure(call: Call<Reponse<ResultatStatut>>, t: Throwable) {
                    t.printStackTrace()
                    Log.i("WEBSERVICES", "onFailure : échec de l'envoi de statut")
                    // aussi pour un renvoi depuis la file, qui en a déjà retiré l'action
                    missionHandler.mettreEnAttente(TypeAction.STATUT.id, idMission)
                }
            })
        }
    }

    /**
     * Builds one JSON object per product line with fixed key names, each tagged with the same
     * idMission. An empty list gives an empty array.
     */
    private fun jsonLignesProduit(
        lignes: List<LigneProduit>,
        idMission: String
    ): JSONArray {
        val arrayLignes = JSONArray()
        lignes.forEach { ligne ->
            val ligneJson = JSONObject()
            with(ligneJson) {
                put("idMission", idMission)
                put("idProduit", ligne.id)
                put("qteModifiee", ligne.qteModifiee)
                put("poids", ligne.poids)
                put("lgPdtNumLigne", ligne.numLignePdtCde)
                put("volume", ligne.volume)
                put("metragelineraire", ligne.metrageLineaire)
                println("fun jsonLigneProduit ${this.toString(4)}")
            }
            arrayLignes.put(ligneJson)
        }
        return arrayLignes
    }

    /**
     * The lines are wrapped under "qte_a_modifier" and the whole JSON string is form-encoded, for
     * example spaces become "+", before being passed to envoiQte.
     */
    fun majQte(
        lignes: List<LigneProduit>,
        idMission: String,
        actionEnAttente: Int
    ) {
        appDonnees.idProprietaire?.let {
            val lignesJsonFinal = JSONObject()
            val arrayLignes = jsonLignesProduit(lignes, idMission)
            lignesJsonFinal.put("qte_a_modifier", arrayLignes)

            val qteService = build().envoiQte(URLEncoder.encode(lignesJsonFinal.toString()))
            Log.i("WEBSERVICES", qteService.request().url().toString())
            qteService.enqueue(object : Callback<Reponse<ResultatQte>> {
                override fun onResponse(
                    call: Call<Reponse<ResultatQte>>,
                    response: Response<Reponse<ResultatQte>>
                ) {
                    val reponse = response.body()
                    // A null body also fails the != "ok" test, so on a first send (negative
                    // actionEnAttente) an empty reply is queued too.
                    if (reponse?.codeRetour != "ok" && actionEnAttente < 0) missionHandler.mettreEnAttente(TypeAction.QTE.id, idMission)
                    if (reponse != null) {
                        if (reponse.codeRetour == "ok") {
                            reponse.resultat?.let {
                                // The queued action is removed only when the server reports
                                // exactly as many lines as were sent. For example, with 3 lines
                                // sent and nbLignes of 2, the action stays queued and nothing new
                                // is added.
                                if (it.nbLignes == lignes.size) {
                                    Log.i(
                                        "WEBSERVICES",
                                        "onResponse : Toutes les quantités ont été envoyées"
                                    )
                                    if (actionEnAttente > 0) missionHandler.retirerActionEnAttente(
                                        actionEnAttente
                                    )
                                }
                            }
                        }
                    }
                }
                override fun onFailure(call: Call<Reponse<ResultatQte>>, t: Throwable) {
                    Log.i("WEBSERVICES", "onFailure : échec de l'envoi de quantités")
                    missionHandler.mettreEnAttente(TypeAction.QTE.id, idMission)
                }
            })
        }
    }

    /**
     * The json string is passed through unchanged. On success, the local photo whose id the server
     * returns is deleted.
     */
    fun envoyerPhoto(
        json: String,
        idMission: String,
        actionEnAttente: Int
    ) {
        appDonnees.idProprietaire?.let {
            val photoService = build().envoiPhoto(json)
            Log.i("WEBSERVICES", photoService.request().url().toString())
            photoService.enqueue(object : Callback<Reponse<ResultatPhoto>> {
                override fun onResponse(
                    call: Call<Reponse<ResultatPhoto>>,
                    response: Response<Reponse<ResultatPhoto>>
                ) {
                    val reponse = response.body()
                    if (reponse != null && reponse.codeRetour == "ok") {
                        Log.i("WEBSERVICES", "onResponse : ok")
                        // With an ok code but no resultat, no photo is deleted and the queued
                        // action is kept.
                        reponse.resultat?.let {
                            photoHandler.supprimer(it.photoId)
                            if (actionEnAttente > 0) missionHandler.retirerActionEnAttente(
                                actionEnAttente
                            )

                        }
                    } else if (actionEnAttente < 0) missionHandler.mettreEnAttente(TypeAction.PHOTOS.id, idMission)
                }

                override fun onFailure(call: Call<Reponse<ResultatPhoto>>, t: Throwable) {
                    Log.i("WEBSERVICES", "onFailure : échec de l'envoi de photos")
                    missionHandler.mettreEnAttente(TypeAction.PHOTOS.id, idMission)
                }
            })
        }
    }

    /**
     * Sends quantities, photos, both signatures with their names, comment, answers, signing date
     * and reserve in a single call to close a mission. Unlike the other senders, it does not check
     * idProprietaire.
     */
    fun terminerMission(mission: Mission, actionEnAttente: Int) {
        val lignesJsonFinal = JSONObject()
        // String templating turns a null mission id into the text "null".
        val arrayLignes = jsonLignesProduit(mission.lignesProduit, "${mission.id}")

        // When the id is null, listePhotos is null and is later sent as the text "null".
        val listePhotos = mission.id?.let { photoHandler.preparerEnvoiPhotosParMission(it) }
        // Signatures and names are sent as maps whose key names are fixed here.
        val svg = hashMapOf<String, String>()
        val noms = hashMapOf<String, String>()
        svg["signature_cond"] = mission.svgConducteur
        svg["signature_lieu"] = mission.svgLieu
        noms["nom_cond"] = mission.nomChauffeur
        noms["nom_lieu"] = mission.nomContact
        noms["mail_lieu"] = mission.mailLieu
        println(
            "fun terminerMission() mission.dateSignature = ${mission.dateSignature}" +
                    "   mission.reserve=${mission.reserve}"
        )

        lignesJsonFinal.put("qte_a_modifier", arrayLignes)

        // A motif of "null" is sent as "-1", the same value majStatut treats as "no reason given".
        val terminerMissionService = build().terminerMission(
            "${mission.id}",
            Statut.TERMINEE.id,
            if (mission.motif == "null") "-1" else mission.motif,
            appDonnees.derDateLoc,
            appDonnees.derHeureLoc,
            appDonnees.longitude,
            appDonnees.latitude,
            lignesJsonFinal.toString(),
            listePhotos.toString(),
            svg,
            noms,
            mission.commentaire,
            mission.reponses,
            mission.dateSignature,
            mission.reserve
        )

        Log.i("WEBSERVICES", terminerMissionService.request().url().toString())
        terminerMissionService.enqueue(object : Callback<Reponse<ResultatSignature>> {
            override fun onResponse(
                call: Call<Reponse<ResultatSignature>>,
                response: Response<Reponse<ResultatSignature>>
            ) {
                println("terminerMissionService réponse=${response.body()?.codeRetour}\n${response.body()?.resultat?.nbSignatures}")
                // A queued action is removed only on an "ok" reply. A rejected first send is
                // queued under TERMINER only when the mission has an id.
                if (response.body()?.codeRetour == "ok") {
                    if (actionEnAttente > 0) missionHandler.retirerActionEnAttente(actionEnAttente)
                } else if (actionEnAttente < 0) mission.id?.let { missionHandler.mettreEnAttente(TypeAction.TERMINER.id, it) }
            }

            override fun onFailure(call: Call<Reponse<ResultatSignature>>, t: Throwable) {
                println("terminerMissionService onFailure")
                t.printStackTrace()
                println("mise en attention de la mission ${mission.id}")
                // Failures are queued only when mission.id is non-null, so a mission without an id
                // is not retried.
                mission.id?.let { missionHandler.mettreEnAttente(TypeAction.TERMINER.id, it) }
            }
        })
    }
}
