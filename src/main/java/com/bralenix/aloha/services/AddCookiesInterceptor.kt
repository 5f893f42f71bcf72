/*
 * Adds a cookie header to every outgoing OkHttp request, built from the user and exploitation
 * values held by the application object.
 */
package com.bralenix.aloha.services

import android.content.Context

import com.bralenix.aloha.AppDonnees

import java.io.IOException

import okhttp3.Interceptor
import okhttp3.Response

class AddCookiesInterceptor(val context: Context) : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val builder = chain.request().newBuilder()
        val appDonnees = context.applicationContext as AppDonnees
        // Kotlin string concatenation writes a null property as the text null, and the code cookie
        // is always conducteur.
        builder.addHeader("cookie", "CONNEXION_USER_COOKIE=" + appDonnees.utilisateur + ";CONNEXION_TYPE_COOKIE=" + appDonnees.exploitation + ";CONNEXION_CODE_COOKIE=conducteur")
        return chain.proceed(builder.build())
    }
}
