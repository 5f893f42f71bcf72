/*
 * Robolectric tests of the mission list screen. They cover the tab labels with a count per status,
 * the date field that follows each status's earliest date, row contents and the screens the row
 * buttons open, reloading after a date is picked, the alert shown when the portal can't be
 * reached, survival of a system recreate, and MissionHandler's date/count query and its
 * five-second cache. Each test connects first and usually downloads, then reads views by id and
 * the intents reported by lancement. Before reading another status's page, a test selects its tab
 * and idles the main looper.
 */
package com.bralenix.aloha

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.ListeMissionsActivity
import com.bralenix.aloha.controleurs.ListePhotosActivity
import com.bralenix.aloha.controleurs.MissionActivity
import com.bralenix.aloha.controleurs.adapteurs.MissionAdapter
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.utils.Statut
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.LocalDate

class ListeMissionsTest : Banc() {

    /** les lignes de la page d'un statut */
    private fun page(liste: ListeMissionsActivity, statut: Statut): ListView =
        liste.findViewById<View>(R.id.vpListe).findViewWithTag<View>(statut.id).findViewById(R.id.lst_missions)

    /**
     * Returns a row's TextView text as a String, so assertions compare against plain String
     * literals rather than a CharSequence.
     */
    private fun texte(ligne: View, id: Int) = ligne.findViewById<TextView>(id).text.toString()

    /**
     * After a download the three tabs read RECUE 2, LUE 1 and EN COURS 2, with EN COURS selected.
     * The date field shows the date two days ago because that is the earliest EN COURS date.
     */
    @Test
    fun ongletsDatesEtMissionsDuStatut() {
        connecte()
        val liste = listeTelechargee()
        val onglets = liste.findViewById<TabLayout>(R.id.tabBar)
        assertEquals(listOf("RECUE (2)", "LUE (1)", "EN COURS (2)"), (0..2).map { onglets.getTabAt(it)!!.text.toString() })
        assertEquals(2, onglets.selectedTabPosition)
        assertEquals(jour(-2), liste.findViewById<EditText>(R.id.date_missions).text.toString())

        val enCours = page(liste, Statut.EN_COURS)
        // Only 1 of the 2 EN COURS missions is listed, because the page also filters by the shown
        // date (J-2): CDE1004 is kept and CDE1005, dated today, is left out.
        assertEquals(1, enCours.adapter.count)
        val ligne = enCours.adapter.getView(0, null, enCours)
        assertEquals(listOf("CDE1004", "Supermarché Ouest", "12 rue des Docks Lille", "22 boulevard Atlantique Nantes", "AB-123-CD"),
            listOf(R.id.tv_item_num, R.id.tv_item_client, R.id.tv_item_lieu1, R.id.tv_item_lieu2, R.id.tv_item_immattracteur).map { texte(ligne, it) })
        // The hour is hidden on this EN COURS row, while each RECUE row below shows one (08:00,
        // 16:00).
        assertEquals(View.GONE, ligne.findViewById<View>(R.id.tv_heure).visibility)
        // The mission_id extra carries the bare id "1004", not the order number "CDE1004".
        ligne.findViewById<View>(R.id.btn_detail).performClick()
        lancement(liste).let {
            assertEquals(MissionActivity::class.java.name, it.component!!.className)
            assertEquals("1004", it.getStringExtra("mission_id"))
        }
        // The photo button opens the photo list for the same mission with type LIT.
        ligne.findViewById<View>(R.id.btn_item_ph_lit).performClick()
        lancement(liste).let {
            assertEquals(ListePhotosActivity::class.java.name, it.component!!.className)
            assertEquals("LIT" to "1004", it.getStringExtra("type") to it.getStringExtra("mission_id"))
        }

        // Selecting RECUE moves the date field to that status's earliest date, today. Idling the
        // main looper lets the pager build the page and the field update before they are read.
        onglets.getTabAt(0)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(jour(0), liste.findViewById<EditText>(R.id.date_missions).text.toString())
        val recues = page(liste, Statut.RECUE)
        // Both of today's RECUE missions, in this order, each paired with its hour.
        assertEquals(listOf("CDE1001" to "08:00", "CDE1002" to "16:00"), (0 until recues.adapter.count).map {
            val l = recues.adapter.getView(it, null, recues)
            texte(l, R.id.tv_item_num) to texte(l, R.id.tv_heure)
        })
    }

