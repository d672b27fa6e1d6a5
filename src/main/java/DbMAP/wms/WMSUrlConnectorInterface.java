package DbMAP.wms;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

/** The implementers of this interface are supposed to get the image from the URL. You can use implement
 your own version of this interface and set it to the wmsClient.theConnector of the WMSclient object to get
 your own connect.
 *
 */
public interface WMSUrlConnectorInterface {
/** Get inputstream for the given URL */
public InputStream getInputStream(String url)
    throws IOException, MalformedURLException;

/** Get image for the given URL */
public Image getImage(String url)
	throws IOException, MalformedURLException;
}
