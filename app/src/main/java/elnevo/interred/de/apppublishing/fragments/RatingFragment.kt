package elnevo.interred.de.apppublishing.fragments

import elnevo.interred.de.apppublishing.BaseActivity
import elnevo.interred.de.apppublishing.R

/** Asks for a rating; the button opens the app's store page. */
class RatingFragment : SimpleFragment() {
    override fun bind() {
        text.setText(R.string.new_feedback_message)
        button(primaryButton, getString(R.string.new_feedback_rate)) { (activity as BaseActivity).openAppStore(0) }
    }

    companion object {
        @JvmStatic
        fun newInstance() = RatingFragment()
    }
}
