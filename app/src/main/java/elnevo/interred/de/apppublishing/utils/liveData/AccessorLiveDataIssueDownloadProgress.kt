package elnevo.interred.de.apppublishing.utils.liveData

import androidx.lifecycle.MutableLiveData

/**
 * Progress of the issue downloads: per issue URL the pages already downloaded and the pages to
 * download; toBeDownloaded = -1 reports a failed or cancelled download.
 */
object AccessorLiveDataIssueDownloadProgress {
    val data = MutableLiveData<Pair<String, HashMap<String, Int>>>()
    private val counts = HashMap<String, HashMap<String, Int>>()

    @Synchronized
    private fun publish(url: String, alreadyDownloaded: Int, toBeDownloaded: Int) {
        val progress = hashMapOf("alreadyDownloaded" to alreadyDownloaded, "toBeDownloaded" to toBeDownloaded)
        counts[url] = progress
        data.postValue(Pair(url, HashMap(progress)))
    }

    fun startWith(total: Int, url: String) = publish(url, 0, total)

    fun continueWith(total: Int, alreadyDone: Int, url: String) = publish(url, alreadyDone, total)

    fun finishedOneDownload(url: String) {
        val progress = counts[url] ?: return
        publish(url, (progress["alreadyDownloaded"] ?: 0) + 1, progress["toBeDownloaded"] ?: 0)
    }

    fun downloadFailed(url: String) = publish(url, counts[url]?.get("alreadyDownloaded") ?: 0, -1)

    fun progressOf(url: String): HashMap<String, Int>? = counts[url]
}
