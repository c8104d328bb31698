package elnevo.interred.de.apppublishing.fragments

import elnevo.interred.de.apppublishing.R

/** The scanner screen; this build has no camera scanner, so it says so. */
class ScannerFragment : SimpleFragment() {
    override fun bind() {
        text.setText(R.string.scanner_text)
    }

    companion object {
        @JvmStatic
        fun newInstance() = ScannerFragment()
    }
}
