/*
 * A modal dialog lists the shapes highlighted in a display list and lets the user zoom to one, pan
 * to one, ask for info on one, or zoom to all of them. Every action resets a counter, sets
 * enumerationCause and asks the display list to enumerate its highlighted shapes back into
 * enumMemShape, which acts on each shape according to that cause. A list row and a shape are
 * matched only by position: row i is the (i+1)th shape enumerated, so the enumeration order must
 * be the same when listing and when acting. The last display list and row chosen are kept in
 * static fields so a reopened dialog can restore its selection.
 */
package DbMAP.satellites.dialogs;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class layersSearch
    extends Dialog
    implements MemShapeEnumerator, WindowListener
{
    /**
     * Shared by all instances and compared by reference in the constructor, so the selection is
     * restored only when the dialog is reopened on the same display list object.
     */
    private static sitDisplist lastDisplist = null;
    private static int lastSelectedIndex = -1;
    
    /**
     * Values for enumerationCause; each one picks a branch in enumMemShape.
     */
    private final int CAUSE_LIST = 0;
    private final int CAUSE_ZOOM = 1;
    private final int CAUSE_PAN = 2;
    private final int CAUSE_EXTENT = 3;
    private final int CAUSE_INFO = 4;

    List list1 = new List();
    Button Zoom = new Button();
    Button Pan = new Button();
    sitDisplist displist;
    sitapplet_main theMain;
    /**
     * One-based ordinal of the shape being enumerated; it must be zeroed before each enumeration,
     * since row matching and the 100-row cap depend on it.
     */
    int enumeratedEntities = 0;
    int enumerationCause = CAUSE_LIST;

    Checkbox chkReload = new Checkbox();
    java.awt.Button Clear = new java.awt.Button();
    java.awt.Button zoomAll = new java.awt.Button();
    /**
     * Extent as xmin, ymin, xmax, ymax; all zeros means not yet computed, so
     * zoomAll_actionPerformed fills it once per dialog and reuses it afterwards.
     */
    double[] MBR = {0, 0, 0, 0};
    Button Info = new Button();

    public layersSearch
	(Frame parent, String title, sitDisplist dislist, sitapplet_main theMain)
    {
        super(parent, title, true);
	this.displist = dislist;
	this.theMain = theMain;

	this.addWindowListener(this);
        try
        {
            initComponents();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

	// The list is filled after initComponents has laid out list1, and the saved row is applied
	// only if it still falls inside the rebuilt list.
	enumeratedEntities = 0;
	this.enumerationCause = CAUSE_LIST;
	displist.enumHilitedEntities (this.theMain, this);
	
	if (lastDisplist == this.displist &&
	    lastSelectedIndex >= 0 &&
	    lastSelectedIndex < list1.getItemCount())
	    {
	    	list1.select (lastSelectedIndex);
	    }
    }

    private Container container()
    {
        return this;
    }

    private void initComponents() throws Exception
    {
        this.setSize(new Dimension(403, 297));
        container().setBackground(SystemColor.control);
        // With a null layout every component is placed by the absolute bounds set below.
        container().setLayout(null);
        list1.setBounds(new Rectangle(8, 26, 385, 179));
        list1.addActionListener(new layersSearch_list1_actionAdapter(this));
        Zoom.setLabel("Zoom");
        Zoom.setBounds(new Rectangle(88, 207, 76, 22));
        Zoom.addActionListener(new layersSearch_Zoom_actionAdapter(this));
        Pan.setBounds(new Rectangle(166, 207, 77, 22));
        Pan.addActionListener(new layersSearch_Pan_actionAdapter(this));
        Pan.setLabel("Pan");

	chkReload.setLabel("Reload");
	// Checked by default, so Zoom, Pan, double-click and All clear the display list cache before
	// moving the view unless the user unticks it.
	chkReload.setState(true);
	chkReload.setBounds(new Rectangle(250, 210, 113, 19));
	Clear.setActionCommand("Clear");
	Clear.setLabel("Clear");
	Clear.addActionListener(new layersSearch_Clear_actionAdapter(this));
	Clear.setBounds(new Rectangle(316, 232, 77, 22));
    Clear.addActionListener(new layersSearch_Clear_actionAdapter(this));
    zoomAll.setLabel("All");
    zoomAll.setBounds(new Rectangle(239, 232, 73, 22));
    zoomAll.addActionListener(new layersSearch_zoomAll_actionAdapter(this));
    Info.setActionCommand("Info");
    Info.setLabel("Info");
    Info.setBounds(new Rectangle(8, 207, 76, 23));
    Info.addActionListener(new layersSearch_Info_actionAdapter(this));
    container().add(list1, null);
	container().add(Clear, null);
	container().add(zoomAll, null);
	container().add(Info, null);
        container().add(Zoom, null);
	container().add(chkReload, null);
        container().add(Pan, null);
    }

    // interface methods: MemShapeEnumerator
    public boolean	enumMemShape
	(MemShape shape)
    {
	enumeratedEntities ++;

	// The first shape seeds all four bounds and later ones only widen them; e.g. shapes (0,0,2,2)
	// and (1,-1,5,1) give MBR (0,-1,5,2).
	if (enumerationCause == CAUSE_EXTENT)
	{
	    if (enumeratedEntities == 1
		|| MBR[0] > shape.xmin)
		MBR[0] = shape.xmin;
	    if (enumeratedEntities == 1
		|| MBR[1] > shape.ymin)
		MBR[1] = shape.ymin;
	    if (enumeratedEntities == 1
		|| MBR[2] < shape.xmax)
		MBR[2] = shape.xmax;
	    if (enumeratedEntities == 1
		|| MBR[3] < shape.ymax)
		MBR[3] = shape.ymax;
	    return true;
	}

	if (enumerationCause == CAUSE_ZOOM ||
	    enumerationCause == CAUSE_PAN)
	{
	    // The row index is zero-based while the counter is one-based, so row 2 is acted on when
	    // the third shape arrives; false is returned once it is handled, true for every other
	    // shape.
	    if (enumeratedEntities == (list1.getSelectedIndex() + 1))
	    {
        if (chkReload.getState())
            displist.ClearCache();
		if (enumerationCause == CAUSE_ZOOM)
		    theMain.ZoomW
			(shape.xmin,
			 shape.ymin,
			 shape.xmax,
			 shape.ymax,
			 true);
		else
		{
		    // Pans to the centre of the shape's bounds, e.g. xmin 10 and xmax 30 give x 20.
		    theMain.PanTo ((shape.xmin + shape.xmax) / 2,
				   (shape.ymin + shape.ymax) / 2);
		}
		return false;
        }
	    else
		return true;
	}

  if (enumerationCause == CAUSE_INFO)
  {
    if (enumeratedEntities == (list1.getSelectedIndex() + 1))
    {
      String id = "";
      // A negative indexOfIdField means there is no id column, so fireInfo receives an empty id.
      if (displist.indexOfIdField >= 0)
        id = shape.FieldValues[displist.indexOfIdField];
      theMain.fireInfo(displist,id);

      return false;
    }
    else
      return true;
  }

	// CAUSE_LIST --> just populate the list
	if (enumeratedEntities > 100)
	{
	    list1.add
		("*** Too many selected objects..."); 
	    return false;
	}
	// Rows read "n" or "n. value", e.g. the third shape with FieldValue set becomes "3. " followed
	// by that value.
	String desc = Long.toString (enumeratedEntities);
	if (shape.FieldValue != null)
	    desc += (". " + shape.FieldValue);
	list1.add (desc);
	return true;
    }

    void Zoom_actionPerformed(ActionEvent e)
    {
	// The row is remembered even when nothing is selected, storing -1, which the constructor's
	// range check then ignores.
	lastDisplist = displist;
     lastSelectedIndex = list1.getSelectedIndex();
	
     if (list1.getSelectedIndex() >= 0)
     {
	enumeratedEntities = 0;
	enumerationCause = CAUSE_ZOOM;
	displist.enumHilitedEntities(this.theMain, this);
     }
    }
    void Info_actionPerformed(ActionEvent e)
    {
      lastDisplist = displist;
      lastSelectedIndex = list1.getSelectedIndex();
      
      if (list1.getSelectedIndex() >= 0)
      {
        enumeratedEntities = 0;
        enumerationCause = CAUSE_INFO;
        displist.enumHilitedEntities(this.theMain, this);
      }
    }

    void Pan_actionPerformed(ActionEvent e)
    {
	lastDisplist = displist;
     lastSelectedIndex = list1.getSelectedIndex();
	
     if (list1.getSelectedIndex() >= 0)
     {
	enumeratedEntities = 0;
	enumerationCause = CAUSE_PAN;
	displist.enumHilitedEntities(this.theMain, this);
     }
    }

    /**
     * An action on a list row, such as a double-click, behaves exactly like the Zoom button.
     */
    void list1_actionPerformed(ActionEvent e)
    {
	lastDisplist = displist;
     lastSelectedIndex = list1.getSelectedIndex();
	
     if (list1.getSelectedIndex() >= 0)
     {
	enumeratedEntities = 0;
	enumerationCause = CAUSE_ZOOM;
	displist.enumHilitedEntities(this.theMain, this);
     }
    }

    void zoomAll_actionPerformed(ActionEvent e)
    {
	// The extent is computed only on first use; with no highlighted shapes MBR stays all zeros,
	// ZoomW receives zeros and the next click computes again.
	if (MBR[0] == 0 &&
	    MBR[1] == 0 &&
	    MBR[2] == 0 &&
	    MBR[3] == 0)
	{
	    // compute the extent...
	    enumeratedEntities = 0;
	    enumerationCause = CAUSE_EXTENT;
	    displist.enumHilitedEntities(this.theMain, this);
	}
  if (chkReload.getState())
	  displist.ClearCache();
	
	theMain.ZoomW(MBR[0], MBR[1], MBR[2], MBR[3], true);
    }

    public void windowOpened(WindowEvent e)
    {
    }

    public void windowClosing(WindowEvent e)
    {
	// Closing from the window frame disposes the dialog, while Clear only hides it.
	this.dispose();
    }

    public void windowClosed(WindowEvent e)
    {
    }

    public void windowIconified(WindowEvent e)
    {
    }

    public void windowDeiconified(WindowEvent e)
    {
    }

    public void windowActivated(WindowEvent e)
    {
    }

    public void windowDeactivated(WindowEvent e)
    {
    }

    void Clear_actionPerformed(ActionEvent e)
    {
      // setHilite gets an empty string and two nulls, the main applet is told through
      // LayerListChanged, and the dialog is hidden rather than disposed.
      displist.setHilite ("", null, null);
	    theMain.LayerListChanged();
      this.hide();
    }
}

/**
 * Each adapter class only forwards its action event to the matching package-private handler of the
 * dialog it was built with.
 */
class layersSearch_list1_actionAdapter
    implements java.awt.event.ActionListener
{
    layersSearch adaptee;

    layersSearch_list1_actionAdapter(layersSearch adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.list1_actionPerformed(e);
    }
}

class layersSearch_Zoom_actionAdapter
    implements java.awt.event.ActionListener
{
    layersSearch adaptee;

    layersSearch_Zoom_actionAdapter(layersSearch adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.Zoom_actionPerformed(e);
    }
}

class layersSearch_Pan_actionAdapter
    implements java.awt.event.ActionListener
{
    layersSearch adaptee;

    layersSearch_Pan_actionAdapter(layersSearch adaptee)
    {
        this.adaptee = adaptee;
    }

    public void actionPerformed(ActionEvent e)
    {
        adaptee.Pan_actionPerformed(e);
    }
}

class layersSearch_zoomAll_actionAdapter
    implements java.awt.event.ActionListener
{
    layersSearch adaptee;
    layersSearch_zoomAll_actionAdapter(layersSearch adaptee)
    {
	this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
	adaptee.zoomAll_actionPerformed(e);
    }
}

class layersSearch_Clear_actionAdapter
    implements java.awt.event.ActionListener
{
    layersSearch adaptee;
    layersSearch_Clear_actionAdapter(layersSearch adaptee)
    {
	this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
	adaptee.Clear_actionPerformed(e);
    }
}

class layersSearch_Info_actionAdapter
    implements java.awt.event.ActionListener
{
    layersSearch adaptee;
  
    layersSearch_Info_actionAdapter(layersSearch adaptee)
    {
      this.adaptee = adaptee;
    }
    public void actionPerformed(ActionEvent e)
    {
      adaptee.Info_actionPerformed(e);
    }
}
