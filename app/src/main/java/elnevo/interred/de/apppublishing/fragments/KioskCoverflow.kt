/*
 * Extends the article list so each issue row shows its download state and a tap starts the issue's
 * download through the bound ContentService. Progress updates arrive through
 * AccessorLiveDataIssueDownloadProgress and are matched to rows by absolute URL.
 */
package elnevo.interred.de.apppublishing.fragments

import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import androidx.lifecycle.Observer
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import elnevo.interred.de.apppublishing.utils.ContentServiceConnection
import elnevo.interred.de.apppublishing.utils.liveData.AccessorLiveDataIssueDownloadProgress

/**
 * The kiosk of the current issues: a tap on an issue not yet downloaded asks ContentService to
 * download it; each row shows the issue's download progress.
 */
open class KioskCoverflow : ListContentFragment() {
    /**
     * binder stays null until the service is connected.
     */
    private val service = ContentServiceConnection(this)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        AccessorLiveDataIssueDownloadProgress.data.observe(viewLifecycleOwner, Observer { progress ->
            val index = urls.indexOf(progress.first)
            if (index > -1) {
                // Only the changed row's title is rebuilt; titles backs the adapter, so the notify
                // redraws it.
                titles[index] = rowTitle(nodes[index])
                (listView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
            }
        })
    }

    override fun rowTitle(child: DataObjectRefactored): String {
        val title = super.rowTitle(child)
        val progress = AccessorLiveDataIssueDownloadProgress.progressOf(absoluteUrl(child.content?.url ?: "")) ?: return title
        val done = progress["alreadyDownloaded"] ?: 0
        val total = progress["toBeDownloaded"] ?: 0
        // A negative total marks a failed download. With 3 of 10 files the row reads "Title
        // (3/10)", and with 10 of 10 it reads "Title (heruntergeladen)".
        return when {
            total < 0 -> "$title (Download fehlgeschlagen)"
            done == total -> "$title (heruntergeladen)"
            else -> "$title ($done/$total)"
        }
    }

    override fun onItemClicked(position: Int) {
        val issueUrl = urls[position]
        // A tap before the service connects does nothing.
        val binder = service.binder ?: return
        // Nothing is started for an issue that is already downloading or complete.
        if (!binder.isDownloadRunning(issueUrl) && !binder.checkIfIssueDownloadIsComplete(issueUrl)) {
            binder.fetchIssueFromRemote(hashMapOf("offline_url" to issueUrl))
        }
    }

    companion object {
        fun newInstance(url: String): KioskCoverflow {
            val fragment = KioskCoverflow()
            fragment.arguments = arguments("", url, false)
            return fragment
        }
    }
}
