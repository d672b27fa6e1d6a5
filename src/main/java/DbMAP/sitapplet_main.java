package DbMAP;

import DbMAP.utils.CoordTranslator;
import DbMAP.utils.Geom;
import DbMAP.utils.LoginRequest;
import DbMAP.utils.MemShape;
import DbMAP.utils.XMLProject;
import DbMAP.utils.XMLProjectGen;
import DbMAP.utils.XMLProjectNode;
import DbMAP.utils.colorPicker;
import DbMAP.utils.colorPickerListener;
import DbMAP.utils.drawing.DbMAPlayerDrawer;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.java2d;
import DbMAP.utils.drawing.offscreenUpdater;
import DbMAP.utils.httpCache;
import DbMAP.utils.mouseidleListener;
import DbMAP.utils.mouseidle_mgr;
import DbMAP.utils.sitDownloadMonitor;
import DbMAP.utils.sitHttpReader;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedOutputStream;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * sitapplet_main ASJ viewer applet
 * Manages user interface events and forwards them to the satellite event handlers
 */
public class sitapplet_main extends sitapplet_base implements CoordTranslator, sitDownloadMonitor, MouseMotionListener, MouseListener, mouseidleListener, KeyListener, colorPickerListener
{   // product release number is in the constant VERSION below

	private boolean dontExpandUrls=false;
    
	private final int dragLineAlt=1;
	private final int dragRectAlt=2;
	private final int dragIdleAlt=0;
	private int pickMode=0;        //hilite box mode: 0 off, 1 with ctrl, 2 with shift
	private int hiliteBoxSize=60;  //size of the hilite box
	private MouseEvent lastMoveEvent=null, lastReleaseEvent=null;
	private final String VERSION="20090609"; //product release
	private boolean suppressRedraw=false; //suppress redraw from ZoomW
	private boolean offscreenDrawing=true; //see offscreenUpdater
	private boolean obsoleteLabelBehaviour=false;
	private int lastWidth=0, lastHeight=0;
	private boolean atInitialView=true;
	private httpCache cache=null; // download cache

	private boolean geoCoords=false; //coordinates are lat,lon

	public sitDisplist SDOLayer[]=new sitDisplist[256];
	public int NumOfSdoLayers=0;

	// Values read from PARAM or project files
	private String defaultServletURL="", defaultServletVersion=""; //from project
	private String infoURL=null;
	public String Username="";
	public String Password="";
	public String proxyUsername="";
	public String proxyPassword="";
	protected double XCenter=0, YCenter=0;
	private double zoomF=1; //current zoom factor
	public double defaultZoomF=1; //for use as initialView
	public ViewDef initialView=null; //initial zoom extent and other options, see initProject
	private Properties customParams=new Properties();
	private long logID=0;

// Mouse operations and settings
	public static final int MO_NONE=0;				//mouse does nothing
	public static final int MO_ZOOM=1;				//rubberband selection of new extent
	public static final int MO_CENTER=2;			//pan and zoom by dragging
	public static final int MO_DELTA_X_Y=3;			//get the delta x and y by dragging
	public static final int MO_PICKENTITY=4;		//tooltip/identify with mouse over or click entity
	public static final int MO_MEASURE=5;			//measuring length and area

	// Offscreen buffering for drawing layers, see initProject for disabling/enabling
	private Image dragImage=null; //image dragged while panning
	private Image offscreenImage=null; //offscreen image used for double buffering (current view reference image)
	private offscreenUpdater offscreen = null;
    private DbMAPlayerDrawer playerDrawer=null;

	public static final int MO_EDIT_ENTITY_FIRST=50;
	public static final int MO_EDIT_DRAW=50, MO_EDIT_DELETE=51, MO_EDIT_MOVE=52, MO_EDIT_INSERT=53, MO_EDIT_MOVEALL=54, MO_EDIT_ROTATEALL=55;
	public final int MO_EDIT_ENTITY_LAST=55;
	public static final int MOAF_DRAW_SINGLEPOINT = 1, MOAF_DRAW_POINTS=2, MOAF_DRAW_POLYLINE=3, MOAF_DRAW_POLYGON=4;
	public final int MOAF2_DRAW_MULTIPLE=0x80;
	public static final int MOAF_NONE = 0;
	private final int DRAG_NONE=0, DRAG_LINE=1, DRAG_RECT=2, DRAG_IMAGE=3;
	private int dragState=DRAG_NONE;
	public int StartDragX, StartDragY;
	private int dragX, dragY;
	private double rotateAngle;
	private int mouseOperation=MO_ZOOM; //this and the following are updated by SetMouseOperation
	private MemShape drawnEntities[]=null, drawnEntity=null, measureEntity=null;
	private int drawnEntityIndex=0;
	private int mouseOperationFlags=MOAF_NONE;
	private boolean multipleDraw=false;
	
	/**
	 * Single entity hilited on request, see setHilitedEntity
	 */
	protected MemShape singleHilitedEntity=null;
	protected sitDisplist singleHilitedDisplist=null;
	
	protected boolean ActAsOverview=false; //connected to other applet
	protected boolean fillOnHilite=false; //fill hilited entities
	protected boolean tooltipsOnLabel=true; //show tooltip also on label
	
    /**
     * @see DbMAP.utils.mouseidle_mgr
     * Used to tell the user something about the entity at current mouse position
     */
	private final long defaultMillisWait=1000L;
	private long millisWait=defaultMillisWait;
	private mouseidle_mgr        idleManager=null;
	int     LastMovedX, LastMovedY;
	private MemShape pickedEntities[]=null; //singly picked entities
	private int     pickedIndex=-1;
	sitDisplist pickedLayer=null;
	boolean pickedTooltip=false;
	public boolean currentLayerLock=false;
	double SnapCoords[];

	public static final Color defaultHiliteColor=new Color((float)(255./255.),(float)(200./255.),(float)(0./255.));
	public Color HiliteColor=defaultHiliteColor; //drawnEntity
	public Color HiliteColor2=defaultHiliteColor; //measureEntity, singleHilitedEntity
	public int SnapDistance;

	private Color tooltipColor=new Color(0.8f,0.8f,0.4f);
	private boolean useJava2D=true, useAntialias=false;
	
	private int editPointType=0;
	private String editPointImage=null;
	
	private XMLProject project=null; //project in use

	/**
	 * Get a reference to the working project object
	 * @return the working project (could be null)
	 */
	public XMLProject getXMLProject()
	{
		return project;
	}

	/**
	 * ASJ API interface: called on first applet initialization
	 */
	public void init()
	{
		super.init();
		// init sitapplet_main mouse stuff
		addMouseMotionListener(this);
		addMouseListener(this);
		addKeyListener(this);

		initProject(null);
	}

	/**
	 * Reinitialize the applet with the working project
	 * @param newSettings New project or parameters to use
	 */
	public void initProject(String newSettings)
	{
		initProject(newSettings, 0,0,0,0);
	}

	/**
	 * Reinitialize the applet using the current working project
	 * Also set initial zoom extent (if non zero)
	 * Used to dynamically set the extent on a reload
	 * @param newSettings New project to use (could be null or a project path)
	 * @param x1
	 * @param y1
	 * @param x2
	 * @param y2
	 */
	public void initProject(String newSettings, double x1, double y1, double x2, double y2)
	{
		// Layers of a previous project are dropped before the new settings are read.
		NumOfSdoLayers=0;
		SDOLayer=new sitDisplist[256];

		// Read settings
		if("Y".equalsIgnoreCase(getParameter("geoCoords")))
			geoCoords=true;
		if("Y".equalsIgnoreCase(getParameter("dontExpandUrls")))
			dontExpandUrls=true;
		if("Y".equalsIgnoreCase(getParameter("obsoleteLabelBehaviour")))
			obsoleteLabelBehaviour=true;
		if(getParameter("offscreendrawing")!=null && !getParameter("offscreendrawing").equalsIgnoreCase("Y"))
			offscreenDrawing=false;
			
			Username=getParameter("Username");
			Password=getParameter("Password");
			proxyUsername=getParameter("proxyUsername");
			proxyPassword=getParameter("proxyPassword");
			String projectFilePath=null;
			if(newSettings!=null)
			{
				projectFilePath=newSettings;
			}
			else
		if (getParameter("project")!=null)
			{
				// The document base is cut back to its last slash or backslash, so "dir/page.html"
				// becomes "dir/" and the project name is appended to it.
				String s=getDocumentBase().toString();
				for( ;s.compareTo("")!=0;)
				{
					if(s.endsWith("\\") || s.endsWith("/")) break;
					s=s.substring(0,s.length()-1);
				}
				projectFilePath=s+getParameter("project");
			}
			else if(getParameter("project_fullpath")!=null)
			{
				projectFilePath=getParameter("project_fullpath");
			}
			
			if(projectFilePath!=null)
			{
				try
				{
					trace("Using Project: "+projectFilePath);
					project=new XMLProject(this.getHttpCache(), this, projectFilePath);
				} catch(Exception ex)
				{
					System.err.println("Error reading from ["+projectFilePath+"]");
					ex.printStackTrace();
				}
			}
			else project=null;

		//read settings from parameters or project xml file
		if(project==null)
			defaultServletURL = getParameter("BaseCall");
		else
			defaultServletURL = project.GetFirstNodeText("DbMAP_asj_Project", "ServerURL");
		defaultServletURL = resolveURL(defaultServletURL);

		trace("DbMAP ASJ applets - Version:"+VERSION);

		//Other attributes
		if(project!=null)
		{
			infoURL=project.GetFirstNodeText("DbMAP_asj_Project", "InfoURL");
		}
		if(infoURL!=null)
			infoURL=resolveURL(infoURL);

		//initial view
		{
			defaultZoomF=1;
			String s=project!=null ? project.GetFirstNodeText("DbMAP_asj_Project", "default_zoom_factor") : null;
			if(s!=null && !s.equals("")) defaultZoomF=Double.valueOf(s).doubleValue();
		}
		
		//Servlet version
		{
// When the default servlet gives no version, its URL is cleared, and layers then fall back to an
// empty servlet URL.
atServletVersion:
			{
				defaultServletVersion="";
				if(!defaultServletURL.equals(""))
				{
					String theServletVersion=sitHttpReader.servletVersion(defaultServletURL, getHttpCache(), this, silentMode);
					if(theServletVersion==null)
					{
						defaultServletURL="";
						break atServletVersion;
					}
					defaultServletVersion=theServletVersion;
				}
			}
		}
		
		//mouse operation from parameter mouseoperation=...
		{
			if(getParameter("mouseoperation")!=null)
			{
				mouseOperation=Integer.parseInt(getParameter("mouseoperation"));
				// A start in draw mode defaults to drawing polygons.
				if(mouseOperation==MO_EDIT_DRAW)
					mouseOperationFlags=MOAF_DRAW_POLYGON;
			}
		}
		logID=0;
		SetMouseOperation(mouseOperation, mouseOperationFlags);

{
		//Global parameters (include initial zoom extent)
		initialView=new ViewDef();
		// An all-zero extent means "take the initial view from the parameters or the project".
		if(x1==0 && y1==0 && x2==0 && y2==0)
			if(project==null)
				initialView.loadFromParams(this);
			else
				initialView.loadFromXML(project);
		else
			initialView.set(x1,y1,x2,y2);
		
		// if custom parameters were added...
		customParams=new Properties();
		XMLProjectNode customParamsNode=project!=null ? project.GetFirstNode("DbMAP_asj_Project", "CustomParams") : null;
		if(customParamsNode!=null)
		{
			Vector cpparams=customParamsNode.getChilds();
			for(int i=0;i<cpparams.size();i++)
			{
				XMLProjectNode n=(XMLProjectNode)cpparams.elementAt(i);
				customParams.put(n.getNodeName(),project.getNodeText(n));
			}
		}

		// Set initial zoom extent & repaint
		if(isVisible())
			zoomToInitial(false, false);
		else
		{
			// While hidden, the bounds are not usable, so the initial zoom is left to the first
			// paint.
			atInitialView=true;
			// Setting the last size to 1x1 makes the first real paint see a size change, so the
			// initial view is fitted then, once the applet has real bounds.
			lastWidth=lastHeight=1; //hack
		}
		}

		//colors
{
		if(getParameter("tooltipColor")!=null) tooltipColor=Drawer.stringToColor(getParameter("tooltipColor"));
		if(getParameter("HiliteColor")!=null) HiliteColor=Drawer.stringToColor(getParameter("HiliteColor"));
		if(getParameter("HiliteColor2")!=null) HiliteColor2=Drawer.stringToColor(getParameter("HiliteColor2"));
}
		{
			//antialias
			if(getParameter("useAntialias")!=null)
				useAntialias=getParameter("useAntialias").equalsIgnoreCase("Y");
			//java2d
			if(getParameter("useJava2D")!=null)
				useJava2D=getParameter("useJava2D").equalsIgnoreCase("Y");
			if(useJava2D)
			{
				// see if the Java 2D class is available, if not disable it
				try
				{
					// A failing Java2D check disables Java2D for the whole session.
					java2d.test();
				} catch(Exception ex)
				{
					useJava2D=false;
				}
			}
			if(useJava2D)
				trace("Using Java2D");
			else
				trace("NOT Using Java2D");
		}
		String snd = getParameter("SnapDistance");
		if(snd!=null)
			SnapDistance = Long.valueOf(snd).intValue();
		else
			SnapDistance=4;
		
		if(project==null)
		{
			// Reading starting Layers from applet parameters
			NumOfSdoLayers=LayerParams.readLayerDefinitionsFromParams(SDOLayer, this, defaultServletURL, logID);
		} else
		{
			LayerParams.readLinestylesFromXML(this, project);
			LayerParams.readPaletteFromXML(this, project);
			NumOfSdoLayers=LayerParams.readLayerDefinitionsFromXML(project, SDOLayer, defaultServletURL, logID);
			for(int ii=0;ii<NumOfSdoLayers;ii++)
			{
				if(SDOLayer[ii].layerInfoURL!=null)
					SDOLayer[ii].layerInfoURL=resolveURL(SDOLayer[ii].layerInfoURL);
				if(SDOLayer[ii].layerEditURL!=null)
					SDOLayer[ii].layerEditURL=resolveURL(SDOLayer[ii].layerEditURL);
				SDOLayer[ii].layerServletVersion=defaultServletVersion;
				// A layer with its own servlet gets that servlet's version; when the URL is empty
				// or the version lookup fails, the layer uses the default servlet and its version.
				if(!SDOLayer[ii].layerServletURL.equals(defaultServletURL))
				{
					SDOLayer[ii].layerServletURL=resolveURL(SDOLayer[ii].layerServletURL);
					if(SDOLayer[ii].layerServletURL.equals(""))
						SDOLayer[ii].layerServletURL=defaultServletURL;
					else
					{
						String theServletVersion=sitHttpReader.servletVersion(SDOLayer[ii].layerServletURL, getHttpCache(), this, silentMode);
						if(theServletVersion==null)
							SDOLayer[ii].layerServletURL=defaultServletURL;
						else
							SDOLayer[ii].layerServletVersion=theServletVersion;
					}
				}
			}
		}

		// The initial zoom above may already have drawn the map without its layers; redraw it.
		LayerListChanged();

		if(getParameter("overview")!=null)
			ActAsOverview=true;
		String str = getParameter("fillOnHilite");
		if("Y".equalsIgnoreCase(str))
		{
			fillOnHilite = true;
		}
		str = getParameter("tooltipsOnLabel");
		if("N".equalsIgnoreCase(str))
		tooltipsOnLabel = false;
		{
			String value = getParameter("editPointType");
			if(value!=null)
				editPointType=Integer.valueOf(value).intValue();
			editPointImage = getParameter("editPointImage");
		}
	}

