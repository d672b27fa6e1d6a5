package DbMAP.satellites;

import DbMAP.LayerParams;
import DbMAP.SearchDef;
import DbMAP.satellites.dialogs.selectListDlg;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.BorderedPanel;
import DbMAP.utils.MsgBox;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;
import java.util.Vector;

public class sitapplet_search extends sitapplet_base implements ItemListener, ActionListener, FocusListener {
  private class Param {
    SearchDef.SearchDefParam searchParam; // An SDO search definition parameter,
    TextField field; // and a form field containing the value of the parm.

    public Param(SearchDef.SearchDefParam sp, TextField f) {
      this.searchParam = sp;
      this.field = f;
    } // constructor
  }; // internal class 'Param'

  private boolean onlyCurrentLayer; // If set - only display searches for current layer

  private Hashtable searchDefs; // Key = (<layername> - )?<search_name> Data = Search Def

  private Hashtable layerIndexByName; // Key = layer name, Data = Integer (index to SDOLayer)

  private Hashtable paramButtonIndex; // key = button object, data = Integer (index to paramList)

  private Vector paramList;

  private boolean removePreviousHilites = false;

  private boolean pendingLayerListChange;

  private Container dialogContainer;

  private boolean updatesEnabled; // prevent reentrance while setting layer names

  private BorderLayout borderLayout1 = new BorderLayout();

  private BorderedPanel availableSearchesPanel = null;

  private Panel fieldsPanel = null;

  private Choice availableSearchesCombo = new Choice();

  private ScrollPane fieldsScroll = new ScrollPane();

  private Label mainMessageLabel = new Label("");

  private Label descriptionLabel;

  private Checkbox preserveZoomCheck = new Checkbox();

  private Checkbox reloadLayerCheck = new Checkbox();

  private Panel buttonPanel = new Panel(new FlowLayout(FlowLayout.RIGHT));

  private Button okButton = new Button();

  private Button cancelButton = new Button();

  private Font labelFont;

  public sitapplet_search() {
    this(null);
  }

  public sitapplet_search(Container dialogContainer) {
    this.paramList = new Vector();
    this.searchDefs = new Hashtable();
    this.layerIndexByName = new Hashtable();
    this.paramButtonIndex = new Hashtable();
    this.dialogContainer = dialogContainer;
    updatesEnabled = true;
  } // constructor

  public void init() {
    super.init();
    onlyCurrentLayer = "Y".equalsIgnoreCase(getParameter("onlyCurrentLayer"));
    removePreviousHilites = "Y".equalsIgnoreCase(getParameter("removePreviousHilites"));
    boolean useBorder = "Y".equalsIgnoreCase(getParameter("fieldsBorder"));
    availableSearchesPanel = new BorderedPanel(getLocalizedString("sitapplet_search.availableSearches", "Available searches"),
            new BorderLayout());
    availableSearchesPanel.add(availableSearchesCombo, BorderLayout.NORTH);
    if (useBorder) {
      fieldsPanel = new BorderedPanel(getLocalizedString("sitapplet_search.fields", "Fields"), new BorderLayout());
    } else {
      fieldsPanel = new Panel(new BorderLayout());
    }
    int labelFontSize;
    try {
      labelFontSize = Integer.parseInt(getParameter("labelFontSize"));
    } catch (Exception e) {
      labelFontSize = 12;
    }
    labelFont = new Font("Dialog", Font.PLAIN, labelFontSize);
    mainMessageLabel = new Label(getLocalizedString("sitapplet_search.noSearches", "No available searches!"));
    mainMessageLabel.setAlignment(Label.CENTER);
    mainMessageLabel.setFont(labelFont);
    descriptionLabel = new Label("");
    descriptionLabel.setFont(labelFont);
    fieldsPanel.add(descriptionLabel, BorderLayout.SOUTH);
    availableSearchesCombo.addItemListener(this);
    reloadLayerCheck.setLabel(getLocalizedString("sitapplet_search.reloadLayer", "reload layer"));
    reloadLayerCheck.setState(true);
    reloadLayerCheck.setFont(labelFont);
    preserveZoomCheck.setLabel(getLocalizedString("sitapplet_search.preserveZoom", "preserve current zoom"));
    preserveZoomCheck.setState(false);
    preserveZoomCheck.setFont(labelFont);
    fieldsPanel.add(fieldsScroll, BorderLayout.CENTER);
    this.setLayout(borderLayout1);
    okButton = new Button(getLocalizedString("sitapplet_search.search", "Search"));
    okButton.addActionListener(this);
    buttonPanel.add(okButton);
    if (dialogContainer != null) {
      cancelButton = new Button(getLocalizedString("sitapplet_search.cancel", "Cancel"));
      cancelButton.addActionListener(this);
      buttonPanel.add(cancelButton);
    } // if
    if (pendingLayerListChange) {
      pendingLayerListChange = false;
      this.sitevent_LayerListChanged(getMainApplet());
    } else {
      this.validate();
    }
  } // init

