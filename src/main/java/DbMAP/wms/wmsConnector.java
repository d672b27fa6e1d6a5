/*
 * Fetches WMS responses over HTTP through sitHttpReader, reporting progress to the monitor given
 * at construction, and returns them either as an AWT image or as an in-memory stream.
 */
package DbMAP.wms;

import DbMAP.utils.sitDownloadMonitor;
import DbMAP.utils.sitHttpReader;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.MalformedURLException;

// ----------------------------------------------
public class wmsConnector implements WMSUrlConnectorInterface
// ----------------------------------------------
{
    private sitDownloadMonitor monitor = null;
    
    // --------------------------------------------
    public wmsConnector(sitDownloadMonitor monitor)
    // --------------------------------------------
    {
        this.monitor = monitor;
    }
    
    // -----------------------------------------------
    public Image getImage(String url)
            throws java.io.IOException, MalformedURLException
            // -----------------------------------------------
    {
        // The image is created only when ProcessError returns 0 for the bytes; any other result
        // gives null rather than an exception.
        byte[] imgData = sitHttpReader.ReadHTTPBytes(null, monitor, url, false);
        
        if (0 == sitHttpReader.ProcessError(imgData))
            return Toolkit.getDefaultToolkit().createImage(imgData);
        else
            return null;
    }
    
    // ---------------------------------------------------------------------
    public java.io.InputStream getInputStream(String url)
            throws java.io.IOException, MalformedURLException
            // ---------------------------------------------------------------------
    {
        // A null or empty body shows an error box on a throwaway Frame, disposes both and returns
        // null, so callers must check for null.
        byte[] uData = sitHttpReader.ReadHTTPBytes(null, monitor, url);
 
        if ( uData!= null && uData.length>0)
            return( new java.io.ByteArrayInputStream(uData) );

        Frame owner = new Frame("");
        new DbMAP.utils.MsgBox(owner, "Error connecting to WMS server!!", false, false, "ERROR").dispose();
        owner.dispose();
        return null;
    }
}
