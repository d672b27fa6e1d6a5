/*
 * Provides the toolbar applet that runs entity editing on the main map applet. It finds an
 * editable layer, switches the main applet's mouse operation to picking or drawing, and hands the
 * result to a server edit page by building a query URL and opening it in a browser frame. Buttons
 * and popup menus lead into buttonClicked and actionPerformed. These set the pending flags before
 * a pick, and sitevent_PickedEntity reads the flags to choose between delete, attribute edit or
 * loading the geometry into an editing session. faseEdit marks an open session, which endEdit
 * closes, saving through doSaveEdit when confirmed. The snap buttons keep snapSize and push it
 * into mainApplet.SnapDistance, and an idle-mouse manager shows tooltips.
 */
package DbMAP.satellites;

import DbMAP.satellites.utils.sitappletCommandButton;
import DbMAP.satellites.utils.sitappletCommandButtonContainer;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MsgBox;
import DbMAP.utils.mouseidleListener;
import DbMAP.utils.mouseidle_mgr;
import DbMAP.utils.sitHttpReader;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Vector;

public class sitapplet_editor extends sitapplet_base 
	implements sitappletCommandButtonContainer, ActionListener, mouseidleListener, MouseMotionListener, MouseListener
{

	/**
	 * Command buttons in creation order. paint reads element 0 for the row height, and getButton
	 * searches this list linearly by ID.
	 */
	private Vector buttons = new Vector();

	/**
	 * Button IDs given to each sitappletCommandButton and passed back to buttonClicked; they only
	 * need to be distinct.
	 */
	protected final int BTN_START_EDIT = 1;
	protected final int BTN_END_EDIT = 2;
	protected final int BTN_EDIT = 3;
	protected final int BTN_SNAP = 4;
	protected final int BTN_SNAP_PLUS = 5;
	protected final int BTN_SNAP_MINUS = 6;

	/**
	 * Next free x while init lays out the buttons. After init it holds the x of the snap
	 * plus/minus column, which paint uses as the left edge of its background fill.
	 */
	private int buttonX = 0;
	private int buttonY = 0;
	/**
	 * Default labels. init replaces each with the applet parameter of the same name, else a
	 * localized string, else keeps this value.
	 */
	public String tooltipStart = "Start Editing";
	public String tooltipEnd = "Stop Editing";
	public String tooltipEdit = "Edit commands";
	public String tooltipSnap = "Snap";
	public String tooltipSnapPlus = "Snap +";
	public String tooltipSnapMinus = "Snap -";
	public String saveYesNo = "Do you want to save the changes?";
	public String warning = "Warning";
	public String mnuAddNewEntity = "Add new entity";
	public String mnuEditEntity = "Edit entity";
	public String mnuEditGeometry = "Edit geometry (no data)";
	public String mnuEditInfo = "Edit info";
	public String mnuDeleteEntity = "DELETE entity";
	/**
	 * Menu opened by the start button. Its items are matched by object identity in
	 * actionPerformed.
	 */
	private PopupMenu editMenu = null;
	private MenuItem menuItemAddEntity = null, menuItemEditEntity = null, menuItemEditGeometry = null,
		menuItemEditInfo = null, menuItemDeleteEntity = null;
	public String mnuEditMoveAll = "Move";
	public String mnuEditRotateAll = "Rotate";
	public String mnuEditMoveVtxs = "Move vertexes";
	public String mnuEditInsertVtxs = "Insert vertexes";
	public String mnuEditDeleteVtxs = "Delete vertexes";
	public String mnuEditDraw = "Continue drawing";
	public String mnuEditNewPerimeter = "New perimeter";
	public String mnuEditDelete = "Delete";
	public String mnuEditNewObject = "New object";
	/**
	 * Rebuilt on every showContextMenu call and moved to whichever component was clicked.
	 */
	private PopupMenu contextMenu = new PopupMenu();
	/**
	 * Component that currently holds contextMenu, so the menu can be detached there before it is
	 * attached elsewhere.
	 */
	Component lastContainerForContextMenu = null;

	/**
	 * True while an insert or geometry editing session is open. startInsertEntity,
	 * sitevent_PickedEntity and continueEdit set it; endEdit and the delete/info picks clear it.
	 */
	protected boolean faseEdit = false;
	protected sitDisplist layerToEdit = null;
	/**
	 * Identifier of the entity being edited. Null means a new entity is being drawn: doSaveEdit
	 * then sends an insert, and the "new object" context item may appear.
	 */
	private String editedElementId = null;
	/**
	 * Set by the start methods before switching to picking. sitevent_MouseOperationChanged presses
	 * the start button for MO_PICKENTITY only while this is true, and that pressed state gates
	 * sitevent_PickedEntity.
	 */
	private boolean awaitingEditPick = false;
	/**
	 * Each start method sets deletePending and infoPending so that at most one is true; together
	 * they decide what the next pick does.
	 */
	private boolean deletePending = false;
	private boolean infoPending = false;
	/**
	 * Passed to doSaveEdit as geometrySave, which turns the update code U into UG.
	 */
	private boolean geometryEdit = false;

	/**
	 * Mouse operation of the current editing tool. The edit button reapplies it, and the context
	 * menu shows it as the checked item.
	 */
	protected int lastEditCommand = 0;
	
	/**
	 * Snap distance given to mainApplet.SnapDistance. The plus and minus buttons keep it between 1
	 * and 100.
	 */
	int snapSize = 4;

	private mouseidle_mgr idleMgr=null;
	/**
	 * Set after an idle event so that the next mouse move repaints once, erasing the drawn
	 * tooltip.
	 */
	private boolean repaintTooltip = false;
	/**
	 * An empty string means no tooltip. Mouse moves clear it as soon as the pointer leaves
	 * tooltipX/tooltipY.
	 */
	private String tooltipText = "";
	private int tooltipX = 0;
	private int tooltipY = 0;
	
	/**
	 * From the insert_multi parameter. It enables the "new object" item, which adds another drawn
	 * entity while inserting.
	 */
	private boolean insertMulti = false;
	
	/**
	 * When true, geometry strings longer than 256 characters stay inline in the edit URL instead
	 * of being stored first.
	 */
	boolean longUrls = false;
	/**
	 * When false, endEdit saves without showing the dialog.
	 */
	boolean askConfirm = true;
	
	/**
	 * Returns defaultValue only when the parameter is absent (null); an empty value is returned
	 * unchanged.
	 */
	public String getParameterWithDefault( String parameterName, String defaultValue )
	{
		String parameterValue = getParameter( parameterName );
		if ( parameterValue == null )
			parameterValue = defaultValue;
		return parameterValue;
	}
		
	/**
	 * Reads flags and labels, builds the start menu and the buttons, then starts the idle-mouse
	 * manager. The labels must be final before the MenuItems are built, because each item takes
	 * its label at construction.
	 */
	public void init()
	{
   		super.init();
	    // Each flag is true only for a case-insensitive "Y"; any other value counts as no.
	    longUrls = getParameterWithDefault( "long_urls", "N" ).equalsIgnoreCase("Y");
   		askConfirm = getParameterWithDefault( "ask_confirm", "Y" ).equalsIgnoreCase("Y");
   		insertMulti = getParameterWithDefault("insert_multi","N").equalsIgnoreCase("Y");
		// Precedence example: with no tooltipStart parameter and no localized entry, the label
		// stays "Start Editing".
		tooltipStart = getParameterWithDefault("tooltipStart", getLocalizedString("sitapplet_editor.tooltipStart", tooltipStart));
		tooltipEnd = getParameterWithDefault("tooltipEnd", getLocalizedString("sitapplet_editor.tooltipEnd", tooltipEnd));
		tooltipEdit = getParameterWithDefault("tooltipEdit", getLocalizedString("sitapplet_editor.tooltipEdit", tooltipEdit));
		tooltipSnap = getParameterWithDefault("tooltipSnap", getLocalizedString("sitapplet_editor.tooltipSnap", tooltipSnap));
		tooltipSnapPlus = getParameterWithDefault("tooltipSnapPlus", getLocalizedString("sitapplet_editor.tooltipSnapPlus", tooltipSnapPlus));
		tooltipSnapMinus = getParameterWithDefault("tooltipSnapMinus", getLocalizedString("sitapplet_editor.tooltipSnapMinus", tooltipSnapMinus));
		saveYesNo = getParameterWithDefault("saveYesNo", getLocalizedString("sitapplet_editor.saveYesNo", saveYesNo));
		warning = getParameterWithDefault("warning", getLocalizedString("sitapplet_editor.warning", warning));
		mnuAddNewEntity = getParameterWithDefault("mnuAddNewEntity", getLocalizedString("sitapplet_editor.mnuAddNewEntity", mnuAddNewEntity));
		mnuEditEntity = getParameterWithDefault("mnuEditEntity", getLocalizedString("sitapplet_editor.mnuEditEntity", mnuEditEntity));
		mnuEditGeometry = getParameterWithDefault("mnuEditGeometry", getLocalizedString("sitapplet_editor.mnuEditGeometry", mnuEditGeometry));
		mnuEditInfo = getParameterWithDefault("mnuEditInfo", getLocalizedString("sitapplet_editor.mnuEditInfo", mnuEditInfo));
		mnuDeleteEntity = getParameterWithDefault("mnuDeleteEntity", getLocalizedString("sitapplet_editor.mnuDeleteEntity", mnuDeleteEntity));
		mnuEditMoveAll = getParameterWithDefault("mnuEditMoveAll", getLocalizedString("sitapplet_editor.mnuEditMoveAll", mnuEditMoveAll));
		mnuEditRotateAll=getParameterWithDefault("mnuEditRotateAll", getLocalizedString("sitapplet_editor.mnuEditRotateAll", mnuEditRotateAll));
		mnuEditMoveVtxs = getParameterWithDefault("mnuEditMoveVtxs", getLocalizedString("sitapplet_editor.mnuEditMoveVtxs", mnuEditMoveVtxs));
		mnuEditInsertVtxs = getParameterWithDefault("mnuEditInsertVtxs", getLocalizedString("sitapplet_editor.mnuEditInsertVtxs", mnuEditInsertVtxs));
		mnuEditDeleteVtxs=getParameterWithDefault("mnuEditDeleteVtxs", getLocalizedString("sitapplet_editor.mnuEditDeleteVtxs", mnuEditDeleteVtxs));
		mnuEditDraw = getParameterWithDefault("mnuEditDraw", getLocalizedString("sitapplet_editor.mnuEditDraw", mnuEditDraw));
		mnuEditNewPerimeter=getParameterWithDefault("mnuEditNewPerimeter", getLocalizedString("sitapplet_editor.mnuEditNewPerimeter", mnuEditNewPerimeter));
		mnuEditDelete=getParameterWithDefault("mnuEditDelete", getLocalizedString("sitapplet_editor.mnuEditDelete", mnuEditDelete));
		mnuEditNewObject=getParameterWithDefault("mnuEditNewObject", getLocalizedString("sitapplet_editor.mnuEditNewObject", mnuEditNewObject));

		// The item labels come from the strings resolved above, so these constructions must follow
		// the parameter reads.
		editMenu = new PopupMenu();
		menuItemAddEntity = new MenuItem( mnuAddNewEntity );
		menuItemEditEntity = new MenuItem( mnuEditEntity );
		menuItemEditGeometry = new MenuItem( mnuEditGeometry );
		menuItemEditInfo = new MenuItem( mnuEditInfo );
		menuItemDeleteEntity = new MenuItem( mnuDeleteEntity );
		editMenu.add( menuItemAddEntity );
	    editMenu.add( menuItemEditEntity );
	    // The geometry item joins the menu only when show_editgeometry is Y. It still gets a
	    // listener below, which is harmless while it is not shown.
	    if ( getParameterWithDefault( "show_editgeometry", "N" ).equalsIgnoreCase("Y") )
			editMenu.add( menuItemEditGeometry );
	    editMenu.add( menuItemEditInfo );
	    // AWT renders a MenuItem labelled "-" as a separator.
	    editMenu.add( new MenuItem("-") );
	    editMenu.add( menuItemDeleteEntity );
	    menuItemAddEntity.addActionListener( this );
	    menuItemEditEntity.addActionListener( this );
	    menuItemEditGeometry.addActionListener( this );
	    menuItemEditInfo.addActionListener( this );
	    menuItemDeleteEntity.addActionListener( this );
	    // An AWT popup must be attached to a component before show can be called with that
	    // component as origin.
	    add( editMenu );
		sitapplet_base.cleanupMenu( editMenu );

		add( contextMenu );

		// Icons are loaded relative to this class through getResource.
		Class tmpClass = getClass();
		// START and EDIT both sit at x=0, because buttonX only advances after EDIT. EDIT starts
		// invisible and START becomes invisible during a session, so the two never show at once.
		sitappletCommandButton button = new sitappletCommandButton( BTN_START_EDIT, this, this, 
				buttonX, buttonY, 0, 0, tmpClass.getResource("sitapplet_editor_start.gif"), null, null, 
					tmpClass.getResource("sitapplet_editor_start_grayed.gif"), tooltipStart );
		buttons.addElement( button );

		button = new sitappletCommandButton( BTN_EDIT, this, this, buttonX, buttonY, 0, 0, 
			tmpClass.getResource("sitapplet_editor_opt.gif"), null, null, null, tooltipEdit);
		button.setStatus( sitappletCommandButton.STATUS_INVISIBLE );
		buttons.addElement( button );
		buttonX += button.getWidth();			

		button = new sitappletCommandButton( BTN_END_EDIT, this, this, 
			buttonX, buttonY, 0,0, tmpClass.getResource("sitapplet_editor_end.gif"), null, null, 
				tmpClass.getResource("sitapplet_editor_end_grayed.gif"),tooltipEnd );
		// End stays disabled until a session opens.
		button.setStatus( sitappletCommandButton.STATUS_DISABLED );
		buttons.addElement( button );
		buttonX += button.getWidth();			

		button = new sitappletCommandButton( BTN_SNAP, this, this, buttonX, buttonY, 0, 0,
			tmpClass.getResource("sitapplet_editor_snap.gif"), null, null, null, tooltipSnap);
    	// Snap starts pressed and labelled with the initial snapSize of 4.
    	button.setLabel(String.valueOf(snapSize));
		button.setStatus( sitappletCommandButton.STATUS_DOWN );
		buttons.addElement( button );
		buttonX += button.getWidth();			

		// snap plus and snap minus are stacked in the same column
		button = new sitappletCommandButton( BTN_SNAP_PLUS, this, this, buttonX, buttonY, 0, 0,
			tmpClass.getResource("sitapplet_editor_snap_plus.gif"), null, null, null, tooltipSnapPlus );
		buttons.addElement( button );

		// Minus goes one button height below plus in the same column. buttonX is not advanced past
		// this column, so paint's fill starts at its x.
		button = new sitappletCommandButton( BTN_SNAP_MINUS, this, this, buttonX, buttonY + button.getHeight(), 0, 0,
			tmpClass.getResource("sitapplet_editor_snap_minus.gif"), null, null, null, tooltipSnapMinus );
		buttons.addElement( button );

		// Idle manager for tooltips. stop discards it and start creates a new one.
		idleMgr = new mouseidle_mgr(this, 1);
		idleMgr.startThread();
		addMouseMotionListener(idleMgr);
		// The applet also follows its own mouse moves, to clear and erase tooltips.
		addMouseMotionListener(this);

	}

	/**
	 * Finds the layer's slot in SDOLayer by reference, or -1 if absent. Edit and servlet URLs are
	 * looked up by this index.
	 */
	private static int indexOfLayer(sitapplet_main mainApplet, sitDisplist layer)
	{
		for ( int i = 0; i < mainApplet.NumOfSdoLayers; i++ )
			if ( mainApplet.SDOLayer[i] == layer )
				return i;
		return -1;
	}

	/**
	 * Returns the lowest-indexed layer with no UnionType that is current, on, inside its zoom
	 * range, has an Ident field and has an edit URL. Returns null when none matches or there is no
	 * main applet.
	 */
	private sitDisplist findEditableLayer()
	{
		sitDisplist retVal = null;
		sitapplet_main mainApplet = getMainApplet();
		if ( mainApplet != null )
		{
			sitDisplist layers[] = mainApplet.SDOLayer;
			// The retVal == null test ends the loop at the first match.
			for( int i = 0; retVal == null && i < mainApplet.NumOfSdoLayers; i++ )
				if ( layers[i].UnionType == null && layers[i].Current && !layers[i].OutOfZoom && layers[i].On &&
						layers[i].Ident != null && mainApplet.getEditURL( i ) != null )
					retVal = layers[i];
		}
		return retVal;
	}

	/**
	 * Returns null when no button carries the id.
	 */
	protected sitappletCommandButton getButton( int id )
	{
		for ( int i = 0; i < buttons.size(); i++ )
			if( ((sitappletCommandButton)buttons.elementAt(i)).getID() == id )
				return (sitappletCommandButton)buttons.elementAt(i);
		return null;
	}

	/**
	 * Component.update clears the background before painting. This override paints directly, and
	 * paint fills the uncovered areas itself, so the buttons are not blanked first.
	 */
	public void update(Graphics g)
	{
		paint( g );
	}

	public void paint(Graphics g)
	{
		super.paint(g);
		// Example: width 300 and buttonX 120 fill x 120 to 300 at full height. The button loop
		// below then redraws the snap column over it.
		if ( buttonX < getBounds().width )
		{
			Color oldColor = g.getColor();
			g.setColor( getBackground() );
			g.fillRect( buttonX, 0, getBounds().width - buttonX, getBounds().height );
			g.setColor( oldColor );
		}
		// Fills everything below the first button's height across the full width. The stacked
		// minus button lies in this band and is redrawn by the loop below.
		if ( buttonY + ((sitappletCommandButton)buttons.elementAt(0)).getHeight() < getBounds().height )
		{
			Color oldColor = g.getColor();
			g.setColor( getBackground() );
			g.fillRect( 0, ((sitappletCommandButton)buttons.elementAt(0)).getHeight(), getBounds().width, 
				getBounds().height );
			g.setColor( oldColor );
		}
		// Buttons are drawn last so they sit on top of the fills.
		for ( int i = 0; i < buttons.size(); i++ )
			((sitappletCommandButton)buttons.elementAt(i)).paintButton( g );
	}

	/**
	 * Editing can begin only when the start button exists and is neither disabled nor invisible. A
	 * layer must be editable, and no session may be open.
	 */
	public boolean	checkEditAvailable()
	{
		boolean retVal = true;
		sitappletCommandButton editButton = getButton( BTN_START_EDIT );
		if ( editButton == null || editButton.getStatus() == sitappletCommandButton.STATUS_DISABLED ||
			 editButton.getStatus() == sitappletCommandButton.STATUS_INVISIBLE )
		{
			retVal = false;
			System.out.println("Edit not available now");
		}
		return retVal;
	}

	/**
	 * "Edit entity" passes true and the geometry item passes false. The method only arms the flags
	 * and switches to picking; the picked id arrives later in sitevent_PickedEntity.
	 */
	public void startEditEntity( boolean onlyAttributes )
	{
		if ( !checkEditAvailable() )
			return;
		layerToEdit = findEditableLayer();
		sitapplet_main mainApplet = getMainApplet();
		if ( mainApplet != null )
		{
			deletePending = false;
			infoPending = false;
			geometryEdit = !onlyAttributes;
			awaitingEditPick = true;
			mainApplet.SetMouseOperation( sitapplet_main.MO_PICKENTITY, sitapplet_main.MOAF_NONE );
		}
	}

	/**
	 * Arms an attribute-only edit: the next pick goes to doEditInfo.
	 */
	public void startEditInfo()
	{
		if ( !checkEditAvailable() )
			return;
		layerToEdit = findEditableLayer();
		sitapplet_main mainApplet = getMainApplet();
		if ( mainApplet != null )
		{
			deletePending = false;
			infoPending = true;
			geometryEdit = false;
			awaitingEditPick = true;
			mainApplet.SetMouseOperation( sitapplet_main.MO_PICKENTITY, sitapplet_main.MOAF_NONE );
		}
	}

	/**
	 * Arms a delete: the next pick goes to doDeleteEntity.
	 */
	public void startDeleteEntity()
	{
		if ( !checkEditAvailable() )
			return;
		layerToEdit = findEditableLayer();
		sitapplet_main mainApplet = getMainApplet();
		if ( mainApplet != null )
		{
			deletePending = true;
			infoPending = false;
			geometryEdit = false;
			awaitingEditPick = true;
			mainApplet.SetMouseOperation( sitapplet_main.MO_PICKENTITY, sitapplet_main.MOAF_NONE );
		}
	}

	/**
	 * Skips picking and opens an insert session at once. It uses draw mode with the drawing flag
	 * from the layer's shape type, and a null editedElementId marks the save as an insert.
	 */
	public void startInsertEntity()
	{
		if ( !checkEditAvailable() )
			return;
		layerToEdit = findEditableLayer();
		sitapplet_main mainApplet = getMainApplet();
		if ( mainApplet != null )
		{
			int tmpEditMoaf = getMoaf( layerToEdit );
			faseEdit = true;
			editedElementId = null;
			// Hides start and enables end for the duration of the session.
			getButton( BTN_START_EDIT ).setStatus( sitappletCommandButton.STATUS_INVISIBLE );
			getButton( BTN_END_EDIT ).setStatus( sitappletCommandButton.STATUS_NORMAL );
			lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
			mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
			repaint();
		}
	}

	/**
	 * The five start-menu items are matched by source object. Context items are recreated on each
	 * display, so they are matched by action command, which for a MenuItem defaults to its label.
	 */
	public void actionPerformed( ActionEvent event )
	{
		sitapplet_main mainApplet = getMainApplet();
		if ( mainApplet != null )
			if ( event.getSource() == menuItemEditEntity )
				startEditEntity( true );
			else if ( event.getSource() == menuItemEditGeometry )
				startEditEntity( false );
			else if ( event.getSource() == menuItemEditInfo )
				startEditInfo();
			else if ( event.getSource() == menuItemDeleteEntity )
				startDeleteEntity();
			else if ( event.getSource() == menuItemAddEntity )
				startInsertEntity();
			else if ( event.getActionCommand() == mnuEditMoveVtxs )
			{
				// Each tool branch records its operation in lastEditCommand, so the edit button
				// can reapply it and the context menu can check it.
				int tmpEditMoaf = getMoaf(layerToEdit);
				lastEditCommand = sitapplet_main.MO_EDIT_MOVE;
				mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
			}
			else if ( event.getActionCommand() == mnuEditRotateAll )
			{
				int tmpEditMoaf = getMoaf(layerToEdit);
				lastEditCommand = sitapplet_main.MO_EDIT_ROTATEALL;
				mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
			}
			else if ( event.getActionCommand() == mnuEditMoveAll )
			{
				int tmpEditMoaf = getMoaf(layerToEdit);
				lastEditCommand = sitapplet_main.MO_EDIT_MOVEALL;
				mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
			}
			else if ( event.getActionCommand() == mnuEditDeleteVtxs )
			{
				int tmpEditMoaf = getMoaf(layerToEdit);
				lastEditCommand = sitapplet_main.MO_EDIT_DELETE;
				mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
			}
			else if ( event.getActionCommand() == mnuEditInsertVtxs )
			{
				int tmpEditMoaf = getMoaf(layerToEdit);
				lastEditCommand = sitapplet_main.MO_EDIT_INSERT;
				mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
			}
			else if ( event.getActionCommand() == mnuEditDraw )
			{
				int tmpEditMoaf = getMoaf( layerToEdit );
				lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
				mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
			}
			else if ( event.getActionCommand() == mnuEditNewPerimeter )
			{
				int tmpEditMoaf = getMoaf(layerToEdit);
				// Closes the current perimeter of the drawn shape and continues drawing a new one.
				// Nothing happens when no shape has been drawn.
				MemShape shp = mainApplet.GetDrawnEntity();
				if ( shp != null )
				{
					shp.closeLastPerimeter();
					lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
					mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
				}
			}
			else if ( event.getActionCommand() == mnuEditDelete )
			{
				int tmpEditMoaf = getMoaf(layerToEdit);
				// Discards the drawn geometry, then returns to drawing so the entity can be
				// redrawn from scratch.
				mainApplet.ClearDrawnEntity(true);
				lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
				mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );
			}
			else if ( event.getActionCommand() == mnuEditNewObject )
				mainApplet.AddDrawnEntity( true );
			else if ( event.getActionCommand() == tooltipEnd )
				endEdit();
	}

	/**
	 * showEnd is true for a right-click on the main applet and false when the menu comes from the
	 * edit button. The menu is rebuilt so that the current tool appears checked.
	 */
	private void showContextMenu( Component container, MouseEvent event, boolean showEnd )
	{
		contextMenu.removeAll();
	    MenuItem newItemEdit = null;
	    // Only the item matching lastEditCommand becomes a checked CheckboxMenuItem; every other
	    // item is a plain MenuItem.
	    if ( lastEditCommand == sitapplet_main.MO_EDIT_INSERT )
			newItemEdit = new CheckboxMenuItem( mnuEditInsertVtxs, true );
		else
			newItemEdit = new MenuItem( mnuEditInsertVtxs );
		newItemEdit.addActionListener( this );
	    contextMenu.add( newItemEdit );
	
	    if ( lastEditCommand == sitapplet_main.MO_EDIT_MOVE )
			newItemEdit = new CheckboxMenuItem( mnuEditMoveVtxs, true );
		else
			newItemEdit = new MenuItem( mnuEditMoveVtxs );
		newItemEdit.addActionListener( this );
	    contextMenu.add( newItemEdit );
	    if ( lastEditCommand == sitapplet_main.MO_EDIT_DELETE )
			newItemEdit = new CheckboxMenuItem( mnuEditDeleteVtxs, true );
		else
			newItemEdit = new MenuItem( mnuEditDeleteVtxs );
		newItemEdit.addActionListener( this );
	    contextMenu.add( newItemEdit );
	
		if ( lastEditCommand == sitapplet_main.MO_EDIT_DRAW )
			newItemEdit = new CheckboxMenuItem( mnuEditDraw, true );
		else
			newItemEdit = new MenuItem( mnuEditDraw );
		newItemEdit.addActionListener( this );
	    contextMenu.add( newItemEdit );
		
	    contextMenu.add( new MenuItem("-") );
	    if ( lastEditCommand == sitapplet_main.MO_EDIT_MOVEALL )
			newItemEdit = new CheckboxMenuItem( mnuEditMoveAll, true );
		else
			newItemEdit = new MenuItem( mnuEditMoveAll );
		newItemEdit.addActionListener( this );
	    contextMenu.add( newItemEdit );
	    if ( lastEditCommand == sitapplet_main.MO_EDIT_ROTATEALL )
			newItemEdit = new CheckboxMenuItem( mnuEditRotateAll, true );
		else
			newItemEdit = new MenuItem( mnuEditRotateAll );
		newItemEdit.addActionListener( this );
	    contextMenu.add( newItemEdit );
	    contextMenu.add( new MenuItem("-") );
	
		newItemEdit = new MenuItem( mnuEditNewPerimeter );
		newItemEdit.addActionListener( this );
	    contextMenu.add( newItemEdit );
		newItemEdit = new MenuItem( mnuEditDelete );
		newItemEdit.addActionListener( this );
	    contextMenu.add( newItemEdit );
		// Offered only while inserting (no edited id) with insert_multi on.
		if ( insertMulti && editedElementId == null )
		{
			newItemEdit = new MenuItem( mnuEditNewObject );
			newItemEdit.addActionListener( this );
		    contextMenu.add( newItemEdit );
		}
		if ( showEnd )
		{
		    contextMenu.add( new MenuItem("-") );
			newItemEdit = new MenuItem( tooltipEnd );
			newItemEdit.addActionListener( this );
			contextMenu.add( newItemEdit );
		}
		
	    // An AWT popup has a single parent, so it is detached from the previous container before
	    // being attached to this one.
	    if ( lastContainerForContextMenu != null )
			lastContainerForContextMenu.remove( contextMenu );
		container.add( contextMenu );
		lastContainerForContextMenu = container;
		sitapplet_base.cleanupMenu( contextMenu );
		// Shown at the click point, in the container's coordinates.
		contextMenu.show( container, event.getPoint().x, event.getPoint().y );
	}

	/**
	 * Builds the save request for the edit page of layerToEdit and opens it in a browser frame.
	 * All state arrives as arguments, so endEdit passes in its fields.
	 */
	public static void doSaveEdit( sitapplet_main applet, sitDisplist layerToEdit, 
			String editedElementId, String appletReference, String frame, boolean geometrySave, boolean longUrls )
	{
		String tmpUrl = applet.getEditURL( indexOfLayer( applet, layerToEdit ) );
		// Adds "?" when the edit URL has no query yet, otherwise "&", so the parameters below join
		// the existing query.
		if ( tmpUrl.indexOf("?") < 0 )
			tmpUrl += "?";
		else
			tmpUrl += "&";

		tmpUrl += "TableName=" + URLEncoder.encode(layerToEdit.Tab);
		// Example: editedElementId "17" with geometrySave true gives
		// "&EDITING=UG&IdentField=..&ElemId=17". A null id gives "&EDITING=I", with no id fields.
		if ( editedElementId == null )
			tmpUrl += "&EDITING=I";
		else
		{
			tmpUrl += "&EDITING=U";
			if ( geometrySave )
				tmpUrl += "G";
			tmpUrl += "&IdentField=" + URLEncoder.encode( layerToEdit.Ident );
			tmpUrl += "&ElemId=" + URLEncoder.encode( editedElementId );
			// The where filter is sent only when it is non-empty and not "*".
			if ( layerToEdit.Where != null && !layerToEdit.Where.equals("") && !layerToEdit.Where.equals("*") )
				tmpUrl += "&where=" + URLEncoder.encode( layerToEdit.Where );
		}

		// Collects the encoded geometry of the current drawn entity; an empty result counts as no
		// geometry.
		String sdaString = null;
		MemShape shp = applet.GetDrawnEntity();
		if ( shp != null )
			sdaString = URLEncoder.encode( shp.GetSDAString() );
		if ( sdaString != null && sdaString.equals("") )
			sdaString = null;
		// With several drawn entities, each non-null one is encoded and joined as repeated
		// parameters, for example "A&SDAString=B&SDAString=C". SetDrawnEntityIndex moves the main
		// applet's current index, which stays on the last entity.
		if ( applet.GetDrawnEntitiesNum() > 1 )
		{
			sdaString = null;
			for ( int i = 0; i < applet.GetDrawnEntitiesNum(); i++ )
			{
				applet.SetDrawnEntityIndex( i, false );
				shp = applet.GetDrawnEntity();
				String tmpSdaString = null;
				if ( shp == null )
					tmpSdaString = null;
				else
					tmpSdaString = URLEncoder.encode( shp.GetSDAString() );
				if ( tmpSdaString != null )
					if ( sdaString == null )
						sdaString = tmpSdaString;
					else
						sdaString += "&SDAString=" + tmpSdaString;
			}				
		}
		
		// submitURL is the layer's servlet URL with its parameters cut off, then encoded.
		tmpUrl += "&submitURL=" + URLEncoder.encode( sitHttpReader.cutUrlParams(applet.getServletURL( indexOfLayer( applet, layerToEdit ))) );
		tmpUrl += "&function=updateext";
		tmpUrl += "&GeometryField=" + URLEncoder.encode( layerToEdit.Shape );
		// The length is measured on the encoded, possibly joined, string. For example, 300
		// characters without longUrls send "*STORED*" here and deliver the geometry through a
		// separate storeSDAString=Y request first, while 200 characters go inline.
		if ( sdaString != null )
			if ( sdaString.length() > 256 && !longUrls )
			{
				// long geometries are stored on the server first and referenced as *STORED*
				tmpUrl += "&SDAString=" + URLEncoder.encode( "*STORED*" );
				String tmpStoreUrl = applet.getEditURL( indexOfLayer( applet, layerToEdit ) );
				if ( tmpStoreUrl.indexOf("?") < 0 )
					tmpStoreUrl += "?";
				else
					tmpStoreUrl += "&";

				System.out.println("DEBUG (ReadHTTPString):" + tmpStoreUrl + "storeSDAString=Y&SDAString=" + sdaString);
				// This storage request is issued before showDocument below opens the page that
				// refers to *STORED*.
				sitHttpReader.ReadHTTPString( null, applet, tmpStoreUrl + "storeSDAString=Y&SDAString="+
					sdaString );
			}
			else
				tmpUrl += "&SDAString=" + sdaString;
		if ( appletReference != null )
			tmpUrl += "&applet=" + URLEncoder.encode( appletReference );

		try
		{
			// The target frame defaults to "edit" when no frame parameter is given.
			String tmpFrame = "edit";
			if ( frame != null )
				tmpFrame = frame;

			System.out.println("DEBUG (showDocument):" + tmpUrl);
			applet.getAppletContext().showDocument( new URL( tmpUrl ), tmpFrame );		
		}
		catch ( MalformedURLException mex )
		{
			// On a malformed URL the trace is printed and no page opens.
			mex.printStackTrace();		
		}
	}
	 
	/**
	 * Both branches below reset the session the same way; they differ only in calling doSaveEdit.
	 */
	public void endEdit()
	{
		sitapplet_main mainApplet = getMainApplet();
		MsgBox confirm = null;
		if ( askConfirm )
			confirm = new MsgBox( new Frame(""), saveYesNo, true, false, warning );
		// The save runs when no dialog was used, or when the dialog's id field is true.
		if ( confirm == null || confirm.id )
		{
			doSaveEdit( mainApplet, layerToEdit, editedElementId, getParameter("appletReference"), 
				getParameter("frame"), geometryEdit, longUrls );

			// Returns the main applet to zoom, restores start, disables end, hides edit and drops
			// the drawn geometry.
			mainApplet.SetMouseOperation( sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE );
			faseEdit = false;
			getButton( BTN_EDIT ).setStatus( sitappletCommandButton.STATUS_INVISIBLE );
			getButton( BTN_START_EDIT ).setStatus( sitappletCommandButton.STATUS_NORMAL );
			getButton( BTN_END_EDIT ).setStatus( sitappletCommandButton.STATUS_DISABLED );
			mainApplet.ClearDrawnEntities(true);
		}
		else
		{
			mainApplet.SetMouseOperation( sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE );
			faseEdit = false;
			getButton( BTN_EDIT ).setStatus( sitappletCommandButton.STATUS_INVISIBLE );
			getButton( BTN_START_EDIT ).setStatus( sitappletCommandButton.STATUS_NORMAL );
			getButton( BTN_END_EDIT ).setStatus( sitappletCommandButton.STATUS_DISABLED );
			mainApplet.ClearDrawnEntities(true);
		}
		repaint();
		// Dialog resources are released only after the buttons have been reset.
		if ( confirm != null )
			confirm.getOwner().dispose();
	}
	
	/**
	 * Any showing tooltip is cleared first, so a click never leaves one on screen.
	 */
	public void buttonClicked( int id, MouseEvent event )
	{
		tooltipText = "";
		repaint();
		sitappletCommandButton button;
		repaintTooltip = false;
		if ( id == BTN_START_EDIT )
		{
			// layerToEdit is refreshed here. The start menu opens at the click point only when
			// some layer is editable.
			layerToEdit = findEditableLayer();
			if ( layerToEdit != null )
				editMenu.show( this, event.getPoint().x, event.getPoint().y );
		}
		else if ( id == BTN_EDIT )
		{
			sitapplet_main mainApplet = getMainApplet();
			button = getButton( BTN_EDIT );
			// The last tool is reapplied only when the edit button is NORMAL or FOCUS, meaning the
			// main applet left its editing operation. The context menu then opens without the end
			// item.
			if ( button.getStatus() == sitappletCommandButton.STATUS_NORMAL || 
				button.getStatus() == sitappletCommandButton.STATUS_FOCUS )
					mainApplet.SetMouseOperation( lastEditCommand, getMoaf(layerToEdit) );
			showContextMenu( this, event, false );
		}
		else if ( id == BTN_END_EDIT )
		{
			endEdit();
		}
		else if ( id==BTN_SNAP )
		{
			button=getButton(BTN_SNAP);
			sitapplet_main mainApplet=getMainApplet();
			// Toggle. Pressed goes to released with SnapDistance 0 and an empty label; released
			// goes to pressed with SnapDistance set to snapSize and the size shown.
			if ( button.getStatus() == sitappletCommandButton.STATUS_DOWN )
			{
				button.setStatus( sitappletCommandButton.STATUS_NORMAL );
				if ( mainApplet != null )
					mainApplet.SnapDistance = 0;
				button.setLabel( "" );
			}
			else
			{
				button.setStatus( sitappletCommandButton.STATUS_DOWN );
				if ( mainApplet != null )
					mainApplet.SnapDistance = snapSize;
				button.setLabel( "" + snapSize );
			}
			repaint();
		}
		else if ( id==BTN_SNAP_PLUS )
		{
			button=getButton(BTN_SNAP);
			sitapplet_main mainApplet=getMainApplet();
			// Capped at 100. Plus and minus also switch snapping on; for example, at 100 the size
			// stays 100 but the button is pressed and relabelled.
			if ( snapSize < 100 )
				snapSize++;
			if ( button.getStatus()!=sitappletCommandButton.STATUS_DOWN )
				button.setStatus(sitappletCommandButton.STATUS_DOWN);
			if ( mainApplet != null )
				mainApplet.SnapDistance = snapSize;
			button.setLabel( "" + snapSize );
			repaint();
		}
		else if ( id==BTN_SNAP_MINUS )
		{
			button=getButton(BTN_SNAP);
			sitapplet_main mainApplet=getMainApplet();
			// Floor of 1, so snapping through these buttons never reaches 0.
			if ( snapSize > 1 )
				snapSize--;
			if ( button.getStatus()!=sitappletCommandButton.STATUS_DOWN )
				button.setStatus( sitappletCommandButton.STATUS_DOWN );
			if ( mainApplet != null )
				mainApplet.SnapDistance = snapSize;
			button.setLabel( "" + snapSize );
			repaint();
		}
	}

	/**
	 * Stores the text and position. mouseidleEvent draws the text at tooltipX on the bottom edge;
	 * tooltipY is used only to detect pointer movement.
	 */
	public void setCurrentTooltip(int x, int y, String s)
	{
		tooltipX = x;
		tooltipY = y;
		tooltipText = s;
	}

	/**
	 * Keeps the start button in step with whether a layer is editable. While a session is open
	 * nothing changes.
	 */
	public void sitevent_LayerListChanged( sitapplet_main mainApplet )
	{
		if ( faseEdit )
			return;
		sitDisplist tmpLayer = findEditableLayer();
		sitappletCommandButton button = getButton( BTN_START_EDIT );
		
		// First case: an editable layer appears while start is disabled, so start is enabled.
		if ( tmpLayer != null && button != null && 
				button.getStatus() == sitappletCommandButton.STATUS_DISABLED )
		{
			button.setStatus( sitappletCommandButton.STATUS_NORMAL );
			repaint();
		}
		else if ( tmpLayer != null && tmpLayer != layerToEdit && button != null && 
				button.getStatus() == sitappletCommandButton.STATUS_DOWN )
		{
			if ( button.getStatus() == sitappletCommandButton.STATUS_DOWN )
				mainApplet.SetMouseOperation( sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE );
		}
		else if ( tmpLayer == null && button != null && 
				button.getStatus() != sitappletCommandButton.STATUS_DISABLED )
		{
			if ( button.getStatus() == sitappletCommandButton.STATUS_DOWN )
				mainApplet.SetMouseOperation( sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE );
			button.setStatus( sitappletCommandButton.STATUS_DISABLED );
			repaint();
		}
	}

	public void sitevent_MouseOperationChanged( sitapplet_main mainApplet, int mouseOperation, int moaf )
	{
		// Every operation change first releases start from its pressed state. It is pressed again
		// below only for a pick this editor asked for.
		sitappletCommandButton pickButton = getButton( BTN_START_EDIT );
		if ( pickButton != null && pickButton.getStatus() == sitappletCommandButton.STATUS_DOWN )
			pickButton.setStatus( sitappletCommandButton.STATUS_NORMAL );
		switch ( mouseOperation )
		{
			case sitapplet_main.MO_PICKENTITY:
				if ( pickButton != null && awaitingEditPick )
					pickButton.setStatus( sitappletCommandButton.STATUS_DOWN );
				awaitingEditPick = false;
				break;
			default:
				break;
		}
		// operations 50..55 are the geometry editing commands
		if ( faseEdit && mouseOperation >= sitapplet_main.MO_EDIT_ENTITY_FIRST && mouseOperation <= mainApplet.MO_EDIT_ENTITY_LAST )
		{
			getButton( BTN_EDIT ).setStatus( sitappletCommandButton.STATUS_DOWN );
			mainApplet.removeMouseListener( this );
			mainApplet.addMouseListener( this );
		}
		else if ( faseEdit )
		{
			getButton( BTN_EDIT ).setStatus( sitappletCommandButton.STATUS_NORMAL );
			mainApplet.removeMouseListener( this );
		}
		repaint();
	}


	/**
	 * genera il parametro Moaf dal tipo di shape del layer
	 * (1, 2 e 3 restano invariati, qualunque altro = 4)
	 */
	protected static int getMoaf(sitDisplist layerEdit)
	{
		// layerEdit must not be null, because ShapeType is read directly. Example: ShapeType 3
		// gives MOAF_DRAW_POLYLINE, and 7 falls through to MOAF_DRAW_POLYGON.
		int retVal;
		switch ( layerEdit.ShapeType )
		{
			case 1:
			retVal = sitapplet_main.MOAF_DRAW_SINGLEPOINT;
			break;
			case 2:
			retVal = sitapplet_main.MOAF_DRAW_POINTS;
			break;
			case 3:
			retVal = sitapplet_main.MOAF_DRAW_POLYLINE;
			break;
			default:
			retVal = sitapplet_main.MOAF_DRAW_POLYGON;
		}
		return retVal;
	}

	public static void doDeleteEntity( sitapplet_main mainApplet, sitDisplist layerToEdit, String entityID,
			String appletReference, String frame )
	{
		// Same URL scheme as doSaveEdit but with EDITING=D and no geometry. Example: an edit URL
		// without "?" becomes "?TableName=..&EDITING=D&IdentField=..&ElemId=..".
		String tmpUrl = mainApplet.getEditURL( indexOfLayer( mainApplet, layerToEdit ) );
		if ( tmpUrl.indexOf("?") < 0 )
			tmpUrl += "?";
		else
			tmpUrl += "&";

		tmpUrl += "TableName=" + URLEncoder.encode(layerToEdit.Tab);
		tmpUrl += "&EDITING=D";
		tmpUrl += "&IdentField=" + URLEncoder.encode( layerToEdit.Ident );
		tmpUrl += "&ElemId=" + URLEncoder.encode( entityID );
		if ( layerToEdit.Where != null && !layerToEdit.Where.equals("") && !layerToEdit.Where.equals("*") )
			tmpUrl += "&where=" + URLEncoder.encode( layerToEdit.Where );
		
		tmpUrl += "&submitURL=" + URLEncoder.encode( sitHttpReader.cutUrlParams(mainApplet.getServletURL( indexOfLayer( mainApplet, layerToEdit ))) );
		tmpUrl += "&function=updateext";
		if ( appletReference != null )
			tmpUrl += "&applet=" + URLEncoder.encode( appletReference );

		try
		{
			String tmpFrame = "edit";
			if ( frame != null )
				tmpFrame = frame;

			mainApplet.getAppletContext().showDocument( new URL( tmpUrl ), tmpFrame );		
		}
		catch ( MalformedURLException mex )
		{
			mex.printStackTrace();		
		}
	}

	public static void doEditInfo( sitapplet_main mainApplet, sitDisplist layerToEdit, String entityID,
			String appletReference, String frame )
	{
		// Same as doDeleteEntity but with EDITING=U and no G and no geometry, so only the entity's
		// attributes are addressed.
		String tmpUrl = mainApplet.getEditURL( indexOfLayer( mainApplet, layerToEdit ) );
		if ( tmpUrl.indexOf("?") < 0 )
			tmpUrl += "?";
		else
			tmpUrl += "&";

		tmpUrl += "TableName=" + URLEncoder.encode(layerToEdit.Tab);
		tmpUrl += "&EDITING=U";
		tmpUrl += "&IdentField=" + URLEncoder.encode( layerToEdit.Ident );
		tmpUrl += "&ElemId=" + URLEncoder.encode( entityID );
		if ( layerToEdit.Where != null && !layerToEdit.Where.equals("") && !layerToEdit.Where.equals("*") )
			tmpUrl += "&where=" + URLEncoder.encode( layerToEdit.Where );
		
		tmpUrl += "&submitURL=" + URLEncoder.encode( sitHttpReader.cutUrlParams(mainApplet.getServletURL( indexOfLayer( mainApplet, layerToEdit ))) );
		tmpUrl += "&function=updateext";
		if ( appletReference != null )
			tmpUrl += "&applet=" + URLEncoder.encode( appletReference );

		try
		{
			String tmpFrame = "edit";
			if ( frame != null )
				tmpFrame = frame;

			mainApplet.getAppletContext().showDocument( new URL( tmpUrl ), tmpFrame );		
		}
		catch ( MalformedURLException mex )
		{
			mex.printStackTrace();		
		}
	}

	public void sitevent_PickedEntity( sitapplet_main mainApplet, MouseEvent event, String entityId ) 
	{
		sitappletCommandButton pickButton = getButton( BTN_START_EDIT );
		// Acts only while start is pressed, meaning a pick this editor started. Other picks on the
		// map are ignored.
		if ( pickButton.getStatus() != sitappletCommandButton.STATUS_DOWN )
			return;
		if ( deletePending )
		{
			// The flag is cleared first so that a later pick does not delete again.
			deletePending = false;
			doDeleteEntity( mainApplet, layerToEdit, entityId,
					getParameter("appletReference"), getParameter("frame") );

			// After a delete or info pick the main applet goes to MO_NONE, not to zoom as in
			// endEdit.
			mainApplet.SetMouseOperation( sitapplet_main.MO_NONE, sitapplet_main.MOAF_NONE );
			faseEdit = false;
			getButton( BTN_EDIT ).setStatus( sitappletCommandButton.STATUS_INVISIBLE );
			getButton( BTN_START_EDIT ).setStatus( sitappletCommandButton.STATUS_NORMAL );
			getButton( BTN_END_EDIT ).setStatus( sitappletCommandButton.STATUS_DISABLED );
			mainApplet.ClearDrawnEntities(true);
			repaint();
		}
		else if ( infoPending )
		{
			infoPending = false;
			doEditInfo( mainApplet, layerToEdit, entityId,
					getParameter("appletReference"), getParameter("frame") );

			mainApplet.SetMouseOperation( sitapplet_main.MO_NONE, sitapplet_main.MOAF_NONE );
			faseEdit = false;
			getButton( BTN_EDIT ).setStatus( sitappletCommandButton.STATUS_INVISIBLE );
			getButton( BTN_START_EDIT ).setStatus( sitappletCommandButton.STATUS_NORMAL );
			getButton( BTN_END_EDIT ).setStatus( sitappletCommandButton.STATUS_DISABLED );
			mainApplet.ClearDrawnEntities(true);
			repaint();
		}
		else
		{
			// Opens a session on the picked entity in move-vertex mode and imports its geometry
			// into the drawing. This also happens for attribute-only edits, where geometryEdit
			// only drops the G from the later save.
			int tmpEditMoaf = getMoaf( layerToEdit );
			faseEdit = true;
			editedElementId = entityId;
			getButton( BTN_START_EDIT ).setStatus( sitappletCommandButton.STATUS_INVISIBLE );
			getButton( BTN_END_EDIT ).setStatus( sitappletCommandButton.STATUS_NORMAL );
			lastEditCommand = sitapplet_main.MO_EDIT_MOVE;
			mainApplet.SetMouseOperation( lastEditCommand, tmpEditMoaf );

			mainApplet.ImportLayerDrawnEntity( indexOfLayer( mainApplet, layerToEdit ), layerToEdit.Ident, 
					editedElementId, true );
			repaint();
		}
	}
	
	public void saved()
	{
		// Asks the main applet to reload everything through ReloadAllForced, when there is one.
		sitapplet_main mainApplet = getMainApplet();
		if ( mainApplet != null )
			mainApplet.ReloadAllForced();
	}

	/**
	 * Idle callback. It draws the pending tooltip on this applet's graphics at the bottom edge,
	 * marks it for erasing, and calls startThread again after each event.
	 */
	public void mouseidleEvent(long currentTimeMillis)
	{
		Graphics g=getGraphics();
		sitapplet_main mainApplet=getMainApplet();
		if ( g != null && mainApplet != null && !tooltipText.equals("") )
		{
			mainApplet.showToolTip(g, tooltipText, tooltipX, getBounds().height-1, this, false);
			repaintTooltip=true;
		}
		repaintTooltip=true;
		if ( idleMgr != null )
			idleMgr.startThread();		
	}

	public void stop()
	{
		// Only the idle manager's listener is removed; this applet's own motion listener stays
		// registered, so start adds back just the manager.
		if (idleMgr!=null)
		{
			removeMouseMotionListener(idleMgr);
			idleMgr.stopThread();
			idleMgr=null;
		}
		super.stop();
	}

	public void mouseDragged(MouseEvent event) 
	{
		// A move away from the point where the tooltip was set clears it. The first move after one
		// was drawn triggers a single repaint to erase it.
		if ( tooltipX != event.getPoint().x || tooltipY != event.getPoint().y )
			tooltipText = "";
		if ( repaintTooltip )
		{
			repaint();
			repaintTooltip=false;
		}
	}

	public void mouseMoved( MouseEvent event )
	{
		// Same handling as mouseDragged, for moves without a button held.
		if ( tooltipX != event.getPoint().x || tooltipY != event.getPoint().y )
			tooltipText="";
		if ( repaintTooltip )
		{
			repaint();
			repaintTooltip=false;
		}
	}

	public void mouseClicked(MouseEvent event) {}
	
	public void mousePressed(MouseEvent event) {}
	
	public void mouseReleased(MouseEvent event) 
	{
		// This listener is attached to the main applet only during entity editing operations. The
		// equality test on getModifiers also rejects right-clicks with modifier keys held.
		Component source = (Component)event.getSource();
		// modifiers 4: right mouse button
		if ( source == getMainApplet() && event.getModifiers() == MouseEvent.BUTTON3_MASK )
			showContextMenu( (Component)event.getSource(), event, true );
	}
	
	public void mouseEntered(MouseEvent event) {}
	
	public void mouseExited(MouseEvent event) {}

	/**
	 * Restarts the idle manager that stop() ended, and re-syncs the start button with the current
	 * layers on every start.
	 */
	public void start()
	{
		// The main applet may be unavailable at start, in which case the start button is left as
		// it was.
		super.start();
		if ( idleMgr == null )
		{
			idleMgr = new mouseidle_mgr(this, 1);
			idleMgr.startThread();
			// Only the manager's listener is re-added, because stop left this applet's own motion
			// listener in place.
			addMouseMotionListener(idleMgr);
		}
		sitapplet_main mainApplet = getMainApplet();
		if ( mainApplet != null )
			sitevent_LayerListChanged( mainApplet );
	}

	public boolean isEditing()
	{
		return faseEdit;
	}
	
	public void continueEdit( sitDisplist editingLayer, String editingItem )
	{
		// Reopens a session on a given layer and item without picking, in draw mode. Unlike
		// startInsertEntity it skips checkEditAvailable and does not repaint. editingLayer must
		// not be null for getMoaf, and a null editingItem makes the later save an insert.
		faseEdit = true;
		editedElementId = editingItem;
		layerToEdit = editingLayer;
		sitapplet_main mainApplet = getMainApplet();
		int moaf = getMoaf( editingLayer );
		getButton( BTN_START_EDIT ).setStatus( sitappletCommandButton.STATUS_INVISIBLE );
		getButton( BTN_END_EDIT ).setStatus( sitappletCommandButton.STATUS_NORMAL );
		lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
		if ( mainApplet != null )
			mainApplet.SetMouseOperation( lastEditCommand, moaf );
	}

}
