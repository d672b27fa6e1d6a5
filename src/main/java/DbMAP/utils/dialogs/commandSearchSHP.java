/*
 * A modal two-step search dialog over the attribute fields of the map's current layer. The
 * constructor picks the first layer flagged Current and fills the field list from its table. The
 * first OK press (labelled Next) moves to choosing a comparison and typing a value. The second
 * press builds a field|operator|value filter and hands it to doSearch, which hilites the matches
 * and walks them back through enumMemShape to gather their bounding rectangle in MBR for the zoom.
 * setOkNext keeps the OK button's label and enabled state in step with the stage and the field
 * selection.
 */
package DbMAP.utils.dialogs;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Label;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.IOException;
import java.util.Vector;

import shapedisplist.shapefile2displist;

public class commandSearchSHP extends Dialog implements WindowListener, MemShapeEnumerator {
  Button btnOk = new Button();
  Button btnCancel = new Button();
  Choice searchList = new Choice();
  Choice  searchMode = new Choice();
  Label fieldPrompt = new Label();
  Label valueLabel = new Label();
  Label messageLabel = new Label();
  TextField searchValue = new TextField();
  Checkbox chkPreserveZoom = new Checkbox();
  Checkbox chkRealoadLayer = new Checkbox();
  String[] operators = new String[] {"CONTAINS", "EQUAL", "STARTS"};
  String[] operatorsDesc = new String[] {" contains ", " equals ", " begin with "};
  sitDisplist theLayer = null;
  sitapplet_main mainApplet = null;
  Vector fieldList;
  int selectedField;
  double[] MBR = new double[4];
  int enumeratedEntities;
  // 0 = choosing the field, 1 = entering the value
  private int stage = 0;
  
  /**
   * If no layer is Current, or its fields can't be read, the field list stays empty, and setOkNext
   * then leaves OK disabled, so doSearch is not reached with a null layer.
   */
  public commandSearchSHP(Frame parent, sitapplet_main mainApplet) {
    super(parent, "Search", true);
    this.mainApplet = mainApplet;
    addWindowListener(this);
       try {
         initComponents();
       }
       catch(Exception e) {
         e.printStackTrace();
       }
    // The loop condition ends the scan as soon as theLayer is assigned, so the first Current layer
    // wins.
    for (int i = 0; theLayer == null && i < mainApplet.NumOfSdoLayers; i++) {
      if (mainApplet.SDOLayer[i].Current)
        theLayer = mainApplet.SDOLayer[i];
    }
    if (theLayer != null) {
      try {
        // A failed read is swallowed; fieldList stays null and the field list stays empty.
        fieldList = shapefile2displist.getFieldList(theLayer.Tab);
      } catch (IOException e) {
      }
      if (fieldList != null) {
        for (int i = 0; i < fieldList.size(); i++)
          searchList.add((String)fieldList.elementAt(i));
      }
    }
    searchMode.add("Contains");
    searchMode.add("Equal to");
    searchMode.add("Starts with");
    searchMode.select(0);
    // Called by hand so the OK button starts in a consistent state: disabled with an empty list,
    // otherwise labelled Next.
    fieldList_itemStateChanged(null);
    // Stage 0 shows only the field list; the value widgets appear when stage 1 begins.
    valueLabel.setVisible(false);
    searchValue.setVisible(false);
  }

  private Container container() {
    return this;
  }

  private void initComponents() throws Exception  {
    this.container().setBackground(SystemColor.control);
    this.setSize(new Dimension(410, 190));
    btnOk.setActionCommand("btnOk");
    // setOkNext replaces this label during construction.
    btnOk.setLabel("undefined");
    btnOk.setBounds(new Rectangle(235, 95, 77, 38));
    btnOk.addActionListener(new commandSearchSHP_btnOk_actionAdapter(this));
    // With a null layout, every component is placed by the absolute bounds set here.
    this.container().setLayout(null);
    btnCancel.setActionCommand("btnCancel");
    btnCancel.setLabel("Cancel");
    btnCancel.setBounds(new Rectangle(317, 95, 76, 39));
    btnCancel.addActionListener(new commandSearchSHP_btnCancel_actionAdapter(this));
    fieldPrompt.setAlignment(Label.LEFT);
    fieldPrompt.setText("Select a field.");
    fieldPrompt.setBounds(new Rectangle(11, 60, 112, 21));
    valueLabel.setBounds(new Rectangle(12, 61, 101, 21));
    messageLabel.setBounds(new Rectangle(8, 143, 381, 21));
    messageLabel.setText("");
    searchValue.setBounds(new Rectangle(123, 60, 270, 23));
    valueLabel.setText("Search for:");
    valueLabel.setAlignment(Label.RIGHT);
    searchList.setBounds(new Rectangle(12, 31, 190, 22));
    searchList.addItemListener(new commandSearchSHP_fieldList_itemAdapter(this));
    searchMode.setVisible(false);
    searchMode.setBounds(new Rectangle(203, 31, 190, 22));
    chkPreserveZoom.setBackground(SystemColor.control);
    chkPreserveZoom.setLabel("preserve current zoom");
    chkPreserveZoom.setState(false);
    chkPreserveZoom.setBounds(new Rectangle(10, 94, 179, 24));
    chkRealoadLayer.setForeground(Color.black);
    chkRealoadLayer.setLabel("reload layer");
    chkRealoadLayer.setState(true);
    chkRealoadLayer.setBounds(new Rectangle(10, 119, 179, 17));
    this.container().add(searchList, null);
    this.container().add(searchMode, null);
    this.container().add(btnCancel, null);
    this.container().add(btnOk, null);
    this.container().add(searchValue, null);
    this.container().add(fieldPrompt, null);
    this.container().add(valueLabel, null);
    this.container().add(chkPreserveZoom, null);
    this.container().add(messageLabel, null);
    this.container().add(chkRealoadLayer, null);
  }

