/*
 * Signs the user in. On creation it either submits stored credentials at once or shows a form,
 * with already-known fields pre-filled and hidden. connexion() copies any form input into
 * appDonnees and sends a login request through WebServices. On an "ok" reply it stores the owner
 * and GCM ids and opens ListeMissionsActivity. Whether the form was inflated is tracked by
 * etUtilisateur being null: afficherFormulaire relies on this to relaunch the activity with the
 * "reinitialisation" extra after a failed direct attempt.
 */
package com.bralenix.aloha.controleurs

import android.app.ProgressDialog
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText

import com.bralenix.aloha.R
import com.bralenix.aloha.Reponse
import com.bralenix.aloha.ResultatConnexion
import com.bralenix.aloha.controleurs.abstraits.ParentActivity
import com.bralenix.aloha.services.WebServices
import com.bralenix.aloha.utils.Cryptage
import com.bralenix.aloha.utils.MethodesCommunes

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ConnexionActivity : ParentActivity() {

    /**
     * These stay null on the direct path, because the layout is never inflated there.
     */
    private var etUtilisateur: EditText? = null
    private var etMdp: EditText? = null
    private var etExploitation: EditText? = null
    private var etHote: EditText? = null
    private var etPort: EditText? = null

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The direct path needs the "reinitialisation" extra to be absent and all five stored
        // values to be non-empty. A single blank value, such as an empty port, falls through to
        // the form.
        if (!intent.hasExtra("reinitialisation") &&
            !appDonnees!!.utilisateur.isNullOrEmpty() &&
            !appDonnees!!.exploitation.isNullOrEmpty() &&
            !appDonnees!!.hote.isNullOrEmpty() &&
            !appDonnees!!.port.isNullOrEmpty() &&
            !appDonnees!!.motdepasse.isNullOrEmpty()
        ) {
            // Aller directement à la prochaine activité si déjà remplis
            connexion()
            // Returning here skips the pre-fill below, which dereferences the still-null view
            // fields with !! and would throw.
            return
        } else {
            setContentView(R.layout.activity_connexion)
            etUtilisateur = findViewById(R.id.et_utilisateur)
            etMdp = findViewById(R.id.et_mdp)
            etExploitation = findViewById(R.id.et_exploit)
            etHote = findViewById(R.id.et_hote)
            etPort = findViewById(R.id.et_port)

        }


        //Pré-remplir tous les champs
        etUtilisateur!!.setText(appDonnees!!.utilisateur)
        etExploitation!!.setText(appDonnees!!.exploitation)
        // Exploitation, host and port are hidden once they hold a stored value, so a returning
        // user usually sees only the user name and password. In that case focus moves to the
        // password.
        if (etExploitation!!.text.isNotEmpty()) {
            etExploitation!!.visibility = View.GONE
            etMdp?.requestFocus()
        }
        etHote!!.setText(appDonnees!!.hote)
        if (etHote!!.text.isNotEmpty()) {
            etHote!!.visibility = View.GONE
        }
        etPort!!.setText(appDonnees!!.port)
        if (etPort!!.text.isNotEmpty()) {
            etPort!!.visibility = View.GONE
        }

        val gradient = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(
                Color.parseColor("#3C3CFF"),
                Color.parseColor("#F165A1"),
                Color.parseColor("#F0A96B")
            )
        )
        // find the Button by ID
        val btnConnexion = findViewById<Button>(R.id.btn_connexion)

        // The three-colour left-to-right gradient replaces whatever background the layout gives
        // the button.
        btnConnexion.setBackgroundDrawable(gradient);
    }

    /**
     * Vider le champ de saisie du mot de passe au retour sur l'écran
     */
    override fun onResume() {
        super.onResume()
        // Clears the password whenever the screen comes back, for example when returning from the
        // mission list. On the direct path etMdp is null and nothing happens.
        etMdp?.setText("");
    }

    /**
     * Appui sur le bouton "Se connecter"
     */
    fun seConnecter(view: View) {
           // The View parameter lets this act as a click handler; its value is not used.
           connexion()
    }


    /**
     * Soumettre à l'API la connexion de l'utilisateur afin de récupérer l'idProprietaire et le tokenGcm
     */
    fun connexion() {

        if (!MethodesCommunes.isConnected(this@ConnexionActivity)){
            // On OK, onResume clears the password and afficherFormulaire opens the form if none is
            // shown yet.
            val alertDialog = MethodesCommunes.okDialog(this,"Pas de connexion internet", "Des données mobiles ou du wifi sont requis pour accéder à l'application.") {
                onResume()
                afficherFormulaire()
            }
            alertDialog.show()
        } else {
            val progressDialog = ProgressDialog(this)
            progressDialog.setMessage("Connexion...")
            progressDialog.show()

            val liste = Intent(this, ListeMissionsActivity::class.java)

            // Enregistrement des saisies
            if (etUtilisateur != null) {
                // Form values overwrite the stored ones only when the form exists. On the direct
                // path the stored values are sent unchanged. The password is kept here as typed
                // and is hashed only for the request.
                appDonnees!!.utilisateur = etUtilisateur!!.text.toString()
                appDonnees!!.hote = etHote!!.text.toString()
                appDonnees!!.exploitation = etExploitation!!.text.toString()
                appDonnees!!.port = etPort!!.text.toString()
                appDonnees!!.motdepasse = etMdp!!.text.toString()
            }

            val services =
                WebServices(this, appDonnees!!, dbHandler).build()

            // The password goes out as its SHA-256 hash. The last location date, time and
            // coordinates are sent along with the login.
            val reponse = services.connexion(
                appDonnees!!.exploitation!!,
                appDonnees!!.utilisateur!!,
                Cryptage.sha256(appDonnees!!.motdepasse!!),
                appDonnees!!.derDateLoc,
                appDonnees!!.derHeureLoc,
                appDonnees!!.longitude,
                appDonnees!!.latitude
            )
            Log.i("CONNEXION", reponse.request().url().encodedPath())

            // enqueue returns immediately. Retrofit delivers these callbacks later on the Android
            // main thread, so they can show dialogs directly.
            reponse.enqueue(object : Callback<Reponse<ResultatConnexion>> {
                override fun onResponse(
                    call: Call<Reponse<ResultatConnexion>>,
                    response: Response<Reponse<ResultatConnexion>>
                ) {
                    // pas de corps quand le portail répond par une erreur HTTP
                    val r = response.body()
                    var resultat: ResultatConnexion? = null

                    // r is null on an HTTP error, so the safe call sends that case to the else
                    // branch. The dialog text then falls back to response.message().
                    if (r?.codeRetour == "ok") {
                        resultat = r.resultat

                        // sauvegarder idProprietaire + idGcm
                        if (resultat != null) {
                            // If the reply is "ok" but resultat is null, nothing further happens:
                            // the progress dialog stays up and no screen opens.
                            appDonnees!!.idProprietaire = resultat.proprietaireId
                            appDonnees!!.idGCM = resultat.gcm_id

                            // The ids are saved before navigating, so the next screen can read
                            // them from appDonnees.
                            appDonnees!!.ecrireParamConnexion()
                            startActivity(liste)
                        }
                    } else {
                        Log.i("CONNEXION", "Echec : " + r?.codeRetour)
                        progressDialog.dismiss()

                        MethodesCommunes.okDialog(
                            this@ConnexionActivity,
                            "Echec de la connexion",
                            r?.codeRetour ?: response.message()
                        ) { afficherFormulaire() }
                            .show()
                    }
                }

                override fun onFailure(call: Call<Reponse<ResultatConnexion>>, t: Throwable) {
                    Log.i(
                        "CONNEXIONACTIVITY",
                        "onFailure : échec de la connexion , ne passe pas dans onResponse",
                        t
                    )
                    // The comparison is by exact class name, so subclasses of the timeout
                    // exception take the else branch. On a timeout the mission list still opens
                    // after 3000 ms, without a successful login and without dismissing the
                    // progress dialog.
                    if (t.javaClass.name == "java.net.SocketTimeoutException") {
                        MethodesCommunes.okDialog(
                            this@ConnexionActivity,
                            "Erreur de la connexion",
                            "Vérifiez que vous avez du réseau"
                        ) { }.show()
                        // Aller à la liste
                        val handler = Handler(Looper.getMainLooper())
                        handler.postDelayed(Runnable {
                            startActivity(liste) // Aller à la prochaine activité
                        }, 3000)

                    } else {
                        // Any other failure, such as an unreachable or malformed host, leaves the
                        // user on this screen with the form offered again.
                        progressDialog.dismiss()

                        MethodesCommunes.okDialog(
                            this@ConnexionActivity,
                            "Echec de la connexion",
                            "Vérifiez si tous les champs ont bien été remplis."
                        ) { afficherFormulaire() }.show()
                    }

                }

            })
        }
    }

    /**
     * Après l'échec d'une connexion directe (écran sans champs), ouvre le formulaire pré-rempli
     */
    private fun afficherFormulaire() {
        // This only acts on the direct path. When the form is already shown it stays as it is.
        // finish() removes the empty instance so Back does not return to it.
        if (etUtilisateur == null) {
            startActivity(Intent(this, ConnexionActivity::class.java).putExtra("reinitialisation", "true"))
            finish()
        }
    }
}