	/**
	 * Calcola le coordinate Screen X in base alle World X
	 */
	public int InvCalcolaX(double x)
	{
		//.5 per arrotondare
		return (int)((x-XCenter)*zoomF+ getBounds().width/2. +.5);
	}

	/**
	 * Calcola le coordinate Screen Y in base alle World Y
	 */
	public int InvCalcolaY(double y)
	{
		// Screen y grows downward while world y grows upward, hence the sign flip. Adding .5
		// before the int cast rounds to the nearest pixel only for non-negative results; the cast
		// truncates toward zero.
		return (int)(-((y-YCenter)*zoomF)+ getBounds().height/2. +.5);
	}

	/**
	 * ASJ API interface: works only for not rotated coordinate system
	 * @return Xmin, lowerleft world X
	 */
	public double getXMin()
	{
		return CalcolaX(0);
	}

	/**
	 * ASJ API interface: works only for not rotated coordinate system
	 * @return Ymax, upperleft world Y
	 */
	public double getYMax()
	{
		return CalcolaY(0);
	}

	/**
	 * ASJ API interface: works only for not rotated coordinate system
	 * @return Xmax, upperright world X
	 */
	public double getXMax()
	{
		return CalcolaX(getBounds().width);
	}

	/**
	 * ASJ API interface: works only for not rotated coordinate system
	 * @return Ymin, lowerright world Y
	 */
	public double getYMin()
	{
		return CalcolaY(getBounds().height);
	}

	/**
	 * Calcola le coordinate Map X in base alle Screen X
	 */
	public double CalcolaX(int x)
	{
		// Inverse of InvCalcolaX. With width 400, zoomF 2 and XCenter 1000, pixel 220 maps to
		// (220-200)/2+1000 = 1010.
		return ((x - getBounds().width/2.)/zoomF)+XCenter;
	}

	/**
	 * Funziona solo per sistemi di coordinate non ruotati
	 */
	public double CalcolaY(int y)
	{
		// The world y of the screen center is YCenter; pixels below it give smaller world y.
		double h = (y - getBounds().height/2.)/zoomF;
		return YCenter - h;
	}

	/**
	 * Get the current mouse operation
	 */
	public int getMouseOperation()
	{
		return mouseOperation;
	}

	/**
	 * Get the additional flags for the current mouse operation
	 */
	public int getMouseOperationAdditionalFlags()
	{
		return mouseOperationFlags;
	}

	/**
	 * Set the mouse operation, this method refreshes the screen if needs to
	 * @param newOperation the new mouseOperation to assign
	 */
	public void SetMouseOperation(int newOperation, int additionalFlags)
	{
		// Leaving measure mode clears the measured shape and reports a zero measure to the
		// satellites.
		if(mouseOperation==MO_MEASURE)
		{
			measureEntity=null;
			repaintCache();
			fireMeasure(0,0);
		}
		mouseOperation=newOperation;

		// The MOAF2_DRAW_MULTIPLE bit is removed before the flags are compared or stored: 0x83
		// turns on multipleDraw and leaves 3 (polyline). Flags of 0 keep both the current drawing
		// kind and the multipleDraw setting.
		if( (mouseOperation>=MO_EDIT_ENTITY_FIRST && mouseOperation<=MO_EDIT_ENTITY_LAST) )
		{
			if( (additionalFlags&MOAF2_DRAW_MULTIPLE)!=0 )
			{
				multipleDraw=true;
				additionalFlags^=MOAF2_DRAW_MULTIPLE;
			}
				else if(additionalFlags!=0) multipleDraw=false;
			// Switching to a different drawing kind discards the entity in progress, and also the
			// list unless multiple drawing is on.
			if(mouseOperationFlags!=additionalFlags && additionalFlags!=0)
			{
				if(drawnEntity!=null)
					drawnEntity=null;
				if(drawnEntities!=null && !multipleDraw)
				{
					drawnEntities=null;
					drawnEntityIndex=0;
				}
				mouseOperationFlags=additionalFlags;
				drawnEntityChanged();
			}
			repaintCache();
			// Point kinds cannot stay in MO_EDIT_INSERT; they fall back to MO_EDIT_DRAW, and that
			// reset value is what listeners receive.
			if(mouseOperation==MO_EDIT_INSERT && (mouseOperationFlags==MOAF_DRAW_POINTS || mouseOperationFlags==MOAF_DRAW_SINGLEPOINT))
				mouseOperation = MO_EDIT_DRAW; //reset
		}else
			setDragState(DRAG_NONE);

		// Listeners receive the flags with the multiple bit removed, which may differ from
		// mouseOperationFlags when 0 was passed.
		fireMouseOperationChanged(mouseOperation, additionalFlags);
	}

	/**
	 * Get the current entity, could be that now is being drawn/edited by the user
	 * @return the current entity (could be null if no entity is being drawn)
	 */
	public MemShape GetDrawnEntity()
	{
		return drawnEntity;
	}
	
	/**
	 * Get the current entity as SDO string
	 * @return empty if no entity is being drawn; the string otherwise
	 */
	public String GetDrawnEntitySDOString()
	{
		if(drawnEntity==null) return "";
		return drawnEntity.GetSDOString();
	}
	
	/**
	 * Get the current entity as SDA string
	 * @return empty if no entity is being drawn; the string otherwise
	 */
	public String GetDrawnEntitySDAString()
	{
		if(drawnEntity==null) return "";
		return drawnEntity.GetSDAString();
	}

	/**
	 * Get the current entity string attached to Ident field
	 * @return empty if no entity is being drawn; the string otherwise
	 */
	public String GetDrawnEntityString()
	{
		if(drawnEntity==null) return "";
		return drawnEntity.FieldValue;
	}
	public void SetDrawnEntityString(String newValue)
	{
		if(drawnEntity==null) return;
		drawnEntity.FieldValue = newValue;
		drawnEntityChanged();
	}
	public int GetDrawnEntityFlag()
	{
		if(drawnEntity==null) return 0;
		return drawnEntity.Flag;
	}

	/**
	 * what's currently being edited on the map
	 */
	public int whatIsEditing()
	{
		if(mouseOperation>=MO_EDIT_ENTITY_FIRST && mouseOperation<=MO_EDIT_ENTITY_LAST)
			return this.mouseOperationFlags;
		return MOAF_NONE; //nothing is being edited
	}
	
	/**
	 * Clear the currently drawn entity, without adding it to the drawnEntities list
	 */
	public void ClearDrawnEntity(boolean redraw)
	{
		drawnEntity=null;
		drawnEntityChanged();
		if(redraw) repaintCache();
	}
	public void ClearDrawnEntities(boolean redraw)
	{
		drawnEntities=null;
		drawnEntityIndex=0;
		drawnEntity=null;
		drawnEntityChanged();
		if(redraw) repaintCache();
	}
	public int GetDrawnEntitiesNum()
	{
		// The count always includes one slot for the current entity, even when no entity is being
		// drawn.
		int i=1;
		if(drawnEntities!=null)
			i+=drawnEntities.length;
		return i;
	}
	public int GetDrawnEntityIndex()
	{
		return drawnEntityIndex;
	}
	public void SetDrawnEntityIndex(int newIndex, boolean redraw)
	{
		// The current entity is first put back into the list at its own index, then entry newIndex
		// is taken out and becomes the current one. From [A,B,C] with newIndex 1, B becomes
		// current and the list is [A,C]; adding it back reinserts it at index 1.
		AddDrawnEntity(false); //to put the current entity in the list
		if(drawnEntities!=null && newIndex>=0 && newIndex<drawnEntities.length)
		{
			drawnEntity=drawnEntities[newIndex];
			drawnEntityIndex=newIndex;
			MemShape[] a=new MemShape[drawnEntities.length-1];
			for(int i=0; i<a.length; i++)
			{
				if(i<drawnEntityIndex) a[i]=drawnEntities[i];
				else if(i>=drawnEntityIndex) a[i]=drawnEntities[i+1];
			}
			drawnEntities=a;
			a=null;
		}
		drawnEntityChanged();
		if(redraw) repaintCache();
	}
	/**
	 * Add the current entity to the drawnEntities list and clear the current entity
	 * if there is no current entity does nothing
	 */
	public void AddDrawnEntity(boolean redraw)
	{
		AddDrawnEntity(null, redraw);
	}
	/**
	 * Add the current entity to the drawnEntities list and set the new one as current entity
	 */
	public void AddDrawnEntity(MemShape newEntity, boolean redraw)
	{
		boolean insertedEntity=false; //update of drawnEntityIndex done
		// Only an entity that passes IsOk is kept; an incomplete one is dropped when it is
		// replaced. Adding any entity turns on multipleDraw.
		if(drawnEntity!=null && drawnEntity.IsOk())
		{
			multipleDraw=true;
			//add it to list
			MemShape[] a; //new array
			if(drawnEntities!=null)
				a=new MemShape[drawnEntities.length+1];
			else
			{
				a=new MemShape[1];
				drawnEntityIndex=0;
			}
			for(int i=0; i<a.length; i++)
			{
				// The entity is inserted at drawnEntityIndex, moving later entries up by one.
				if(i==drawnEntityIndex) a[i]=drawnEntity;
				else if(i<drawnEntityIndex) a[i]=drawnEntities[i];
				else if(i>drawnEntityIndex) a[i]=drawnEntities[i-1];
			}
			drawnEntities=a;
			a=null;
			insertedEntity=true;
		}
		drawnEntity=newEntity;
		// After an insertion the index points past the end, so the next added entity is appended.
		// From [A,C] with index 1 and current B, the list becomes [A,B,C] and the index 3.
		if(insertedEntity)
		{
			drawnEntityIndex=0;
			if(drawnEntities!=null)
				drawnEntityIndex=drawnEntities.length;
		}
		drawnEntityChanged();
		if(redraw) repaintCache();
	}
	public void ImportDrawnEntity(String entityDef, String servletURL, String coordType, boolean redraw)
	{
		AddDrawnEntity(false); //to put the current entity in the list
		drawnEntity = sitDisplist.ImportEntity(this, -1, "", servletURL, entityDef, coordType, null);
		drawnEntityChanged();
		if(redraw) repaintCache();
	}
	public void ImportLayerDrawnEntity(int layer, String keyField, String keyValue, boolean redraw)
	{
		AddDrawnEntity(false); //to put the current entity in the list
		drawnEntity = sitDisplist.ImportEntity(this, layer, "", SDOLayer[layer].Shape, SDOLayer[layer].Tab, keyField, keyValue);
		drawnEntityChanged();
		if(redraw) repaintCache();
	}
	public void ImportDrawnEntities(String condition, String sdoShape, String sdoTab, String coordType, boolean replace, boolean redraw)
	{
		if(replace) ClearDrawnEntities(false);
		MemShape ne[] = sitDisplist.ImportEntities(this, -1, sdoShape, sdoTab, condition, coordType);
		// Each imported entity pushes the previous one into the list; the last imported entity
		// stays current and is not in the list.
		if(ne!=null)
			for(int i=0; i<ne.length; i++)
			{
				AddDrawnEntity(false); //to put the current entity in the list
				drawnEntity = ne[i];
			}
		drawnEntityChanged();
		if(redraw) repaintCache();
	}
	public void ImportLayerDrawnEntities(int layer, String condition, boolean replace, boolean redraw)
	{
		if(replace) ClearDrawnEntities(false);
		MemShape ne[] = sitDisplist.ImportEntities(this, layer, SDOLayer[layer].Ident, SDOLayer[layer].Shape, SDOLayer[layer].Tab, condition);
		if(ne!=null)
			for(int i=0; i<ne.length; i++)
			{
				AddDrawnEntity(false); //to put the current entity in the list
				drawnEntity = ne[i];
			}
		drawnEntityChanged();
		if(redraw) repaintCache();
	}

	/**
	 * Pans the MBR. Uses default servlet url
	 */
	public void PanMBR(String table, String shapeField, String where,
					   double zoomFactor)
	{
		PanMBR(defaultServletURL, table, shapeField, where, zoomFactor);
	}

