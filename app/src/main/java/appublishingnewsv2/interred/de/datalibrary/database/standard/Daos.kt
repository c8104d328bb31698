/*
 * Room data access objects for the app's database, one per table, all obtained from
 * DatabaseStandard. Room generates their code from the SQL in the annotations. Most inserts use
 * REPLACE, so a row that collides with a primary key or a unique index overwrites the stored row
 * instead of failing. DaoPermissions is an abstract class rather than an interface so that it can
 * carry one method with a body, which swaps the whole permission set in one transaction.
 */
package appublishingnewsv2.interred.de.datalibrary.database.standard

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityAd
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityContent
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityFeature
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityFeatureConfig
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityHtAccess
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityImage
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPermission
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityPushScreen
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityRegion
import appublishingnewsv2.interred.de.datalibrary.database.standard.entity.EntityUser

@Dao
interface DaoHtAccessTable {
    /** Matches a stored base URL equal to [baseUrl], or one whose host is [baseUrl]. */
    @Query("SELECT * FROM ht_access_table WHERE base_url = :baseUrl OR base_url LIKE '%://' || :baseUrl OR base_url LIKE '%://' || :baseUrl || '/%' OR base_url LIKE '%://' || :baseUrl || ':%' LIMIT 1")
    fun getHtAccessByBaseUrl(baseUrl: String): EntityHtAccess?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertHtAccess(entity: EntityHtAccess)
}

@Dao
interface DaoOfflineCacheTable {
    /**
     * Removes every offline document row; the document_cache table itself stays.
     */
    @Query("DELETE FROM document_cache")
    fun initialiseDatabase()
}

@Dao
abstract class DaoPermissions {
    @Query("SELECT * FROM permissions")
    abstract fun getPermissionsPlain(): List<EntityPermission>

    /**
     * Room re-emits this LiveData whenever the permissions table changes, including the delete and
     * refill done by insert.
     */
    @Query("SELECT * FROM permissions")
    abstract fun getPermissions(): LiveData<List<EntityPermission>>

    /** Stores the user's permissions as the server answered them: they replace the rows stored before. */
    @Transaction
    open fun insert(permissions: List<EntityPermission?>) {
        // Both steps run in the same transaction, so a reader never sees the table empty between
        // them. A key the server no longer sends disappears: with {a, b} stored, the answer [b,
        // null, c] leaves {b, c}, and nulls are dropped.
        deleteAll()
        insertAll(permissions.filterNotNull())
    }

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract fun insertAll(permissions: List<EntityPermission>)

    /**
     * now must be in epoch milliseconds, like expires. Rows with a null expires are never removed.
     * With now = 1000, a row expiring at 999 goes and one at 1000 stays.
     */
    @Query("DELETE FROM permissions WHERE expires IS NOT NULL AND expires < :now")
    abstract fun deleteExpired(now: Long)

    @Query("DELETE FROM permissions")
    abstract fun deleteAll()
}

@Dao
interface DaoRegions {
    @Query("SELECT * FROM regions")
    fun getRegions(): List<EntityRegion>

    @Query("SELECT * FROM regions WHERE id = :id")
    fun getRegionById(id: Int): EntityRegion?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(regions: List<EntityRegion>)

    @Query("DELETE FROM regions")
    fun deleteAll()
}

@Dao
interface DaoContentTable {
    /**
     * request_url is unique, so at most one row matches; the result is null when the URL is not
     * cached.
     */
    @Query("SELECT * FROM content_table WHERE request_url = :url LIMIT 1")
    fun getOneEntityContentWithRequestUrl(url: String): EntityContent?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityContent(contents: List<EntityContent>)
}

@Dao
interface DaoImageTable {
    /**
     * URLs without a cached row are simply absent from the result, and the rows come back in no
     * guaranteed order.
     */
    @Query("SELECT * FROM image_cache WHERE image_url IN (:urls)")
    fun getMultipleEntityImageWithImageUrls(urls: Array<String>): List<EntityImage>?
}

@Dao
interface DaoUser {
    /**
     * EntityUser's id defaults to 0, so insertUser with REPLACE keeps overwriting that same single
     * row.
     */
    @Query("SELECT * FROM user LIMIT 1")
    fun getUserPlain(): EntityUser?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertUser(user: EntityUser)

    @Query("DELETE FROM user")
    fun deleteAll()
}

@Dao
interface DaoGeneralConfig {
    @Query("SELECT * FROM general_config")
    fun getGeneralConfigPlain(): List<EntityGeneralConfig>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertGeneralConfig(config: EntityGeneralConfig)
}

@Dao
interface DaoAdConfig {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAppInfo(ad: EntityAd)
}

@Dao
interface DaoFeatureTable {
    @Query("DELETE FROM features")
    fun deleteAllEntityFeature()

    /**
     * label is the primary key, so a feature with the same label replaces the stored one.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFeatures(feature: EntityFeature)
}

@Dao
interface DaoFeatureConfigTable {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertFeatureConfigs(config: EntityFeatureConfig)
}

@Dao
interface DaoPushScreenTable {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertEntityPushScreen(pushScreen: EntityPushScreen)
}
