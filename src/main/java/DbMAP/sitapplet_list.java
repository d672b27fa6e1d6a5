/*
 * Keeps a static registry of applets grouped by context id, each context holding a table from
 * applet id to applet. sitapplet_base registers itself in start and removes itself in stop when it
 * has an abacoContextId, then looks up satellites through getApplet and all peers through
 * getApplets.
 */
package DbMAP;

import java.util.Enumeration;
import java.util.Hashtable;

public class sitapplet_list {
  private static Hashtable contexts = new Hashtable();

  public static synchronized void register(String appletContext, String appletId, sitapplet_base applet) {
    Hashtable appletContextList = (Hashtable)contexts.get(appletContext);
    // A context's table is created on its first registration, and registering an id again replaces
    // the earlier applet.
    if (appletContextList==null)
        appletContextList = new Hashtable();
    appletContextList.put(appletId, applet);
    contexts.put(appletContext,appletContextList);
    System.out.println("Registered ["+appletContext+"] "+appletId);
  }

  public static void remove(String appletContext, String appletId) {
    Hashtable appletContextList = (Hashtable)contexts.get(appletContext);
    // Removing from an unknown context does nothing, and an emptied context table stays in the
    // map.
    if (appletContextList==null) return;
    appletContextList.remove(appletId);
    contexts.put(appletContext,appletContextList);
    System.out.println("Removed ["+appletContext+"] "+appletId);
  }

  public static sitapplet_base getApplet(String appletContext, String appletId) {
      Hashtable appletContextList = (Hashtable)contexts.get(appletContext);
      if (appletContextList==null){
        System.out.println("Context not found!!!");
        return null;
        }
      return (sitapplet_base)appletContextList.get(appletId);
    }

  public static Enumeration getApplets(String appletContext) {
    Hashtable appletContextList = (Hashtable)contexts.get(appletContext);
    // For a context that has never been registered, this returns null rather than an empty
    // enumeration.
    if (appletContextList==null){
      System.out.println("Context not found!!!");return null;
      }
    return appletContextList.elements();
  }

}
