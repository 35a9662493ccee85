// Stand-in for the phone's contacts provider (authority com.android.contacts): one SQLite table of
// phone rows (_id, contact_id, data1) behind both Data.CONTENT_URI and Phone.CONTENT_URI. Query,
// update and delete take the caller's projection, selection and arguments; insert lets the host put
// contacts in. The start and the tests register it under Robolectric; a test may subclass it.
package com.android.providers.contacts

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

open class ContactsProvider : ContentProvider() {
    private lateinit var database: SQLiteDatabase

    override fun onCreate(): Boolean {
        database = SQLiteDatabase.create(null)
        database.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER NOT NULL, data1 TEXT)")
        return true
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?,
        selectionArgs: Array<String>?, sortOrder: String?
    ): Cursor = database.query("data", projection, selection, selectionArgs, null, null, sortOrder)

    /**
     * The platform provider needs a raw_contact_id and a mimetype for a Data insert and treats
     * contact_id as read-only; this stub stores contact_id straight from the values.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, database.insertOrThrow("data", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) =
        database.update("data", values, selection, selectionArgs)

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) =
        database.delete("data", selection, selectionArgs)

    override fun getType(uri: Uri): String? = null
}
