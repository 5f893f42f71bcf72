/*
 * Stand-in for the transport portal's driver API (http://{hote}:{port}/portailtms/chauffeur/), which
 * can't be had here. Written from the app's callers (services/IWebServices.kt, services/WebServices.kt)
 * and the JSON names of Reponse, Resultat*, Mission, Chargement/Dechargement/Lieu, LigneProduit and Cmr.
 * It holds users and missions per owner, read at start from portail.json beside this file (a place's
 * date "J", "J-2", "J+1" stands for today, two days ago, tomorrow), and every call works on that
 * state in memory: logins are checked, statuses, quantities, photos and finished missions are kept
 * and the next download returns them as they stand.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PortailKt -Dexec.arguments=8080
 */
package stubs

import com.squareup.moshi.Moshi
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.util.Base64

class Portail(private val donnees: File = File("stubs/portail.json"), port: Int = 0) {

    private val json = Moshi.Builder().build().adapter(Any::class.java)
    private val serveur = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    @Suppress("UNCHECKED_CAST")
    private val etat = json.fromJson(donnees.readText()) as Map<String, Any?>
    @Suppress("UNCHECKED_CAST")
    private val utilisateurs = etat["utilisateurs"] as List<Map<String, String>>
    @Suppress("UNCHECKED_CAST")
    private val missions = (etat["missions"] as List<MutableMap<String, Any?>>).onEach { datesDuJour(it) }
    @Suppress("UNCHECKED_CAST")
    private val supprimees = etat["missionsSupprimees"] as Map<String, List<Double>>
    @Suppress("UNCHECKED_CAST")
    private val lettres = etat["lettresDeVoiture"] as List<Map<String, Any?>>

    /** photos reçues, par identifiant */
    val photos = mutableMapOf<Int, Map<String, Any?>>()

    val port: Int get() = serveur.address.port

    init {
        serveur.createContext("/portailtms/chauffeur/") { echange ->
            val reponse = try {
                synchronized(this) { traiter(echange) }
            } catch (e: Exception) {
                e.printStackTrace()
                mapOf("coderetour" to "erreur : ${e.message}")
            }
            val corps = json.toJson(reponse).toByteArray()
            echange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            echange.sendResponseHeaders(200, corps.size.toLong())
            echange.responseBody.use { it.write(corps) }
        }
    }

    fun demarrer(): Portail = apply { serveur.start() }

    fun arreter() = serveur.stop(0)

    /** la mission telle que le portail la tient, entre deux appels */
    fun mission(id: String): Map<String, Any?> = synchronized(this) { HashMap(trouver(id)!!) }

    private fun trouver(id: Any?) = missions.firstOrNull { it["Cde_id_incremente"] == id }

    private fun traiter(echange: HttpExchange): Map<String, Any?> {
        // segments décodés une fois (un "+" reste un "+"), sans le préfixe de l'API
        val s = echange.requestURI.rawPath.removePrefix("/portailtms/chauffeur/").split("/")
            .map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val champs = formulaire(echange)
        return when {
            s[0] == "login" -> connexion(s[1], s[2], s[3])
            s[0] == "ligne_commande" && s[1] == "proprietaire" -> listeMissions(s[2])
            s[0] == "idMission" && s[4] == "motif" -> statut(s[1], s[3], s[5], position(s, 6))
            s[0] == "idMission" -> statut(s[1], s[3], null, position(s, 4))
            s[0] == "json" && s[1] == "tableauqte" -> ok("nbLigneTab" to quantites(URLDecoder.decode(s[2], "UTF-8")))
            s[0] == "json" && s[1] == "tableauphoto" -> ok("Photo_Id" to photo(json.fromJson(champs.getValue("Fichier"))).firstOrNull())
            s[0] == "terminerMission" -> terminer(s[1], s[3], s[5], champs)
            else -> mapOf("coderetour" to "route inconnue : ${s.joinToString("/")}")
        }
    }

    private fun ok(vararg resultat: Pair<String, Any?>) = mapOf("coderetour" to "ok", "resultat" to mapOf(*resultat))

    private fun connexion(exploitation: String, utilisateur: String, mdp: String): Map<String, Any?> {
        val u = utilisateurs.firstOrNull {
            it["exploitation"] == exploitation && it["utilisateur"] == utilisateur && it["mdp_sha256"] == mdp
        } ?: return mapOf("coderetour" to "Utilisateur ou mot de passe incorrect")
        return ok("pro_id" to u["pro_id"], "gcm_id" to u["gcm_id"])
    }

