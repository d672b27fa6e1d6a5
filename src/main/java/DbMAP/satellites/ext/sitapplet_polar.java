/*
 * Shows a live distance and angle readout while the main applet is in drawing mode, and lets the
 * user add the next vertex by typing a distance and angle instead of clicking.
 * sitevent_MouseOperationChanged sets isDrawing, sitevent_MouseMoved fills lastString from the
 * cursor and the last drawn vertex, and paint draws that text. A click on the widget opens an
 * input form. Enter or Ok runs applyInput, which turns the typed polar values into a point and
 * sends it to the main applet as a mouse release. A non-null distanceField marks the form as open,
 * and removePanel resets it.
 */
package DbMAP.satellites.ext;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.Geom;
import DbMAP.utils.spatial.SpatialTest;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Implements a widget for editing with 'polar' coords.
 */
public class sitapplet_polar extends sitapplet_base implements MouseListener, KeyListener, ActionListener {
	/**
	 * Set only by sitevent_MouseOperationChanged; it gates both the readout and applyInput.
	 */
	boolean isDrawing = false;
	String lastString = "";

	private TextField distanceField = null;
	private TextField angleField = null;
	private Checkbox relCheckbox = null;
	private Button okButton = new Button("Ok");
	/**
	 * These keep the last submitted form values, so the form reopens already filled in.
	 */
	private String lastDistanceText = "";
	private String lastAngleText = "";
	private boolean lastRel = false;
	private static final int CLICK_COUNT = 1;


	public void init() {
		super.init();
		this.addMouseListener(this);
		okButton.addActionListener(this);
    }

	public void paint(Graphics g) {
		if (g == null)
			return;
		
		// The background is cleared on every paint, so the old readout disappears even when
		// nothing new is drawn.
		Font myFont = new Font("Verdana", Font.PLAIN, 11);
		
		Color myOldColor = g.getColor();
		g.setColor(this.getBackground());
		g.fillRect(0,0,this.getBounds().width, this.getBounds().height);
		g.setColor(myOldColor);
		
		g.setFont(myFont);
		
		// The readout is hidden while the input form is open. With a height of 30, off is
		// (30-11)/2 = 9, which gives a baseline of 20.
		if (!lastString.equals("") && distanceField == null) {
			int fontHeight = 11;
			int off;

			off = (this.getBounds().height - fontHeight) / 2;
			if (isDrawing)
				g.drawString(lastString, 5, off + fontHeight);
		}
	}

	public void sitevent_MouseOperationChanged(sitapplet_main source, int newMouseOperation, int additionalFlags) {
		super.sitevent_MouseOperationChanged(source, newMouseOperation, additionalFlags);
		// Only the drawing operation turns the live readout on. Any other value clears
		// it and repaints.
		if (newMouseOperation == sitapplet_main.MO_EDIT_DRAW) {
			isDrawing = true;
		}
		else {
			isDrawing = false;
			lastString = "";
			repaint();
		}
	}

	public void sitevent_MouseMoved(sitapplet_main source, double p_x, double p_y) {
		super.sitevent_MouseMoved(source, p_x, p_y);

		if (isDrawing) {
			double dist;
			double ang;
			double angRel;
			double lastX;
			double lastY;

			lastString = "";
			// The readout needs at least one placed vertex, since distances and angles are
			// measured from the last point of the drawn entity.
			if (source.GetDrawnEntity() != null && source.GetDrawnEntity().NumOfPoints > 0) {
				lastX = source.GetDrawnEntity().GetX(source.GetDrawnEntity().NumOfPoints - 1);
				lastY = source.GetDrawnEntity().GetY(source.GetDrawnEntity().NumOfPoints - 1);

				dist = SpatialTest.distance(p_x, p_y, lastX, lastY);

				ang = Geom.angle(lastX, lastY, p_x, p_y) * 180 / Math.PI;
				// Folds the angle into [0, 360): for example, -90 becomes 270.
				while (ang < 0)
					ang += 360.;
				while (ang >= 360)
					ang -= 360.;

				// Truncates, not rounds: 12.34567 becomes 12.345, and an angle of 45.678 becomes
				// 45.67.
				dist = (long) (dist * 1000) / 1000.;
				ang = (long) (ang * 100) / 100.;
				lastString = "Dist:"+dist+" Ang:"+ang;

				// With two or more vertices, the angle is also shown relative to the previous
				// segment's heading. For a heading of 30 after a segment at 350, 30-350 = -320,
				// which normalizes to 40.
				if (source.GetDrawnEntity().NumOfPoints > 1) {
					angRel = ang - Geom.angle(source.GetDrawnEntity().GetX(source.GetDrawnEntity().NumOfPoints - 2),
											source.GetDrawnEntity().GetY(source.GetDrawnEntity().NumOfPoints - 2),
											lastX, lastY) * 180 / Math.PI;
					while (angRel < 0)
						angRel += 360.;
					while (angRel >= 360)
						angRel -= 360.;

					angRel = (long) (angRel * 100) / 100.;

					lastString += " Ang.Rel:"+angRel;
				}

			}

			repaint();
		}
	}


