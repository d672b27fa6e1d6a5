package DbMAP.utils;

import DbMAP.sitapplet_main;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PipedOutputStream;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/**
 * This utility class supports the http protocol to be used in java applets or
 * applications to access services provided via the DbMAP ASJ servlets.
 *
 */
public class sitHttpReader {

    /**
     * Leaves the request unchanged when either value is null. The "user:passwd" pair is turned
     * into bytes with the platform default charset before encoding.
     */
    public static void addUsernamePassword(URLConnection urlConn, String user, String passwd) {
        if ((user == null) || (passwd == null)) {
            return;
        }

        // add the Authorization header to URL request.
        String passwordEncoded = Base64Encoder.encode((user + ":" + passwd).getBytes());
        urlConn.setRequestProperty("Authorization", "Basic " + passwordEncoded);
    }

    /**
     * Same rule as addUsernamePassword, but for the proxy header, so both can be set on one
     * connection.
     */
    public static void addProxyUsernamePassword(URLConnection urlConn, String user, String passwd) {
        if ((user == null) || (passwd == null)) {
            return;
        }

        // add the Proxy-Authorization header to URL request.
        String passwordEncoded = Base64Encoder.encode((user + ":" + passwd).getBytes());
        urlConn.setRequestProperty("Proxy-Authorization", "Basic " + passwordEncoded);
    }

    /**
     * Cuts at the last '?', dropping it and everything after it; a string without '?' comes back
     * unchanged. For example "a?b?c" gives "a?b".
     */
    public static String cutUrlParams(String s) {
        String cut;
        for (cut = s; cut.length() > 0 && !cut.endsWith("?"); cut = cut.substring(0, cut.length() - 1)) {
            ;
        }
        if (cut.length() == 0) {
            return s;
        } else {
            return cut.substring(0, cut.length() - 1);
        }
    }

