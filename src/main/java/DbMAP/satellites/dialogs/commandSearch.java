/*
 * Hosts a search panel inside a modal dialog and acts as that panel's applet stub, so the embedded
 * panel reads its configuration through this dialog. The constructor stores the two option flags
 * before creating the panel, installs itself as the stub, lays the panel out, then calls init and
 * passes the owner's main applet in a layer-list event. getParameter answers four keys locally and
 * forwards every other key to the owning applet. Document base, code base, context and active
 * state are forwarded the same way.
 */
package DbMAP.satellites.dialogs;

import DbMAP.satellites.sitapplet_search;
import DbMAP.sitapplet_base;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.SystemColor;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URL;

public class commandSearch extends Dialog implements WindowListener, AppletStub {

    //**************************************************************************
    //* class PROPERTIES
    //**************************************************************************
    private sitapplet_search search;
    private sitapplet_base owner;
    public boolean onlyCurrentLayer = true;
    public boolean removePreviousHilites = false;


    public commandSearch(Frame frame, sitapplet_base owner, boolean onlyCurrentLayer,
            boolean removePreviousHilites) {
        super(frame, owner.getLocalizedString("sitapplet_search.search", "Search"), true);
        // The flags are assigned before the stub is installed and init is called, so any
        // getParameter query made during init already sees the caller's values.
        this.removePreviousHilites = removePreviousHilites;
        this.onlyCurrentLayer = onlyCurrentLayer;
        this.owner = owner;
        search = new sitapplet_search(this);
        // The stub must be set before init below, because every parameter and base URL the panel
        // asks for is answered by this dialog.
        search.setStub(this);
        addWindowListener(this);
        try {
            initComponents();
        } catch (Exception e) {
            e.printStackTrace();
        }
        search.init();
        // Sent after init, so the panel is already set up when it receives the owner's main applet
        // in the layer-list event.
        search.sitevent_LayerListChanged(owner.getMainApplet());
    }

    private java.awt.Container contentPane() {
        return this;
    }

    private void initComponents() throws Exception {
        contentPane().setLayout(new BorderLayout());


        contentPane().setBackground(SystemColor.control);
        this.setSize(new Dimension(300, 300));

        add(search, BorderLayout.CENTER);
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

    /****************************
     *   APPLETSTUB INTERFACE   *
     ***************************/
    public URL getDocumentBase() {
        return owner.getDocumentBase();
    }

    public URL getCodeBase() {
        return owner.getCodeBase();
    }

    /**
     * Example: with onlyCurrentLayer true, "onlyCurrentLayer" gives "Y"; "inputSize" always gives
     * "15"; an unlisted key such as "lang" is passed to owner.getParameter. A null key returns
     * null before any equals call.
     */
    public String getParameter(String parameter) {
        if (parameter == null) {
            return null;
        } else if (parameter.equals("onlyCurrentLayer")) {
            return onlyCurrentLayer ? "Y" : "N";
        } else if (parameter.equals("inputSize")) {
            return "15";
        } else if (parameter.equals("fieldsBorder")) {
            return "Y";
        } else if (parameter.equals("removePreviousHilites")) {
            return removePreviousHilites ? "Y" : "N";
        } else {
            return owner.getParameter(parameter);
        }
    }

    public AppletContext getAppletContext() {
        return owner.getAppletContext();
    }

    /**
     * Resize requests from the embedded panel are ignored; the dialog's size is set only in
     * initComponents.
     */
    public void appletResize(int width, int height) {
    }

    public boolean isActive() {
        return owner.isActive();
    }


}
