/*
 * Hashes strings to lowercase hexadecimal and turns a bitmap into gzip-compressed Base64 JPEG
 * bytes; the two paths share no state and need no call order.
 */
package com.bralenix.aloha.utils

import android.graphics.Bitmap
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.zip.GZIPOutputStream

/**
 * hachage et compression de données
 */
object Cryptage  {

    //-----------------------------------------------------------------------------
    // hachage d'une chaîne en SHA256
    fun sha256(base:String) =  hashString( base,"SHA-256")

    //--------------------------------------
    // hachage selon l'algorithme donné, résultat en hexadécimal
    private fun hashString(base:String, algorithm: String): String {
        // The string is turned into bytes with Kotlin's default UTF-8 before hashing, so SHA-256
        // yields 32 bytes.
        val bytes  = MessageDigest.getInstance(algorithm).digest(base.toByteArray())
        var hexa=""
        bytes.forEach{
            // Each byte becomes two lowercase hex digits, with negative bytes printed unsigned (-1
            // gives "ff"), so SHA-256 gives 64 characters.
            hexa+= "%02x".format(it)
        }
        return hexa
    }

    //-------------------------------------------
    //transformation bitmap en Byte[]
    //-------------------------------------------
    fun bitmapToByteArray(bitmap:Bitmap):ByteArray{
        val bos=ByteArrayOutputStream()
        // JPEG at quality 50.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 50 ,bos)
        val bytePhoto=bos.toByteArray()
        // encodage en Base64
        val chaine64 = android.util.Base64.encodeToString(bytePhoto, android.util.Base64.DEFAULT)
        //---------------------------------------
        // compression chaine64
        var zipbos=ByteArrayOutputStream()
        try {
            val zip = GZIPOutputStream(zipbos)
            // The compressed content is the Base64 text, not the raw JPEG, so a reader must gunzip
            // and then Base64-decode.
            zip.write(chaine64.toByteArray())
            zip.close()
        }catch(ioe:IOException){
            // The error is only logged, and whatever bytes the stream holds are still returned.
            Log.e("CRYPTAGE","Methode bitmapToByteArray : Erreur I/O ecriture zip",ioe)
        }
        return zipbos.toByteArray()
    }
}
