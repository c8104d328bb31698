/*
 * Supplies the rows of a home-screen widget. On each data refresh it reads the "widget" URL from
 * the additional datasources, loads that JSON and keeps the children of its root node as teasers.
 * Each row shows a teaser's title and carries its URL and type as fill-in extras for the widget's
 * click intent.
 */
package elnevo.interred.de.apppublishing

import android.content.Intent
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import elnevo.interred.de.apppublishing.utils.JSONParser
import elnevo.interred.de.apppublishing.utils.NetworkUtils
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

/** The widget's rows: the teasers of the "widget" datasource; a row opens its article through MainContentActivity. */
class WidgetTeaserRemoteViewsService : RemoteViewsService() {

    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory = object : RemoteViewsFactory {
        private var teasers: List<DataObjectRefactored> = emptyList()

        override fun onCreate() {
        }

        // Android calls onDataSetChanged off the main thread and waits for it, so loading from the
        // network here is allowed.
        override fun onDataSetChanged() {
            // Stays empty when the config has no "widget" entry.
            var url = ""
            contentResolver.query(ConfigContract.AdditionalDataSourcesEntry.CONTENT_URI, arrayOf("VALUE"), "KEY = ?", arrayOf("widget"), null)?.use {
                if (it.moveToFirst()) url = it.getString(it.getColumnIndex("VALUE"))
            }
            // Any exception while loading or parsing yields an empty list, so the widget shows no
            // rows instead of failing.
            teasers = try {
                JSONParser.transformJsonToDataObject(NetworkUtils.loadJsonFromRemote(url, getString(R.string.server_preferred_request_method), false))
                        ?.dataObject?.children ?: emptyList()
            } catch (e: Exception) {
                emptyList()
            }
        }

        override fun onDestroy() {
        }

        override fun getCount(): Int = teasers.size

        override fun getViewAt(position: Int): RemoteViews {
            val views = RemoteViews(packageName, R.layout.list_row)
            val teaser = teasers[position]
            // The content title comes first, then the meta title, and an empty text when neither
            // exists.
            views.setTextViewText(R.id.row_text, teaser.content?.title ?: teaser.meta?.title ?: "")
            val fillIn = Intent()
            fillIn.putExtra("URL", teaser.content?.url)
            fillIn.putExtra("type", teaser.meta?.type ?: "article")
            // The fill-in extras are merged into the pending intent template that the widget sets
            // on the list.
            views.setOnClickFillInIntent(R.id.row_text, fillIn)
            return views
        }

        // Returning null makes the widget use its default loading view.
        override fun getLoadingView(): RemoteViews? = null

        override fun getViewTypeCount(): Int = 1

        // Ids are positions, so the same position always gets the same id while the teaser list is
        // unchanged.
        override fun getItemId(position: Int): Long = position.toLong()

        override fun hasStableIds(): Boolean = true
    }
}
