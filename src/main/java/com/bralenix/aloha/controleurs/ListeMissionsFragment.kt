package com.bralenix.aloha.controleurs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.fragment.app.Fragment
import com.bralenix.aloha.AppDonnees
import com.bralenix.aloha.Mission
import com.bralenix.aloha.R
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.controleurs.adapteurs.MissionAdapter
import com.bralenix.aloha.metier.MissionHandler
import java.util.Collections
import java.util.Comparator

/**
 * Liste des missions pour un onglet donné
 * (recréée par le système sans argument après un changement de configuration : la base est alors
 * celle de l'écran qui la porte)
 */
class ListeMissionsFragment(dbHandler: DBHandler? = null) : Fragment() {

    var date: String? = null
    var statut: String? = null

    private val missionHandler: MissionHandler by lazy { MissionHandler(dbHandler ?: (requireActivity() as ParentActivity).dbHandler) }

    /**
     * Missions are sorted ascending by dateHeurePourTri, so the earliest comes first.
     */
    private val comparateur : Comparator<Mission> = Comparator { value1: Mission, value2: Mission -> value1.dateHeurePourTri.compareTo(value2.dateHeurePourTri) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // requireArguments throws when no arguments were set, so instances must come from
        // newInstance.
        date = requireArguments().getString("date")
        statut = requireArguments().getString("statut")
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View{


        val v: View = inflater.inflate(R.layout.fragment_liste_missions, container, false)

        val missions = missionHandler.lister(statut)

        //les affecter au gestionnaire d'affichage
        val listView = v.findViewById<ListView>(R.id.lst_missions)

        // This sorts the list returned by lister in place, not a copy.
        Collections.sort(missions,comparateur)

        listView!!.setAdapter(MissionAdapter(requireActivity(), missions, statut, date))
        // The view is tagged with its status string.
        v.setTag(statut)

        return v
    }

    companion object {
        fun newInstance(appDonnees: AppDonnees, dbHandler: DBHandler, statut: String): ListeMissionsFragment {
            val fragment = ListeMissionsFragment(dbHandler)
            val args = Bundle()

            args.putString("statut", statut)
            // The date is looked up by status. A missing entry stores null, and getString then
            // returns null.
            args.putString("date", appDonnees.premieresDates.get(statut))
            fragment.setArguments(args)

            return fragment // retourne une instance de ListeMissionsFragment
        }
    }
}
