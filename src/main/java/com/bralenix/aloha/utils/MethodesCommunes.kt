/*
 * Checks whether a network is usable with the API that suits the device's Android version, and
 * builds Ok and Yes/No alert dialogs that run lambdas passed in by the caller. Only the oldest
 * branch of isConnected uses okDialog, to report an exception's message. okDialog returns an
 * unshown builder, so the caller must show it. Both confirmDialog overloads build the dialog and
 * show it at once.
 */
package com.bralenix.aloha.utils

import android.app.AlertDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build

/**
 * fichier contenant des méthodes utilisables à partir d'ici
 */

object MethodesCommunes {

    //-------------------------------------------
    // test si pas de connexion
    //-------------------------------------------
    fun isConnected(c:Context): Boolean {

        // From API 29, the answer comes from the capabilities of the active network. It is true
        // only for cellular, Wi-Fi or Ethernet transport, and any other transport gives false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val cm =
                c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network, the capabilities are null and the result is false.
            val capabilities =cm.getNetworkCapabilities(cm.activeNetwork)
            return capabilities != null &&
                            (
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
                            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) )
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // For API 21 to 28, there is no check of the transport type.
            val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // API 21 to 28: the active network must be connected.
            return cm.activeNetworkInfo?.isConnected == true
        } else {
            try {
                val cm = c.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netinfo = cm.activeNetworkInfo
                // Below API 21, a connecting network also counts. Besides the active network,
                // Wi-Fi or mobile must itself be connected or connecting.
                if (netinfo != null && netinfo.isConnectedOrConnecting) {
                    val wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    val mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
                    return (mobile != null && mobile.isConnectedOrConnecting)
                            || (wifi != null && wifi.isConnectedOrConnecting)
                } else return false
            } catch (e: Exception) {
                // A dialog appears only if the exception has a message. In either case the result
                // is false.
                e.message?.let {
                    okDialog(c, "Pas de connexion internet", it) {}.show()
                }
                return false
            }
        }
    }

    //-------------------------------------------------
    // boite Ok avec message d'erreur
    //-------------------------------------------------
    fun okDialog(c:Context, titre:String, message:String, action:()->Unit): AlertDialog.Builder {
        // The builder is returned unshown, so the caller must call show(), as isConnected does.
        val builder= AlertDialog.Builder(c)
        builder.setTitle(titre)
        builder.setMessage(message)
        // Clicking Ok runs the action, and the dialog then closes.
        builder.setPositiveButton("Ok"){_,_ -> action()}
        return builder
    }


    //----------------------------------------------------------------
    // boite de confirmation Oui/Non
    //----------------------------------------------------------------
    fun confirmDialog(c:Context,message:String, action:()->Unit):Unit{
        val builder= AlertDialog.Builder(c)
        builder.setTitle("Confirmation")
        builder.setMessage(message)
        builder.setPositiveButton("OUI"){_,_ -> action()}
        // NON only closes the dialog. Cancelling with back does not run the action either.
        builder.setNegativeButton("NON"){_,_ ->  }
        val dialog = builder.create()
        dialog.show()
    }

    //----------------------------------------------------------------
    // boite de confirmation Oui/Non avec action pour OUI et fonction pour NON
    //----------------------------------------------------------------
    fun confirmDialog(c:Context, message:String, actionOui:()->Unit, actionNon:()->Unit):Unit{
        val builder= AlertDialog.Builder(c)
        builder.setTitle("Confirmation")
        builder.setMessage(message)
        builder.setPositiveButton("OUI"){_,_ -> actionOui()}
        // Cancelling with back or an outside tap runs neither lambda, not even actionNon.
        builder.setNegativeButton("NON"){_,_ ->   actionNon()}
        val dialog = builder.create()
        dialog.show()
    }

}