	public void mouseClicked(MouseEvent e) {
		// Builds the form only when none is open, so repeated clicks don't stack panels.
		if (distanceField == null) {
			Container myPanel = new Panel(new FlowLayout());
			
			relCheckbox = new Checkbox("Rel", false);
			myPanel.add(relCheckbox);
			myPanel.add(new Label("Dist:", Label.CENTER));
			distanceField = new TextField(4);
			myPanel.add(distanceField);
			
			myPanel.add(new Label("Ang:", Label.CENTER));
			angleField = new TextField(3);
			myPanel.add(angleField);
			
			
			relCheckbox.setState(lastRel);
			distanceField.setText(lastDistanceText);
			angleField.setText(lastAngleText);
			this.add(myPanel, BorderLayout.CENTER);
			this.add(okButton, BorderLayout.EAST);
			this.validate();
			// Key listeners are attached after validate and removed again in removePanel, so
			// closed fields stop triggering applyInput.
			distanceField.addKeyListener(this);
			angleField.addKeyListener(this);
			distanceField.requestFocus();
			this.repaint();
		}
	}
	public void mousePressed(MouseEvent e) {
	}
	public void mouseReleased(MouseEvent e) {
	}
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}

	public void keyTyped(KeyEvent e) {
		// Enter or Return applies the input. Escape closes the form without sending a point, but
		// the saved texts stay unchanged.
		if (distanceField != null && (e.getSource() == distanceField || e.getSource() == angleField) && (e.getKeyChar() == '\n' || e.getKeyChar() == '\r')) {
			applyInput();
		}
		else if (distanceField != null && (e.getSource() == distanceField || e.getSource() == angleField) && e.getKeyChar() == KeyEvent.VK_ESCAPE) {
			removePanel();
		}
	}
	public void keyPressed(KeyEvent e) {
    }
	public void keyReleased(KeyEvent e) {
	}

	private void removePanel() {
		distanceField.removeKeyListener(this);
		angleField.removeKeyListener(this);
		// This also removes okButton. The same button instance is added again the next time the
		// form opens.
		this.removeAll();
		distanceField = null;
		angleField = null;
		relCheckbox = null;
		this.validate();
	}

	private void applyInput() {
		sitapplet_main source;
		double dist;
		double angle;
		double p_x;
		double p_y;
		double myLastX;
		double myLastY;
		
		try {
			// The texts are saved before parsing, so invalid input is still shown again on the
			// next open.
			lastAngleText = angleField.getText();
			lastDistanceText = distanceField.getText();
			lastRel = relCheckbox.getState();
			
			dist = Double.valueOf(distanceField.getText()).doubleValue();
			angle = Double.valueOf(angleField.getText()).doubleValue();

			source = getMainApplet();
			if (isDrawing && source != null && source.GetDrawnEntity() != null && source.GetDrawnEntity().NumOfPoints > 0) {
				// The typed angle is in degrees, measured like the readout's Ang. With Rel checked
				// and at least two vertices, the previous segment's heading is added, so 0
				// continues straight on.
				angle = angle / 180 * Math.PI;
				myLastX = source.GetDrawnEntity().GetX(source.GetDrawnEntity().NumOfPoints - 1);
				myLastY = source.GetDrawnEntity().GetY(source.GetDrawnEntity().NumOfPoints - 1);

				if (relCheckbox.getState() && source.GetDrawnEntity().NumOfPoints > 1) {
					angle = angle + Geom.angle(source.GetDrawnEntity().GetX(source.GetDrawnEntity().NumOfPoints - 2),
											source.GetDrawnEntity().GetY(source.GetDrawnEntity().NumOfPoints - 2),
											myLastX, myLastY);
				}

				while (angle < 0)
					angle += 2 * Math.PI;
				while (angle >= 2 * Math.PI)
					angle -= 2 * Math.PI;

				// For a last vertex (10,5), a distance of 2 and an angle of 90°, the point is
				// about (10,7).
				p_x = myLastX + dist * Math.cos(angle);
				p_y = myLastY + dist * Math.sin(angle);

				sendPoint(p_x, p_y);
			}
		}
		catch (Exception e) {
			System.out.print(e.getClass().getName());
			System.out.print(" - ");
			System.out.println(e.getMessage());
		}
		// The form closes whether the point was sent, skipped or failed to parse.
		removePanel();
	}


	// Feeds the computed point to the main applet as a simulated mouse release
	private void sendPoint(double x, double y) {
		// The event has no modifiers, a click count of 1 and no popup trigger. The point is passed
		// through InvCalcolaX and InvCalcolaY to fill the event's position.
		this.getMainApplet().mouseReleased(new MouseEvent(this, MouseEvent.MOUSE_RELEASED,  0,0,
					getMainApplet().InvCalcolaX(x),
					getMainApplet().InvCalcolaY(y),
					CLICK_COUNT,false));
	}


	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton && distanceField != null) {
			applyInput();
		}
	}
}
