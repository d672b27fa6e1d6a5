/*
 * Shows one checkbox for each layer of a drawing file behind a map layer and writes the ticked set
 * back to that layer's Where filter. myinit fetches the full layer list from the servlet with
 * listall=Y and builds a checkbox per comma-separated name, keyed by its upper-cased name in
 * theControls. It then ticks the boxes named in Where, or, when Where is empty, in a second list
 * fetched with listall=N. Pressing OK joins the ticked names into Where, clears the layer's cache
 * and reports a layer list change.
 */
package DbMAP.satellites.dialogs;

import DbMAP.sitapplet_main;
import DbMAP.utils.sitHttpReader;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class dwgLayers extends Dialog implements WindowListener, ActionListener {

    //--------------------------------------------------------
    //  PROPERTIES
    //--------------------------------------------------------
    private sitapplet_main mainApplet;
    private int layerIndex;
    private Button okButton;
    private final int WIDTH = 220;
    private final int HEIGHT = 320;
    /**
     * Maps upper-cased layer name to its checkbox, so matching against saved or fetched names
     * ignores case. A duplicate name keeps only its last checkbox here, although both checkboxes
     * are shown in the panel.
     */
    Hashtable theControls = new Hashtable();

    //--------------------------------------------------------
    //  CONSTRUCTORS
    //--------------------------------------------------------
    public dwgLayers(Frame owner, sitapplet_main mapApplet, int layerIndex) {
        super(owner);
        myinit(mapApplet, layerIndex);
    }

    public dwgLayers(Dialog owner, sitapplet_main mapApplet, int layerIndex) {
        super(owner);
        myinit(mapApplet, layerIndex);
    }

    /**
     * Shared by both constructors; it builds the whole dialog, including two possible HTTP reads
     * through sitHttpReader, so the dialog is fully populated but not shown when it returns.
     */
    public void myinit(sitapplet_main mapApplet, int layerIndex) {
        this.addWindowListener(this);
        this.mainApplet = mapApplet;
        this.layerIndex = layerIndex;
        this.setLayout(new BorderLayout());
        ScrollPane sp;
        add(sp = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED), BorderLayout.CENTER);
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1;
        c.weighty = 0;
        c.fill = GridBagConstraints.HORIZONTAL;
        // REMAINDER ends the row, so each layer panel added with these constraints sits on its own
        // line, stretched to the full width.
        c.gridwidth = GridBagConstraints.REMAINDER; //end row
        Panel p;
        sp.add(p = new Panel(new GridBagLayout()));
        /*****************
         get all the layer list
         *****************/
        String listURL = mapApplet.getServletURL(layerIndex);
        String tab = mapApplet.SDOLayer[layerIndex].Tab;
        // The file name sent to the servlet is Tab, falling back to LabelExpr when Tab is null or
        // empty.
        if ((tab == null) || tab.equals("")) {
            tab = mapApplet.SDOLayer[layerIndex].LabelExpr;
        }
        // The one-argument URLEncoder.encode uses the platform default encoding to escape the file
        // name before it is appended to the servlet URL.
        listURL += "getdwglayerlist&filename=" + URLEncoder.encode(tab) + "&listall=Y";
        String layers = sitHttpReader.ReadHTTPString(mapApplet.getHttpCache(), mapApplet, listURL);
        // A reply starting with SIT_RETCODE: is treated as a failure: the URL and reply are
        // printed and no checkboxes are added. A null reply also adds none.
        if (layers != null && layers.startsWith("SIT_RETCODE:")) {
            System.out.println(listURL);
            System.out.println(layers);
        } else if (layers != null) {
            // Example: the reply "WALLS,doors" yields checkboxes labelled WALLS and doors, stored
            // under the keys WALLS and DOORS.
            StringTokenizer st = new StringTokenizer(layers, ",");
            while (st.hasMoreTokens()) {
                String layer = st.nextToken();
                Panel row;
                p.add(row = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0)), c);
                Checkbox cb = new Checkbox(layer);
                theControls.put(layer.toUpperCase(), cb);
                row.add(cb);
            }
        }
        /*********************
         RETRIEVE the checked layers
         *********************/
        String checkedLayers = mapApplet.SDOLayer[layerIndex].Where;
        // With no Where string the server's own checked list (listall=N) is used instead; a
        // failure reply or null result leaves the list empty so nothing is ticked.
        if (checkedLayers == null || checkedLayers.equals("")) {
            listURL = mapApplet.getServletURL(layerIndex);
            tab = mapApplet.SDOLayer[layerIndex].Tab;
            if ((tab == null) || tab.equals("")) {
                tab = mapApplet.SDOLayer[layerIndex].LabelExpr;
            }
            listURL += "getdwglayerlist&filename=" + URLEncoder.encode(tab) + "&listall=N";
            String result = sitHttpReader.ReadHTTPString(mapApplet.getHttpCache(), mapApplet, listURL);
            if (result != null && result.startsWith("SIT_RETCODE:")) {
                System.out.println(listURL);
                System.out.println(result);
                checkedLayers = "";
            } else if (result != null) {
                checkedLayers = result;
            } else {
                checkedLayers = "";
            }
        }
        StringTokenizer st = new StringTokenizer(checkedLayers, ",");
        while (st.hasMoreTokens()) {
            // Names that are not in the full list give null here and are skipped.
            Checkbox checkbox = (Checkbox) theControls.get(st.nextToken().toUpperCase());
            if (checkbox != null) {
                checkbox.setState(true);
            }
        }


        // add space filler
        c.weighty = 1;
        // Only this filler label gets weighty 1, so it takes the spare height and keeps the
        // checkbox rows packed at the top.
        p.add(new Label(""), c);
        add(okButton = new Button("OK"), BorderLayout.SOUTH);
        okButton.addActionListener(this);
        this.setSize(WIDTH, HEIGHT);
        validate();
    }

    //--------------------------------------------------------
    //  EVENTS MANAGERS
    //--------------------------------------------------------
    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        this.dispose();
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

    public void actionPerformed(ActionEvent e) {
        if (e.getSource() == okButton) {
            doOk();
        }
    }

    public void doOk() {
        String checkedLayers = "";
        // Names come out in Hashtable order, not display order, and are written in their
        // upper-cased key form.
        for (Enumeration enum_ = theControls.keys(); enum_.hasMoreElements();) {
            String layer = (String) enum_.nextElement();
            Checkbox c = (Checkbox) theControls.get(layer);
            if (c.getState()) {
                if (!checkedLayers.equals("")) {
                    checkedLayers += ",";
                }
                checkedLayers += layer;
            }
        }
        // With nothing ticked Where becomes a single comma rather than empty: an empty Where would
        // make myinit load the server's checked list next time, while "," yields no tokens and
        // ticks nothing.
        if (checkedLayers.equals("")) {
            checkedLayers = ",";
        }
        mainApplet.SDOLayer[layerIndex].Where = checkedLayers;
        // The new Where is stored before the cache is cleared and the layer-list change is
        // announced, so anything triggered by that announcement reads the updated filter.
        mainApplet.SDOLayer[layerIndex].ClearCache();
        mainApplet.LayerListChanged();
        this.dispose();
    }
}
