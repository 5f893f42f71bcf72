/*
 * Base activity that the app's screens extend. It holds the shared application data object and a
 * database handler, and while the screen is visible it streams device locations into that shared
 * data. It also supplies the toolbar, the options menu and the dialogs that open the parameter,
 * signature and photo screens. onCreate has to run first, because it builds the location request
 * and callback that onStart relies on; onStart then checks permission and device settings before
 * subscribing, and onStop unsubscribes.
 */
package com.bralenix.aloha.controleurs.abstraits

import android.Manifest
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentSender
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.bralenix.aloha.AppDonnees
import com.bralenix.aloha.Mission
import com.bralenix.aloha.R
import com.bralenix.aloha.bdd.DBHandler
import com.bralenix.aloha.controleurs.ListePhotosActivity
import com.bralenix.aloha.controleurs.ParamActivity
import com.bralenix.aloha.controleurs.SignaturesActivity
import com.bralenix.aloha.controleurs.TableauDeBord
import com.bralenix.aloha.utils.DateHeure
import com.bralenix.aloha.utils.TypeMotif
import com.bralenix.aloha.utils.TypePhoto
import java.math.BigDecimal
import java.math.RoundingMode
import java.util.Date
import kotlin.system.exitProcess

open class ParentActivity : AppCompatActivity() {

    /**
     * Maps each motif label back to its TypeMotif, so a label picked in a list can be turned into
     * the enum value; its keys are the same labels as listMotifs, so the two must be kept in step.
     */
    val itemsMotifs = hashMapOf(
        TypeMotif.ADRINTROUVABLE.libelle to TypeMotif.ADRINTROUVABLE,
        TypeMotif.ADRFERMEE.libelle to TypeMotif.ADRFERMEE,
        TypeMotif.REFUS.libelle to TypeMotif.REFUS,
        TypeMotif.INCIDENT.libelle to TypeMotif.INCIDENT,
        TypeMotif.AUTRE.libelle to TypeMotif.AUTRE)

    // gestion GPS
    private val LOCATION_REQUEST_CODE = 10001
    /**
     * These are set in onCreate; touching them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var fusedLocationProviderClient: FusedLocationProviderClient
    private lateinit var locationRequest: LocationRequest
    private lateinit var locationCallback: LocationCallback

    /**
     * Motif labels in display order, so a list position chosen by the user indexes straight into
     * this array.
     */
    val listMotifs = arrayOf(
        TypeMotif.ADRINTROUVABLE.libelle,
        TypeMotif.ADRFERMEE.libelle,
        TypeMotif.REFUS.libelle,
        TypeMotif.INCIDENT.libelle,
        TypeMotif.AUTRE.libelle)

    /**
     * Built at field initialisation with this activity as context, before onCreate has run.
     */
    val dbHandler = DBHandler(this, null)
    var appDonnees: AppDonnees? = null

