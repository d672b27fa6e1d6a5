/*
 * Keeps one map layer's downloaded *displist, a byte buffer of shape records that follow a header
 * ending at the second '|', and uses it for drawing, picking, snapping and highlighting. Draw is
 * the painting entry point: it paints any cached raster, loads raster layers through
 * loadRasterImage or vector layers through loadAndDraw, then draws the highlight set. loadAndDraw
 * builds a select_displist_ext request, reads it through a downloadThread and can render while
 * bytes arrive. The highlight set lives in hilitedDisplist under hiliteKey; Draw and
 * enumHilitedEntities load it by swapping Where, displistData, the spatial flag and loadedScale,
 * then restore them. loadedScale and the base coordinates must always match the buffer, because
 * every reader passes them back to MemShape.ReadData.
 */
package DbMAP;

import DbMAP.rs.rsCanvas;
import DbMAP.rs.viewDef;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;
import DbMAP.utils.downloadThread;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.TextDrawerBatch;
import DbMAP.utils.drawing.java2d;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;
import DbMAP.utils.drawing.offscreenUpdater;
import DbMAP.utils.httpCache;
import DbMAP.utils.sitDownloadMonitor;
import DbMAP.utils.sitHttpReader;
import DbMAP.utils.sitRasterImage;
import DbMAP.wms.wmsCustomHandler;

import com.sixlegs.image.png.PngImage;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.MemoryImageSource;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.ZipInputStream;

/** This class holds an instance of a *displist loaded in the servlet. */
public class sitDisplist extends LayerParams {

	private static final boolean debugEnabled = false;

	/**
	 * Position of the Ident field among the extra fields of a record, counted from 1.
	 * buildLoadDisplistRequest sets it, custom layers force it to 1, and -1 (no id requested)
	 * makes joinSelectionById do nothing.
	 */
	public int indexOfIdField=-1;
	// Used for rotation
	private int indexOfRotationField =-1;
	// Used with thematic maps
	private int indexOfThemeField =-1;
	
	// This Raw data (*displist) loaded from the servlet..
    private byte[] displistData = null;
    // Scale and base coords used by the ReadData function
    public double loadedScale=0.0;
    public double loadedBaseX=0.0;
    public double loadedBaseY=0.0; 
	/**
	 * While loadError is set, loadDisplist, loadAndDraw and loadRasterImage all return at once;
	 * only ClearCache or ClearCacheIfNecessary reset it.
	 */
	public boolean errorLoading() { return loadError; }
	//Cached raster image.
	public sitRasterImage ri_img=null;
	/**
	 * Raster that was current before the last clear. Draw paints it once, for photo layers at full
	 * opacity, before a new raster is loaded, and then drops it.
	 */
	public sitRasterImage ri_img_prev=null;
	/**
	 * World bounds of the area last requested. ClearCacheIfNecessary compares them with the
	 * current view, and custom loads set them to 0 when no spatial filter is sent.
	 */
	public double loadedX1 = 0.0;
	public double loadedY1 = 0.0;
	public double loadedX2 = 0.0;
	public double loadedY2 = 0.0;
	/**
	 * Incremented by every setHilite call, so a caller can compare getHilitedUID values to see
	 * whether the highlight changed.
	 */
	private long hiliteUID=0;	
	/**
	 * Where clause of the highlight, or the marker "*SELECTION*" for a graphical selection; the
	 * empty string means nothing is highlighted.
	 */
	private String hiliteKey="";
	private String hiliteBrowseStatement=null;
	public String getHilitedBrowseStatement(){ return hiliteBrowseStatement; }

	/**
	 * Reason that Draw records when it sets a graphical selection on its own.
	 */
	public static final String HILITE_REASON_SELECTION = "Graphical selection";
	private String hiliteReason=null;
	public String getHilitedReason(){ return hiliteReason; }

	/**Set the name of the current Where restriction used for hilite (if not null 'Where' will be used)*/	
	public void setHilite(String whereForHilite){
		setHilite(whereForHilite, null);
	}

	/**Set the name of the current Where restriction used for hilite (if not null 'Where' will be used)*/	
	public void setHilite(String whereForHilite, String browseSt){
		setHilite(whereForHilite, browseSt , null);
	}

	/**Set the name of the current Where restriction used for hilite (if not null 'Where' will be used)*/	
	public void setHilite(String whereForHilite, String browseSt, String reason){
		hiliteReason=reason;
		// Dropping the cached highlight buffer makes the next Draw or enumHilitedEntities load the
		// records for the new key.
		hilitedDisplist=null;
		hiliteKey=whereForHilite;
		hiliteUID++;
		hiliteBrowseStatement = browseSt;
		// A real Where key replaces any graphical selection, so the stored shape and distance are
		// cleared. For "*SELECTION*" they are kept, so Draw can still pass them to selectByEntity.
		if (!hiliteKey.equals("*SELECTION*"))
			setHiliteSelection(null, 0);
	}

	/**Returns TRUE if a 'Where' is currently managed in the hilite manager.*/	
	public boolean isHilited(){
		// Any non-empty key counts, including the "*SELECTION*" marker.
		return !hiliteKey.equals("");
	}
	
	/**Returns a UID that change at every call to setHilite(..).*/
	public long getHilitedUID(){
		return hiliteUID;
	}

	/**
	 * Highlighted records in the same header-plus-records layout as displistData; null means they
	 * are not loaded yet.
	 */
	public byte[] hilitedDisplist = null;
	private boolean loadError=false;
	// Shape and distance of the current graphical selection.
	private MemShape hiliteSelectionShape = null;
	private double hiliteSelectionDistance = 0.0;
	/**
	 * Stored for Draw, which hands them to applet.selectByEntity when a "*SELECTION*" highlight
	 * has no buffer yet.
	 */
	public void setHiliteSelection(MemShape shape, double distance){
		hiliteSelectionShape = shape;
		hiliteSelectionDistance = distance;
	}


	/** Clears the cached *displist */
	public void ClearCache(){
		// Holds the displist lock while the buffers are dropped, so it waits for a loadAndDraw
		// that holds the lock.
		lockDisplist();
		displistData=null;
		// The current raster becomes the previous one, so Draw can still paint it while the new
		// one loads.
		ri_img_prev=ri_img;
		if (ri_img!=null && ri_img.img!=null & ri_img.imgtracker!=null)
			ri_img.imgtracker.removeImage(ri_img.img);
		ri_img=null;
		// Resetting loadError lets the next Draw try the download again.
		loadError=false;
		unlockDisplist();
	}

	/** 
		Clears the cached *displist if necessary - return TRUE if the cache was effectively cleared
		TODO: consider memory constraint also to limit the max number of entity loaded ...
	*/
	public boolean ClearCacheIfNecessary(sitapplet_main applet){
		// Without an applet there is no view to compare against, so nothing is cleared.
		if (applet==null) return false;
		boolean ret=false;
		if (ri_img!=null && ri_img.img!=null & ri_img.imgtracker!=null) 
			ri_img.imgtracker.removeImage(ri_img.img);		
		// Raster layers (UnionType set) always drop their image because it belongs to one exact
		// view. The result tells whether an image existed.
		if (UnionType!=null) {
			ri_img_prev=ri_img;
			ret=ri_img!=null; 
			displistData=null; ri_img=null;
		}
		else {
			// Normal scaled cache
			if (scaledDisplist && loadedScale<applet.getZoomF()){
				ret=displistData != null;
				displistData = null;
				if (hiliteKey.equals("*SELECTION*")){
				}
			}
			// Clear when the view leaves the loaded area.
			else if (ApplySpatialWhere && (
						loadedX1>applet.CalcolaX(0) ||
						loadedY1>applet.CalcolaY(applet.getBounds().height-1) ||
						loadedX2<applet.CalcolaX(applet.getBounds().width-1) ||
						loadedY2<applet.CalcolaY(0)
						)){
				// Reached when a spatial filter was sent and a view corner lies outside the loaded
				// box. Corners come from pixel (0, height-1) for the minimum and (width-1, 0) for
				// the maximum, converted by CalcolaX/CalcolaY.
				ret=displistData != null;
				displistData = null;
				if (hiliteKey.equals("*SELECTION*"))
					if (scaledDisplist){
					}
			}
			// The raster moves to ri_img_prev whether or not the vector buffer was dropped.
			ri_img_prev=ri_img;
			ri_img=null;
		}
		loadError = false;
		return ret;	
	}

