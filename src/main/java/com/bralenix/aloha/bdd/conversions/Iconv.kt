/*
 * Pairs a model type with its database row form, both directions.
 */
package com.bralenix.aloha.bdd.conversions

import android.content.ContentValues
import android.database.Cursor

interface Iconv<T> {
    fun dtoEnOrm(type : T, id : String) : ContentValues

    fun enregEnDto(cursor: Cursor) : T?
}
