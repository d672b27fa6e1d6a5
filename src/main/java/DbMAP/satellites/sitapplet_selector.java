package DbMAP.satellites;

import DbMAP.satellites.utils.sitappletCommandButton;
import DbMAP.satellites.utils.sitappletCommandButtonContainer;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MsgBox;
import DbMAP.utils.drawing.Drawer;
import DbMAP.utils.drawing.lineDrivers.custom.bufferedLine;
import DbMAP.utils.drawing.lineDrivers.customLineDrawer;
import DbMAP.utils.mouseidleListener;
import DbMAP.utils.mouseidle_mgr;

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
import java.util.Vector;

/**
 * This satellite applet provides an easy way of selecting
 * a perimeter or point and it then selects objects which
 * are located within that perimeter (or near the center
 * of the point).
 * The type of operation is chosen from a popup menu with
 * four entries, or in quick mode a single button starts
 * drawing points right away.
 *
 * @see sitapplet_main#selectByEditedEntity
 */


public class sitapplet_selector extends sitapplet_base implements sitappletCommandButtonContainer, ActionListener, mouseidleListener, MouseMotionListener, MouseListener {

	// Indicates whether the current layer lock is released before selecting
	private boolean ignoreCurrentLayer = false;
	// Quick mode: one click starts drawing points and the selection runs as soon as an entity is drawn
	private boolean quickMode = false;
	// Shall we remove the previous hilites
	private boolean removePreviousHilites = false;

	private Vector commandButtons = new Vector();

	// The size of the buffer (0 means no buffer) - may be negative if zoom independent
	private double bufferSize = 0;

	public String tooltipStart = "";
	public String tooltipEdit = "";

	// Entries in the start-selecting menu
	public  String mnuDrawPoint = "Select by points";
	public  String mnuDrawPolyline = "Select by polyline";
	public  String mnuDrawPolygon = "Select by polygon";
	public  String mnuSelectEntity = "Select by existing entity";

	// Entries in the edit-the-selection and edit-the buffer popup-menu
	public  String mnuEditMoveVtxs = "Move vertexes";
	public  String mnuEditInsertVtxs = "Insert vertexes";
	public  String mnuEditDeleteVtxs = "Delete vertexes";
	public  String mnuEditDraw = "Continue drawing";
	public  String mnuEditNewPerimeter = "New perimeter";
	public  String mnuEditPickBuffer = "Pick buffer";
	public  String mnuEditSetBuffer = "Set buffer";
	public  String mnuEditNoBuffer = "Remove buffer";
	public  String mnuEditOK = "OK";
	public  String mnuEditCANCEL = "CANCEL";

	private final int selectButtonId = 1;
     private final int editButtonId = 3;

	private int buttonsWidth = 0;
	private int buttonY = 0;
	private PopupMenu menu = null;

	private MenuItem drawPointItem = null;
	private MenuItem drawPolylineItem = null;
	private MenuItem drawPolygonItem = null;
	private MenuItem selectEntityItem = null;

     private PopupMenu contextMenu = new PopupMenu();

     // The component the context menu was last added to
     Component lastContainerForContextMenu = null;
 
     private boolean editing = false;

     // Indicates whether we're picking a buffer size with the mouse
     private boolean pickingBuffer = false;
     
     // The edit type passed along with the drawing mouse operations
     int currentEditType = sitapplet_main.MOAF_DRAW_POLYGON;

     // Indicates whether we're selecting an existing entity
     private boolean selectingEntity = false;

     // The last edit command used. We need this to resume it when the user
     // clicks the "edit button".
     int lastEditCommand = 0;

	// The class which is responsible for telling us if we had a mouse idle
	private mouseidle_mgr idleMgr = null;
	
	// True if we're currently displaying a tooltip 
	private boolean tooltipShown = false;

	// The string which is the current tooltip 
	private String tooltipText = "";
 	
 	private int tooltipX = 0;
 	private int tooltipY = 0;