	/**
	 * Fetches one record from any table through select_displist_ext, uncompressed, and returns it
	 * as a MemShape. Returns null when the servlet reports an error or no record can be read. A
	 * null keyValue sends keyField as the whole where clause.
	 */
	public static MemShape ImportEntity(sitapplet_main applet, int layerIndex, 
			String ImportFields, String shapeField, String ImportTable, String keyField, String keyValue){
		MemShape ret = null;
		String servletVersion = applet.getServletVersion(layerIndex);
		String fullUrl =	applet.getServletURL(layerIndex)+"select_displist_ext"+	
		"&zipped=N"+
		"&logid="+Long.toString(applet.GetLogID())+
		"&shapefield="+URLEncoder.encode(shapeField);
		String flds=shapeField;
		if (ImportFields.equals("")) flds+=",'*'";
		else flds += ","+ImportFields;
		fullUrl += "&fields="+URLEncoder.encode(flds)+
		"&table="+URLEncoder.encode(ImportTable);
		if (keyValue==null){
			fullUrl += "&where="+URLEncoder.encode(keyField);
		}
		else {
			// Servlets older than the given version string get the value inlined as a quoted
			// literal with single quotes doubled, so it's becomes 'it''s'. Newer ones get key=?
			// plus a separate bindvalue parameter. The comparison is a plain string compareTo.
			if (servletVersion.compareTo("20041214") < 0){
				System.out.println("WARNING: You are using an obsolete servlet (version:" + servletVersion+").");
				System.out.println("Servlet Version 20041214 or grather is recomended for this feature.");
				fullUrl += "&where="+URLEncoder.encode(keyField+"='"+keyValue.replace("'", "''")+"'");				
			} else {
				fullUrl += "&where="+URLEncoder.encode(keyField+"=?")+
				"&bindvalue="+URLEncoder.encode(keyValue);
			}
		}

		byte[] retbuf = sitHttpReader.ReadHTTPBytes(applet.getHttpCache(), applet, fullUrl);
		// ProcessError returns 0 for a successful reply; any other value leaves ret null.
		if (sitHttpReader.ProcessError(retbuf)==0){
			ret = new MemShape();
			// Skip the header up to the second '|'
			int recordHeaderLen = 0, separatorsFound = 0;
			while (separatorsFound<2 && recordHeaderLen < retbuf.length-1){
				if (retbuf[recordHeaderLen]==124/*'|' char*/) separatorsFound++;				
				recordHeaderLen++;
			}
			// ReadData gets scale 0 and base 0,0, so the coordinates are read as sent. A result of
			// 0 or less means no record was read.
			if (ret.ReadData(new ByteArrayInputStream(retbuf, recordHeaderLen, retbuf.length-recordHeaderLen), 0, 0D, 0D)<=0)
				ret = null;
		}
		// Drop the last point of type 3 shapes.
		if (ret!=null && ret.Type==MemShape.MEM_SHAPE_TYPE_POLYGON){ ret.NumOfPoints--; }
		return ret;
	}    

	/**
	 * Same request as ImportEntity, but with a free where clause ("*" when empty), and every
	 * record is read. Returns null rather than an empty array when nothing is read.
	 */
	public static MemShape[] ImportEntities(sitapplet_main applet, int layerIndex, 
			String ImportFields, String shapeField, String ImportTable, String whereCond){
		MemShape[] ret = null;
		String fullUrl =	applet.getServletURL(layerIndex)+"select_displist_ext"+	
		"&zipped=N"+
		"&logid="+Long.toString(applet.GetLogID())+
		"&shapefield="+URLEncoder.encode(shapeField);
		String flds=shapeField;
		if (ImportFields.equals("")) flds+=",'*'";
		else flds += ","+ImportFields;
		fullUrl += "&fields="+URLEncoder.encode(flds)+
		"&table="+URLEncoder.encode(ImportTable);
		if (!whereCond.equals("")){
			fullUrl += "&where="+URLEncoder.encode(whereCond);			
		}
		else {
			fullUrl += "&where=*";
		}
		
		byte[] retbuf = sitHttpReader.ReadHTTPBytes(applet.getHttpCache(), applet, fullUrl);
		if (sitHttpReader.ProcessError(retbuf)==0){
			// Skip the header up to the second '|'
			int recordHeaderLen = 0, separatorsFound = 0;
			while (separatorsFound<2 && recordHeaderLen < retbuf.length-1){
				if (retbuf[recordHeaderLen]==124/*'|' char*/) separatorsFound++;				
				recordHeaderLen++;
			}
			MemShape entity= new MemShape();
			int readBytes;
			// Each read opens a new stream at the running offset, and the length returned by
			// ReadData moves recordHeaderLen on. Reading stops at the first result of 0 or less.
			while ((readBytes = entity.ReadData(new ByteArrayInputStream(retbuf, recordHeaderLen, retbuf.length-recordHeaderLen), 0, 0D, 0D))>0){
				recordHeaderLen += readBytes;
				// Drop the last point of type 3 shapes.
				if (entity.Type==MemShape.MEM_SHAPE_TYPE_POLYGON){
					entity.NumOfPoints--;
				}
				// Add entity to collection.
				if (ret==null){
					ret = new MemShape[1];
					ret[0] = entity;							
				} else {
					MemShape[] retTmp = new MemShape[ret.length+1];
					for (int i=0; i<ret.length; i++){ retTmp[i] = ret[i]; }
					ret = retTmp;
					ret[ret.length-1] = entity;
				}
				// A fresh MemShape is needed because the previous one is now held in ret.
				entity= new MemShape();				
			}
		}
		return ret;
	}    


    /**
     * Requests exactly the visible area: the lower-left corner from pixel (0, height-1) and the
     * upper-right from (width-1, 0), in world coordinates.
     */
    private String buildRequestForView(sitapplet_main applet, double loadedScale, double loadedBaseX, double loadedBaseY){
		return buildLoadDisplistRequest(
				applet.CalcolaX(0),
				applet.CalcolaY(applet.getBounds().height-1),
				applet.CalcolaX(applet.getBounds().width-1),
				applet.CalcolaY(0), 
				loadedScale, loadedBaseX, loadedBaseY
				);
    }

    /** Builds the servlet request to load the *displist of the given area at the given scale. */
	public String buildLoadDisplistRequest(
			double requestX1, 
			double requestY1, 
			double requestX2, 
			double requestY2, 
			double requestScale, 
			double requestBaseX, 
			double requestBaseY){

		//performs a select request for this layer. 
		String labelField="";
		    	// The first field is the label expression, or the literal '*' when there is none.
		    	// Extra fields follow in a fixed order: Ident, rotation expression, theme
		    	// expression. Example: Ident set, no rotation and an active theme give
		    	// indexOfIdField 1, indexOfRotationField -1 and indexOfThemeField 2.
		    	if (LabelExpr.equals("")) labelField += "'*'";
		    	else labelField+=LabelExpr;
		    	String params = Shape+","+labelField;
		    	String additionalFields = "";
		    	int numOfAdditionalFields = 0;
			    // The three index fields are reset on every call, so they always describe the
			    // request built last; drawDisplist and joinSelectionById read records using them.
			    indexOfIdField  =-1;
			    if (!Ident.equals("")) {
			    	numOfAdditionalFields++;
			    	params +=","+Ident;
			    	indexOfIdField=numOfAdditionalFields;
			    }
			    indexOfRotationField=-1;
			    if (!PointImageRotationExpr.equals("")){
			    	numOfAdditionalFields++;
			    	params +=","+PointImageRotationExpr;
			    	indexOfRotationField=numOfAdditionalFields;
			    }
			    indexOfThemeField=-1;
			    if (currentTheme != null) { 
			    	numOfAdditionalFields++;
			    	params +=","+currentTheme.getExpression();
			    	indexOfThemeField=numOfAdditionalFields;
			    }
			    // numofadditionalfields is sent only when at least one extra field was added.
			    if (numOfAdditionalFields>0) additionalFields ="&numofadditionalfields="+numOfAdditionalFields;
		    	String x1=Double.toString(requestX1);
		    	String y1=Double.toString(requestY1);
			    String x2=Double.toString(requestX2);
		    	String y2=Double.toString(requestY2);
		        // The requested bounds are recorded as loaded before any download runs, so
		        // ClearCacheIfNecessary later compares the view against this request.
		        this.loadedX1 = requestX1;
			    this.loadedY1 = requestY1;
			    this.loadedX2 = requestX2;
			    this.loadedY2 = requestY2;
			    // zipped is fixed to true, so these requests always ask the servlet for a
			    // compressed reply.
			    boolean zipped=true;
			    String fullUrl =	layerServletURL+"select_displist_ext";
			    if (zipped) fullUrl +="&zipped=Y";
			    else fullUrl +="&zipped=N";
			    fullUrl +=
				"&logid="+Long.toString(LogID)+
				"&shapefield="+URLEncoder.encode(Shape);
		    	if (filterShape != null)
		    		fullUrl+="&filterfield="+URLEncoder.encode(filterShape);			    	 
			    fullUrl += additionalFields +
				"&fields="+URLEncoder.encode(params)+
				"&table="+URLEncoder.encode(Tab);
			if (!Where.equals("")) fullUrl +="&where="+URLEncoder.encode(Where);
            else fullUrl +="&where=*";
			// Bounds are sent only with ApplySpatialWhere. Without it the whole table is
			// requested, but loadedX1..Y2 still hold the requested box.
			if (ApplySpatialWhere) fullUrl		+= 
				"&x1="+x1+
				"&y1="+y1+
				"&x2="+x2+
				"&y2="+y2;
			// Unscaled layers always request scale 0, and scale and base are sent only for a
			// positive scale.
			if (!scaledDisplist) requestScale=0.0;
            if (requestScale>0){
            	fullUrl =
            		fullUrl +
					"&scale="+Double.toString(requestScale)+
					"&baseX="+Double.toString(requestBaseX)+
					"&baseY="+Double.toString(requestBaseY);
            }
            // The stored scale and base must equal what was requested, because every later
            // ReadData on this buffer decodes coordinates with them.
            this.loadedScale = requestScale;
            this.loadedBaseX = requestBaseX;
            this.loadedBaseY = requestBaseY;
            return fullUrl;
    }

