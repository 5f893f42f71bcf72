/*
 * Supplies the ViewPager's mission tabs, each a ListeMissionsFragment built with the shared
 * AppDonnees, the shared DBHandler and one Statut. Position 0 gives Statut.RECUE, position 1 gives
 * Statut.LUE, and every other position gives Statut.EN_COURS. nbTab alone decides how many
 * positions exist, so with nbTab 3 the tabs are 0, 1 and 2.
 */
package com.bralenix.aloha.controleurs.adapteurs

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.PagerAdapter
import com.bralenix.aloha.AppDonnees
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.ListeMissionsFragment
import com.bralenix.aloha.utils.Statut

class ViewPagerAdapter(fm: FragmentManager, appDonnees : AppDonnees, dbHandler : DBHandler, nbTab : Int) :
    FragmentStatePagerAdapter(fm) {

    private val appDonnees = appDonnees
    private val dbHandler = dbHandler
    private val nbTab = nbTab

    override fun getItem(position: Int): Fragment {
        return when (position) {
            0 -> {
                ListeMissionsFragment.newInstance(appDonnees = this.appDonnees, dbHandler = this.dbHandler, statut = Statut.RECUE.id)
            }
            1 -> {
                ListeMissionsFragment.newInstance(appDonnees = this.appDonnees, dbHandler = this.dbHandler, statut = Statut.LUE.id)
            }
            else -> {
                ListeMissionsFragment.newInstance(appDonnees = this.appDonnees, dbHandler = this.dbHandler, statut = Statut.EN_COURS.id)
            }
        }
    }

    override fun getCount(): Int {
        return this.nbTab
    }

    override fun getItemPosition(obj: Any): Int {
        // POSITION_NONE makes the pager treat every current fragment as removed on
        // notifyDataSetChanged, so getItem rebuilds each tab.
        return PagerAdapter.POSITION_NONE
    }
}
