/*
 * Defines the app's local SQLite schema of six tables and keeps it current through
 * SQLiteOpenHelper. A new install runs onCreate with the full CREATE statements. A database stored
 * at an older version runs onUpgrade instead, which adds the columns introduced since that
 * version. Every schema statement goes through executerSql, which reports SQL failures in a dialog
 * instead of throwing, so later statements still run. existeDeja counts rows by _id to tell
 * whether a record is already stored.
 */
package com.bralenix.aloha.bdd

import android.content.Context
import android.database.DatabaseUtils
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.bralenix.aloha.utils.MethodesCommunes

class DBHandler(context: Context, factory: SQLiteDatabase.CursorFactory?) :
    SQLiteOpenHelper(context, DATABASE_NAME, factory, DATABASE_VERSION) {

    /**
     * Kept as a property so executerSql can show its error dialog, since the constructor parameter
     * alone is not accessible there.
     */
    private val contexte: Context = context

    /**
     * The CREATE statements already contain every column that onUpgrade adds, so a fresh install
     * needs no upgrade step.
     */
    override fun onCreate(db: SQLiteDatabase) {
        executerSql(db, CREATE_LIEU_TABLE)
        executerSql(db, CREATE_PHOTO_TABLE)
        executerSql(db, CREATE_MISSION_TABLE)
        executerSql(db, CREATE_LIGNE_PRODUIT_TABLE)
        executerSql(db, CREATE_EMBALLAGE_TABLE)
        executerSql(db, CREATE_ACTION_ATTENTE_TABLE)
    }

    /**
     * Each block tests oldVersion on its own, so every block whose threshold is above the stored
     * version runs, in ascending order. For example, upgrading from 25 to 31 runs the blocks for
     * below 26, 27, 28, 29 and 31, adding commentaire, nom_donneur, questions, reponses,
     * date_signature, reserve and tlc_id_aloha. If SQLite rejects an ALTER, executerSql catches
     * the SQLException, and the remaining blocks still run.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        println("oldVersion=$oldVersion")
        println("newVersion=$newVersion")

        if (oldVersion < 14) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN ref_cde_client TEXT")
        }
        if (oldVersion < 16) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN signature_cond1 TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN signature_cond2 TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN signature_expe TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN signature_dest TEXT")
        }
        if (oldVersion < 17) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN numero_trn TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN nom_chauffeur TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN immat_tracteur TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN immat_remorque TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN km TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN nom_client TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN adresse TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN code_postal TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN ville TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN pays TEXT")
            executerSql(db, "ALTER TABLE ligne_produit ADD COLUMN volume TEXT")
            executerSql(db, "ALTER TABLE ligne_produit ADD COLUMN metrage_lineaire TEXT")
            executerSql(db, "ALTER TABLE ligne_produit ADD COLUMN poids TEXT")
        }
        if (oldVersion < 20) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN nom_contact TEXT")
        }
        if (oldVersion < 24) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN mail_lieu TEXT")
        }
        if (oldVersion < 25) {
            executerSql(db, "ALTER TABLE lieu ADD COLUMN type2 TEXT")
            // Pré-remplir type2 avec type_cd pour les données existantes
            executerSql(db, "UPDATE lieu SET type2 = type_cd")
        }
        if (oldVersion < 26) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN commentaire TEXT")
        }
        if (oldVersion < 27) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN nom_donneur TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN questions TEXT")
            executerSql(db, "ALTER TABLE mission ADD COLUMN reponses TEXT")
        }
        if (oldVersion < 28) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN date_signature TEXT")
        }
        if (oldVersion < 29) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN reserve TEXT")
        }
        if (oldVersion < 31) {
            executerSql(db, "ALTER TABLE mission ADD COLUMN tlc_id_aloha TEXT")
        }
        println("dans onUpgrade oldVersion=$oldVersion newVersion=$newVersion")
    }

    /**
     * Binds id as a parameter while the table name goes into the SQL text as given, and returns
     * true for one or more matching rows.
     */
    fun existeDeja(db: SQLiteDatabase, table: String, id: String): Boolean {
        val count = DatabaseUtils.longForQuery(
            db,
            "SELECT COUNT(*) FROM $table WHERE _id=?",
            arrayOf(id)
        )
        return count > 0
    }

    /**
     * The stack trace is printed. When the exception has a message, a dialog built on contexte
     * shows it. Nothing is rethrown, so the caller goes on to its next statement.
     */
    private fun executerSql(db: SQLiteDatabase, sql: String) {
        try {
            db.execSQL(sql)
        } catch (e: SQLException) {
            e.printStackTrace()
            e.message?.let {
                MethodesCommunes.okDialog(contexte, "Erreur SQL", it, {}).show()
            }
        }
    }

    companion object {
        const val DATABASE_NAME = "alohamobilecmr.db"
        /**
         * Raising this number makes SQLiteOpenHelper call onUpgrade on devices holding a lower
         * version. Each new column therefore appears both in an onUpgrade block for this number
         * and in the matching CREATE statement.
         */
        const val DATABASE_VERSION = 31

        const val CREATE_LIEU_TABLE = "CREATE TABLE IF NOT EXISTS lieu ( _id TEXT PRIMARY KEY, type_cd TEXT, nom TEXT, adresse TEXT,  cp TEXT, ville TEXT, pays TEXT, date TEXT, date_reelle TEXT, lieu_consigne TEXT, siret TEXT,type2 TEXT ) "
        /**
         * INTEGER PRIMARY KEY makes _id an alias of the SQLite rowid, so it is assigned
         * automatically when omitted. lieu and mission use TEXT keys instead, which are not
         * auto-assigned.
         */
        const val CREATE_PHOTO_TABLE = "CREATE TABLE IF NOT EXISTS photo ( _id INTEGER PRIMARY KEY, mission_id TEXT, type TEXT, ref TEXT , photo BLOB ) "
        const val CREATE_MISSION_TABLE = "CREATE TABLE IF NOT EXISTS mission ( _id TEXT PRIMARY KEY, numero_cde TEXT, ligne_cde_id TEXT, ordo TEXT, type_cd TEXT, type_rtd TEXT, statut TEXT, chgt_id TEXT, dchgt_id TEXT, nb_photos_liv TEXT, nb_photos_lit TEXT, motif_non_liv_id TEXT, ref_cde_client TEXT , signature_cond1 TEXT , signature_cond2 TEXT , signature_expe TEXT , signature_dest TEXT , numero_trn TEXT , nom_chauffeur TEXT , immat_tracteur TEXT , immat_remorque TEXT ,  km TEXT , nom_client TEXT , adresse TEXT , code_postal TEXT , ville TEXT , pays TEXT , nom_contact TEXT, mail_lieu TEXT, commentaire TEXT, nom_donneur TEXT, questions TEXT, reponses TEXT, date_signature TEXT, reserve TEXT, tlc_id_aloha TEXT) "
        /**
         * ligne_produit has no primary key, so the schema does not reject identical product lines
         * for a mission.
         */
        const val CREATE_LIGNE_PRODUIT_TABLE = "CREATE TABLE IF NOT EXISTS ligne_produit ( produit_id TEXT, mission_id TEXT, code TEXT, libelle TEXT, unite TEXT, qte_initiale TEXT, qte_modifiee TEXT, numLignePdtCde TEXT, volume TEXT, metrage_lineaire TEXT, poids TEXT ) "
        const val CREATE_EMBALLAGE_TABLE = "CREATE TABLE IF NOT EXISTS emballage ( _id INTEGER PRIMARY KEY, code TEXT, libelle TEXT, qte_initiale TEXT, qte_modifiee TEXT, mission_id TEXT, produit_id TEXT ) "
        const val CREATE_ACTION_ATTENTE_TABLE = "CREATE TABLE IF NOT EXISTS action_attente ( _id INTEGER PRIMARY KEY, type TEXT, DATE TEXT, mission_id TEXT ) "
    }
}