  public void sitevent_LayerListChanged(sitapplet_main current_browser_applet) {
    if (availableSearchesPanel == null) {
      pendingLayerListChange = true;
      return;
    }
    if (!updatesEnabled) {
      return;
    }
    Vector searchNames = new Vector();
    boolean changed = false;
    // The searches are gathered anew, so those of layers no longer listed are dropped
    Hashtable oldSearchDefs = searchDefs, newSearchDefs = new Hashtable();
    // For each layer
    for (int layerIndex = 0; layerIndex < current_browser_applet.NumOfSdoLayers; layerIndex++) {
      // If only current layer should be displayed - check number
      if (!onlyCurrentLayer || (current_browser_applet.SDOLayer[layerIndex].Current)) {
        // If there are any predefined searches for this layer object
        Vector predefSearches = current_browser_applet.SDOLayer[layerIndex].predefinedSearches;
        if (predefSearches != null) {
          layerIndexByName.put(current_browser_applet.SDOLayer[layerIndex].Name, new Integer(layerIndex));
          // do for each search definition
          for (int searchIndex = 0; searchIndex < predefSearches.size(); searchIndex++) {
            SearchDef sd = (SearchDef) predefSearches.elementAt(searchIndex);
            // Add search to the list (name depends on onlyCurrentLayer)
            String searchName;
            if (onlyCurrentLayer)
              searchName = sd.sName;
            else
              searchName = current_browser_applet.SDOLayer[layerIndex].Name + " - " + sd.sName;
            searchNames.addElement(searchName);
            // Add the search def to the hash by name
            SearchDef searchDef = (SearchDef) oldSearchDefs.get(searchName);
            newSearchDefs.put(searchName, sd);
            if (searchDef == null || !searchDef.equals(sd)) {
              changed = true;
            } // if
          }
        }
      }
    }
    // swapped whole, so a search chosen meanwhile never meets a half-filled table
    searchDefs = newSearchDefs;
    if (!changed && searchNames.size() != 0 && searchDefs.size() == oldSearchDefs.size())
      return;
    availableSearchesCombo.removeAll();
    if (!onlyCurrentLayer)
      availableSearchesCombo.add("");
    for (int i = 0; i < searchNames.size(); i++) {
      availableSearchesCombo.add((String) searchNames.elementAt(i));
    }
    if (searchNames.size() == 0) {
      availableSearchesCombo.add("");
      // Reset GUI
      this.remove(availableSearchesPanel);
      mainMessageLabel.setBounds(0, 0, getBounds().width, availableSearchesCombo.getBounds().height);
      this.add(mainMessageLabel, BorderLayout.NORTH);
      this.remove(fieldsPanel);
      this.remove(buttonPanel);
    } else {
      availableSearchesCombo.select(0);
      // Reset GUI
      this.remove(mainMessageLabel);
      this.add(availableSearchesPanel, BorderLayout.NORTH);
      this.add(fieldsPanel, BorderLayout.CENTER);
      this.add(buttonPanel, BorderLayout.SOUTH);
    } // if
    this.validate();
    this.itemStateChanged(new ItemEvent(availableSearchesCombo, 0, availableSearchesCombo.getItem(0), ItemEvent.SELECTED));
  } // sitevent_LayerListChanged