	/**
	 * An empty parameter value is returned as is, not replaced by the default.
	 */
	public String  getParameterWithDefault(String  param, String  defValue) {
          String  ret = getParameter(param);
          if (ret == null) ret = defValue;
          return ret;
	}

	public void init() {
          super.init();

          // Only "Y", in any case, enables these flags; an absent parameter leaves them off.
          removePreviousHilites = "Y".equalsIgnoreCase(getParameter("removePreviousHilites"));
          ignoreCurrentLayer = "Y".equalsIgnoreCase(getParameter("ignoreCurrentLayer"));
          quickMode = "Y".equalsIgnoreCase(getParameter("quickMode"));
          // The value must parse as a double; a negative value makes the buffer zoom independent.
          if (getParameter("bufferSize") != null) bufferSize = (Double.valueOf(getParameter("bufferSize"))).doubleValue();
          
          // Precedence is applet parameter, then localized string, then the field's built-in text.
          tooltipStart = getParameterWithDefault("tooltipStart", getLocalizedString("sitapplet_selector.tooltipStart", tooltipStart));
          tooltipEdit = getParameterWithDefault("tooltipEdit", getLocalizedString("sitapplet_selector.tooltipEdit", tooltipEdit));
          
          // Set up the buttons and menus
                    
          mnuDrawPoint = getParameterWithDefault("mnuDrawPoint", getLocalizedString("sitapplet_selector.mnuDrawPoint", mnuDrawPoint));
          mnuDrawPolyline = getParameterWithDefault("mnuDrawPolyline", getLocalizedString("sitapplet_selector.mnuDrawPolyline", mnuDrawPolyline));
          mnuDrawPolygon = getParameterWithDefault("mnuDrawPolygon", getLocalizedString("sitapplet_selector.mnuDrawPolygon", mnuDrawPolygon));
          mnuSelectEntity = getParameterWithDefault("mnuSelectEntity", getLocalizedString("sitapplet_selector.mnuSelectEntity", mnuSelectEntity));
          mnuEditMoveVtxs = getParameterWithDefault("mnuEditMoveVtxs", getLocalizedString("sitapplet_selector.mnuEditMoveVtxs", mnuEditMoveVtxs));
          mnuEditInsertVtxs = getParameterWithDefault("mnuEditInsertVtxs", getLocalizedString("sitapplet_selector.mnuEditInsertVtxs", mnuEditInsertVtxs));
          mnuEditDeleteVtxs = getParameterWithDefault("mnuEditDeleteVtxs", getLocalizedString("sitapplet_selector.mnuEditDeleteVtxs", mnuEditDeleteVtxs));
          mnuEditDraw = getParameterWithDefault("mnuEditDraw", getLocalizedString("sitapplet_selector.mnuEditDraw", mnuEditDraw));
          mnuEditNewPerimeter = getParameterWithDefault("mnuEditNewPerimeter", getLocalizedString("sitapplet_selector.mnuEditNewPerimeter", mnuEditNewPerimeter));
          mnuEditSetBuffer = getParameterWithDefault("mnuEditSetBuffer", getLocalizedString("sitapplet_selector.mnuEditSetBuffer", mnuEditSetBuffer));
          mnuEditPickBuffer = getParameterWithDefault("mnuEditPickBuffer", getLocalizedString("sitapplet_selector.mnuEditPickBuffer", mnuEditPickBuffer));
          mnuEditNoBuffer = getParameterWithDefault("mnuEditNoBuffer", getLocalizedString("sitapplet_selector.mnuEditNoBuffer", mnuEditNoBuffer));
          mnuEditOK = getParameterWithDefault("mnuEditOK", getLocalizedString("sitapplet_selector.mnuEditOK", mnuEditOK));
          mnuEditCANCEL = getParameterWithDefault("mnuEditCANCEL", getLocalizedString("sitapplet_selector.mnuEditCANCEL", mnuEditCANCEL));
          
		menu = new PopupMenu();
		drawPointItem = new MenuItem(mnuDrawPoint);
		drawPolylineItem = new MenuItem(mnuDrawPolyline);
		drawPolygonItem = new MenuItem(mnuDrawPolygon);
		selectEntityItem = new MenuItem(mnuSelectEntity);

		menu.add(drawPointItem);
		menu.add(drawPolylineItem);
		menu.add(drawPolygonItem);
		// AWT draws a "-" item as a separator.
		menu.add(new MenuItem("-"));
		menu.add(selectEntityItem);

          drawPointItem.addActionListener(this);
          drawPolylineItem.addActionListener(this);
          drawPolygonItem.addActionListener(this);
          selectEntityItem.addActionListener(this);

		// The popup must belong to this component before menu.show can use it.
		add(menu);

	   sitapplet_base.cleanupMenu(menu);
	   
	   Class us = getClass();

          // This is the first button - for starting a selection
          sitappletCommandButton	selectButton = 
          		new sitappletCommandButton(selectButtonId,
          			this, 
          			this, 
          			buttonsWidth, 
          			buttonY, 
          			0, 
          			0, 
          			quickMode?us.getResource("sitapplet_selector_quick.gif"):
          				us.getResource("sitapplet_selector.gif"), 
          			null, 
          			null, 
          			null, 
          			tooltipStart);

          commandButtons.addElement(selectButton);

          // This is the second button - for editing the current selection
          sitappletCommandButton	editButton = 
          		new sitappletCommandButton(editButtonId,
          			this, 
          			this, 
          			buttonsWidth, 
          			buttonY, 
          			0, 
          			0, 
          			quickMode?us.getResource("sitapplet_selector_quick.gif"):
          				us.getResource("sitapplet_selector_opt.gif"), 
          			null, 
          			null, 
          			null, 
          			tooltipEdit);

          // -2: disabled
          editButton.setStatus(sitappletCommandButton.STATUS_INVISIBLE);
          
          commandButtons.addElement(editButton);

          buttonsWidth += editButton.getWidth();

		// The idle manager must also receive mouse motion to detect idleness; it is torn down in
		// stop.
		idleMgr = new mouseidle_mgr(this, 1L);
		idleMgr.startThread();
		addMouseMotionListener(idleMgr);
          addMouseMotionListener(this);
	}
	
