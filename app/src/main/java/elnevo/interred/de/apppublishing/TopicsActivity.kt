package elnevo.interred.de.apppublishing

import elnevo.interred.de.apppublishing.utils.TopicsManager

/** The push topics of the user's access groups. */
class TopicsActivity : ListActivity() {
    override fun loadRows(): List<String> {
        headline.setText(R.string.topics_title)
        return TopicsManager.getInstance(this).getTopics(this).sorted()
    }
}
