package DbMAP.wms;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import nanoxml.XMLElement;

/** Reads and parses the capabilities document of a WMS server.
 */
public class WMScapabilities {
	//URL fot the HTTP operations
	public String GetMapUrl = null, GetFeatureInfoUrl = null;
	/**
	 * These stay true unless the first OnlineResource found for the operation is under GET.
	 */
	public boolean GetMapIsPost = true, GetFeatureInfoIsPost = true;
	public String GetMapFormat = null;

	//Parent
	private WMSclient wmsClient;
	//The servlet URL
	private String baseUrl;
	//The main XMLelement
	private XMLElement capabilities = null;

	/**
	 * Fetches GetCapabilities, checks the reply is a 1.1.1 WMT_MS_Capabilities document, then
	 * fills the URLs, the map format, the client title and the client's layer list. layers is a
	 * comma list of layer titles to keep; null keeps every leaf layer.
	 */
	public WMScapabilities(WMSclient father
						   , String servlet, String proxy, String srs, String layers)
	throws IOException, MalformedURLException, WMSclientException {
		InputStream is = null;

		Hashtable layersKeep = null;
		if(layers != null){
			// Key and value are the same trimmed name, so the contains() check in parseLayer,
			// which searches values, matches on names.
			layersKeep = new Hashtable();
			StringTokenizer layertok = new StringTokenizer(layers, ",");
			while(layertok.hasMoreTokens()){
				String thisone = layertok.nextToken().trim();
				layersKeep.put(thisone, thisone);
			}
		}
		wmsClient = father;
		baseUrl = servlet;

		//Build the URL for GetCapabilities
		servlet = baseUrl;
		// Keeps any query string already present in the servlet URL.
		servlet += (servlet.indexOf("?") >= 0 ? "&" : "?");
		servlet += "VERSION=" + WMSclient.wmsversion;
		servlet += "&SERVICE=WMS";
		servlet += "&REQUEST=GetCapabilities";

		//If a proxy is given, build a proxy call
		if(proxy != null){
			// The whole request is encoded into one parameter so its own & and = reach the proxy
			// intact; proxy is used as a raw prefix.
			servlet = proxy + "getwms&wmsquery="
				+ URLEncoder.encode(servlet);
		}
		System.out.println("REQUEST");
		System.out.println(servlet);
		//If supplied by user use this connector.
		if(father.theConnector != null){
			is = father.theConnector.getInputStream(servlet);
		}
		//If no connector give try connecting directly to servlet.
		else{
			URL url = new URL(servlet);
			URLConnection conn = url.openConnection();
			is = conn.getInputStream();
		}

		//create an XML element and parse the input, then close the inputstream
		capabilities = new XMLElement();
		if( is != null )
			try {
				capabilities.parseFromReader(new InputStreamReader(is));
			}
			finally {
				is.close();
			}

		//Were we able to read the input and generate an XML element?
		if(capabilities.getName() == null)
			throw new WMSclientException("WMS error reading capabilities from server.");
		else if(capabilities.getName().equalsIgnoreCase("ServiceExceptionReport")){
			String err;
			// A service exception reply is reported with the text of its first child element.
			XMLElement err0 = (XMLElement)
				(capabilities.getChildren().elementAt(0));
			err = err0.getContent();
			throw new WMSclientException(err);
		}

		else if (!capabilities.getName().equalsIgnoreCase("WMT_MS_Capabilities"))
			throw new WMSclientException("Unknown respose (" + capabilities.getName() + ")");
		else {
			//Ok, it seems to be some capabilities. check the version used
			String version = (String)(capabilities.getAttribute("version"));

			// Only 1.1.1 is accepted, the version requested above.
			if (! WMSclient.wmsversion.equalsIgnoreCase(version) )
				throw new WMSclientException("VERSION ERROR Requested version: 1.1.1 - Server version :" + version);

			// show child
			System.out.println("Parsing: WMT_MS_Capabilities");
			Enumeration EE = capabilities.enumerateChildren();
			while (EE.hasMoreElements()) {
				//get next child
				//If it's a Service, get the data concerning service
				XMLElement E0 = (XMLElement)EE.nextElement();
				if(E0.getName().equalsIgnoreCase("Service")){
					System.out.println("Parsing: WMT_MS_Capabilities->Service");
					parseService(E0);
				}
				if (E0.getName().equalsIgnoreCase("Capability")) {
					System.out.println("Parsing: WMT_MS_Capabilities->Capability");
					//Ok, it is a capability
					Enumeration EE1 = E0.enumerateChildren();
					while (EE1.hasMoreElements()) {
						//get next child
						XMLElement E1 = (XMLElement)EE1.nextElement();
						if(E1.getName().equalsIgnoreCase("Request")){
							System.out.println("Parsing: WMT_MS_Capabilities->Capability->Request");
							parseRequest(E1);
						}
						if(E1.getName().equalsIgnoreCase("Layer")) {
							System.out.println("Parsing: WMT_MS_Capabilities->Capability->Layer");
							// Top-level layers have no parent layer.
							parseLayer(null, E1, srs, layersKeep);
						}
					}
				}
			}
		}
	}

