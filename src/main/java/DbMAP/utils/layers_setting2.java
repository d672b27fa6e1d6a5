/*
 * An AWT frame that edits the drawing settings of one sitDisplist layer, or of one entry of the
 * layer's current theme when entryIndex is zero or more. The constructor reads the current colors,
 * thickness, line style, fill, label and point settings and builds controls preset to them,
 * grouped in Pen, Fillings, Labels and Points panels above Ok, Apply and Cancel buttons. Color
 * buttons open a colorPicker that calls back colorPicked with a palette index. The justification
 * menu items are kept one-per-group by itemStateChanged. Apply and Ok run applySettings, which
 * writes the controls back into the displist or theme entry and then calls
 * applet.LayerListChanged.
 */
package DbMAP.utils;

import DbMAP.LayerParams;
import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;
import DbMAP.utils.drawing.lineDrivers.customLineDrawerManager;

/**
 * Registers itself as the listener for its own buttons, window, justification menu items and the
 * colorPicker dialogs it opens, so all user input arrives through the callback methods below.
 */
public class layers_setting2 extends java.awt.Frame implements java.awt.event.WindowListener,
java.awt.event.ActionListener, colorPickerListener, java.awt.event.ItemListener {
  /**
   * Mode ids passed to colorPicker and returned as pickId in colorPicked.
   */
  private final int PEN_MODE = 1;
  private final int FILL_MODE = 2;
  private final int TEXT_MODE = 3;
  private java.awt.Button okButton;
  private java.awt.Button applyButton;
  private java.awt.Button cancelButton;
  private java.awt.Label unusedLabel1;
  private java.awt.Label unusedLabel2;
  private java.awt.Choice fillChoice;
  private java.awt.Choice thickChoice;
  private java.awt.Choice lineStyleChoice;
  private java.awt.Choice xorChoice;
  private java.awt.Choice heightChoice;
  private java.awt.Choice visibilityChoice;
  private java.awt.Checkbox boldCheckbox;
  private java.awt.Checkbox italicCheckbox;
  private java.awt.CheckboxMenuItem alwaysHorizontalItem;
  private java.awt.CheckboxMenuItem noHaloItem;
  private java.awt.CheckboxMenuItem limitByLineItem;
  private java.awt.CheckboxMenuItem centerVerticalItem;
  private java.awt.CheckboxMenuItem bottomItem;
  private java.awt.CheckboxMenuItem topItem;
  private java.awt.CheckboxMenuItem centerHorizontalItem;
  private java.awt.CheckboxMenuItem leftItem;
  private java.awt.CheckboxMenuItem rightItem;
  private java.awt.Button fontMenuButton;
  private java.awt.PopupMenu popupMenu;
  private java.awt.Choice fontChoice;
  private java.awt.Choice pointChoice;
  private colorButton penColorButton;
  private colorButton fillColorButton;
  private colorButton labelColorButton;
  /**
   * Starting frame size; the constructor shrinks each value to the screen size when the screen is
   * smaller.
   */
  private int maxWidth = 300;
  private int maxHeight = 300;
  /**
   * A negative value edits the layer itself; zero or more is an entry index passed to
   * displist.getCurrentTheme() getters and setters.
   */
  private int entryIndex;
  private sitDisplist displist;
  private DbMAP.sitapplet_main applet;
  /**
   * The three color fields hold one-based indices into LayerParams.ColorPalette, so index 3 shows
   * ColorPalette[2]. A line color of 0 is kept and shows a null color on the pen button, while
   * fill and text colors are forced to at least 1.
   */
  private int lineColorIndex;
  private int textColorIndex;
  private int fillColorIndex;
  /**
   * imageKeys and imageNames are parallel: the key at position i belongs to the display name at
   * position i. These are the caller's own Vector objects, and the constructor may append an image
   * that is missing from them.
   */
  private java.util.Vector imageKeys;
  private java.util.Vector imageNames;

  /**
   * Widgets are built and preselected in a fixed order: fillChoice before pointChoice, because an
   * image appended to inames while filling fillChoice must also appear in the point list. The
   * frame is shown early, and validate at the end lays out the components added after that.
   */
  public layers_setting2(sitapplet_main sm, sitDisplist dl, java.awt.Color bg,
  java.awt.Color fore, java.util.Vector ik, java.util.Vector inames, int entryIndex_)
  {
    imageKeys = ik;
    imageNames = inames;
    applet = sm;
    displist = dl;
    entryIndex = entryIndex_;
    java.awt.Dimension ds = getToolkit().getScreenSize();
    if (ds.width < maxWidth) maxWidth = ds.width;
    if (ds.height < maxHeight) maxHeight = ds.height;
    setSize(maxWidth, maxHeight);
    setBackground(bg);
    setForeground(fore);
    setTitle(((new StringBuffer(" ")).append(sm.getLocalizedString("sitapplet_layers.settings.layer", "Layer")).append(": ")).append(dl.Name).toString());
    setResizable(false);
    show();
    if (entryIndex >= 0) {
      // The theme getter's value is narrowed to int through Long, and the same is done for fill
      // color, thickness, fill style and point style.
      lineColorIndex = (java.lang.Long.valueOf(displist.getCurrentTheme().getEntryLineColor(entryIndex))).intValue();
    } else {
      lineColorIndex = displist.getLineColor();
    }
    if (lineColorIndex < 0) lineColorIndex = 0;
    if (entryIndex >= 0) {
      fillColorIndex = (java.lang.Long.valueOf(displist.getCurrentTheme().getEntryPolyFillColor(entryIndex))).intValue();
    } else {
      fillColorIndex = displist.getFillColor();
    }
    if (fillColorIndex <= 0) fillColorIndex = 1;
    textColorIndex = displist.TextColor;
    if (textColorIndex <= 0) textColorIndex = 1;

    okButton = new java.awt.Button(sm.getLocalizedString("sitapplet_layers.settings.ok", "Ok"));
    cancelButton = new java.awt.Button(sm.getLocalizedString("sitapplet_layers.settings.cancel", "Cancel"));
    applyButton = new java.awt.Button(sm.getLocalizedString("sitapplet_layers.settings.apply", "Apply"));
    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    applyButton.addActionListener(this);

    penColorButton = new colorButton();
    fillColorButton = new colorButton();
    labelColorButton = new colorButton();
    penColorButton.addActionListener(this);
    fillColorButton.addActionListener(this);
    labelColorButton.addActionListener(this);
    penColorButton.setColor((lineColorIndex-1 >= 0)? LayerParams.ColorPalette[lineColorIndex-1]: null);
    fillColorButton.setColor(LayerParams.ColorPalette[fillColorIndex-1]);
    labelColorButton.setColor(LayerParams.ColorPalette[textColorIndex-1]);

    // Fill color, XOR mode and fill pattern are only editable for polygon layers.
    if (displist.ShapeType != LayerParams.SIT_TYPEPOLY) {
      fillColorButton.setEnabled(false);
    }
    // Label color, height and the other label controls are disabled when the layer is a
    // monochromatic image or has no label expression.
    if ((displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE) || (displist.LabelExpr == null) || (displist.LabelExpr.equals(""))) {
      labelColorButton.setEnabled(false);
    }

    thickChoice = new java.awt.Choice();
    // The list runs from 0 to 30, so each item's position equals its thickness value, and
    // applySettings stores getSelectedIndex() directly as the thickness.
    for (int i=0; i<=30; i++) {
      thickChoice.add(Integer.toString(i));
    }
    if (entryIndex >= 0) {
      thickChoice.select( Integer.toString(java.lang.Long.valueOf(displist.getCurrentTheme().getEntryLineThick(entryIndex)).intValue()) );
    } else {
      thickChoice.select( Integer.toString(displist.LineThick) );
    }
    if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE) {
      thickChoice.setEnabled(false);
    }

    // Red foreground on a control while editing a theme entry marks a value that applySettings
    // writes to the layer itself, not to the entry.
    java.util.Vector styleDefs = customLineDrawerManager.getStyleDefs(false);
    lineStyleChoice = new java.awt.Choice();
    if (entryIndex >= 0) {
      lineStyleChoice.setForeground(java.awt.Color.red);
    }
    // Position 0 is a blank meaning no line style, so each style definition sits one position
    // after its vector index. If LineStyle matches styleDefs[2], ignoring case, startIndex becomes
    // 3; with no match the blank stays selected.
    lineStyleChoice.add(" ");
    int startIndex = 0;
    for (int i=0; i<styleDefs.size(); i++) {
      lineStyleChoice.add((String)styleDefs.elementAt(i));
      if ((displist.LineStyle != null) && (((String)styleDefs.elementAt(i)).equalsIgnoreCase(displist.LineStyle))) {
        startIndex = i+1;
      }
    }
    String paintStr = sm.getLocalizedString("sitapplet_layers.settings.paint", "Paint");
    if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE) {
      lineStyleChoice.setEnabled(false);
    }
    lineStyleChoice.select( startIndex );

    // XOR sits at position 0 and the localized Paint label at position 1; applySettings reads
    // position 0 as XORMode true.
    xorChoice = new java.awt.Choice();
    xorChoice.add("XOR");
    xorChoice.add(paintStr);
    if (entryIndex >= 0) {
      xorChoice.setForeground(java.awt.Color.red);
    }
    if (displist.XORMode) {
      xorChoice.select("XOR");
    } else {
      xorChoice.select(paintStr);
    }
    if (displist.ShapeType != LayerParams.SIT_TYPEPOLY) xorChoice.setEnabled(false);

    int fillStyle;
    if (entryIndex >= 0) {
      fillStyle = (java.lang.Long.valueOf(displist.getCurrentTheme().getEntryPolyFillStyle(entryIndex))).intValue();
    } else {
      fillStyle = displist.getFillPolygonStyle();
    }
    // A fill style of -1 means an image fill; anything below that falls back to 1, which is Solid
    // in the list below.
    if (fillStyle < -1) fillStyle = 1;//Solid;

    // Positions 0 to 7 are fill patterns whose index is the stored fill style. With Java2D,
    // position 8 is Transparent, and image display names follow from position 9 in imageNames
    // order, which is why applySettings treats any index above 8 as an image.
    fillChoice = new java.awt.Choice();
    fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillNone", "None"));
    fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillSolid", "Solid"));
    fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillVertical", "Vertical"));
    fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillHorizontal", "Horizontal"));
    fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillSquares", "Squares"));
    fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillDiagUp", "Diag.Up"));
    fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillDiagDown", "Diag.Down"));
    fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillDiagSquares", "Diag.Squares"));

    if (sm.canIUseJava2D()) {
      fillChoice.add(sm.getLocalizedString("sitapplet_layers.settings.fillTransparent", "Transparent"));
      if ((inames != null) && (ik != null)) {
        int ss = inames.size();
        for (int i=0; i<ss; i++) {
          fillChoice.add((String)inames.elementAt(i));
        }
      }
    }
    String imgName = displist.PointImage;
    if (entryIndex >= 0) {
      imgName = displist.getCurrentTheme().getEntryPointImage(entryIndex);
    }
    // An image fill is preselected only with Java2D, on a polygon layer, with fill style -1 and a
    // non-empty image name. The name is matched against the keys ignoring case, and the display
    // name at the same position is selected. An unknown name is appended as both key and display
    // name so it can still be selected.
    if (sm.canIUseJava2D() && (displist.ShapeType == LayerParams.SIT_TYPEPOLY) && (fillStyle == -1) && (imgName != null) && (!imgName.equals(""))) {
      String img = null;
      if ((ik != null) && (inames != null)) {
        for (int i=0; (img == null) && (i < ik.size()); i++) {
          if (imgName.equalsIgnoreCase((String)ik.elementAt(i))) {
            img = (String)inames.elementAt(i);
          }
        }
      }
      if (img == null) {
        if (inames != null) inames.addElement(imgName);
        if (ik != null) ik.addElement(imgName);
        fillChoice.add(imgName);
        img = imgName;
      }
      fillChoice.select(img);
    } else if (sm.canIUseJava2D()) {
      // Without an image, the style is clamped to the valid range: 0 to 8 with Java2D, 0 to 7
      // without Transparent. For example, -1 with an empty image name becomes 1, Solid.
      if ((fillStyle < 0) || (fillStyle > 8)) fillStyle = 1;// Solid
      fillChoice.select(fillStyle);
    } else {
      if ((fillStyle < 0) || (fillStyle > 7)) fillStyle = 1;// Solid
      fillChoice.select(fillStyle);
    }
    if (displist.ShapeType != LayerParams.SIT_TYPEPOLY) {
      fillChoice.setEnabled(false);
    }

    heightChoice = new java.awt.Choice();
    if (entryIndex >= 0) {
      heightChoice.setForeground(java.awt.Color.red);
    }
    // Heights run from 1 to 30 with no zero entry, so position = height - 1; applySettings adds 1
    // back.
    for (int i=1; i<=30; i++) {
      heightChoice.add(Integer.toString(i));
    }
    heightChoice.select( Integer.toString(displist.TextHeight) );
    if ((displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE) || (displist.LabelExpr == null) || (displist.LabelExpr.equals(""))) {
       heightChoice.setEnabled(false);
    }

    visibilityChoice = new java.awt.Choice();
    visibilityChoice.add(sm.getLocalizedString("sitapplet_layers.settings.labelsNotVisible", "Not visible"));
    visibilityChoice.add(sm.getLocalizedString("sitapplet_layers.settings.labelsVisible", "Visible"));
    visibilityChoice.add(sm.getLocalizedString("sitapplet_layers.settings.labelsNoOverlaps", "No overlaps"));
    // Visibility maps to positions: 0 when labels are hidden, 2 when they are visible with the
    // no-overlap flag, and 1 otherwise.
    if (!displist.TextVisible) {
      visibilityChoice.select(0);
    } else if ((displist.TextFlags & LayerParams.TEXTFLAG_NOT_OVERLAPPING) != 0) {
      visibilityChoice.select(2);
    } else {
      visibilityChoice.select(1);
    }


    fontChoice = new java.awt.Choice();
    fontChoice.add("Serif");
    fontChoice.add("SansSerif");
    fontChoice.add("Monospaced");
    fontChoice.add("Dialog");
    fontChoice.add("DialogInput");
    // A font outside the five logical names is appended and selected, so the layer's own font
    // survives a round trip through applySettings. The check also catches a case-insensitive
    // mismatch between the selected item and TextFont.
    fontChoice.select(displist.TextFont);
    if ( fontChoice.getSelectedIndex() < 0 || (!fontChoice.getItem(fontChoice.getSelectedIndex()).equalsIgnoreCase(displist.TextFont)) ) {
      fontChoice.add(displist.TextFont);
      fontChoice.select(displist.TextFont);
    }

    boldCheckbox = new java.awt.Checkbox(sm.getLocalizedString("sitapplet_layers.settings.labelsBold", "Bold"), null, (displist.TextFlags & LayerParams.TEXTFLAG_BOLD) != 0);
    italicCheckbox = new java.awt.Checkbox(sm.getLocalizedString("sitapplet_layers.settings.labelsItalic", "Italic"), null, (displist.TextFlags & LayerParams.TEXTFLAG_ITALIC) != 0);
    fontMenuButton = new java.awt.Button("..");
    fontMenuButton.addActionListener(this);

    // The popup is attached to the frame and opened over fontMenuButton from actionPerformed. Its
    // checkbox items hold text flags and justification bits; only the six justification items get
    // this as item listener.
    popupMenu = new java.awt.PopupMenu();
    add(popupMenu);
    String label = sm.getLocalizedString("sitapplet_layers.settings.labelsSlwaysHorizontal", "Always horizontal");
    java.awt.CheckboxMenuItem item = new java.awt.CheckboxMenuItem(label, (displist.TextFlags & LayerParams.TEXTFLAG_DONT_ROTATE) != 0);
    popupMenu.add(item);
    alwaysHorizontalItem = item;
    label = sm.getLocalizedString("sitapplet_layers.settings.labelsNoHalo", "No halo");
    item = new java.awt.CheckboxMenuItem(label, (displist.TextFlags & LayerParams.TEXTFLAG_NOHALO) != 0);
    popupMenu.add(item);
    noHaloItem = item;
    // In AWT, a menu item labelled "-" is drawn as a separator.
    popupMenu.add(new java.awt.MenuItem("-"));
    label = sm.getLocalizedString("sitapplet_layers.settings.labelsVTop", "Top justification");
    // Vertical bits read here: 8 is top, 0x20 is center, and neither means bottom. Horizontal
    // bits: 1 is left, 2 is right, and neither means center. For example, 0x21 checks vertical
    // center and left.
    item = new java.awt.CheckboxMenuItem(label, (displist.TextJustification & 8) != 0);
    popupMenu.add(item);
    topItem = item;
    item.addItemListener(this);
    label = sm.getLocalizedString("sitapplet_layers.settings.labelsVCent", "Center justification");
    item = new java.awt.CheckboxMenuItem(label, (displist.TextJustification & 0x20) != 0);
    popupMenu.add(item);
    centerVerticalItem = item;
    item.addItemListener(this);
    label = sm.getLocalizedString("sitapplet_layers.settings.labelsVBottom", "Bottom justification");
    item = new java.awt.CheckboxMenuItem(label, ((displist.TextJustification & 8) == 0) && ((displist.TextJustification & 0x20) == 0));
    popupMenu.add(item);
    bottomItem = item;
    item.addItemListener(this);
    popupMenu.add(new java.awt.MenuItem("-"));
    label = sm.getLocalizedString("sitapplet_layers.settings.labelsHLeft", "Left justification");
    item = new java.awt.CheckboxMenuItem(label, (displist.TextJustification & 1) != 0);
    popupMenu.add(item);
    leftItem = item;
    item.addItemListener(this);
    label = sm.getLocalizedString("sitapplet_layers.settings.labelsHCenter", "Center justification");
    item = new java.awt.CheckboxMenuItem(label, ((displist.TextJustification & 1) == 0) && ((displist.TextJustification & 2) == 0));
    popupMenu.add(item);
    centerHorizontalItem = item;
    item.addItemListener(this);
    label = sm.getLocalizedString("sitapplet_layers.settings.labelsHRight", "Right justification");
    item = new java.awt.CheckboxMenuItem(label, (displist.TextJustification & 2) != 0);
    popupMenu.add(item);
    rightItem = item;
    item.addItemListener(this);
    popupMenu.add(new java.awt.MenuItem("-"));
    label = sm.getLocalizedString("sitapplet_layers.settings.labelsLimitedByLine", "Limit to line lenght");
    item = new java.awt.CheckboxMenuItem(label, (displist.TextFlags & LayerParams.TEXTFLAG_CONSTRAINTBYLINE) != 0);
    popupMenu.add(item);
    limitByLineItem = item;

    if (entryIndex >= 0) {
      visibilityChoice.setForeground(java.awt.Color.red);
      boldCheckbox.setForeground(java.awt.Color.red);
      italicCheckbox.setForeground(java.awt.Color.red);
      fontMenuButton.setForeground(java.awt.Color.red);
      fontChoice.setForeground(java.awt.Color.red);
    }
    // Label font, style and visibility controls are also disabled for layers flagged
    // OutOfZoomLabel.
    if ((displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE) || (displist.LabelExpr == null) || (displist.LabelExpr.equals("")) || (displist.OutOfZoomLabel)) {
      visibilityChoice.setEnabled(false);
      boldCheckbox.setEnabled(false);
      italicCheckbox.setEnabled(false);
      fontMenuButton.setEnabled(false);
      fontChoice.setEnabled(false);
    }

    // Point style and image come from the layer unless a theme entry is being edited, in which
    // case the entry's values replace them.
    int pointStyle = displist.PtType;
    String iname = displist.PointImage;
    if (entryIndex >= 0) {
      pointStyle = (java.lang.Long.valueOf(displist.getCurrentTheme().getEntryPointStyle(entryIndex))).intValue();
      iname = displist.getCurrentTheme().getEntryPointImage(entryIndex);
    }

    // Positions 0 to 3 are the built-in symbols and later positions are image display names, in
    // the order applySettings maps them back in its switch.
    pointChoice = new java.awt.Choice();
    pointChoice.add(sm.getLocalizedString("sitapplet_layers.settings.pointCross", "Cross"));
    pointChoice.add(sm.getLocalizedString("sitapplet_layers.settings.pointCircle", "Circle"));
    pointChoice.add(sm.getLocalizedString("sitapplet_layers.settings.pointSmallCircle", "Small Circle"));
    pointChoice.add(sm.getLocalizedString("sitapplet_layers.settings.pointPenDot", "Pen Dot"));
    if ((inames != null) && (ik != null)) {
      int ss = inames.size();
      for (int i=0; i<ss; i++) {
        pointChoice.add((String)inames.elementAt(i));
      }
    }
    // Built-in symbols are selected by their localized label. A picture is selected only on point
    // layers with a non-empty image name, using the same key lookup and append-if-missing step as
    // the fill list.
    if (pointStyle == LayerParams.SIT_PTCROSS) {
      pointChoice.select(sm.getLocalizedString("sitapplet_layers.settings.pointCross", "Cross"));
    } else if (pointStyle == LayerParams.SIT_PTCIRCLE) {
      pointChoice.select(sm.getLocalizedString("sitapplet_layers.settings.pointCircle", "Circle"));
    } else if (pointStyle == LayerParams.SIT_PTSMALLCIRCLE) {
      pointChoice.select(sm.getLocalizedString("sitapplet_layers.settings.pointSmallCircle", "Small Circle"));
    } else if (pointStyle == LayerParams.SIT_PTPENDOT) {
      pointChoice.select(sm.getLocalizedString("sitapplet_layers.settings.pointPenDot", "Pen Dot"));
    } else if ( ( (displist.ShapeType == LayerParams.SIT_TYPESINGLEPOINT) || (displist.ShapeType == LayerParams.SIT_TYPEMULTIPOINT) )
        && (pointStyle == LayerParams.SIT_PTPICTURE)
        && (iname != null) && (!iname.equals("")) )
    {
      String img = null;
      if ((ik != null) && (inames != null)) {
        for (int i=0; (img == null) && (i < ik.size()); i++) {
          if (iname.equalsIgnoreCase((String)ik.elementAt(i))) {
            img = (String)inames.elementAt(i);
          }
        }
      }
      if (img == null) {
        if (inames != null) inames.addElement(iname);
        if (ik != null) ik.addElement(iname);
        pointChoice.add(iname);
        img = iname;
      }
      pointChoice.select(img);
    }
    // Only single-point and multi-point layers may change the symbol; applySettings skips point
    // settings while this choice is disabled.
    if ((displist.ShapeType != LayerParams.SIT_TYPESINGLEPOINT) && (displist.ShapeType != LayerParams.SIT_TYPEMULTIPOINT)) {
      pointChoice.setEnabled(false);
    }

    BorderedPanel penPanel = new BorderedPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));
    penPanel.setTitle(sm.getLocalizedString("sitapplet_layers.settings.pen", "Pen"));
    penPanel.add(penColorButton);
    java.awt.Label penThickLabel;
    penPanel.add(penThickLabel = new java.awt.Label(sm.getLocalizedString("sitapplet_layers.settings.penThick", "Thick.:")));
    penThickLabel.setAlignment(java.awt.Label.RIGHT);
    penPanel.add(thickChoice);
    penPanel.add(lineStyleChoice);


    BorderedPanel fillingsPanel = new BorderedPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));
    fillingsPanel.setTitle(sm.getLocalizedString("sitapplet_layers.settings.fillings", "Fillings"));
    fillingsPanel.add(fillColorButton);
    fillingsPanel.add(xorChoice);
    fillingsPanel.add(fillChoice);

    java.awt.Panel fontLine;

    java.awt.Panel labelsLine = new java.awt.Panel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));
    BorderedPanel labelsPanel = new BorderedPanel(new java.awt.BorderLayout());
    labelsPanel.setTitle(sm.getLocalizedString("sitapplet_layers.settings.labels", "Labels"));
    java.awt.Label labelsHeightLabel;
    labelsLine.add(labelColorButton);
    labelsLine.add(labelsHeightLabel = new java.awt.Label(sm.getLocalizedString("sitapplet_layers.settings.labelsHeight", "Height:")));
    labelsHeightLabel.setAlignment(java.awt.Label.RIGHT);
    labelsLine.add(heightChoice);
    labelsLine.add(visibilityChoice);
    labelsPanel.add(labelsLine, java.awt.BorderLayout.NORTH);
    fontLine = new java.awt.Panel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));
    fontLine.add(fontChoice);
    fontLine.add(boldCheckbox);
    fontLine.add(italicCheckbox);
    fontLine.add(fontMenuButton);
    labelsPanel.add(fontLine, java.awt.BorderLayout.SOUTH);


    BorderedPanel pointsPanel = new BorderedPanel(new java.awt.FlowLayout(java.awt.FlowLayout.LEFT, 2, 2));
    pointsPanel.setTitle(sm.getLocalizedString("sitapplet_layers.settings.points", "Points"));
    pointsPanel.add(pointChoice);

    setLayout(new java.awt.BorderLayout());
    java.awt.GridBagLayout gridbag = new java.awt.GridBagLayout();
    java.awt.GridBagConstraints gridbagConstraints = new java.awt.GridBagConstraints();
    // With gridwidth REMAINDER, each panel ends its row, so the four sections stack vertically,
    // each filling the full width.
    gridbagConstraints.fill = java.awt.GridBagConstraints.BOTH;
    gridbagConstraints.weightx = 1.0;
    gridbagConstraints.gridwidth = java.awt.GridBagConstraints.REMAINDER;
    java.awt.Panel gridBagPanel = new java.awt.Panel(gridbag);
    gridbag.setConstraints(penPanel,gridbagConstraints);
    gridBagPanel.add(penPanel);
    gridbag.setConstraints(fillingsPanel,gridbagConstraints);
    gridBagPanel.add(fillingsPanel);
    gridbag.setConstraints(labelsPanel,gridbagConstraints);
    gridBagPanel.add(labelsPanel);
    gridbag.setConstraints(pointsPanel,gridbagConstraints);
    gridBagPanel.add(pointsPanel);
    add(gridBagPanel, java.awt.BorderLayout.CENTER);

    java.awt.Container buttonsPanel = new java.awt.Panel();
    // One row of three equally sized cells for Ok, Apply and Cancel, with 5-pixel gaps.
    buttonsPanel.setLayout(new java.awt.GridLayout(1, 3, 5, 5));
    buttonsPanel.add(okButton);
    buttonsPanel.add(applyButton);
    buttonsPanel.add(cancelButton);
    add(buttonsPanel, java.awt.BorderLayout.SOUTH);
    addWindowListener(this);
    validate();

  }

  /**
   * Returns a two-row panel: an empty label as spacer above a centered label reading "- title -".
   */
  private java.awt.Panel createSectionHeader(String title) {
    java.awt.Panel retP = new java.awt.Panel(new java.awt.GridLayout(2, 1));
    retP.add(new java.awt.Label(""));
    java.awt.Label l = new java.awt.Label(new StringBuffer("- ").append(title).append(" -").toString());
    l.setAlignment(java.awt.Label.CENTER);
    retP.add(l);
    return retP;
  }

  @Override
  public void windowOpened(java.awt.event.WindowEvent event) {
  }
  @Override
  public void windowClosing(java.awt.event.WindowEvent event) {
    // Closing the window discards unapplied changes, the same as Cancel.
    dispose();
  }
  @Override
  public void windowClosed(java.awt.event.WindowEvent event) {
  }
  @Override
  public void windowIconified(java.awt.event.WindowEvent event) {
  }
  @Override
  public void windowDeiconified(java.awt.event.WindowEvent event) {
  }
  @Override
  public void windowActivated(java.awt.event.WindowEvent event) {
  }
  @Override
  public void windowDeactivated(java.awt.event.WindowEvent event) {
  }

  @Override
  public void actionPerformed(java.awt.event.ActionEvent event) {
    if (event.getSource() == okButton) {
      applySettings();
      dispose();
    } else if (event.getSource() == cancelButton) {
      dispose();
    } else if (event.getSource() == applyButton) {
      applySettings();
    } else if (event.getSource() == penColorButton) {

      // The last colorPicker argument is true only for a monochromatic-image layer whose UnionType
      // is DWGMAP, ignoring case, and that lacks either a label expression or a Tab value.
      boolean editableLabelColor = false;
      if ((displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE) &&
          ("DWGMAP".equalsIgnoreCase(displist.UnionType)) &&
          (
           (displist.LabelExpr == null) || (displist.LabelExpr.equals("")) ||
           (displist.Tab == null) || (displist.Tab.equals(""))
          )
         ) {
        editableLabelColor = true;
      }
      // lineColorIndex-1 is -1 when the layer has no pen color.
      new colorPicker(this, getBackground(),
                            LayerParams.ColorPalette, lineColorIndex-1, this, PEN_MODE, editableLabelColor);
    } else if (event.getSource() == fillColorButton) {
      new colorPicker(this, getBackground(),
                            LayerParams.ColorPalette, fillColorIndex-1, this, FILL_MODE, false);
    } else if (event.getSource() == labelColorButton) {
      new colorPicker(this, getBackground(),
                            LayerParams.ColorPalette, textColorIndex-1, this, TEXT_MODE, false);
    } else if (event.getSource() == fontMenuButton) {
      popupMenu.show(fontMenuButton, 0, 0);
    } else {
      System.out.println("UNK action source:" + event.getSource().toString());
    }

  }

  /**
   * Reads every control and writes it back. Colors, thickness, fill style and point settings go to
   * the theme entry when entryIndex is zero or more, or to the layer otherwise. Line style,
   * thickness, XOR, label text settings and justification always go to the layer. The method ends
   * by notifying the applet.
   */
  private void applySettings()
  {
    int fillStyle = fillChoice.getSelectedIndex();
    String img2Use = "";
    // entries after "Transparent" are images
    if (fillChoice.getSelectedIndex() > 8) {
      // Fill style -1 marks an image fill. The selected display name is looked up in imageNames,
      // and the key at the same position becomes img2Use; if several names match, the last wins.
      // For example, with imageNames ["Grass"], selecting position 9 "Grass" gives img2Use =
      // imageKeys[0].
      fillStyle = -1;
      String labelName;
      int ss = imageNames.size();
      for (int i=0; i<ss; i++) {
        labelName = (imageNames.elementAt(i)).toString();
        if (fillChoice.getItem(fillChoice.getSelectedIndex()).equals(labelName)) {
          img2Use = (imageKeys.elementAt(i)).toString();
        }
      }
    }

    if (entryIndex >= 0) {
      // For an entry, the image fill is stored through setEntryPointParams with point style 0. For
      // the layer, colors and fill style are stored as decimal strings in the *Expr fields, and
      // the expression and thumbnail are cleared so PointImage is used.
      displist.getCurrentTheme().setEntryGenericParams(entryIndex, lineColorIndex, thickChoice.getSelectedIndex(), fillColorIndex, fillStyle);
      if (!img2Use.equals("")) {
        displist.getCurrentTheme().setEntryPointParams(entryIndex, 0, img2Use, "");
      }
    } else {
      displist.LineColorExpr = String.valueOf(lineColorIndex);
      displist.FillColorExpr = String.valueOf(fillColorIndex);
      displist.FillPolygonStyleExpr = String.valueOf(fillStyle);
      if (!img2Use.equals("")) {
        displist.PointImageExpr = displist.PointImageThumbnail = "";
        displist.PointImage = img2Use;
      }
    }
    // Cleared first so that the blank at position 0 stores null, meaning no line style.
    displist.LineStyle = null;
    if (lineStyleChoice.getSelectedIndex() > 0) {//0 = " "
      displist.LineStyle = lineStyleChoice.getItem(lineStyleChoice.getSelectedIndex());
    }
    displist.LineThick = thickChoice.getSelectedIndex();

    displist.XORMode = xorChoice.getSelectedIndex() == 0;// 0="XOR"
    displist.TextHeight = heightChoice.getSelectedIndex()+1;// has not a NONE
    // TextFlags is rebuilt from scratch: the visibility choice sets the base value, and each
    // checked option ORs in its bit, so no earlier flag survives. For example, No overlaps plus
    // Bold gives TEXTFLAG_NOT_OVERLAPPING | TEXTFLAG_BOLD.
    if (visibilityChoice.getSelectedIndex() == 0) {// 0="Not Visible"
      displist.TextVisible = false;
      displist.TextFlags = 0;
    } else if (visibilityChoice.getSelectedIndex() == 1) {// 1="Visible"
      displist.TextVisible = true;
      displist.TextFlags = 0;
    } else if (visibilityChoice.getSelectedIndex() == 2) {// 2="NoOverlaps"
      displist.TextVisible = true;
      displist.TextFlags = LayerParams.TEXTFLAG_NOT_OVERLAPPING;
    }
    if (boldCheckbox.getState()) {
      displist.TextFlags |= LayerParams.TEXTFLAG_BOLD;
    }
    if (italicCheckbox.getState()) {
      displist.TextFlags |= LayerParams.TEXTFLAG_ITALIC;
    }
    if (alwaysHorizontalItem.getState()) {
      displist.TextFlags |= LayerParams.TEXTFLAG_DONT_ROTATE;
    }
    if (limitByLineItem.getState()) {
      displist.TextFlags |= LayerParams.TEXTFLAG_CONSTRAINTBYLINE;
    }
    if (noHaloItem.getState()) {
      displist.TextFlags |= LayerParams.TEXTFLAG_NOHALO;
    }
    // Justification is rebuilt from the checked items. Bottom is written as 0x10 and horizontal
    // center as 4; the constructor reads both back correctly because it infers them from the
    // absence of the other bits. For example, bottom and center give 0x14, and top and right give
    // 0xA.
    displist.TextJustification = 0;
    if (centerVerticalItem.getState()) {
      displist.TextJustification |= 0x20;
    }
    if (topItem.getState()) {
      displist.TextJustification |= 8;
    }
    if (bottomItem.getState()) {
      displist.TextJustification |= 0x10;
    }
    if (centerHorizontalItem.getState()) {
      displist.TextJustification |= 4;
    }
    if (rightItem.getState()) {
      displist.TextJustification |= 2;
    }
    if (leftItem.getState()) {
      displist.TextJustification |= 1;
    }
    displist.TextFont = fontChoice.getItem(fontChoice.getSelectedIndex());
    displist.TextColor = textColorIndex;

    if (pointChoice.isEnabled()) {//otherwise no changes was made:
      int newStyle = pointChoice.getSelectedIndex();
      int newPt = 0;
      String newImage = "";
      // Positions 0 to 3 map to the built-in symbol constants. Any later position is a picture,
      // whose key is found by matching its display name against imageNames, with the same
      // last-match rule as the fill lookup; if nothing matches, newImage stays empty.
      switch (newStyle){
      case 0:
        newPt = LayerParams.SIT_PTCROSS;
        break;
      case 1:
        newPt = LayerParams.SIT_PTCIRCLE;
        break;
      case 2:
        newPt = LayerParams.SIT_PTSMALLCIRCLE;
        break;
      case 3:
        newPt = LayerParams.SIT_PTPENDOT;
        break;
      default:
        String labelName;
        newPt = LayerParams.SIT_PTPICTURE;
        int ss = imageNames.size();
        for (int i=0; i<ss; i++) {
          labelName = (imageNames.elementAt(i)).toString();
          if (pointChoice.getItem(pointChoice.getSelectedIndex()).equals(labelName)) {
            newImage = (imageKeys.elementAt(i)).toString();
          }
        }
      }
      if (entryIndex >= 0) {
        displist.getCurrentTheme().setEntryPointParams(entryIndex, newPt, newImage, "");
      } else {
        // Clearing the expression and thumbnail makes the layer use the plain PointImage and
        // PtType just chosen.
        displist.PointImageExpr = displist.PointImageThumbnail = "";
        displist.PointImage = newImage;
        displist.PtType = newPt;
      }
    }

    // Monochromatic-image layers have their cached drawing cleared so the new settings are used.
    if (displist.ShapeType == LayerParams.SIT_TYPEMONOCHROMATICIMAGE) {
      displist.ClearCache();
    }
    applet.LayerListChanged();
  }

  @Override
  public void colorPicked(int pickId, int colorId)
  {
    if (pickId == PEN_MODE) {
      lineColorIndex = colorId+1;
      penColorButton.setColor((lineColorIndex-1 >= 0)? LayerParams.ColorPalette[lineColorIndex-1]: null);
    } else if (pickId == FILL_MODE) {
      fillColorIndex = colorId+1;
      fillColorButton.setColor(LayerParams.ColorPalette[fillColorIndex-1]);
    } else if (pickId == TEXT_MODE) {
      textColorIndex = colorId+1;
      labelColorButton.setColor(LayerParams.ColorPalette[textColorIndex-1]);
    }
  }

  @Override
  public void colorPicked(int pickId, java.awt.Color c) {}

  @Override
  public void itemStateChanged(java.awt.event.ItemEvent event)
  {
    if (event.getSource() == rightItem) {
      leftItem.setState(false);
      centerHorizontalItem.setState(false);
      rightItem.setState(true);
    } else if  (event.getSource() == centerHorizontalItem) {
      leftItem.setState(false);
      centerHorizontalItem.setState(true);
      rightItem.setState(false);
    } else if  (event.getSource() == leftItem) {
      leftItem.setState(true);
      centerHorizontalItem.setState(false);
      rightItem.setState(false);
    } else if  (event.getSource() == topItem) {
      topItem.setState(true);
      centerVerticalItem.setState(false);
      bottomItem.setState(false);
    } else if  (event.getSource() == centerVerticalItem) {
      topItem.setState(false);
      centerVerticalItem.setState(true);
      bottomItem.setState(false);
    } else if  (event.getSource() == bottomItem) {
      topItem.setState(false);
      centerVerticalItem.setState(false);
      bottomItem.setState(true);
    }
  }

}
