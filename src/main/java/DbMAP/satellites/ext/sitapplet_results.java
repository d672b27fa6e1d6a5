/*
 * Collects the id-field values of the highlighted entities in one layer of the main applet and
 * hands them out one at a time. getFirst checks the layer, gathers the values through the
 * enumMemShape callback into a fresh Vector and returns the first one. getNext then walks the
 * rest. enumMemShape depends on items and idField set by getFirst, and getNext returns null until
 * a getFirst call finds values.
 */
package DbMAP.satellites.ext;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.MemShapeEnumerator;

import java.util.Vector;

public class sitapplet_results extends sitapplet_base implements MemShapeEnumerator {
	public static final int LAYER_NONE = -1;

    private int currentLayer = LAYER_NONE;
    private Vector items;
	private int itemCount;
	private int itemIndex;
	private boolean hasItems;
	private int idField; 

	public void init() {
		super.init();
    }
	
	public Object getFirst(int layerIndex) {
		sitapplet_main source;
		sitDisplist sdo;

		// hasItems is reset first, so any early null return also makes getNext return null.
		hasItems = false;
		source = getMainApplet();
		
		if (source == null) {
			return null;
		}

		if (layerIndex < 0 || layerIndex >= source.NumOfSdoLayers) {
			return null;
		}

		currentLayer = layerIndex;
		sdo = source.getLayer(currentLayer);

		if (sdo == null) {
			return null;
		}

		idField = sdo.indexOfIdField;
		// An id field index of 0 is treated as having no id field, and nothing is collected.
		if (idField == 0)
		{
			return null;
		}

		items = new Vector(10);

		// This object is passed as the enumerator, so the values arrive through enumMemShape.
		sdo.enumHilitedEntities(source, this);

		itemCount = items.size();

		if (itemCount == 0) {
			return null;
		}

		itemIndex = 0;
		hasItems = true;
		return items.elementAt(0);
	}

	public Object getNext() {
		if (!hasItems) {
			return null;
		}

		itemIndex++;
		if (itemIndex >= itemCount) {
			// The index is clamped at the end. With 3 items, getNext returns items 1 and 2, then
			// null on every later call.
			itemIndex = itemCount;
			return null;
		}

		return items.elementAt(itemIndex);
	}


	public void clear() {
		items = null;
		hasItems = false;
	}


	public boolean enumMemShape(MemShape shp) {
		// The value is taken from the column recorded by getFirst, and duplicates are kept.
		String value = shp.FieldValues[idField];
		items.addElement(value);
		return true;
	}




	private void configureFontHeight(Vector param) {
		int myHeight = 10;

		if (getParameter("FontHeight") != null) {
			try {
				myHeight = Integer.valueOf(getParameter("FontHeight")).intValue();
			}
			catch (Exception e) {
			}
		}

		this.validate();
	}



	private static int findLayerIndex(sitapplet_main source, sitDisplist sdo) {
		for (int i = 0; i < source.NumOfSdoLayers; i++) {
			if (source.SDOLayer[i] == sdo) {
				return i;
			}
		}
		
		return -1;
	}
}
