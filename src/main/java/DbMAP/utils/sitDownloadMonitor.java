package DbMAP.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Contract as sitHttpReader uses it: StartDownload is announced before openInputStream is asked,
 * and a non-null stream from openInputStream replaces the HTTP connection entirely. A
 * ProgressDownload that throws InterruptedException aborts the read, empties the result and keeps
 * it out of the cache.
 */
public interface sitDownloadMonitor {

    /**
     * Notify the beginning of an http request
     *
     * @param url url requested
     */
    public void StartDownload(String url);

    /**
     * Notifiy the end of an http request
     *
     * @param url url requested
     * @param len bytes transferred
     */
    public void EndDownload(String url, long len);

    /**
     * Take into account the given progression of an http request
     *
     * @param url url requested
     * @param len bytes currently transferred
     */
    public void ProgressDownload(String url, long len) throws InterruptedException;

    /**
     * Retreive the LOGID related to the request
     */
    public long GetLogID();

    /**
     * Retreive username and password information to be used in the http
     * request. Info can be requested for proxy servers (proxy parameter) and
     * can be optional (opt parameter)
     *
     * @param proxy True if info is requested for proxy access
     * @param opt   True if credentials are optional
     * @return Vector containing username (as the first item) and password (as
     *         the second item). null is returned if no credentials are
     *         available.
     */
    public Vector getUsernamePassword(boolean proxy, boolean opt);

    /**
     * Retrieve an inputstream to read the designated url. If the monitor cannot
     * provide an alternate way for retrieving the url content, null should be
     * returned to let sitHttpReader find alternatives.
     *
     * @param url The url to be read
     * @return Istream or null if sitHttpReader should retreive the data
     */
    public InputStream openInputStream(String url) throws IOException;
}
