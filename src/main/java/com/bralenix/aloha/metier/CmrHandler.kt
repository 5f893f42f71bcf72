package com.bralenix.aloha.metier

import com.bralenix.aloha.AppDonnees
import com.bralenix.aloha.Cmr
import com.bralenix.aloha.utils.Fichier

/**
 * Gère les lettres de voitures
 */
class CmrHandler(private val appDonnees: AppDonnees) {


    /**
     * Ajoute ou modifie les lettres de voitures des missions
     * en les sauvegardant dans le répertoire des cmr
     */
    fun ajouterOuModifierDesLettresDeVoiture(cmrs: List<Cmr>?) {
        // A null list is a no-op: nothing is saved and the directory is not listed.
        if (cmrs == null) {
            return
        }

        for (cmr in cmrs) {
            ajouter(cmr)
        }

        // The listing runs once, after every cmr in the list has been saved, not once per save.
        Fichier().listerRepertoire(repertoireCmr())
    }

    /**
     * Ajoute une nouvelle lettre de voiture au répertoire dédié du téléphone
     */
    fun ajouter(cmr: Cmr) {
        Fichier().sauvegardeLettreVoiture(repertoireCmr(), cmr)
    }

    /**
     * Le répertoire où se trouvent les cmr du téléphone
     **/
    private fun repertoireCmr(): String {
        return appDonnees.repertoireCmr
    }
}
