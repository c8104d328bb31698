package appublishingnewsv2.interred.de.datalibrary.database.standard.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Credentials for a server that asks for HTTP basic auth, stored per base URL. */
@Entity(tableName = "ht_access_table", indices = [Index(value = ["base_url"], unique = true)])
data class EntityHtAccess(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Int? = null,
        @ColumnInfo(name = "base_url") var baseUrl: String,
        var username: String,
        var password: String
)

/** One permission of the logged-in user; expires in epoch milliseconds, null for none. */
@Entity(tableName = "permissions")
data class EntityPermission(
        @PrimaryKey var permission_key: String,
        var source: String,
        var expires: Long?
)

/** A region of the user; permissions lists the permission keys that allow it, comma separated. */
@Entity(tableName = "regions")
data class EntityRegion(
        @PrimaryKey(autoGenerate = true) var id: Int = 0,
        var name: String,
        var currSchemeAndHost: String,
        var searchUrl: String,
        var permissions: String
)

/** The single user row: the id of the selected region. */
@Entity(tableName = "user")
data class EntityUser(
        @PrimaryKey var id: Int = 0,
        var selected_region: Int?
)

/** A JSON answer cached by its request URL. */
@Entity(tableName = "content_table", indices = [Index(value = ["request_url"], unique = true)])
data class EntityContent(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Int?,
        @ColumnInfo(name = "request_url") var requestUrl: String,
        var json: String?,
        @ColumnInfo(defaultValue = "(strftime('%s','now')*1000)") var timestamp: Long?
)

/** An image file cached by its URL. */
@Entity(tableName = "image_cache", indices = [Index(value = ["image_url"], unique = true)])
data class EntityImage(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Int?,
        @ColumnInfo(name = "image_url") var imageUrl: String?,
        @ColumnInfo(name = "image_local_path") var imageLocalPath: String?,
        @ColumnInfo(defaultValue = "(strftime('%s','now')*1000)") var timestamp: Long?
)

/** A document kept for offline reading. */
@Entity(tableName = "document_cache")
data class EntityOfflineDocument(
        @PrimaryKey(autoGenerate = true) @ColumnInfo(name = "_id") var id: Int?,
        @ColumnInfo(name = "source_url") var sourceUrl: String?,
        @ColumnInfo(name = "online_url") var onlineUrl: String?,
        var title: String?,
        var subtitle: String?,
        var region: String?,
        var date: String?,
        @ColumnInfo(name = "image_url") var imageUrl: String?,
        @ColumnInfo(name = "local_path") var localPath: String?,
        @ColumnInfo(name = "download_date") var downloadDate: String?
)

@Entity(tableName = "ads")
data class EntityAd(
        @PrimaryKey(autoGenerate = true) var id: Int?,
        var adId: String,
        var unitId: String,
        var layout: String,
        var time: String,
        var touches: String,
        var type: String
)

@Entity(tableName = "features")
data class EntityFeature(@PrimaryKey var label: String, var enabled: Boolean) {
    var abtestingnumber: String? = null
    var minAppVersionAndroid: String? = null
}

@Entity(tableName = "feature_configs")
data class EntityFeatureConfig(var configLabel: String, var configValue: String, var featureLabel: String) {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}

@Entity(tableName = "push_screen")
data class EntityPushScreen(var headline: String, var mainText: String, var buttonAccept: String, var buttonDeny: String) {
    @PrimaryKey(autoGenerate = true)
    var id: Int = 0
}