  /**
   * In stage 0 the press advances to stage 1; in stage 1 it runs the search and closes. An empty
   * value in stage 1 is ignored and leaves the dialog open.
   */
  void btnOk_actionPerformed(ActionEvent e) {
    if (stage > 0) {
      if (searchValue.getText().equals(""))
        return;
    }
    if (stage == 1) {
      // searchMode items are added in the same order as operators and operatorsDesc, so one index
      // selects all three. For example, field NAME, "Starts with" (index 2) and value Ro give the
      // filter NAME|STARTS|Ro and the caption "NAME begin with Ro".
      String logicalOp = operators[searchMode.getSelectedIndex()];
      String searchString = "";
      String s = searchValue.getText();
      int i = searchList.getSelectedIndex();
      // searchList was filled from fieldList in the same order, so the selected index maps
      // straight back to the field name.
      String nome = (String) fieldList.elementAt(i);
      // filter is "field|operator|value"; the second argument is its readable caption
      doSearch(nome + "|" + logicalOp + "|" + s,
               nome + operatorsDesc[searchMode.getSelectedIndex()] + s);
      dispose();
    }
    else {
      stage++;
      searchMode.setVisible(true);
      // The field is locked once chosen, so the index read in stage 1 is the one the value was
      // typed for.
      searchList.setEnabled(false);
      searchValue.setText("");
      valueLabel.setText("Value to search:");
      fieldPrompt.setVisible(false);
      valueLabel.setVisible(true);
      searchValue.setVisible(true);
      searchValue.requestFocus();
      setOkNext();
    }
  }

  void doSearch(String whereClause, String caption) {
    theLayer.setHilite(whereClause, null, caption);
    // Reset before enumeration, so that enumMemShape's first call starts MBR afresh instead of
    // growing the previous search's rectangle.
    enumeratedEntities = 0;
    theLayer.enumHilitedEntities(mainApplet, this);
    if (chkRealoadLayer.getState())
      theLayer.ClearCache();
    // With no matches there is no rectangle to zoom to, so the map is only redrawn.
    if (enumeratedEntities == 0)
      mainApplet.redraw();
    else    
      mainApplet.ZoomW(MBR[0], MBR[1], MBR[2], MBR[3], true);
    mainApplet.LayerListChangedNoRepaint();
  }

  void btnCancel_actionPerformed(ActionEvent e) {
    dispose();
  }

  void fieldList_itemStateChanged(ItemEvent e) {
    setOkNext();
  }

  public void windowOpened(WindowEvent e) {
  }

  public void windowClosing(WindowEvent e) {
    dispose();
  }

  public void windowClosed(WindowEvent e) {
  }

  public void windowIconified(WindowEvent e) {
  }

  public void windowDeiconified(WindowEvent e) {
  }

  public void windowActivated(WindowEvent e) {
  }

  public void windowDeactivated(WindowEvent e) {
  }

  public void setOkNext() {
    // Also caches the selection in selectedField. An index of -1 means nothing is selected and
    // disables OK.
    selectedField = searchList.getSelectedIndex();
    if (selectedField < 0) {
      messageLabel.setText("");
      btnOk.setEnabled(false);
      btnOk.setLabel("OK");
    } else {
      btnOk.setEnabled(true);
      if (stage == 0) {
        btnOk.setLabel("Next");
      } else
        btnOk.setLabel("OK");
    }
  }

  // grows the bounding rectangle of the hilited entities
  public boolean enumMemShape(MemShape mem) {
    // Counting comes first, so a count of 1 marks the first entity. Its extents replace whatever
    // MBR held before.
    enumeratedEntities++;
        
    // MBR holds xmin, ymin, xmax, ymax in the order ZoomW takes them. For example, entities
    // spanning x 10..20 and then 5..15 leave MBR[0]=5 and MBR[2]=20.
    if (enumeratedEntities == 1 || MBR[0] > mem.xmin)
      MBR[0] = mem.xmin;
    if (enumeratedEntities == 1 || MBR[1] > mem.ymin)
      MBR[1] = mem.ymin;
    if (enumeratedEntities == 1 || MBR[2] < mem.xmax)
      MBR[2] = mem.xmax;
    if (enumeratedEntities == 1 || MBR[3] < mem.ymax)
      MBR[3] = mem.ymax;
    return true;
  }

  /**
   * Both static helpers pass straight through to shapefile2displist and let an IOException
   * propagate.
   */
  public static Vector getFieldNames(String shapefile) throws IOException {
    return shapefile2displist.getFields(shapefile);
  }

  public static Vector getFieldValues(String shapefile, int fieldNo) throws IOException {
    return shapefile2displist.getFields(shapefile, fieldNo);
  }
}