    /**
     * Only clears the flag that lockDisplist polls; it is not synchronized.
     */
    void unlockDisplist(){ displistLocked = false; }
    /** Waits until the displist is free, then locks it. TODO:Define a better mechanism to avoid concurrent access to the displist */
    synchronized void lockDisplist(){ 
    	// Polls every 100 ms and ignores interruptions. Because the method is synchronized, a
    	// waiting caller keeps the object's monitor while it sleeps.
    	while (displistLocked){
    		try {
    			Thread.sleep(100);
    		} catch (InterruptedException e) {};
    	}
    	displistLocked = true;
    }
    private boolean displistLocked = false;

    /**
     * Loads without drawing: the downloadThread gets false as its last argument and the whole
     * reply is taken from getResult. enumHilitedEntities uses it while the highlight fields are
     * swapped in.
     */
    private void loadDisplist(sitapplet_main applet, double requestScale, double requestBaseX, double requestBaseY){
        if (loadError) return;
        displistData=null;
	    downloadThread loader=null;
	    if (this.customLayer==null) {
		    String fullUrl = buildRequestForView(applet, requestScale, requestBaseX, requestBaseY);
	        loader = new downloadThread(applet, fullUrl, false);
	    }
	    else {
            // Custom layers get id index 1 and the view bounds, or all zeros without a spatial
            // filter. Their data comes from the custom layer handler instead of a URL.
            indexOfIdField=1; //<-- TODO: set as specified by the used layer ...
	    	if (ApplySpatialWhere){
			    loadedX1 = applet.CalcolaX(0);
			    loadedY1 = applet.CalcolaY(applet.getBounds().height-1);
			    loadedX2 = applet.CalcolaX(applet.getBounds().width-1);
			    loadedY2 = applet.CalcolaY(0);
	    	} else {
			    loadedX1 = 0.0;
			    loadedY1 = 0.0;
			    loadedX2 = 0.0;
			    loadedY2 = 0.0;
	    	}
    	    loader = new downloadThread(applet, this.customLayer, this.Tab, this, false);
	    }
		// On success the buffer is stored and merged with the current selection. On failure
		// loadError blocks any further load until a cache clear.
		byte[] retbuf = loader.getResult(); 
        if (sitHttpReader.ProcessError(retbuf)==0){
			displistData=retbuf;
			// Merge the current selection with the loaded entities.
		    joinSelectionById(applet);
        }
        else loadError = true;
    }	

    
    /** Download invoking the web servlet and draw the result. */
	private void loadAndDraw(Graphics g, sitapplet_main applet, double requestScale, double requestBaseX, double requestBaseY, 
			offscreenUpdater dbLock, TextDrawerBatch batch) {
        if (loadError) return;
        // The displist lock is held for the whole download and draw; the finally block releases it
        // even if drawing throws.
        lockDisplist();
        try {
	        displistData=null;
		    downloadThread loader=null; 
		    if (this.customLayer==null) {
				String fullUrl = buildRequestForView(applet, requestScale, requestBaseX, requestBaseY);
		    	loader = new downloadThread(applet, fullUrl, true);
		    }
		    else {
		        indexOfIdField=1; //<-- TODO: set as specified by the used layer ...
		    	if (ApplySpatialWhere){
				    loadedX1 = applet.CalcolaX(0);
				    loadedY1 = applet.CalcolaY(applet.getBounds().height-1);
				    loadedX2 = applet.CalcolaX(applet.getBounds().width-1);
				    loadedY2 = applet.CalcolaY(0);
		    	} else {
				    loadedX1 = 0.0;
				    loadedY1 = 0.0;
				    loadedX2 = 0.0;
				    loadedY2 = 0.0;
		    	}
		    	loader = new downloadThread(applet, this.customLayer, this.Tab, this, true);
		    }
		    // From this point the '*displist' is available in a stream ...
		    // If the first 16 bytes are 'SIT_RETCODE:0|*|' it can be rendered while downloading.
		    PipedInputStream is = loader.getPipedInputStream();
		    boolean render = false;
		    if (is!=null){
		    	// The stream is rendered while downloading only when its first 16 bytes read as
		    	// the success header, ignoring case. Reading them also consumes the header, so
		    	// drawDisplist starts at the first record.
		    	byte[] buf = new byte[16];
		    	try { is.read(buf); } catch (IOException e) { e.printStackTrace(); }
	            if ((new String(buf)).equalsIgnoreCase("SIT_RETCODE:0|*|")) render = true;
		    }
		    // Without a graphics context nothing is drawn live; the loop below only drains the
		    // pipe one byte at a time until the loader stops.
		    if (g==null) render = false;
		    try {
			    if (!render){
			    	// Wait the end of stream.
			    	while (loader.isRunning()){ 
			    		if (is != null) is.read();
			    	}
			    } else {
			    	// Render the stream...
			    	drawDisplist(g, applet, false, is, dbLock, batch);
			    }
		    } catch (IOException e){
		    	e.printStackTrace();
		    }
		    // An empty result leaves no data but is not an error. A non-zero ProcessError sets
		    // loadError.
		    byte[] retbuf = loader.getResult();
		    if (retbuf!=null && retbuf.length==0){ 
		    	displistData = null;
		    }
		    else if (sitHttpReader.ProcessError(retbuf)==0){
				displistData=retbuf;	
			    joinSelectionById(applet);
		    } else 
		    	 loadError=true;    	
		    // Repeat the drawing to have render complete *displist 
		    if (displistData!=null && !render)
		    	drawDisplist(g, applet, false, null, dbLock, batch);
        } finally {
		    // This releases the lock taken at the start of this method, also when drawing throws.
		    unlockDisplist();
        }
	}
		    
