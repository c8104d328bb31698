package elnevo.interred.de.apppublishing.fragments

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/** A dialog with a title, a message (each with a Typeface style) and its actions as buttons. */
class DialogReformed : DialogFragment() {
    private var title: CharSequence = ""
    private var message: CharSequence = ""
    private val actions = ArrayList<DialogAction>()

    /** An action: its label, an id, and what it does (null just dismisses). */
    class DialogAction(val label: String, val id: Int, val onClick: DialogInterface.OnClickListener?)

    private fun styled(text: String, style: Int): CharSequence {
        val spannable = SpannableString(text)
        spannable.setSpan(StyleSpan(style), 0, text.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return spannable
    }

    fun setTitle(text: String, style: Int) {
        title = styled(text, style)
    }

    fun setMessage(text: String, style: Int) {
        message = styled(text, style)
    }

    fun addAction(action: DialogAction) {
        actions.add(action)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(requireContext()).setTitle(title).setMessage(message)
        actions.getOrNull(0)?.let { builder.setPositiveButton(it.label, it.onClick) }
        actions.getOrNull(1)?.let { builder.setNegativeButton(it.label, it.onClick) }
        return builder.create()
    }
}
