/*
 * Represents a named, inclusive range of indices into the applet's SDOLayer array, built from a
 * "name|start|end" string or from explicit values, and starting expanded. The static lookups scan
 * a Vector of groups in order and return the first group or index that covers a layer or matches a
 * name. isOn and setOn read and write the On flag of each layer in the range.
 */
package DbMAP.satellites;

import DbMAP.sitapplet_main;

import java.util.StringTokenizer;
import java.util.Vector;

//------------------------------------------------------
class layerGroup
{
  private int startLayer;
  private int endLayer;
  private String name;
  private boolean expanded;

  //------------------------------------------
  public layerGroup(String in)
  {
    // For example "Roads|3|7" yields layers 3 to 7; a missing token throws NoSuchElementException
    // and a non-numeric bound throws NumberFormatException.
    StringTokenizer stk = new StringTokenizer(in, "|");
    name = stk.nextToken();
    startLayer = Integer.valueOf(stk.nextToken()).intValue();
    endLayer = Integer.valueOf(stk.nextToken()).intValue();
    expanded = true;
  }

  //------------------------------------------
  public layerGroup(int start, int end, String a_name)
  {
    name = a_name;
    startLayer = start;
    endLayer = end;
    expanded = true;
  }

  //------------------------------------------
  public static layerGroup getGroup(Vector LayerGroups, int l)
  {
    // A null Vector gives the not-found result instead of an exception.
    for (int i=0; (LayerGroups != null) && (i < LayerGroups.size()); i++)
    {
      layerGroup g = (layerGroup) LayerGroups.elementAt(i);
      // Both bounds are inclusive; if groups overlap, the first one in Vector order wins.
      if ((g.startLayer <= l) && (g.endLayer >= l)) 
        return g;
    }
    return null;
  }

  //------------------------------------------
  public static layerGroup getGroup(Vector LayerGroups, String name)
  {
    for (int i=0; (LayerGroups != null) && (i < LayerGroups.size()); i++)
    {
      layerGroup g = (layerGroup) LayerGroups.elementAt(i);
      if (g.name.equals(name)) 
        return g;
    }
    return null;
  }

  //------------------------------------------
  public static int getGroupIndex(Vector LayerGroups, int l)
  {
    for (int i=0; (LayerGroups != null) && (i<LayerGroups.size()); i++)
    {
      layerGroup g = (layerGroup) LayerGroups.elementAt(i);
      if ((g.startLayer <= l) && (g.endLayer >= l)) 
        return i;
    }
    // -1 means that no group covers layer l.
    return -1;
  }

  //------------------------------------------
  public boolean isOn(sitapplet_main applet)
  {
    // The group counts as on when at least one of its layers is on and not out of zoom; an empty
    // range gives false.
    boolean on = false;
    // The end is clamped to the last loaded layer, so with end 9 and 6 layers the loop stops at 5.
    for (int l=startLayer; l<=Math.min(endLayer,applet.NumOfSdoLayers-1); l++)
      if (applet.SDOLayer[l].On && !applet.SDOLayer[l].OutOfZoom)
        on = true;
    return on;
  }

  //------------------------------------------
  public void setOn(sitapplet_main applet, boolean value)
  {
    // Zoom state is ignored here; every layer in the clamped range gets the value.
    for (int l=startLayer; l<=Math.min(endLayer,applet.NumOfSdoLayers-1); l++)
      applet.SDOLayer[l].On = value;
  }

//------------------------------------------
  public int getStart() { return startLayer;}

//------------------------------------------
  public int getEnd() { return endLayer;}

//------------------------------------------
  public String getName() { return name;}

//------------------------------------------
  public boolean getExpanded() { return expanded;}

//------------------------------------------
  public void setExpanded(boolean value) { expanded = value;}
}

//EOF
