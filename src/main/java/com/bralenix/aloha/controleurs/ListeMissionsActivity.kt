package com.bralenix.aloha.controleurs

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText
import com.google.android.material.tabs.TabLayout
import com.bralenix.aloha.R
import com.bralenix.aloha.ViewPagerSansSwipe
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.controleurs.adapteurs.ViewPagerAdapter
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.metier.PhotoHandler
import com.bralenix.aloha.services.WebServices
import com.bralenix.aloha.utils.MethodesCommunes
import com.bralenix.aloha.utils.Statut
import com.bralenix.aloha.utils.TypePhoto
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.GregorianCalendar
import java.util.Locale

/**
 * Écran qui contient la liste déroulante des missions
 *
 */
class ListeMissionsActivity : ParentActivity() {

    /** gestionnaire de message permettant d'envoyer les données au serveur périodiquement  */
    lateinit var mainHandler: Handler

    private var textDate : EditText? = null
    private var viewPager : ViewPagerSansSwipe? = null

    private val missionHandler = MissionHandler(dbHandler)

    private val photoHandler = PhotoHandler(dbHandler)

    private val calendrier = GregorianCalendar.getInstance()

    /**
     * Runs on the main looper and sends pending actions at most every 15 minutes (15 × 60 × 1000 =
     * 900 000 ms), counted from tps.
     */
    private val envoiDonneesEnAttente: Runnable = object : Runnable {
        override fun run() {
            val actions = missionHandler.listerActionsEnAttente()
            Log.i("LISTEMISSIONSACTIVITY envoiDonneesEnAttente ", "nombre de missions en attente : ${actions.size}")

            // While fewer than 900 000 ms have passed since tps, nothing is sent.
            if (tps + 15 * 60 * 1000 <= System.currentTimeMillis()) {
                if (actions.isNotEmpty()) {
                    missionHandler.envoyerDonneesEnAttente(this@ListeMissionsActivity, appDonnees!!, dbHandler, photoHandler)
                }
            }
            // Reposting itself keeps the 15-minute cycle going, even when nothing was sent; onPause
            // stops it and onResume starts it again.
            mainHandler.postDelayed(this, (15 * 60 * 1000).toLong())
        }
    }

