/*
 * Declares the Room database, creates its single process-wide instance and empties it on demand.
 * getInstance builds the database once under a lock. When the database file is first created, a
 * callback adds the tables that have no Room entity, which the content provider reaches by name.
 * nukeMyDatabaseBesidesEntryPointURL works on the instance that getInstance built, so it does
 * nothing before the first getInstance call.
 */
package appublishingnewsv2.interred.de.datalibrary.database.standard

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityAd
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityContent
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityFeature
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityHtAccess
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityImage
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityOfflineDocument
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPermission
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPushScreen
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityUser

/**
 * The app's database. Tables with an entity are Room's; the tables that the content provider reaches
 * only by name are created by plain SQL when the database is created.
 */
@Database(entities = [EntityHtAccess::class, EntityPermission::class, EntityRegion::class, EntityUser::class,
    EntityContent::class, EntityImage::class, EntityOfflineDocument::class, EntityAd::class, EntityFeature::class,
    EntityFeatureConfig::class, EntityPushScreen::class, EntityGeneralConfig::class], version = 31, exportSchema = false)
abstract class DatabaseStandard : RoomDatabase() {
    abstract fun daoHtAccessTable(): DaoHtAccessTable
    abstract fun daoOfflineCacheTable(): DaoOfflineCacheTable
    abstract fun daoPermissions(): DaoPermissions
    abstract fun daoRegions(): DaoRegions
    abstract fun daoContentTable(): DaoContentTable
    abstract fun daoImageTable(): DaoImageTable
    abstract fun daoUser(): DaoUser
    abstract fun daoGeneralConfig(): DaoGeneralConfig
    abstract fun daoAdConfig(): DaoAdConfig
    abstract fun daoFeatureTable(): DaoFeatureTable
    abstract fun daoFeatureConfigTable(): DaoFeatureConfigTable
    abstract fun daoPushScreenTable(): DaoPushScreenTable

    companion object {
        /**
         * SQLite column default: strftime('%s','now') gives the current epoch seconds, and
         * multiplying by 1000 makes it epoch milliseconds. This is the same unit the Room entities
         * use for their timestamp defaults.
         */
        private const val NOW = "DEFAULT (strftime('%s','now')*1000)"
        /**
         * Each entry is a table name followed by its column list, and onCreate puts "CREATE TABLE
         * IF NOT EXISTS " in front of it, so each entry must form valid SQL with that prefix.
         * Room's schema does not include these tables, so Room neither validates nor migrates
         * them.
         */
        private val TABLES = arrayOf(
                "URLS (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT UNIQUE, VALUE TEXT)",
                "ADDITIONAL_DATASOURCES (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT UNIQUE, VALUE TEXT)",
                "PURCHASES (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, name TEXT, description TEXT, duration INTEGER, deactivated BOOLEAN, visible BOOLEAN)",
                "ACCESS_GROUPS (_id INTEGER PRIMARY KEY AUTOINCREMENT, id TEXT UNIQUE, name TEXT, description TEXT, deactivated BOOLEAN, visible BOOLEAN)",
                "REGION_IDS (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT, VALUE TEXT)",
                "ACCESSGROUP_REGIONID_MAPPING (_id INTEGER PRIMARY KEY AUTOINCREMENT, accessgroup_id TEXT, region_id TEXT)",
                "PURCHASE_ACCESSGROUP_MAPPING (_id INTEGER PRIMARY KEY AUTOINCREMENT, accessgroup_id TEXT, region_id TEXT)",
                "SUPPORTED_SERVERS (_id INTEGER PRIMARY KEY AUTOINCREMENT, server_adress TEXT, salt TEXT)",
                "media_icons (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, type TEXT, checksum TEXT, path TEXT)",
                "kill_screen (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT, deactivate_app BOOLEAN, display_freq TEXT, link_title TEXT, link_text TEXT, link_active BOOLEAN, link_url TEXT, date_from TEXT, date_to TEXT)",
                "pdf_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, pdf_overline TEXT, pdf_headline TEXT, pdf_region TEXT, pdf_date TEXT, pdf_thumbnail TEXT, pdf_url TEXT UNIQUE, file_path TEXT, timestamp INTEGER $NOW)",
                "svg_cache (_id INTEGER PRIMARY KEY AUTOINCREMENT, svg_url TEXT UNIQUE, svg_content TEXT, timestamp INTEGER $NOW)",
                "gdpr_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, headline TEXT, maintext TEXT, boxtext TEXT, buttontext TEXT, date TEXT)",
                "GRID (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT UNIQUE, VALUE TEXT)",
                "RESSORTS (_id INTEGER PRIMARY KEY AUTOINCREMENT, KEY TEXT, VALUE TEXT, default_active TEXT)",
                "newsticker_urls (_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT UNIQUE, value TEXT)",
                "search (_id INTEGER PRIMARY KEY AUTOINCREMENT, source_type TEXT, template TEXT, my_set TEXT)")

        @Volatile
        private var INSTANCE: DatabaseStandard? = null

        /**
         * The instance is checked twice. The check outside the lock is the fast path once the
         * instance exists; the check inside it makes two threads that race on the first call build
         * only one instance. Both paths return a built instance despite the nullable type.
         */
        fun getInstance(context: Context): DatabaseStandard? {
            return INSTANCE ?: synchronized(this) {
                // Only the application context is kept, so the singleton holds no reference to an
                // activity.
                INSTANCE ?: Room.databaseBuilder(context.applicationContext, DatabaseStandard::class.java, "database_standard")
                        .allowMainThreadQueries()
                        .addCallback(object : Callback() {
                            // Room calls onCreate only when the database file is first created,
                            // not on every open. A table added to TABLES is therefore created here
                            // only for new databases. IF NOT EXISTS keeps the statement from
                            // failing on a table that already exists.
                            override fun onCreate(db: SupportSQLiteDatabase) {
                                for (table in TABLES) {
                                    db.execSQL("CREATE TABLE IF NOT EXISTS $table")
                                }
                            }
                        })
                        .build().also { INSTANCE = it }
            }
        }

        /** Empties every table but general_config, which keeps the app's entry point. */
        fun nukeMyDatabaseBesidesEntryPointURL() {
            // If no instance has been built yet, the method returns without doing anything.
            val db = INSTANCE?.openHelper?.writableDatabase ?: return
            // Besides general_config, this leaves out the bookkeeping tables of Android, SQLite
            // and Room. Keeping sqlite_sequence means AUTOINCREMENT ids continue after the purge:
            // if the last _id was 7, the next insert still gets 8.
            val cursor = db.query("SELECT name FROM sqlite_master WHERE type = 'table' AND name NOT IN ('general_config', 'android_metadata', 'sqlite_sequence', 'room_master_table')")
            val names = ArrayList<String>()
            while (cursor.moveToNext()) {
                names.add(cursor.getString(0))
            }
            cursor.close()
            // All names are read and the cursor is closed before any DELETE runs, so no delete
            // happens while the read on sqlite_master is still open.
            for (name in names) {
                // Only rows are removed, and the tables keep their schema. Each DELETE runs on its
                // own without a surrounding transaction, so a failure midway leaves the tables
                // before it empty and the rest untouched.
                db.execSQL("DELETE FROM `$name`")
            }
        }
    }
}