	/**
	 * Pans the MBR of the table specified. It's possible to filter with a WHERE condition
	 */
	public void PanMBR(String servletURL, String table, String shapeField, String wherecond,
					   double zoomFactor)
	{
		double Xmin=0, Xmax=0, Ymin=0, Ymax=0;
		atInitialView=false;
		// An empty condition is sent as "*"; the other values are URL-encoded with the platform
		// default encoding.
		if(wherecond.equals("")) wherecond="*";
		String serverCall=servletURL+"select_extension&logid="+Long.toString(logID)+"&table="+URLEncoder.encode(table)+"&shapefield="+URLEncoder.encode(shapeField)+"&wherecond="+URLEncoder.encode(wherecond);

		String str=sitHttpReader.ReadHTTPString(getHttpCache(), this, serverCall);
		if(str==null) str="";
		if(sitHttpReader.ProcessError(str)!=0)
		{
			redraw();
			return;
		}
		Xmin=Double.valueOf(sitHttpReader.GetReturnedVal(str,0)).doubleValue();
		Ymin=Double.valueOf(sitHttpReader.GetReturnedVal(str,1)).doubleValue();
		Xmax=Double.valueOf(sitHttpReader.GetReturnedVal(str,2)).doubleValue();
		Ymax=Double.valueOf(sitHttpReader.GetReturnedVal(str,3)).doubleValue();

		// An all-zero extent from the server is taken as "nothing found", and the view is only
		// redrawn.
		if((Xmin==0) && (Xmax==0) && (Ymin==0) && (Ymax==0))
		{
			redraw();
			return;
		}
		//Calculate Xcenter...
		double DeltaX=Math.abs(Xmax-Xmin);
		double DeltaY=Math.abs(Ymax-Ymin);

		// A single point (both deltas zero) with no zoom factor cannot be fitted, so the default
		// zoom factor is used and the point is centered.
		if((DeltaX <= 0) && (DeltaY <= 0) && (zoomFactor<=0))
			zoomFactor=defaultZoomF;
		if(zoomFactor>0)
		{
			XCenter=(Xmin+Xmax)/2.;
			YCenter=(Ymin+Ymax)/2.;
			zoomF=zoomFactor;
			viewChanged();
			redraw();
		}
		else ZoomW(Xmin-DeltaX/10., Ymin-DeltaY/10., Xmax+DeltaX/10., Ymax+DeltaY/10., true);
	}

	/**
	 * Reload all layers
	 */
	public void ReloadAll()
	{
		ReloadAll(true);
	}
	/**
	 * Reload layers whose cache needs it
	 * @param allLayers true to include also union layers
	 */
	public void ReloadAll(boolean allLayers)
	{
		boolean needToRedraw=false;
		for(int i=0;i<NumOfSdoLayers;i++)
		{
			if((SDOLayer[i].UnionType==null || allLayers) && SDOLayer[i].ClearCacheIfNecessary(this))
			{
				needToRedraw=true;
			}
		}
		if(needToRedraw) LayerListChanged();
	}

	/**
	 * Reload all layers, clearing every cache
	 */
	public void ReloadAllForced()
	{
		for(int i=0;i<NumOfSdoLayers;i++)
		{
			SDOLayer[i].ClearCache();
		}
		LayerListChanged();
	}

	/**
	 * Zoom to default extent: initial view extent read from project or parameters
	 */
	public void ZoomDefault(boolean reload)
	{
		zoomToInitial(reload, true);
	}
	private void zoomToInitial(boolean reload, boolean repaintMap)
	{
		boolean wasOverview = ActAsOverview;
		ActAsOverview=false;
		// ActAsOverview is cleared around this call so ZoomW and PanTo act on this applet instead
		// of being forwarded to the main applet. atInitialView is set again afterwards because
		// ZoomW and PanMBR reset it.
		if(initialView.fixedView)
			ZoomW(initialView.x1, initialView.y1, initialView.x2, initialView.y2);
		else
			PanMBR(getServletURL(-1), initialView.table, initialView.shapeField, initialView.where,
				initialView.ZoomFactor);
		ActAsOverview=wasOverview;
		atInitialView=true;
		if(reload) ReloadAll();
		else if(repaintMap) redraw();
	}

	/**
	 * Zoom in by 2x
	 */
	public void ZoomIn()
	{
		ZoomIn(false);
	}
	/**
	 * Zoom in by 2x
	 */
	public void ZoomIn(boolean reload)
	{
		atInitialView=false;
		zoomF=zoomF*2.;
		viewChanged();
		if(reload) ReloadAll();
		else redraw();
	}

	/**
	 * Zoom out by 2x
	 */
	public void ZoomOut()
	{
		ZoomOut(false);
	}
	/**
	 * Zoom out by 2x
	 */
	public void ZoomOut(boolean reload)
	{
		atInitialView=false;
		zoomF=zoomF/2.;
		viewChanged();
		if(reload) ReloadAll();
		else redraw();
	}
	/** Zoom to window. */
	public void ZoomW(double x1, double y1, double x2, double y2)
	{
		ZoomW(x1, y1, x2, y2, false);
	}
	/** Zoom to window; with <code>autobw==true</code> the zoom factor is limited to the initial view maximum. */
	public void ZoomW(double x1, double y1, double x2, double y2, boolean autobw)
	{
		// An overview applet never changes its own view; the request goes to the main applet, and
		// is silently dropped when there is none.
		if(ActAsOverview)
		{
			sitapplet_main theApplet = getMainApplet();
			if(theApplet!=null)
			{
				theApplet.ZoomW(x1, y1, x2, y2);
			}
			return;
		}

		atInitialView=false;
		double deltax=Math.abs(x2 - x1);
		double deltay=Math.abs(y2 - y1);
		int width=getBounds().width,height=getBounds().height;
		// Bounds under 10 px are taken as 200 px so a zoom requested before layout still yields a
		// finite zoom factor.
		if(width<10) width=200;
		if(height<10) height=200;

		XCenter=(x1+x2)/2.;
		YCenter=(y1+y2)/2.;
		// The smaller of the two ratios keeps the whole window visible. A 400x300 view on a
		// 2000x1000 extent gives min(0.2, 0.3) = 0.2. A window with zero width or height falls
		// back to defaultZoomF.
		if(deltax>0 && deltay>0)
			zoomF= Math.min((double)width / deltax, (double)height / deltay);
		else
			zoomF=defaultZoomF;
		// With autobw the zoom is capped at the initial view's MaxFactor, so zooming to a tiny
		// extent does not magnify past it; a MaxFactor of 0 or less means no cap.
		if(autobw)
		{
			if(initialView.MaxFactor > 0 && zoomF > initialView.MaxFactor)
				zoomF = initialView.MaxFactor;
		}
		viewChanged();
		if(!suppressRedraw) redraw();
	}

	/**
	 * Get current zoom factor
	 * @return the current zoom factor
	 */
	public double getZoomF()
	{
		return zoomF;
	}

	/**
	 * Set the current zoom factor and force a redraw
	 * @param newF the new zoom factor
	 */
	public void setZoomF(double newF)
	{
		zoomF=newF;
		viewChanged();
		redraw();
	}
	/**
	 * Pan to
	 */
	public void PanTo(double x, double y)
	{
		if(ActAsOverview)
		{
			sitapplet_main theApplet = getMainApplet();
			if(theApplet!=null)
			{
				theApplet.PanTo(x, y);
			}
			return;
		}

		XCenter=x;
		YCenter=y;
		viewChanged();
		redraw();
	}

	/**
	 * Adds a layer using the default servlet url, and returns its index
	 */
	public int DrawSDO(String servletURL, String layerName, String Table, String Shape, String WriteField, String WriteText, String Ident, String WhereCondition, String SearchString, String HiliteText, int minimumVertex, int Distance, int stringsize, boolean hasmask, String maskcolor, boolean cached, boolean selectable, int labelLocation, double labelMinRange, double labelMaxRange,
				boolean readFlag, boolean readSDOETYPE, int scaleLabelMin, int scaleMin, int scaleMax, int autobwLabelZoom, int autobwScaleZoom, boolean ignoreOverview)
	{
		LayerParams.setLayerParams(SDOLayer, NumOfSdoLayers, defaultServletURL, logID, servletURL, layerName, Table, Shape, WriteField, WriteText, Ident, WhereCondition, SearchString, HiliteText, minimumVertex, Distance, stringsize, hasmask, maskcolor, cached, selectable, labelLocation, labelMinRange, labelMaxRange,
									readFlag, readSDOETYPE, scaleLabelMin, scaleMin, scaleMax, autobwLabelZoom, autobwScaleZoom, ignoreOverview, false);
		NumOfSdoLayers++;
		LayerListChanged();
		// The new layer takes the next free slot of the 256-entry array and its index is returned.
		return NumOfSdoLayers-1;
	}
	/**
	 * Adds a custom layer using its own servlet url, and returns its index
	 */
	public int DrawSDO(String servletURL, String layerServletURL, String Table, String Shape, String GeometryFunction, String WriteField, String WriteText, String Ident, String WhereCondition, String SearchString, String HiliteText, int minimumVertex, int Distance, int stringsize, boolean hasmask, String maskcolor, boolean cached, boolean selectable, int labelLocation, double labelMinRange, double labelMaxRange,
				boolean readFlag, boolean readSDOETYPE, int scaleLabelMin, int scaleMin, int scaleMax, int autobwLabelZoom, int autobwScaleZoom, boolean ignoreOverview, String compositeLayer)
	{
		LayerParams.setLayerParams(SDOLayer, NumOfSdoLayers, layerServletURL, logID, servletURL, Table, Shape, GeometryFunction, WriteField, WriteText, Ident, WhereCondition, SearchString, HiliteText, minimumVertex, Distance, stringsize, hasmask, maskcolor, cached, selectable, labelLocation, labelMinRange, labelMaxRange,
									readFlag, readSDOETYPE, scaleLabelMin, scaleMin, scaleMax, autobwLabelZoom, autobwScaleZoom, ignoreOverview, false);
		SDOLayer[NumOfSdoLayers].customLayer = compositeLayer;
		NumOfSdoLayers++;
		LayerListChanged();
		return NumOfSdoLayers-1;
	}

	/**
	 * ASJ API interface
	 * Add a new uncached layer to map
	 */
	public int AddDraw(String servletURL, String layerName, String ident, String whereCondition, int searchValue, int minimumVertex, int labelLocation, int scaleLabelMin)
	{
		return DrawSDO(servletURL, layerName, null, "", "", "", ident, whereCondition, String.valueOf(searchValue), "1"
			, minimumVertex, 1/*distance*/, 10/*stringsize*/
			, false/* mask */, "0"/* mask color*/
			, false/*cached*/, true/*selectable*/, labelLocation
			, 0,0
			, false, true
			, scaleLabelMin
			, 0, 0, 0, 0, true);
	}
	/**
	 * ASJ API interface
	 * Add a new union uncached layer to map
	 */
	public int AddDrawUnion(String servletURL, String layerName, String table, String ident, String whereCondition, int searchValue, int minimumVertex, int labelLocation, int scaleLabelMin)
	{
		return DrawSDO(servletURL, layerName, table, "", "", "", ident, whereCondition, String.valueOf(searchValue), "1"
			, minimumVertex, 1/*distance*/, 10/*stringsize*/
			, false/* mask */, "0"/* mask color*/
			, false/*cached*/, true/*selectable*/, labelLocation
			, 0,0
			, false, true
			, scaleLabelMin
			, 0, 0, 0, 0, true);
	}
	/**
	 * ASJ API interface
	 * Add a new raster layer
	 */
	public int AddDrawRaster(String servletURL, String layerName, String table, String ident, String shape, String whereCondition
			, int searchValue, int scaleLabelMin)
	{
		return DrawSDO(servletURL, layerName, table, shape, "", "", ident, whereCondition, String.valueOf(searchValue), "1"
			, 1, 1/*distance*/, 1
			, false/* mask */, "0"/* mask color*/
			, false/*cached*/, true/*selectable*/, 1
			, 0, 0
			, false, true
			, scaleLabelMin
			, 0, 0, 0, 0, true);
	}

	/**
	 * ASJ API interface
	 * Deletes a layer from the specified index with no integrity check
	 */
	public void RemoveDraw(int index)
	{
		// Later layers move down one slot; listeners are notified and the map is redrawn.
		if(NumOfSdoLayers>=index)
		{
			for(int i=0;i<NumOfSdoLayers;i++)
				if(i>=index)
					SDOLayer[i]=SDOLayer[i+1];
			NumOfSdoLayers--;
			LayerListChanged();
		}
	}

	/**
	 * Updates the layer list
	 */
	public void LayerListChanged()
	{
		fireLayerListChanged();
		redraw();
	}
	public void LayerListChangedNoRepaint()
	{
		fireLayerListChanged();
	}

	/**
	 * Repaint the cache
	 */
	public void repaintCache()
	{
		// While the hilite box is shown, a plain repaint would erase it, so the last mouse move is
		// replayed to draw the map and the box again.
		if(pickMode!=0 && lastMoveEvent!=null)
		{
			mouseMoved(lastMoveEvent); //hilite box refresh...
		}else
		{
			Graphics g = getGraphics();
			if(g!=null)
			{
				paintMap(g, true);
				g.dispose();
			}
		}
	}

