/*
 * Lists the ressorts of the config, using the list screen of ListActivity. Each row shows a
 * ressort's VALUE, with a check mark when the ressort is active by default.
 */
package elnevo.interred.de.apppublishing

import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

/** The ressorts of the config, marked when active by default. */
class RessortsActivity : ListActivity() {
    override fun loadRows(): List<String> {
        headline.setText(R.string.ressorts_title)
        val rows = ArrayList<String>()
        contentResolver.query(ConfigContract.RessortEntry.CONTENT_URI, arrayOf("VALUE", "default_active"), null, null, null)?.use {
            // default_active is a TEXT column, so only the exact string "true" adds the mark.
            while (it.moveToNext()) rows.add(it.getString(0) + if (it.getString(1) == "true") " ✓" else "")
        }
        return rows
    }
}
