/*
 * Shows the feedback text and a button that starts a mail to the feedback address from the string
 * resources.
 */
package elnevo.interred.de.apppublishing.fragments

import android.content.Intent
import android.net.Uri
import elnevo.interred.de.apppublishing.R

/** Feedback by mail. */
class FeedbackFragment : SimpleFragment() {
    override fun bind() {
        text.setText(R.string.feedback_text)
        button(primaryButton, getString(R.string.feedback_button)) {
            // ACTION_SENDTO with a mailto URI offers only apps that handle mail.
            startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.feedback_address))))
        }
    }

    companion object {
        @JvmStatic
        fun newInstance() = FeedbackFragment()
    }
}