	/**
	 * Painting on screen
	 */
	public void paint(Graphics g)
	{
		super.paint(g);
		
		Rectangle bounds = getBounds();
		if(lastHeight>0 && lastWidth>0)
			if(lastHeight!=bounds.height || lastWidth!=bounds.width)
			{ //resized
				// The offscreen image has the old size, so it and its drawer are dropped before
				// the map is painted again.
				this.releaseOffscreen();
				if(atInitialView)
				{
					// A resize while still at the initial view re-fits the initial extent to the
					// new size. suppressRedraw stops ZoomW from calling redraw from inside paint,
					// since paintMap below already draws the new view.
					suppressRedraw=true;
					zoomToInitial(false, false);
					suppressRedraw=false;
				}else
					if(false) ReloadAll();
			}
		paintMap(g, this.offscreenDrawing);

		lastWidth=bounds.width;
		lastHeight=bounds.height;
	}
	private void releaseOffscreen()
	{
		offscreenImage=null;
		if(offscreen!=null)
			offscreen.stopUpdate();
		offscreen=null;
		if(playerDrawer!=null)
			playerDrawer.StopProduce();
		playerDrawer=null;
	}
	private void paintMap(Graphics g, boolean offscreenAllowed)
	{
		Graphics offScrG=g;
		boolean runDbMAPlayerDrawer=true;
		int i;
		if(getBounds().width<5 || getBounds().height<5)
			return; //too small

		firePaintStart();
		if(offscreenAllowed)
		{
			// An existing offscreen image means the layers are already drawn or still being drawn
			// into it, so no new drawer is started and only the overlays below are repainted.
			if(offscreenImage!=null)
			{
				runDbMAPlayerDrawer=false;
			}
		}
		if(offscreenAllowed && offscreenImage==null)
		{
			offscreenImage = createImage(getBounds().width, getBounds().height);
			// Component.createImage returns null while the component is not displayable; Java2D is
			// then tried as a fallback.
			if(offscreenImage==null && canIUseJava2D())
			try{ offscreenImage = java2d.createImage(getBounds().width, getBounds().height); } catch(Exception ex2){}
			offScrG = offscreenImage.getGraphics();
			setupGraphics(offScrG, getBounds().width, getBounds().height);
			offScrG.setColor(getBackground());
			offScrG.fillRect(0, 0, getBounds().width, getBounds().height);
			offscreen=new offscreenUpdater(this, offscreenImage, 200, false);
		}

		if(runDbMAPlayerDrawer)
		{
			playerDrawer=new DbMAPlayerDrawer(this, offScrG, this.obsoleteLabelBehaviour, offscreen);
			playerDrawer.Go(!offscreenAllowed);
		}
		
		// Once the drawer has finished, the updater is stopped and both are dropped, so the
		// offscreen image is copied directly from then on.
		if(playerDrawer!=null) if(!playerDrawer.isRunning())
		{
			// drawer finished: release the updater
			if(offscreen!=null) offscreen.stopUpdate();
			offscreen=null;
			playerDrawer=null;
		}
		
		if(offscreenAllowed && offscreenImage!=null)
		{
			if(this.offscreen!=null)
				offscreen.doPaint(g);
			else
				g.drawImage(offscreenImage, 0,0,this);
		}
		
		// Everything from here on is drawn on the screen graphics after the map image, never into
		// the offscreen image, so repaintCache can redraw these overlays without drawing the
		// layers again. Drawing order sets the stacking: overview frame, listed entities, current
		// entity, picks, measure, single hilite, then satellites.
		sitapplet_main theAppletOVW=null;
		if(ActAsOverview) theAppletOVW = getMainApplet();
		if(ActAsOverview && theAppletOVW!=null)
		{
			g.setColor(new Color(255,0,0));
			double Xmini=theAppletOVW.getXMin();
			double Ymini=theAppletOVW.getYMin();
			double Xmaxi=theAppletOVW.getXMax();
			double Ymaxi=theAppletOVW.getYMax();
			// The main applet's visible extent is converted into this overview's screen space;
			// getYMax maps to the top edge, so ovw2Y is the smaller screen y.
			double ovw1X = InvCalcolaX(Xmini);
			double ovw1Y = InvCalcolaY(Ymini);
			double ovw2X = InvCalcolaX(Xmaxi);
			double ovw2Y = InvCalcolaY(Ymaxi);
			g.drawRect((int)ovw1X, (int)ovw2Y, (int)(ovw2X - ovw1X), (int)(ovw1Y - ovw2Y));
			ovw1X = (ovw1X + ovw2X)/2.;
			ovw1Y = (ovw1Y + ovw2Y)/2.;
			g.drawLine((int)(ovw1X-5), (int)(ovw1Y-5), (int)(ovw1X+5), (int)(ovw1Y+5));
			g.drawLine((int)(ovw1X+5), (int)(ovw1Y-5), (int)(ovw1X-5), (int)(ovw1Y+5));
		}
		// drawn entity
		if(drawnEntities!=null)
		{
			boolean ed1=false, ed2=false; //ed1: nodes drawn for moving or deleting, ed2: nodes drawn for inserting
			g.setColor(HiliteColor); //drawnEntities
			for(i=0; i<drawnEntities.length; i++)
			{
				if(drawnEntities[i]!=null)
					Drawer.drawEntity(g, drawnEntities[i], this, 
						this.editPointType, 0, 0, null, false
						, ed1, ed2, LayerParams.ColorPalette[0]
						, true, false
						, editPointImage, null, -1, false);
			}
		}
		if(drawnEntity!=null)
		{
			boolean ed1=false, ed2=false;
			if(mouseOperation==MO_EDIT_MOVE) ed1=true;
			if(mouseOperation==MO_EDIT_DELETE) ed1=true;
			if(mouseOperation==MO_EDIT_INSERT) ed2=true;
			g.setColor(HiliteColor2); //drawnEntity
			Drawer.drawEntity(g, drawnEntity, this, 
				this.editPointType, 0, 0, null, true
				, ed1, ed2, LayerParams.ColorPalette[0]
				, true, false
				, editPointImage, null, -1, false);
		}
		if(pickedEntities!=null)
		{
			if(pickedIndex>=0)
				pickedLayer.hiliteEntity(g, this, this.pickedEntities[pickedIndex], this.HiliteColor);
			else //pickedEntities
				for(i=0; i<pickedEntities.length; i++)
					pickedLayer.hiliteEntity(g, this, this.pickedEntities[i], this.HiliteColor);
		}
		if(measureEntity!=null)
		{
			g.setColor(HiliteColor2); //measureEntity
			Drawer.drawEntity(g, this.measureEntity, this, 
				0, 0, 0, null, true, false, false
				, LayerParams.ColorPalette[0]
				, true, false, null, null, -1, false);
		}
		if(singleHilitedEntity!=null && singleHilitedDisplist!=null)
		{
			singleHilitedDisplist.hiliteEntity(g, this, this.singleHilitedEntity, this.HiliteColor2);
		}
		this.firePainting(g);
		firePaintEnd();
	}
	public void mouseMovedOrDragged(MouseEvent e)
	{
		boolean RestartTime = false;
		
		// snap management
		if(Math.abs(LastMovedX-e.getPoint().x)>3 || Math.abs(LastMovedY-e.getPoint().y)>3)
		{
			// erase previous snap grip
			if(SnapCoords!=null)
			{
				Graphics st=getClippedGraphics();
				Drawer.DrawSnapGrip(st, this, SnapCoords[0], SnapCoords[1], SnapCoords[2]==0);
				st.dispose();
				SnapCoords=null;
			}
			// erase previous tooltip
			if(pickedEntities!=null && pickedTooltip)
			{
				pickedIndex=-1; pickedEntities=null; pickedLayer=null;
				repaintCache();
				
				fireToolTipChanged("");
			}
			RestartTime=true; //for snap grip
			LastMovedX=e.getPoint().x;
			LastMovedY=e.getPoint().y;
		}

		if(idleManager==null)
		{
			// The idle manager is created on first movement and then reused.
			idleManager=new mouseidle_mgr(this, 1L);
			idleManager.startThread();
		}
		if(RestartTime)
		{
			idleManager.ResetTime();
			idleManager.MillisWait=millisWait;
		}

	}
	/**
	 * This routine handles mouse-tracking operations.
	 * With ctrl or shift pressed it draws the hilite box.
	 */
	public void mouseMoved(MouseEvent e)
	{
		lastMoveEvent=e;

		mouseMovedOrDragged(e);

		fireMouseMoved(CalcolaX(e.getPoint().x), CalcolaY(e.getPoint().y));
		
		if((e.getModifiers() & InputEvent.CTRL_MASK)!=0) pickMode=1;
		else if((e.getModifiers() & InputEvent.SHIFT_MASK)!=0) pickMode=2;
		else pickMode=0;
		if(pickMode!=0)
		{
			requestFocus();
			
			// find first visible layer to hilite
			sitDisplist rasterLayer=null;
			for(int i=0;i<NumOfSdoLayers && rasterLayer==null;i++)
			if(!SDOLayer[i].OutOfZoom)
				if(SDOLayer[i].On)
					if(SDOLayer[i].ri_img!=null)
						rasterLayer=SDOLayer[i];
			Graphics g;
			if(rasterLayer!=null)
			{
				g = getGraphics();
			}
			else g=null;
			if(g!=null)
			{
				int x1=e.getPoint().x - this.hiliteBoxSize;
				int y1=e.getPoint().y - this.hiliteBoxSize;
				int x2=e.getPoint().x + this.hiliteBoxSize;
				int y2=e.getPoint().y + this.hiliteBoxSize;
				//top
				g.setClip(0, 0, getBounds().width, y1);
				// The box is made of five clipped regions. With Ctrl the map is shown outside the
				// box and the raster of the first visible raster layer inside it; with Shift it is
				// the other way round.
				if(pickMode==1) paintMap(g, true); else rasterLayer.ri_img.Draw(g, this);
				//bottom
				g.setClip(0, y2, getBounds().width, getBounds().height - y2);
				if(pickMode==1) paintMap(g, true); else rasterLayer.ri_img.Draw(g, this);
				//left
				g.setClip(0, y1, x1, y2-y1);
				if(pickMode==1) paintMap(g, true); else rasterLayer.ri_img.Draw(g, this);
				//right
				g.setClip(x2, y1, getBounds().width - x2, y2-y1);
				if(pickMode==1) paintMap(g, true); else rasterLayer.ri_img.Draw(g, this);
				//center
				g.setClip(x1, y1, x2-x1, y2-y1);
				if(pickMode==1) rasterLayer.ri_img.Draw(g, this); else paintMap(g, true);
				//frame outline
				if(pickMode==1) g.setColor(Color.black); else g.setColor(Color.white);
				g.drawLine(x1, y1, x1, y2);
				g.drawLine(x1, y1, x2, y1);
				if(pickMode==1) g.setColor(Color.white); else g.setColor(Color.black);
				g.drawLine(x2-1, y1, x2-1, y2);
				g.drawLine(x1, y2-1, x2, y2-1);
				g.dispose();
			}
		}
	}