    /** Loads the raster image of the current view. */
    private void loadRasterImage(sitapplet_main applet, Graphics g) {
        // Draw calls this only when UnionType is set, which the equalsIgnoreCase calls on
        // UnionType below depend on.
        if (loadError) return;
		httpCache cache = applet.getHttpCache();
		// area starts as the whole view: the applet's pixel size and its world bounds.
		httpCache.RasterParams area = new httpCache.RasterParams();
		area.requiredWidth = applet.getBounds().width;
		area.requiredHeight =applet.getBounds().height;		
		area.xmin = applet.getXMin();
		area.ymin = applet.getYMin();
		area.xmax = applet.getXMax();
		area.ymax = applet.getYMax();
		// area is handed to the cache before its values are used for the request.
		if (cache!=null){
			// The first argument is 2 for TIFFMAP and DWGMAP and 1 for every other raster type.
			cache.getRasterImageArea(
					!UnionType.equalsIgnoreCase("TIFFMAP") && !UnionType.equalsIgnoreCase("DWGMAP") ? 1 : 2, area);
		}
    					
		// Custom layers hand image creation to the applet's listener. The returned image is stored
		// with the area bounds it covers.
		if (this.customLayer!=null){ 
			Image img = applet.fireCustomRasterLoad(
					this.customLayer, this,
					area.requiredWidth, area.requiredHeight, 
					area.xmin, area.ymin, area.xmax, area.ymax);
			if (img!=null){
				ri_img=new sitRasterImage();
				ri_img.img=img;
				ri_img.imgx1=area.xmin;
				ri_img.imgy1=area.ymin;
				ri_img.imgx2=area.xmax;
				ri_img.imgy2=area.ymax;
				// Apply brightness & contrast
				if (ShapeType==SIT_TYPEPHOTO && 
					(Brightness != 0 || Contrast != 0 )
				){
					// Brightness and contrast are applied here only to photo layers;
					// setRasterImage replaces ri_img.img with the adjusted copy.
					setRasterImage(
							ri_img.img, 
							Brightness,
							Contrast,
							applet
					);
				}
			}
			else {					    
				ri_img=null;
				img=null;
				loadError=true;
				System.out.println("ERROR:Custom Layer not available");
			}		        	
		} else {
			// WMS loads directly when UnionType is WMS, or through layerServletURL for
			// WMS_PROXYED. The request bounds are shifted by Dx and Dy, but the stored image
			// bounds are not.
			if ("WMS".equalsIgnoreCase(UnionType) || 
					"WMS_PROXYED".equalsIgnoreCase(UnionType)){
				Image img = wmsCustomHandler.wmsRasterLoad(
					applet, 
					this,
					"WMS".equalsIgnoreCase(UnionType) ? null : layerServletURL,
					area.requiredWidth, area.requiredHeight, 
					area.xmin-Dx, area.ymin-Dy, area.xmax-Dx, area.ymax-Dy);
				if (img!=null){
					ri_img=new sitRasterImage();
					ri_img.img=img;
					ri_img.imgx1=area.xmin;
					ri_img.imgy1=area.ymin;
					ri_img.imgx2=area.xmax;
					ri_img.imgy2=area.ymax;
				}
				else {					    
					ri_img=null;
					img=null;
					loadError=true;
				}		        	
			}
			else if ("DBMAP_RS".equalsIgnoreCase(UnionType)){
				ri_img=new sitRasterImage();
				// A Tab ending in '/' is used as the base URL as it is; otherwise it names a table
				// that is requested through the dbmap_rs command.
				String baseUrl = Tab;
				if (!baseUrl.endsWith("/")) baseUrl = layerServletURL+"dbmap_rs&table="+baseUrl;
				Image img = null;
				Graphics ig=null;				
				// img is always null at this point, so an offscreen image of the view size is
				// created, with Java2D as a second try when the applet returns none.
				if (img==null){
					img = applet.createImage(applet.getBounds().width, applet.getBounds().height);
					if (img==null && applet.canIUseJava2D()){
						try { img = java2d.createImage(applet.getBounds().width, applet.getBounds().height); } catch (Exception e) { e.printStackTrace(); }
					}
				}
				if (img!=null) ig = img.getGraphics();
				if (ig!=null){
					viewDef view = new viewDef();
					view.setSize(applet.getBounds().width, applet.getBounds().height);
					view.setView(applet.getXMin(), applet.getYMin(),applet.getXMax(), applet.getYMax());
					try {
						rsCanvas rsc = new rsCanvas(applet, baseUrl);
				    	// render draws into ig, and the observer gets the target Graphics and the
				    	// offscreen image. Any failure to open or read the source clears img,
				    	// which marks the layer as failed.
				    	rsc.addRsCanvasListener(new myObserver(g, img));
						rsc.render(true, ig, view, false);
					} catch (MalformedURLException e) {
						e.printStackTrace(); img=null;
					} catch (FileNotFoundException e) {
						e.printStackTrace(); img=null;
					} catch (IOException e) {
						e.printStackTrace(); img=null;
					}
					ig.dispose();
				}				
				if (img!=null){
					ri_img.img=img;
					ri_img.imgx1=area.xmin;
					ri_img.imgy1=area.ymin;
					ri_img.imgx2=area.xmax;
					ri_img.imgy2=area.ymax;
				}
				else {
					loadError=true;
					ri_img=null;
					img=null;
				}
			}
			else if (UnionType.equalsIgnoreCase("TIFFMAP") || UnionType.equalsIgnoreCase("DWGMAP")){
				Image img = null;
				String fullUrl;

				// With LabelExpr and Tab set, the server picks files from the union table by where
				// clause, shape and filename field. With LabelExpr alone it is the file name,
				// otherwise Tab is. DWG requests add a layers list unless Where is empty or "*".
				if (UnionType.equalsIgnoreCase("DWGMAP")){
					fullUrl = layerServletURL+"select_dwg_area"+	
					"&width="+Long.toString(area.requiredWidth);
					if ((LabelExpr!=null) && !LabelExpr.equals(""))
					{
						if ((Tab!=null) && !Tab.equals(""))
						{
							fullUrl += "&uniontable="+URLEncoder.encode(Tab)+
							"&wherecond="+URLEncoder.encode(Where)+
							"&shapefield="+URLEncoder.encode(Shape)+
							"&filenamefield="+URLEncoder.encode(LabelExpr);
							if ((OrderBy!=null) && !OrderBy.equals("")) fullUrl+="&orderby="+URLEncoder.encode(OrderBy);
						}
						else
						{
							fullUrl+="&filename="+URLEncoder.encode(LabelExpr);
							if ((Where!=null) && !Where.equals("") && !Where.equals("*"))
								fullUrl+="&layers="+URLEncoder.encode(Where);
								
						}
					}
					else
					{
						fullUrl+="&filename="+URLEncoder.encode(Tab);
						if ((Where!=null) && !Where.equals("") && !Where.equals("*"))
							fullUrl+="&layers="+URLEncoder.encode(Where);
					}
					fullUrl +=
						"&x1="+Double.toString(area.xmin)+
						"&y1="+Double.toString(area.ymin)+
						"&x2="+Double.toString(area.xmax)+
						"&y2="+Double.toString(area.ymax);
					// Palette colors are numbered from 1, and a line color of 0 or less sends no
					// RGB. Example: line color 3 sends ColorPalette[2].
					int colorIndex = getLineColor()-1;
					if (colorIndex>=0)
					{
						fullUrl +=
							"&red="+Integer.toString(LayerParams.ColorPalette[colorIndex].getRed())+
							"&green="+Integer.toString(LayerParams.ColorPalette[colorIndex].getGreen())+
							"&blue="+Integer.toString(LayerParams.ColorPalette[colorIndex].getBlue());
					}
				}
				else
				{
					fullUrl =	layerServletURL+"select_tiff_area"+	
					"&width="+Long.toString(area.requiredWidth);
					if ((LabelExpr!=null) && !LabelExpr.equals(""))
					{
						if ((Tab!=null) && !Tab.equals(""))
						{
							fullUrl += "&uniontable="+URLEncoder.encode(Tab)+
							"&wherecond="+URLEncoder.encode(Where)+
							"&shapefield="+URLEncoder.encode(Shape)+
							"&filenamefield="+URLEncoder.encode(LabelExpr);
							if ((OrderBy!=null) && !OrderBy.equals("")) fullUrl+="&orderby="+URLEncoder.encode(OrderBy);
						}
						else fullUrl+="&filename="+URLEncoder.encode(LabelExpr);
					}
					else fullUrl+="&filename="+URLEncoder.encode(Tab);
					fullUrl +=
						"&x1="+Double.toString(area.xmin)+
						"&y1="+Double.toString(area.ymin)+
						"&x2="+Double.toString(area.xmax)+
						"&y2="+Double.toString(area.ymax);
					int colorIndex = getLineColor()-1;
					if (colorIndex>=0)
					{
						fullUrl +=
							"&red="+Integer.toString(LayerParams.ColorPalette[colorIndex].getRed())+
							"&green="+Integer.toString(LayerParams.ColorPalette[colorIndex].getGreen())+
							"&blue="+Integer.toString(LayerParams.ColorPalette[colorIndex].getBlue());
					}
				}
				URL pngurl = null;
				img = null;
				// StartDownload and EndDownload bracket the request so the applet can report its
				// download activity.
				applet.StartDownload(fullUrl);
				ri_img=new sitRasterImage();
				try {
					pngurl = new URL(fullUrl);
				} catch (MalformedURLException e) {}
				PngImage png = null; 
				// The reply is decoded as a PNG and turned into an Image. The MediaTracker waits
				// for the full load, so a decode or load error leaves img null and sets loadError.
				byte[] retbuf = sitHttpReader.ReadHTTPBytes(applet.getHttpCache(), applet, fullUrl);
			    if (sitHttpReader.ProcessError(retbuf)==0){
					InputStream istr = new ByteArrayInputStream(retbuf);
					png = new PngImage(istr); 
			    }
				if (png!=null){
					img = Toolkit.getDefaultToolkit().createImage(png);
					ri_img.imgtracker=new MediaTracker(applet);
					ri_img.imgtracker.addImage(img, 1);
					try { 
						ri_img.imgtracker.waitForAll();
					}
					catch (InterruptedException e){
						System.out.println(e.getMessage());
					}						
					if (ri_img.imgtracker.isErrorAny()) img=null;                			
				}
				else img=null;
				ri_img.img=img;
				if (img!=null){
					ri_img.imgx1=area.xmin;
					ri_img.imgy1=area.ymin;
					ri_img.imgx2=area.xmax;
					ri_img.imgy2=area.ymax;
				}
				else {
					loadError=true;
					ri_img=null;
					img=null;
				}
				applet.EndDownload(fullUrl,0);
			}			
			else { // Normal Pictures (i.e. SATELLITE MAPS) - USE HTTP TECHNIQUE
				
				// An empty Where is written back into the field as "*", so the layer keeps that
				// value afterwards.
				if (Where.equals("")) Where="*";
		        String fullUrl =	layerServletURL+"select_jpg_union"+	
				"&logid="+Long.toString(LogID)+
				"&type="+UnionType+
				"&uniontable="+URLEncoder.encode(Tab)+
				"&wherecond="+URLEncoder.encode(Where)+
				"&width="+Long.toString(area.requiredWidth);

				// Add Possible Order By clause
				if ((OrderBy!=null) && !OrderBy.equals("")) fullUrl+="&orderby="+URLEncoder.encode(OrderBy);				
				// Add requested area ...
				fullUrl +=
					"&x1="+Double.toString(area.xmin-Dx)+
					"&y1="+Double.toString(area.ymin-Dy)+
					"&x2="+Double.toString(area.xmax-Dx)+
					"&y2="+Double.toString(area.ymax-Dy);
                // add shape field name if not empty string
				if ((Shape!=null) && !Shape.equals("")) fullUrl+="&shapefield="+URLEncoder.encode(Shape);
                // add label name if not empty string
				if ((LabelExpr!=null) && !LabelExpr.equals("")) fullUrl+="&filenamefield="+URLEncoder.encode(LabelExpr);
				// build the URL instance
				URL url = null;
				Image img = null;
				sitDownloadMonitor monitor = applet;
				monitor.StartDownload(fullUrl);
				// image keeps this new instance so the failure branch can tell whether ri_img
				// still refers to it.
				sitRasterImage image = ri_img=new sitRasterImage();
				try {
					url = new URL(fullUrl);
				} catch (MalformedURLException e) {}
				ri_img.img=null;
				// getImage is used only when there are no credentials and no HTTP cache; otherwise
				// img stays null and the byte download below runs.
				Vector userpwd = applet.getUsernamePassword(false, true);
				
    			if (userpwd==null && applet.getHttpCache()==null)
				{
    				// No authentication needed
	    			img = applet.getImage(url);
	    			// The image is drawn once as soon as it is requested, with an observer that
	    			// can repaint as it arrives; the MediaTracker then waits for the complete
	    			// load.
	    			if (img!=null && g!=null){
	    				try { 
	    					g.drawImage(img, 0, 0, new myObserver(g, null));
	    				} catch (Exception e) {}
	    			}
		    		ri_img.imgtracker=new MediaTracker(applet);
	    			ri_img.imgtracker.addImage(img, 1);
	    			try { ri_img.imgtracker.waitForAll(); }
	    			catch (InterruptedException e){  System.out.println(e.getMessage());     }    		
		    		if (ri_img.imgtracker.isErrorAny()) img=null;
	    		}
				if (img!=null){
					ri_img.img=img;
					if (Brightness!=0 || Contrast!=0)
					setRasterImage(
							ri_img.img, 
							Brightness,
							Contrast,
							applet
					);
					ri_img.imgx1=area.xmin;
					ri_img.imgy1=area.ymin;
					ri_img.imgx2=area.xmax;
					ri_img.imgy2=area.ymax;
				} else {
					// Fallback that fetches the bytes through sitHttpReader with the applet's
					// cache and builds the image from them.
					byte[] retbuf = sitHttpReader.ReadHTTPBytes(applet.getHttpCache(), applet, fullUrl);
				    if (sitHttpReader.ProcessError(retbuf)==0){
				    	img = Toolkit.getDefaultToolkit().createImage(retbuf);
				        ri_img.imgtracker=new MediaTracker(applet);				        
				        ri_img.imgtracker.addImage(img, 1);
				        try { ri_img.imgtracker.waitForAll(); }
				        catch (InterruptedException e){                			            	
				        	System.out.println(e.getMessage());
				        }
						if (ri_img.imgtracker.isErrorAny()) img=null;
						ri_img.img=img;
					    if (img!=null){
							if (Brightness!=0 || Contrast!=0)
							setRasterImage(
									ri_img.img, 
									Brightness,
									Contrast,
									applet
							);
							ri_img.imgx1=area.xmin;
							ri_img.imgy1=area.ymin;
							ri_img.imgx2=area.xmax;
							ri_img.imgy2=area.ymax;
						}
				    }
					// The raster is discarded and loadError set only when neither path produced an
					// image and ri_img is still the instance created above.
					if (img==null && image==ri_img){ ri_img=null; img=null; loadError=true; }
				}
    			// Notify interested entities about the end of download
    			monitor.EndDownload(fullUrl,0);
			}
        }
    }

		  
    // **** Methods to Draw displist data ****
    // They render the data *displist on the graphic context (g).
    // *******************************************
    
