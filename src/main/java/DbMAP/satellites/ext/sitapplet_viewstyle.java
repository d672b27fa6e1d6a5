/*
 * Offers three view styles in a drop-down and turns layers on or off to match. Layers with
 * ShapeType 4 (called tiles in the code) and all other layers (overlay) are switched as two
 * groups. Hybrid shows both, Photo hides the overlay and Map hides the tiles. After switching,
 * LayerListChanged is called on the main applet.
 */
package DbMAP.satellites.ext;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.BorderLayout;
import java.awt.Choice;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class sitapplet_viewstyle extends sitapplet_base implements ItemListener {
    Choice cbo;
    public void init() {
		super.init();
		this.setLayout(new BorderLayout());
		cbo = new Choice();
		cbo.add("Hybrid");
		cbo.add("Photo");
		cbo.add("Map");
		cbo.addItemListener(this);
		this.add(cbo, BorderLayout.CENTER);
    }
 

    public void itemStateChanged(ItemEvent e) {
        sitapplet_main source = getMainApplet();

        // Only the SELECTED event is handled, so each change of choice applies once.
        if (e.getStateChange() == ItemEvent.SELECTED && source != null) {
			boolean tiles = true;
			boolean overlay = true;
			
			if ("Map".equals(e.getItem().toString()))
				tiles = false;
			else if ("Photo".equals(e.getItem().toString()))
				overlay = false;
			
			
            for (int i = 0; i < source.NumOfSdoLayers; i++) {
				if (source.SDOLayer[i].ShapeType == 4)
					source.SDOLayer[i].On = tiles;
				else
					source.SDOLayer[i].On = overlay;
            }

            // This runs after all On flags are set, so the main applet sees one consistent layer
            // state.
            source.LayerListChanged();
        }
    }
 
}
