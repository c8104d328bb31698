/*
 * Adds one button per caption above the inherited list. A tap switches the list's url to the URL
 * at the same index and loads it, stored copy first.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

/** The newsticker: one segment button per caption, each listing its own URL. */
class SegmentedGridLayoutFragment : ListContentFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inherited view supplies the segments container, so the list layout must contain it.
        val view = super.onCreateView(inflater, container, savedInstanceState)!!
        val segments = view.findViewById<LinearLayout>(elnevo.interred.de.apppublishing.R.id.segments)
        val captions = arguments?.getStringArrayList("captions") ?: arrayListOf()
        val segmentUrls = arguments?.getStringArrayList("urls") ?: arrayListOf()
        for ((index, caption) in captions.withIndex()) {
            val button = Button(context)
            button.text = caption
            button.setOnClickListener {
                // Captions and URLs are matched by index. The observer's URL check in the parent
                // keeps a late answer for the previous segment from showing.
                url = segmentUrls[index]
                updateData(true)
            }
            segments.addView(button)
        }
        return view
    }

    companion object Factory {
        fun newInstance(sourceType: String?, template: String?, set: String?, urls: ArrayList<String>,
                        captions: ArrayList<String>, ressortFilter: Boolean): SegmentedGridLayoutFragment {
            val fragment = SegmentedGridLayoutFragment()
            // The first URL is shown at start. With no URLs it is "", and updateData loads nothing
            // until a segment is tapped.
            val args = arguments("", urls.firstOrNull() ?: "", false)
            args.putStringArrayList("urls", urls)
            args.putStringArrayList("captions", captions)
            fragment.arguments = args
            return fragment
        }
    }
}
