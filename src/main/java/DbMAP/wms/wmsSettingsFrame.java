/*
 * Opens a window listing the WMS layers of one applet layer, with a checkbox per server layer and
 * a style selector for layers offering more than one style. The list is built once from a pooled
 * client, with the layer's current Where and LabelExpr applied so the controls show its present
 * state. Checkbox and selector changes take no effect until Apply turns them into new Where and
 * LabelExpr strings on the applet layer, clears its cache and asks the applet to redraw. All on
 * and All off only set the checkboxes.
 */
package DbMAP.wms;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.ScrollPane;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Vector;

// ==============================================
public class wmsSettingsFrame extends Frame
    implements
        WindowListener,
        ItemListener,
        ActionListener
{
    private sitapplet_main applet             = null;
    /**
     * Checkboxes appear in server layer order, each named by its layer's title. choices holds
     * selectors only for multi-style layers, named the same way, so the two lists are matched by
     * name, not by position.
     */
    private Vector checkboxes                 = new Vector();
    private Vector choices                    = new Vector();
    private sitDisplist layer                 = null;
    /**
     * Stays null unless the layer is proxied; the null still becomes part of the client pool key.
     */
    private String servletUrl                 = null;
    
    private final static String APPLY         = "Apply";
    
    // ----------------------------------------------------------------
    public wmsSettingsFrame(sitapplet_main app, int idx, Color backcol)
    // ----------------------------------------------------------------
    {
        applet = app;
        layer = applet.SDOLayer[idx];
        
        if (layer.UnionType.equalsIgnoreCase("WMS_PROXYED"))
        {
            servletUrl = applet.getServletURL(idx);
        }
        
        setBackground(backcol);
        setTitle(" Layer: "+app.SDOLayer[idx].Name);
        // The frame is shown before its contents exist; the validate call after buildLayout lays
        // out what was added.
        setVisible(true);
        setSize(200, 280);
        addWindowListener(this);
        buildLayout();
        validate();
    }
    
    // ---------------------------------------------------------------------------------------------------
    private void buildLayout()
    // ---------------------------------------------------------------------------------------------------
    {
        removeAll();
        setLayout(new java.awt.BorderLayout(0, 0));
        
        ScrollPane all = new ScrollPane(ScrollPane.SCROLLBARS_AS_NEEDED);
        add(all, BorderLayout.CENTER);
        
        // Two rows at the bottom: All on and All off above, Apply below.
        Panel bottomButtons = new Panel(new GridLayout(2, 1));
        
        //layers on/off
        Panel allPanel = new Panel(new FlowLayout(FlowLayout.CENTER));

	// Reassigned for each button; after its last assignment it is the Apply button, which the
	// catch clauses below disable.
	Button but;
        allPanel.add(but = new Button(applet.getLocalizedString("sitapplet_layers.allOn", "All on")));
        but.setActionCommand("allon");
        but.addActionListener(this);
        allPanel.add(but = new Button(applet.getLocalizedString("sitapplet_layers.allOff", "All off")));
        but.setActionCommand("alloff");
        but.addActionListener(this);
        
        bottomButtons.add(allPanel);
        
        //apply button
        Panel applyPanel = new Panel(new FlowLayout(FlowLayout.CENTER));
        
        applyPanel.add(but = new Button(applet.getLocalizedString("wmsSettingsFrame."+APPLY, APPLY)));
        but.setActionCommand(APPLY);
        but.addActionListener(this);
        
        bottomButtons.add(applyPanel);
        
        add(bottomButtons, BorderLayout.SOUTH);
        
        GridBagConstraints c = new GridBagConstraints();
        c.weightx = 1.0d;
        c.weighty = 0.0d;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridwidth = GridBagConstraints.REMAINDER;
        
        Panel layers = new Panel(new GridBagLayout());
        all.add(layers);

	WMSclient clnt = null;
	try
        {
            clnt = wmsCustomHandler.getClient(applet, layer.Tab, servletUrl);
            if (layer.Where != null && !layer.Where.equals(""))
            {
                clnt.setLayersOn(layer.Where);
            }
            else
            {
                clnt.setLayersOff("");
            }
            clnt.setLayersStyles(layer.LabelExpr);
            
            // One row per server layer in the client's order; each checkbox starts from the
            // visible flag as left by the Where just applied.
            for (int k = 0; k < clnt.WMSlayerVector.size(); k++)
            {
                WMSlayer wmsl = (WMSlayer) clnt.WMSlayerVector.elementAt(k);
                
                Panel layerPanel = new Panel(new FlowLayout(FlowLayout.LEFT, 0, 0));
                Checkbox cbox;
                layerPanel.add(cbox = new Checkbox(wmsl.title));
                cbox.setName(wmsl.title);
                cbox.setState(wmsl.visible);
                cbox.addItemListener(this);
                checkboxes.addElement(cbox);
                
                // A layer with zero or one style gets no selector, and styleIndexOf then reports 0
                // for it.
                if (wmsl.styles.size() > 1)
		{
                    Choice choice = new Choice();
                    choice.setName(wmsl.title);
                    choices.addElement(choice);
                    for (int l = 0; l < wmsl.styles.size(); l++)
                    {
                      choice.add( ((WMSlayer.style)wmsl.styles.elementAt(l)).title );
                    }
                    // Preselects currentStyleIndex as it stands after setLayersStyles was applied
                    // to the client.
                    choice.select(wmsl.currentStyleIndex);
                    choice.addItemListener(this);
                    layerPanel.add(choice);
		}
                
                layers.add(layerPanel, c);
            }
            wmsCustomHandler.releaseClient(layer.Tab, clnt, servletUrl);
	}
        // Without the server's layers Apply would clear the layer's settings, so it is disabled.
        catch (WMSclientException we) { we.printStackTrace(); but.setEnabled(false); }
        catch (java.io.IOException ie) { ie.printStackTrace(); but.setEnabled(false); }
        
        // A final empty label with weighty 1 takes the spare height, keeping the rows at the top
        // of the scroll pane.
        c.weighty = 1.0d;
        layers.add(new Label(""), c);
    }
    
    // -----------------------------------------------
    public void windowOpened(WindowEvent evt)
    // -----------------------------------------------
    {}
    
    // -----------------------------------------------
    public void windowClosing(WindowEvent evt)
    // -----------------------------------------------
    {
        // Closing only disposes the frame, so changes not applied are dropped.
        dispose();
    }
    
    // -----------------------------------------------
    public void windowClosed(WindowEvent evt)
    // -----------------------------------------------
    {}
    
    // -----------------------------------------------
    public void windowIconified(WindowEvent evt)
    // -----------------------------------------------
    {}
    
    // -----------------------------------------------
    public void windowDeiconified(WindowEvent evt)
    // -----------------------------------------------
    {}
    
    // -----------------------------------------------
    public void windowActivated(WindowEvent evt)
    // -----------------------------------------------
    {}
    
    // -----------------------------------------------
    public void windowDeactivated(WindowEvent evt)
    // -----------------------------------------------
    {}
    
    // ---------------------------------------------------
    public void itemStateChanged(final ItemEvent event)
    // ---------------------------------------------------
    {}
    
    // ---------------------------------------------------
    public void actionPerformed(final ActionEvent event)
    // ---------------------------------------------------
    {
        if (event.getSource() instanceof Button
            && "allon".equalsIgnoreCase(((Button) event.getSource()).getActionCommand())
            )
        {
            for (int i=0; i < checkboxes.size(); i++)
            {
                Checkbox cb = (Checkbox) checkboxes.elementAt(i);
                cb.setState(true);
            }
        }
        else if(event.getSource() instanceof Button
            && "alloff".equalsIgnoreCase(((Button) event.getSource()).getActionCommand())
            )
        {
            for (int i=0; i < checkboxes.size(); i++)
            {
                Checkbox cb = (Checkbox) checkboxes.elementAt(i);
                cb.setState(false);
            }
        }
        else if(event.getSource() instanceof Button
            && APPLY.equalsIgnoreCase(((Button) event.getSource()).getActionCommand())
            )
        {
            // where collects names of checked boxes; label gets one style index per checkbox,
            // checked or not, in checkbox order. Example: A on with index 0, B off with 2, C on
            // with 0 gives where "A,C", label "0,2,0", and both allon and alldef false.
            String where = "";
            String label = "";
            boolean allon = true;
            boolean alldef = true;
            
            for (int i=0; i < checkboxes.size(); i++)
            {
                Checkbox cb = (Checkbox) checkboxes.elementAt(i);
                if (cb.getState())
                {
                    if (where.length()>0) where += ",";
                    where += cb.getName();
                }
                else allon = false;
                
                int idx = styleIndexOf(cb.getName());
                if (idx != 0) { alldef = false; }
                if (label.length() > 0) label += ",";
                label += ""+idx;
            } // end of for
            
            if (allon)
            {
                // Every box checked stores an empty Where.
                layer.Where = "";
            }
            else
            {
                // With nothing checked a single space is stored, distinct from the empty string
                // used when all are on. The handler treats it as non-empty and passes it to
                // setLayersOn.
                layer.Where = (where.length()>0?where:" ");
            }
            if (alldef)
            {
                // All default styles store an empty LabelExpr, which the handler still passes to
                // setLayersStyles.
                layer.LabelExpr = "";
            }
            else
            {
                layer.LabelExpr=label;
            }
            // The cache is cleared before redraw so the map is fetched again with the new
            // settings.
            layer.ClearCache();
            applet.redraw();
        } // end of else-if(apply)
    }
    
    // ------------------------------------------------
    private int styleIndexOf(String layerName)
    // ------------------------------------------------
    {
        // Takes the first selector whose name equals the title, so duplicate titles share that
        // one's selection; returns 0 when none matches.
        int index = 0;
        for (int i = 0; i < choices.size(); i++)
	{
            Choice choice = (Choice) choices.elementAt(i);
            if ( choice.getName().equals(layerName) )
            {
                index = choice.getSelectedIndex();
                break;
            }
	}
        return index;
    }
}
