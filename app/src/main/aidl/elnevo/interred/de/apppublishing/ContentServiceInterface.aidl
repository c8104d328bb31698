// ContentServiceInterface.aidl
package elnevo.interred.de.apppublishing;

// What MainContentActivity and the other screens ask of ContentService over its binder.
interface ContentServiceInterface {
    boolean hasValidLogin();
    void performLogin(String username, String password);
    void getConfigFromRemote();
    void collectGarbage();
    void startAutoDownload();
    void fetchPermissions();
    boolean checkIfIssueDownloadIsComplete(String mUrl);
    void fetchIssueFromRemote(in Map data);
    boolean isDownloadRunning(String url);
    void resumeDownload(String url);
    void cancelDownload(String url);
}