  public void itemStateChanged(ItemEvent e) {
    // Get the selected search
    String searchName = (String) e.getItem();
    if ("".equals(searchName)) {
      fieldsScroll.add(new Panel(), null);
      fieldsScroll.validate();
      return;
    }
    SearchDef search = (SearchDef) searchDefs.get(searchName);
    paramList = new Vector();
    paramButtonIndex = new Hashtable();
    // For each parameter - create and add a text field
    BorderLayout layout = new BorderLayout();
    Panel gridPanel = new Panel();
    gridPanel.setLayout(layout);
    Panel fieldsPanel = new Panel();
    gridPanel.add(fieldsPanel, BorderLayout.NORTH);
    GridBagLayout gbl = new GridBagLayout();
    GridBagConstraints gbc = new GridBagConstraints();
    Insets topLabelInsets = new Insets(2, 2, 0, 2);
    Insets bottomLabelInsets = new Insets(0, 2, 0, 2);
    gbc.insets = new Insets(5, 2, 0, 2);
    gbc.weightx = 1;
    gbc.weighty = 0;
    fieldsPanel.setLayout(gbl);
    for (int j = 0; search.parameters != null && j < search.parameters.size(); j++) {
      SearchDef.SearchDefParam parameter = (SearchDef.SearchDefParam) search.parameters.elementAt(j);
      Component nextLabel = new Label(parameter.pPrompt, Label.LEFT);
      nextLabel.setFont(labelFont);
      TextField nextField = new TextField();
      nextField.setName(j + "");
      nextField.addFocusListener(this);
      paramList.addElement(new Param(parameter, nextField));
      gbc.insets = topLabelInsets;
      gbc.fill = GridBagConstraints.HORIZONTAL;
      gbc.gridwidth = GridBagConstraints.REMAINDER;
      fieldsPanel.add(nextLabel, gbc);
      if (parameter.pValuesSelect != null) {
        Panel fp1 = new Panel(new GridBagLayout());
        GridBagConstraints gbc1 = new GridBagConstraints();
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.weightx = 100;
        fp1.add(nextField, gbc1);
        Button nextButton = new Button("...");
        nextButton.addActionListener(this);
        gbc1.fill = GridBagConstraints.HORIZONTAL;
        gbc1.weightx = 0;
        fp1.add(nextButton, gbc1);
        paramButtonIndex.put(nextButton, new Integer(j));
        gbc.insets = bottomLabelInsets;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        fieldsPanel.add(fp1, gbc);
      } else {
        gbc.insets = bottomLabelInsets;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = GridBagConstraints.REMAINDER;
        fieldsPanel.add(nextField, gbc);
      }
    } // for
    bottomLabelInsets = new Insets(5, 2, 0, 0);
    gbc.insets = bottomLabelInsets;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    fieldsPanel.add(preserveZoomCheck, gbc);
    bottomLabelInsets = new Insets(0, 2, 0, 0);
    gbc.insets = bottomLabelInsets;
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.weightx = 2;
    gbc.gridwidth = GridBagConstraints.REMAINDER;
    fieldsPanel.add(reloadLayerCheck, gbc);
    fieldsScroll.removeAll();
    fieldsScroll.add(gridPanel, null);
    fieldsScroll.validate();
    // Put the description of the query in the area in the bottom
    descriptionLabel.setText(search.sDescription);
  } // itemStateChanged

  private String substituteParam(String s, String paramName, String paramValue) {
    // ensure that ' characters are doubled in order to protect them in query ( SQL , HTML , XML ) ;
    String escapedValue = "";
    for (int i = 0; i < paramValue.length(); i++) {
      String ch = paramValue.substring(i, i + 1);
      if (ch.equals("'"))
        escapedValue += "''";
      else
        escapedValue += ch;
    }
    // Substitute param
    String retVal = s;
    int pos = retVal.indexOf(paramName);
    while (pos >= 0) {
      if (pos == -1) break;
      switch (pos) {
        case 0: // Special case
          retVal = escapedValue + retVal.substring(paramName.length());
          break;
        default: // Substitute middle value in string
          retVal = retVal.substring(0, pos) + escapedValue + retVal.substring(pos + paramName.length());
      } // switch
      pos = retVal.indexOf(paramName, pos + escapedValue.length());
    } // while (pos >= 0)
    return retVal;
  } // substituteParam

