package elnevo.interred.de.apppublishing.fragments

/** The kiosk of the former issues; downloads like KioskCoverflow. */
class KioskArchiveFragment : KioskCoverflow() {
    companion object Factory {
        fun newInstance(url: String): KioskArchiveFragment {
            val fragment = KioskArchiveFragment()
            fragment.arguments = arguments("", url, false)
            return fragment
        }
    }
}