	public void mouseEntered(MouseEvent e)
	{

	}
	public void mouseExited(MouseEvent e)
	{
		lastMoveEvent=null;
		//disable hilite box
		if(pickMode!=0)
		{
			pickMode=0;
			repaintCache();
		}
		// Leaving the applet restores the initial tooltip delay, and -1 keeps the idle manager
		// from working until the mouse comes back.
		millisWait=defaultMillisWait;
		if(idleManager!=null)
			idleManager.MillisWait=-1; //no work while not hovering
	}
	public void mouseClicked(MouseEvent e)
	{	
	}
	/**
	 * This routine is called when the user first makes a selection with
	 * the mouse. Depending upon which mouse mode they're in, what the
	 * routine does will change.
	 */
	public void mousePressed(MouseEvent e)
	{
		if(pickMode!=0)
		{
			// In hilite-box mode, right click halves and left click doubles the box half-size,
			// kept within 1..1024 px; the box is redrawn at once and no other action runs.
			if((e.getModifiers() & InputEvent.BUTTON3_MASK)!=0)
				hiliteBoxSize/=2;
			else if((e.getModifiers() & InputEvent.BUTTON1_MASK)!=0)
				hiliteBoxSize*=2;
			if(hiliteBoxSize <= 0)
				hiliteBoxSize=1;
			if(hiliteBoxSize >= 1024)
				hiliteBoxSize=1024;
			mouseMoved(e);
			return;
		}
		
		double mapXY[]; //temp, point on the map where user clicked
		
		//here you can snap the point you choose
		if(SnapCoords!=null)
			mapXY=SnapCoords;
		else
		{
			mapXY=new double[2];
			mapXY[0]=CalcolaX(e.getPoint().x);
			mapXY[1]=CalcolaY(e.getPoint().y);
		}

		// Equality with BUTTON3_MASK means a right click with any modifier key held is not treated
		// as a right click.
		if(e.getModifiers()==InputEvent.BUTTON3_MASK && (mouseOperation>=MO_EDIT_ENTITY_FIRST && mouseOperation<=MO_EDIT_ENTITY_LAST) )
		{
			if(multipleDraw)
			{
				// The pick tolerance is 4 screen pixels expressed in map units: at zoomF 2 it is 2
				// map units.
				int i = GetPickedEntityListed(mapXY[0], mapXY[1], 4/zoomF);
				if(i!=-1)
					SetDrawnEntityIndex(i, true);
				else repaintCache();
			}
		} else if(e.getModifiers()==InputEvent.BUTTON3_MASK && mouseOperation==MO_MEASURE)
		{
			this.measureEntity=null;
			repaintCache();
			fireMeasure(0,0);
		}
		else if(mouseOperation==MO_EDIT_DELETE && e.getModifiers()!=InputEvent.BUTTON3_MASK)
		{
			if(drawnEntity!=null)
			{
				//operation in entity
				drawnEntity.RemoveNearestPoint(mapXY[0], mapXY[1]);
				// Flag bit 1 is set on every geometry change made by the user.
				drawnEntity.Flag|=1;
				drawnEntityChanged();
				repaintCache();
			}
		}
		else if(mouseOperation==MO_DELTA_X_Y)
		{
			StartDragX = e.getPoint().x;
			StartDragY = e.getPoint().y;
			dragX=StartDragX;
			dragY=StartDragY;
			setDragState(DRAG_LINE);
		}
		else if(mouseOperation==MO_MEASURE)
		{
			if(this.measureEntity==null) measureEntity = new MemShape(MemShape.MEM_SHAPE_TYPE_POLYGON,0);
			measureEntity.AddPoint(mapXY[0], mapXY[1]);
			measureEntity.Flag|=1;
			repaintCache();
			if(geoCoords)
				fireMeasure(measureEntity.getGeoLength(false), 0);
			else
				fireMeasure(measureEntity.getLength(false), measureEntity.getArea());
		}
		else if(mouseOperation==MO_ZOOM)
		{
			StartDragX = e.getPoint().x;
			StartDragY = e.getPoint().y;
			dragX=StartDragX;
			dragY=StartDragY;
			setDragState(DRAG_RECT);
		}
		else if(mouseOperation==MO_CENTER)
		{
			StartDragX = e.getPoint().x;
			StartDragY = e.getPoint().y;
			dragX=StartDragX;
			dragY=StartDragY;
			setDragState(DRAG_IMAGE);
			// The current offscreen image is reused as the pan image when it exists; otherwise a
			// snapshot is painted for the drag.
			if(offscreenImage!=null)
				this.dragImage=offscreenImage; //quick
			else //(offscreenImage==null)
			{
				dragImage = createImage(getBounds().width, getBounds().height);
				Graphics g = dragImage.getGraphics();
				paintOnGraphics(g, getBounds().width, getBounds().height, false);
				g.dispose();
			}
		} else if((mouseOperation==MO_EDIT_MOVE || mouseOperation==MO_EDIT_INSERT) && e.getModifiers()!=InputEvent.BUTTON3_MASK)
		{
			double MapX1,MapY1;
			MapX1=CalcolaX(e.getPoint().x);
			MapY1=CalcolaY(e.getPoint().y);
			int nearestPoint=-1; //by default is invalid
				if(drawnEntity!=null)
				{
					// Insert mode first adds a vertex near the click, then drags it like a moved
					// vertex. The vertex lookup uses the raw cursor position, not the snap point.
					if(mouseOperation==MO_EDIT_INSERT)
						nearestPoint=drawnEntity.AddNearestPoint(MapX1, MapY1);
					else
						nearestPoint=drawnEntity.GetNearestPoint(MapX1, MapY1);
				}
			if(nearestPoint>=0)
			{
				MapX1=drawnEntity.GetX(nearestPoint);
				MapY1=drawnEntity.GetY(nearestPoint);
				// The drag line starts at the vertex's screen position, not at the click, so the
				// release can find the same vertex again by its start point.
				StartDragX=InvCalcolaX(MapX1);
				StartDragY=InvCalcolaY(MapY1);
				dragX=StartDragX;
				dragY=StartDragY;
				setDragState(DRAG_LINE);
			}
		} else if((mouseOperation==MO_EDIT_MOVEALL || mouseOperation==MO_EDIT_ROTATEALL) && e.getModifiers()!=InputEvent.BUTTON3_MASK)
		{
			rotateAngle=0;
			StartDragX = InvCalcolaX(mapXY[0]);
			StartDragY = InvCalcolaY(mapXY[1]);
			dragX=StartDragX;
			dragY=StartDragY;
			setDragState(DRAG_LINE);
		} else if(mouseOperation==MO_NONE)
			fireMouseClicked(mapXY[0], mapXY[1]);
		else if(mouseOperation==MO_PICKENTITY)
		{
			// Clicking while a tooltip shows an entity of the current layer pins that single
			// entity; pickedTooltip false keeps mouse moves from erasing it.
			if(pickedTooltip && pickedIndex>=0 && pickedLayer.Current && !pickedLayer.Ident.equals(""))
			{
				MemShape atemp[]=new MemShape[1];
				atemp[0]=pickedEntities[pickedIndex];
				pickedEntities=atemp;
				pickedTooltip=false; //show always
				pickedIndex=-1;
			}
			else
			{
				pickedIndex = -1;
				pickedEntities=null;
				pickedLayer=null;
			}
			repaintCache();
			if(pickedEntities==null)
			{
				boolean setCurrent=false;
				int i;
				if(!currentLayerLock)
					for(i=0;i<NumOfSdoLayers;i++)
					{
						setCurrent=setCurrent||SDOLayer[i].Current;
						SDOLayer[i].Current=false;
					}
				boolean cycleOnAll=true;
				for(int cycle=0;cycle<2 && cycleOnAll;cycle++)
				{
					if(cycle>0)
						currentLayerLock=false;
					// Layers are searched from the last index down and the first hit ends the
					// search. The first cycle looks only at the current layer; the second, reached
					// only when no current layer exists, looks at all layers and releases
					// currentLayerLock.
					for(i=NumOfSdoLayers-1;i>=0;i--)
					{
						if(SDOLayer[i].Current) cycleOnAll=false;
						if(SDOLayer[i].Current || (cycle>0))
						if(!SDOLayer[i].Ident.equals(""))
						if(SDOLayer[i].On)
						if(!SDOLayer[i].OutOfZoom)
						{
							Graphics g=getClippedGraphics();
							MemShape entities[]=SDOLayer[i].GetPickedEntities(g, this, CalcolaX(e.getPoint().x), CalcolaY(e.getPoint().y), 4/getZoomF(), HiliteColor, false, 1);
							g.dispose();
							if(entities!=null)
							{
								pickedEntities=entities;
								entities=null;
								pickedLayer=SDOLayer[i];
								pickedTooltip=false;
								i=-1;
								
								if(!currentLayerLock)
								{
									pickedLayer.Current=true;
									setCurrent=true;
								}
							}
						}
					}
				}
				if(setCurrent)
					this.LayerListChangedNoRepaint();
			}
			if(pickedEntities!=null)
			{
				//fire single event with list
				String fieldValue="";
				// Only the first picked entity's id field is reported, and only when the layer has
				// one.
				if(pickedLayer.indexOfIdField>=0)
					fieldValue=pickedEntities[0].FieldValues[pickedLayer.indexOfIdField];
				firePickedEntity(e, fieldValue);
			}
			else
			{
				fireMouseClicked(mapXY[0], mapXY[1]);
			}
		}
	}
	public void mouseReleased(MouseEvent e)
	{
		lastReleaseEvent=e;

		if(pickMode!=0)
		{
			return;
		}

		double mapXY[];
		
		//here you can snap the point you choose
		if(SnapCoords!=null)
			mapXY=SnapCoords;
		else
		{
			mapXY=new double[2];
			mapXY[0]=CalcolaX(e.getPoint().x);
			mapXY[1]=CalcolaY(e.getPoint().y);
		}
		
		if(e.getModifiers()!=InputEvent.BUTTON3_MASK )
		{
			if(mouseOperation==MO_EDIT_DRAW && mouseOperationFlags==MOAF_DRAW_SINGLEPOINT)
			{
				if(drawnEntity==null)
					drawnEntity = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT,1);
				drawnEntity.Coords[0] = mapXY[0];
				drawnEntity.Coords[1] = mapXY[1];
				drawnEntity.Flag|=1;
				drawnEntityChanged();
				repaintCache();
			}
			else if(mouseOperation==MO_EDIT_DRAW && mouseOperationFlags==MOAF_DRAW_POINTS)
			{
				if(drawnEntity==null)
					drawnEntity = new MemShape(MemShape.MEM_SHAPE_TYPE_POINT,0);
				drawnEntity.AddPoint(mapXY[0], mapXY[1]);
				drawnEntity.Flag|=1;
				drawnEntityChanged();
				repaintCache();
			}
			else if(mouseOperation==MO_EDIT_DRAW && mouseOperationFlags==MOAF_DRAW_POLYLINE)
			{
				if(drawnEntity==null)
					drawnEntity = new MemShape(MemShape.MEM_SHAPE_TYPE_ARC,0);
				drawnEntity.AddPoint(mapXY[0], mapXY[1]);
				drawnEntity.Flag|=1;
				drawnEntityChanged();
				repaintCache();
			}
			else if(mouseOperation==MO_EDIT_DRAW && mouseOperationFlags==MOAF_DRAW_POLYGON)
			{
				if(drawnEntity==null)
					drawnEntity = new MemShape(MemShape.MEM_SHAPE_TYPE_POLYGON,0);
				drawnEntity.AddPoint(mapXY[0], mapXY[1]);
				drawnEntity.Flag|=1;
				drawnEntityChanged();
				repaintCache();
			}
		}
		
		// Moving all vertices uses the possibly snapped release point minus the world point of the
		// press; a click without movement changes nothing.
		if(mouseOperation==MO_EDIT_MOVEALL && getDragState()==DRAG_LINE)
		{
			dragX = e.getPoint().x;
			dragY = e.getPoint().y;
			if(!(StartDragX==dragX && StartDragY==dragY))
			{
				double MapX1,MapY1;
				MapX1=CalcolaX(StartDragX);
				MapY1=CalcolaY(StartDragY);

				double deltax=mapXY[0]-MapX1;
				double deltay=mapXY[1]-MapY1;
				if(drawnEntity!=null)
				{
					for(int i=0; i<drawnEntity.NumOfPoints; i++)
					{
						drawnEntity.SetX(i, drawnEntity.GetX(i)+deltax);
						drawnEntity.SetY(i, drawnEntity.GetY(i)+deltay);
					}
					drawnEntity.Flag|=1;
					drawnEntityChanged();
				}
			}
			
			repaintCache();
		}
		
		if(mouseOperation==MO_EDIT_ROTATEALL && getDragState()==DRAG_LINE)
		{
			repaintCache();
		}
		
		if((mouseOperation==MO_EDIT_MOVE || mouseOperation==MO_EDIT_INSERT) && getDragState()==DRAG_LINE)
			{
				dragX = e.getPoint().x;
				dragY = e.getPoint().y;

				if(!(StartDragX==dragX && StartDragY==dragY))
				{
					double MapX1,MapY1;
					MapX1=CalcolaX(StartDragX);
					MapY1=CalcolaY(StartDragY);

					int nearestPoint=-1;
					if(drawnEntity!=null)
						nearestPoint=drawnEntity.GetNearestPoint(MapX1, MapY1);
					if(nearestPoint>=0)
					{
						//operation in entity
						drawnEntity.SetXY(drawnEntity.GetX(nearestPoint), drawnEntity.GetY(nearestPoint), mapXY[0], mapXY[1]);
						drawnEntity.Flag|=1;
						drawnEntityChanged();
					}
				}
				
				repaintCache();
			}

			if(mouseOperation==MO_ZOOM)
				{
					dragX = e.getPoint().x;
					dragY = e.getPoint().y;

					// A click without movement does not zoom.
					if(!(StartDragX==dragX && StartDragY==dragY))
					{
						ZoomW(CalcolaX(StartDragX), CalcolaY(StartDragY), CalcolaX(dragX), CalcolaY(dragY));
					}
				}

	// move center
		if(mouseOperation==MO_CENTER)
		{
			if(e.getModifiers()!=InputEvent.BUTTON3_MASK)
			{
				dragX = e.getPoint().x;
				dragY = e.getPoint().y;

				int xCenter_=InvCalcolaX(XCenter);
				int yCenter_=InvCalcolaY(YCenter);
				// The new center moves opposite to the drag so the map follows the cursor:
				// dragging 50 px right moves the center pixel from 200 to 150.
				int newxCenter_ = xCenter_ - (dragX - StartDragX);
				int newyCenter_ = yCenter_ - (dragY - StartDragY);
				double nXc=CalcolaX(newxCenter_);
				double nYc=CalcolaY(newyCenter_);
				PanTo(nXc, nYc); //contiene redraw
			}
			else //zoom out with right button
			{
				dragX = e.getPoint().x;
				dragY = e.getPoint().y;
				{
					int deltaY, deltaX;
					deltaY=dragY - StartDragY;
					if(deltaY>=dragImage.getHeight(this)/2) deltaY=dragImage.getHeight(this)/2-1;
					deltaX=(int)(deltaY * ((double)dragImage.getWidth(this)/dragImage.getHeight(this)));
					// The divisor h - 2*deltaY must stay positive, so the release clamps deltaY to
					// one pixel under half the image height; the drag preview may reach exactly
					// half because it only scales an image. With h=300 and a 50 px drag the factor
					// is 300/200 = 1.5, so the visible extent grows by half on each axis.
					double multbyfactor=dragImage.getHeight(this)/(double)(dragImage.getHeight(this) - deltaY*2);
							//  50 / ( 15 + 15 + 50) = 50/80 = 0,625 ->x
							//  -> 50 * x = 15 + 15 + 50  -> x = 80/50= 1,6
					double xborder, yborder, curwidth, curheight, ctrx, ctry;
					xborder = getXMin();
					yborder = getYMin();
					curwidth = getXMax() - xborder;
					curheight = getYMax() - yborder;
					curwidth *= multbyfactor;
					curheight *= multbyfactor;
					ctrx = (xborder + getXMax())/2.;
					ctry = (yborder + getYMax())/2.;
					double x1,y1,x2,y2;
					x1 = ctrx-curwidth/2.;
					y1 = ctry-curheight/2.;
					x2 = ctrx+curwidth/2.;
					y2 = ctry+curheight/2.;
					ZoomW(x1,y1,x2,y2);
				}
			}
		}

