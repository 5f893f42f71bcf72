/*
 * Robolectric tests of taking, listing, showing, replacing and deleting photos for mission 1004,
 * and of opening the stored transport-document PDFs. Each test connects and downloads, and most
 * call appareilPhoto before opening a screen through listePhotos or controleur. photographier is
 * then given that controller to deliver a picture of a chosen size. Results are checked in three
 * places: the screen's views, photo rows read through a new PhotoHandler, and files on disk or
 * photos received by the portal.
 */
package com.bralenix.aloha

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.widget.GridView
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.CmrActivity
import com.bralenix.aloha.controleurs.LettreVoitureActivity
import com.bralenix.aloha.controleurs.ListePhotosActivity
import com.bralenix.aloha.controleurs.PhotoActivity
import com.bralenix.aloha.metier.MissionHandler
import com.bralenix.aloha.metier.PhotoHandler
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Native graphics mode makes BitmapFactory decode real pixels, which the 32×24 size check and the
 * empty thumbnail after deletion rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PhotosTest : Banc() {

    /**
     * A getter, so each use builds a new handler over a new DBHandler and sees the database as it
     * stands at that moment.
     */
    private val photoHandler get() = PhotoHandler(DBHandler(app, null))

    /**
     * Opens the photo list for mission 1004 with the given type. positionMotif defaults to -1; the
     * CMR test passes 1.
     */
    private fun listePhotos(type: String, positionMotif: Int = -1) = controleur(ListePhotosActivity::class.java,
        Intent(app, ListePhotosActivity::class.java).putExtra("type", type).putExtra("mission_id", "1004").putExtra("positionMotif", positionMotif))

    private fun visible(ecran: android.app.Activity, id: Int) = ecran.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * A 64×48 picture is stored under /Aloha/LIV/ at a reduced size, counted on the mission,
     * listed in the grid and opened on tap.
     */
    @Test
    fun photoPriseReduiteEnregistreeEtListee() {
        connecte()
        listeTelechargee()
        appareilPhoto()
        // carte SD choisie, mais aucune n'est montée : le stockage principal sert
        app.stockagePhoto = "cartesd"
        // The choice is written before the screen opens, so the screen reads it when it starts.
        app.ecrireParamApp()
        val controleur = listePhotos("LIV")
        val ecran = controleur.get()
        assertEquals("Photos livraison", ecran.findViewById<TextView>(R.id.tv_titre_photos).text.toString())
        assertTrue(visible(ecran, R.id.tv_0photo))

        ecran.findViewById<View>(R.id.btn_ajouter_photo).performClick()
        photographier(controleur, 64, 48)

        val grille = ecran.findViewById<GridView>(R.id.grid_photos)
        assertEquals(1, grille.adapter.count)
        val photo = grille.adapter.getItem(0) as Photo
        assertTrue(photo.ref.contains("/Aloha/LIV/"))
        // 64×48 reads back as 32×24, so the stored file is halved in each dimension.
        assertEquals(32 to 24, BitmapFactory.decodeFile(photo.ref).let { it.width to it.height })
        // nbPhotosLivraison is a String on the mission and goes from nothing to "1" after the
        // first delivery photo.
        assertEquals("1", MissionHandler(DBHandler(app, null)).trouver("1004")!!.nbPhotosLivraison)
        assertFalse(visible(ecran, R.id.tv_0photo))
        // Tapping a thumbnail opens PhotoActivity with the photo's id as an Int extra.
        grille.adapter.getView(0, null, grille).findViewById<View>(R.id.img_photo).performClick()
        lancement(ecran).let {
            assertEquals(PhotoActivity::class.java.name to photo.id, it.component!!.className to it.getIntExtra("id", -1))
        }

        // fichier effacé hors de l'application : vignette et grande photo vides
        File(photo.ref).delete()
        // The cast to BitmapDrawable still succeeds; the drawable simply holds no bitmap.
        assertNull((grille.adapter.getView(0, null, grille).findViewById<ImageView>(R.id.img_photo).drawable as BitmapDrawable).bitmap)
        // The large view stays open while the photo row exists, even though its file is gone.
        assertFalse(ecran(PhotoActivity::class.java, Intent(app, PhotoActivity::class.java).putExtra("id", photo.id)
            .putExtra("activity", "liste")).isFinishing)
    }

    /**
     * A LIT photo can be deleted only from the large view opened from the list. Confirming removes
     * both the file and the row, then returns to the list of the same type and mission.
     */
    @Test
    fun photoAfficheeEnGrandPuisSupprimee() {
        connecte()
        listeTelechargee()
        appareilPhoto()
        val controleur = listePhotos("LIT")
        controleur.get().findViewById<View>(R.id.btn_ajouter_photo).performClick()
        photographier(controleur)
        val photo = photoHandler.listerParMissionEtType("1004", "LIT").single()
        val intent = Intent(app, PhotoActivity::class.java).putExtra("id", photo.id)

        // ouverte depuis la lettre de voiture : pas de suppression
        assertFalse(visible(ecran(PhotoActivity::class.java, Intent(intent).putExtra("activity", "lettre")), R.id.btn_supprimer_photo))
        // putExtra changes this intent itself, so the buildActivity below also carries activity
        // "liste"; the letter case above used a copy.
        val grande = ecran(PhotoActivity::class.java, intent.putExtra("activity", "liste"))
        grande.findViewById<View>(R.id.btn_supprimer_photo).performClick()
        repondre(oui = true)
        assertFalse(File(photo.ref).exists())
        assertNull(photoHandler.trouver(photo.id))
        lancement(grande).let {
            assertEquals(ListePhotosActivity::class.java.name, it.component!!.className)
            assertEquals("LIT" to "1004", it.getStringExtra("type") to it.getStringExtra("mission_id"))
        }
        // photo qui n'existe plus : écran fermé
        assertTrue(Robolectric.buildActivity(PhotoActivity::class.java, intent).create().get().isFinishing)
    }

    /**
     * A CMR photo taken with positionMotif 1 lets the mission be validated with a reason. The
     * mission is finished on the portal and locally with status "2", and the photo reaches the
     * portal as type CMR.
     */
    @Test
    fun photoDeLettreDeVoitureTermineLaMission() {
        connecte()
        listeTelechargee()
        appareilPhoto()
        val controleur = listePhotos("CMR", positionMotif = 1)
        val ecran = controleur.get()
        assertTrue(visible(ecran, R.id.btn_valider))
        ecran.findViewById<View>(R.id.btn_ajouter_photo).performClick()
        photographier(controleur)
        cliquer(ecran, "Valider")
        assertTrue(shadowOf(dialogue()).message.toString().endsWith("motif suivant : Adresse fermée"))
        repondre(oui = true)

        attendre("mission terminée sur le portail") { portail.mission("1004")["Cde_statut_android"] == "2" }
        // The portal stores the reason from the request path as the String "1", the same index
        // that was passed as positionMotif.
        assertEquals("1", portail.mission("1004")["motif"])
        // Only this one photo reached the portal, so photos holds a single entry.
        assertEquals(listOf("1004" to "CMR"), portail.photos.values.map { it["ID_Mis"] to it["type"] })
        assertEquals("2", MissionHandler(DBHandler(app, null)).trouver("1004")!!.statut)
    }

    /**
     * The transport-letter screen switches between an add panel and a modify panel. Adding without
     * storage permission first requests it, replacing deletes the previous file, and deleting
     * brings back the add panel with a toast.
     */
    @Test
    fun lettreDeVoitureAjouteeRemplaceePuisSupprimee() {
        connecte()
        listeTelechargee()
        appareilPhoto()
        val controleur = controleur(LettreVoitureActivity::class.java,
            Intent(app, LettreVoitureActivity::class.java).putExtra("mission_id", "1004"))
        val ecran = controleur.get()
        assertTrue(visible(ecran, R.id.content_ajout))
        // stockage pas encore autorisé : l'autorisation est demandée, la photo prise une fois donnée
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        ecran.findViewById<View>(R.id.btn_ajouter_photo).performClick()
        val demande = shadowOf(ecran).lastRequestedPermission
        assertArrayEquals(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), demande.requestedPermissions)
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric doesn't answer permission requests itself, so the result is delivered by
        // hand with the recorded request code and a grant.
        ecran.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        photographier(controleur)
        assertTrue(visible(ecran, R.id.content_modif) && !visible(ecran, R.id.content_ajout))
        // The letter screen stores its photo with type LIV, so it is looked up under that type.
        val premiere = photoHandler.listerParMissionEtType("1004", "LIV").single()

        ecran.findViewById<View>(R.id.btn_modifier_photo).performClick()
        photographier(controleur)
        val seconde = photoHandler.listerParMissionEtType("1004", "LIV").single()
        // Replacing keeps a single LIV photo with a new file, and the previous file is deleted
        // from disk.
        assertNotEquals(premiere.ref, seconde.ref)
        assertFalse(File(premiere.ref).exists())
        ecran.findViewById<View>(R.id.img_photo).performClick()
        lancement(ecran).let {
            // The large view is opened with activity "lettre", which hides its delete button.
            assertEquals(seconde.id to "lettre", it.getIntExtra("id", -1) to it.getStringExtra("activity"))
        }

        cliquer(ecran, "Supprimer la photo")
        repondre(oui = true)
        assertTrue(photoHandler.listerParMissionEtType("1004", "LIV").isEmpty())
        assertTrue(visible(ecran, R.id.content_ajout))
        assertEquals("La photo a bien été supprimée.", ShadowToast.getTextOfLatestToast())
    }

    /**
     * CmrActivity lists the downloaded PDFs: none before a download, LV-1004.pdf after one. The
     * row button sends ACTION_VIEW with type application/pdf.
     */
    @Test
    fun documentsDeLettresDeVoitureOuvertsDansLeLecteurPdf() {
        connecte()
        val vide = ecran(CmrActivity::class.java).findViewById<RecyclerView>(R.id.liste_cmr_recycler_view)
        assertEquals(0, vide.adapter!!.itemCount)

        listeTelechargee()
        val ecran = ecran(CmrActivity::class.java)
        val liste = ecran.findViewById<RecyclerView>(R.id.liste_cmr_recycler_view)
        assertEquals(1, liste.adapter!!.itemCount)
        // Without layout, row 0 is created and bound by hand with view type 0 to get its view.
        val rangee = liste.adapter!!.createViewHolder(liste, 0).also { liste.adapter!!.bindViewHolder(it, 0) }.itemView
        assertEquals("LV-1004.pdf", rangee.findViewById<TextView>(R.id.tv_item_cmr).text.toString())
        rangee.findViewById<View>(R.id.btn_item_cmr).performClick()

        // le lecteur PDF du téléphone reçoit l'URI du FileProvider et lit le document
        val vue = lancement(ecran)
        assertEquals(Intent.ACTION_VIEW to "application/pdf", vue.action to vue.type)
        assertEquals("com.bralenix.aloha.provider", vue.data!!.authority)
        // Reading the URI through the content resolver returns exactly the bytes of
        // stubs/lettre.pdf.
        assertArrayEquals(File("stubs/lettre.pdf").readBytes(), app.contentResolver.openInputStream(vue.data!!)!!.readBytes())
    }
}