	/**
	 * Returns the index of the specified layer in the map.
	 */
	private static int indexOfLayer(sitapplet_main applet, sitDisplist layer) {
		for (int i = 0; i < applet.NumOfSdoLayers; i++) {
			if (applet.SDOLayer[i] == layer)
				return i;
		}

		// Layers are compared by identity; -1 when the layer is not in the list.
		return -1;
	}

	/**
	 * Returns a suitable edit mode based on the shape type of the current layer.
	 */
	private static int editTypeForLayer(sitapplet_main applet) {
          for (int i = 0; i < applet.NumOfSdoLayers; i++) {
  			// The first current, visible, in-zoom layer decides; shape types map to the menu edit
  			// types: 0 to polygon (4), 1 and 2 to points (2), 3 to polyline (3).
  			if (applet.SDOLayer[i].Current && !applet.SDOLayer[i].OutOfZoom && applet.SDOLayer[i].On) {
  				switch (applet.SDOLayer[i].ShapeType) {
  					case 0:
  						return sitapplet_main.MOAF_DRAW_POLYGON;
  					case 1:
  						return sitapplet_main.MOAF_DRAW_POINTS;
  					case 2:
  						return sitapplet_main.MOAF_DRAW_POINTS;
  					case 3:
                              return sitapplet_main.MOAF_DRAW_POLYLINE;
  					default:
  						break;
  				}
  			}
  		}
              
         // No visible current layer with a known shape type
         return sitapplet_main.MOAF_DRAW_POLYGON;
	}
		
	private sitDisplist findCurrentLayer() {
		sitDisplist	cur = null;
		sitapplet_main applet = getMainApplet();
		
		if (applet != null) {
			sitDisplist SDOLayer[] = applet.SDOLayer;
		
          	// Union layers and layers without Ident are skipped, unlike in editTypeForLayer, so
          	// the two may pick different layers; null when none qualifies.
          	for (int i = 0; cur == null && i < applet.NumOfSdoLayers; i++)
          		if (SDOLayer[i].UnionType == null && SDOLayer[i].Current && !SDOLayer[i].OutOfZoom && SDOLayer[i].On && SDOLayer[i].Ident != null)
          			cur = SDOLayer[i];
		}
		
		return cur;
	}