    /**
     * Only these four characters are escaped; everything else is copied as is. '%' becomes "%25"
     * so existing escapes are not decoded again. For example "a b=1%" gives "a%20b%3D1%25".
     */
    private static String escapeUrlValue(String s) {
        String escaped = "";
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ' ') {
                escaped += "%20";
            } else if (s.charAt(i) == '%') {
                escaped += "%25";
            } else if (s.charAt(i) == '+') {
                escaped += "%2B";
            } else if (s.charAt(i) == '=') {
                escaped += "%3D";
            } else {
                escaped += s.charAt(i);
            }
        }
        return escaped;
    }

    public static InputStream openInputStream(sitDownloadMonitor monitor, String urlname) throws IOException {
        return openInputStream(monitor, urlname, false);
    }

    /**
     * The monitor gets the first chance to supply the stream, and StartDownload is announced even
     * then. Failures other than a retried 401/407 are rethrown to the caller.
     */
    public static InputStream openInputStream(sitDownloadMonitor monitor, String urlname, boolean fullGet) throws IOException {

        if (monitor != null) {
            monitor.StartDownload(urlname);
        }
        if (monitor != null) {
            InputStream stream = monitor.openInputStream(urlname);
            if (stream != null) {
                return stream;
            }
        }

        // Beyond 512 characters, and unless fullGet is set, the text before the first '?' is the
        // endpoint. The token after it is sent as the body.
        String endpoint = "";
        String params = "";

        // long requests send their query string as the request body
        if ((urlname.length() > 512) && (!fullGet)) {
            StringTokenizer st = new StringTokenizer(urlname, "?");
            endpoint = st.nextToken();
            if (st.hasMoreTokens()) {
                params = st.nextToken();
            }
        } else {
            endpoint = urlname;
        }

        InputStream is = null;

        int mustRead = 0;

        boolean redo = true;
        Vector userpass = null, proxyuserpass = null;
        
        // Credentials are first requested as optional. After a 401 or 407 they are requested again
        // as mandatory, and every non-null answer reopens the connection and resends the body.
        if (monitor != null) {
            userpass = monitor.getUsernamePassword(false, true);
            proxyuserpass = monitor.getUsernamePassword(true, true);
        }
        while (redo) {
            redo = false;
            // Create the URL object.
            URL url = new URL(endpoint);
            URLConnection urlConn = url.openConnection();

            String username = null, password = null,
                    proxyusername = null, proxypassword = null;

            // Only a vector of exactly two elements is used; any other size sends no header.
            if ((userpass != null) && (userpass.size() == 2)) {
                username = (String) userpass.elementAt(0);
                password = (String) userpass.elementAt(1);
            }

            if ((proxyuserpass != null) && (proxyuserpass.size() == 2)) {
                proxyusername = (String) proxyuserpass.elementAt(0);
                proxypassword = (String) proxyuserpass.elementAt(1);
            }

            addUsernamePassword(urlConn, username, password);
            addProxyUsernamePassword(urlConn, proxyusername, proxypassword);

            if (params.length() > 0) {

                // Must precede getOutputStream; writing a body turns an HTTP GET into a POST.
                urlConn.setDoOutput(true);

                PrintWriter op = new PrintWriter(urlConn.getOutputStream());
                op.print(params);
                op.close();

            }

            try {
                //get the InputStream.
                is = urlConn.getInputStream();

            } catch (IOException ex) {
                mustRead = 0;
                // The status is recognised only from the text of the exception message.
                if (ex.getMessage().indexOf("401") >= 0) {
                    if (monitor != null) {
                        userpass = monitor.getUsernamePassword(false, false);
                    } else {
                        userpass = null;
                    }
                    if (userpass != null) {
                        redo = true;
                        continue;
                    } else {
                        mustRead = 1;
                        System.out.println("Authorization required");
                    }
                } else if (ex.getMessage().indexOf("407") >= 0) {
                    if (monitor != null) {
                        proxyuserpass = monitor.getUsernamePassword(true, false);
                    } else {
                        proxyuserpass = null;
                    }
                    if (proxyuserpass != null) {
                        redo = true;
                        continue;
                    } else {
                        mustRead = 1;
                        System.out.println("PROXY Authorization required");
                    }
                } else {
                    mustRead = 1;
                }

                // Every path that does not retry sets mustRead, so the original exception reaches
                // the caller.
                if (mustRead != 0) {
                    throw ex;
                }
            }
        }

        return is;
    }

    /**
     * This function reads an URL and returns the bytes contained in the
     * document referenced by this URL. Additionally it can cache the file and
     * to uses itself as source, instead of using the downloaded file.
     *
     * @param URL URL to access
     * @return bytes of content
     */
    public static byte[] ReadHTTPBytes(httpCache cache, sitDownloadMonitor monitor, String URL) {
        return ReadHTTPBytes(cache, monitor, URL, false);
    }

    /**
     * This function reads an URL and returns the bytes contained in the
     * document referenced by this URL. Additionally it can cache the file and
     * to uses itself as source, instead of using the downloaded file.
     *
     * @param URL URL to access
     * @return bytes of content
     */
    public static byte[] ReadHTTPBytes(httpCache cache, sitDownloadMonitor monitor, String URL, boolean fullGet) {
        ByteArrayOutputStream pgm;
        DataOutputStream pgmd;
        int nb, nbLeft, mustRead, mustCache;
        long nbTotal, lastAdvise;
        byte[] buffer;
        InputStream is = null;

        nbTotal = 0;
        lastAdvise = 0;
        pgm = new ByteArrayOutputStream();
        pgmd = new DataOutputStream(pgm);
        // Never returns null: on IOException the bytes read so far are returned, and on
        // interruption an empty array. No failed read is cached.
        mustCache = cache != null ? 1 : 0;

        try {
            is = null;
            // Get the input stream and read from it
            if (cache != null) {
                is = cache.getCachedStream(URL);
            }
            // A cache hit skips StartDownload and is not stored again, but EndDownload is still
            // reported.
            if (is == null) {
                is = openInputStream(monitor, URL, fullGet);
            } else {
                mustCache = 0;
            }

            buffer = new byte[1024];

            mustRead = 1;
            while (mustRead != 0) {
                nbLeft = 0;
                nb = is.read(buffer);
                // Fills a whole 1024-byte block unless the stream ends. At 1024 the zero-length
                // read returns 0 and the loop stops.
                while ((nb >= 0) && (nbLeft < 1024)) {
                    nbLeft += nb;
                    nb = is.read(buffer, nbLeft, 1024 - nbLeft);
                }
                if (nb < 0) {
                    mustRead = 0;
                }
                if (nbLeft > 0) {
                    nbTotal += nbLeft;
                    // Progress is reported at most once per 1024 new bytes. For example, blocks of
                    // 300 and 800 bytes trigger one report at 1100.
                    if ((monitor != null) && ((nbTotal - lastAdvise) >= 1024)) {
                        monitor.ProgressDownload(URL, nbTotal);
                        lastAdvise = nbTotal;
                    }

                    pgmd.write(buffer, 0, nbLeft);
                }
            }
            is.close();

        } // Failed
        catch (InterruptedException Erreur) {
            mustCache = 0;
            // Discards partial data so an interrupted download yields an empty array.
            pgm = new ByteArrayOutputStream();
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException EErreur) {
            }
        } // Failed
        catch (MalformedURLException Erreur) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPBytes error->" + Erreur.getMessage());
            Erreur.printStackTrace();
            mustCache = 0;
        } // Failed
        catch (IOException Erreur) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPBytes error->" + Erreur.getMessage());
            Erreur.printStackTrace();
            mustCache = 0;
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException EErreur) {
            }
        }
        if (monitor != null) {
            monitor.EndDownload(URL, nbTotal);
        }

        byte[] tab = pgm.toByteArray();

        if (mustCache != 0) {
            cache.addToCache(URL, tab);
        }
        return tab;
    }


    /**
     * This function reads an URL and returns the string contained in the first
     * line of the content referenced by this URL. Additionally it can cache the
     * file and to uses itself as source, instead of using the downloaded file.
     *
     * @param URL URL to access
     * @return string containing the readed line
     */
    public static String ReadHTTPString(httpCache cache, sitDownloadMonitor monitor, String URL) {
        BufferedReader br = null;
        String pgm = "";
        InputStream is;
        int mustCache;
        long length = 0;

        // Set only when a cache exists and the data came from the network.
        mustCache = cache != null ? 1 : 0;

        try {
            is = null;
            if (cache != null) {
                is = cache.getCachedStream(URL);
            }
            if (is == null) {
                is = openInputStream(monitor, URL);
            } else {
                mustCache = 0;
            }
            br = new BufferedReader(new InputStreamReader(is));
            // Only the first line is kept. It is also the only thing cached, as default-charset
            // bytes.
            pgm = br.readLine();

            if (pgm == null) {
                pgm = "";
            }

            // Characters in that line, not bytes transferred, are what progress and EndDownload
            // report.
            length = pgm.length();

            if (monitor != null) {
                monitor.ProgressDownload(URL, length);
            }

            br.close();
        } // Failed
        catch (InterruptedException Erreur) {
            mustCache = 0;
            pgm = "";

            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException EErreur) {
            }
        } // Failed
        catch (MalformedURLException Erreur) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPString error->" + Erreur.getMessage());
            Erreur.printStackTrace();
            mustCache = 0;
        } // Failed
        catch (IOException Erreur) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPString error->" + Erreur.getMessage());
            Erreur.printStackTrace();
            mustCache = 0;
        }
        if (monitor != null) {
            monitor.EndDownload(URL, length);
        }

        if (mustCache != 0) {
            cache.addToCache(URL, pgm.getBytes());
        }
        return pgm;
    }
    private static final String HTTP_ERROR_MESSAGE = "HTTP error";
    /**
     * Recorded for an empty reply so callers can tell "no answer" from a server return code.
     */
    private static final int HTTP_ERROR_CODE = -1000000;
    /**
     * Shared by all callers; every ProcessError call overwrites it.
     */
    private static int lastReturnCode = 0;

    /**
     * This function extract a value from a return string composed of several
     * fields separated by character '|'. The first two fields are skipped and
     * the field of the given ordinal number among the remaining ones is
     * returned.
     *
     * @param pgm String to analyse
     * @param num ordinal number of value to return
     * @return String containing the requested value
     */
    public static String GetReturnedVal(String pgm, int num) {
        // The first two fields are skipped, then num+1 fields are read, so field num+2 is
        // returned. For "SIT_RETCODE:0|*|a|b", num 0 gives "a" and num 1 gives "b". Past the end
        // the result is "".
        String tmp;
        sitRetString ptr;

        tmp = "";
        ptr = new sitRetString();
        ptr.rest = pgm;
        ptr.left = pgm.length();
        tmp = nextToken(ptr);
        tmp = nextToken(ptr);

        while (num >= 0) {
            tmp = nextToken(ptr);
            num--;
        }

        return tmp;
    }

    /**
     * Consumes characters up to the next '|' and also the separator. ptr.left counts what remains in
     * ptr.rest.
     */
    private static String nextToken(sitRetString ptr) {
        String s = "";
        boolean mustRead = true;

        while (mustRead) {
            if (ptr.left <= 0) {
                mustRead = false;
            } else if (ptr.rest.substring(0, 1).equals("|")) {
                mustRead = false;
            } else {
                if (ptr.left > 1) {
                    s += ptr.rest.substring(0, 1);
                } else {
                    s += ptr.rest;
                }
                ptr.left--;
                if (ptr.left > 0) {
                    ptr.rest = ptr.rest.substring(1);
                } else {
                    ptr.rest = "";
                }
            }
        }

        if (ptr.left > 0) {
            ptr.rest = ptr.rest.substring(1);
        }

        // After the last field l goes negative, so further calls return "" instead of failing on
        // an empty string.
        ptr.left--;

        return s;
    }

    /**
     * This function is called when an error message must be shown
     *
     * @param message String containing the stringerror message
     */
    public static void ShowError(String message) {
        System.out.println("ERROR:" + message);
    }

    /**
     * This function extract an error return code from a string composed of
     * several fields separated by character '|'. The first field is expected to
     * be 'SIT_RETCODE:nn' from which the nn value is retrieved. If this value is
     * different from 0, it is taken as an error message and displayed by the
     * function ShowError.
     *
     * @param pgm String to analyse
     * @return Error return code extracted.
     */
    public static int ProcessError(String pgm) {
        // An empty reply yields HTTP_ERROR_CODE. A first field without the "SIT_RETCODE:" prefix
        // yields 0.
        int returnCode = 0;
        String tmp;
        sitRetString s;
        s = new sitRetString();
        s.rest = pgm;
        s.left = pgm.length();

        if (s.left == 0) {
            returnCode = HTTP_ERROR_CODE;
            ShowError(HTTP_ERROR_MESSAGE);
            lastReturnCode = returnCode;

            return returnCode;
        }
        tmp = nextToken(s);

        if (tmp.startsWith("SIT_RETCODE:")) {
            // Skips the 12-character prefix. A non-numeric code throws NumberFormatException, and
            // the long is truncated to int. For "SIT_RETCODE:-3|no table", -3 is returned and "no
            // table" is shown.
            returnCode = Long.valueOf(tmp.substring(12)).intValue();
        }

        if (returnCode != 0) {
            ShowError(nextToken(s));
        }

        lastReturnCode = returnCode;

        return returnCode;
    }

    /**
     * This function extract an error return code from a byte array stream
     * composed of several fields separated by character '|'. The first field is
     * expected to be 'SIT_RETCODE:nn' from which the nn value is retrieved. If
     * this value is different from 0, it is taken as an error message and
     * displayed by the function ShowError.
     *
     * @param buffer byte to analyse
     * @return Error return code extracted.
     */
    public static int ProcessError(byte[] buffer) {
        // Same rules as the String version, applied to raw bytes so zipped payloads after the
        // header need not be decoded.
        int returnCode = 0;
        String tmp;
        int ptr;
        int nb;
        char cv;

        if (buffer.length == 0) {
            returnCode = HTTP_ERROR_CODE;
            ShowError(HTTP_ERROR_MESSAGE);
            lastReturnCode = returnCode;
            return returnCode;
        }
        tmp = "";
        ptr = 0;
        nb = buffer.length;
        while (nb > 0) {
            // Each byte becomes one char, so only ASCII text comes out as written.
            cv = (char) buffer[ptr];
            if (cv == '|') {
                break;
            }
            tmp += cv;
            ptr++;
            nb--;
        }
        if (nb > 0) {
            cv = (char) buffer[ptr];
            if (cv == '|') {
                ptr++;
                nb--;
            }
        }

        if (tmp.startsWith("SIT_RETCODE:")) {
            returnCode = Long.valueOf(tmp.substring(12)).intValue();
        }

        if (returnCode != 0) {
            tmp = "";
            while (nb > 0) {
                cv = (char) buffer[ptr];
                if (cv == '|') {
                    break;
                }
                tmp += cv;
                ptr++;
                nb--;
            }
            ShowError(tmp);
        }

        lastReturnCode = returnCode;

        return returnCode;
    }

    public static int SIT_Execute(httpCache cache, sitapplet_main parent, String request) {
        String pgm = "";

        // Encodes the whole statement with the default charset so characters such as '&' and '='
        // cannot split the query. The parent also serves as the download monitor.
        request = URLEncoder.encode(request);

        pgm = ReadHTTPString(cache, parent, parent.getDefaultServletURL() + "execute&stmt=" + request);

        return ProcessError(pgm);
    }

    /**
     * This function reads an URL and returns the bytes contained in the
     * document referenced by this URL, also copying them to the given piped
     * stream if any. Additionally it can cache the file and to uses itself as
     * source, instead of using the downloaded file.
     * It is designed to be used with asj servlet that allows binary transfert
     * in a zipped format.
     *
     * @param URL URL to access
     * @return bytes of content
     */
    public static byte[] ReadHTTPZippedBytes(httpCache cache, sitDownloadMonitor monitor, String URL, PipedOutputStream pos) {
        // The first 16 bytes are kept verbatim. The rest is unzipped only when those bytes equal
        // "SIT_RETCODE:0|*|" and came from the network. The result, header plus unzipped data, is
        // what gets cached, so a cache hit must not be unzipped again.
        java.io.ByteArrayOutputStream pgm;
        java.io.DataOutputStream pgmd;
        int nb, nbLeft, mustRead, mustCache;
        boolean unzipped;
        byte[] buffer;
        long nbTotal, lastAdvise;
        InputStream is = null;
        String s;

        nbTotal = 0;
        lastAdvise = 0;
        pgm = new java.io.ByteArrayOutputStream();
        pgmd = new java.io.DataOutputStream(pgm);
        mustCache = cache != null ? 1 : 0;

        try {
            is = null;
            // Get the input stream and read from it
            if (cache != null) {
                is = cache.getCachedStream(URL);
            }
            if (is == null) {
                is = openInputStream(monitor, URL);
                unzipped = true;
            } else {
                mustCache = 0;
                unzipped = false;
            }
            //the first 16 bytes should be SIT_RETCODE:0|*|
            byte firstBuf[] = new byte[16];
            nb = is.read(firstBuf);
            nbLeft = 0;
            // Reads until 16 bytes or end of stream; a shorter reply is passed on as is.
            while (nb >= 0) {
                nbLeft += nb;
                if (nbLeft < 16) {
                    nb = is.read(firstBuf, nbLeft, 16 - nbLeft);
                } else {
                    nb = -1;
                }
            }
            pgmd.write(firstBuf, 0, nbLeft);
            if (pos != null) {
                pos.write(firstBuf, 0, nbLeft);
            }
            // Built from all 16 bytes, including zeros never filled, so a short reply never
            // matches the header.
            s = new String(firstBuf);

            // now check for the first 16 bytes which should indicate a zip data 
            // stream or possibly an error string
            if ((s.equalsIgnoreCase("SIT_RETCODE:0|*|")) && unzipped) {
                // it is zipped data
                // start unzipping
                is = new java.util.zip.ZipInputStream(is);
                ((ZipInputStream) is).getNextEntry();
            }
            buffer = new byte[1024];

            mustRead = 1;
            while (mustRead != 0) {
                nbLeft = 0;
                nb = is.read(buffer);
                while ((nb >= 0) && (nbLeft < 1024)) {
                    nbLeft += nb;
                    if (nbLeft < 1024) {
                        nb = is.read(buffer, nbLeft, 1024 - nbLeft);
                    } else {
                        // Avoids a zero-length read and keeps nb non-negative so reading
                        // continues.
                        nb = 1024;
                    }
                }
                if (nb < 0) {
                    mustRead = 0;
                }
                if (nbLeft > 0) {

                    nbTotal += nbLeft;
                    if ((monitor != null) && ((nbTotal - lastAdvise) >= 1024)) {
                        monitor.ProgressDownload(URL, nbTotal);
                        lastAdvise = nbTotal;
                    }
                    pgmd.write(buffer, 0, nbLeft);
                    if (pos != null) {
                        // The pipe is written as data arrives and is not closed here. Bytes
                        // already sent stay sent even if the result is later emptied.
                        pos.write(buffer, 0, nbLeft);
                    }
                }

            }
            // Close the stream
            is.close();

        } // Failed
        catch (InterruptedException Erreur) {
            mustCache = 0;
            pgm = new java.io.ByteArrayOutputStream();
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException EErreur) {
            }

        } // Failed
        catch (java.net.MalformedURLException Erreur) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPBytes error->" + Erreur.getMessage());
            Erreur.printStackTrace();
            mustCache = 0;
        } // Failed
        catch (java.io.IOException Erreur) {
            System.out.println("Request:" + URL);
            System.out.println("ReadHTTPBytes error->" + Erreur.getMessage());
            Erreur.printStackTrace();
            mustCache = 0;
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException EErreur) {
            }
        }
        if (monitor != null) {
            monitor.EndDownload(URL, nbTotal);
        }

        byte[] tab = pgm.toByteArray();

        if (mustCache != 0) {
            cache.addToCache(URL, tab);
        }
        return tab;

    }

    static boolean TRIALshown = false;

    /**
     * Returns the 8-character version, or null when neither endpoint replies with one. The trial
     * dialog and the error line are shown even when quiet.
     */
    public static String servletVersion(String urlbase, httpCache cache, sitDownloadMonitor monitor, boolean quiet) {
        boolean modetrial = false;

        String endpoint = "getversion";
        String pgm;
        pgm = ReadHTTPString(cache, monitor, urlbase + endpoint);

        // " - TRIAL" has 8 characters, so valid replies have 8 or 16 characters; anything else
        // falls back to "version".
        if ((pgm.length() != 8) && (pgm.length() != 8 + " - TRIAL".length())) {
            endpoint = "version";
            pgm = ReadHTTPString(cache, monitor, urlbase + endpoint);
        }

        if(!quiet) System.out.println(urlbase + endpoint);
        if(!quiet) System.out.println("DbMAP ASJ servlets - Version:" + pgm);
        if (pgm.length() == 8 + " - TRIAL".length()) {
            if (pgm.endsWith(" - TRIAL")) {
                modetrial = true;
                pgm = pgm.substring(0, 8);
                // Static flag: the trial notice appears once while the class stays loaded,
                // whatever the servlet.
                if (!TRIALshown) {
                    (new MsgBox(new Frame(""), "You are connecting to a TRIAL version of DbMAP ASJ Servlet", false, false, "TRIAL VERSION")).dispose();
                    TRIALshown = true;
                }
            }
        }

        if (pgm.length() != 8) {

            if(!quiet) (new MsgBox(new Frame(""), "Invalid Servlet URL!!", false, false, "ERROR")).dispose();
            System.out.println("ERROR: Invalid Servlet URL!!");
            return null;
        }
        return pgm;

    }
}
