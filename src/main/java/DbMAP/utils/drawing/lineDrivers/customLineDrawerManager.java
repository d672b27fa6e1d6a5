package DbMAP.utils.drawing.lineDrivers;

import DbMAP.utils.drawing.lineDrivers.custom.arrowLine;
import DbMAP.utils.drawing.lineDrivers.custom.borderedLine;
import DbMAP.utils.drawing.lineDrivers.custom.dashedLine;
import DbMAP.utils.drawing.lineDrivers.custom.nullLine;

import java.awt.Graphics;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Keeps a static registry of styledefs and drawer class names. Styledef names are matched
 * case-insensitively, and the first match in list order wins.
 */
public class customLineDrawerManager
{
static private Vector styleDefList;
static private Hashtable registeredClasses;
static {
    // The registry is filled when the class loads, so the standard styles are available before any
    // call.
    initialize();
   }

// ---------------------------------
/** Initialize the class and register the standard customLineDrawer classes.
*/
// ---------------------------------
static public void initialize()
{
// Both lists are replaced here, so calling initialize again drops every non-standard registration.
styleDefList = new Vector();
registeredClasses = new Hashtable();

// register standard custom line driver
borderedLine.Register(true);
// Passing true marks these entries as standard, so getStyleDefs(true) leaves them out.
dashedLine.Register(true);
arrowLine.Register(true);
nullLine.Register(true);
}

/**
 * Prints each describer class with its styles, then each styledef with its class, style and
 * parameters.
 */
static public void debugDump()
{
customLineDrawerDescriber[] c = customLineDrawerManager.getAvailableClasses();
for (int i = 0; i < c.length; i++)
 {
 System.out.println(">>>"+c[i].getClass().getName());
 String[] sd = c[i].getStyles();
 for (int j = 0; j < sd.length; j++)
  {
  System.out.println(sd[j]);

  }

 }
System.out.println("----");
Vector v = customLineDrawerManager.getStyleDefs(false);
for (int i = 0; i < v.size(); i++)
 {
 System.out.println("****"+v.elementAt(i));
 System.out.println(customLineDrawerManager.getClassFromStyledef(v.elementAt(i).toString()));
 System.out.println(customLineDrawerManager.getStyleFromStyledef(v.elementAt(i).toString()));
 System.out.println(customLineDrawerManager.getParameterFromStyledef(v.elementAt(i).toString()));
 }
System.out.println("----");
}

// ---------------------------------
/** Gets a vector of styledefs names, that is names of style and class
 registrations.
*/
// ---------------------------------
static public Vector getStyleDefs(boolean skipStandard)
{
// Returns styledef names, not the definitions themselves.
Vector v = new Vector();
for (int i = 0; i < styleDefList.size(); i++)
 if ((skipStandard == false) || // we do not want to skip
     ((skipStandard == true) && // or we want to skip but we need to add
      ((lineDrawerStyleDef)styleDefList.elementAt(i)).isStandard == false
     )
    )
  v.addElement(styleDefList.elementAt(i).toString());
return v;
}

// ---------------------------------
/** Gets a class name for a given styledef name. The same class can be
 associated to different styledefs.
*/
// ---------------------------------
static public String getClassFromStyledef(String styleDef)
{
for (int i = 0; i < styleDefList.size(); i++)
 if (styleDefList.elementAt(i).toString().equalsIgnoreCase(styleDef) == true)
  return ((lineDrawerStyleDef)styleDefList.elementAt(i)).className;
return null;
}

// ---------------------------------
/** Gets a class style for a given styledef name.
*/
// ---------------------------------
static public String getStyleFromStyledef(String styleDef)
{
for (int i = 0; i < styleDefList.size(); i++)
 if (styleDefList.elementAt(i).toString().equalsIgnoreCase(styleDef) == true)
  return ((lineDrawerStyleDef)styleDefList.elementAt(i)).style;
return null;
}

// ---------------------------------
/** Gets a class parameter for a given styledef name.
*/
// ---------------------------------
static public String getParameterFromStyledef(String styleDef)
{
for (int i = 0; i < styleDefList.size(); i++)
 if (styleDefList.elementAt(i).toString().equalsIgnoreCase(styleDef) == true)
  return ((lineDrawerStyleDef)styleDefList.elementAt(i)).parameters;
return null;
}

// ---------------------------------
/** Unregister a styledef
*/
// ---------------------------------
static public void unregisterStyleDef(String styleDef)
{
// Removes only the first matching entry. The class stays in registeredClasses.
for (int i = 0; i < styleDefList.size(); i++)
 if (styleDefList.elementAt(i).toString().equalsIgnoreCase(styleDef) == true)
  {
  styleDefList.removeElementAt(i);
  return;
  }
}

// ---------------------------------
/** Gets instances of the registered classes that implement the
 customLineDrawerDescriber interface.
*/
// ---------------------------------
static public customLineDrawerDescriber[] getAvailableClasses()
{
Vector v = new Vector();
// Hashtable key order is unspecified, so the order of the result is not stable.
Enumeration e = registeredClasses.keys();
while (e.hasMoreElements() == true)
 {
 String className = e.nextElement().toString();
 try {
     // Each call creates fresh instances. A class that fails to load or instantiate is silently
     // skipped.
     Object o = Class.forName( className ).newInstance();
     // Registration only requires customLineDrawer, so classes that do not also implement the
     // describer are left out here.
     if (o instanceof customLineDrawerDescriber == true)
      {
      customLineDrawerDescriber cldd = (customLineDrawerDescriber)o;
      v.addElement(cldd);
      }
     }
 catch(ClassNotFoundException ex) {}
 catch(IllegalAccessException ex) {}
 catch(InstantiationException ex) {}
 }
customLineDrawerDescriber[] res = new customLineDrawerDescriber[v.size()];
return (customLineDrawerDescriber[])v.toArray(res);
}

// ---------------------------------
/** Adds a class name to the registered classes. The class is instantiated
 once to check that it implements customLineDrawer.
*/
// ---------------------------------
static public void registerClass(String class_to_register)
	throws IllegalAccessException, InstantiationException,
	ClassNotFoundException, ClassCastException
{
// Class names are used as their own key, so registering the same name twice costs nothing and does
// not instantiate it again.
if (registeredClasses.get(class_to_register) != null)
 return;
Object o = Class.forName( class_to_register ).newInstance();
if (o instanceof customLineDrawer == false)
 throw new ClassCastException(o.getClass().getName() +
                              ": The class does not implements " +
                              "customLineDrawer");
registeredClasses.put(class_to_register, class_to_register);
}


// ---------------------------------
/** Adds an element to the styledef list. A styledef is a definition of the
 customLineDrawer class to be instantiated and of the style and the
 parameters. If an exsisting styledef (identified by name) exists it is
 overriden by the new one. In this case if you pass a null class, style or
 parameter the definition is entirely removed.
*/
// ---------------------------------
static public void registerStyleDef(String class_to_use,
                                    String style_to_use,
                                    String parameters_to_use,
                                    String styleDef,
                                    boolean isStandard)
{
// A failure here is only printed, and the styledef is still stored with that class name.
// allocDriver then reports the style as unhandled.
try { registerClass(class_to_use); }
catch(Exception e) {e.printStackTrace();}
lineDrawerStyleDef s = null;
for (int i = 0; i < styleDefList.size(); i++)
 {
 String name = styleDefList.elementAt(i).toString();
 if (name.equalsIgnoreCase(styleDef) == true)
  {
  // A null value removes a definition only when the name already exists. For a new name, the entry
  // is added with the nulls.
  if ((class_to_use == null) || (style_to_use == null) || (parameters_to_use == null))
   {
   // remove the exsisting styledef
   styleDefList.removeElementAt(i);
   return;
   }
  s = (lineDrawerStyleDef)styleDefList.elementAt(i);
  }
 }
// No existing entry, so the new one goes at the end of the list.
if (s == null)
 {
 s = new lineDrawerStyleDef();
 styleDefList.addElement(s);
 }
s.className = class_to_use;
s.style = style_to_use;
s.parameters = parameters_to_use;
// The name is overwritten with the caller's spelling, which may differ in case from the entry it
// replaces.
s.styleName = styleDef;
s.isStandard = isStandard;
}

// ---------------------------------
/** Ends drawing job with the customLineDrawer.
*/
// ---------------------------------
static public void freeDriver(customLineDrawer cld, Graphics gr)
{
// A null driver is accepted, so the result of allocDriver can be passed straight in.
if (cld != null)
 cld.endJob(gr);
}

// ---------------------------------
/** Gets a customLineDrawer for a given styledef.
*/
// ---------------------------------
static public customLineDrawer allocDriver(String styleDef,
                                            boolean use2D,
                                            Graphics gr)
{
// A null styledef returns null without printing anything.
if (styleDef == null)
 return null;
customLineDrawer driver = null;
// The loop stops at the first entry that yields a driver. Each call returns a new instance, which
// the caller releases through freeDriver.
for(int i = 0; (i<styleDefList.size()) && (driver == null); i++)
 {
 String name = styleDefList.elementAt(i).toString();
 if (name.equalsIgnoreCase(styleDef) == true)
  {
  driver = null;
  try {
      Object o = Class.forName(
      ((lineDrawerStyleDef)styleDefList.elementAt(i)).className
                              ).newInstance();
      if (o instanceof customLineDrawer == true)
       driver = (customLineDrawer)o;
      if (driver != null)
       driver.beginJob(use2D,
                    ((lineDrawerStyleDef)styleDefList.elementAt(i)).style,
                    ((lineDrawerStyleDef)styleDefList.elementAt(i)).parameters,
                    gr);
      }
  catch(ClassNotFoundException e)
	 {System.out.println("Error loading class");
	  System.out.println(e.getMessage());
	 }
  catch(InstantiationException e)
	 {System.out.println("Error loading class");
	  System.out.println(e.getMessage());
	 }
  catch(IllegalAccessException e)
	 {System.out.println("Error loading class");
	  System.out.println(e.getMessage());
	 }
  }
 }
// Null means either that no styledef matched or that the class could not be loaded.
if (driver == null)
 System.out.println("The linestyle " + styleDef + " can not be handled.");
return driver;
}

}