	/**
	 * Fills the GetMap and GetFeatureInfo URLs, their IsPost flags and GetMapFormat; a URL already
	 * set is kept.
	 */
	private void parseRequest(XMLElement R){
		Enumeration EE = R.enumerateChildren();
		while(EE.hasMoreElements()){
			boolean goMap = false, goFeature = false;
			XMLElement Rreq = (XMLElement)EE.nextElement();
			if(Rreq.getName().equalsIgnoreCase("GetMap")){
				System.out.println("Parsing: WMT_MS_Capabilities->Capability->Request->GetMap");
				goMap = true;
			}
			else if(Rreq.getName().equalsIgnoreCase("GetFeatureInfo")){
				System.out.println("Parsing: WMT_MS_Capabilities->Capability->Request->GetFeatureInfo");
				goFeature = true;
			}
			if(goMap || goFeature){
				Enumeration EE1 = Rreq.enumerateChildren();
				while(EE1.hasMoreElements()){
					XMLElement Rreq1 = (XMLElement)EE1.nextElement();
					if(Rreq1.getName().equalsIgnoreCase("Format")){
						System.out.println("    Format: "+Rreq1.getContent());
						if(goMap){
							//Add format to the list of available ones
							String formato = Rreq1.getContent();
							// The result is the best format present regardless of document order,
							// e.g. jpeg, gif, png ends as gif. Other formats are ignored, and
							// GetMapFormat stays null if none of the three is offered.
							if(formato.equalsIgnoreCase("image/jpeg")){
								if(GetMapFormat == null)
									GetMapFormat = formato;
							}
							else if(formato.equalsIgnoreCase("image/png")){
								//png always overrides jpg
								if(GetMapFormat == null || GetMapFormat.equalsIgnoreCase("image/jpeg"))
									GetMapFormat = formato;
							}
							else if(formato.equalsIgnoreCase("image/gif")){
								//gif always overrides jpg and png
								GetMapFormat = formato;
							}
						}
					}
					else if(Rreq1.getName().equalsIgnoreCase("DCPType")){
						Vector dcpChildren = Rreq1.getChildren();
						for(int i=0; i<dcpChildren.size(); i++){
							if(((XMLElement)dcpChildren.elementAt(i)).getName().equalsIgnoreCase("HTTP")){
								Vector httpChildren = ((XMLElement)dcpChildren.elementAt(i)).getChildren();
								for(int j=0; j<httpChildren.size(); j++){
									String verb = ((XMLElement)httpChildren.elementAt(j)).getName();
									if(verb.equalsIgnoreCase("GET") || verb.equalsIgnoreCase("POST")){
										Vector methodChildren = ((XMLElement)httpChildren.elementAt(j)).getChildren();
										for(int k=0; k<methodChildren.size(); k++){
											if(((XMLElement)methodChildren.elementAt(k)).getName().equalsIgnoreCase("OnlineResource")){
												//Get the URL
												String urlUse = ((XMLElement)methodChildren.elementAt(k))
													.getAttribute("xlink:href").toString();
												//check urlUse can be used for multiple params
												if(!urlUse.endsWith("?") && !urlUse.endsWith("&")){
													// Lets parameters be appended directly: "/wms"
													// becomes "/wms?", "/wms?map=a" becomes
													// "/wms?map=a&".
													if(urlUse.indexOf("?") < 0)
														urlUse += "?";
													else
														urlUse += "&";
												}

												System.out.println("    "+verb+": "+urlUse);
												// The first OnlineResource seen wins, whether GET or
												// POST.
												if(goMap && GetMapUrl == null){
													GetMapUrl = urlUse;
													GetMapIsPost = !verb.equalsIgnoreCase("GET");
													System.out.println("USED");
												}
												if(goFeature && GetFeatureInfoUrl == null){
													GetFeatureInfoUrl = urlUse;
													GetFeatureInfoIsPost = !verb.equalsIgnoreCase("GET");
													System.out.println("USED");
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Only Title is read; with several Title elements the last one is kept.
	 */
	private void parseService(XMLElement S){
		Enumeration EE = S.enumerateChildren();
		while(EE.hasMoreElements()){
			XMLElement S1 = (XMLElement)EE.nextElement();
			if(S1.getName().equalsIgnoreCase("Title")){
				System.out.println("    Title: "+S1.getContent());
				wmsClient.title = S1.getContent();
			}
		}
	}

	/**
	 * Depth-first: every element yields a WMSlayer, but only leaves are added to the client list,
	 * in document order. The filter compares the leaf's title, case-sensitively.
	 */
	private void parseLayer(WMSlayer father, XMLElement E1, String srs, Hashtable allowedLayers) {
		boolean hasLayer = false, good = true;

		// Built before its children so it can be passed to them as their parent.
		WMSlayer layer = new WMSlayer(wmsClient, father, E1, srs);

		Enumeration EE = E1.enumerateChildren();
		while(EE.hasMoreElements()) {
			XMLElement E0 = (XMLElement)EE.nextElement();
			if (E0.getName().equalsIgnoreCase("Layer")) {
				//Trovato un sottolivello!
				hasLayer = true;
				parseLayer(layer, E0, srs, allowedLayers);
			}
		}
		//If this is a leaf (hasLayer == false), it is a real layer, we need to add it
		if(hasLayer == false){
			//Check if it is in the allowed or something.
			if(allowedLayers != null && !allowedLayers.contains(layer.title)){
				//Not in the allowed
				good = false;
			}

			//display
			System.out.println("    "+layer.toString()+(good ? "" : " ***DISCARDED***"));

			//If the layer is good, keep it
			if(good)
				wmsClient.WMSlayerVector.addElement(layer);
		}
	}

}