    /** Draw Entities */
    public void Draw(Graphics g, sitapplet_main applet, offscreenUpdater dbLock, TextDrawerBatch batch) {	

    	if (!On) return; //Do not draw

    	// Draw the previous raster image first
    	if (ri_img_prev!=null &&
    			ri_img_prev.img!=null &&
    			ShapeType==SIT_TYPEPHOTO && 
    			Opacity == 1.0d
    	    ){
    		// The old raster is painted once as a background and then released.
    		ri_img_prev.Draw(g, applet);
    		ri_img_prev=null;
    	}

    	// g is passed only at full opacity, so a translucent raster is not drawn early without its
    	// transparency setting.
    	if (ri_img==null){			    			            
        	if (UnionType!=null)
        		loadRasterImage(applet, 
					Opacity==1.0d ? g : null
				);    
    	}

    	// ***************************************************
    	// Draw the raw ri_img
    	if (ri_img!=null){
    		try {
    			// Transparency is applied only when Java2D is available, and the paint mode is set
    			// again afterwards. Exceptions while drawing the raster are ignored, so the vector
    			// drawing below still runs.
    			if (Opacity != 1.0d && applet.canIUseJava2D())
    				java2d.setTransparency(g, Opacity);
    			ri_img.Draw(g, applet);
    			if (Opacity != 1.0d && applet.canIUseJava2D())
    				g.setPaintMode();
    		} catch (Exception e) {}
    	}
    	// ***************************************************
    	
    	// **** Draw the displist at the current requested view Scale
    	// A non raster layer without a loaded *displist is loaded and drawn now.
    	if (displistData==null && UnionType==null){    		
    		// The zoom factor is the requested scale and the view center is the base for
    		// coordinates.
    		loadAndDraw(g, applet, applet.getZoomF(), applet.XCenter, applet.YCenter, dbLock, batch);
    	}
    	else if (displistData!=null) 
    		drawDisplist(g, applet, false, null, dbLock, batch);
    	
    	//Draw selection (highlight)
    	if (!hiliteKey.equals("")){
    			// A graphical selection without a buffer asks selectByEntity to build one. If
    			// hilitedDisplist is still null afterwards, the selection key, reason, shape and
    			// distance are set here directly.
    			if (hiliteKey.equals("*SELECTION*") && hilitedDisplist==null){    				
    				MemShape shape = hiliteSelectionShape;
    				double d = hiliteSelectionDistance;  
    				applet.selectByEntity(shape, d, false, this);
    				if (hilitedDisplist == null){
    					// Hilite has not been set from selectByEntity ...
    					// set it now this is a 'Drawing selection'
    					setHilite("*SELECTION*", null, HILITE_REASON_SELECTION); 
    					// Set again the same selection (setHilite resets it)
    					setHiliteSelection(shape, d);
    				}
    			}
             	//keep the 'static' entity
            	byte[] olddata=displistData;
            	// The layer's own buffer, scale, base, Where and spatial flag are saved. The
            	// highlight values are swapped in so loadAndDraw and drawDisplist work on the
            	// highlight set, unscaled and over the whole table, and the saved values are
            	// restored below.
            	double oloadedScale=loadedScale;
            	double oloadedBaseX=loadedBaseX;
            	double oloadedBaseY=loadedBaseY;
                String oWhere=Where;
                boolean oApplySpatialWhere = ApplySpatialWhere;
                try{
	                Where=hiliteKey;
	                displistData=hilitedDisplist;	            	
	                ApplySpatialWhere=false;
		            loadedScale=0.0;
		            if (displistData==null && UnionType==null && !hiliteKey.equals("*SELECTION*")) {
		        		loadAndDraw(g, applet, 0.0, applet.XCenter, applet.YCenter, dbLock, batch);
		            }
	                // A highlight buffer that draws no records is dropped, so it is loaded again
	                // next time.
	                if (displistData!=null && drawDisplist(g, applet, true, null, dbLock, batch)<=0){
	                	displistData = null;
	                }	            	
	                if (displistData==null && !hiliteKey.equals("*SELECTION*")) {
	                }
                }catch (Exception ecc){
                	ecc.printStackTrace();
                }
                // Whatever the swap left in displistData, including a buffer loadAndDraw just
                // downloaded, becomes the highlight buffer.
                hilitedDisplist=displistData;
			    loadedScale=oloadedScale;
            	loadedBaseX=oloadedBaseX;
            	loadedBaseY=oloadedBaseY;
			    displistData=olddata;
		        Where=oWhere;
		        ApplySpatialWhere =oApplySpatialWhere;
            	unlockDisplist();
    	}
    }

    
	/** Draw an entity in the current layer as 'hilite' */
	public void hiliteEntity(Graphics g, sitapplet_main applet, MemShape shape, Color color){
    	g.setColor(color);
		String pointImage = null;
		if (!PointImage.equals(""))
			pointImage = PointImage;
    	customLineDrawer lineDrawer = (customLineDrawer) customLineDrawerManager.allocDriver(LineStyle, applet.canIUseJava2D(), g);    	
		// Fill style 8 is used when applet.fillOnHilite is set and 0 otherwise; the line driver
		// allocated above is freed after the call.
		Drawer.drawEntity(g, 
				shape, 
	        	applet, 
	        	PtType,
	        	applet.fillOnHilite ? 8 : 0,
	        	LineThick, 
	        	null, false, false, false, color, 
	        	XORMode, 
	        	true,
	        	pointImage, lineDrawer, this.indexOfRotationField, false);
		if (lineDrawer!=null) customLineDrawerManager.freeDriver(lineDrawer, g);
    }
	    
