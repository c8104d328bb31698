package appublishingnewsv2.interred.de.datalibrary.contracts

import android.net.Uri
import android.provider.BaseColumns

/**
 * Contract of the SVG cache table, served by the app's content provider under its own authority.
 */
object SvgContract {

    val AUTHORITY = "de.test.swp"
    val BASE_URI = Uri.parse("content://$AUTHORITY")
    val CONTENT_PATH = "svg"

    class SvgEntry : BaseColumns {
        companion object {
            var TABLE_NAME = "svg_cache"
            var SVG_URL = "svg_url"
            var SVG_CONTENT = "svg_content"
            var TIMESTAMP = "timestamp"
        }
    }
}