    /**
     * Empty body, so the back button does nothing in every subclass that does not override it.
     */
    override fun onBackPressed() {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        appDonnees = (application.applicationContext) as AppDonnees
        // init runs each time any screen built on this class is created.
        appDonnees!!.init()

        // gestion localisation de l'agent
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(this)
        locationRequest = LocationRequest.create()
        locationRequest.smallestDisplacement = appDonnees!!.distanceMAJ!!.toFloat()
        // The same distanceMAJ string is read here as minutes: "5" gives 5 * 60 * 1000 = 300000
        // ms, and a null value falls back to "1", giving 60000 ms.
        var delaiMAJ : Int = ((appDonnees!!.distanceMAJ) ?: "1").toInt() * 60 * 1000
        locationRequest.interval = delaiMAJ.toLong()
        // Fixed at 60000 ms, so updates requested elsewhere are accepted at most once a minute.
        locationRequest.fastestInterval = (1 * 60 * 1000).toLong()
        locationRequest.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

        // For each location in a batch, this overwrites the shared coordinates, stamps them with
        // the current date and time and persists them, so a batch of several writes each one in
        // turn and the last one stays in memory.
        locationCallback = object: LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult?) {
                if (locationResult == null) {
                    return
                }
                for (location in locationResult.getLocations()) {
                    // setScale(6, HALF_EVEN) keeps six decimals, e.g. 48.8566142 becomes
                    // "48.856614"; the result is stored as a string.
                    appDonnees!!.latitude = (BigDecimal(location.latitude).setScale(6, RoundingMode.HALF_EVEN)).toString()
                    appDonnees!!.longitude = (BigDecimal(location.longitude).setScale(6, RoundingMode.HALF_EVEN)).toString()

                    // The stamp is the time the callback runs, not the fix's own timestamp.
                    val dh = Date().time
                    var dateHeure = DateHeure.timeToDateSQL(dh)

                    appDonnees!!.derDateLoc = DateHeure.getDate(dateHeure)
                    appDonnees!!.derHeureLoc = DateHeure.getHeure(dateHeure, true)

                    appDonnees!!.ecrireLocalisation()
                }
            }
        }
    }

    override fun onStart() {
        super.onStart()
        // Only fine location is checked here; without it, a permission request is made and updates
        // start later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            checkSettingsAndStartLocationUpdates() // Si les autorisations sont accordées
        } else {
            askLocationPermission() // Demande à nouveau si elles ont été refusées par l'utilisateur
        }
    }

    override fun onStop() {
        super.onStop()
        // Unsubscribing here limits location tracking to the time the screen is visible.
        stopLocationUpdates()
    }

    private fun checkSettingsAndStartLocationUpdates() {
        // Vérifier les paramètres de localisation de l'appareil
        val request = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)
        val client = LocationServices.getSettingsClient(this)
        // The check is asynchronous; updates start only from the success listener below.
        val locationSettingsResponseTask = client.checkLocationSettings(request.build())

        locationSettingsResponseTask.addOnSuccessListener {
            // Les paramètres sont appropriés pour une localisation de haute précision
            startLocationUpdates()
        }

        // Only resolvable failures open the system settings dialog, with request code 1001; any
        // other failure leaves updates not started.
        locationSettingsResponseTask.addOnFailureListener { exception ->
            if (exception is ResolvableApiException) {
                try {
                    // Tentative de résoudre les paramètres de localisation sur l'appareil
                    exception.startResolutionForResult(this, 1001)
                } catch (sendEx: IntentSender.SendIntentException) {
                    // Gérer l'exception IntentSender
                    sendEx.printStackTrace()
                }
            }
        }
    }

    private fun startLocationUpdates() {
        // Returns without subscribing only when both fine and coarse location are denied.
        if (ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_COARSE_LOCATION)
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        // Results are delivered on the main looper, so the callback's writes to appDonnees happen
        // on the UI thread.
        fusedLocationProviderClient.requestLocationUpdates(
            locationRequest,
            locationCallback,
            Looper.getMainLooper())
    }

    private fun stopLocationUpdates() {
        fusedLocationProviderClient.removeLocationUpdates(locationCallback)
    }

    /**
     * Both branches send the same request with LOCATION_REQUEST_CODE, so the answer always arrives
     * in onRequestPermissionsResult.
     */
    private fun askLocationPermission() {
        // Vérifier si les autorisations ont déjà été accordées
        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            // Vérifier si l'utilisateur a déjà refusé les autorisations auparavant
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_REQUEST_CODE)
            } else {
                // Première demande, ou utilisateur est OK avec la demande
                ActivityCompat.requestPermissions(
                    this,
                    arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
                    LOCATION_REQUEST_CODE)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == LOCATION_REQUEST_CODE) {
            // Only one permission is requested, so only the first result is read; an empty array
            // counts as a refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Les autorisations ont été accordées, démarrer les mises à jour de localisation
                Log.i("LOCATION_PERMISSION", "acceptée")
                checkSettingsAndStartLocationUpdates()
            } else {
                // A refusal is only logged; the next onStart asks again.
                Log.i("LOCATION_PERMISSION", "non acceptée")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu) : Boolean {
        val inflater = menuInflater
        // Returning true lets the inflated menu be shown.
        inflater.inflate(R.menu.menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Only the parameters and disconnect items are handled here; any other id goes to the
        // superclass.
        return when (item.getItemId()) {
            R.id.action_param -> {
                actionParamActivity()
                true
            }
            R.id.action_deco -> {
                deconnexion()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Precondition: the current layout must contain a Toolbar with id toolbar, so subclasses call
     * this after setting their content view.
     */
    fun configToolbar() {
        // Set Toolbar to act as the action bar
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)

        // Hide the title in the action bar
        getSupportActionBar()!!.setDisplayShowTitleEnabled(false)

        // The navigation icon starts a new TableauDeBord activity on top of the stack rather than
        // returning to an existing one.
        toolbar.setNavigationOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View) {
                val intent = Intent(this@ParentActivity, TableauDeBord::class.java)
                startActivity(intent)
            }
        })
    }

    private fun actionParamActivity() {
        var intent = Intent(this, ParamActivity::class.java)
        startActivity(intent)
    }

    /**
     * Asks for confirmation; OUI closes every activity of the task and then ends the process with
     * code 0, while NON only calls onResume again.
     */
    private fun deconnexion() {
        val alertDialog = AlertDialog.Builder(this)
        alertDialog.setTitle("Confirmation")
        alertDialog.setMessage("Etes vous sûr de vouloir quitter l'application ?")
        alertDialog.setPositiveButton("OUI",
            DialogInterface.OnClickListener { dialog, which ->
                finishAffinity()
                exitProcess(0)
            })
        alertDialog.setNegativeButton("NON",
            DialogInterface.OnClickListener { dialog, which -> onResume() })

        val alert = alertDialog.create()
        alert.show()
    }

    /**
     * Default just prints a trace; subclasses override it, and its View parameter fits the
     * signature of a click handler.
     */
    open fun actionValider(view: View) {
        println("dans ParentActivity . actionValider()")
    }

    /**
     * Single-choice list with nothing preselected (-1): position 0 opens electronic signing,
     * position 1 opens the photo list with the CMR type; the dialog closes after either choice,
     * and a null mission throws at !!.
     */
    fun avantAppelLettreVoiture(mission: Mission?, positionMotif: Int) {
        val values = arrayOf<CharSequence>("Signer Lettre de voiture électronique", "Prendre en photo une lettre de voiture")
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Sélectionnez un type de lettre de voiture")
        builder.setSingleChoiceItems(values, -1) { dialogInterface, item ->
            when (item) {
                0 -> appelSignaturesElectroniques(mission, positionMotif)
                1 -> actionPhotos(TypePhoto.CMR.code, mission!!.id.toString(), positionMotif)
            }
            dialogInterface.dismiss()
        }
        val alert = builder.create()
        alert.show()
    }

    fun appelSignaturesElectroniques(mission: Mission?, positionMotif: Int) {
        val intent = Intent(this, SignaturesActivity::class.java)
        // The mission id goes in with its own type here but as a String in actionPhotos, so each
        // receiving screen must read it with the matching getter.
        intent.putExtra("mission_id", mission!!.id)
        intent.putExtra("positionMotif", positionMotif)
        startActivity(intent)
    }

    /**
     * The extra keys "type", "mission_id" and "positionMotif" are what the photo screen receives,
     * so they must match what that screen reads.
     */
    fun actionPhotos(typePhoto: String, idMission: String, positionMotif: Int) {
        val intent = Intent(this, ListePhotosActivity::class.java)
        intent.putExtra("type", typePhoto)
        intent.putExtra("mission_id", idMission)
        intent.putExtra("positionMotif", positionMotif)
        startActivity(intent)
    }
}