    /**
     * Picking today in the date dialog reloads the pages. The EN COURS page switches from CDE1004
     * to CDE1005, and app.premieresDates for EN COURS becomes today.
     */
    @Test
    fun dateChoisieRechargeLesPages() {
        connecte()
        val liste = listeTelechargee()
        liste.findViewById<View>(R.id.date_missions).performClick()
        val choix = ShadowDialog.getLatestDialog() as DatePickerDialog
        val aujourdhui = LocalDate.now()
        // DatePickerDialog months are zero-based, hence monthValue - 1.
        choix.updateDate(aujourdhui.year, aujourdhui.monthValue - 1, aujourdhui.dayOfMonth)
        // The positive button fires the date listener; idling the looper runs any work queued on
        // the main thread before the checks.
        choix.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(jour(0), liste.findViewById<EditText>(R.id.date_missions).text.toString())
        assertEquals(jour(0), app.premieresDates[Statut.EN_COURS.id])
        val enCours = page(liste, Statut.EN_COURS)
        assertEquals("CDE1005", texte(enCours.adapter.getView(0, null, enCours), R.id.tv_item_num))
    }

    /**
     * A mission inserted directly into the database, followed by a connection to a port with no
     * listener, must still be listed, and the screen must raise the alert.
     */
    @Test
    fun missionsEnregistreesEtAlerteQuandLePortailEstInjoignable() {
        connecte()
        listeTelechargee()
        // mission de chargement enregistrée sans lieu de déchargement
        DBHandler(app, null).writableDatabase.apply {
            // Mission 1001 is cloned through a temp table with a new id, order number and place
            // ids, so every other column matches a real mission. Only loading place L1100C is
            // cloned the same way, which leaves dchgt_id pointing at no row.
            execSQL("CREATE TEMP TABLE copie AS SELECT * FROM mission WHERE _id = '1001'")
            execSQL("UPDATE copie SET _id = '1100', numero_cde = 'CDE1100', chgt_id = 'L1100C', dchgt_id = 'L1100D'")
            execSQL("INSERT INTO mission SELECT * FROM copie")
            execSQL("CREATE TEMP TABLE lieu_copie AS SELECT * FROM lieu WHERE _id = 'L1001C'")
            execSQL("UPDATE lieu_copie SET _id = 'L1100C', adresse = '1 rue Haute', ville = 'Metz'")
            execSQL("INSERT INTO lieu SELECT * FROM lieu_copie")
            close()
        }
        // Zeroing the last-request time gets past MissionHandler's five-second cache, so the next
        // listing reads the database.
        MissionHandler.heureDerniereRequete = 0
        // The portal is now addressed on port 1, where the download can't connect.
        connecte(port = 1)
        val liste = ecran(ListeMissionsActivity::class.java)
        // The alert icon appears asynchronously, so the test polls until it is visible.
        attendre("icône d'alerte") { liste.findViewById<View>(R.id.img_alert).visibility == View.VISIBLE }
        liste.findViewById<View>(R.id.img_alert).performClick()
        assertEquals("1 mission n'a pas été terminée les jours passés.", shadowOf(dialogue()).message.toString())

        val onglets = liste.findViewById<TabLayout>(R.id.tabBar)
        // RECUE now counts 3: CDE1100 is added to the two downloaded missions, and the other
        // counts are unchanged.
        assertEquals(listOf("RECUE (3)", "LUE (1)", "EN COURS (2)"), (0..2).map { onglets.getTabAt(it)!!.text.toString() })
        onglets.getTabAt(0)!!.select()
        shadowOf(Looper.getMainLooper()).idle()
        val recues = page(liste, Statut.RECUE)
        val ligne = (0 until recues.adapter.count).map { recues.adapter.getView(it, null, recues) }
            .single { texte(it, R.id.tv_item_num) == "CDE1100" }
        // Even with no unloading place, the row shows the loading address and town joined by a
        // space.
        assertEquals("1 rue Haute Metz", texte(ligne, R.id.tv_item_lieu1))
    }

