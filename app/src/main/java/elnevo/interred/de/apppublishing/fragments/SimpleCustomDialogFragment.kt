/*
 * Builds an AlertDialog from the arguments written by newInstance: a title, a message, and a
 * positive, negative and neutral button, each with an id and a label. A button is added only when
 * its id is zero or more and its label is not empty. Pressing it passes that id to the host
 * BaseActivity's openAppStore.
 */
package elnevo.interred.de.apppublishing.fragments

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import elnevo.interred.de.apppublishing.BaseActivity

/** A dialog with up to three buttons; a button press calls BaseActivity.openAppStore with the button's id. */
class SimpleCustomDialogFragment : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext()).setTitle(args.getString("title")).setMessage(args.getString("message"))
        // index picks the button slot: 0 positive, 1 negative, 2 neutral.
        for ((index, key) in listOf("positive", "negative", "neutral").withIndex()) {
            val id = args.getInt("${key}_id")
            val label = args.getString("${key}_label") ?: ""
            // For example, a negative id of -1 or an empty neutral label leaves that button out.
            if (id < 0 || label == "") continue
            // If the host is not a BaseActivity, the press only dismisses the dialog. The ?: Unit
            // keeps the lambda's result Unit in both cases.
            val listener = { _: android.content.DialogInterface, _: Int -> (activity as? BaseActivity)?.openAppStore(id) ?: Unit }
            when (index) {
                0 -> builder.setPositiveButton(label, listener)
                1 -> builder.setNegativeButton(label, listener)
                else -> builder.setNeutralButton(label, listener)
            }
        }
        return builder.create()
    }

    companion object {
        @JvmStatic
        fun newInstance(title: String, message: String, positiveId: Int, positiveLabel: String, negativeId: Int, negativeLabel: String,
                        neutralId: Int, neutralLabel: String, style: Int, extras: Bundle?): SimpleCustomDialogFragment {
            val args = Bundle()
            // Extras go in first, so the explicit keys below win over extras of the same name.
            extras?.let { args.putAll(it) }
            args.putString("title", title)
            args.putString("message", message)
            args.putInt("positive_id", positiveId)
            args.putString("positive_label", positiveLabel)
            args.putInt("negative_id", negativeId)
            args.putString("negative_label", negativeLabel)
            args.putInt("neutral_id", neutralId)
            args.putString("neutral_label", neutralLabel)
            args.putInt("style", style)
            val fragment = SimpleCustomDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
