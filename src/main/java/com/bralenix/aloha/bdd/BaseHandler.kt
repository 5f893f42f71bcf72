/*
 * Opens, closes and queries a SQLite database taken from a DBHandler, and logs each step with a
 * timestamp. Callers open a handle with ouvrirEnLecture or ouvrirEnEcriture, pass it to requete or
 * requeteBrute, then hand the same handle to fermer.
 */
package com.bralenix.aloha.bdd

import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.util.Log

open class BaseHandler {

    fun ouvrirEnLecture(bdd: DBHandler): SQLiteDatabase {
        Log.i("BaseHandler", "ouvrirlabaseEnLecture   " + System.currentTimeMillis())
        return bdd.readableDatabase
    }

    fun ouvrirEnEcriture(bdd: DBHandler): SQLiteDatabase {
        Log.i("BaseHandler", "ouvrirlabaseEnEcriture  " + System.currentTimeMillis())
        return bdd.writableDatabase
    }

    fun fermer(db: SQLiteDatabase) {
        Log.i("BaseHandler", "fermerlasebase   " + db.isOpen + " " + System.currentTimeMillis())
        db.close()
    }

    fun requete(
        db: SQLiteDatabase,
        table: String,
        columns: Array<out String?>,
        selection: String?,
        selectionArgs: Array<out String?>?,
        groupBy: String?,
        having: String?,
        orderBy: String?
    ): Cursor {
        // Null selection arguments are logged as an empty string, but the query still receives the
        // unmodified array, null or not.
        val selectionArgsStr = selectionArgs?.joinToString() ?: ""
        Log.i(
            "BaseHandler",
            "table $table selection $selection selectionArgs $selectionArgsStr"
        )
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy)
    }

    fun requeteBrute(db: SQLiteDatabase, sql: String): Cursor {
        Log.i("requeteBrute", sql)
        // No bind arguments are passed, so the SQL string must already hold every value it needs.
        return db.rawQuery(sql, null)
    }
}
