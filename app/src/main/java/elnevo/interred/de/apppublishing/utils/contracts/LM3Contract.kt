/*
 * Holds the content URI authority, plus the name of a cache table and its column names. The nested
 * class's entry point is the outer base URI.
 */
package elnevo.interred.de.apppublishing.utils.contracts

import android.net.Uri
import android.provider.BaseColumns

object LM3Contract {

    val AUTHORITY = "de.test.swp"
    val BASE_URI = Uri.parse("content://$AUTHORITY")
    val CONTENT_PATH = "com.interred.leanmeanmonitoringmachine/*"

    class LM3Contract : BaseColumns {
        companion object {

            var ENTRY_POINT_URI = BASE_URI
            var TABLE_NAME = "lm3_cache"
            var LM3_URL = "lm3_url"

            var TIMESTAMP = "timestamp"

        }
    }
}