	private sitappletCommandButton getButton(int what) {
		for (int i = 0; i < commandButtons.size(); i++) {
          	if (((sitappletCommandButton)commandButtons.elementAt(i)).getID() == what)
          		return (sitappletCommandButton)commandButtons.elementAt(i);
          }

          return null;
	}
	
     /**
      * Skips AWT's default background clear; paint fills the uncovered areas itself.
      */
     public void update(Graphics g) {
		paint(g); 		
     }

	public void paint(Graphics g) {

          super.paint(g);

          // Clear remaining space on the right
          if (buttonsWidth < getBounds().width) {
               Color c = g.getColor();
               g.setColor(getBackground());
               g.fillRect(buttonsWidth, 0, getBounds().width - buttonsWidth, getBounds().height);
               g.setColor(c);
          }

          // Clear remaining space on the bottom(this should never be necessary)
          if (buttonY + ((sitappletCommandButton)commandButtons.elementAt(0)).getHeight() < getBounds().height) {
               Color c = g.getColor();
               g.setColor(getBackground());
               g.fillRect(0, ((sitappletCommandButton)commandButtons.elementAt(0)).getHeight(), getBounds().width, getBounds().height);
               g.setColor(c);
          }

          for (int i = 0; i < commandButtons.size(); i++)
               ((sitappletCommandButton)commandButtons.elementAt(i)).paintButton(g);
	}

     /**
      * Handles the commands of the selection menu and of the edit context menu.
      */

	public void actionPerformed(ActionEvent e) {
          sitapplet_main mainM = getMainApplet();

		if (mainM != null) {
			if (e.getSource() == selectEntityItem) {
				
	               selectingEntity = true;     
	
				mainM.SetMouseOperation(sitapplet_main.MO_PICKENTITY, sitapplet_main.MOAF_NONE);
			} else if (e.getSource() == drawPolygonItem) {
                    // All three draw items start mode 50 and differ only in edit type: polygon 4,
                    // polyline 3, points 2.
                    currentEditType = sitapplet_main.MOAF_DRAW_POLYGON;
                    editing = true;
                    // The select button stays disabled while editing and is re-enabled by
                    // finishEdit or cancelEdit.
                    getButton(selectButtonId).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
                    lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
                    mainM.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, currentEditType); 

                    repaint();
               } else if (e.getSource() == drawPolylineItem) {
                    currentEditType = sitapplet_main.MOAF_DRAW_POLYLINE;
                    editing = true;
                    getButton(selectButtonId).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
                    lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
                    mainM.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, currentEditType); 

                    repaint();
               } else if (e.getSource() == drawPointItem) {
                    currentEditType = sitapplet_main.MOAF_DRAW_POINTS;
                    editing = true;
                    getButton(selectButtonId).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
                    lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
                    mainM.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, currentEditType); 

