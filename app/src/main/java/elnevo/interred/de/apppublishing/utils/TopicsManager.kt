package elnevo.interred.de.apppublishing.utils

import android.content.Context
import android.preference.PreferenceManager

/** Keeps the push topics of the user's access groups (push delivery itself is not part of this build). */
@Suppress("DEPRECATION")
class TopicsManager private constructor() {

    fun setLoginAccessGroupTopics(context: Context, accessGroups: Set<String>) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putStringSet(TOPICS, accessGroups).apply()
    }

    fun getTopics(context: Context): Set<String> =
            PreferenceManager.getDefaultSharedPreferences(context).getStringSet(TOPICS, emptySet()) ?: emptySet()

    companion object {
        private const val TOPICS = "access_group_topics"
        private val instance = TopicsManager()
        fun getInstance(context: Context): TopicsManager = instance
    }
}
