/*
 * Shows the version name and code, then one line per row of the stored URL config, with the row's
 * first two columns joined as "a: b".
 */
package elnevo.interred.de.apppublishing.fragments

import elnevo.interred.de.apppublishing.BuildConfig
import elnevo.interred.de.apppublishing.utils.contracts.ConfigContract

/** The app's version and the URL entries of the stored config. */
class ConfigurationFragment : SimpleFragment() {
    override fun bind() {
        val lines = arrayListOf("Version ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
        // A null cursor leaves just the version line; use closes the cursor after reading.
        requireContext().contentResolver.query(ConfigContract.UrlEntry.CONTENT_URI, null, null, null, null)?.use {
            while (it.moveToNext()) lines.add(it.getString(0) + ": " + it.getString(1))
        }
        text.text = lines.joinToString("\n")
    }

    companion object {
        @JvmStatic
        fun newInstance() = ConfigurationFragment()
    }
}
