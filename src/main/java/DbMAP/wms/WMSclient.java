/*
 * Builds WMS 1.1.1 GetMap and GetFeatureInfo request URLs from a list of layers and fetches map
 * images, caching the last one. The layer list holds each layer's visibility, query flag and style
 * index; the setLayers methods change them, and both URL builders read them. getImage compares the
 * requested size, bounds, visibility string and style string with those of the previous call, and
 * fetches again only when one of them differs. getImageStatus reports loading state for whatever
 * getImage cached last. Both URL builders can reroute through a proxy and pin the SRS.
 */
package DbMAP.wms;

import DbMAP.utils.jreVersion;

import com.sixlegs.image.png.PngImage;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

 
public class WMSclient {
	
	private WMScapabilities wmsCapabilities = null;
	
	private Image cachedImage = null;
	private String lastImageUrl = null;
	
	private double lastBounds[] = null;
	private int lastWidth, lastHeight;
	
	private String lastVisibility = "";
	private String lastStyles = "";

	public static final String wmsversion = "1.1.1";
	
	public String title = "WMS Client - Title not found.";
	public Vector WMSlayerVector = new Vector();
	public boolean visible = true;
	
	protected WMSUrlConnectorInterface theConnector = null;
	
	private String proxyUrl = null;
	
	private String forcedSrs = null;
		
	public static final int IMAGE_STATUS_NONE = 0;
	public static final int IMAGE_STATUS_ERROR = 1;
	public static final int IMAGE_STATUS_LOADING = 2;
	
	/**
	 * Capabilities are read first, so a non-null preferredImageFormat replaces whatever
	 * GetMapFormat they set.
	 */
	public WMSclient(String aserviceUrl, String aproxyUrl,String srsSpec, String alayerTitles, WMSUrlConnectorInterface connector, String preferredImageFormat) throws WMSclientException, IOException, MalformedURLException
	{
		super();		
				
		proxyUrl = aproxyUrl;
		theConnector = connector;
				
		wmsCapabilities = new WMScapabilities(this,aserviceUrl,aproxyUrl,srsSpec,alayerTitles);
		
		if (preferredImageFormat != null) {
			wmsCapabilities.GetMapFormat = preferredImageFormat;			
		}
		
		// A spec such as "EPSG:4326,forced" loses its 7-character suffix and pins the SRS of GetMap
		// and GetFeatureInfo to "EPSG:4326". A null srsSpec leaves the layers' own SRS.
		if (srsSpec != null && srsSpec.endsWith(",forced")) {
			forcedSrs = srsSpec.substring(0,srsSpec.length()-7);
		}
	}
	
