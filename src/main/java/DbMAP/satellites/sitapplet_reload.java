package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

/** This satellite applet can be used to turn off automatic reloading of data when the view changes. 
Available parameters are:
 <PRE>
 * reload: (Y/N) set it to N to turn off automatic reloading (default Y)
 </PRE>
<P>
*/

public class sitapplet_reload extends sitapplet_base
{
  // Locally-accessible variables
  private boolean reloadAll=false; // nothing is reloaded automatically

    public void init()
    {
     // Turn on automatic reloading if requested
     String param=getParameter("reload");
     // A missing parameter means Y. Only an exact uppercase "Y" turns reloading on.
     if (param==null) param="Y";
     if (param.equals("Y")) reloadAll=true;
    }


  public void sitevent_ViewChanged(sitapplet_main Applet)
    {
     // Runs on every view change; with reloading off, nothing is refetched here.
     if (reloadAll) Applet.ReloadAll(); // forces full reloading...
    }


  /** Used to set/reset autoloading of data
       * @param New value for reloadAll
       */
   public void setReloadAll(boolean New)
    {
      reloadAll=New;
    }
}
