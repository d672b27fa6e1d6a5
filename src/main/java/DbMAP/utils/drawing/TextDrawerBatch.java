/*
 * Queues text labels and paints them in one pass, optionally dropping labels whose boxes collide.
 * setTextAttributes must run before add, because each entry keeps a reference to the attribute
 * object current when it was added. add builds a bounding box per label: an AWT Rectangle, or in
 * Java2D mode a rotated Area from java2d.getTextBounds. commit draws the surviving entries in
 * insertion order through Drawer.drawText and then empties the batch.
 */
package DbMAP.utils.drawing;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Vector;

public class TextDrawerBatch {
	private textAttributes attributes;
	private Vector entries=null;
	/**
	 * Turns true once any add runs with noOverlap attributes, and stays true until reset or
	 * commit.
	 */
	private boolean overlapCheck=false;
	private boolean useJava2D;
		
	public TextDrawerBatch(boolean useJava2D) {
		this.useJava2D=useJava2D;
	}
		public void setTextAttributes(boolean rotatedTexts, FontMetrics fm, boolean noOverlap,Color textColor,Font theFont,boolean withHalo,int justification) {
		this.attributes=new textAttributes(rotatedTexts,fm,noOverlap,textColor,theFont,withHalo,justification);
	}
	public textAttributes getCurrentTextAttributes() {
		return attributes;
	}
	public void reset() {
		this.entries=null;
		overlapCheck=false;
	}
	
	public void add(int x,int y,double radrotation, String text) {
		if (!attributes.rotatedTexts)
			radrotation=0;

		// Null or empty text returns before any state changes, so it neither creates the vector
		// nor enables overlap checks.
		if (text==null || text.equals("")) return;

		if (entries==null)
			entries=new Vector();

		textEntry newEntry=new textEntry(this.useJava2D,x,y,radrotation,text,this.attributes);
		overlapCheck|=attributes.noOverlap;


		if (overlapCheck) {
			for (int i=0;i<entries.size() && newEntry!=null;i++) {
				textEntry te=(textEntry)entries.elementAt(i);
				
				// A pair is compared only if at least one side asked for no overlap. On a
				// collision, an older noOverlap entry from a different attribute object is
				// removed, and i-- revisits the shifted index. Otherwise the new entry is dropped
				// and the loop ends. For example, two colliding labels added with the same
				// attributes keep only the first.
				if (te.ta.noOverlap || newEntry.ta.noOverlap) {
							boolean overlap=false;
							if (!this.useJava2D) {
								overlap=((Rectangle)te.Bounds).intersects((Rectangle)newEntry.Bounds);
							} else {
								overlap=java2d.Overlaps(te.Bounds,newEntry.Bounds);
							}
							if (overlap) {
								if (te.ta.noOverlap && te.ta!=newEntry.ta) {
									entries.removeElementAt(i);
									i--;
								} else {
									newEntry=null;
								}
							}
				}
			}
		}
		if (newEntry!=null)
			entries.addElement(newEntry);
	}

	public void commit(Graphics g) {
				Font lastFont=null;
				if (entries!=null)
					for (int i=0;i<entries.size();i++) {
						textEntry te=(textEntry)entries.elementAt(i);
						// setFont is called only when the Font object differs from the previous
						// entry's.
						if (te.ta.theFont!=lastFont) {
							lastFont=te.ta.theFont;
							g.setFont(te.ta.theFont);						
						}
						Drawer.drawText(this.useJava2D,g,te.ta.fm,te.x,te.y,te.radrotation,te.ta.textColor,te.text,te.ta.withHalo,te.ta.justification);
					}
				// Clearing after drawing means each queued label is drawn by at most one commit.
				entries=null;
				overlapCheck=false;
	}
private class textEntry {
	
	public int x,y;
	double radrotation;
	public String text;
	public Object Bounds;
	textAttributes ta;
	 public textEntry(boolean UseJava2D,int x,int y,double radrotation,String text,textAttributes attributes ) {
	 	this.ta=attributes;
		this.x=x;
		this.y=y;
		this.radrotation=radrotation;
		this.text=text;
		if (!UseJava2D) {
			int stingwidth=attributes.fm.stringWidth(this.text);
			// The box is centred horizontally on x and spans one ascent above the baseline y. With
			// width 40 and ascent 10 at (100,50), it covers x 80..120 and y 40..50.
			this.Bounds=new Rectangle(this.x - stingwidth/2 ,this.y - attributes.fm.getAscent(),stingwidth,attributes.fm.getAscent());
		} else {
			this.Bounds=java2d.getTextBounds(attributes.fm,this.text,this.x,this.y,this.radrotation);
			
		}
	}

}
public class textAttributes {
	public FontMetrics fm;
	public boolean noOverlap,rotatedTexts,withHalo;
	public Color textColor;
	public Font theFont;
	public int justification;
	public textAttributes(boolean rotatedTexts, FontMetrics fm, boolean noOverlap,Color textColor,Font theFont,boolean withHalo,int justification) {
		this.fm=fm;
		this.rotatedTexts=rotatedTexts;
		this.noOverlap=noOverlap;
		this.textColor=textColor;
		this.theFont=theFont;
		this.withHalo=withHalo;
		this.justification=justification;
		
	}
}

}