  public void actionPerformed(ActionEvent ae) {
    if (ae.getSource().equals(cancelButton)) {
      dialogContainer.setVisible(false);
      return; // close dialog
    }
    // Pressing button number <title> to the right of textfield <field>
    // get the string one wants to chose from
    Integer pressedButtonIndex = (Integer) paramButtonIndex.get(ae.getSource());
    if (pressedButtonIndex != null) {
      System.out.println("Pressed... number " + pressedButtonIndex);
      // get the search definition according to the combo !
      String searchName = availableSearchesCombo.getSelectedItem();
      if (searchName == null || "".equals(searchName))
        return;
      SearchDef.SearchDefParam parameter = (SearchDef.SearchDefParam) ((SearchDef) searchDefs.get(searchName)).parameters
              .elementAt(pressedButtonIndex);
      sitapplet_main main = getMainApplet();
      // Next is a Messy code section in order to determine the layer for which
      // the search is made
      Integer layerIndex = null;
      if (onlyCurrentLayer) {
        for (int i = 0; i < main.NumOfSdoLayers; i++) {
          if (main.SDOLayer[i].Current) {
            layerIndex = (Integer) layerIndexByName.get(main.SDOLayer[i].Name);
            break;
          }
        } // for
      } else {
        // The layer name is the part of the search name before " - "
        layerIndex = (Integer) layerIndexByName.get(searchName.substring(0, searchName.indexOf(" - ")).trim());
        for (int i = 0; i < main.NumOfSdoLayers; i++) {
          main.SDOLayer[i].Current = false;
        }
      } // if
      LayerParams currentLayer = main.SDOLayer[layerIndex.intValue()];
      // get the selected parameter
      Param param = (Param) paramList.elementAt(pressedButtonIndex);
      System.out.println(currentLayer.Name); // The layer name - e.g. counties
      System.out.println(main.getServletURL(layerIndex.intValue()));
      System.out.println(parameter.pValuesSelect); // the string of select - e.g. TABLE_NM from ALL_TABLES
      // Construct dialog with URL and SQL as parameters - Recieves SQL result
      // set and builds a list showing values
      selectListDlg d = new selectListDlg(new Frame(""), main, param.field, this, main
              .getServletURL(layerIndex), parameter.pValuesSelect);
      d.show();
    } // if
    // if the ok button is pressed - we start the search
    if (!ae.getSource().equals(okButton))
      return;
    sitapplet_main main = getMainApplet();
    String searchName = availableSearchesCombo.getSelectedItem();
    // act according to selected search
    if (searchName == null || "".equals(searchName))
      return;
    // get the search query definition
    SearchDef search = (SearchDef) searchDefs.get(searchName);
    // The where clause and the comparison attribute value
    String where = search.sWhere, retData = search.sBrowseStatement;
    String tableAlias = search.sName;
    // for each search parameter - replace - each character ' by ''
    for (int i = 0; i < paramList.size(); i++) {
      Param nextParam = (Param) paramList.elementAt(i);
      // check the mandatory parameters are filled ( not empty )
      if (!nextParam.searchParam.pOptional && "".equals(nextParam.field.getText())) {
        new MsgBox(new Frame(""), getLocalizedString("sitapplet_search.missingParameter", "Not all parameters values supplied!"),
                false, false, getLocalizedString("sitapplet_search.warning", "Warning"));
        return;
      }
      // Substitutes paramName with paramValue ( doubling ' s )
      where = substituteParam(where, nextParam.searchParam.pName, nextParam.field.getText());
      if (retData != null)
        retData = substituteParam(retData, nextParam.searchParam.pName, nextParam.field.getText());
    } // for
    // Next is a Messy code section in order to determine the layer for which
    // the search is made
    Integer layerIndex = null;
    if (onlyCurrentLayer) {
      for (int i = 0; i < main.NumOfSdoLayers; i++) {
        if (main.SDOLayer[i].Current) {
          layerIndex = (Integer) layerIndexByName.get(main.SDOLayer[i].Name);
          break;
        }
      } // for
    } else {
      layerIndex = (Integer) layerIndexByName.get(searchName.substring(0, searchName.indexOf(" - ")).trim());
      for (int i = 0; i < main.NumOfSdoLayers; i++) {
        main.SDOLayer[i].Current = false;
      }
    } // if
    sitDisplist currentLayer = main.SDOLayer[layerIndex.intValue()];
    // get the layer's where statement
    String currentLayerWhere = currentLayer.Where;
    if (currentLayerWhere != null && !currentLayerWhere.equals("") && !currentLayerWhere.equals("*")) {
      // AND the query with the layer where clause
      where = "(" + currentLayerWhere + ") AND (" + where + ")";
    } // if
    // make the layer current so that ths search will be fetched from SDO
    updatesEnabled = false;
    currentLayer.Current = true;
    main.currentLayerLock = true; // Don't allow to change current layer
    // clear the cache if the reload layer check box is activated
    if (reloadLayerCheck.getState())
      currentLayer.ClearCache(); // Make sure layer is reloaded
    if (removePreviousHilites) {
      // Removing previously hilited layers
      for (int i = 0; i < main.NumOfSdoLayers; i++) {
        if (main.SDOLayer[i].isHilited()) {
          main.SDOLayer[i].setHilite("", null, null);
        } // if
      } // for
    } // if
    // hilite the found objects
    currentLayer.setHilite(where, retData, tableAlias);
    if (!preserveZoomCheck.getState())
      main.PanMBR(main.getServletURL(layerIndex.intValue()), currentLayer.Tab, currentLayer.Shape, where, 0);
    else
      main.PanMBR(main.getServletURL(layerIndex.intValue()), currentLayer.Tab, currentLayer.Shape, where, main.getZoomF()); // get
                                                                                                                           // the
                                                                                                                           // current
                                                                                                                           // zoom
                                                                                                                           // level
    main.LayerListChangedNoRepaint();
    updatesEnabled = true;
    if (dialogContainer != null)
      dialogContainer.setVisible(false); // close dialog
  } // actionPerformed

  public void focusGained(FocusEvent e) {
    int i = Integer.parseInt(((TextField) e.getSource()).getName());
    Param param = (Param) paramList.elementAt(i);
    descriptionLabel.setText(param.searchParam.pDescription);
  } // focusGained

  public void focusLost(FocusEvent e) {
    descriptionLabel.setText("");
  } // focusLost
}; // class sitapplet_search
