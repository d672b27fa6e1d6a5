/*
 * A named, inclusive range of indices into sitapplet_main.SDOLayer with an expanded flag, plus
 * static lookups that find the first group in a Vector covering a given layer index.
 */
package DbMAP.satellites.ext;

import DbMAP.sitapplet_main;

import java.util.StringTokenizer;
import java.util.Vector;

class layerGroup {
	private int start;
	private int end;
	private String name;
	private boolean expanded;
	
	/**
	 * The token format is name|start|end; a missing part throws NoSuchElementException and a
	 * non-numeric bound throws NumberFormatException.
	 */
	public layerGroup(String token) {
		StringTokenizer st = new StringTokenizer (token, "|");
		
		
		
		this.name = st.nextToken();
		this.start = Integer.valueOf(st.nextToken()).intValue();
		this.end = Integer.valueOf(st.nextToken()).intValue();
		this.expanded = true;
	}
	
	public layerGroup(int start, int end, String name ) {
		this.name = name;
		this.start = start;
		this.end = end;
		this.expanded = true;
	}
	
	public static layerGroup getGroup(Vector groups, int index) {
		for (int i = 0; groups != null && i < groups.size(); i ++) {
			layerGroup lg = (layerGroup)groups.elementAt(i);
			if (lg.start <= index && lg.end >= index)
				return lg;
		}
		return null;
	}
	public static int getGroupIndex(Vector groups, int index) {
		for (int i = 0; groups != null && i < groups.size(); i ++) {
			layerGroup lg = (layerGroup)groups.elementAt(i);
			if (lg.start <= index && lg.end >= index)
				return i;
		}
		return -1;
	}
	public boolean isOn(sitapplet_main main) {
		// The end is clamped to the last loaded layer, e.g. start 2, end 10 and 5 layers checks
		// layers 2 to 4; the group counts as on if any layer in range is on and not out of zoom.
		for (int i = this.start; i <= Math.min(this.end,main.NumOfSdoLayers-1); i ++) {
			if (main.SDOLayer[i].On && !main.SDOLayer[i].OutOfZoom)
				return true;
		}
		return false;
	}
	
	public void setOn(sitapplet_main main, boolean on) {
		for (int i = this.start; i <= Math.min(this.end,main.NumOfSdoLayers-1); i ++) {
			main.SDOLayer[i].On = on;
		}
	}
	public int getStart() { return start; }
	public int getEnd() { return end; }
	public String getName() { return name; }
	public boolean getExpanded() { return expanded; }
	public void setExpanded(boolean expandedIn) { this.expanded = expandedIn; }
}
