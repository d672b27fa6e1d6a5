package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.Graphics;
import java.util.Vector;

/** This satellite links map applets as printer servers and lets a printer applet paint a copy of a linked
map at the correct scale. Note that to select a printer server, it must has the SERVERNAME or NAME parameter set exactly to 
the NAME of the printer server.
 
 <P><H2>Parameters</H2>
 <pre>
 * NAME: the name of the applet when linked with its satellite(s)
 * PRINTER:      set to Y or N if the applet is a printer
 * SERVERNAME:   set it to the server name you want to print (defaults to NAME)
 </pre>

*/



public class sitapplet_print extends sitapplet_base
{
   /**
    * Static, so the list is shared by every instance of this class. That sharing is how a printer
    * applet finds a server applet.
    */
   static Vector printers=new Vector();
   private boolean isPrinter=false;
   private boolean linked=false;
   private String appletName="UNNAMED";
   private String serverName="UNNAMED";

   /** Initialization. In the first instance, we assume that we have not yet established a communication link. */
    public void init()
    {
       linked=false; // at the beginning, no link is established
       // Mother class call
       super.init();
       if (getParameter("PRINTER")!=null) isPrinter=getParameter("PRINTER").equalsIgnoreCase("Y");
       appletName=getParameter("NAME");
       // The server name defaults to this applet's own NAME unless SERVERNAME overrides it.
       serverName=getParameter("NAME");
       if (getParameter("SERVERNAME")!=null) serverName=getParameter("SERVERNAME");
    }


    /** When a default server is available, we store it in order to generate links whenever needed. */

    public void sitevent_Painting(sitapplet_main Applet,Graphics g)
      {
       int i;
       // Registration happens once per applet, only for non-printer applets, and only when a paint
       // event supplies a map applet.
       if ((linked==false) && (isPrinter==false) && (Applet!=null))
         {
          printerInstance printerApplet=new printerInstance(appletName,Applet);

          // Here remove an old instance of the same name, if present (just to be sure to have only one buffer)
          printerInstance printer;
          // Earlier entries with the same name are dropped so lookups reach this applet's buffer.
          for(i=0;i<printers.size();i++)
            {
             printer=(printerInstance) printers.elementAt(i);
             if (printer.getName().equals(appletName))
                printers.removeElement(printer);
            }


          printers.addElement(printerApplet);
          linked=true;
          System.out.println("Printer server "+appletName+" linked.");

         }
      }

/** If the satellite is a printer, we must paint a copy of the applet requested at the local screen. */
 public void paint(Graphics g)
  {
   int i;

   super.paint(g);
   if (isPrinter)
    {
     printerInstance candidate,printer=null;
     for(i=0;i<printers.size();i++)
         {
           candidate=(printerInstance) printers.elementAt(i);
           // There is no break, so if several entries share serverName, the last one wins.
           if (candidate.getName().equals(serverName)) printer=candidate;
         }
     if (printer==null)
       {
         System.out.println("Printer server ["+serverName+"] not found for applet "+appletName);
       }
      else
      {
        // Right. First adjust dimensions to avoid deforming map
        int localWidth=getBounds().width;
        int localHeight=getBounds().height;
        // Fits the server map's aspect ratio inside the local bounds. Example: local 400x300 gives
        // 1.33 and a 2000x1000 map extent gives 2.0, so height becomes 400/2.0 = 200.
        double localFactor=(double) localWidth / (double) localHeight;
        double printerFactor=(printer.getApplet().getXMax()-printer.getApplet().getXMin())/
                             (printer.getApplet().getYMax()-printer.getApplet().getYMin());
        if (localFactor>printerFactor)
           localWidth=(int) (printerFactor*localHeight);
          else
          {
            localHeight=(int)(((double)localWidth)/printerFactor);
          }

        // The clip keeps drawing inside the fitted area.
        g.setClip(0,0,localWidth,localHeight);
        printer.getApplet().paintOnGraphics(g,localWidth,localHeight,false);
      }
    }
  }

}