    /**
     * ongletsRemplis is checked on the first controller, then again on the controller that
     * recreate() returns.
     */
    @Test
    fun listeRecreeParLeSysteme() {
        connecte()
        val controleur = ongletsRemplis(controleur(ListeMissionsActivity::class.java))
        ongletsRemplis(controleur.recreate())
    }

    /**
     * recupNouvellesDatesMissions returns a count per status id ("-1" RECUE, "0" LUE, "1" EN
     * COURS) and fills app.premieresDates with each status's earliest date.
     */
    @Test
    fun premieresDatesEtNombresParStatut() {
        connecte()
        listeTelechargee()
        val missionHandler = MissionHandler(DBHandler(app, null))
        assertEquals(mapOf("-1" to 2, "0" to 1, "1" to 2), missionHandler.recupNouvellesDatesMissions(app))
        // la date d'une mission est celle de son lieu de chargement (C) ou de déchargement (D)
        assertEquals(mapOf("-1" to jour(0), "0" to jour(0), "1" to jour(-2)), app.premieresDates)

        // Moving 1004 to TERMINEE takes it out of EN COURS. The count drops from 2 to 1, and the
        // earliest date moves from J-2 to today, the date of 1005.
        missionHandler.modifierStatut("1004", Statut.TERMINEE.id, "-1")
        assertEquals(1, missionHandler.recupNouvellesDatesMissions(app)["1"])
        assertEquals(jour(0), app.premieresDates["1"])
    }

    /**
     * MissionAdapter filters the whole list by status id and date. lister(null) returns its cached
     * list while MissionHandler.heureDerniereRequete is less than five seconds old.
     */
    @Test
    fun filtreParStatutEtDateEtCacheDeCinqSecondes() {
        connecte()
        val liste = listeTelechargee()
        val missionHandler = MissionHandler(DBHandler(app, null))
        // Zeroed so that lister(null) queries the database now instead of returning a cached list.
        MissionHandler.heureDerniereRequete = 0
        val missions = missionHandler.lister(null)
        val filtre = { statut: Statut, date: String ->
            MissionAdapter(liste, missions, statut.id, date).let { a -> (0 until a.count).map { a.getItem(it).id } }
        }
        assertEquals(listOf("1001", "1002"), filtre(Statut.RECUE, jour(0)))
        assertEquals(listOf("1005"), filtre(Statut.EN_COURS, jour(0)))
        assertEquals(listOf("1004"), filtre(Statut.EN_COURS, jour(-2)))
        // LUE's single mission is not dated J-2, so this filter returns nothing.
        assertEquals(emptyList<String>(), filtre(Statut.LUE, jour(-2)))

        // moins de 5 secondes après, la même liste ; au-delà, relue en base
        missionHandler.modifierStatut("1004", Statut.TERMINEE.id, "-1")
        // Within five seconds the very same instance comes back, still containing 1004 even though
        // it is now TERMINEE.
        assertSame(missions, missionHandler.lister(null))
        // Moving the stamp 5000 ms back ages the cache past its limit, so the reread list leaves
        // out the TERMINEE mission 1004.
        MissionHandler.heureDerniereRequete -= 5000
        assertFalse(missionHandler.lister(null).any { it.id == "1004" })
    }
}
