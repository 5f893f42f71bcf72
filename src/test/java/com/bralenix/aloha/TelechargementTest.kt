/*
 * Checks what a download writes to the local database and disk: missions, places, product lines
 * and the PDF of mission 1004. It also checks that mission 1099, seeded beforehand, is removed
 * together with its places and product lines, and that a mission moved to EN COURS locally keeps
 * that status after a later download.
 */
package com.bralenix.aloha

import android.database.DatabaseUtils
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.utils.Statut
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.io.File

class TelechargementTest : Banc() {

    /**
     * Counts a table's rows under a WHERE clause; the default "1" matches every row.
     */
    private fun compter(table: String, ou: String = "1") =
        DatabaseUtils.longForQuery(DBHandler(app, null).readableDatabase, "SELECT COUNT(*) FROM $table WHERE $ou", null)

    @Test
    fun missionsEnregistreesMissionRetireeSupprimeeLettreEcrite() {
        connecte()
        // mission 1099 reçue autrefois, que le portail a retirée depuis
        DBHandler(app, null).writableDatabase.apply {
            // One mission, its two places and one product line, all keyed by 1099, inserted before
            // the download.
            execSQL("INSERT INTO mission (_id, statut, type_cd, chgt_id, dchgt_id) VALUES ('1099', '0', 'C', 'L1099C', 'L1099D')")
            execSQL("INSERT INTO lieu (_id, type_cd, date) VALUES ('L1099C', 'C', '2026-01-05 08:00:00'), ('L1099D', 'D', '2026-01-05 12:00:00')")
            execSQL("INSERT INTO ligne_produit (produit_id, mission_id, qte_initiale) VALUES ('P9', '1099', '3')")
            close()
        }

        listeTelechargee()

        // 5 missions and 10 places, two per mission, with 1099 gone.
        assertEquals(5, compter("mission"))
        assertEquals(10, compter("lieu"))
        assertEquals(1, compter("ligne_produit", "mission_id = '1001' AND libelle = 'Palettes Europe' AND qte_initiale = '10'"))
        assertEquals(0, compter("mission", "_id = '1099'") + compter("lieu", "_id LIKE 'L1099%'") + compter("ligne_produit", "mission_id = '1099'"))
        // The document for 1004 is written to repertoireCmr as LV-1004.pdf with the same bytes as
        // the file the portal served.
        assertArrayEquals(File("stubs/lettre.pdf").readBytes(), File(app.repertoireCmr, "LV-1004.pdf").readBytes())

        // mission commencée ici, renvoyée RECUE par le portail : elle reste EN COURS
        MissionHandler(DBHandler(app, null)).modifierStatut("1001", Statut.EN_COURS.id, "-1")
        listeTelechargee()
        // Status '1' is the EN COURS id, so one matching row shows the second download did not
        // lower it.
        assertEquals(1, compter("mission", "_id = '1001' AND statut = '1'"))
    }
}
