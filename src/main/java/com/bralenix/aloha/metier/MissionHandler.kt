package com.bralenix.aloha.metier

import android.content.ContentValues
import android.content.Context
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.util.Log

import com.bralenix.aloha.ActionEnAttente
import com.bralenix.aloha.AppDonnees
import com.bralenix.aloha.LigneProduit
import com.bralenix.aloha.Mission
import com.bralenix.aloha.bdd.BaseHandler
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.bdd.conversions.ConvLigneProduit
import com.bralenix.aloha.bdd.conversions.ConvMission
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import com.bralenix.aloha.services.WebServices
import com.bralenix.aloha.utils.DateHeure
import com.bralenix.aloha.utils.Statut
import com.bralenix.aloha.utils.TypeAction
import com.bralenix.aloha.utils.TypeCD

import java.util.Date

/**
 * Reads and writes the mission table and the rows tied to it (lieu, ligne_produit, action_attente,
 * photo, emballage); places and product lines go through LieuHandler and LigneProduitHandler,
 * built on the same DBHandler.
 */
class MissionHandler(private val bdd: DBHandler) : BaseHandler() {
    private val lieuHandler = LieuHandler(bdd)
    private val ligneProduitHandler = LigneProduitHandler(bdd)

    /**
     * Calcul la date (au format français) de la mission non terminée la plus ancienne par statut
     * (sans tenir compte de la date d'heure, donc le statut EN_COURS peut représenter plusieurs
     * missions si elles sont le même jour)
     * @return un tableau associatif idStatut => premiere date
     */
    fun dateMissionLaPlusAncienne(db: SQLiteDatabase): MutableMap<String, String> {
        // Keeps only the part before the first space, the date without the time, so each default
        // is today's date in French format.
        val premiereDate = DateHeure.dateSqlToFr(DateHeure.timeToDateSQL(Date().time).split(" ")[0])
        // Converted to Int so the SQL comparison below gets a number literal.
        val statutTerminee = Statut.TERMINEE.id.toInt()

        val premiereDates: MutableMap<String, String> = HashMap()
        // par defaut toutes les dates sont aujourd'hui
        premiereDates[Statut.RECUE.id] = premiereDate
        premiereDates[Statut.LUE.id] = premiereDate
        premiereDates[Statut.EN_COURS.id] = premiereDate

        // Joins each mission to its loading place (type C) or unloading place (type D), skips
        // places without date, and keeps the earliest date per status; a status with no such row
        // keeps today's default.
        val requete = "SELECT COUNT(*) AS cpt,MIN(date) AS premdate, statut FROM lieu,mission" +
                " WHERE mission.statut < " + statutTerminee + " AND lieu.date IS NOT NULL" +
                " AND ((mission.type_cd='C' AND mission.chgt_id=lieu._id)" +
                " OR (mission.type_cd='D' AND mission.dchgt_id=lieu._id)) GROUP BY statut"
        val cursor = requeteBrute(db, requete)

        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) { // boucle sur les missions trouvées
                val cpt = cursor.getInt(cursor.getColumnIndexOrThrow("cpt"))
                val lestatut: String = cursor.getString(cursor.getColumnIndexOrThrow("statut"))
                if (cpt > 0) {
                    val ladate: String = cursor.getString(cursor.getColumnIndexOrThrow("premdate"))
                    // si plusieurs missions au meme statut (ne devrait pas arriver sauf pour EN_COURS), on prend la plus ancienne
                    premiereDates[lestatut] = DateHeure.dateSqlToFr(ladate)
                }
                cursor.moveToNext()
            }
        }
        cursor.close()
        return premiereDates
    }

    /**
     * Parcours toutes les missions non terminées pour compter combien il y en a par statut
     */
    fun compterNbMissionsParStatut(db: SQLiteDatabase): Map<String, Int> {
        // All three keys are always present, with 0 when no mission has that status.
        val nbMissionsParStatut: MutableMap<String, Int> = HashMap()
        // valeurs par défaut
        nbMissionsParStatut[Statut.RECUE.id] = 0
        nbMissionsParStatut[Statut.LUE.id] = 0
        nbMissionsParStatut[Statut.EN_COURS.id] = 0
        // Counts only statuses from RECUE to EN_COURS, both included.
        val requete = "SELECT COUNT(*) as cpt,statut FROM mission WHERE statut >= " + Statut.RECUE.id +
                " AND statut <= " + Statut.EN_COURS.id + " GROUP BY statut"
        val cursor = requeteBrute(db, requete)
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) { // boucle sur les missions trouvées
                val cpt = cursor.getInt(cursor.getColumnIndexOrThrow("cpt"))
                val lestatut: String = cursor.getString(cursor.getColumnIndexOrThrow("statut"))
                if (cpt > 0) {
                    nbMissionsParStatut[lestatut] = cpt
                }
                cursor.moveToNext()
            }
        }
        cursor.close()
        return nbMissionsParStatut
    }

    /**
     * Ajoute ou modifie les missions passées en paramètre
     * la modification n'est pas effectuée si la mission est au statut "En cours" ou "Terminée"
     */
    fun ajouterOuModifierDesMissions(missions: List<Mission>) {
        // les actions en base sont faites dans une seule transaction ouverte avant la boucle
        // et fermée après avoir parcouru toutes les missions
        val db = ouvrirEnEcriture(bdd)
        var temps = "début transaction : " + System.currentTimeMillis()
        System.out.println(temps)
        // Places, product lines and missions of the whole batch are committed together when the
        // transaction ends below.
        db.beginTransaction()
        for (mission in missions) {
            // ajout ou modif chargement, dechargement et ligne produit
            temps = "début ajout mission : " + System.currentTimeMillis()
            System.out.println(temps)
            // Only the first loading and unloading place is saved; each mission needs at least one
            // of each or the index throws.
            lieuHandler.ajouterOuModifier(mission.chargement[0], db)
            lieuHandler.ajouterOuModifier(mission.dechargement[0], db)
            for (ligne in mission.lignesProduit) {
                // A null mission id becomes the text "null" here; the check below then skips the
                // insert for such a mission.
                ligne.idMission = "" + mission.id
                // ajoute une ligne produit si elle n'existe pas déjà
                val produit = ligneProduitHandler.trouver(ligne.id, ligne.idMission, db)
                // Existing product lines are never updated here; only missing ones are added.
                if (produit == null && mission.id != null) {
                    ligneProduitHandler.ajouter(ligne, db)
                }
            }
            ajouterOuModifier(mission, db)
            temps = "fin ajout mission : " + System.currentTimeMillis()
            System.out.println(temps)
        }
        // Without setTransactionSuccessful, endTransaction rolls the batch back.
        db.setTransactionSuccessful()
        db.endTransaction()
        fermer(db)
        temps = "fin transaction : " + System.currentTimeMillis()
        System.out.println(temps)
    }

    /**
     * Ajoute ou modifie la mission passée en paramètre
     * la modification n'est pas effectuée si la mission est au statut "En cours" ou "Terminée"
     */
    private fun ajouterOuModifier(mission: Mission, db: SQLiteDatabase) {
        val conv = ConvMission()
        val id = mission.id
        // A mission without id is converted with "-1" and always inserted, since its existence is
        // not checked.
        val missionOrm = conv.dtoEnOrm(mission, (if (id != null) id else "-1"))
        val enregExisteDeja = if (id != null) {
            bdd.existeDeja(db, "mission", id)
        } else {
            null
        }
        // enregExisteDeja is null when the id is null, so it is compared with true rather than
        // used as a Boolean.
        if (enregExisteDeja == true) {
            // si le statut enregistré est inférieur à En Cours, la mission peut être modifiée
            val statutEnregistre = DatabaseUtils.stringForQuery(db, "SELECT statut FROM mission WHERE _id = ?", arrayOf(id))
            if (statutEnregistre.compareTo(Statut.EN_COURS.id) < 0) {
                db.update(
                    "mission", missionOrm, "_id = ?",
                    arrayOf(mission.id)
                )
            }
        } else {
            db.insert("mission", null, missionOrm)
        }
    }

    /**
     * recherche une mission par son id
     */
    fun trouver(id: String?): Mission? {
        var mission: Mission? = null
        val db = ouvrirEnLecture(bdd)
        val projection = arrayOf<String?>(
            "_id",
            "numero_cde",
            "ligne_cde_id",
            "ordo",
            "type_cd",
            "type_rtd",
            "statut",
            "chgt_id",
            "dchgt_id",
            "nb_photos_liv",
            "nb_photos_lit",
            "motif_non_liv_id",
            "ref_cde_client",
            "signature_cond1",
            "signature_expe",
            "numero_trn",
            "nom_chauffeur",
            "immat_tracteur",
            "immat_remorque",
            "km",
            "nom_client",
            "adresse",
            "code_postal",
            "ville",
            "pays",
            "nom_contact",
            "mail_lieu",
            "commentaire",
            "nom_donneur",
            "questions",
            "reponses",
            "date_signature",
            "reserve",
            "tlc_id_aloha"
        )
        val selection = "_id = ?"
        val selectionArgs = arrayOf(id)
        // How you want the results sorted in the resulting Cursor
        val sortOrder = "numero_cde ASC"
        val cursor = requete(
            db,
            "mission",
            projection,
            selection,
            selectionArgs,
            null,
            null,
            sortOrder
        )
        if (cursor.moveToFirst()) {
            // id des chargement et dechargement
            val chgtId = cursor.getString(cursor.getColumnIndexOrThrow("chgt_id"))
            val dchgtId = cursor.getString(cursor.getColumnIndexOrThrow("dchgt_id"))
            val conv = ConvMission()
            mission = conv.enregEnDto(cursor)
            // A null signature, mail or comment column is stored in the mission as an empty
            // string.
            mission!!.svgConducteur = if (cursor.getString(cursor.getColumnIndexOrThrow("signature_cond1")) != null) cursor.getString(
                cursor.getColumnIndexOrThrow("signature_cond1")
            ) else ""
            mission.svgLieu =
                if (cursor.getString(cursor.getColumnIndexOrThrow("signature_expe")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("signature_expe")
                ) else ""
            mission.mailLieu =
                if (cursor.getString(cursor.getColumnIndexOrThrow("mail_lieu")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("mail_lieu")
                ) else ""
            mission.commentaire =
                if (cursor.getString(cursor.getColumnIndexOrThrow("commentaire")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("commentaire")
                ) else ""
            cursor.close()
            if (mission != null) {
                // recherche lignes produit pour cette mission
                trouverLignesParMissions(arrayListOf(mission), db)
                // recherche chargement et dechargement pour cette mission
                val chgs = ArrayList<String?>()
                chgs.add(chgtId)
                val dchgs = ArrayList<String?>()
                dchgs.add(dchgtId)
                val listeMissions = ArrayList<Mission>()
                listeMissions.add(mission)
                // trouverLieux takes parallel lists: entry i of chgs and dchgs belongs to
                // listeMissions[i].
                lieuHandler.trouverLieux(listeMissions, chgs, dchgs, db)
                // The sort key is the loading place date for type C, the unloading place date
                // otherwise; both lists must have a first element.
                mission.dateHeurePourTri = if (mission.typeCD == TypeCD.CHARGEMENT.code) mission.chargement[0].Lieu_date_heure else mission.dechargement[0].Lieu_date_heure
            }
        } else cursor.close()
        fermer(db)
        return mission
    }

    /**
     * renvoie la liste des missions non terminées
     * @return la liste des missions
     */
    fun lister(statutFragment: String?): ArrayList<Mission> {
        // si la liste a été chargée il y a moins de 5 secondes, on renvoie la dernière liste chargée
        if (System.currentTimeMillis() < heureDerniereRequete + 5000) {
            return dernieresMissions
        }
        // définition attributs SQL
        val missions = ArrayList<Mission>()
        val chgtIds = ArrayList<String?>()
        val dchgtIds = ArrayList<String?>()
        val db = ouvrirEnLecture(bdd)
        // recherche des missions dans la table mission
        // How you want the results sorted in the resulting Cursor
        val sortOrder = "numero_cde ASC"
        // Only unfinished missions; signatures and commentaire are not selected here,
        // rechercheSignaturesEtNoms fills them when needed.
        val requete = "SELECT _id,numero_cde,ligne_cde_id,ordo,type_cd,type_rtd,statut,chgt_id,dchgt_id," +
                "nb_photos_liv,nb_photos_lit,motif_non_liv_id," +
                "ref_cde_client,numero_trn,nom_chauffeur,immat_tracteur,immat_remorque,km," +
                "nom_client,adresse,code_postal,ville,pays," +
                "nom_contact,mail_lieu,nom_donneur,questions,reponses,date_signature,reserve,tlc_id_aloha" +
                " FROM mission WHERE statut < " + Statut.TERMINEE.id + " ORDER BY " + sortOrder
        val cursor = requeteBrute(db, requete)
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) { // boucle sur missions
                // id des chargement et dechargement
                val chgtId = cursor.getString(cursor.getColumnIndexOrThrow("chgt_id"))
                // chgtIds and dchgtIds get one entry per row, but missions only gets non-null
                // conversions; the copy below pairs them by index, so they line up only while
                // every row converts.
                chgtIds.add(chgtId)
                val dchgtId = cursor.getString(cursor.getColumnIndexOrThrow("dchgt_id"))
                dchgtIds.add(dchgtId)
                // création mission
                val conv = ConvMission()
                val mission = conv.enregEnDto(cursor)
                // ajout à la liste à renvoyer
                if (mission != null) {
                    missions.add(mission)
                }
                cursor.moveToNext()
            }
        }
        cursor.close()

        // recherche des chargements et dechargements des missions trouvées
        val chgs = ArrayList<String?>()
        val dchgs = ArrayList<String?>()
        // Copies as many ids as there are missions, so the lists given to trouverLieux have the
        // same length as missions.
        for (i in missions.indices) {
            chgs.add(chgtIds[i])
            dchgs.add(dchgtIds[i])
        }
        lieuHandler.trouverLieux(missions, chgs, dchgs, db)

        // recherche des lignes de produit des missions trouvées
        trouverLignesParMissions(missions, db)
        fermer(db)
        // détermine la date et l'heure du lieu de chargement ou de déchargement (selon le type de la mission)
        for (mission in missions) {
            mission.dateHeurePourTri = if (mission.typeCD == TypeCD.CHARGEMENT.code) mission.chargement[0].Lieu_date_heure else mission.dechargement[0].Lieu_date_heure
        }
        // The cache timestamp is set only after a full load has finished.
        heureDerniereRequete = System.currentTimeMillis()
        dernieresMissions = missions
        return missions
    }

    /**
     * Recherche les lignes produit pour chaque mission
     * @param missions      liste des missions sans ligne de produit
     * @return la liste des missions en entrée enrichie des lignes produit
     */
    private fun trouverLignesParMissions(
        missions: List<Mission>,
                                             db: SQLiteDatabase
    ): List<Mission> {
        // création d'un table associative tableau associatif idMission -> Mission
        val mapMissions: MutableMap<String, Mission> = HashMap()
        // Every mission with an id gets an empty list first, so a mission without product lines
        // ends with an empty list.
        val mapListeMissions: MutableMap<String, ArrayList<LigneProduit>> = HashMap()
        val listeIdMissions = ArrayList<String>()
        for (mission in missions) {
            val idMission = mission.id
            if (idMission != null) {
                mapMissions.put(idMission, mission)
                mapListeMissions.put(idMission, ArrayList())
                listeIdMissions.add(idMission)
            }
        }
        val select =
            "SELECT mission_id,produit_id,code,libelle,unite,qte_initiale,qte_modifiee,numLignePdtCde," +
                    "volume,metrage_lineaire,poids" +
                    " FROM ligne_produit WHERE mission_id IN(" + listeIdMissions.joinToString { "?" } + ")"
        val cursor = db.rawQuery(select, listeIdMissions.toTypedArray())
        if (cursor.moveToFirst()) {
            while (!cursor.isAfterLast) { // boucle sur missions
                val idMission = cursor.getString(cursor.getColumnIndexOrThrow("mission_id"))

                // en utilisant la table associative cela permet d'affecter une ligne à partir de son mission_id
                val conv = ConvLigneProduit()
                val ligneProduit = conv.enregEnDto(cursor)
                // Rows whose mission_id is not in the map are ignored.
                val lignes = mapListeMissions.get(idMission)
                if (lignes != null) {
                    if (ligneProduit != null) {
                        lignes.add(ligneProduit)
                    }
                    mapListeMissions.put(idMission, lignes)
                }
                cursor.moveToNext()
            }
        }
        cursor.close()
        for (m in missions) {
            // Every mission passed in must have a non-null id: only those got an entry above, and
            // for any other the lookup gives null and the !! throws.
            m.lignesProduit = mapListeMissions[m.id]!!
        }
        return missions
    }

    /**
     * Modifie le statut d'une mission
     * @param statut des : Recue, Lue, En cours ou Terminée
     * @param id  de mission (idAloha)
     * @param motif  d'incident
     */
    fun modifierStatut(id: String, statut: String, motif: String?) {
        System.out.println("appel modifierStatut")
        val values = ContentValues()
        values.put("statut", statut)
        // le motif d'incident n'a pas toujours besoin d'être modifié
        if (motif != null && motif.toInt() > 0) {
            values.put("motif_non_liv_id", motif)
        }

        // préparation de la requete
        val db = ouvrirEnEcriture(bdd)
        db.update("mission", values, "_id = ?", arrayOf(id))
        fermer(db)
    }

    /**
     * modifie les signatures
     * @param id    id de la mission
     * @param cond  signature du conducteur
     * @param expe  signature de l'expéditeur
     */
    fun modifierSignatures(
        id: String,
        cond: String,
        expe: String,
        nomlieu: String,
        maillieu: String,
        nomcond: String,
        commentaire: String
    ) {
        val values = ContentValues()
        // An empty signature keeps the stored one; the names, mail and comment are always
        // overwritten, even with empty text, and date_signature is set to now.
        if (cond.length > 0) {
            values.put("signature_cond1", cond)
        }
        if (expe.length > 0) {
            values.put("signature_expe", expe)
        }
        values.put("nom_contact", nomlieu)
        values.put("nom_chauffeur", nomcond)
        values.put("mail_lieu", maillieu)
        values.put("commentaire", commentaire)
        values.put("date_signature", DateHeure.timeToDateSQL(Date().time))
        val colonnesModifiees: Set<String> = values.keySet()
        if (colonnesModifiees.isNotEmpty()) {
            // préparation de la requete
            val db = ouvrirEnEcriture(bdd)
            db.update("mission", values, "_id = ?", arrayOf(id))
            fermer(db)
        }
    }

    /**
     * modifie l'incident
     * @param id        id de la mission
     * @param motif     motif d'incident
     * @param reserve   remarques
     */
    fun modifierIncident(id: String, motif: String, reserve: String) {
        val values = ContentValues()
        values.put("motif_non_liv_id", motif)
        values.put("reserve", reserve)
        val colonnesModifiees: Set<String> = values.keySet()
        if (colonnesModifiees.isNotEmpty()) {
            // préparation de la requete
            val db = ouvrirEnEcriture(bdd)
            db.update("mission", values, "_id = ?", arrayOf(id))
            fermer(db)
        }
    }

    /**
     * mise en attente d'une mission (lorsqu'un changement de statut ou une signature
     * ne peut pas être transmis tout de suite au Web Service)
     */
    fun mettreEnAttente(type: Int, idMission: String) {
        // s'il y déja une action en attente pour cette mission, l'action est supprimée
        val ea = this.trouverActionEnAttente(idMission, type)
        if (ea != null) {
            val db = ouvrirEnEcriture(bdd)
            Log.i("MISSIONHANDLER", "retirerActionsEnAttente ")
            db.delete(
                "action_attente",
                "mission_id = ? AND type = ?",
                arrayOf(idMission, type.toString())
            )
            fermer(db)
        }
        // ajout d'une action en attente de transmission
        System.out.println("mise en attente mission $idMission")
        val values = ContentValues()
        values.put("type", type)
        values.put("mission_id", idMission)
        val now = DateHeure.timeToDateSQL(Date().time) // sqlDate
        values.put("DATE", now)
        // préparation de la requete
        val db = ouvrirEnEcriture(bdd)
        db.insert("action_attente", null, values)
        fermer(db)
    }

    /**
     * recherche d'une action en attente
     * @param idMission
     * @param type
     * @return l'action en attente
     */
    private fun trouverActionEnAttente(idMission: String, type: Int): ActionEnAttente? {
        var action: ActionEnAttente? = null
        val db = ouvrirEnLecture(bdd)
        val projection = arrayOf<String>("_id", "DATE")
        val selection = "mission_id = ? AND type = ?"
        val selectionArgs = arrayOf<String>(idMission, type.toString())
        val cursor =
            requete(db, "action_attente", projection, selection, selectionArgs, null, null, null)
        if (cursor.moveToFirst()) {
            val id = cursor.getInt(cursor.getColumnIndexOrThrow("_id"))
            val date = cursor.getString(cursor.getColumnIndexOrThrow("DATE"))
            val mission = this.trouver(idMission)
            // The mission must still exist in the mission table, or the !! throws.
            action = ActionEnAttente(id, type, date, mission!!)
        }
        cursor.close()
        fermer(db)
        return action
    }

    /**
     * recherche les missions mises en attente (pour envoi au serveur lorsque que la connexion sera active à nouveau)
     * @return toutes les missions à traiter
     */
    fun listerActionsEnAttente(): MutableList<ActionEnAttente> {
        val actions = ArrayList<ActionEnAttente>()
        // préparation de la requete
        val db = ouvrirEnLecture(bdd)

        //create projection for my query
        val projection = arrayOf<String>("_id", "type", "DATE", "mission_id")

        //create the query in this step
        val c = requete(db, "action_attente", projection, null, null, null, null, null)

        //we must always move the cursor to first item in the result set
        if (c.moveToFirst()) {
            while (!c.isAfterLast) { // boucle sur actions attentes
                val id = c.getInt(c.getColumnIndexOrThrow("_id"))
                val type = c.getInt(c.getColumnIndexOrThrow("type"))
                val date = c.getString(c.getColumnIndexOrThrow("DATE"))
                val missionId = c.getString(c.getColumnIndexOrThrow("mission_id"))
                // Same rule: every pending action must point to an existing mission, or the !!
                // throws.
                val mission = this.trouver(missionId)
                val action = ActionEnAttente(id, type, date, mission!!)
                actions.add(action)
                c.moveToNext()
            }
        }
        c.close()
        fermer(db)
        return actions
    }

    /**
     * supprime la mise en attente d'une mission terminée
     * @param missionId
     */
    fun supprimerActionEnAttenteMissionTerminee(missionId: String) {
        // préparation de la requete
        val db = ouvrirEnLecture(bdd)

        //create query in this step
        val whereClause = "mission_id = ?"
        val whereArgs = arrayOf<String>(missionId)
        db.delete("action_attente", whereClause, whereArgs)
        fermer(db)
    }

    /**
     * retire une action en attente d'envoi
     * @param id de l'action en attente
     */
    fun retirerActionEnAttente(id: Int): Boolean {
        val db = ouvrirEnEcriture(bdd)
        Log.i("MISSIONHANDLER", "retirerActionEnAttente " + id)

        //create query in this step
        val whereClause = "_id = ?"
        val whereArgs = arrayOf<String>(id.toString())
        val nb = db.delete("action_attente", whereClause, whereArgs)
        fermer(db)
        return nb > 0
    }

    /**
     * envoie au Web Service les actions en attente (fin de mission, statut, quantités, photos)
     */
    fun envoyerDonneesEnAttente(
        contexte: Context,
        appDonnees: AppDonnees,
        dbHandler: DBHandler,
        photoHandler: PhotoHandler
    ) {
        val missionsEnAttente = this.listerActionsEnAttente()
        Log.i(
            "LISTEMISSIONSACTIVITY envoyerDonneesEnAttente",
            "nombre de missions en attente : " + missionsEnAttente.size
        )
        // A new WebServices is built for each action; the action id is passed along with each
        // call.
        for (action in missionsEnAttente) {
            ListeMissionsActivity.tps = System.currentTimeMillis()
            // mise à jour sur le Web Service
            val webService = WebServices(contexte, appDonnees, dbHandler)
            val type = action.type
            if (type == TypeAction.TERMINER.id) {
                if (action.mission.id != null) {
                    webService.terminerMission(action.mission, action.id)
                }
            } else if (type == TypeAction.STATUT.id) {
                val idMission = action.mission.id
                if (idMission != null) {
                    webService.majStatut(
                        idMission, action.mission.statut,
                        action.mission.motif, action.id
                    )
                }
            } else if (type == TypeAction.QTE.id) {
                val idMission = action.mission.id
                if (idMission != null) {
                    webService.majQte(action.mission.lignesProduit, idMission, action.id)
                }
            } else if (type == TypeAction.PHOTOS.id) {
                // One call per prepared photo; nothing is sent when the mission has no id or no
                // photos are prepared.
                val idMission = action.mission.id
                val aEnvoyer =
                    if (idMission != null) photoHandler.preparerEnvoiPhotosParMission(idMission) else null
                if (aEnvoyer != null) {
                    for (jsonPhoto in aEnvoyer) {
                        webService.envoyerPhoto(jsonPhoto, idMission!!, action.id)
                    }
                }
            }

            // retire l'action qui vient d'être transmise de la liste des actions en attente
            this.retirerActionEnAttente(action.id)
        }
    }

    /**
     * recherche les signatures et les noms dans la bdd pour une mission donnée
     * pour la remplir ensuite par affectation
     * @param mission
     */
    fun rechercheSignaturesEtNoms(mission: Mission) {
        val db = ouvrirEnLecture(bdd)
        val projection = arrayOf<String?>(
            "_id",
            "signature_cond1",
            "signature_expe",
            "mail_lieu",
            "nom_contact",
            "nom_chauffeur",
            "commentaire",
            "reponses",
            "date_signature"
        )
        val selection = "_id = ?"
        val selectionArgs = arrayOf(mission.id)
        val cursor = requete(
            db,
            "mission",
            projection,
            selection,
            selectionArgs,
            null,
            null,
            null
        )
        // When no row matches, the mission is left unchanged; null columns become empty strings.
        if (cursor.moveToFirst()) {
            mission.svgConducteur =
                if (cursor.getString(cursor.getColumnIndexOrThrow("signature_cond1")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("signature_cond1")
                ) else ""
            mission.svgLieu =
                if (cursor.getString(cursor.getColumnIndexOrThrow("signature_expe")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("signature_expe")
                ) else ""
            mission.mailLieu =
                if (cursor.getString(cursor.getColumnIndexOrThrow("mail_lieu")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("mail_lieu")
                ) else ""
            mission.nomChauffeur =
                if (cursor.getString(cursor.getColumnIndexOrThrow("nom_chauffeur")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("nom_chauffeur")
                ) else ""
            mission.nomContact =
                if (cursor.getString(cursor.getColumnIndexOrThrow("nom_contact")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("nom_contact")
                ) else ""
            mission.commentaire =
                if (cursor.getString(cursor.getColumnIndexOrThrow("commentaire")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("commentaire")
                ) else ""
            mission.reponses =
                if (cursor.getString(cursor.getColumnIndexOrThrow("reponses")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("reponses")
                ) else ""
            mission.dateSignature =
                if (cursor.getString(cursor.getColumnIndexOrThrow("date_signature")) != null) cursor.getString(
                    cursor.getColumnIndexOrThrow("date_signature")
                ) else ""
        }
        cursor.close()
        fermer(db)
    }

    /**
     * Supprime les missions et les données qui leur sont liées
     * @param missionsSupprimees
     */
    fun supprimerMissions(missionsSupprimees: List<Int>?) {
        // A null or empty list does nothing and opens no connection.
        if (missionsSupprimees == null || missionsSupprimees.isEmpty()) {
            return
        }
        // Ids are quoted and inlined: [3, 7] gives "'3', '7'".
        val idMissionsSupprimees = missionsSupprimees.joinToString {"'$it'"}
        val db = ouvrirEnEcriture(bdd)
        try {
            // supprime les lignes produits liées aux missions supprimées
            db.execSQL("DELETE FROM ligne_produit WHERE mission_id IN (" + idMissionsSupprimees + ")")

            // supprimer les lieux liés aux missions supprimées
            val lieux = ArrayList<String>()
            val requete =
                "SELECT chgt_id,dchgt_id FROM mission WHERE _id IN(" + idMissionsSupprimees + ")"
            val cursor = requeteBrute(db, requete)
            if (cursor.moveToFirst()) {
                while (!cursor.isAfterLast) { // boucle sur missions
                    val chgt_id = cursor.getString(cursor.getColumnIndexOrThrow("chgt_id"))
                    lieux.add(chgt_id)
                    val dchgt_id = cursor.getString(cursor.getColumnIndexOrThrow("dchgt_id"))
                    lieux.add(dchgt_id)
                    cursor.moveToNext()
                }
            }
            cursor.close()
            if (!lieux.isEmpty()) {
                val sLieux = lieux.joinToString { "?" }
                // Place ids are bound as arguments, one "?" per id, two per mission.
                db.execSQL("DELETE FROM lieu WHERE _id IN (" + sLieux + ")", lieux.toTypedArray())
            }

            // supprime les missions
            db.execSQL("DELETE FROM mission WHERE _id IN (" + idMissionsSupprimees + ")")

            // vérifie qu'aucune action en attente ne concerne les missions supprimées
            db.execSQL("DELETE FROM action_attente WHERE mission_id IN (" + idMissionsSupprimees + ")")

            // vérifie qu'aucune photo ne concerne les missions supprimées
            db.execSQL("DELETE FROM photo WHERE mission_id IN (" + idMissionsSupprimees + ")")

            // vérifie qu'aucun emballage ne concerne les missions supprimées
            db.execSQL("DELETE FROM emballage WHERE mission_id IN (" + idMissionsSupprimees + ")")
        } catch (e: SQLException) {
            e.printStackTrace()
        }
        fermer(db)
    }

    /**
     * recalcule les premières dates des missions non terminées + le nombre de missions non terminées par statut
     * @return le nombre de missions non terminées par statut
     */
    fun recupNouvellesDatesMissions(appDonnees: AppDonnees): Map<String, Int> {
        // préparation des requetes dans la base
        val db = ouvrirEnLecture(bdd)
        // date de la mission non terminé la plus ancienne pour chaque statut (recue, lue, en cours)
        val premieresDates = this.dateMissionLaPlusAncienne(db)
        appDonnees.premieresDates = premieresDates
        System.out.println("appDonnees.premieresDates=" + appDonnees.premieresDates)
        // nombre de missions non terminées pour chaque statut (recue, lue, en cours)
        val nbMissionsParStatut = this.compterNbMissionsParStatut(db)
        fermer(db)
        return nbMissionsParStatut
    }

    /**
     * Shared by every MissionHandler, so the 5 second cache in lister applies across instances.
     */
    companion object {
        var heureDerniereRequete: Long = 0
        var dernieresMissions = ArrayList<Mission>()
    }
}
