/*
 * Base for screens built from one shared layout holding a text, two buttons and a switch.
 * onCreateView inflates the layout, stores the four views in the protected fields and only then
 * calls bind, where a subclass fills them. button shows a button with its label and click action,
 * and startByName opens an activity of this app by its class name.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment

/** A screen of a text with up to two buttons and a switch (layout fragment_simple); subclasses fill it in bind. */
abstract class SimpleFragment : Fragment() {
    protected lateinit var text: TextView
    protected lateinit var primaryButton: Button
    protected lateinit var secondaryButton: Button
    protected lateinit var optionSwitch: SwitchCompat

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(elnevo.interred.de.apppublishing.R.layout.fragment_simple, container, false)
        text = view.findViewById(elnevo.interred.de.apppublishing.R.id.text)
        primaryButton = view.findViewById(elnevo.interred.de.apppublishing.R.id.button_primary)
        secondaryButton = view.findViewById(elnevo.interred.de.apppublishing.R.id.button_secondary)
        optionSwitch = view.findViewById(elnevo.interred.de.apppublishing.R.id.switch_option)
        // bind runs after all four lookups, so a subclass may use any view field there; before
        // onCreateView the fields are unset.
        bind()
        return view
    }

    protected abstract fun bind()

    protected fun button(button: Button, label: String, action: () -> Unit) {
        button.visibility = View.VISIBLE
        button.text = label
        button.setOnClickListener { action() }
    }

    protected fun startByName(className: String, extras: Bundle? = null, requestCode: Int = -1) {
        val intent = Intent().setComponent(ComponentName(requireContext().packageName, className))
        extras?.let { intent.putExtras(it) }
        // A requestCode of 0 or more goes through the activity, so the result reaches the
        // activity's onActivityResult, not this fragment's; the default -1 starts without a
        // result.
        if (requestCode > -1) requireActivity().startActivityForResult(intent, requestCode) else startActivity(intent)
    }
}
