/*
 * Creates and opens the local SQLite database, which holds one table with an integer primary key
 * and a phone text column. Any version change drops that table and rebuilds it empty, so stored
 * phone rows do not survive an upgrade or a downgrade.
 */
package com.zalredex.christianlove.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns

import com.zalredex.christianlove.db.DbContract.Entry

class DbHelper(context: Context) : SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {

    /**
     * _ID is the BaseColumns name, so rows carry Android's standard row id column. As INTEGER
     * PRIMARY KEY, SQLite fills it automatically when an insert leaves it null.
     */
    private val SQL_CREATE_ENTRIES =
        "CREATE TABLE ${Entry.TABLE_NAME} (" +
                "${BaseColumns._ID} INTEGER PRIMARY KEY," +
                "${Entry.COLUMN_NAME_PHONE} TEXT)"

    private val SQL_DELETE_ENTRIES =
        "DROP TABLE IF EXISTS ${Entry.TABLE_NAME}"

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        // Discards the stored data and recreates the table
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }
    /**
     * Without this override SQLiteOpenHelper throws when the stored version is higher than
     * DATABASE_VERSION. Here a downgrade gets the same drop and recreate as an upgrade.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    companion object {
        const val DATABASE_VERSION = 1
        const val DATABASE_NAME = "ChristianLove.db"
    }
}
