/*
 * Lists the issues whose stored request URL ends in /issue.json, and lets a tap cancel or resume
 * their download through ContentService. Rows are rebuilt on every resume and, through the
 * connection callback, when the service connects while the fragment is resumed.
 */
package elnevo.interred.de.apppublishing.fragments

import android.widget.ArrayAdapter
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectContentRefactored
import appublishingnewsv2.interred.de.datalibrary.data.DataObjectRefactored
import elnevo.interred.de.apppublishing.utils.ContentServiceConnection
import elnevo.interred.de.apppublishing.utils.contracts.ContentContract

/**
 * The issues ContentService has stored: a running download can be cancelled, an incomplete one
 * resumed; complete ones say so.
 */
class MyDownloadsRefactored : ListContentFragment() {
    // the rows tell each issue's state once the service is connected
    private val service = ContentServiceConnection(this) { if (isResumed) showStoredIssues() }

    override fun onResume() {
        super.onResume()
        showStoredIssues()
    }

    private fun showStoredIssues() {
        val issues = ArrayList<DataObjectRefactored>()
        // Wraps each stored request URL in a node whose content carries it, so showData and
        // rowTitle can treat it like a list child.
        requireContext().contentResolver.query(ContentContract.ContentData.CONTENT_URI, arrayOf(ContentContract.ContentData.REQUEST_URL),
                ContentContract.ContentData.REQUEST_URL + " LIKE ?", arrayOf("%/issue.json"), null)?.use {
            while (it.moveToNext()) {
                issues.add(DataObjectRefactored(0, null, DataObjectContentRefactored(it.getString(0), it.getString(0)), null))
            }
        }
        showData(issues)
    }

    override fun rowTitle(child: DataObjectRefactored): String {
        val url = child.content!!.url
        // Until then the row shows only the URL.
        val binder = service.binder ?: return url
        return when {
            // Running is tested first, so a running download is reported as running even though it
            // is also incomplete.
            binder.isDownloadRunning(url) -> "$url (läuft, Tippen bricht ab)"
            !binder.checkIfIssueDownloadIsComplete(url) -> "$url (unvollständig, Tippen setzt fort)"
            else -> "$url (komplett)"
        }
    }

    override fun onItemClicked(position: Int) {
        val url = nodes[position].content!!.url
        val binder = service.binder ?: return
        // A complete issue is left alone, but its row is still refreshed below.
        if (binder.isDownloadRunning(url)) {
            binder.cancelDownload(url)
        } else if (!binder.checkIfIssueDownloadIsComplete(url)) {
            binder.resumeDownload(url)
        }
        // Only this row is rebuilt, to show its state after the cancel or resume.
        titles[position] = rowTitle(nodes[position])
        (listView.adapter as ArrayAdapter<*>).notifyDataSetChanged()
    }

    companion object {
        fun newInstance(url: String): MyDownloadsRefactored {
            val fragment = MyDownloadsRefactored()
            fragment.arguments = arguments("", url, false)
            return fragment
        }
    }
}