    private fun listeMissions(proprietaire: String): Map<String, Any?> {
        if (utilisateurs.none { it["pro_id"] == proprietaire }) return mapOf("coderetour" to "Propriétaire inconnu")
        val siennes = missions.filter { it["proprietaire"] == proprietaire }
        val ids = siennes.map { (it["Cde_id_incremente"] as String).toInt() }
        val ecmr = lettres.filter { (it["id_mission"] as Double).toInt() in ids }.map {
            val pdf = File(donnees.parentFile, it["fichier"] as String).readBytes()
            mapOf("id_mission" to (it["id_mission"] as Double).toInt(), "nom" to it["nom"], "base64" to Base64.getEncoder().encodeToString(pdf))
        }
        return ok(
            "missions" to siennes.map { m -> m.filterKeys { it != "proprietaire" && it != "fin" && it != "position" } },
            "ecmr" to ecmr,
            "missionsSupprimees" to (supprimees[proprietaire] ?: emptyList()).map { it.toInt() })
    }

    private fun statut(id: String, statut: String, motif: String?, position: Map<String, String>): Map<String, Any?> {
        val m = trouver(id) ?: return mapOf("coderetour" to "Mission inconnue")
        m["Cde_statut_android"] = statut
        if (motif != null) m["motif"] = motif
        m["position"] = position
        return ok("nouveauStatut" to statut.toInt())
    }

    /** position du conducteur lors de l'appel : date, heure, longitude, latitude */
    private fun position(s: List<String>, i: Int) =
        mapOf("date" to s[i + 1], "heure" to s[i + 3], "lon" to s[i + 5], "lat" to s[i + 7])

    @Suppress("UNCHECKED_CAST")
    private fun quantites(tabqte: String): Int {
        val lignes = (json.fromJson(tabqte) as Map<String, Any?>)["qte_a_modifier"] as List<Map<String, Any?>>
        return lignes.count { l ->
            val ligne = trouver(l["idMission"])
                ?.let { m -> (m["lignes_prod"] as List<MutableMap<String, Any?>>).firstOrNull { it["Lg_Num_Ligne_Pdt_Cde"] == l["lgPdtNumLigne"] } }
            ligne?.putAll(mapOf("Lg_Pdt_Quantite_modifiee" to l["qteModifiee"], "poids" to l["poids"],
                "volume" to l["volume"], "metragelineaire" to l["metragelineraire"]))
            ligne != null
        }
    }

    /** enregistre les photos d'un envoi {"photo":[{ID_Mis, ID_photo, type, photoEncode}]} et rend leurs identifiants */
    @Suppress("UNCHECKED_CAST")
    private fun photo(envoi: Any?): List<Int> =
        ((envoi as Map<String, Any?>)["photo"] as List<Map<String, Any?>>).map {
            val id = (it["ID_photo"] as Double).toInt()
            photos[id] = it
            id
        }

    @Suppress("UNCHECKED_CAST")
    private fun terminer(id: String, statut: String, motif: String, champs: Map<String, String>): Map<String, Any?> {
        val m = trouver(id) ?: return mapOf("coderetour" to "Mission inconnue")
        m["Cde_statut_android"] = statut
        m["motif"] = motif
        quantites(champs.getValue("tabqte"))
        (json.fromJson(champs.getValue("Fichier")) as? List<Map<String, Any?>>)?.forEach { photo(it) }
        m["fin"] = champs - "tabqte" - "Fichier"
        return ok("nbSignatures" to listOf("signature_cond", "signature_lieu").count { !champs[it].isNullOrEmpty() })
    }

    private fun formulaire(echange: HttpExchange): Map<String, String> =
        echange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }.associate {
            val (cle, valeur) = it.split("=", limit = 2)
            URLDecoder.decode(cle, "UTF-8") to URLDecoder.decode(valeur, "UTF-8")
        }

    /** "J", "J-2", "J+1" en tête de la date d'un lieu deviennent la date du jour décalée */
    @Suppress("UNCHECKED_CAST")
    private fun datesDuJour(mission: MutableMap<String, Any?>) {
        for (lieu in (mission["Chargement"] as List<MutableMap<String, Any?>>) + (mission["Dechargement"] as List<MutableMap<String, Any?>>)) {
            lieu["Lieu_date_heure"] = (lieu["Lieu_date_heure"] as String).replace(Regex("^J([+-]\\d+)?")) {
                LocalDate.now().plusDays(it.groupValues[1].ifEmpty { "0" }.toLong()).toString()
            }
        }
    }
}

fun main(args: Array<String>) {
    val portail = Portail(port = args.firstOrNull()?.toInt() ?: 8080).demarrer()
    println("Portail de remplacement sur http://127.0.0.1:${portail.port}/portailtms/chauffeur/")
}
