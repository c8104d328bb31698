package elnevo.interred.de.apppublishing.utils

/** Receives the progress of NetworkUtils.writeFromRemoteToFile and can cancel it. */
interface ProgressPublisher {
    fun hasBeenCancelled(): Boolean
    fun publishProgress(progress: String, isFirst: Boolean)
}