                    repaint();
	          } else if (e.getActionCommand() == mnuEditMoveVtxs) {
	          	lastEditCommand = sitapplet_main.MO_EDIT_MOVE;
	               mainM.SetMouseOperation(sitapplet_main.MO_EDIT_MOVE, currentEditType);
	          } else if (e.getActionCommand() == mnuEditDeleteVtxs) {
	          	lastEditCommand = sitapplet_main.MO_EDIT_DELETE;
	               mainM.SetMouseOperation(sitapplet_main.MO_EDIT_DELETE, currentEditType);
	          } else if (e.getActionCommand() == mnuEditInsertVtxs) {
	          	lastEditCommand = sitapplet_main.MO_EDIT_INSERT;
	               mainM.SetMouseOperation(sitapplet_main.MO_EDIT_INSERT, currentEditType);
	          } else if (e.getActionCommand() == mnuEditDraw) {
	          	lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
	               mainM.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, currentEditType);
	          } else if (e.getActionCommand() == mnuEditNewPerimeter) {
	               final MemShape drawnEntity = mainM.GetDrawnEntity();
	               
	               if (drawnEntity != null) {               	
	               	// With no drawn entity this item does nothing.
	               	drawnEntity.closeLastPerimeter();
		               lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
	               	mainM.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, currentEditType);
	               }
	          } else if (e.getActionCommand().startsWith(mnuEditSetBuffer)) {
					MsgBox bufferBox = new MsgBox(new Frame(""), "New buffer offset:", true, true, "Set buffer", String.valueOf(bufferSize));
					bufferBox.dispose();
					bufferBox.getOwner().dispose();

					// The typed text is applied only when bufferBox.id is set; text that does not parse
					// as a double sets the buffer to 0, meaning no buffer.
					if (bufferBox.id) {
						try {
							bufferSize = (Double.valueOf(bufferBox.TheText)).doubleValue();
						} catch (Exception ex) {
							bufferSize = 0;
						}

	                   	mainM.repaint();
					}
	          } else if (e.getActionCommand().startsWith(mnuEditPickBuffer)) {
	                pickingBuffer = true;
	                mainM.SetMouseOperation(sitapplet_main.MO_DELTA_X_Y, sitapplet_main.MOAF_NONE);
           	} else if (e.getActionCommand().startsWith(mnuEditNoBuffer)) {
					bufferSize = 0;
                	mainM.repaint();
			} else if (e.getActionCommand() == mnuEditOK) {
                        finishEdit(mainM, true);
			} else if (e.getActionCommand() == mnuEditCANCEL) {
                        cancelEdit(mainM, true);
	          }
          }
     }

     /**
      * Indicates that we shall cancel the editing of the entity and not select
      * anything.
      *
      * @param mainM The main applet
      * @param mouseModeChanged true if the mouse operation shall be reset to selecting
      */
     private void cancelEdit(sitapplet_main mainM, boolean mouseModeChanged) {
          if (mouseModeChanged)
     		mainM.SetMouseOperation(sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE);
		editing = false;
		getButton(editButtonId).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
		getButton(selectButtonId).setStatus(sitappletCommandButton.STATUS_NORMAL);
          mainM.ClearDrawnEntities(true);
          repaint();
          // Stops routing right clicks on the map to the context menu.
          mainM.removeMouseListener(this);
     }

     /**
      * Indicates that we shall finish the editing of the entity and select
      * the objects it covers.
      *
      * @param mainM The main applet
      * @param mouseModeChanged true if the mouse operation and the buttons shall be reset
      */
     private void finishEdit(sitapplet_main mainM, boolean mouseModeChanged) {
          // The lock is cleared before selecting and is not restored here.
          if (ignoreCurrentLayer) mainM.currentLayerLock = false;

          // Old hilites are cleared before selecting so the new ones are not removed with them.
          if (removePreviousHilites)
              for (int i = 0; i < mainM.NumOfSdoLayers; i++)
                  if (mainM.SDOLayer[i].isHilited())
                      mainM.SDOLayer[i].setHilite("", null, null);
          
          // A negative buffer is given in screen units and is converted to map units here, e.g.
          // bufferSize -10 with zoom factor 2 gives 5; a positive buffer is used unchanged.
          double finalBuffer = bufferSize;
          
          // Determine if the buffer is zoom independent
          if (finalBuffer < 0) finalBuffer = (-finalBuffer) / mainM.getZoomF();
 	                                                  	                    

          // Select the objects and repaint and inform that we're done
          mainM.selectByEditedEntity(finalBuffer);
          
          // When false, editing and the drawing mode stay in effect, so quick mode can keep
          // selecting with each newly drawn entity.
          if (mouseModeChanged) {
 			mainM.SetMouseOperation(sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE);
			editing = false;
			getButton(editButtonId).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
			getButton(selectButtonId).setStatus(sitappletCommandButton.STATUS_NORMAL);
                    mainM.removeMouseListener(this);
          }
          // The drawn entity is cleared in both cases, after the selection has used it.
          mainM.ClearDrawnEntities(true);
          repaint();
     }
     
     /**
      * Shows a popup-menu relative to the component. This method adds the popupmenu
      * and removes the old one, if applicable.
      */
     private void showContextMenu(Component container, MouseEvent e) {
          // The menu is rebuilt on each show so check marks and buffer labels reflect the current
          // lastEditCommand and bufferSize.
          contextMenu.removeAll();

          // Insert new entries
          MenuItem insert= (lastEditCommand == sitapplet_main.MO_EDIT_INSERT)?new CheckboxMenuItem(mnuEditInsertVtxs, true):new MenuItem(mnuEditInsertVtxs);
          insert.addActionListener(this);
          contextMenu.add(insert);

          MenuItem move = (lastEditCommand == sitapplet_main.MO_EDIT_MOVE)?new CheckboxMenuItem(mnuEditMoveVtxs, true):new MenuItem(mnuEditMoveVtxs);
          move.addActionListener(this);
          contextMenu.add(move);

          MenuItem delete= (lastEditCommand == sitapplet_main.MO_EDIT_DELETE)?new CheckboxMenuItem(mnuEditDeleteVtxs, true):new MenuItem(mnuEditDeleteVtxs);
          delete.addActionListener(this);
          contextMenu.add(delete);

          MenuItem draw= (lastEditCommand == sitapplet_main.MO_EDIT_DRAW)?new CheckboxMenuItem(mnuEditDraw, true):new MenuItem(mnuEditDraw);
          draw.addActionListener(this);
          contextMenu.add(draw);

          MenuItem newPerim = new MenuItem(mnuEditNewPerimeter);
          newPerim.addActionListener(this);
          contextMenu.add(newPerim);

          contextMenu.add(new MenuItem("-"));

          // Only a positive buffer is shown in the label; a negative, zoom-independent one is not.
          MenuItem setBuffer = new MenuItem(mnuEditSetBuffer + (bufferSize > 0?((" (") + (bufferSize) + (")")):""));
          setBuffer.addActionListener(this);
          contextMenu.add(setBuffer);
          

          MenuItem pickBuffer = new MenuItem(mnuEditPickBuffer + (bufferSize > 0?((" (") + (bufferSize) + (")")):""));
     	pickBuffer.addActionListener(this);
          
          contextMenu.add(pickBuffer);

          // The remove item appears only for a positive buffer.
          if (bufferSize > 0) {
             	MenuItem noBuffer = new MenuItem(mnuEditNoBuffer);
               noBuffer.addActionListener(this);
               contextMenu.add(noBuffer);
          }

          contextMenu.add(new MenuItem("-"));
          MenuItem ok = new MenuItem(mnuEditOK);
          ok.addActionListener(this);
          contextMenu.add(ok);
          
          MenuItem cancel = new MenuItem(mnuEditCANCEL);
          cancel.addActionListener(this);
          contextMenu.add(cancel);

          // Remove previous popup menu from its parent and add the new one
          if (lastContainerForContextMenu != null) lastContainerForContextMenu.remove(contextMenu);
          container.add(contextMenu);
          lastContainerForContextMenu = container;
          
          sitapplet_base.cleanupMenu(contextMenu);

          contextMenu.show(container, e.getPoint().x, e.getPoint().y);
     }

 	public void buttonClicked(int id, MouseEvent ev) {

 		// Any button click drops the pending tooltip.
 		tooltipText = "";
 		repaint();
		tooltipShown = false;

		if (id == selectButtonId) {
		
			if (quickMode) {
				sitapplet_main mainM = getMainApplet();
				
				if (mainM != null) {
					currentEditType = sitapplet_main.MOAF_DRAW_POINTS;
					editing = true;
					getButton(selectButtonId).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
					lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
					mainM.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, currentEditType); 
					repaint();
				}
			} else
				menu.show(this, ev.getPoint().x, ev.getPoint().y);
		} else if (id == editButtonId) {
			sitapplet_main mainM = getMainApplet();						
			sitappletCommandButton b = getButton(editButtonId);
			
			// The last edit command is resumed only when the edit button has status 0 or 2; the
			// menu is shown in every case.
			if (b.getStatus() == sitappletCommandButton.STATUS_NORMAL || b.getStatus() == sitappletCommandButton.STATUS_FOCUS)
				mainM.SetMouseOperation(lastEditCommand, currentEditType);

			showContextMenu(this, ev);
		}
	}

	public void setCurrentTooltip(int x, int y, String thisTip) {
		tooltipX = x;
		tooltipY = y;
		tooltipText = thisTip;
	}
	
	public void sitevent_MouseOperationChanged(sitapplet_main mainM, int what, int how) {
		
		// Take care of the select button
		sitappletCommandButton b = getButton(selectButtonId);
		
		// Any mode change clears the select button's active state; mode 4 may set it again below.
		if (b != null && b.getStatus() == sitappletCommandButton.STATUS_DOWN)
			b.setStatus(sitappletCommandButton.STATUS_NORMAL);
		
		// Leaving mode 3 ends buffer picking, so later delta events no longer change bufferSize.
		if (pickingBuffer && what != sitapplet_main.MO_DELTA_X_Y) pickingBuffer = false;
		
		switch (what) {
		
			case sitapplet_main.MO_PICKENTITY:			
				// Marks the select button so the next picked entity is imported as the selection
				// perimeter.
				if (b != null && selectingEntity)
					b.setStatus(sitappletCommandButton.STATUS_DOWN);
				
				selectingEntity = false;
				break;
			default:
				break;
		}
		
		if (editing) {
			// Operations 50 to 55 are the drawing and node editing modes
			if (what < 50 || what > 55) {
                    // In quick mode, leaving the drawing modes ends the edit outright; otherwise
                    // the edit button stays enabled so the edit can be resumed.
                    if (quickMode) {
                        cancelEdit(mainM, false);
                    } else {
					getButton(editButtonId).setStatus(sitappletCommandButton.STATUS_NORMAL);
		     		mainM.removeMouseListener(this);
                    }
			} else {
				getButton(editButtonId).setStatus(sitappletCommandButton.STATUS_DOWN);
				// Removing before adding keeps this listener registered only once, since AWT
				// accepts the same listener twice.
				mainM.removeMouseListener(this);
				mainM.addMouseListener(this);
			}
		}
		
		repaint();
	}
	
	public void	sitevent_PickedEntity(sitapplet_main mainM, MouseEvent ev, String ident) {

		// Status 1 is set only when mode 4 starts after "Select by existing entity", so other
		// picks are ignored, as are picks while no current layer can be imported from.
		if (getButton(selectButtonId).getStatus() == sitappletCommandButton.STATUS_DOWN && findCurrentLayer() != null) {

               currentEditType = editTypeForLayer(mainM);

               editing = true;
               getButton(selectButtonId).setStatus(sitappletCommandButton.STATUS_INVISIBLE);
			lastEditCommand = sitapplet_main.MO_EDIT_DRAW;
               // Mode 50 is entered before the import so the imported entity is edited as a
               // drawing; switching to mode 0 afterwards leaves the edit button enabled instead of
               // active.
               mainM.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, currentEditType);
               mainM.ImportLayerDrawnEntity(indexOfLayer(mainM, findCurrentLayer()), findCurrentLayer().Ident, ident, true); 
               
               mainM.SetMouseOperation(sitapplet_main.MO_NONE, sitapplet_main.MOAF_NONE);
               repaint();
		}		
     }

     /**
      * Reloads all layers of the main applet after a save.
      */

     public void	saved() {
          sitapplet_main mainM = getMainApplet();

          if (mainM != null)
          	mainM.ReloadAllForced();
     }

     /**
      * Called by the class which detects mouse idle events
      *
      * @see mouseidle_mgr
      */

     public void mouseidleEvent(long dummy1) {

          Graphics g = getGraphics();
          sitapplet_main mainM = getMainApplet();

          if (g != null && mainM != null && !tooltipText.equals("")) {
               // The tooltip is anchored at the bottom edge, not at tooltipY.
               mainM.showToolTip(g, tooltipText, tooltipX, getBounds().height - 1, this, false);
               tooltipShown = true;
          }

		// Set even when nothing was drawn, so the next mouse move repaints and clears any stale
		// tooltip.
		tooltipShown = true;
		if (g != null)
			g.dispose();
		// The idle thread is started again after every idle event.
		if (idleMgr != null)
			idleMgr.startThread();
     }

     public void stop() {

          if (idleMgr != null) {
               removeMouseMotionListener(idleMgr);            
               // idleMgr is nulled so a late idle event cannot restart the thread.
               idleMgr.stopThread();
               idleMgr = null;
          }

          super.stop();
     }

     public void mouseDragged(java.awt.event.MouseEvent e) {

          // Moving away from where the tooltip was set discards it; a repaint erases it only if it
          // was drawn.
          if (tooltipX != e.getPoint().x || tooltipY != e.getPoint().y)
               tooltipText = "";

          if (tooltipShown) {
			repaint();
			tooltipShown = false;
          }
     }

     public void mouseMoved(java.awt.event.MouseEvent e) {

          if (tooltipX != e.getPoint().x || tooltipY != e.getPoint().y)
               tooltipText = "";

          if (tooltipShown) {
			repaint();
			tooltipShown = false;
          }
     }

     public void sitevent_DeltaSelected(sitapplet_main mainM, double dx, double dy) {
     	if (pickingBuffer) {
     		// The drag distance becomes the buffer, e.g. dx 3 and dy 4 give 5; the result is never
     		// negative, so a picked buffer always scales with zoom.
     		bufferSize = Math.sqrt(dx*dx + dy*dy);
			mainM.repaint();
     	}
     }

     public void mouseClicked(java.awt.event.MouseEvent e) {}
     public void mousePressed(java.awt.event.MouseEvent e) {}

     public void mouseReleased(java.awt.event.MouseEvent e) {

           // Show popup menu by right click
           if (e.getSource() == getMainApplet() && e.getModifiers() == java.awt.event.MouseEvent.BUTTON3_MASK) {
          	showContextMenu((Component)e.getSource(), e);
          }
     }

     public void mouseEntered(java.awt.event.MouseEvent e) {}
     public void mouseExited(java.awt.event.MouseEvent e) {}
     public void sitevent_DrawnEntityListChanged(sitapplet_main applet) {
            // In quick mode the selection runs as soon as any drawn entity exists, without the OK
            // item.
            if (editing && quickMode && applet.GetDrawnEntity() != null)
                finishEdit(applet, false);
     }

	public void sitevent_Painting(sitapplet_main mainM, Graphics g) {

		// The entity currently being drawn
		final MemShape drawnEntity = mainM.GetDrawnEntity();
		
		// Nothing is drawn while not editing or with no buffer.
		if (editing && drawnEntity != null && bufferSize != 0) {

			// Converts the buffer to screen units, the reverse of finishEdit: a positive 5 at zoom
			// factor 3 becomes 15, a negative -15 is taken as 15 directly.
			double	screenBuffer = bufferSize;
			
			// Determine if the buffer is zoom independent
			if (screenBuffer < 0) screenBuffer = screenBuffer * -1;
			else					  
				screenBuffer *= mainM.getZoomF();
		
			customLineDrawer lineDrawer = new bufferedLine(mainM.HiliteColor);
    		lineDrawer.beginJob(mainM.canIUseJava2D(), "", "", g);

    		// The buffer is drawn as a line twice the radius wide, so 15 becomes 30 pixels; the
    		// cast truncates fractions.
    		Drawer.drawEntity(g, drawnEntity, mainM, 3, 7, (int)(2*screenBuffer), null, false, false, false, 
    			mainM.HiliteColor, false, false, null, lineDrawer, -1, false);

            lineDrawer.endJob(g);
		}
	}

}