	/** Searches a snap point (vertex or point on a segment) near the given coords. */
	public static double[] GetSnapPointNTT(MemShape Entity,
			Graphics g,
			sitapplet_main dbgis, 
			double x, double y, double maxDist,
			boolean checkPolyLines){
		
		// The vertex pass, when checkPolyLines is false, returns the first vertex inside the
		// square of half-side maxDist around (x,y), with type 0. Example: with maxDist 5, a click
		// at (10,10) matches a vertex at (13,8).
		if (!checkPolyLines)
		for (int idx = 0; idx < Entity.NumOfPoints; idx++) {
			double x0 = Entity.Coords[idx*2+0],
			 y0 = Entity.Coords[idx*2+1];
			// Vertex snap point
			if (Math.abs(x - x0) < maxDist && 
					Math.abs(y - y0) < maxDist) {
				double[] retarray = new double[3];
				retarray[0] = x0;
				retarray[1] = y0;
				// Set the type of SnapPoint found
				retarray[2]=0;
				if (g != null)
					Drawer.DrawSnapGrip(g, dbgis, retarray[0], retarray[1], true);
				return retarray;
			}
		}
		// Segment snapping happens only on the checkPolyLines pass and only for polygons and arcs.
		if (!(checkPolyLines && (Entity.Type==MemShape.MEM_SHAPE_TYPE_POLYGON || Entity.Type==MemShape.MEM_SHAPE_TYPE_ARC)))
			return null;

		// Search for a segment point near the mouse (mouse coords must be in the maxDist radius).
		// The segment following the point that closes a ring is skipped.
		double ringX=Entity.Coords[0];
		double ringY=Entity.Coords[1];
		// Starts with the first point as the origin of the current ring.
		boolean ringClosed = false;
		for (int idx = 1; idx < Entity.NumOfPoints; idx++) {
		 if (ringClosed){
			 ringX=Entity.Coords[idx*2+0];
			 ringY=Entity.Coords[idx*2+1];
		 }
		 else {
			 double x0=Entity.Coords[(idx-1)*2+0];
			 double y0=Entity.Coords[(idx-1)*2+1];
			 double x1=Entity.Coords[idx*2+0];
			 double y1=Entity.Coords[idx*2+1];
			 double xi,yi;

	         if (x0==x1 && y0==y1){
				xi=x0;
				yi=y0;
	         }
	         else if (x0==x1){
	 			xi=x0;
	 			yi=y;
	         }
	         else if (y0==y1) {
				xi=x;
				yi=y0;
	         }
	         else { 
	        	// Foot of the perpendicular from the mouse point to the segment line
	            double bb = (y1-y0)/(x1-x0);
	            // Example: segment (0,0)-(4,4) gives bb 1. A click at (0,2) gives
	            // xi=(2-0+0+0)/(1+1)=1 and yi=2-(1-0)/1=1, the point (1,1).
	            xi = (y-y0+x0*bb+x/bb)/(bb+1/bb);
	    		yi = y - (xi-x)/bb;
	         }

	         // A segment point is accepted only when it lies between the segment ends (inclusive)
	         // on both axes and within maxDist of the mouse on each axis. The tolerance is a square,
	         // not a circle.
	         if (!(
	                 ((xi<x0) && (xi<x1)) ||
	                 ((xi>x0) && (xi>x1)) ||
	                 ((yi<y0) && (yi<y1)) ||
	                 ((yi>y0) && (yi>y1))
	         	) &&
	         	Math.abs(x - xi) < maxDist && 
	    		Math.abs(y - yi) < maxDist) {
	    			double[] retarray = new double[3];
	    			retarray[0] = xi;
	    			retarray[1] = yi;
	    			// Set the type of SnapPoint found
	    			retarray[2]=1;
					if (g != null)
						Drawer.DrawSnapGrip(g, dbgis, retarray[0], retarray[1], false);
	    			return retarray;
	    	 }
		 }
		 // ringClosed becomes true on the vertex that returns to the current ring's origin. The
		 // next iteration then skips the jump to the following ring and takes its first point as
		 // the new origin. Example: points A B C A D E never test the segment A-D.
		 ringClosed = !ringClosed && ringX==Entity.Coords[idx*2+0] && ringY==Entity.Coords[idx*2+1];
		}

		return null;
	}

    
	/** Searches a snap point among the loaded entities. */
    public double[] GetSnapPoint(Graphics g,
        sitapplet_main dbgis, 
		double x, double y, double maxDist){
        // Works only on a buffer that is already loaded; nothing is downloaded here.
        if (displistData==null) return null;

		int i=0;
		int recordHeaderLen=0, separatorsFound=0;

		MemShape Entity = new MemShape();
		// Calc the record header len...
		while (separatorsFound<2 && recordHeaderLen < displistData.length-1){
			if (displistData[recordHeaderLen]==124/*'|' char*/) 
				separatorsFound++;
			recordHeaderLen++;
		}

	    boolean checkPolyLines = false;
	    double[] res = null;
		// Two passes over all records: vertices first, then segment points. A vertex of any entity
		// therefore wins over a nearer segment point.
		for (int pass=0; pass<2; pass++){
			i=0;
			InputStream Stream = new ByteArrayInputStream(displistData);
			try {
				// Each pass uses a fresh stream that starts again just after the header.
				Stream.skip(recordHeaderLen);
			} catch (IOException e) {
				e.printStackTrace();
			}

		int readBytes;
    	for (readBytes = Entity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY); readBytes >= 0;	readBytes = Entity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY)) {
    		i++;
    		if ((res = GetSnapPointNTT(Entity,g, dbgis, x, y, maxDist, checkPolyLines)) != null)
    			return res;
    	}
    	checkPolyLines = true;
	} // forCheckPolyLines
		return null;
    }

    /** Returns the loaded entities selected by the given shape. */
    public MemShape[] selectEntities(sitapplet_main applet, MemShape metric, double maxDist, int niMaxSelection){

        if (metric==null) return null;
            
        boolean loadedForThisCall=false; 
        // Custom layers with no buffer are loaded for this call only, over the whole area (bounds
        // 0), and the buffer is dropped again before returning.
        if (displistData==null && customLayer!=null){
        	loadedForThisCall=true;
	    	loadedX1 = 0.0;
		    loadedY1 = 0.0;
		    loadedX2 = 0.0;
		    loadedY2 = 0.0;
		    displistData = applet.fireCustomLayerLoad(
		    		this.customLayer, this.Tab, this, 
		    		null);
        }
        if (displistData==null) return null;
		int i=0;
		int recordHeaderLen=0, separatorsFound=0;

		MemShape Entity = new MemShape();
		Vector entities = new Vector();
		// Calc the record header len...
		while (separatorsFound<2 && recordHeaderLen < displistData.length-1){
			if (displistData[recordHeaderLen]==124/*'|' char*/) 
				separatorsFound++;
			recordHeaderLen++;
		}

		int readBytes;
		InputStream Stream = new ByteArrayInputStream(displistData);
		try {
			Stream.skip(recordHeaderLen);
		} catch (IOException e) {
			e.printStackTrace();
		}

    	// A negative niMaxSelection means no limit; otherwise reading stops once that many
    	// entities are collected.
    	for (readBytes = Entity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY); readBytes >= 0
    			&& (niMaxSelection<0 || entities.size()<niMaxSelection); 
    			readBytes = Entity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY)) {

    		i++;
    		recordHeaderLen += readBytes;

    		if (Entity.isSelectedEntity(metric, maxDist)){			            			
    			entities.addElement(Entity);
				// A selected entity keeps its MemShape, and a new one is created because Entity is
				// the object that the next ReadData fills.
				Entity = new MemShape();
    		}
    	}

    	MemShape[] retval = null;
    	
    	if (entities.size()>0){
    		retval = new MemShape[entities.size()];
    		for (int j=0; j< entities.size(); j++)
    			retval[j] = (MemShape) entities.elementAt(j);
    	}
        if (loadedForThisCall){
	        displistData=null;        
        }
		return retval;
    }
    
    /** This checks if an entity is selected by the user. */
    public MemShape GetPickedEntity(Graphics g, sitapplet_main dbgis, double x,double y, double maxDist, Color selectionColor, boolean showToolTip){
    	// Asks for at most one entity and returns the first.
    	MemShape[] result = GetPickedEntities(g, dbgis, x, y, maxDist, selectionColor, showToolTip, 1);
    	if (result!=null){
    		return result[0];
    	}
    	return null;
    }
    
    /** This checks if entities are selected by the user. */
    public MemShape[] GetPickedEntities(Graphics g, sitapplet_main dbgis, double x,double y, double maxDist, Color selectionColor, boolean showToolTip, int maxRecords){

        boolean loadedForThisCall=false; 
        if (displistData==null && customLayer!=null){
        	loadedForThisCall=true;
	    	// For custom layers, the temporary load covers only the square of half-side maxDist
	    	// around the pick point.
	    	loadedX1 = x-maxDist;
		    loadedY1 = y-maxDist;
		    loadedX2 = x+maxDist;
		    loadedY2 = y+maxDist;
		    displistData = dbgis.fireCustomLayerLoad(
		    		this.customLayer, 
		    		this.Tab, this, 
		    		null);
        }
        if (displistData==null) return null;
		int i=0;
		int recordHeaderLen=0, separatorsFound=0;

		MemShape Entity = new MemShape();
		Vector entities = new Vector();
		String ToolTipTxt = "";
		// Calc the record header len...
		while (separatorsFound<2 && recordHeaderLen < displistData.length-1){
			if (displistData[recordHeaderLen]==124/*'|' char*/) 
				separatorsFound++;
			recordHeaderLen++;
		}

		int readBytes;
		InputStream Stream = new ByteArrayInputStream(displistData);
		try {
			Stream.skip(recordHeaderLen);
		} catch (IOException e) {
			e.printStackTrace();
		}

    	for (readBytes = Entity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY); readBytes >= 0
    			&& (maxRecords<0 || entities.size()<maxRecords); 
    			readBytes = Entity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY)) {

    		i++;
    		recordHeaderLen += readBytes;

    		// Each picked entity's FieldValue is added to the tooltip on a new line when the layer
    		// has a label and tooltips were asked for.
    		if (Entity.IsPickedEntity(x,y, maxDist)){			            			
	           if (!this.LabelExpr.equals("") && showToolTip)
	        		ToolTipTxt = ToolTipTxt + (!ToolTipTxt.equals("") ? "\n" : "") + Entity.FieldValue;
    			entities.addElement(Entity);
				Entity = new MemShape();
    		}
    	}

    	MemShape[] retval = null;
    	
    	if (entities.size()>0){
    		retval = new MemShape[entities.size()];
    		for (int j=0; j< entities.size(); j++){
    			retval[j] = (MemShape) entities.elementAt(j);
    			// With a graphics context, each picked entity is drawn in the selection color. The
    			// tooltip is shown and the listener notified once per entity, marked as multiple
    			// when more than one entity was picked.
    			if (g!=null) {
    				hiliteEntity(g, dbgis, retval[j], selectionColor);
    				if (showToolTip && !ToolTipTxt.equals("")) {
    					dbgis.showToolTip(g,ToolTipTxt,dbgis.InvCalcolaX(x),dbgis.InvCalcolaY(y),dbgis, entities.size()>1);
    					dbgis.fireToolTipChanged(ToolTipTxt);
    				}
    			}
    		}
    	}
        if (loadedForThisCall){
	        displistData=null;        
        }
		return retval;
    }

    
    /** Draw a displist on the canvas.
     * If the hilite param is true draw the 'hilite' features.*/
	private int drawDisplist(Graphics g, sitapplet_main applet, boolean hilite, InputStream Stream, 
			offscreenUpdater dbLock, TextDrawerBatch batch) {		
		// A caller's batch is only filled, and the caller commits it. Without one, a local batch
		// is created and committed at the end, so the labels are drawn after all the shapes.
		TextDrawerBatch textBatch = batch;
		if (textBatch==null) textBatch = new TextDrawerBatch(applet.canIUseJava2D());
    	int i=0;
		int recordHeaderLen=0, separatorsFound=0;
		Color LineColor=null, FillColor=null;
		int FillStyle=-1;
		boolean useTheme=false;
	    int PointStyle=PtType;
	    int LT=LineThick;
	        // With a theme field and an active theme, colors, fill, point style, image and
	        // thickness are chosen per record. Otherwise the layer-wide values are taken once from
	        // the palette, whose indexes start at 1.
	        if (indexOfThemeField>=0 && currentTheme!=null){
	            // we solve it at row level
	        	useTheme=true;
	        }
	        else {
            	LineColor=null;
            	int colorCode;
            	if ((colorCode=getLineColor())>0){
	                LineColor = ColorPalette[colorCode-1];
     		        g.setColor(LineColor);
            	}
				FillColor=null;
				if ((colorCode=getFillColor())>0)
	                FillColor = ColorPalette[colorCode-1];
            	FillStyle=getFillPolygonStyle();
	        }
		Color TextColor=null;
		if (this.TextColor >0){
          TextColor=ColorPalette[this.TextColor-1];		  
		}
		int style = 0;
		// Italic and bold flags are combined into one Font style; the font is set only when there
		// is a label to draw.
		if ((TextFlags & TEXTFLAG_ITALIC)!=0 || (TextFlags & TEXTFLAG_BOLD)!=0){
			style = (((TextFlags & TEXTFLAG_ITALIC)!=0) ? Font.ITALIC : 0) | (((TextFlags & TEXTFLAG_BOLD)!=0) ? Font.BOLD : 0);
		}
		if (!LabelExpr.equals(""))
			g.setFont(new Font(TextFont, style, TextHeight));
		MemShape Entity = new MemShape();

		int readBytes;
    	// A null Stream means drawing from displistData after skipping its header. loadAndDraw
    	// passes a pipe whose header it has already read.
    	if (Stream==null){
    		// Calc the record header len...
    		while (separatorsFound<2 && recordHeaderLen < displistData.length-1){
    			if (displistData[recordHeaderLen]==124/*'|' char*/) 
    				separatorsFound++;
    			recordHeaderLen++;
    		}
    		// Get the data from *displist downloaded...
	    	Stream = new ByteArrayInputStream(displistData);
	    	try {
				Stream.skip(recordHeaderLen);
			} catch (IOException e) {}
    	}
    	customLineDrawer lineDrawer = (customLineDrawer) customLineDrawerManager.allocDriver(LineStyle, applet.canIUseJava2D(), g);
		// A VCENTER flag is turned once into center justification and removed from TextFlags, so
		// it is off for every later draw.
		if ((TextFlags & TEXTFLAG_VCENTER) == TEXTFLAG_VCENTER){ //Justify to lower right angle is deprecated
			TextFlags ^= TEXTFLAG_VCENTER;
			TextJustification = Drawer.DRAWER_JV_CENTER;
		}
		textBatch.setTextAttributes((TextFlags & TEXTFLAG_DONT_ROTATE) == 0, 
				g.getFontMetrics(), (TextFlags & TEXTFLAG_NOT_OVERLAPPING) != 0, 
				TextColor, g.getFont(), (TextFlags & TEXTFLAG_NOHALO) == 0,
				TextJustification);
        	for (readBytes = Entity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY); readBytes >= 0;
        	readBytes = Entity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY)) {
        		// An automatic shape type is fixed by the first record of a known type and then
        		// kept for the layer.
        		if (ShapeType==SIT_TYPEAUTO){ // Detect Type
					switch (Entity.Type) {
						case MemShape.MEM_SHAPE_TYPE_POINT:
							ShapeType = SIT_TYPESINGLEPOINT;
							break;
						case MemShape.MEM_SHAPE_TYPE_ARC:
							ShapeType = SIT_TYPELINE;
							break;
						case MemShape.MEM_SHAPE_TYPE_POLYGON:
							ShapeType = SIT_TYPEPOLY;
							break;
						default:
							break;
					}
	        	}
            	boolean DrawIt=true;
            	Color entityFillColor = FillColor;
            	int entityFillStyle = FillStyle;
            	String entityPointImage = null;
	        	if (useTheme){
	                // Records whose theme value matches no theme entry are not drawn. Theme color
	                // codes are also palette indexes counted from 1.
	                int idx = currentTheme.getEntryIndexForExpression(Entity.FieldValues[indexOfThemeField]);
	                if (idx>=0){                                
                   		entityFillColor = ColorPalette[Long.valueOf(currentTheme.getEntryPolyFillColor(idx)).intValue()-1];
     		            g.setColor(ColorPalette[Long.valueOf(currentTheme.getEntryLineColor(idx)).intValue()-1]);
                   		entityFillStyle = Long.valueOf(currentTheme.getEntryPolyFillStyle(idx)).intValue();
                   		entityPointImage = currentTheme.getEntryPointImage(idx);
                   		PointStyle = Long.valueOf(currentTheme.getEntryPointStyle(idx)).intValue(); 
                   		LT = Long.valueOf(currentTheme.getEntryLineThick(idx)).intValue();
                  }
                  else DrawIt=false;         
	            }
            	else {
            		// Without a theme, missing fill or line colors default to black.
            		if (entityFillColor==null) entityFillColor = new Color(0,0,0);
            		if (LineColor==null) g.setColor(new Color(0,0,0));
            		if (!PointImage.equals("")) entityPointImage = PointImage;
            		PointStyle = PtType;
				}
            	i++;
            	recordHeaderLen += readBytes;

            	if (hilite){ // ----------------- HILITE ---------------
            		// Highlighted points with a hilitePointImage are drawn as a picture by
            		// swapping PtType and PointImage for the call and restoring them. Errors on a
            		// single entity are ignored.
            		if (Entity.Type == MemShape.MEM_SHAPE_TYPE_POINT && hilitePointImage != null){
        				int savedPtType = PtType;
        				String savedPointImage = PointImage;
            			PtType = SIT_PTPICTURE;
            			PointImage = hilitePointImage;
        	            try { hiliteEntity(g, applet, Entity, hiliteColor != null ? hiliteColor : applet.HiliteColor);
        	            } catch (Exception e) {}
            			PtType = savedPtType;
            			PointImage = savedPointImage;
            		}
            	    else	{
    		            try { hiliteEntity(g, applet, Entity, hiliteColor != null ? hiliteColor : applet.HiliteColor);
    		            } catch (Exception e) {}
            	    }
            	}
            	else if (DrawIt){
					// When dbLock is given, it is held around the drawing of each entity.
					if (dbLock != null) dbLock.lock();
            		// Labels are sent to the text batch only when a label expression exists, text
            		// is visible and labels are not hidden at this zoom.
            		if (!LabelExpr.equals("") && TextVisible && !OutOfZoomLabel)
	                	Drawer.drawEntity(g, 
	                			Entity, 
	                        	applet, 
	                        	PointStyle, entityFillStyle, LT, 
	                        	textBatch,
	                        	false, false, false, 
	                        	entityFillColor,XORMode,
	                        	false, entityPointImage, lineDrawer, this.indexOfRotationField, (TextFlags & TEXTFLAG_CONSTRAINTBYLINE) != 0);                        	
                	else
	                	Drawer.drawEntity(g, 
	                			Entity, 
	                        	applet,
	                        	PointStyle, entityFillStyle, LT, 
	                        	null, false, false, false, entityFillColor, XORMode, 
								false,
								entityPointImage, lineDrawer, this.indexOfRotationField, false);
					if (dbLock != null) dbLock.unlock();
            	}

        	}
        	if (lineDrawer != null) customLineDrawerManager.freeDriver( lineDrawer, g);
		    if (batch==null) textBatch.commit( g);
    	// Returns the number of records read; Draw drops a highlight buffer when this is 0.
    	return i;
    }	
	
	public Image getRasterImage (){ return ri_img.img; }
	public void setRasterImage (Image img, int brightness, int contrast, sitapplet_main applet){
		
		// Grabs the pixels at the image's current size, applies brightness and contrast, and
		// stores a new image built from the changed pixels in ri_img.
		Dimension d = new Dimension( img.getWidth (applet),	img.getHeight(applet) );
		int[] buf   = sitRasterImage.grabImage(img, d);
		int[] buf_changed = sitRasterImage.changeImage( buf, brightness, contrast );

    	MemoryImageSource mis = new MemoryImageSource(d.width, d.height, buf_changed, 0, d.width);
    	img =  Toolkit.getDefaultToolkit().createImage(mis);
    	ri_img.img = img;
	}

    /** This uncompress the *displist assuming that the first 16 bytes 
     * are the uncompressed result header.*/
    
    public void unzipDisplist(){
    	byte[] zippedData = displistData;
    	displistData = null;
    	// The 16-byte header is copied unchanged, then only the first zip entry after it is
    	// inflated. On an IO error, the buffer holds whatever was read up to that point.
    	ByteArrayInputStream zippedStream = new ByteArrayInputStream(zippedData,16, zippedData.length-16);
	    ByteArrayOutputStream unzippedStream = new ByteArrayOutputStream();
	    // Copy the prefix in the unzipped array...
	    unzippedStream.write(zippedData, 0, 16);
		try {
			ZipInputStream zipinstream = new ZipInputStream(zippedStream);
		    zipinstream.getNextEntry();
		    byte[] buf = new byte[1024];
		    int len;
		    while ((len = zipinstream.read(buf)) != -1) {
	    			unzippedStream.write(buf, 0, len);
		    } 
		} catch (IOException e) {
			System.out.println(e.getMessage());
		}	    	
	    displistData = unzippedStream.toByteArray();
    }

    /** Enumerates the hilited entities, loading them if needed. */
    public void enumHilitedEntities(sitapplet_main applet, MemShapeEnumerator enumeration){
        // Loads the highlight set when needed, using the same field swap as Draw but without
        // drawing. If a Where key loads nothing, hiliteKey is emptied.
        if (hilitedDisplist==null && !hiliteKey.equals("")){
            lockDisplist();
        	//keep the 'static' entity
        	byte[] olddata=displistData;
        	double oloadedScale=loadedScale;
        	double oloadedBaseX=loadedBaseX;
        	double oloadedBaseY=loadedBaseY;
            String oWhere=Where;
            boolean oApplySpatialWhere = ApplySpatialWhere;
            try{
	            Where=hiliteKey;
	            displistData=hilitedDisplist;
	            ApplySpatialWhere=false;
	            loadedScale=0.0;
	            if (displistData==null && UnionType==null && !hiliteKey.equals("*SELECTION*"))
	            	loadDisplist(applet, 0.0, 0.0, 0.0);
	            if (displistData==null && !hiliteKey.equals("*SELECTION*")) {
	            	System.out.println("The search produced no result!");	            	
	            	hiliteKey="";
	            }
            }catch (Exception ecc){
            	ecc.printStackTrace();
            }
            hilitedDisplist=displistData;
		    loadedScale=oloadedScale;
       	    loadedBaseX=oloadedBaseX;
       	    loadedBaseY=oloadedBaseY;
		    displistData=olddata;
	        Where=oWhere;
	        ApplySpatialWhere =oApplySpatialWhere;
            unlockDisplist();
        }
        if (hilitedDisplist==null) return;
        int i=0;
		int recordHeaderLen=0, separatorsFound=0;

		MemShape Entity = new MemShape();
		// Calc the record header len...
		while (separatorsFound<2 && recordHeaderLen < hilitedDisplist.length-1){
			if (hilitedDisplist[recordHeaderLen]==124/*'|' char*/) 
				separatorsFound++;
			recordHeaderLen++;
		}

		boolean proceed = true;
		int readBytes = 0;
		InputStream Stream = new ByteArrayInputStream(hilitedDisplist);
		try {
			Stream.skip(recordHeaderLen);
		} catch (IOException e) {}
		// The first read decides whether anything was found; a buffer without records clears
		// hiliteKey.
		readBytes = Entity.ReadData(Stream, 0.0, 0.0, 0.0);
		if (readBytes<0) {
			System.out.println("The search produced no result!");
			hiliteKey="";
		}
    	// The callback returns false to stop early. The same MemShape object is passed for every
    	// record, so a callback that keeps one has to copy it.
    	while (proceed && readBytes >= 0) {
    		i++;
    		recordHeaderLen += readBytes;
			proceed = enumeration.enumMemShape(Entity);
			if (proceed) 
				readBytes = Entity.ReadData(Stream, 0.0, 0.0, 0.0);
    	}
    } 	    

    /**
     * Runs only for scaled layers with an id field and a loaded graphical-selection buffer.
     * Selection records are indexed by id. Each record of the freshly loaded view with a known id
     * replaces the stored one, so the selection takes the view's geometry, and the single hilited
     * entity is switched too.
     */
    private void joinSelectionById(
    		sitapplet_main applet
    	){
    	// Replace the hilited MemShapes with the ones with the same id
    	// loaded for the current view.
    	if (indexOfIdField<0 || !scaledDisplist || displistData==null 
    			|| hilitedDisplist==null 
    			|| !"*SELECTION*".equals(hiliteKey)) return;
    	String hilitedId=null;
    	if (applet.singleHilitedDisplist == this && applet.singleHilitedEntity!=null){
       	 hilitedId = applet.singleHilitedEntity.FieldValues[indexOfIdField];
       	}
    	Hashtable hashtable = new Hashtable();
        int i=0,
		recordHeaderLen=0;
	    int separatorsFound=0;
		MemShape elaboratedEntity = new MemShape();
	// Calc the record header len...
	while (separatorsFound<2 && 
			recordHeaderLen < hilitedDisplist.length-1
	){
		if (hilitedDisplist[recordHeaderLen]==124/*'|' char*/) 
			separatorsFound++;
		recordHeaderLen++;
	}
	InputStream Stream = new ByteArrayInputStream(hilitedDisplist);
	try {
		Stream.skip(recordHeaderLen);
	} catch (IOException e) {}
	int readBytes = 0;
	for (
		readBytes = elaboratedEntity.ReadData(Stream, 0.0, 0.0, 0.0);
		readBytes >= 0;
		readBytes = elaboratedEntity.ReadData(Stream, 0.0, 0.0, 0.0)
	) {
			// When ids repeat, the last record with that id is kept.
			hashtable.put(elaboratedEntity.FieldValues[indexOfIdField], elaboratedEntity);
			elaboratedEntity = new MemShape();
			i++;
			recordHeaderLen += readBytes;
	}
	elaboratedEntity = null;
	if (hashtable.size()>0){
	        // Merge it in displaydata ...

		i=0; // reset record processed
		recordHeaderLen=0; // <-- offset in displistData
		separatorsFound=0;
		// Calc the record header len...
		while (separatorsFound<2 && recordHeaderLen < displistData.length-1){
			if (displistData[recordHeaderLen]==124/*'|' char*/) 
				separatorsFound++;
				recordHeaderLen++;
		}
		elaboratedEntity = new MemShape();

		Stream = new ByteArrayInputStream(displistData);
		try {
			Stream.skip(recordHeaderLen);
		} catch (IOException e) {}

		// View records are decoded with the loaded scale and base, and selection records with 0,
		// matching how each buffer was requested.
		readBytes = elaboratedEntity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY);
		while (readBytes >= 0) {				
			i++;
			recordHeaderLen += readBytes;
			String id = elaboratedEntity.FieldValues[indexOfIdField];
			if (hashtable.get(id) != null){
					hashtable.put(id, elaboratedEntity);
					if (id.equals(hilitedId)){
						applet.singleHilitedEntity = elaboratedEntity;
					}
					elaboratedEntity = new MemShape();
				}
				readBytes = elaboratedEntity.ReadData(Stream, loadedScale, loadedBaseX, loadedBaseY);
			}
			elaboratedEntity=null; 
		    ByteArrayOutputStream unzippedStream = new ByteArrayOutputStream();
		    try {
				DataOutputStream dos = new DataOutputStream(unzippedStream);
			    // The rebuilt buffer gets the success header, and each entity is re-encoded with
			    // GetData(0,0,0), so it reads back unscaled like any highlight buffer. The record
			    // order follows the Hashtable's enumeration, not the server's order.
			    String header ="SIT_RETCODE:0|*|";
			    dos.write(header.getBytes());
			    Enumeration en = hashtable.keys();
			    while (en.hasMoreElements()){
			    	Object key = en.nextElement();
			    	MemShape e = (MemShape) hashtable.get(key);
			    	byte[] data = e.GetData(0.0, 0.0, 0.0);
			    	dos.write(data);
			    }
			    dos.close();
		    	hilitedDisplist = unzippedStream.toByteArray();		    
		    } catch (IOException e){
		    	e.printStackTrace();
		    }
	}		    		
    }


}