	/**
	 * Layers whose title is in the comma-separated list are shown and all others are hidden;
	 * entries are trimmed, so "roads, rivers" matches "rivers". A null list changes nothing.
	 */
	public void setLayersOn(String alayerNames) {
		if (alayerNames != null) {
			Hashtable titles = new Hashtable();
			StringTokenizer str = new StringTokenizer(alayerNames,",");
			while (str.hasMoreTokens()) {
				String s = str.nextToken().trim();
				titles.put(s,s);
			}
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				WMSlayer l = (WMSlayer) WMSlayerVector.elementAt(i);
				if (titles.contains(l.title)) {
					l.visible = true;
				}
				else {
					l.visible = false;
				}
			}
		}
	}
	
	/**
	 * Style indices are assigned to layers in list order, one token each; layers beyond the last
	 * token get index 0. A non-numeric token throws NumberFormatException. An index outside a
	 * layer's style list later sends an empty style entry.
	 */
	public void setLayersStyles(String aLayerStyleNames) {
		StringTokenizer str = new StringTokenizer(aLayerStyleNames,",");
		
		for (int i=0; i < WMSlayerVector.size(); i++) {
			WMSlayer l = (WMSlayer) WMSlayerVector.elementAt(i);
			int nextStyleId = 0;
			if (str.hasMoreTokens()) {
				nextStyleId = Integer.valueOf(str.nextToken()).intValue();
			}
			l.currentStyleIndex = nextStyleId;
		}
		
	}
	
	/**
	 * The inverse of setLayersOn: listed titles are hidden and every other layer is shown, so
	 * calling it sets all layers, not only the named ones.
	 */
	public void setLayersOff(String alayerNames) {
		if (alayerNames != null) {
			Hashtable titles = new Hashtable();
			StringTokenizer str = new StringTokenizer(alayerNames,",");
			while (str.hasMoreTokens()) {
				String s = str.nextToken().trim();
				titles.put(s,s);
			}
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				WMSlayer l = (WMSlayer) WMSlayerVector.elementAt(i);
				if (titles.contains(l.title)) {
					l.visible = false;
				}
				else {
					l.visible = true;
				}
			}
		}
	}
	
	/**
	 * Listed titles get query_on true and all others false; getInfoUrl only puts layers in
	 * QUERY_LAYERS when they are also visible and queryable.
	 */
	public void setLayersQueryOn(String alayerNames) {
		if (alayerNames != null) {
			Hashtable titles = new Hashtable();
			StringTokenizer str = new StringTokenizer(alayerNames,",");
			while (str.hasMoreTokens()) {
				String s = str.nextToken().trim();
				titles.put(s,s);
			}
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				WMSlayer l = (WMSlayer) WMSlayerVector.elementAt(i);
				if (titles.contains(l.title)) {
					l.query_on = true;
				}
				else {
					l.query_on = false;
				}
			}
		}
	}
	
	/**
	 * Listed titles get query_on false and every other layer true; a null list changes nothing.
	 */
	public void setLayersQueryOff(String alayerNames) {
		if (alayerNames != null) {
			Hashtable titles = new Hashtable();
			StringTokenizer str = new StringTokenizer(alayerNames,",");
			while (str.hasMoreTokens()) {
				String s = str.nextToken().trim();
				titles.put(s,s);
			}
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				WMSlayer l = (WMSlayer) WMSlayerVector.elementAt(i);
				if (titles.contains(l.title)) {
					l.query_on = false;
				}
				else {
					l.query_on = true;
				}
			}
		}
	}
	
	/**
	 * The first layer with bounds seeds every side and later layers only widen it. The result keeps
	 * SRS "none", and a list without bounds gives all zeros.
	 */
	public WMSenvelope getBounds() {
		WMSenvelope env = new WMSenvelope();		
		boolean seeded = false;
		for (int i = 0; i < WMSlayerVector.size(); i++) {
			WMSlayer l = (WMSlayer) WMSlayerVector.elementAt(i);
			if (l.Bounds != null) {
				// Worked example: layers (0,0,10,10) and (-5,2,8,20) give (-5,0,10,20).
				if (!seeded || (l.Bounds.getXMin() < env.getXMin())) {
					env.setXMin(l.Bounds.getXMin());
				}
				if (!seeded || (l.Bounds.getYMin() < env.getYMin())) {
					env.setYMin(l.Bounds.getYMin());
				}
				if (!seeded || (l.Bounds.getXMax() > env.getXMax())) {
					env.setXMax(l.Bounds.getXMax());
				}
				if (!seeded || (l.Bounds.getYMax() > env.getYMax())) {
					env.setYMax(l.Bounds.getYMax());
				}
				seeded = true;
			}
		}
		return env;
	}
	
	/**
	 * GetFeatureInfoUrl is appended to directly, so it must already end with "?" or "&". Returns
	 * null when GetFeatureInfoUrl is null or no layer is visible, queryable and query-enabled.
	 */
	public String getInfoUrl(int awidth,int aheight,double aminx, double aminy, double amaxx, double amaxy, int ax, int ay) {
		String ret = null;
		String url = wmsCapabilities.GetFeatureInfoUrl;
		int queryableLayerCount = 0;
		if (url != null) {
			// The SRS comes from the first visible layer that has bounds; it stays "none" when no
			// visible layer has any.
			String srs = "none";
			url = url + "VERSION=" + URLEncoder.encode(WMSclient.wmsversion);
			url += "&REQUEST=GetFeatureInfo";
			url += "&LAYERS=";
			int visL = 0; 
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				if (((WMSlayer) WMSlayerVector.elementAt(i)).visible) {
					if (srs.equalsIgnoreCase("none") && ((WMSlayer) WMSlayerVector.elementAt(i)).Bounds != null) {
						srs = ((WMSlayer) WMSlayerVector.elementAt(i)).Bounds.getSRS();
					}
					if (visL > 0) {
						url += ",";
					}
					url += URLEncoder.encode(((WMSlayer) WMSlayerVector.elementAt(i)).name);
					visL++;
				}
			}	
			url += "&STYLES=";
			int visS = 0; 
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				if (((WMSlayer) WMSlayerVector.elementAt(i)).visible) {
					WMSlayer wmsl = (WMSlayer) WMSlayerVector.elementAt(i);
					if (visS > 0) {
						url += ",";
					}
					// An out-of-range style index still adds a comma, so STYLES keeps one entry
					// per visible layer, matching LAYERS.
					if (wmsl.currentStyleIndex >= 0 && wmsl.currentStyleIndex < wmsl.styles.size()) {
						url += URLEncoder.encode(((WMSlayer.style) wmsl.styles.elementAt(wmsl.currentStyleIndex)).name);
					}
					visS++;
				}
			}	
			// The forced SRS is the one the map was asked in, so the query takes it too.
			if (forcedSrs != null) {
				srs = forcedSrs;
			}
			url += "&SRS=" + srs;			
			url += "&BBOX=" + URLEncoder.encode(aminx + "," + aminy + "," + amaxx + "," + amaxy);
			url += "&WIDTH=" + awidth;
			url += "&HEIGHT=" + aheight;
			url += "&FORMAT=" + wmsCapabilities.GetMapFormat;
			url = url + "&TRANSPARENT=TRUE";
			url = url + "&BGCOLOR=0x000000";
			url += "&QUERY_LAYERS=";
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				if (((WMSlayer) WMSlayerVector.elementAt(i)).visible && ((WMSlayer) WMSlayerVector.elementAt(i)).queryable && ((WMSlayer) WMSlayerVector.elementAt(i)).query_on) {
					if (queryableLayerCount > 0) {
						url += ",";
					}
					url += URLEncoder.encode(((WMSlayer) WMSlayerVector.elementAt(i)).name);
					queryableLayerCount++;
				}
			}
			url += "&X=" + URLEncoder.encode("" + ax);
			url += "&Y=" + URLEncoder.encode("" + ay);
		}
		// When GetFeatureInfoUrl is null the count stays zero, so the null url is never returned.
		if (queryableLayerCount > 0) {
			if (proxyUrl != null) {
				// The whole WMS URL is encoded as one parameter value, so proxyUrl must already
				// end with "?" or "&".
				url = proxyUrl + "getwms&wmsquery=" + URLEncoder.encode(url);
			}
			ret = url;
		}
		return ret;
	}
	
	
	/**
	 * The next getImage call fetches a fresh image after this.
	 */
	public void clearCache() {
		if (cachedImage != null) {
			cachedImage.flush();
		}
		cachedImage = null;
		lastImageUrl = null;
	}
	
	/**
	 * One character per layer in list order, e.g. three layers with the middle one hidden give
	 * "101".
	 */
	private String visibilityKey() {
		String ret = "";
		for (int i = 0; i < WMSlayerVector.size(); i++) {
			if (((WMSlayer) WMSlayerVector.elementAt(i)).visible) {
				ret += "1";
			}
			else {
				ret += "0";
			}
		}
		return ret;
	}
	
	/**
	 * Brackets keep multi-digit indices apart: indices 1 and 12 give "[1][12]", which differs from
	 * "[11][2]".
	 */
	private String stylesKey() {
		String ret = "";
		for (int i = 0; i < WMSlayerVector.size(); i++) {
			String s = "" + ((WMSlayer) WMSlayerVector.elementAt(i)).currentStyleIndex;
			ret += "["+s+"]";
		}
		return ret;
	}
	
	/**
	 * Returns the cached image when size, bounds, visibility and styles all match the previous
	 * call; any difference flushes the cache and builds a new GetMap URL. The first call has no
	 * bounds stored and empty keys, so it fetches. A null GetMapUrl returns null and caches null,
	 * so the next call tries again.
	 */
	public Image getImage(Applet ainApplet,int awidth,int aheight,double aminx, double aminy, double amaxx, double amaxy, Color bgColor) throws WMSclientException, IOException, MalformedURLException{
		Image ret = null;
		
		if (lastWidth != awidth || lastHeight != aheight) {
			clearCache();
		}
		if (lastBounds != null) {
			if (lastBounds[0] != aminx || lastBounds[1] != aminy || lastBounds[2] != amaxx || lastBounds[3] != amaxy) {
				clearCache();
			}
		}
		if (!lastVisibility.equals(visibilityKey())) {
			clearCache();
		}
		
		if (!lastStyles.equals(stylesKey())) {
			clearCache();
		}
		
		if (cachedImage != null) {
			return cachedImage;
		}
		
		String url = wmsCapabilities.GetMapUrl;
		if (url != null) {
			String srs = "none";
			url = url + "VERSION=" + URLEncoder.encode(WMSclient.wmsversion);
			url += "&REQUEST=GetMap";
			url += "&LAYERS=";
			int visL = 0; 
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				if (((WMSlayer) WMSlayerVector.elementAt(i)).visible) {
					if (srs.equalsIgnoreCase("none") && ((WMSlayer) WMSlayerVector.elementAt(i)).Bounds != null) {
						srs = ((WMSlayer) WMSlayerVector.elementAt(i)).Bounds.getSRS();
					}
					if (visL > 0) {
						url += ",";
					}
					url += URLEncoder.encode(((WMSlayer) WMSlayerVector.elementAt(i)).name);
					visL++;
				}
			}	
			url += "&STYLES=";
			int visS = 0; 
			for (int i = 0; i < WMSlayerVector.size(); i++) {
				if (((WMSlayer) WMSlayerVector.elementAt(i)).visible) {
					WMSlayer wmsl = (WMSlayer) WMSlayerVector.elementAt(i);
					if (visS > 0) {
						url += ",";
					}
					if (wmsl.currentStyleIndex >= 0 && wmsl.currentStyleIndex < wmsl.styles.size()) {
						url += URLEncoder.encode(((WMSlayer.style) wmsl.styles.elementAt(wmsl.currentStyleIndex)).name);
					}
					visS++;
				}
			}			
			// The forced SRS replaces the layer-derived SRS.
			if (forcedSrs != null) {
				srs = forcedSrs;
			}
			url += "&SRS=" + srs;			
			url += "&BBOX=" + URLEncoder.encode(aminx + "," + aminy + "," + amaxx + "," + amaxy);
			url += "&WIDTH=" + awidth;
			url += "&HEIGHT=" + aheight;
			url += "&FORMAT=" + wmsCapabilities.GetMapFormat;
			
			String transparent = "TRUE";
			
			
			url = url + "&TRANSPARENT=" + transparent;
			
			// Each channel becomes two lowercase hex digits, e.g. Color(10,200,0) gives
			// "0a","c8","00" and BGCOLOR=0x0ac800.
			String red,green,blue;
			red = Integer.toHexString(bgColor.getRed());
			while (red.length() < 2) {
				red = "0" + red;
			}
			green = Integer.toHexString(bgColor.getGreen());
			while (green.length() < 2) {
				green = "0" + green;
			}
			blue = Integer.toHexString(bgColor.getBlue());
			while (blue.length() < 2) {
				blue = "0" + blue;
			}
			
			url = url + "&BGCOLOR=0x" + red+green+blue;
			if (proxyUrl != null) {
				url = proxyUrl + "getwms&wmsquery=" + URLEncoder.encode(url);
			}
			System.out.println("REQUEST");
			System.out.println(url);	
						
			
			// For PNG with a jreVersion value below 13, the image is decoded by PngImage and
			// turned into an Image through Toolkit.createImage. In every other case the connector,
			// the applet or the default Toolkit loads it by URL.
			if ("image/png".equalsIgnoreCase(wmsCapabilities.GetMapFormat) && jreVersion.getVersion()<13 ) {
				PngImage png = null;
				
				if (theConnector != null) {
					png = new PngImage(theConnector.getInputStream(url));
				}
				else {
					
					png = new PngImage(new URL(url));
				}
				ret = Toolkit.getDefaultToolkit().createImage(png);
			}
			else {
				
				if (theConnector != null) {										
					ret = theConnector.getImage(url);
				}
				else {				
					if (ainApplet != null) {
						ret = ainApplet.getImage(new URL(url));
					}
					else {
						ret = Toolkit.getDefaultToolkit().getImage(new URL(url));
					}
				}
			}
			
		}
		
		// The state is stored even when no URL was built, so the next identical call goes straight
		// to the cache check.
		lastImageUrl = url;
		lastBounds = new double[4];
		lastBounds[0] = aminx;
		lastBounds[1] = aminy;
		lastBounds[2] = amaxx;
		lastBounds[3] = amaxy;
		
		lastWidth = awidth;
		lastHeight = aheight;
		lastVisibility = visibilityKey();
		
		lastStyles = stylesKey();
		
		cachedImage = ret;
		
		return ret;
	}
	
	
	/**
	 * Loading is not started here, because checkAll is called without its load argument.
	 * IMAGE_STATUS_NONE covers two cases: no cached image, and an image that finished without
	 * error. Errors are checked before completion.
	 */
	public int getImageStatus(Component comp) {
		int ret = IMAGE_STATUS_NONE;
		Image img = null;
		MediaTracker mt = null;
		
		img = cachedImage;
		if (img != null) {
			mt = new MediaTracker(comp);
			mt.addImage(img,MediaTracker.LOADING);
			if (mt.isErrorAny()) {
				ret = IMAGE_STATUS_ERROR;
			}
			else {
				if (mt.checkAll()) {
					ret = IMAGE_STATUS_NONE;
				}
				else {
					ret = IMAGE_STATUS_LOADING;
				}
			}
		}
		return ret;
	}
	
	public String getLastImageUrl() {
		return lastImageUrl;
	}
	
}
