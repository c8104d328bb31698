package elnevo.interred.de.apppublishing.utils

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/** The legacy database of PDF files cached by former versions of the app; read and cleared only. */
class CacheDBReader(context: Context) : SQLiteOpenHelper(context, "pdf_cache.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE IF NOT EXISTS pdf_file_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, pdf_url TEXT, file_path TEXT)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }
}