	// delta x y
		if(mouseOperation==MO_DELTA_X_Y)
		{
			dragX = e.getPoint().x;
			dragY = e.getPoint().y;

			fireDeltaSelected(CalcolaX(dragX) - CalcolaX(StartDragX), CalcolaY(dragY) - CalcolaY(StartDragY));
			// Delta selection is single-shot and always returns to zoom mode.
			SetMouseOperation(MO_ZOOM, MOAF_NONE); //operation has finished
		}
		// Going back to DRAG_NONE lets the offscreen updater resume.
		setDragState(DRAG_NONE);
		lastReleaseEvent=null;
	}

	/**
	 * This routine is called when the user drags the mouse to move the box.
	 * It erases the old box and draws another. 
	 */
	public void mouseDragged(MouseEvent e)
	{
		mouseMovedOrDragged(e);
		
// move center
		if(getDragState()==DRAG_IMAGE)
		{
			if(e.getModifiers()!=InputEvent.BUTTON3_MASK) //normal drag of image
			{
				dragX = e.getPoint().x;
				dragY = e.getPoint().y;
				
				int deltaX, deltaY;
				deltaY=dragY - StartDragY;
				deltaX=dragX - StartDragX;
				
				Graphics g=getClippedGraphics();
				// Strips uncovered by the shifted image are cleared before the image is drawn at
				// its offset.
				if(deltaX>0)
					g.clearRect(0,0, deltaX, getBounds().height);
				else //<=0
					g.clearRect(getBounds().width+deltaX,0, deltaX*-1, getBounds().height);
				if(deltaY>0)
					g.clearRect(0,0, getBounds().width, deltaY);
				else //<=0
					g.clearRect(0,getBounds().height+deltaY, getBounds().width, deltaY*-1);
					g.drawImage(dragImage, deltaX, deltaY,this);
				g.dispose();
			}
			else //zoom out with right button drag
			{
				dragX = e.getPoint().x;
				dragY = e.getPoint().y;
				{
					int deltaY, deltaX;
					deltaY=dragY - StartDragY;
					// The preview clamps at half the height so the scaled image never gets a
					// negative size.
					if(deltaY>=dragImage.getHeight(this)/2) deltaY=dragImage.getHeight(this)/2;
					deltaX=(int)(deltaY * ((double)dragImage.getWidth(this)/dragImage.getHeight(this)));
					
					Graphics g=getClippedGraphics();
					if(deltaX>0) {
						g.clearRect(0, 0, deltaX, getBounds().height);
/*orizz*/				g.clearRect(getBounds().width - deltaX, 0, deltaX, getBounds().height);
					}

					if(deltaX>0) {
						g.clearRect(0, 0, getBounds().width, deltaY);
/*vertic*/				g.clearRect(0, getBounds().height - deltaY, getBounds().width, deltaY);
					}

					g.drawImage(dragImage, 0+deltaX, 0+deltaY, dragImage.getWidth(this)-deltaX*2, dragImage.getHeight(this)-deltaY*2,this);
					g.dispose();
				}
			}
		}

		if(getDragState()==DRAG_RECT)
		{
			Graphics g = getClippedGraphics();
			g.setColor(new Color(255, 255, 255));
			g.setXORMode (new Color(0, 0, 0));

			//I kill the old box...
			if((dragX != StartDragX) || (dragY != StartDragY))
				g.drawRect(Math.min(StartDragX,dragX), Math.min(StartDragY,dragY), Math.abs(dragX - StartDragX), Math.abs(dragY - StartDragY));

			//draw a new box...
			g.drawRect(Math.min(StartDragX,e.getPoint().x), Math.min(StartDragY,e.getPoint().y), Math.abs(e.getPoint().x - StartDragX), Math.abs(e.getPoint().y - StartDragY));

			dragX = e.getPoint().x;
			dragY = e.getPoint().y;
			g.dispose();
		}
		if(getDragState()==DRAG_LINE)
		{
			// muovi PUNTO
			Graphics g = getClippedGraphics();
			g.setColor(new Color(255, 255, 255));
			g.setXORMode (new Color(0, 0, 0));

			//I kill the old line...
			if((dragX != StartDragX) || (dragY != StartDragY))
				g.drawLine(StartDragX, StartDragY, dragX, dragY);

			//draw a new line...
			dragX = e.getPoint().x;
			dragY = e.getPoint().y;
			g.drawLine(StartDragX, StartDragY, dragX, dragY);

			// The entity is drawn before and after rotating in XOR mode, which erases the old
			// outline and shows the new one without repainting the map.
			if(mouseOperation==MO_EDIT_ROTATEALL && drawnEntity!=null)
			{
				Drawer.drawEntity(g, drawnEntity, this, 
					0, 0, 0, null, true, false, false
					, LayerParams.ColorPalette[0]
					, true, false, null, null, -1, false);
				double cx, cy, px, py;
				cx = CalcolaX(StartDragX);
				cy = CalcolaY(StartDragY);
				px = CalcolaX(dragX);
				py = CalcolaY(dragY);
				double angle = Geom.angle(cx,cy, px,py);
				// Only the change since the previous drag event is applied, because the vertices
				// were already rotated by the earlier events; rotateAngle is reset to 0 on press.
				double rotateAngleDelta = angle-rotateAngle;
				rotateAngle += rotateAngleDelta;
				for(int i=0; i<drawnEntity.NumOfPoints; i++)
				{
					//get old point
					double nx, ny;
					nx = drawnEntity.GetX(i);
					ny = drawnEntity.GetY(i);
					nx -= cx;
					ny -= cy;
					double dist=Math.sqrt(nx*nx + ny*ny);
					//rotate
					double newangle = Geom.angle(0,0, nx,ny);
					newangle += rotateAngleDelta;
					while(newangle<0) newangle+=Math.PI*2;
					while(newangle>=Math.PI*2) newangle-=Math.PI*2;
					nx = dist * Math.cos(newangle);
					ny = dist * Math.sin(newangle);
					nx += cx;
					ny += cy;
					drawnEntity.SetX(i, nx);
					drawnEntity.SetY(i, ny);
				}
				drawnEntity.Flag|=1;
				drawnEntityChanged();
				Drawer.drawEntity(g, drawnEntity, this, 
					0, 0, 0, null, true, false, false
					, LayerParams.ColorPalette[0]
					, true, false, null, null, -1, false);
			}
			g.dispose();
		}
	}

	/**
	 * Redraws the overview when the main view changes
	 */
	public void sitevent_ViewChanged(sitapplet_main source)
	{
		if(ActAsOverview)
			redraw();
	}

	public void StartDownload(String url)
	{
		fireDownloadStart(url);
	}
	public void EndDownload(String url, long size)
	{
		fireDownloadEnd(url, size);
	}
	public void ProgressDownload(String url, long downloadedSize) throws InterruptedException
	{
		// Throwing here aborts the download once the layer drawer is stopping.
		if(playerDrawer!=null && playerDrawer.isStopping())
			throw new InterruptedException("Interrupted by user");
		fireDownloadProgress(url, downloadedSize);
	}

	public String getDefaultServletURL()
	{
		return defaultServletURL;
	}
	/**
	 * @param nLayer layer index, -1 for the default servlet
	 */
	public String getServletURL(int nLayer)
	{
		if(nLayer==-1)
			return defaultServletURL;
		return SDOLayer[nLayer].layerServletURL;
	}
	/**
	 * @param nLayer layer index, -1 for the default servlet
	 */
	public String getServletVersion(int nLayer)
	{
		if(nLayer==-1)
			return defaultServletVersion;
		return SDOLayer[nLayer].getServletVersion(this);
	}
	public String getInfoURL(int nLayer)
	{
		String url=infoURL;
		if(nLayer>=0 && SDOLayer[nLayer].layerInfoURL!=null)
			url=SDOLayer[nLayer].layerInfoURL;
		return url;
	}
	public String getEditURL(int nLayer)
	{
		String url=null;
		if(nLayer>=0 && SDOLayer[nLayer].layerEditURL!=null)
			url=SDOLayer[nLayer].layerEditURL;
		return url;
	}
	public long GetLogID()
	{
		return logID;
	}

	public void fireToolTipChanged(String theText)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_ToolTipChanged(this, theText);
		}
	}
	private void firePickedEntity(MouseEvent mouseRef, String fieldValue)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_PickedEntity(this, mouseRef, fieldValue);
		}
	}
	public void fireInfo(sitDisplist source, String mapURLOnly)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_Info(this, source, mapURLOnly);
		}
	}
	private void fireDownloadStart(String url)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_DownloadStart(this, url);
		}
	}
	private void fireDownloadEnd(String url, long size)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_DownloadEnd(this, url, size);
		}
	}
	private void fireDownloadProgress(String url, long downloadedSize)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_DownloadProgress(this, url, downloadedSize);
		}
	}

	private boolean updateLayerZoomState(int onlyForLayerIndex)
	{
		int i, ii;
		boolean refresh = false;
		
		int first, last;
		first=0;
		last=this.NumOfSdoLayers-1;
		if(onlyForLayerIndex>=0)
		{
			first = onlyForLayerIndex;
			last = first;
		}
		for(i=first; i<=last; i++)
		{
			ii=0;
			// OutOfZoom is recomputed from scratch; a RangeMin or RangeMax of 0 or less means no
			// limit on that side. With RangeMin 0.5 and zoomF 0.25 the layer becomes out of zoom.
			// The method reports true only when some layer's OutOfZoom flipped, not when label
			// visibility changed.
			boolean wasOutOfZoom = this.SDOLayer[i].OutOfZoom;
			SDOLayer[i].OutOfZoom = false;
			if(ii==0) if(SDOLayer[i].RangeMin>0 && zoomF<SDOLayer[i].RangeMin)
				{ ii=1; SDOLayer[i].OutOfZoom = true; }
			if(ii==0) if(SDOLayer[i].RangeMax>0 && zoomF>SDOLayer[i].RangeMax)
				{ ii=1; SDOLayer[i].OutOfZoom = true; }
			SDOLayer[i].OutOfZoomLabel = false;
			if(SDOLayer[i].ScaleLabelMin>0 && zoomF<SDOLayer[i].ScaleLabelMin)
				SDOLayer[i].OutOfZoomLabel = true;
			if(SDOLayer[i].ScaleLabelMax>0 && zoomF>SDOLayer[i].ScaleLabelMax)
				SDOLayer[i].OutOfZoomLabel = true;
			// A layer that drops out of its zoom range also stops being current, unless it is
			// marked AlwaysListed.
			if(SDOLayer[i].OutOfZoom && SDOLayer[i].Current && !SDOLayer[i].AlwaysListed)
			{
				//lost current layer
				SDOLayer[i].Current=false;
			}
			if(wasOutOfZoom!=SDOLayer[i].OutOfZoom)
				if(!refresh) refresh=true;
		} //for each layer
		
		return refresh;
	}
	/**
	 * Notifies view changed to registered eventHandlers
	 */
	private void viewChanged()
	{
		int i=0;
		if(updateLayerZoomState(-1)) fireLayerListChanged();
		
		i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_ViewChanged(this);
		}
	}
	private void drawnEntityChanged()
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_DrawnEntityListChanged(this);
		}
		// Measurements are only reported while editing. Type 3 shapes report a closed perimeter
		// and an area; type 2 shapes report an open length.
		if(mouseOperation>=MO_EDIT_ENTITY_FIRST && mouseOperation<=MO_EDIT_ENTITY_LAST)
			if(drawnEntity!=null)
			{
				if(geoCoords)
				{
					if(drawnEntity.Type==MemShape.MEM_SHAPE_TYPE_POLYGON)
						fireMeasure(drawnEntity.getGeoLength(true), 0);
					else if(drawnEntity.Type==MemShape.MEM_SHAPE_TYPE_ARC)
						fireMeasure(drawnEntity.getGeoLength(false), 0);
				}
				else
				{
					if(drawnEntity.Type==MemShape.MEM_SHAPE_TYPE_POLYGON)
						fireMeasure(drawnEntity.getLength(true), drawnEntity.getArea());
					else if(drawnEntity.Type==MemShape.MEM_SHAPE_TYPE_ARC)
						fireMeasure(drawnEntity.getLength(false), 0);
				}
			}
	}
	/** signal that mouseOperation changed */
	private void fireMouseOperationChanged(int operation, int operationFlags)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_MouseOperationChanged(this, operation, operationFlags);
		}
	}
	private void fireLayerListChanged()
	{
		updateLayerZoomState(-1);
		
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_LayerListChanged(this);
		}
	}
	private void fireDeltaSelected(double deltaX, double deltaY)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_DeltaSelected(this, deltaX, deltaY);
		}
	}
	private void fireMeasure(double length, double area)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_Measure(this, length, area);
		}
	}
	private void fireMouseMoved(double x, double y)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_MouseMoved(this, x, y);
		}
	}
	private void fireMouseClicked(double x, double y)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_MouseClicked(this, x, y);
		}
	}
	private void firePainting(Graphics g)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_Painting(this, g);
		}
	}
	public void fireDrawing(Graphics g, boolean drawingOnScreen)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_Drawing(this, g, drawingOnScreen);
		}
	}
	private void firePaintStart()
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_PaintStart(this);
		}
	}
	public void firePaintProgress(int paintedLayerId)
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_PaintProgress(this, paintedLayerId);
		}
	}
	private void firePaintEnd()
	{
		int i=1;
		for(eventHandler satellite = getSatelliteApplet(i); satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			satellite.sitevent_PaintEnd(this);
		}
	}

	public void mouseidleEvent(long inactiveTime)
	{
		if((mouseOperation==MO_MEASURE
		 || (mouseOperation>=MO_EDIT_ENTITY_FIRST && mouseOperation<=MO_EDIT_ENTITY_LAST)) &&
			(getDragState()==DRAG_NONE || getDragState()==DRAG_LINE)
			)
		{
			//snap sui layer
			boolean anyLayer=true; //if no current layer, snap on any visible layer
			// Snapping tries the current layer first, then any visible layer only when no layer is
			// current, then the drawn, listed and measured entities. Layers flagged scaledDisplist
			// are never snapped to.
			if(SnapCoords==null)
			{
				Graphics g=getClippedGraphics();
				for(int i=0;i<NumOfSdoLayers && SnapCoords==null;i++)
					if(SDOLayer[i].Current)
					{
						anyLayer=false;
						if(!SDOLayer[i].scaledDisplist)
							SnapCoords = SDOLayer[i].GetSnapPoint(g, this, CalcolaX(LastMovedX),
								CalcolaY(LastMovedY), SnapDistance / getZoomF());
					}
				g.dispose();
			}
			if(SnapCoords==null && anyLayer)
			{
				Graphics g=getClippedGraphics();
				for(int i=0;i<NumOfSdoLayers && SnapCoords==null;i++)
					if(SDOLayer[i].On)
						if(!SDOLayer[i].OutOfZoom)
						if(!SDOLayer[i].scaledDisplist)
							SnapCoords = SDOLayer[i].GetSnapPoint(g, this, CalcolaX(LastMovedX),
								CalcolaY(LastMovedY), SnapDistance / getZoomF());
				g.dispose();
			}
			//snap su NTT
			for(int j=0; j<2; j++)
			{
				if(SnapCoords==null)
					if(this.drawnEntities!=null)
					{
						Graphics g=getClippedGraphics();
						for(int i=0;i<drawnEntities.length && SnapCoords==null;i++)
							if(drawnEntities[i]!=null)
								SnapCoords = sitDisplist.GetSnapPointNTT(drawnEntities[i], g, this, CalcolaX(LastMovedX),
									CalcolaY(LastMovedY), SnapDistance / getZoomF(), j>0);
						g.dispose();
					}
				if(SnapCoords==null)
					if(this.drawnEntity!=null)
					{
						Graphics g=getClippedGraphics();
						SnapCoords = sitDisplist.GetSnapPointNTT(drawnEntity, g, this, CalcolaX(LastMovedX),
							CalcolaY(LastMovedY), SnapDistance / getZoomF(), j>0);
						g.dispose();
					}
				if(SnapCoords==null)
					if(this.measureEntity!=null)
					{
						Graphics g=getClippedGraphics();
						SnapCoords = sitDisplist.GetSnapPointNTT(this.measureEntity, g, this, CalcolaX(LastMovedX),
							CalcolaY(LastMovedY), SnapDistance / getZoomF(), j>0);
						g.dispose();
					}
			}
		}
		else if(getDragState()==DRAG_NONE && pickedEntities==null)
		{
			//not zooming/panning rect or others, and not hilited
			boolean setCurrent=false;
			int lastCurrent=-1;
			// Unless currentLayerLock is set, all current flags are cleared here, so the first
			// cycle below only finds a current layer when the lock kept the flags.
			if(!currentLayerLock)
				for(int i=0;i<NumOfSdoLayers;i++)
				{
					if(SDOLayer[i].Current) lastCurrent=i;
					setCurrent=setCurrent||SDOLayer[i].Current;
					SDOLayer[i].Current=false;
				}
			boolean cycleOnAll=true;
			for(int cycle=0;cycle<2 && cycleOnAll;cycle++)
			{
				if(cycle>0)
					currentLayerLock=false; //at first curr layer
				for(int i=NumOfSdoLayers-1;i>=0;i--)
				{
					if(SDOLayer[i].Current) cycleOnAll=false;
					if(SDOLayer[i].Current || (cycle>0))
						if(!SDOLayer[i].LabelExpr.equals(""))
							if(SDOLayer[i].On)
								if(!SDOLayer[i].OutOfZoom)
									if(!SDOLayer[i].TextVisible || this.tooltipsOnLabel)
									{
				Graphics g=getClippedGraphics();
				
				MemShape[] entities=SDOLayer[i].GetPickedEntities(g, this, CalcolaX(LastMovedX), CalcolaY(LastMovedY), 4/getZoomF(), HiliteColor, true, 1000);
				g.dispose();
				
				if(entities!=null)
				{
					pickedIndex=-1;
					pickedEntities=entities;
					entities=null;
					pickedLayer=SDOLayer[i];
					pickedTooltip=true;
					// Focus is requested when several entities are under the cursor, so the up and
					// down keys can cycle through them.
					if(pickedEntities.length>1) requestFocus();
					i=-1;
									
					if(!currentLayerLock)
					{
					pickedLayer.Current=true;
					setCurrent=true;
					lastCurrent=-1;
					}
				}
				
									}
				}
			}
			// When nothing new was picked, the layer that was current before becomes current
			// again.
			if(lastCurrent>=0) //go back to previous current ...
				SDOLayer[lastCurrent].Current=true;
			if(setCurrent)
				this.LayerListChangedNoRepaint(); //repaint not necessary
		}
		// After the first idle event the wait drops to 1 ms until the mouse leaves.
		millisWait=1;
		idleManager.startThread();
	}
	/**
	 * Clears the cache of the current layers
	 * @return false if no current layer (therefore no need to reload)
	 */
	public boolean ReloadCurrentLayer()
	{
		int i;
		boolean found=false;
		for(i=0;i<NumOfSdoLayers;i++)
		{
			if(SDOLayer[i].Current)
			{
				found=true;
				SDOLayer[i].ClearCache();
			}
		}
		if(found)
			LayerListChanged();
		return found;
	}

	/**
	 * Clears the cache of a layer
	 * nLayer: 0->NumOfSdoLayers-1
	 */
	public void ReloadLayer(int nLayer)
	{
		if(nLayer>=0)
		if(nLayer<NumOfSdoLayers)
		{
			SDOLayer[nLayer].ClearCache();
			LayerListChanged();
		}
	}

	/**
	 * Update a layer where condition
	 */
	public void ResetLayerWhere(int nLayer, String where)
	{
		if(nLayer>=0)
		if(nLayer<NumOfSdoLayers)
		{
			SDOLayer[nLayer].ClearCache();
			SDOLayer[nLayer].Where = where;
			LayerListChanged();
		}
	}

	/**
	 * Move the layer in a different position in the list
	 * @return true if success (false if out of range)
	 */
	public boolean MoveLayer(int from, int to)
	{
		if(from<0 || from>=NumOfSdoLayers) return false; //failed
		if(to<0 || to>=NumOfSdoLayers) return false; //failed
		int i;
		sitDisplist theLayer=SDOLayer[from];
		// The layers in between move by one slot toward from: moving 1 to 3 turns [a,b,c,d] into
		// [a,c,d,b].
		if(from < to)
		  for(i=from; i< to; i++) SDOLayer[i]=SDOLayer[i+1];
		if(from > to)
		  for(i=from; i > to; i--) SDOLayer[i]=SDOLayer[i-1];
		SDOLayer[to]=theLayer;
		LayerListChanged();
		return true;
	}

	/**
	 * Sets the label for the specified layer
	 */
	public void setLayerLabel(int nLayer, String labelName)
	{
		SDOLayer[nLayer].LabelExpr = labelName;
		SDOLayer[nLayer].ClearCache();
		LayerListChanged();
	}

	/**
	 * Sets the brightness for the specified layer
	 */
	public void setLayerBrightness(int nLayer, int value)
	{
		SDOLayer[nLayer].Brightness = value;
		SDOLayer[nLayer].ClearCache();
		LayerListChanged();
	}

	/**
	 * Sets the contrast for the specified layer
	 */
	public void setLayerContrast(int nLayer, int value)
	{
		SDOLayer[nLayer].Contrast = value;
		SDOLayer[nLayer].ClearCache();
		LayerListChanged();
	}

	/**
	 * Sets the Dx of the specified layer
	 */
	public void setLayerDx(int nLayer, int value)
	{
		SDOLayer[nLayer].Dx = value;
		SDOLayer[nLayer].ClearCache();
		LayerListChanged();
	}

	/**
	 * Sets the Dy of the specified layer
	 */
	public void setLayerDy(int nLayer, int value)
	{
		SDOLayer[nLayer].Dy = value;
		SDOLayer[nLayer].ClearCache();
		LayerListChanged();
	}

	/**
	 * Puts the current entity in the list, then searches the list for an entity
	 * hit by the point, starting after the current index.
	 * @param x x coord (map)
	 * @param y y coord (map)
	 * @param snap snap distance
	 * @return entity_index, if finds an entity which hit the point;
	 * -1 instead.
	 */
	public int GetPickedEntityListed(double x, double y, double snap)
	{
		// The search starts after the current index and wraps around, so repeated right clicks on
		// overlapping entities cycle through them. The start index is taken before AddDrawnEntity
		// moves drawnEntityIndex.
		int i=drawnEntityIndex+1;
		AddDrawnEntity(false);
		if(drawnEntities==null) return -1;
		for(;i<drawnEntities.length;i++)
		{
			if(drawnEntities[i]!=null)
			if(drawnEntities[i].IsPickedEntity(x,y,snap))
				return i;
		}
		for(i=0;i<=drawnEntityIndex && i<drawnEntities.length;i++)
		{
			if(drawnEntities[i]!=null)
			if(drawnEntities[i].IsPickedEntity(x,y,snap))
				return i;
		}
		return -1;
	}
	
	/**
	 * Disegna un messaggio tipo tooltip
	 * @param g the graphics to use to draw (null ignores drawing)
	 * @param msg the message to draw
	 * @param x screen
	 * @param y screen
	 * @param creator the creator component
	 */
	public void showToolTip(Graphics g, String msg, int x, int y, Component creator,
		boolean drawKey)
	{
		if(g!=null)
		{
			int i;
			Vector lines = new Vector();
			StringTokenizer st = new StringTokenizer(msg, "\n");
			for(;st.hasMoreTokens();)
			{
				lines.addElement(st.nextToken().trim());
			}
			FontMetrics fm = g.getFontMetrics();
			int w = creator.getBounds().width;
			int lineWidth=0, textHeight=0, maxwidth=0;
			for(i=0;i<lines.size();i++)
			{
				lineWidth = fm.stringWidth((String)lines.elementAt(i));
				if(lineWidth>maxwidth) maxwidth=lineWidth;
			}
			textHeight = fm.getHeight()*lines.size();
			int offs_x=5, offs_y=-textHeight-2;
			int rect_offs_x=10, rect_offs_y=4;
			x+=offs_x;
			y+=offs_y;
			// The tooltip sits 5 px right of and above the cursor; it is moved left when it would
			// cross the right edge, and below the cursor when it would cross the top.
			if(x + maxwidth + rect_offs_x > w) x+=w - (x + maxwidth + rect_offs_x);
			if(y<0) y+=textHeight+4;
			g.setColor(tooltipColor);
			g.fill3DRect(x, y, maxwidth + rect_offs_x, textHeight + rect_offs_y, true);
			g.setColor(Color.black);
			//draw key if needed
			if(drawKey) try
			{
				Image img = getImage(getClass().getResource("keydown.gif"));
				Drawer.waitForImage(this, img);
				g.drawImage(img, x-img.getWidth(this), y, this);
			}catch(Exception ex) {}
			
			//display text
			y-=fm.getHeight()*(lines.size()-1);
			for(i=0;i<lines.size();i++)
			{
				g.drawString((String)lines.elementAt(i), x + rect_offs_x/2, y + textHeight-(rect_offs_y/2));
				y+=fm.getHeight();
			}
		}
	}
	public void showToolTip(Graphics g, String msg, int x, int y, Component creator)
	{
		showToolTip(g, msg, x, y, creator, false);
	}
	
	/**
	 * Disegna un messaggio sulla mappa, tipo label
	 * @param g the graphics to use to draw (null ignores drawing)
	 * @param msg the message to draw
	 * @param x screen
	 * @param y screen
	 * @param creator the creator component
	 */
	private void drawLabel(Graphics g, String msg, int x, int y, Component creator)
	{
		if(g!=null)
		{
			msg=msg.trim();
			int w = creator.getBounds().width;
			FontMetrics fm = g.getFontMetrics();
			fm.stringWidth(msg);
			int textHeight = fm.getHeight();
			int offs_x=5, offs_y=-textHeight-2;
			int rect_offs_x=10, rect_offs_y=4;
			x+=offs_x;
			y+=offs_y;
			if(x + fm.stringWidth(msg) + rect_offs_x > w) x+=w - (x + fm.stringWidth(msg) + rect_offs_x);
			if(y<0) y+=textHeight+4;
			g.setColor(tooltipColor);
			g.fill3DRect(x, y, fm.stringWidth(msg) + rect_offs_x, textHeight + rect_offs_y, true);
			g.setColor(Color.black);
			//display text
			g.drawString(msg, x + rect_offs_x/2, y + textHeight-(rect_offs_y/2));
		}
	}
	
	/**
	 * Frees popup additional info display
	 */
	public void UnHilite()
	{
		// hide tooltip
		if(pickedEntities!=null)
		{
			pickedIndex=-1; pickedEntities=null; pickedLayer=null;
			repaintCache();
		}
	}

	public void stop()
	{
	   if(idleManager!=null)
		idleManager.stopThread();
	   super.stop();
	}

	public boolean imageUpdate(Image img, int flag, int x, int y, int w, int h)
	{
		// Returning true keeps image updates coming but, unlike the inherited version, never
		// schedules a repaint.
		return true;
	}

	public void setEventHandler(eventHandler newEH)
	{
		if(theEventHandlers==null)
			theEventHandlers=new Vector();
		theEventHandlers.addElement(newEH);
	}

	public void redraw()
	{
		// redraw throws away the offscreen image, so every layer is drawn again; repaintCache
		// reuses the image and only refreshes the overlays.
		this.releaseOffscreen();
		super.repaint();
	}

	public Graphics getClippedGraphics()
	{
		Graphics g=getGraphics();
		if(g!=null)
			g.setClip(0,0, getBounds().width,getBounds().height);
		return g;
	}

	public Vector getUsernamePassword(boolean proxy_, boolean silentMode_)
	{
		Vector usernameAndPasswordVec=null;
		// In silent mode no dialog is shown: the stored credentials are returned, or null if
		// either part is missing. Credentials entered in the dialog are stored for later silent
		// calls.
		if(silentMode_)
		{
			if(!proxy_)
				if(Username!=null && Password!=null)
				{
					usernameAndPasswordVec=new Vector();
					usernameAndPasswordVec.addElement(Username);
					usernameAndPasswordVec.addElement(Password);
				}
			if(proxy_)
				if(proxyUsername!=null && proxyPassword!=null)
				{
					usernameAndPasswordVec=new Vector();
					usernameAndPasswordVec.addElement(proxyUsername);
					usernameAndPasswordVec.addElement(proxyPassword);
				}
			return usernameAndPasswordVec;
		}
		LoginRequest login=new LoginRequest(new Frame(""), proxy_?"Proxy authorization":"Login");
		if(login.ShowLoginDlg()!=false)
		{
			if(proxy_)
			{
				this.proxyUsername=login.TheUsername;
				this.proxyPassword=login.ThePassword;
				usernameAndPasswordVec=new Vector();
					usernameAndPasswordVec.addElement(proxyUsername);
					usernameAndPasswordVec.addElement(proxyPassword);
			} else
			{
				Username=login.TheUsername;
				Password=login.ThePassword;
				usernameAndPasswordVec=new Vector();
					usernameAndPasswordVec.addElement(Username);
					usernameAndPasswordVec.addElement(Password);
			}
			return usernameAndPasswordVec;
		}
		return null;
	}

	public httpCache getHttpCache()
	{
		return cache;
	}
	public httpCache setHttpCache(httpCache newCache)
	{
		httpCache oldCache=cache;
		cache=newCache;
		return oldCache;
	}

	/**
	 * Counter of escape key presses, printed for debugging
	 */
	static int escapePresses = 0;
	public void keyTyped(KeyEvent e)
	{
	}
	public void keyPressed(KeyEvent e)
	{
		if(e.getKeyCode()==e.VK_ESCAPE)
		{
			System.out.println("Debug: wanna esc?"+(escapePresses++));
		}
		// Pressing Shift or Ctrl replays the last mouse move with that modifier, so the hilite box
		// appears without moving the mouse.
		if(lastMoveEvent!=null) if( (this.pickMode==0) )
			if(e.getKeyCode()==e.VK_SHIFT || e.getKeyCode()==e.VK_CONTROL)
			{
				MouseEvent ev = new MouseEvent((java.awt.Component)lastMoveEvent.getSource(),
					lastMoveEvent.getID(), lastMoveEvent.getWhen(),
					e.getKeyCode()==e.VK_SHIFT?InputEvent.SHIFT_MASK:InputEvent.CTRL_MASK, lastMoveEvent.getX(), lastMoveEvent.getY(), 1, false);
				mouseMoved(ev);
			}
		//if pressed down and current picked entities: show next...
		if(e.getKeyCode()==e.VK_DOWN && pickedEntities!=null)
		{
			// Up and down step through overlapping picked entities with wraparound, showing each
			// one's tooltip with the key image.
			if(pickedEntities.length>1 && pickedTooltip)
			{
				pickedIndex++;
				if(pickedIndex>=pickedEntities.length) pickedIndex=0;
				repaintCache();
				Graphics g = getGraphics();
				if(g!=null && pickedEntities[pickedIndex].FieldValue!=null)
				{
					showToolTip(g, pickedEntities[pickedIndex].FieldValue, LastMovedX, LastMovedY, this, true);
					fireToolTipChanged(pickedEntities[pickedIndex].FieldValue);
				}
			}
		}
		//if pressed up and current picked entities: show previous...
		if(e.getKeyCode()==e.VK_UP && pickedEntities!=null)
		{
			if(pickedEntities.length>1 && pickedTooltip)
			{
				if(pickedIndex<=0) pickedIndex=pickedEntities.length-1;
				else pickedIndex--;
				repaintCache();
				Graphics g = getGraphics();
				if(g!=null && pickedEntities[pickedIndex].FieldValue!=null)
				{
					showToolTip(g, pickedEntities[pickedIndex].FieldValue, LastMovedX, LastMovedY, this, true);
					fireToolTipChanged(pickedEntities[pickedIndex].FieldValue);
				}
			}
		}
	}
	public void keyReleased(KeyEvent e)
	{
		// Releasing either modifier key ends hilite-box mode and removes the box.
		if(e.getKeyCode()==e.VK_SHIFT || e.getKeyCode()==e.VK_CONTROL)
		{
			pickMode=0;
			repaintCache();
		}
	}
	/**
	 * Clips the graphics and sets antialias if enabled
	 */
	private void setupGraphics(Graphics g, int w, int h)
	{
		g.setClip(0, 0, w, h);
		if(!this.useJava2D) return;
		try
		{
			// A Java2D failure here turns Java2D off for all later graphics.
			if(useAntialias) java2d.setAntialias(g);
		} catch(Exception ex)
		{
			useJava2D=false;
		}
	}
	
	public Graphics getGraphics()
	{
		// Every graphics obtained from the applet is clipped to its bounds and gets antialiasing
		// when enabled.
		Graphics g = super.getGraphics();
		if(g!=null)
			setupGraphics(g, getBounds().width, getBounds().height);
		return g;
	}
	
	/**
	 * Whether Java2D is in use
	 */
	public boolean canIUseJava2D()
	{
		return useJava2D;
	}
	public void setUseJava2D(boolean use)
	{
		useJava2D=use;
		if(useJava2D)
			trace("Using Java2D");
		else
			trace("NOT Using Java2D");
	}
	
	/**
	 * Try to enables antialias
	 * @param enabled true if antialias can be enabled
	 * @return the previous setting
	 */
	public boolean setAntialiasUsage(boolean enabled)
	{
		boolean old=useAntialias;
		useAntialias=enabled;
		return old;
	}
	
	/**
	 * Show the background color selection dialog box
	 */
	public void selectBackground()
	{
		new colorPicker(new Frame(""), getBackground(), this,
			0, false);
	}
	
	public void colorPicked(int which, int colorARGB) {}
	public void colorPicked(int which, Color newColor)
	{
		setBackground(newColor);
		redraw();
	}
	
	/**
	 * Paints the map on the given graphics, scaled to the given size
	 */
	public void paintOnGraphics(Graphics toPaint, int width, int height,
		boolean clearRasterCache)
	{
		Rectangle screenBounds = getBounds();
		// While printerBounds is set, getBounds returns it, so every CalcolaX/InvCalcolaX call
		// made during this paint uses the target size instead of the component size. It must be
		// cleared again before zoomF is restored.
		printerBounds = new Rectangle(0,0,width,height);
		
		double fAspect = (double)screenBounds.width / printerBounds.width;

		// The zoom is scaled by the printer-to-screen ratio so the same world extent fills the
		// target. A 800 px wide component printed at 1600 px gives fAspect 0.5, so zoomF doubles
		// while painting and is divided back afterwards, even when painting throws.
		zoomF /= fAspect;
		try
		{
			if(clearRasterCache)
			for(int i=0; i<NumOfSdoLayers; i++)
			{
				SDOLayer[i].ClearCacheIfNecessary(this);
			}
			//paint without overlay
			paintMap(toPaint, false);
		} catch(Exception ex)
		{
			ex.printStackTrace();
		}
		printerBounds=null;
		zoomF *= fAspect;
		if(clearRasterCache) ReloadAll();
	}
	
	Rectangle printerBounds=null;
	
	/**
	 * While printing, the printer bounds are returned
	 */
	public Rectangle getBounds()
	{
		// Every screen/world conversion and extent getter goes through this method, which is why
		// paintOnGraphics only has to swap printerBounds to render at another size.
		if(printerBounds!=null) return printerBounds;
		return super.getBounds();
	}

	public MemShape getPickedEntity()
	{
		if(pickedEntities!=null) return pickedEntities[0];
		return null;
	}
	
	/**
	 * A URL starting with "http" in any case is kept; any other URL is made relative to the
	 * directory of the document base, everything after its last slash or backslash being dropped.
	 * With dontExpandUrls the value is returned unchanged.
	 */
	private String resolveURL(String url)
	{
		if(dontExpandUrls) return url;
		
		if(url.equals("")) return "";
		if (url.toUpperCase().startsWith("HTTP")) return url;
		String s=getDocumentBase().toString();
		for( ;s.compareTo("")!=0;)
		{
			if(s.endsWith("\\") || s.endsWith("/")) break;
			s=s.substring(0,s.length()-1);
		}
		url=s+url;
		return url;
	}
	
	public void update(Graphics g)
	{
		// Calling paint directly skips the inherited background clear, which avoids flicker.
		paint(g);
	}
	
	/**
	 * Asks the satellites to load a custom layer
	 */
	public byte[] fireCustomLayerLoad(String layerDef, String layerName, sitDisplist layer, PipedOutputStream progressSink)
	{
		int i=1;
		byte result[] = null;
		// Satellites are numbered from 1 and asked in order; the first non-null result wins, and
		// later satellites are not asked.
		for(eventHandler satellite = getSatelliteApplet(i); result==null && satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			result = satellite.sitevent_customLayerLoad(this, layerDef, layerName, layer, progressSink);
		}
		return result;
	}
	public Image fireCustomRasterLoad(String imageFile, sitDisplist layer, int width, int height, double dMapX1, double dMapY1, double dMapX2, double dMapY2)
	{
		int i=1;
		Image result = null;
		for(eventHandler satellite = getSatelliteApplet(i); result==null && satellite!=null;
			satellite = getSatelliteApplet(++i))
		{
			result = satellite.sitevent_customRasterLoad(this, imageFile, layer, width, height, dMapX1, dMapY1, dMapX2, dMapY2);
		}
		return result;
	}
	/**
	 * The current image
	 */
	public Image getImage()
	{
		return this.offscreenImage;
	}
	
	/**
	 * @param tolerance screen tolerance
	 */
	public void selectByEditedEntity(double tolerance)
	{
		if(drawnEntity==null) return;
		// A polygon's ring is closed before it is used as the selection shape.
		if(drawnEntity.Type == MemShape.MEM_SHAPE_TYPE_POLYGON) drawnEntity.closeLastPerimeter();
		selectByEntity(drawnEntity, tolerance, true, null);
	}
	public void selectByEntity(MemShape shape, double tolerance, boolean redraw, sitDisplist forDisplist)
	{
		pickedIndex=-1; pickedEntities=null; pickedLayer=null;
		boolean setCurrent=false;
		int i, j;
		MemShape entities[]=null;
		boolean anyCurrentLayer = false;
		if(!currentLayerLock)
			for(i=0;i<NumOfSdoLayers;i++)
			{
				setCurrent=setCurrent||SDOLayer[i].Current;
				SDOLayer[i].Current=false;
			}
		boolean cycleOnAll=true;
		if(forDisplist!=null)
		{
			forDisplist.setHilite("", null, null);
			entities=null;
			entities=forDisplist.selectEntities(this, shape, tolerance, -1);
			
			if(entities!=null)
			{
				forDisplist.setHilite("*SELECTION*", null, sitDisplist.HILITE_REASON_SELECTION);
				forDisplist.setHiliteSelection(shape, tolerance);
				{
				//generate hilitedDisplist
				byte res[] = null;
				ByteArrayOutputStream baos=new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				// The hilited display list is this header followed by each selected entity's data;
				// any later write error leaves the previous list in place.
				String header = "SIT_RETCODE:0|*|";
				try{
					dos.write(header.getBytes());
					for(i=0; i<entities.length; i++)
						dos.write(entities[i].GetData(0,0,0));
					dos.close();
					res = baos.toByteArray();
					forDisplist.hilitedDisplist = res;
				}catch(IOException ioex) {ioex.printStackTrace();}
				res = null;
				baos=null;
				dos=null;
				}
				setCurrent=true;
				anyCurrentLayer=true;
			}
		}
		else for(int cycle=0;cycle<2 && cycleOnAll;cycle++)
		{
			if(cycle>0)
				currentLayerLock=false;
			for(i=NumOfSdoLayers-1;i>=0;i--)
			{
				if(SDOLayer[i].Current) cycleOnAll=false;
				if(SDOLayer[i].Current || (cycle>0))
					if(!SDOLayer[i].Ident.equals(""))
						if(SDOLayer[i].On)
							if(!SDOLayer[i].OutOfZoom)
			{
				SDOLayer[i].setHilite("", null, null);
				entities=null;
				entities=SDOLayer[i].selectEntities(this, shape, tolerance, -1);
				
				if(entities!=null)
				{
					if(cycle>0 && cycleOnAll)
					{
						//set current this layer and avoid next
						SDOLayer[i].Current=true;
						cycleOnAll=false;
					}
					SDOLayer[i].setHilite("*SELECTION*", null, sitDisplist.HILITE_REASON_SELECTION);
					SDOLayer[i].setHiliteSelection(shape, tolerance);
					{
					//generate hilitedDisplist
					byte res[] = null;
					ByteArrayOutputStream baos=new ByteArrayOutputStream();
					DataOutputStream dos = new DataOutputStream(baos);
					String header = "SIT_RETCODE:0|*|";
					try{
						dos.write(header.getBytes());
						for(j=0; j<entities.length; j++)
							dos.write(entities[j].GetData(0,0,0));
						dos.close();
						res = baos.toByteArray();
						SDOLayer[i].hilitedDisplist = res;
					}catch(IOException ioex) {ioex.printStackTrace();}
					res = null;
					baos=null;
					dos=null;
					}

					setCurrent=true;
					anyCurrentLayer=true;
				}
			}
		}
		}
		if(setCurrent)
			this.LayerListChangedNoRepaint(); //repaint not necessary
		if(redraw)
			this.redraw();
	}
	
	/**
	 * Hilites a single entity
	 * @param layer layer
	 * @param entity particular entity to hilite
	 */
	public void setHilitedEntity(sitDisplist layer, MemShape entity)
	{
		this.singleHilitedDisplist=layer;
		this.singleHilitedEntity=entity;
		repaintCache();
	}
	/**
	 * Sets the given entities as the hilited selection of the layer
	 */
	public void setHilitedEntities(sitDisplist forDisplist, MemShape entities[])
	{
		{
			int i;
			forDisplist.setHilite("*SELECTION*", null, sitDisplist.HILITE_REASON_SELECTION);
			//generate hilitedDisplist
			byte res[] = null;
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			String header = "SIT_RETCODE:0|*|";
			try{
				dos.write(header.getBytes());
				for(i=0; i<entities.length; i++)
					dos.write(entities[i].GetData(0,0,0));
				dos.close();
				res = baos.toByteArray();
				forDisplist.hilitedDisplist = res;
			}catch(IOException ioex) {ioex.printStackTrace();}
			res = null;
			baos=null;
			dos=null;
		}
		this.LayerListChangedNoRepaint();
		redraw();
	}
	
	/**
	 * A layer
	 */
	public sitDisplist getLayer(int nLayer)
	{
		if(nLayer < 0 || nLayer >= NumOfSdoLayers)
			return null;
		return SDOLayer[nLayer];
	}
	
	/**
	 * returns the perimeter of current entity, or 0 if there is no entity
	 */
	public double getCurrentEntityPerimeter()
	{
		if(geoCoords)
		{
			if(drawnEntity!=null) return drawnEntity.getGeoLength(true);
			if(pickedEntities!=null && pickedEntities[0]!=null) return pickedEntities[0].getGeoLength(true);
		} else
		{
			if(drawnEntity!=null) return drawnEntity.getLength(true);
			if(pickedEntities!=null && pickedEntities[0]!=null) return pickedEntities[0].getLength(true);
		}
		return 0;
	}
	/**
	 * returns the area of current entity, any polygon or 0 otherwise
	 */
	public double getCurrentEntityArea()
	{
		// Area is not computed for geographic coordinates.
		if(geoCoords)
			return 0;
		if(drawnEntity!=null) return drawnEntity.getArea();
		if(pickedEntities!=null && pickedEntities[0]!=null) return pickedEntities[0].getArea();
		return 0;
	}
	
	private int getDragState()
	{
		return this.dragState;
	}
	private void setDragState(int newState)
	{
		// Background updates of the offscreen image pause during any drag, so they do not
		// overwrite the XOR feedback or the moved image.
		if(offscreen!=null)
			if(newState == this.DRAG_NONE)
				offscreen.suspend(false); //updates in background afterward
			else
				offscreen.suspend(true);
		dragState=newState;
	}
			
	/**
	 * Gets the current selected layers with the current viewport and zoom factor
	 * @param includeImages true if images are needed to be included
	 * @param currentSelectedLayersOnly true if only layers with current set to true must be included, false otherwise
	 * @return the XML string of a working project which uses current selection to get specific layers and zoom factor
	 */
	public String getWorkingProjectContent(boolean includeImages, boolean currentSelectedLayersOnly)
	{
		return XMLProjectGen.getProjectXML(this,
			includeImages?XMLProjectGen.CURRENT_VIEW_MODE:XMLProjectGen.INITIAL_VIEW_MODE,
			true, currentSelectedLayersOnly);
	}

	public InputStream openInputStream(String ident) throws IOException
	{
		return null; //by default, is not composite
	}
	
	public Properties getCustomParams()
	{
		return this.customParams;
	}
	
	public MouseEvent getLastMouseReleased()
	{
		return this.lastReleaseEvent;
	}
	
	public MemShape[] getDrawnEntityList()
	{
		return this.drawnEntities;
	}
	
	public void setGeoCoords(boolean on)
	{
		this.geoCoords=on;
	}
	public boolean isGeoCoords()
	{
		return geoCoords;
	}
	
	public boolean setFillOnHilite(boolean fillHiliteEntities)
	{
		boolean old = this.fillOnHilite;
		this.fillOnHilite = fillHiliteEntities;
		return old;
	}
	public boolean getFillOnHilite()
	{
		return fillOnHilite;
	}
}
