/*
 * Shows the entries of the CMR directory as a list and opens a chosen one as a PDF in an external
 * viewer. onCreate turns each entry listed by Fichier into a Cmr and hands the list to CmrAdapter.
 * Given a view, actionOuvrirPdf reads a file name from the button's tag, resolves it against the
 * same directory and passes it to a viewer through FileProvider. Both paths depend on
 * repertoireCmr, so an empty directory value affects both.
 */
package com.bralenix.aloha.controleurs

import android.content.Intent
import android.os.Bundle
import android.os.StrictMode
import android.view.View
import android.widget.ImageButton

import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bralenix.aloha.Cmr
import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.controleurs.adapteurs.CmrAdapter
import com.bralenix.aloha.utils.Fichier

import java.io.File

/**
 * Activité listant les CMR et ouvrant leurs PDF
 */
class CmrActivity : ParentActivity() {

    private var recyclerView: RecyclerView? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_cmr)

        configToolbar() // Action bar

        val recyclerView = findViewById<RecyclerView>(R.id.liste_cmr_recycler_view)
        var lstCmrs = ArrayList<Cmr>()
        var fichier = Fichier()
        // Each listed entry becomes a Cmr with 0 and an empty string as its other arguments.
        var fichiers = fichier.listerRepertoire(repertoireCmr())
        fichiers.forEach {
            var cmr = Cmr(0, it, "")
            lstCmrs.add(cmr)
        }

        val adapter = CmrAdapter(this, lstCmrs)
        val manager = LinearLayoutManager(this)
        recyclerView.layoutManager = manager
        recyclerView.adapter = adapter
    }

    fun actionOuvrirPdf(view: View?){
        // The view must be, or contain, btn_item_cmr; a null view throws here.
        val button = view!!.findViewById<ImageButton>(R.id.btn_item_cmr)
        val tag = button.tag.toString()
        // If repertoireCmr returns an empty string, the path becomes "/" followed by the tag, so a
        // tag of a.pdf gives /a.pdf.
        val fichier = File(repertoireCmr()+ "/"+ tag)

        try {
            // Calls the StrictMode method by reflection; any failure is only printed, and the
            // method goes on to build the URI.
            val m = StrictMode::class.java.getMethod("disableDeathOnFileUriExposure")
            m.invoke(null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The authority must match the provider declared for packageName + ".provider", and the
        // file must lie under its configured paths; otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            this,
            applicationContext.packageName + ".provider",
            fichier
        )

        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The read grant lets the receiving viewer open the content URI without needing its own
        // storage access.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.setDataAndType(uri, "application/pdf")

        startActivity(intent)
    }
    /**
     * @return le chemin du répertoire des CMR
     */
    private fun repertoireCmr(): String
    {
       // Returns an empty string when appDonnees or its repertoireCmr is null.
       return appDonnees?.repertoireCmr ?: ""
    }
}
