/*
 * Builds one layer description from a Layer element of a WMS capabilities document parsed with
 * nanoxml. The constructor first copies the parent layer's EPSG:4326 flag, bounds and query
 * settings. It then walks the element's children in document order, so values read from the
 * children override inherited ones and a later bounding box can replace an earlier one. Name,
 * Title, SRS, LatLonBoundingBox, BoundingBox and Style children are read; the rest are ignored.
 */
package DbMAP.wms;

import java.util.Enumeration;

import nanoxml.XMLElement;

// ==============================================
public class WMSlayer 
// ==============================================
{
    public class style 
    {
      public String name;
      public String title;
      public style (String nm, String t)
      {
        this.name = nm;
        this.title = t;
      }
    }
    
    public WMSclient Owner;
    
    public String name        = "";
    public String title       = "";
    
    /**
     * Holds style objects in document order; the default currentStyleIndex of 0 picks the first
     * style listed.
     */
    public java.util.Vector styles = new java.util.Vector();
    public int currentStyleIndex = 0;
    
    WMSenvelope Bounds        = null;
    public boolean visible    = true;
    public boolean queryable  = false;
    public boolean query_on   = true;

protected boolean isEPSG4326supported = false;
    
// --------------------------------------------
public WMSlayer(WMSclient owner, WMSlayer parentLayer, XMLElement capabilitiesElement, String targetSRS)
// --------------------------------------------
{
// The flag must be inherited before the children are walked, because the bounding box tests below
// read it at the moment each box is met.
if (parentLayer != null) this.isEPSG4326supported = parentLayer.isEPSG4326supported;

  Owner = owner;
  Bounds = null;

  if (parentLayer != null)
  {
    Bounds = parentLayer.Bounds;
  }
  
  // A present attribute decides alone: only the exact string "1" turns querying on, so "0" or
  // "true" turn it off. Only an absent attribute inherits from the parent, and a root layer
  // without one is not queryable.
  String q = (String) capabilitiesElement.getAttribute("queryable");
  if (q == null && parentLayer != null)
  {
    queryable = parentLayer.queryable;
    query_on  = parentLayer.query_on;
  }
  else if(q != null && q.equals("1"))
  {
    queryable = true;
    query_on  = true;
  }
  else
  {
    queryable = false;
    query_on  = false;
  }
  
  Enumeration children = capabilitiesElement.enumerateChildren();
  
  while(children.hasMoreElements())
  {
    XMLElement child = (XMLElement) children.nextElement();
    
    if(child.getName().equalsIgnoreCase("Name"))
    {
      name = child.getContent();
    }
    else if(child.getName().equalsIgnoreCase("Title"))
    {
      title = child.getContent();
    }
    else if(child.getName().equalsIgnoreCase("SRS"))
    {
// An SRS element counts for a LatLonBoundingBox only if it comes earlier in the document. With
// targetSRS "EPSG:4326" and no bounds yet, a box met before the SRS element fails the test and is
// skipped.
if (child.getContent().equalsIgnoreCase("EPSG:4326")) isEPSG4326supported = true;
    }
    else if(child.getName().equalsIgnoreCase("LatLonBoundingBox"))
    {
      // Take the lat/lon box when no bounds are known yet for a usable SRS,
      // or when the current bounds are unprojected or geographic
      if((Bounds == null && (targetSRS== null || (targetSRS.equalsIgnoreCase("EPSG:4326")&&isEPSG4326supported))) || 
        (Bounds != null &&   Bounds.getSRS().equalsIgnoreCase("none"))  ||
        (Bounds != null &&   Bounds.getSRS().equalsIgnoreCase("EPSG:4326")))
      {
        // The new envelope keeps the SRS of the bounds it replaces. With no bounds yet, it is
        // tagged EPSG:4326 if that SRS was seen so far, else "none". For example, a null targetSRS
        // and no SRS children give SRS "none". Double.valueOf throws on any corner attribute that
        // does not parse, and that ends the constructor.
        Bounds = new WMSenvelope(
          (Bounds == null?(isEPSG4326supported?"EPSG:4326":"none"):Bounds.getSRS()),
          Double.valueOf((String)child.getAttribute("minx")).doubleValue(),
          Double.valueOf((String)child.getAttribute("miny")).doubleValue(),
          Double.valueOf((String)child.getAttribute("maxx")).doubleValue(),
          Double.valueOf((String)child.getAttribute("maxy")).doubleValue()
        );
      }
    }
    else if(child.getName().equalsIgnoreCase("BoundingBox"))
    {
      // A box is taken when there are no bounds yet (same SRS test as above), when it matches the
      // current bounds' SRS, when the current SRS is "none", or when its SRS equals targetSRS. Its
      // own SRS then tags the envelope.
      if((Bounds == null && (targetSRS== null || (targetSRS.equalsIgnoreCase("EPSG:4326")&&isEPSG4326supported))) || 
        (Bounds != null &&   Bounds.getSRS().equalsIgnoreCase((String)child.getAttribute("SRS")))  ||
        (Bounds != null &&   Bounds.getSRS().equalsIgnoreCase("none"))  ||
        (((String)child.getAttribute("SRS")).equalsIgnoreCase(targetSRS)))
      {
        Bounds = new WMSenvelope(
          (String)child.getAttribute("SRS"),
          Double.valueOf((String)child.getAttribute("minx")).doubleValue(),
          Double.valueOf((String)child.getAttribute("miny")).doubleValue(),
          Double.valueOf((String)child.getAttribute("maxx")).doubleValue(),
          Double.valueOf((String)child.getAttribute("maxy")).doubleValue()
        );
      }
    }
    else if(child.getName().equalsIgnoreCase("Style"))
    {
      String sName = "";
      String sTitle = "";
      
      Enumeration sChildren = child.enumerateChildren();
  
      while(sChildren.hasMoreElements())
      {
        XMLElement sChild = (XMLElement) sChildren.nextElement();
        if(sChild.getName().equalsIgnoreCase("Name"))
        {
          sName = sChild.getContent();
        }
        else if(sChild.getName().equalsIgnoreCase("Title"))
        {
          sTitle = sChild.getContent();
        }
      }
      styles.addElement(new style(sName, sTitle));
    }
  }
}
  
// --------------------------------------------
public String toString()
// --------------------------------------------
{
  // Produces for example: Name [roads] Title [Roads] Queryable [true] Visible [true] { EPSG:4326 ,
  // 0.0 , 0.0 , 10.0 , 10.0 }  [ default:Default ]. The braces stay empty when Bounds is null.
  String retVal = "Name ["+name+"]";
  retVal += " Title ["+title+"]";
  retVal += " Queryable ["+queryable+"]";
  retVal += " Visible ["+visible+"]";
  retVal += " { ";
  
  if(Bounds != null)
  {
    retVal += Bounds.getSRS()+" , ";
    retVal += Bounds.getXMin()+" , ";
    retVal += Bounds.getYMin()+" , ";
    retVal += Bounds.getXMax()+" , ";
    retVal += Bounds.getYMax();
  }
  retVal += " } ";
  retVal += " [ ";
  for(int i = 0; i < styles.size(); i++)
  {
    if(i > 0)
      retVal += " , ";
    
    retVal += ((style)styles.elementAt(i)).name+":";
    retVal += ((style)styles.elementAt(i)).title;
  }
  retVal += " ] ";
  return retVal;
}
  
} // =============== end of WMSlayer class ===============
