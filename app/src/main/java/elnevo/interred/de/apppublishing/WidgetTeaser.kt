/*
 * Builds a home-screen widget whose list is filled by WidgetTeaserRemoteViewsService, whose title
 * tap broadcasts a custom refresh action back to this provider, and whose list rows open
 * MainContentActivity on top of its parent stack. Both the standard update action and that custom
 * action make onReceive tell the widget manager to reload list data for every placed instance.
 * Enabling and disabling the widget write a "widget_active" flag to the default shared
 * preferences. Other code can call sendRefreshBroadcast to trigger the same reload.
 */
package elnevo.interred.de.apppublishing

import android.app.PendingIntent
import android.app.TaskStackBuilder
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import android.widget.RemoteViews

/**
 * Implementation of App Widget functionality.
 */
class WidgetTeaser : AppWidgetProvider() {


    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {

        appWidgetIds.forEach({
            val views = RemoteViews(context.packageName, R.layout.widget_teaser)

            val refreshIntent = Intent(context,WidgetTeaser::class.java)
            refreshIntent.action = "de.interred.REFRESH_WIDGET_DATA"
            // The title tap sends the custom action to this class with request code 0 and no
            // flags, so onReceive handles it, not onUpdate.
            views.setOnClickPendingIntent(R.id.widgetTitleLabel,PendingIntent.getBroadcast(context,0,refreshIntent,0))
            val services = Intent(context, WidgetTeaserRemoteViewsService::class.java)
            views.setRemoteAdapter( R.id.widgetListView,services)

            val openIntent = Intent(context, MainContentActivity::class.java)
            val openPendingIntent: PendingIntent = TaskStackBuilder.create(context)
                    .addNextIntentWithParentStack(openIntent)
                    .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT)

            // All rows share this one template, and FLAG_UPDATE_CURRENT makes a repeat call
            // replace the extras of the existing pending intent instead of keeping old ones.
            views.setPendingIntentTemplate(R.id.widgetListView, openPendingIntent);





            appWidgetManager.updateAppWidget(it, views)
        })
        super.onUpdate(context, appWidgetManager, appWidgetIds)
    }

    override fun onReceive(context: Context, intent: Intent) {


        // Both branches do the same thing: they collect every id of this provider and mark the
        // list view's data as changed. The base onReceive below calls onUpdate for the update
        // action only when the intent carries widget ids in its extras.
        if (intent.action == AppWidgetManager.ACTION_APPWIDGET_UPDATE) {
            val widgetMgr = AppWidgetManager.getInstance(context)
            val thisAppWidget = ComponentName(context, WidgetTeaser::class.java)
            val appWidgetIds = widgetMgr.getAppWidgetIds(thisAppWidget)
            widgetMgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetListView)
        }else if (intent.action.equals("de.interred.REFRESH_WIDGET_DATA")){
            val widgetMgr = AppWidgetManager.getInstance(context)
            val thisAppWidget = ComponentName(context, WidgetTeaser::class.java)
            val appWidgetIds = widgetMgr.getAppWidgetIds(thisAppWidget)
            widgetMgr.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.widgetListView)
        }
        super.onReceive(context, intent)
    }

    override fun onEnabled(context: Context) {
        super.onEnabled(context)

        setWidgetActive(true, context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)

        setWidgetActive(false, context)
    }

    private fun setWidgetActive(active :Boolean, context: Context){
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val editPrefs = prefs.edit()
        editPrefs.putBoolean("widget_active",active)
        // commit writes at once and returns a success flag, which is not checked here.
        editPrefs.commit()
    }

    companion object {

        var EXTRA_LABEL = R.string.widget_teaser_label
        var widgetContext: Context? = null;


       /**
        * The explicit component means only this provider gets the broadcast. It carries no widget
        * ids, so only the list data reloads.
        */
       fun sendRefreshBroadcast(context: Context){
            val intent: Intent = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
            intent.component = ComponentName(context, WidgetTeaser::class.java)
            context.sendBroadcast(intent)
        }

        /**
         * Builds only the bare layout, with no list adapter or click intents.
         */
        internal fun updateAppWidget(context: Context, appWidgetManager: AppWidgetManager,
                                     appWidgetId: Int) {

            // Construct the RemoteViews object
            val views = RemoteViews(context.packageName, R.layout.widget_teaser)

            // Instruct the widget manager to update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views)
        }
    }
}
