package com.bralenix.aloha.utils

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DateHeure {
    //--------------------------------------------------------
    // transormation variable Time en DateFR
    fun timeToDateFR(time:Long): String {
        val timeFormat="dd/MM/yyyy HH:mm:ss"
        val sdf = SimpleDateFormat(timeFormat, Locale.FRANCE)
        // A Long is formatted as epoch milliseconds in the device's default time zone.
        return sdf.format(time)
    }

    //--------------------------------------------------------
    // transormation variable Time en DateSQL
    fun timeToDateSQL(time:Long): String {
        val timeFormat="yyyy-MM-dd HH:mm:ss"
        val sdf = SimpleDateFormat(timeFormat, Locale.FRANCE)
        return sdf.format(time)
    }
    //--------------------------------------------------------
    // transormation dateSQL au format FR
    fun dateSqlToFr(dateSql:String):String{
        val dateFr=dateSql.split(" ")[0]
        // Expects "yyyy-MM-dd" at the start: day at characters 8-9, month 5-6, year 0-3. Throws if
        // the date part is under 10 characters.
        return "${dateFr.substring(8,10)}/${dateFr.substring(5,7)}/${dateFr.substring(0,4)}"
    }

    //-----------------------------------------------------------------------------
    // passage de date SQL en variable Time
    //-----------------------------------------------------------------------------
    fun dateEtHeureSQLToTime(date:String, heure:String):Long{
        val dateTab=date.split("-")
        // Strips a single leading zero, so "07" gives "7" and "00" gives "0", never an empty
        // string.
        val jour=if(dateTab[2].startsWith("0")){dateTab[2].replaceFirst("0", "")} else dateTab[2] //enlever le 0 devant colonne jour
        val mois=if(dateTab[1].startsWith("0")){dateTab[1].replaceFirst("0", "")}else dateTab[1] //enlever le 0 devant colonne mois
        val annee=dateTab[0].toInt()
        val heureTab=heure.split(":")
        val heures=if(heureTab[0].startsWith("0")){heureTab[0].replaceFirst("0", "")} else heureTab[0] //enlever le 0 devant colonne heures
        val minutes=if(heureTab[1].startsWith("0")){heureTab[1].replaceFirst("0", "")} else heureTab[1] //enlever le 0 devant colonne minutes
        val secondes=heureTab.getOrElse(2) { "0" }
        // The month is 0-based and the year counts from 1900. Local time zone. Missing seconds
        // count as 0. The constructor is lenient, so day 32 rolls into the next month.
        return Date (annee-1900,mois.toInt()-1,jour.toInt(),heures.toInt(),minutes.toInt(),secondes.toInt()).time
    }

    //--------------------------------------
    //passage de dateSQL en Long Time
    //--------------------------------------
    fun dateSQLToTime(dateStr:String):Long{
        val dateTab=dateStr.split("-")
        val jour=if(dateTab[2].startsWith("0")){dateTab[2].replaceFirst("0", "")} else dateTab[2] //enlever le 0 devant colonne jour
        val mois=if(dateTab[1].startsWith("0")){dateTab[1].replaceFirst("0", "")}else dateTab[1] //enlever le 0 devant colonne mois
        val annee=dateTab[0].toInt()
        // Midnight, local time.
        return Date (annee-1900,mois.toInt()-1,jour.toInt(),0,0).time
    }

    //--------------------------------------
    // passage de date au format FR en Time
    //--------------------------------------
    fun dateFRToTime(dateStr:String):Long{
        // Expects "dd/MM/yyyy". A missing part throws.
        val dateTab=dateStr.split("/")
        val jour=if(dateTab[0].startsWith("0")){dateTab[0].replaceFirst("0", "")} else dateTab[0] //enlever le 0 devant colonne jour
        val mois=if(dateTab[1].startsWith("0")){dateTab[1].replaceFirst("0", "")}else dateTab[1] //enlever le 0 devant colonne mois
        val annee=dateTab[2].toInt()
        return Date (annee-1900,mois.toInt()-1,jour.toInt(),0,0).time
    }

    //-----------------------------------------------------------
    // transformation format date de SQL en FR
    //-----------------------------------------------------------
    fun dateHeureSQLToFR (dateheure:String):String {
        val date=dateheure.substringBefore(" ")
        val heure=dateheure.substringAfter(" ")
        val time=dateEtHeureSQLToTime(date,heure)
        return timeToDateFR(time)
    }

    //--------------------------------------
    // extraire date
    //--------------------------------------

    fun getDate(dateHeure:String):String{
        // Returns "" when there is no space.
        return dateHeure.substringBeforeLast(" ","")
    }
    //--------------------------------------
    // extraire heure
    //--------------------------------------
    fun getHeure(dateHeure:String, secondes:Boolean):String{
        // Throws when there is no space. Without seconds, "HH:mm:ss" gives "HH:mm", and "" if
        // there is no colon.
        return if(secondes)
                    dateHeure.split(" ")[1]
                else
                     dateHeure.split(" ")[1].substringBeforeLast(":","")
    }

}
