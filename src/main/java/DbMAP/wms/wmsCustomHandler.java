/*
 * Serves WMS requests for the applet's layers while reusing WMSclient objects across calls. The
 * static table holds at most one idle client per key. getClient takes the client out of the table
 * or builds a new one, and releaseClient puts it back only if the slot is empty. Each public
 * method pairs the two around its work, so concurrent callers get separate clients. If an
 * exception is thrown before releaseClient, the client is not put back and a later call builds a
 * fresh one.
 */
package DbMAP.wms;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.sitDownloadMonitor;

import java.awt.Image;
import java.awt.MediaTracker;
import java.util.Hashtable;
import java.util.StringTokenizer;

// ==============================================
public class wmsCustomHandler 
// ==============================================
{
/**
 * Keyed by tab + "***" + servletUrl; a null servlet URL puts the text "null" into the key.
 */
private static Hashtable clients = new Hashtable();

// ----------------------------------------------
protected synchronized static WMSclient getClient(sitDownloadMonitor monitor, String tab, String servletUrl)
              throws java.net.MalformedURLException, java.io.IOException, WMSclientException
// ----------------------------------------------
{
    // Lookup and removal happen inside one synchronized method, so two threads are never handed
    // the same pooled client.
    WMSclient retVal = (WMSclient)clients.get(tab+"***"+servletUrl);
    if (retVal == null)
    {
        String wmsURL = null;
	String imageFormat = null;
	String srsSpec = null;
	// The tab has the form "url|format|srs". StringTokenizer merges consecutive '|', so an empty
	// format field would shift the SRS into the format slot. "*" holds the position and still means
	// "not set".
	StringTokenizer st = new StringTokenizer(tab,"|");
	wmsURL = st.nextToken();
	if (st.hasMoreTokens())
        {
		imageFormat = st.nextToken();
	}
	if (st.hasMoreTokens())
        {
		srsSpec = st.nextToken();
        }
	if ("".equals(imageFormat) || "*".equals(imageFormat))  imageFormat = null;
	if ("".equals(srsSpec) || "*".equals(srsSpec))  srsSpec = null;

           retVal = new WMSclient(wmsURL,servletUrl,
                        srsSpec,null,
                        new wmsConnector(monitor),imageFormat);
                        
	System.out.println("WMS: allocation client for "+tab);
    }
    else
    {
        clients.remove(tab+"***"+servletUrl);
    	System.out.println("WMS: popping client for "+tab);
    }
    return retVal;
}

// ----------------------------------------------
protected synchronized static void releaseClient(String tab, WMSclient clnt, String servletUrl)
// ----------------------------------------------
{
    // If another client for the same key came back first, this one is simply not kept.
    if (clients.get(tab+"***"+servletUrl) == null)
    {
	clients.put(tab+"***"+servletUrl, clnt);
        System.out.println("WMS: pushing client for "+tab);
    }
	else
    System.out.println("WMS: discarding client for "+tab);    
}
    
// ---------------------------------------------
public static String wmsGetInfoUrl(sitapplet_main app,
                                   int x,
                                   int y,
                                   sitDisplist sdl,
                                   String servletUrl)
// ---------------------------------------------
{
  String retVal    = null;

  WMSclient     client  = null;
    try{
  client = getClient(app, sdl.Tab, servletUrl);

  // Load layers on
  if(sdl.Where != null && !sdl.Where.equals(""))
    client.setLayersOn(sdl.Where);
  else
    client.setLayersOff("");
      
  // Load layers styles 
  client.setLayersStyles(sdl.LabelExpr);
  // The layer's Where and LabelExpr are applied before each request because a reused client still
  // carries its last user's settings. The applet's size and current extent define the map in which
  // pixel x,y is queried.
  retVal = client.getInfoUrl(
                                  app.getBounds().width,
                                  app.getBounds().height,
                                  app.getXMin(),
                                  app.getYMin(),
                                  app.getXMax(),
                                  app.getYMax(),
                                  x,
                                  y);
    
                 releaseClient(sdl.Tab, client, servletUrl);
  }catch (java.io.IOException ioe) {
    ioe.printStackTrace();
  }catch (WMSclientException wce)  {
    wce.printStackTrace();
  }
    
  return retVal;
}

// ---------------------------------------------
    public static double[] wmsGetBounds(sitDownloadMonitor monitor, String tab, String servletUrl)
// ---------------------------------------------
{
    double[]  retVal  = null;
    
    WMSclient    client  = null;
    try{
        client = getClient(monitor, tab, servletUrl);
        
        // Order is xmin, ymin, xmax, ymax; null is returned when the client cannot be obtained.
        retVal = new double[4];
        retVal[0] = client.getBounds().getXMin();
        retVal[1] = client.getBounds().getYMin();
        retVal[2] = client.getBounds().getXMax();
        retVal[3] = client.getBounds().getYMax();
        
        releaseClient(tab, client, servletUrl);
    }catch (java.io.IOException ioe) {
        ioe.printStackTrace();
    }catch (WMSclientException wce)  {
        wce.printStackTrace();
    }
    
    return retVal;
}

    // ---------------------------------------------
    public static String wmsGetTitle(sitDownloadMonitor monitor, String tab, String servletUrl)
    // ---------------------------------------------
    {
        String retVal = null;
        WMSclient clnt = null;
        try {
            clnt = getClient(monitor, tab, servletUrl);
            retVal = clnt.title;
            
            releaseClient(tab, clnt, servletUrl);
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
        } catch (WMSclientException wce) {
            wce.printStackTrace();
        }
        
        return retVal;
    }
    
// ---------------------------------------------
    public static Image wmsRasterLoad(sitapplet_main app, sitDisplist sdl, String servletUrl, int imgw, int imgh, double xmin, double ymin, double xmax, double ymax)
// ---------------------------------------------
    {
        Image retVal = null;
        WMSclient clnt = null;
        try {
            clnt = getClient(app, sdl.Tab, servletUrl);
            
            // Load layers on
            if (sdl.Where != null && !sdl.Where.equals("")) {
                clnt.setLayersOn(sdl.Where);
            } else {
                clnt.setLayersOff("");
            }
            
            // Load layers styles
            clnt.setLayersStyles(sdl.LabelExpr);
            
            // The background colour is passed along with size and extent. MediaTracker then blocks
            // until the image has loaded, so callers get a ready image; an interruption yields
            // null.
            retVal = clnt.getImage(null, imgw, imgh, xmin, ymin, xmax, ymax, app.getBackground());
            MediaTracker mTracker = new MediaTracker(app);
            mTracker.addImage(retVal, 0);
            mTracker.waitForAll();
            
            releaseClient(sdl.Tab, clnt, servletUrl);
            return retVal;
        } catch (java.io.IOException ioe) {
            ioe.printStackTrace();
        } catch (WMSclientException wce) {
            wce.printStackTrace();
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
        
        return null;
    }
    
}
