/*
 * Runs a toolbar panel of command buttons that drive the main map applet: zoom, pan, reset,
 * measure, reload, and (when suitable layers exist) info and search. init reads applet parameters
 * to choose which fixed buttons to build and places them one after another by advancing nextX. A
 * click reaches buttonClicked, which calls the main applet; main reports back through the
 * sitevent_ callbacks, which set the toggle buttons' pressed state and enable or disable info and
 * search from the current layer. The info and search buttons are appended later, when
 * sitevent_LayerListChanged first finds a layer that supports them. Tooltips work through a
 * mouseidle_mgr: mouseMoved restarts its timer and mouseidleEvent draws the text stored by
 * setCurrentTooltip.
 */
package DbMAP.satellites;

import DbMAP.satellites.dialogs.commandSearch;
import DbMAP.satellites.utils.sitappletCommandButton;
import DbMAP.satellites.utils.sitappletCommandButtonContainer;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.dialogs.commandSearchSHP;
import DbMAP.utils.mouseidleListener;
import DbMAP.utils.mouseidle_mgr;
import DbMAP.wms.wmsCustomHandler;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Vector;

/**
 * Pannello per l'esecuzione dei comandi
 *
 */
public class sitapplet_command extends sitapplet_base implements sitappletCommandButtonContainer,
																 MouseMotionListener,
																 // Gestione Tooltips
																 mouseidleListener {
	
	
	
	// ID dei possibili bottoni
	private static final int BTN_ZOOM_IN       = 1;
	/**
	 * Each ID is handed to its button and comes back as bID in buttonClicked, so the values must
	 * stay distinct for the switch there to pick the right action.
	 */
	private static final int BTN_ZOOM_OUT      = 2;
	private static final int BTN_ZOOM_WINDOW   = 3;
	private static final int BTN_PAN           = 4;
	private static final int BTN_RESET_ZOOM    = 5;
	private static final int BTN_MEASURE       = 6;
	private static final int BTN_RELOAD_LAYER   = 7;
	private static final int BTN_RELOAD_ALL     = 8;
	private static final int BTN_INFO          = 9;
	private static final int BTN_SEARCH        = 10;
	
	// Private stuff for tooltips
	private final long       MOUSE_IDLE_WAIT			= 1000;
	/**
	 * Created on the first mouseMoved rather than in init, and stopped in stop.
	 */
	private mouseidle_mgr    mouseIdleMgr 				= null;
	
	/**
	 * addInfoButton and addSearchButton return at once while this is false, so info and search can
	 * only be placed after the fixed buttons.
	 */
	private 				 boolean		 buttonsReady		= false; // true when all the buttons are initialized
	/**
	 * Set by sitevent_LayerListChanged; init's own call to addInfoButton adds the button only if
	 * that callback already set this flag.
	 */
	private 				 boolean		 infoLayerFound		= false; // true when we found the first layer with info URL
	private 				 boolean		 searchLayerFound	= false; // true when we found the first searchable layer
	
	/**
	 * These defaults are passed to getLocalizedString in init as fallbacks, and the results
	 * replace them.
	 */
	public  				 String			 tooltipZoomIn      	= "Zoom In";
	public  				 String			 tooltipZoomOut     	= "Zoom Out";
	public  				 String			 tooltipZoomWindow  	= "Zoom Window";
	public  				 String			 tooltipPan         	= "Pan(left button)/Zoom(right button)";
	public  				 String			 tooltipResetZoom   	= "Reset Zoom";
	public  				 String			 tooltipMeasure     	= "Measure";
	public  				 String			 tooltipReloadDrawing   = "Reload drawing(right click to lock)";
	public  				 String			 tooltipReloadLayer  	= "Reload layer";
	public  				 String			 tooltipInfo        	= "Info";
	/**
	 * The Disabled variants are swapped in by sitevent_LayerListChanged when no current layer
	 * supports the action.
	 */
	public  				 String			 tooltipInfoDisabled	= "Info(please select a suitable layer)";
	public  				 String			 tooltipSearch      	= "Search";
	public					 String			 tooltipSearchDisabled  = "Search(please select a suitable layer)";
	
	/**
	 * Set after each idle event, so the next mouse move triggers one repaint that erases a tooltip
	 * drawn directly on the panel.
	 */
	private 				 boolean			 tooltipPending 	= false;
	/**
	 * An empty string means no tooltip to show; mouseMoved clears it when the pointer leaves the
	 * point stored with it.
	 */
	private 				 String			 currentTooltip 	= "";
	private 				 int			 	 tooltipX 		= 0;
	private 				 int			 	 tooltipY 		= 0;
	
	/**
	 * Holds the sitappletCommandButton objects in layout order; paint draws them in this order.
	 */
	private                  Vector     buttons           = null;

	// Puntatori agli stati
	                        sitappletCommandButton  btnZoomWnd = null;
	                        /**
	                         * Kept only for buttons whose status changes later; each stays null
	                         * when its parameter turns the button off, so every use either checks
	                         * for null or is reached only through that button's own click.
	                         */
	                        sitappletCommandButton  btnZoomPan = null;
	                        sitappletCommandButton  btnZoomMea = null;
	                        sitappletCommandButton  btnReloadAll  = null;
	                        sitappletCommandButton  btnInfo    = null;
	                        sitappletCommandButton  btnSearch  = null;
	
	/**
	 * Position for the next button; once all buttons are placed, nextX is the total row width,
	 * which paint uses to clear the rest of the panel.
	 */
	private 	int                     nextX              		= 0;
	private 	int                     nextY              		= 0;
	/**
	 * The shown code never assigns true here, so the buttons run left to right and nextY stays 0.
	 */
	private 	boolean                 layoutVertical     		= false;
	/**
	 * Taken from the first button added; a zero height means no button has been measured yet.
	 */
	private 	int                     buttonWidth        		= 0;
	private 	int                     buttonHeight       		= 0;

	/**
	 * Locked reload mode: while true, every sitevent_ViewChanged reloads the drawing. It is turned
	 * on by RELOAD=Y or by a right-click on the reload button.
	 */
	private 	boolean                 reloadAllActive    		= false;
	/**
	 * Inverted and passed to ReloadAll in sitevent_ViewChanged, so DONT_RELOAD_RASTER=Y leaves
	 * raster layers out of the automatic reloads.
	 */
	private 	boolean					dontReloadRaster		= false;

	/**
	 * sitevent_MouseOperationChanged reads and clears it, so the info button shows as pressed only
	 * when pick mode came from this button.
	 */
	private     boolean                 infoRequested      		= false; // true when the info mode was requested by the info button
	/**
	 * Also gates sitevent_Info, so with BUT_INFO=N a picked feature never opens an info page.
	 */
	protected 	boolean 				showButInfo;
	private 	boolean 				showButSearch;
	/**
	 * When false, sitevent_LayerListChanged never disables the search button. It is also handed to
	 * the commandSearch dialog.
	 */
	private 	boolean 				searchAll 				= true;

	/**
	 * Handed to the commandSearch dialog only.
	 */
	private 	boolean 				searchRemovePreviousHilites = false;

	/**
	 * Reads the configuration parameters, localizes the tooltips, builds the fixed buttons in a
	 * set order, then tries the info and search buttons and applies the RELOAD lock.
	 */
	public void init() {
		super.init();
		
		boolean cfgButton;
		
		// The value is inverted: searchAll=Y turns the field off.
		if ("Y".equals(getParameter("searchAll"))) {
			searchAll = false; 
		}
		
		if ("Y".equals(getParameter("searchRemovePreviousHilites"))) {
			searchRemovePreviousHilites = true; 
		}
		
		// A button is shown unless its parameter is "N" in any case; a missing parameter yields
		// null, which equalsIgnoreCase rejects, so the button stays on.
		cfgButton = !"N".equalsIgnoreCase(getParameter("BUT_ZOOM_IN"));
		boolean b_ZoomIn     = cfgButton;
		
		cfgButton = !"N".equalsIgnoreCase(getParameter("BUT_ZOOM_OUT"));
		boolean b_ZoomOut    = cfgButton;
		
		cfgButton = !"N".equalsIgnoreCase(getParameter("BUT_ZOOM_WIN"));
		boolean b_ZoomWindow = cfgButton;
		
		cfgButton = !"N".equalsIgnoreCase(getParameter("BUT_PAN"));
		boolean b_Pan        = cfgButton;
		
		cfgButton = !"N".equalsIgnoreCase(getParameter("BUT_ZOOM_INI"));
		boolean b_ZoomReset  = cfgButton;
		
		cfgButton = !"N".equalsIgnoreCase(getParameter("BUT_MEASURE"));
		boolean b_Measure    = cfgButton;
		
		cfgButton = !"N".equalsIgnoreCase(getParameter("BUT_RELOAD"));
		boolean b_ReloadAll  = cfgButton;
		
		cfgButton = !"N".equalsIgnoreCase(getParameter("BUT_RELOAD_LAYER"));
		boolean b_RefreshCurrent  = cfgButton;
		
		showButInfo = !"N".equalsIgnoreCase(getParameter("BUT_INFO"));
		
		showButSearch = !"N".equalsIgnoreCase(getParameter("BUT_SEARCH"));
		
		tooltipZoomIn       = getLocalizedString("sitapplet_command.zoomIn",      tooltipZoomIn      );
		tooltipZoomOut      = getLocalizedString("sitapplet_command.zoomOut",     tooltipZoomOut     );
		tooltipZoomWindow   = getLocalizedString("sitapplet_command.zoomW",       tooltipZoomWindow  );
		tooltipPan          = getLocalizedString("sitapplet_command.pan",         tooltipPan         );
		tooltipResetZoom    = getLocalizedString("sitapplet_command.reset",       tooltipResetZoom   );
		tooltipMeasure      = getLocalizedString("sitapplet_command.measure",     tooltipMeasure     );
		tooltipReloadDrawing= getLocalizedString("sitapplet_command.reloadDrawing",tooltipReloadDrawing);
		tooltipReloadLayer  = getLocalizedString("sitapplet_command.reloadLayer", tooltipReloadLayer);
		tooltipInfo         = getLocalizedString("sitapplet_command.info",        tooltipInfo);
		tooltipInfoDisabled = getLocalizedString("sitapplet_command.infoDisabled", tooltipInfoDisabled);
		tooltipSearch       = getLocalizedString("sitapplet_command.search",        tooltipSearch);
		tooltipSearchDisabled = getLocalizedString("sitapplet_command.searchDisabled", tooltipSearchDisabled);

		
		// Mouse moves over the panel drive the tooltip idle timer.
		addMouseMotionListener(this);
		
		buttons = new Vector();
		
		// getResource on this class resolves the gif names relative to this class's package.
		Class cls = getClass();
		nextX = 0;
		nextY = 0;
		// Each block below follows the same pattern: append the button at (nextX, nextY), record
		// the size of the first button, then advance nextX by its width. With three 24-pixel
		// buttons, they land at x=0, 24 and 48, and nextX ends at 72.
		if (b_ZoomIn) {
			buttons.addElement(new sitappletCommandButton(BTN_ZOOM_IN,      this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_zoomp.gif"),			 null, null, null, tooltipZoomIn));
			// Only the first button added passes this check, so later buttons do not change the
			// recorded size.
			if (buttonHeight==0) {
				buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
				buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
			}
			if (layoutVertical) {
				nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
			} else {
				nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
			}
		}
		if (b_ZoomOut) {
			buttons.addElement(new sitappletCommandButton(BTN_ZOOM_OUT,     this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_zoomm.gif"),			 null, null, null, tooltipZoomOut));
			if (buttonHeight==0) {
				buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
				buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
			}
			if (layoutVertical) {
				nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
			} else {
				nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
			}			
		}
		if (b_ZoomWindow) {
			buttons.addElement(btnZoomWnd = new sitappletCommandButton(BTN_ZOOM_WINDOW,this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_zoomw.gif"),			 null, null, null, tooltipZoomWindow));
			if (buttonHeight==0) {
				buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
				buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
			}
			if (layoutVertical) {
				nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
			} else {
				nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
			}
		}
		if (b_Pan) {
			buttons.addElement(btnZoomPan = new sitappletCommandButton(BTN_PAN,           this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_zoompan.gif"),		 null, null, null, tooltipPan));
			if (buttonHeight==0) {
				buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
				buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
			}
			if (layoutVertical) {
				nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
			} else {
				nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
			}
		}
		if (b_ZoomReset) {
			buttons.addElement(new sitappletCommandButton(BTN_RESET_ZOOM,   this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_zooma.gif"),			 null, null, null, tooltipResetZoom));
			if (buttonHeight==0) {
				buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
				buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
			}
			if (layoutVertical) {
				nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
			} else {
				nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
			}			
		}
		if (b_Measure) {
			buttons.addElement(btnZoomMea = new sitappletCommandButton(BTN_MEASURE,      this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_measure.gif"),		 null, null, null, tooltipMeasure));
			if (buttonHeight==0) {
				buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
				buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
			}
			if (layoutVertical) {
				nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
			} else {
				nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
			}			
		}
		if (b_ReloadAll) {
			buttons.addElement(btnReloadAll = new sitappletCommandButton(BTN_RELOAD_ALL,        this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_refresh.gif"),             null, null, null, tooltipReloadDrawing));
			if (buttonHeight==0) {
				buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
				buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
			}
			if (layoutVertical) {
				nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
			} else {
				nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
			}			
		}
		if (b_RefreshCurrent) {
			buttons.addElement(new sitappletCommandButton(BTN_RELOAD_LAYER,      this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_refreshcurrent.gif"), null, null, null, tooltipReloadLayer));
			if (buttonHeight==0) {
				buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
				buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
			}
			if (layoutVertical) {
				nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
			} else {
				nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
			}			
		}
		// This must be set before the two calls below, or both would return without adding
		// anything.
		buttonsReady = true;
		
		// Each of these adds a button only if sitevent_LayerListChanged already found a matching
		// layer; otherwise that callback appends it later at the then-current nextX.
		addInfoButton();
		addSearchButton();
		
		// RELOAD=Y starts the panel in locked reload mode, with the reload button drawn pressed if
		// it exists.
		if (getParameter("RELOAD")!=null && getParameter("RELOAD").equalsIgnoreCase("Y")) {
			reloadAllActive=true;
			if (b_ReloadAll) btnReloadAll.setStatus(sitappletCommandButton.STATUS_DOWN);
		}
		if ("Y".equalsIgnoreCase(getParameter("DONT_RELOAD_RASTER"))) dontReloadRaster=true;
	}

	/**
	 * Aggiorna da stato iniziale
	 */
	public void start() {
		super.start();
		
		// Runs the same two callbacks main would send, so the buttons match main's layers and
		// mouse operation from the start.
		sitapplet_main main = getMainApplet();
		if (main!=null) {
			sitevent_LayerListChanged(main);
			sitevent_MouseOperationChanged(main, main.getMouseOperation(), main.getMouseOperationAdditionalFlags());
		}
	}

	/**
	 * Paint
	 */
	public void paint(Graphics g) {
		
		super.paint(g);
		
		// Clears the strip to the right of the last button. With a panel width of 300 and nextX at
		// 240, it fills a strip 60 pixels wide starting at x=240.
		if ((nextX + ( (layoutVertical)?buttonWidth:0 ) )<getBounds().width) {
			Color prevColor = g.getColor();
			g.setColor(getBackground());		
			g.fillRect(nextX, 0, getBounds().width-nextX, getBounds().height);
			g.setColor(prevColor);
		}
		// Clears everything below the button row; in the horizontal layout nextY is 0, so this
		// runs whenever the panel is taller than buttonHeight.
		if ((nextY + ( (layoutVertical)?0:buttonHeight ) )<getBounds().height) {
			Color prevColor = g.getColor();
			g.setColor(getBackground());		
			g.fillRect(0, buttonHeight, getBounds().width, getBounds().height);
			g.setColor(prevColor);
		}
		
		// The buttons are drawn last, over the cleared background.
		for (int i=0; i<buttons.size(); i++) {
			((sitappletCommandButton)buttons.elementAt(i)).paintButton(g);
		}
		
	}

	/**
	 * Comando eseguito in caso di cliccaggio
	 * @param bID  ID del bottone premuto
	 * @param event  MouseEvent
	 */	
	public void buttonClicked(int bID, MouseEvent event) {
		
		int i;
		int numSelectedLayer;
		
		// Zoom in, zoom out, reset and reloads act at once. Zoom window, pan, measure and info
		// only switch main's mouse operation, and the pressed look is set when main calls
		// sitevent_MouseOperationChanged.
		sitapplet_main main = getMainApplet();
		switch (bID) {
			case BTN_ZOOM_IN:
				main.ZoomIn();
				break;
			case BTN_ZOOM_OUT:
				main.ZoomOut();
				break;
			case BTN_ZOOM_WINDOW:
				main.SetMouseOperation(sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE);
				break;
			case BTN_PAN:
				main.SetMouseOperation(sitapplet_main.MO_CENTER, sitapplet_main.MOAF_NONE);
				break;
			case BTN_RESET_ZOOM:
				main.ZoomDefault(false);
				break;
			case BTN_MEASURE:
				main.SetMouseOperation(sitapplet_main.MO_MEASURE, sitapplet_main.MOAF_NONE);
				break;
			case BTN_RELOAD_ALL:
				// The modifiers must equal META_MASK exactly; in AWT that is the same bit as
				// BUTTON3_MASK, so a right-click toggles the lock. Any other click does one forced
				// reload.
				if (event.getModifiers() == MouseEvent.META_MASK) {
					// Entering the lock reloads once immediately; later reloads come from
					// sitevent_ViewChanged.
					if (!reloadAllActive) {
						btnReloadAll.setStatus(sitappletCommandButton.STATUS_DOWN);
						main.ReloadAll();
						reloadAllActive = true;
						repaint();
					} else {
						if (reloadAllActive) {
							// Leaving the lock only releases the button; it does no reload.
							btnReloadAll.setStatus(sitappletCommandButton.STATUS_NORMAL);
							reloadAllActive = false;
							repaint();
						}
					}
				} else {
					main.ReloadAllForced();
				}
				break;
			case BTN_RELOAD_LAYER:
				main.ReloadCurrentLayer();
				break;
			case BTN_INFO:
				// Set before the switch so that the callback reacting to MO_PICKENTITY finds it
				// already set.
				infoRequested = true;
				main.SetMouseOperation(sitapplet_main.MO_PICKENTITY, sitapplet_main.MOAF_NONE);
				break;
			case BTN_SEARCH:
				// Picks the first current layer, or -1 if there is none. A current layer marked
				// SHAPEFILE gets the shapefile search dialog; every other case, including no
				// current layer, gets commandSearch. Each dialog is parented to a fresh empty
				// Frame.
				numSelectedLayer=-1;
				for (i=0; (i < main.NumOfSdoLayers) && (numSelectedLayer<0); i++) {
					if (main.SDOLayer[i].Current) {
						numSelectedLayer= i;
					}
				}

				if(numSelectedLayer<0 || main.SDOLayer[numSelectedLayer].customLayer==null ||
						!main.SDOLayer[numSelectedLayer].customLayer.equals("SHAPEFILE")){
					new commandSearch(new java.awt.Frame(""), this, searchAll, searchRemovePreviousHilites).show();
				}else
					(new commandSearchSHP(new java.awt.Frame(""), main)).show();

				break;
			default:
		}
	}

	/**
	 * Comando eseguito in caso di cambiamento del comando del mouse
	 * @param caller	main
	 * @param newMouseOperation nuovo comando
	 * @param additionalFlags	flag aggiuntivi
	 */
	public void sitevent_MouseOperationChanged(sitapplet_main caller, int newMouseOperation, int additionalFlags) {
		// Leaving pick mode removes the info hilite. All toggle buttons are then reset and only
		// the one matching the new operation is pressed.
		if (newMouseOperation != sitapplet_main.MO_PICKENTITY)
			caller.UnHilite(); // remove hilite from info
		
		
		if (btnZoomPan!=null) {
			btnZoomPan.setStatus(sitappletCommandButton.STATUS_NORMAL);
		}
		if (btnZoomWnd!=null) {
			btnZoomWnd.setStatus(sitappletCommandButton.STATUS_NORMAL);
		}
		if (btnZoomMea!=null) {
			btnZoomMea.setStatus(sitappletCommandButton.STATUS_NORMAL);
		}
		// The info button is reset only when pressed, so a disabled info button keeps its disabled
		// state.
		if (btnInfo!=null && btnInfo.getStatus() == sitappletCommandButton.STATUS_DOWN) {
			btnInfo.setStatus(sitappletCommandButton.STATUS_NORMAL);
		}
		switch (newMouseOperation) {
			case sitapplet_main.MO_CENTER:
				if (btnZoomPan!=null) {
					btnZoomPan.setStatus(sitappletCommandButton.STATUS_DOWN);
				}
				break;
			case sitapplet_main.MO_ZOOM:
				if (btnZoomWnd!=null) {
					btnZoomWnd.setStatus(sitappletCommandButton.STATUS_DOWN);
				}
				break;
			case sitapplet_main.MO_MEASURE:
				if (btnZoomMea!=null) {
					btnZoomMea.setStatus(sitappletCommandButton.STATUS_DOWN);
				}
				break;
			case sitapplet_main.MO_PICKENTITY:
				if (btnInfo!=null && infoRequested) {
					btnInfo.setStatus(sitappletCommandButton.STATUS_DOWN);
				}
				// Cleared on every pick-mode change, so pick mode set later by other code does not
				// press the info button.
				infoRequested = false;
				break;
			default:
		}
		repaint();
	}

	/**
	 * Comando eseguito in caso di cambiamento della vista corrente
	 * @param main
	 */	
	public void sitevent_ViewChanged(sitapplet_main main) {
		// In locked mode every view change reloads; raster layers are included unless
		// DONT_RELOAD_RASTER=Y.
		super.sitevent_ViewChanged(main);
		
		if (reloadAllActive)
			main.ReloadAll(!dontReloadRaster);
	}

	/**
	 * Comando eseguito in caso di arresto del pannello
	 */
	public void stop() {
		// Stops the idle-timer thread so it does not fire after the panel has stopped.
		if (mouseIdleMgr!=null)
			mouseIdleMgr.stopThread();
		
		super.stop();
	}

	/**
	 * Comando eseguito in caso di spostamento del mouse con bottone premuto
	 * @param event  MouseEvent
	 */
	public void mouseDragged(MouseEvent event) {
	}

	/**
	 * Comando eseguito in caso di spostamento del mouse
	 * @param event  MouseEvent
	 */
	public void mouseMoved(MouseEvent event) {
		// setCurrentTooltip stores the point where the text belongs; any move away from that exact
		// point clears the text, so a tooltip appears only while the pointer rests there.
		if (tooltipX!=event.getPoint().x || tooltipY!=event.getPoint().y) {
			currentTooltip="";
		}

		// The thread is started lazily on the first move over the panel.
		if (mouseIdleMgr==null) {
			mouseIdleMgr = new mouseidle_mgr(this,1);
			mouseIdleMgr.startThread();
		}
		
		// Every move resets the idle timer and sets its wait to MOUSE_IDLE_WAIT.
		mouseIdleMgr.ResetTime();
		mouseIdleMgr.MillisWait = MOUSE_IDLE_WAIT;
		
		// A tooltip drawn on the last idle event is erased by repainting the panel.
		if (tooltipPending) {
			repaint();
			tooltipPending=false;
		}

	}

	/**
	 * Comando eseguito quando il mouse e' inattivo
	 * @param elapsed	tempo di inattivita'
	 */
	public void mouseidleEvent(long elapsed) {
		// Draws the tooltip directly with the panel's own Graphics, along the bottom edge at the
		// stored x; that Graphics comes from getGraphics and so is disposed here.
		Graphics g = getGraphics();
		sitapplet_main main = getMainApplet();
		if (g!=null && main!=null && !currentTooltip.equals("")) {
			main.showToolTip(g, currentTooltip, tooltipX, getBounds().height-1, this, false);
			tooltipPending=true;
		}
		// Set even when nothing was drawn, so the next move always causes one repaint.
		tooltipPending=true;
		if (g!=null)
			g.dispose();
		
		mouseIdleMgr.startThread();
		
	}

	/**
	 * Setta l'informazione da visualizzare a comparsa
	 * @param x	posizione X della comparsa del tooltip
	 * @param y	posizione Y della comparsa del tooltip
	 * @param s	informazione visualizzata a comparsa
	 */
	public void setCurrentTooltip(int x, int y, String s) {
		// An empty s means no tooltip; the stored x and y are compared against later mouse
		// positions in mouseMoved.
		tooltipX=x;
		tooltipY=y;
		currentTooltip=s;
	}


	/**
	 * Aggiunge il bottone Info
	 */
	private void addInfoButton() {
		// Appends the info button at the current end of the row, but only after init, once an info
		// layer is known, and when BUT_INFO is not N. Unlike the fixed buttons, it also passes a
		// second image.
		if (!buttonsReady)
			return;
		
		if (infoLayerFound) {
			if (showButInfo) {
				Class cls = getClass();
				buttons.addElement(btnInfo = new sitappletCommandButton(BTN_INFO,         this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_info.gif"),             null, null, cls.getResource("sitapplet_command_info_dis.gif"), tooltipInfo));
				if (buttonHeight==0) {
					buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
					buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
				}
				if (layoutVertical) {
					nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
				} else {
					nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
				}			
			}
		}
	}

	/**
	 * Aggiunge il bottone Search
	 */
	private void addSearchButton() {
		// Same conditions as addInfoButton, using searchLayerFound and BUT_SEARCH.
		if (!buttonsReady)
			return;
		
		if (searchLayerFound) {
			if (showButSearch) {
				Class cls = getClass();
				buttons.addElement(btnSearch = new sitappletCommandButton(BTN_SEARCH,         this,this, nextX,nextY, 0,0, cls.getResource("sitapplet_command_search.gif"),             null, null, cls.getResource("sitapplet_command_search_dis.gif"), tooltipSearch));
				if (buttonHeight==0) {
					buttonWidth=((sitappletCommandButton)buttons.lastElement()).getWidth();
					buttonHeight=((sitappletCommandButton)buttons.lastElement()).getHeight();
				}
				if (layoutVertical) {
					nextY+=((sitappletCommandButton)buttons.lastElement()).getHeight();
				} else {
					nextX+=((sitappletCommandButton)buttons.lastElement()).getWidth();
				}			
			}
		}
	}

	/**
	 * Comando eseguito in caso di caricamento del layer
	 * @param caller main
	 */	
	public void sitevent_LayerListChanged(sitapplet_main caller) {
		// Runs when main's layer list changes, and from start. It first creates missing info or
		// search buttons, then sets their enabled state from the current layer, and repaints once
		// if anything changed.
		boolean selectedLayer = false;
		boolean needUpdate = false;
		int i;

		sitDisplist[] list = caller.SDOLayer;

		//
		// Create info-button if needed
		//
		if (btnInfo==null) {
			// The scan stops once btnInfo exists. With BUT_INFO=N, btnInfo stays null and each
			// matching layer calls addInfoButton again, which adds nothing.
			for (i=0; i<caller.NumOfSdoLayers && btnInfo==null; i++) {
				if (caller.getInfoURL(i)!=null) {
					infoLayerFound = true;
					addInfoButton();
				}
			}
		}

		//
		// Create search-button if needed
		//
		if (btnSearch==null) {
			for (i=0; i<caller.NumOfSdoLayers && btnSearch==null; i++) {
				// A layer supports search if it has predefined searches or is a SHAPEFILE custom
				// layer.
				if (list[i].predefinedSearches!=null || (list[i].customLayer != null && list[i].customLayer.equals("SHAPEFILE"))) {
					searchLayerFound = true;
					addSearchButton();
				}
				// A repaint is requested whenever this loop runs, even if no button was added.
				needUpdate = true;
			}
		}

		//
		// Update search-button status
		//
		if (btnSearch!=null) {
			// Look it there are selected layers with predefined searches or shapefiles
			for (i=0; i<caller.NumOfSdoLayers && !selectedLayer; i++) {
				// Search is enabled only if a current layer is both searchable and switched on.
				if (list[i].Current && ( (list[i].predefinedSearches!=null) || (list[i].customLayer != null && list[i].customLayer.equals("SHAPEFILE"))) && list[i].On) {
					selectedLayer = true;
				}
			}
			if (selectedLayer) {
				// Set search button enabled
				if (btnSearch.getStatus()==sitappletCommandButton.STATUS_DISABLED) {
					btnSearch.setStatus(sitappletCommandButton.STATUS_NORMAL);
					btnSearch.setTooltip(tooltipSearch);
					needUpdate = true;
				}
			} else {
				// With searchAll=Y, so that the field is false, the button is never disabled here
				// and stays usable without a suitable layer.
				if( searchAll){
					// Set search button disabled
					btnSearch.setStatus(sitappletCommandButton.STATUS_DISABLED);
					btnSearch.setTooltip(tooltipSearchDisabled);
					needUpdate = true;
				}
			}
		}

		//
		// Update info-button status
		//
		if (btnInfo!=null) {
			// Look it there are selected layers with infoURL
			selectedLayer = true;
			for (i=0; i<caller.NumOfSdoLayers && !selectedLayer; i++) {
				if (list[i].Current && caller.getInfoURL(i)!=null
						&& list[i].Ident!=null && !list[i].Ident.equals("")
						&& !list[i].OutOfZoom && list[i].On) {
					selectedLayer = true;
				}
			}
			if (selectedLayer) {
				// Set info button enabled
				if (btnInfo.getStatus()==sitappletCommandButton.STATUS_DISABLED) {
					btnInfo.setStatus(sitappletCommandButton.STATUS_NORMAL);
					btnInfo.setTooltip(tooltipInfo);
					needUpdate = true;
				}
			} else {
				// Leave the info mode if it is active
				if (btnInfo.getStatus()==sitappletCommandButton.STATUS_DOWN) {
					// Switching main to zoom window before disabling the button keeps main out of
					// pick mode while the button cannot be clicked.
					caller.SetMouseOperation(sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE);
				}
				// Set info button disabled
				btnInfo.setStatus(sitappletCommandButton.STATUS_DISABLED);
				btnInfo.setTooltip(tooltipInfoDisabled);
				needUpdate = true;
			}
		}
		// One repaint covers all the status and tooltip changes above.
		if (needUpdate) repaint();
	}

	/**
	 * Comando eseguito in caso di click sull'icona di INFO
	 * @param caller	classe di chiamata
	 * @param l			link dell'istanza di sitDisplist contenente l'informazione richiesta
	 * @param ident		identificazione dell'elemento
	 */
	public void sitevent_Info(sitapplet_main caller, sitDisplist l, String ident) {
		// With BUT_INFO=N the event is ignored.
		if (!showButInfo)
			return;
		
		doInfo(this, caller, l, ident);
	}
	/**
	 * Comando eseguito in caso di click sull'icona di INFO
	 * @param parent	applet
	 * @param main main
	 * @param l sitDisplist contenente l'informazione richiesta
	 * @param ident identificazione dell'elemento
	 */	
	public static void doInfo(sitapplet_base parent, sitapplet_main main, sitDisplist l, String ident) {
		// Static so other panels can open an info page with their own applet as parent. It builds
		// the URL from the layer's info URL and fields, returns without action if there is no URL,
		// ident field or ident, and opens the page through the applet context.
		String infoUrl=null;
		String encodedTable="";
		String encodedIdent="";
		String encodedLayerName = "";

		String framePageInfo = parent.getParameter("framePageInfo");

		// The layer is matched by reference, so l must be the very object in main.SDOLayer; if it
		// appears more than once, the last match wins.
		for (int i=0; i< main.NumOfSdoLayers; i++) {
			if (main.SDOLayer[i]==l) {
				infoUrl = main.getInfoURL(i);
			}
		}

		// l must not be null, since its fields are read before any check.
		String table     = l.Tab;
		String layerName = l.Name;
		String identName = l.Ident;

		if (infoUrl==null)
			return;
		
		if (identName==null || identName.equals(""))
			return;
		
		if (ident==null || ident.equals(""))
			return;
		
		// Creating and adding the param separator
		if (!infoUrl.endsWith("?") && !infoUrl.endsWith("&")) {
			if (infoUrl.lastIndexOf("?")<0)
				infoUrl += "?";
			else
				infoUrl += "&";
		}

		// The one-argument URLEncoder.encode uses the platform's default charset.
		encodedTable = java.net.URLEncoder.encode(table);
		encodedIdent = java.net.URLEncoder.encode(ident);
		encodedLayerName = java.net.URLEncoder.encode(layerName);
		String identFieldName = java.net.URLEncoder.encode(identName);

		// For example, "info.jsp?" with table T, ident 42, layer Roads and field ID becomes
		// "info.jsp?TableName=T&ElemId=42&LayerName=Roads&IdentField=ID".
		infoUrl += 	"TableName=" + encodedTable +
				"&ElemId="   + encodedIdent +
				"&LayerName="+ encodedLayerName +
				"&IdentField="+ identFieldName;

		if( l.layerInfoextId!=null )
			infoUrl += 	"&InfoextId="   + java.net.URLEncoder.encode(l.layerInfoextId);

		if( l.layerInfoextTable!=null )
			infoUrl += 	"&InfoextTableName="   + java.net.URLEncoder.encode(l.layerInfoextTable);

		if( l.infoStatement!=null )
			infoUrl += 	"&stmt="   + java.net.URLEncoder.encode(l.infoStatement);

		String where = l.Where;
		// A where filter is added only when it is set, non-empty and not the "*" wildcard.
		if( where!=null && !where.equals("") && !where.equals("*") ) {
			infoUrl += "&where=" + java.net.URLEncoder.encode(where);
		}

		// An empty framePageInfo counts as absent, so the page opens in the window named "Info".
		if (framePageInfo!=null && framePageInfo.equals(""))
			framePageInfo=null;

		URL newLocation;
		// The URL is tried as absolute first, then relative to the applet's document base; if both
		// fail, it is only printed.
		try { newLocation = new URL(infoUrl); } catch (MalformedURLException e) { newLocation = null; }
		if (newLocation==null) {
			// try, considering only as rel-path
			try { newLocation = new URL(parent.getDocumentBase(), infoUrl); } catch (MalformedURLException e) { newLocation = null; }
		}
		if (newLocation!=null) {
			if (framePageInfo!=null) {
				System.out.println("Opening URL in frame "+framePageInfo+":");
				System.out.println(newLocation);
				parent.getAppletContext().showDocument(newLocation, framePageInfo);
			} else {
				System.out.println("Opening URL:");
				System.out.println(newLocation);
				parent.getAppletContext().showDocument(newLocation, "Info");
			}
		} else {
			System.out.println("Not a valid applet InfoURL:");
			System.out.println(infoUrl);
		}
	}


	/**
	 * Comando eseguito in caso di click sull'icona di INFO(solo se informazione su singolo elemento)
	 * @param caller	classe di chiamata
	 * @param e			evento mouse
	 * @param ident		identificazione dell'elemento
	 */
	public void sitevent_PickedEntity(sitapplet_main caller, MouseEvent e, String ident) {
		// Picking a feature opens info only while the info button is active, and it uses the first
		// current layer; with no current layer nothing is opened.
		if (btnInfo!=null && btnInfo.getStatus() == sitappletCommandButton.STATUS_DOWN) {
			sitDisplist l = null;
			for (int i=0; i<caller.NumOfSdoLayers && l==null; i++) {
				if (caller.SDOLayer[i].Current) {
					l=caller.SDOLayer[i];
				}
			}
			if (l!=null)
				sitevent_Info(caller, l, ident);
		}
	}

	/* Redefine update in order to just paint
	 */
	public void update(Graphics g) {
		// Component.update would clear the whole panel first; paint already fills the area the
		// buttons leave uncovered, so this skips that clear.
		paint(g);
	}

	/**
	 * Comando eseguito in caso di click sul mouse
	 * @param caller	classe di chiamata
	 * @param xd			coordinata mouse sull'asse X
	 * @param yd			coordinata mouse sull'asse Y
	 */
	public void sitevent_MouseClicked(sitapplet_main caller, double xd, double yd) {
		// In info mode, a click on the map opens feature info for the first WMS or WMS_PROXYED
		// layer with ShapeType 6. The layer must be current, unless main's currentLayerLock is
		// off, in which case any layer qualifies. Only the first match is handled.
		boolean selectedLayer = false;
		if (btnInfo!=null && btnInfo.getStatus() == sitappletCommandButton.STATUS_DOWN) {
			for (int i=0; i<caller.NumOfSdoLayers && !selectedLayer; i++) {
				if ( (caller.SDOLayer[i].Current || !caller.currentLayerLock) &&
						caller.SDOLayer[i].ShapeType == 6 &&
						("WMS".equalsIgnoreCase(caller.SDOLayer[i].UnionType) || "WMS_PROXYED".equalsIgnoreCase(caller.SDOLayer[i].UnionType)) ) {
					selectedLayer = true;

					// The map coordinates are converted back through InvCalcolaX and InvCalcolaY.
					// The servlet URL is passed only for WMS_PROXYED layers; plain WMS passes
					// null.
					String wmsInfoUrl = wmsCustomHandler.wmsGetInfoUrl(caller, caller.InvCalcolaX(xd), caller.InvCalcolaY(yd), caller.SDOLayer[i],
							("WMS".equalsIgnoreCase(caller.SDOLayer[i].UnionType))? null : caller.getServletURL(i));

					// Unlike doInfo, an empty framePageInfo is used as the frame name, and there
					// is no fallback to a URL relative to the document base.
					String framePageInfo = getParameter("framePageInfo");
					URL newLocation;
					try { newLocation = new URL(wmsInfoUrl); } catch (MalformedURLException e) { newLocation = null; }
					if (newLocation!=null) {
						if (framePageInfo!=null) {
							System.out.println("Opening URL in frame "+framePageInfo+":");
							System.out.println(newLocation);
							getAppletContext().showDocument(newLocation, framePageInfo);
						} else {
							System.out.println("Opening URL:");
							System.out.println(newLocation);
							getAppletContext().showDocument(newLocation, "Info");
						}
					} else {
						System.out.println("Not a valid WMS information URL:");
						System.out.println(wmsInfoUrl);
					}
				}
			}
		}
	}
}
