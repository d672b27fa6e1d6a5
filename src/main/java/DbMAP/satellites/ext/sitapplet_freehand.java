/*
 * Adds freehand drawing to the main map applet by listening to its mouse events: while the applet
 * is in MO_EDIT_DRAW with the polygon or polyline flag, a left-button drag becomes a stroke.
 * mousePressed remembers the press, and mouseDragged starts the stroke past a small threshold and
 * collects pixel points in xs and ys. sitevent_Painting draws the stroke while it grows.
 * mouseReleased simplifies it with reducePolyline and adds the kept points to the drawn entity.
 */
package DbMAP.satellites.ext;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.MemShape;
import DbMAP.utils.spatial.SpatialTest;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

public class sitapplet_freehand extends sitapplet_base implements MouseMotionListener,
		MouseListener {

	/**
	 * Keeps the listeners from being registered twice, whether by init or by sitevent_MouseMoved.
	 */
	private boolean mouseListenerAdded = false;
	private MouseEvent pressEvent = null;
	private boolean drawing = false;

	/**
	 * Pixels the pointer must move on either axis from the press point before a stroke begins, so
	 * a plain click draws nothing.
	 */
	private static final int DRAG_THRESHOLD = 3;

	private Vector xs = null;
	private Vector ys = null;

	public sitapplet_freehand() {
	}

	/**
	 * Returns the indices of the kept points in ascending order. Starting from the two endpoints,
	 * each pass looks at every segment between kept indices and adds its farthest interior point
	 * whose distance from the segment exceeds tolerance; passes repeat until none is added. E.g.
	 * with three points, where point 1 lies 10 from the segment 0-2 and tolerance is 5, the result
	 * is [0,1,2].
	 */
	public static Integer[] reducePolyline(Integer[] xs, Integer[] ys,
			double tolerance) {
		boolean found = true;
		Vector idxs = new Vector();
		while (found) {
			Vector idxsToAdd = new Vector();
			if (idxs.size() == 0) {
				idxs.addElement(new Integer(0));
				idxs.addElement(new Integer(xs.length - 1));
			}
			for (int s = 1; s < idxs.size(); s++) {
				int segStart = ((Integer) idxs.elementAt(s - 1)).intValue();
				int segEnd = ((Integer) idxs.elementAt(s)).intValue();
				int farthestPntIdx = -1;
				double farthestDist = -1;
				for (int pnt = segStart + 1; pnt < segEnd; pnt++) {
					double dist = SpatialTest.distPointFromSegment(
							xs[segStart].intValue(), ys[segStart].intValue(),
							xs[segEnd].intValue(), ys[segEnd].intValue(),
							xs[pnt].intValue(), ys[pnt].intValue());
					if (dist > tolerance) {
						if (dist > farthestDist) {
							farthestDist = dist;
							farthestPntIdx = pnt;
						}
					}
				}
				if (farthestPntIdx >= 0)
					idxsToAdd.addElement(new Integer(farthestPntIdx));
			}
			if (idxsToAdd.size() > 0) {
				for (int i = 0; i < idxsToAdd.size(); i++) {
					Integer addedPnt = (Integer) idxsToAdd.elementAt(i);
					// Inserts before the first larger kept index, which keeps the list sorted; an
					// added point lies strictly inside its segment, so such an index always
					// exists.
					for (int p = 0; p < idxs.size(); p++) {
						if (((Integer) idxs.elementAt(p)).intValue() > addedPnt
								.intValue()) {
							idxs.insertElementAt(addedPnt, p);
							p = idxs.size(); // stops
						}
					}
				}
			} else
				found = false;
		}
		return (Integer[]) idxs.toArray(new Integer[0]);
	}

	public void mouseMoved(MouseEvent e) {

	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseDragged(MouseEvent e) {
		sitapplet_main source = null;
		if (e.getSource() instanceof sitapplet_main)
			source = (sitapplet_main) e.getSource();
		if (source == null)
			return;

		// accepts only left mouse button
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK)
			return;

		if (!drawing && pressEvent != null) {
			// E.g. a press at (100,100) and a drag to (104,100): 4 exceeds 3, so the stroke starts
			// with the press point followed by this point.
			if (Math.abs(e.getX() - pressEvent.getX()) > DRAG_THRESHOLD
					|| Math.abs(e.getY() - pressEvent.getY()) > DRAG_THRESHOLD) {
				// The mouse operation is set to MO_NONE while the stroke is in progress;
				// mouseReleased sets it back to MO_EDIT_DRAW.
				source.SetMouseOperation(sitapplet_main.MO_NONE, sitapplet_main.MOAF_NONE);
				drawing = true;
				System.out.println("START!");
				xs = new Vector();
				ys = new Vector();
				xs.addElement(new Integer(pressEvent.getX()));
				ys.addElement(new Integer(pressEvent.getY()));
			}
		}
		if (drawing) {
			xs.addElement(new Integer(e.getX()));
			ys.addElement(new Integer(e.getY()));
			source.repaint();
		}
	}

	public void mousePressed(MouseEvent e) {
		sitapplet_main source = null;
		if (e.getSource() instanceof sitapplet_main)
			source = (sitapplet_main) e.getSource();
		if (source == null)
			return;

		// accepts only left mouse button
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK)
			return;

		pressEvent = null;
		int op = source.getMouseOperation();
		int opAddFlags = source.getMouseOperationAdditionalFlags();
		if (op == sitapplet_main.MO_EDIT_DRAW
				&& (opAddFlags == sitapplet_main.MOAF_DRAW_POLYGON || opAddFlags == sitapplet_main.MOAF_DRAW_POLYLINE)) {
			// Only a press in draw mode with the polygon or polyline flag arms a stroke; any other
			// left press leaves pressEvent null, so the drags that follow are ignored.
			pressEvent = e;
			drawing = false;
		}
	}

	public void mouseReleased(MouseEvent e) {
		sitapplet_main source = null;
		if (e.getSource() instanceof sitapplet_main)
			source = (sitapplet_main) e.getSource();
		if (source == null)
			return;

		// accepts only left mouse button
		if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != InputEvent.BUTTON1_MASK)
			return;

		if (drawing) {
			// An entity is created only if none exists yet. A polyline gives an arc, any other
			// value a polygon.
			if (source.GetDrawnEntity() == null)
				source.AddDrawnEntity(new MemShape(
						source.getMouseOperationAdditionalFlags() == sitapplet_main.MOAF_DRAW_POLYLINE ? MemShape.MEM_SHAPE_TYPE_ARC : MemShape.MEM_SHAPE_TYPE_POLYGON,
						0), false);

			source.SetMouseOperation(sitapplet_main.MO_EDIT_DRAW, sitapplet_main.MOAF_NONE);
			System.out.println("STOP!");
			// Points are simplified with a 5-pixel tolerance, and each kept pixel passes through
			// CalcolaX and CalcolaY before being added to the drawn entity.
			Integer[] realxs = (Integer[]) xs.toArray(new Integer[0]);
			Integer[] realys = (Integer[]) ys.toArray(new Integer[0]);
			Integer[] indices = reducePolyline(realxs, realys, 5);
			for (int i = 0; i < indices.length; i++) {
				double x = source.CalcolaX(realxs[indices[i].intValue()]
						.intValue());
				double y = source.CalcolaY(realys[indices[i].intValue()]
						.intValue());
				source.GetDrawnEntity().AddPoint(x, y);
			}
			source.repaint();
		}
		// Cleared on every left release, so the next stroke needs a fresh press.
		pressEvent = null;
		drawing = false;
	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	public void init() {
		Component theApplet = getMainApplet();
		if (theApplet != null && !mouseListenerAdded) {
			theApplet.addMouseListener(this);
			theApplet.addMouseMotionListener(this);
			mouseListenerAdded = true;
		}
		super.init();
	}

	public void sitevent_MouseMoved(sitapplet_main source, double X, double Y) {
		// Registers on the event source when init has not registered on a main applet.
		if (!mouseListenerAdded) {
			source.addMouseListener(this);
			source.addMouseMotionListener(this);
			mouseListenerAdded = true;
		}
	}

	public void sitevent_Painting(sitapplet_main source, Graphics g) {
		if (drawing) {
			g.setColor(source.HiliteColor2);
			for (int i = 1; i < xs.size(); i++)
				g.drawLine(((Integer) xs.elementAt(i - 1)).intValue(),
						((Integer) ys.elementAt(i - 1)).intValue(),
						((Integer) xs.elementAt(i)).intValue(),
						((Integer) ys.elementAt(i)).intValue());
			// Marks kept vertices with 6x6 squares centred on them to preview the simplified
			// shape; because the loop marks the start of each segment, the final vertex gets no
			// square.
			if (xs.size() >= 2) {
				Integer[] indices = sitapplet_freehand
						.reducePolyline(
								(Integer[]) xs.toArray(new Integer[0]),
								(Integer[]) ys.toArray(new Integer[0]), 5);
				for (int i = 1; i < indices.length; i++) {
					int idx1 = indices[i - 1].intValue();
					int idx2 = indices[i].intValue();
					int x1 = ((Integer) xs.elementAt(idx1)).intValue();
					int y1 = ((Integer) ys.elementAt(idx1)).intValue();
					int x2 = ((Integer) xs.elementAt(idx2)).intValue();
					int y2 = ((Integer) ys.elementAt(idx2)).intValue();
					g.drawRect(x1 - 3, y1 - 3, 6, 6);
				}
			}
		}
	}

}
