/*
 * Pairs a server name with its map applet, so a printer satellite can find the applet by name in a
 * shared list and paint it.
 */
package DbMAP.satellites;

import DbMAP.sitapplet_main;

//---------------------------------------------------------------------------
/** Defines an instance for printing satellite applet. */
class printerInstance {
   private String name;
   private sitapplet_main applet;


    protected printerInstance(String n,sitapplet_main a) {
        name=n;
        applet=a;
     }

    protected String getName() {
        return name;
      }

    protected sitapplet_main getApplet() {
        return applet;
      }


}
