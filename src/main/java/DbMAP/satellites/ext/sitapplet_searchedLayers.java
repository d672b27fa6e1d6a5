package DbMAP.satellites.ext;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.FlowLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Hashtable;

/**
 * Implements a widget for selection of a layer.
 * It is used when there is a need for the user to chose in which layer
 * to search for some object.
 */
public class sitapplet_searchedLayers extends sitapplet_base implements ItemListener{
   
    /**
     * Maps each checkbox to its layer, so a selection can be traced back to the layer.
     */
    Hashtable layerMap = null;
    public void init() {
		super.init();
		this.setLayout(new FlowLayout(FlowLayout.LEFT));
    }

    public void sitevent_LayerListChanged(sitapplet_main source) {
        // The widget is rebuilt on every layer list change. Only highlighted layers get a
        // checkbox, and the group makes them exclusive, starting from the layer marked Current.
        layerMap = new Hashtable();
		
		//Forget about old objects
		this.removeAll();
		
		CheckboxGroup cbg = new CheckboxGroup();
		
		
		
		for (int i = 0; i < source.NumOfSdoLayers; i++) {
            if (source.SDOLayer[i].isHilited()) {
                Checkbox cb = new Checkbox(
										source.SDOLayer[i].Name,
										cbg,
										source.SDOLayer[i].Current);
                cb.addItemListener(this);
                layerMap.put(cb, source.SDOLayer[i]);
                this.add(cb);
            }
		}
		
		this.validate();
		this.repaint();
    }
 

    public void itemStateChanged(ItemEvent e) {
        sitapplet_main source = getMainApplet();
        sitDisplist sdo; 

        // Only SELECTED events count; the deselection of the previous box is ignored.
        if (e.getStateChange() == ItemEvent.SELECTED && source != null) {
           sdo = (sitDisplist) layerMap.get(e.getSource());

		   // Exactly the chosen layer becomes Current; every other layer is cleared, including
		   // those without a checkbox.
		   for (int i = 0; i < source.NumOfSdoLayers; i++) {
			   source.SDOLayer[i].Current = (sdo == source.SDOLayer[i]);
		   }
		    
           source.LayerListChangedNoRepaint();
        }
    }
 
}
