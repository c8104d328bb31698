/*
 * Shows the selected region and login state, a button that opens the region picker, and a switch
 * that stores the auto download choice. updateData refreshes the text and the switch and can be
 * called again from outside once the fragment is bound.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import appublishingnewsv2.interred.de.datalibrary.data.RegionData
import elnevo.interred.de.apppublishing.R
import elnevo.interred.de.apppublishing.utils.UserConfigurationManager

/** The selected region (changed through RegionPickerActivity), the auto download switch and the login state. */
class SettingsFragment : SimpleFragment() {
    override fun bind() {
        button(primaryButton, getString(R.string.settings_change_region)) {
            val extras = Bundle()
            extras.putBoolean("should_start_next_activity", false)
            startByName("elnevo.interred.de.apppublishing.RegionPickerActivity", extras, 214)
        }
        optionSwitch.visibility = android.view.View.VISIBLE
        optionSwitch.setText(R.string.settings_auto_download)
        optionSwitch.setOnCheckedChangeListener { _, checked ->
            UserConfigurationManager.setProperty(requireContext(), "epaper_auto_download", checked.toString())
        }
        updateData()
    }

    fun updateData() {
        // Returns when the fragment is not attached.
        val context = context ?: return
        // null when nothing, or something other than RegionData, is stored, and the text then
        // shows "-".
        val region = UserConfigurationManager.getPropertySerializable(context, "user_selected_region") as? RegionData
        val login = if (UserConfigurationManager.hasValidLogin(context))
            getString(R.string.settings_logged_in, UserConfigurationManager.getProperty(context, "username_set", ""))
        else getString(R.string.settings_logged_out)
        text.text = getString(R.string.settings_region, region?.name ?: "-") + "\n" + login
        // Runs after the listener is set in bind, so a change of state here fires it and writes
        // the value back.
        optionSwitch.isChecked = UserConfigurationManager.getAutoDownloadActive(context)
    }

    companion object Factory {
        fun newInstance(title: String): SettingsFragment {
            val fragment = SettingsFragment()
            fragment.arguments = Bundle().apply { putString("title", title) }
            return fragment
        }
    }
}