    /**
     * Permet de charger la liste des missions depuis le serveur.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_liste_missions)

        configToolbar()

        // This must be set here, before onResume posts envoiDonneesEnAttente, because mainHandler is
        // lateinit.
        mainHandler = Handler(Looper.getMainLooper())

        // écran visible, où WebServices.infoMissionsNonTerminees affiche l'alerte
        appDonnees!!.context = this
        WebServices(this, appDonnees!!, dbHandler).recupererMissions(true)
    }

    /**
     * Initialise l'écran avec les données
     *
     * @param premieresDates les premières dates pour chaque statut de mission
     * @param nbMissionsParStatut le nombre de missions par statut
     */
    fun initialiserEcran( premieresDates : Map<String,String>, nbMissionsParStatut : Map<String,Int> ){
        appDonnees!!.context = this

        // on récupère la date de recherche passée en paramètre
        val dateRecherche = intent.getStringExtra("date")

        textDate = findViewById<EditText>(R.id.date_missions)
        textDate!!.setText(if (dateRecherche != null) dateRecherche else premieresDates[Statut.RECUE.id])

        val timeInMillis = System.currentTimeMillis()
        println(timeInMillis)

        println("premieresDates[Statut.RECUE.id]=" + premieresDates[Statut.RECUE.id])
        println("premieresDates[Statut.LUE.id]=" + premieresDates[Statut.LUE.id])
        println("premieresDates[Statut.EN_COURS.id]=" + premieresDates[Statut.EN_COURS.id])

        // à l'ouverture de l'activité, la sélection doit être :
        // 1- EN COURS si le nombre de missions EN COURS est supérieur à 0
        // 2- LUE si le nombre de missions LUE est supérieur à 0
        // 3- RECUE par défaut

        val indiceOngletASelectionner: Int
        // These lookups use !!, so both keys must be present in nbMissionsParStatut. EN_COURS wins
        // over LUE, which wins over RECUE; indices 2, 1 and 0 match the tab titles set below.
        if (nbMissionsParStatut[Statut.EN_COURS.id]!! > 0) indiceOngletASelectionner = 2 // indice de l'onglet EN_COURS dans le tabBar
        else if (nbMissionsParStatut[Statut.LUE.id]!! > 0) indiceOngletASelectionner = 1
        else indiceOngletASelectionner = 0

        // This replaces the text set from dateRecherche above and is keyed by the tab index (0, 1
        // or 2).
        textDate!!.setText(premieresDates[""+indiceOngletASelectionner])

        // titres des onglets avec nb missions
        val tabLayout = findViewById<TabLayout>(R.id.tabBar)
        tabLayout.apply {
            this.getTabAt(0)?.text = "RECUE" + " (" + nbMissionsParStatut[Statut.RECUE.id] + ")"
            this.getTabAt(1)?.text = "LUE" + " (" + nbMissionsParStatut[Statut.LUE.id] + ")"
            this.getTabAt(2)?.text = "EN COURS" + " (" + nbMissionsParStatut[Statut.EN_COURS.id] + ")"
        }
        // The tab is selected before the listener is added below, so this does not call
        // selectionOnglet; the explicit call at the end of the method makes up for it.
        tabLayout.getTabAt(indiceOngletASelectionner)?.select()

        // onglets
        viewPager = findViewById<ViewPagerSansSwipe>(R.id.vpListe)

        // There is one page per tab. The adapter must be set before selectionOnglet runs, since it
        // calls viewPager!!.adapter!!.
        val pagerAdapter = ViewPagerAdapter(supportFragmentManager, appDonnees!!, dbHandler, tabLayout.tabCount)

        viewPager!!.setAdapter(pagerAdapter)

        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {

            override fun onTabReselected(tab: TabLayout.Tab) {
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabSelected(tab: TabLayout.Tab) {
                selectionOnglet(tab, premieresDates)
            }
        })

        // Date
        val dpd1 = DatePickerDialog.OnDateSetListener { _, year, month, day ->
            calendrier[Calendar.YEAR] = year
            // Both the picker and Calendar count months from 0, so the value is stored without
            // shifting.
            calendrier[Calendar.MONTH] = month
            calendrier[Calendar.DAY_OF_MONTH] = day
            updateTextDate(textDate!!)

            // This uses the same key as selectionOnglet, the tab position minus one: tab 0 uses
            // "-1" and tab 2 uses "1". The map is updated before the adapter is replaced.
            appDonnees!!.premieresDates.put( "" + (tabLayout.selectedTabPosition - 1), textDate!!.getText().toString() )

            val pagerAdapter = ViewPagerAdapter(supportFragmentManager, appDonnees!!, dbHandler, tabLayout.tabCount)
            viewPager!!.setAdapter(pagerAdapter)
            // Replacing the adapter moves the pager back to its first page, so the selected tab is
            // restored here.
            viewPager!!.setCurrentItem(tabLayout.selectedTabPosition)

            viewPager!!.adapter!!.notifyDataSetChanged()

        }

        textDate!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The dialog opens on calendrier's date: the current day until a date is picked,
                // then the last picked date, not the text shown in the field.
                val dpd = DatePickerDialog(
                    this@ListeMissionsActivity, dpd1,
                    calendrier[Calendar.YEAR],
                    calendrier[Calendar.MONTH],
                    calendrier[Calendar.DAY_OF_MONTH]
                )
                dpd.show()
            }
        })

        // par défaut l'onglet sélectionné est celui du statut "RECUE", il faut forcer l'activation des évènements
        selectionOnglet(tabLayout.getTabAt(indiceOngletASelectionner), premieresDates)

    }

    /**
     * Permet d'envoyer les données quand l'activité est au premier plan
     */
    override fun onResume() {
        super.onResume()
        Log.i("LISTEMISSIONS", "OnResume()")
        mainHandler.post(envoiDonneesEnAttente)
    }

    override fun onPause() {
        super.onPause()
        mainHandler.removeCallbacks(envoiDonneesEnAttente)
    }

    /**
     * Permet de mettre à jour la date
     * @param editDate Le champ texte contenant la date actualisée
     */
    private fun updateTextDate(editDate: EditText) {
        val format = "dd/MM/yyyy"
        val sdf = SimpleDateFormat(format, Locale.FRANCE)
        // Day 5 of month index 2 gives "05/03/" followed by the four-digit year.
        editDate.setText(sdf.format(calendrier.time))
        println("dans updateTextDate "+sdf.format(calendrier.time))
    }

    /**
     * Permet d'afficher l'activité pour les photos de Livraison
     * @param view La vue cliquée
     */
    fun actionPhotosLivraison(view: View?) {
        // The view's tag is passed as the mission id. The view must not be null, or !! throws.
        actionPhotos(TypePhoto.LIVRAISON.code, view!!.tag.toString(), -1)
    }

    /**
     * Permet d'afficher l'activité pour les photos de litige
     * @param view La vue cliquée
     */
    fun actionPhotosLitige(view: View?) {
        actionPhotos(TypePhoto.LITIGE.code, view!!.tag.toString(), -1)
    }

    /**
     * Permet à l'utilisateur de voir le détail de la mission
     * @param view La vue du détail
     */

    fun detailMission(view: View) {
        val intent = Intent(this, MissionActivity::class.java)
        intent.putExtra("mission_id", view.tag.toString())
        this.startActivity(intent)
    }

    /**
     * These values are shared by every instance and kept when the activity is recreated. tps
     * starts at the time the class is first loaded.
     */
    companion object {
        /**
         * Le nombre de missions non terminées les jours passés
         */
        var nbMissionsAlert = 0

        /**
         * Le temps en millisecondes
         */
        var tps: Long = System.currentTimeMillis()
    }


    /**
     * Permet d'afficher un message d'information si certaines missions n'ont pas été terminées les jours passés
     */
    fun actionAlert(view: View) {
        // The singular is used only for exactly one mission; zero takes the plural.
        val messageInfo : String = nbMissionsAlert.toString() + " " +
                (if (nbMissionsAlert == 1) "mission n'a pas été terminée"
                else "missions n'ont pas été terminées") + " les jours passés."
        MethodesCommunes.okDialog(this@ListeMissionsActivity, "Information", messageInfo) {}.show()
    }


    /**
     * Affiche l'onglet sélectionné et met à jour la date affichée
     */
    private fun selectionOnglet(tab: TabLayout.Tab?, premieresDates: Map<String, String>) {
        // This keeps the activity intent's "date" extra, read at the start of initialiserEcran, in
        // step with the selected tab, using the position-minus-one key.
        intent.putExtra("date", premieresDates.get("" + (tab!!.position-1)));

        viewPager!!.setCurrentItem(tab.position)
        // This needs the adapter set in initialiserEcran before the first call.
        viewPager!!.adapter!!.notifyDataSetChanged()

        // mettre à jour l'affichage de la date
        textDate = findViewById<EditText>(R.id.date_missions)
        textDate!!.setText(premieresDates[""+(tab.position-1)])

        intent.putExtra("date", premieresDates.get("" + (tab.position-1)));

    }

}
