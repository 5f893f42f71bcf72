/*
 * ParamActivity is a settings form. onCreate binds six widgets and fills them from the shared
 * appDonnees object that ParentActivity provides. valider calls majParam, which copies the widget
 * states back into appDonnees and saves them with ecrireParamApp. It then opens
 * ListeMissionsActivity. appDonnees, and its notification and emballages flags, must be non-null
 * here, or the !! operators throw.
 */
package com.bralenix.aloha.controleurs

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.RadioButton
import android.widget.Switch

import com.bralenix.aloha.R
import com.bralenix.aloha.controleurs.abstraits.ParentActivity

class ParamActivity : ParentActivity() {

    private lateinit var swNotifications : Switch
    private lateinit var rbStockInterne : RadioButton
    private lateinit var rbStockCarteSD : RadioButton
    private lateinit var etDistance : EditText
    private lateinit var etFrequence : EditText
    private lateinit var swEmballages : Switch

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_param)
        configToolbar()

        this.swNotifications = findViewById(R.id.sw_notif)
        this.rbStockInterne = findViewById(R.id.rb_interne)
        this.rbStockCarteSD = findViewById(R.id.rb_cartesd)
        this.etDistance = findViewById(R.id.et_dist)
        this.etFrequence = findViewById(R.id.et_freq)
        this.swEmballages = findViewById(R.id.sw_emballage)

        // initalisation des données
        this.swNotifications.isChecked = appDonnees!!.notification!!
        // Only "interne" and "cartesd" set the radio buttons; any other value leaves both as the
        // layout defines them.
        when (appDonnees!!.stockagePhoto){
            "interne" -> {
                rbStockInterne.isChecked = true
                rbStockCarteSD.isChecked = false
            }
            "cartesd" -> {
                rbStockCarteSD.isChecked = true
                rbStockInterne.isChecked = false
            }
        }
        // Both values are shown through toString, while majParam writes back the raw field text.
        this.etDistance.setText(appDonnees!!.distanceMAJ.toString())
        this.etFrequence.setText(appDonnees!!.frequenceMAJ.toString())
        this.swEmballages.isChecked = appDonnees!!.emballages!!
    }

    /**
     * Validation des paramètres de l'application
     *
     */
    fun valider(view: View){
        this.majParam()
        val intent = Intent(this, ListeMissionsActivity::class.java)
        startActivity(intent)
    }

    /**
     * Mise à jour de l'objet AppDonnees
     */
    private fun majParam(){
        this.appDonnees!!.notification = this.swNotifications.isChecked
        // The storage choice has two outcomes: unless the SD card button is checked, "interne" is
        // stored, even when neither button is checked.
        if (this.rbStockCarteSD.isChecked){
            this.appDonnees!!.stockagePhoto = "cartesd"
        } else{
            this.appDonnees!!.stockagePhoto = "interne"
        }
        // The text is assigned as typed, with no parsing or range check here.
        this.appDonnees!!.distanceMAJ = this.etDistance.text.toString()
        this.appDonnees!!.frequenceMAJ = this.etFrequence.text.toString()
        this.appDonnees!!.emballages = this.swEmballages.isChecked
        this.appDonnees!!.ecrireParamApp()
    }

}
