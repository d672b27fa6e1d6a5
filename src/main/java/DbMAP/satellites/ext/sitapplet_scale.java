/*
 * Shows the map scale as "1:N" and lets the user type a new one. The scale comes from the zoom
 * factor (view pixels per map unit) and realPixelWidth, the physical width of one screen pixel.
 * sitevent_ViewChanged recomputes currentScale on every view change. A click opens an input field,
 * and Enter or Ok sends the parsed scale through setScale to the main applet. setRealScreenWidth
 * and setRounding change the conversion inputs and refresh the display.
 */
package DbMAP.satellites.ext;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;
import DbMAP.utils.Geom;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Label;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

/**
 * Implements a widget for showing the scale (and allowing to change it).
 */
public class sitapplet_scale extends sitapplet_base implements MouseListener, KeyListener, ActionListener, FocusListener {
	private double rounding = .01;
	private double realPixelWidth = 0.001;
	private double currentScale = 0;
	private TextField scaleField = null;
	private Button okButton = new Button("Ok");
	private static final int FONT_SIZE = 11;


	public double factorToScale(double factor) {
		double result;

		// The scale is 1/(factor*realPixelWidth), rounded to the nearest multiple of rounding.
		// With realPixelWidth 0.0002 and factor 0.5, that gives 10000. Divided by 0.01 and with
		// 0.5 added, the long is 1000000, which times 0.01 is 10000. A result of zero or below
		// becomes 1.
		result = (long) (1 / factor / realPixelWidth / rounding + 0.5) * rounding;

		if (result <= 0)
			result = 1;
		
		return result;
	}

	public double scaleToFactor(double scale) {
		// This is the exact inverse of factorToScale, without rounding.
		return 1 / (scale * realPixelWidth);
	}


	public void sitevent_ViewChanged(sitapplet_main source) {
		double xgeo;
		double ygeo;

		// For geographic views, the width is the ground distance across the view along its middle
		// y line, not the raw x span.
		if (source.isGeoCoords()) {
			ygeo = source.getYMin() + (source.getYMax() - source.getYMin()) / 2;
			
			xgeo = Geom.geoDistance(
							source.getXMin(),
							ygeo,
							source.getXMax(),
							ygeo);
			currentScale = this.factorToScale(source.getWidth() / xgeo);
		}
		else {
			currentScale = this.factorToScale(source.getWidth() / (source.getXMax() - source.getXMin()));
		}

		this.repaint();
	}

	public void init() {
		super.init();
		this.addMouseListener(this);
		okButton.addActionListener(this);
		okButton.addFocusListener(this);
		this.setLayout(new BorderLayout());
		double real_screen_width = 0.38;
        // Both parameters are parsed in one try block, so a bad real_screen_width also skips
        // parsing rounding.
        try {
            if (getParameter("real_screen_width") != null) {
                real_screen_width = Double.valueOf(getParameter("real_screen_width")).doubleValue();
            }

            if (getParameter("rounding") != null) {
                rounding = Double.valueOf(getParameter("rounding")).doubleValue();
            }
        } catch (Exception e) {
            System.out.println("sitapplet_scale: An error is occurred while parsing values of properties 'rounding' or 'real_screen_width'");
			e.printStackTrace();

        }
		// With the default 0.38 on a screen 1900 pixels wide, one pixel is 0.0002 units wide.
		realPixelWidth = real_screen_width / Toolkit.getDefaultToolkit().getScreenSize().width;
    }

	public void paint(Graphics g) {
		Font myFont = new Font("Verdana", Font.PLAIN, FONT_SIZE);
		
		Color myOldColor = g.getColor();
		g.setColor(this.getBackground());
		g.fillRect(0, 0, this.getBounds().width, this.getBounds().height);
		g.setColor(myOldColor);
		
		g.setFont(myFont);
		
		// The text is centred vertically: a height of 21 gives a baseline of (21+11)/2 = 16.
		int off = (this.getBounds().height + FONT_SIZE) / 2;
		
		// Whole values are shown without a decimal part, so 25000.0 prints as 1:25000.
		g.drawString("1:"+(((int) currentScale == currentScale)? String.valueOf((int) currentScale): String.valueOf(currentScale)), 
					5, off);
	}
	

	public void mouseClicked(MouseEvent e) {
	}
	public void mousePressed(MouseEvent e) {
	}

    
	public void mouseReleased(MouseEvent e) {
		// The field opens prefilled with the current scale. The null check prevents a second field
		// while one is open.
		if (scaleField == null) {
			this.add(new Label("1:", Label.CENTER), BorderLayout.WEST);
			scaleField = new TextField(((int) currentScale == currentScale)? String.valueOf((int) currentScale): String.valueOf(currentScale));
			this.add(scaleField, BorderLayout.CENTER);
			this.add(okButton, BorderLayout.EAST);
			this.validate();
			scaleField.addKeyListener(this);
			scaleField.requestFocus();
			scaleField.addFocusListener(this);
		}
	}
    
    
	public void mouseEntered(MouseEvent e) {
	}
	public void mouseExited(MouseEvent e) {
	}


	public void keyTyped(KeyEvent e) {
		if (scaleField != null && e.getSource() == scaleField && (e.getKeyChar() == '\n' || e.getKeyChar() == '\r')) {
			applyScale();
		}
		else if (scaleField != null && e.getSource() == scaleField && e.getKeyChar() == KeyEvent.VK_ESCAPE) {
			removeScaleField();
		}
	}
	public void keyPressed(KeyEvent e) {
    }
	public void keyReleased(KeyEvent e) {
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == okButton && scaleField != null) {
			applyScale();
		}
	}
	
	
	private void removeScaleField() {
		scaleField.removeKeyListener(this);
		// This removes the label and okButton as well, leaving the widget empty so paint shows the
		// scale text again.
		this.removeAll();
		scaleField = null;
		this.validate();
	}



	private void applyScale() {
		try {
			setScale(Double.valueOf(scaleField.getText()).doubleValue());
		}
		catch (Exception e) {
			System.out.print(e.getClass().getName());
			System.out.print(" - ");
			System.out.println(e.getMessage());
		}
		// The field closes even when the text fails to parse, and the scale is then left
		// unchanged.
		removeScaleField();
	}

	
	public void setScale(double scale) {
		double factor = scaleToFactor(scale);
		sitapplet_main source = getMainApplet();

		double lung;
		double new_xMax;
		double new_xMin;
		double new_yMax;
		double new_yMin;
		double xmed;
		double ymed;

		if (source != null) {
			if (!source.isGeoCoords()) {
				// For non-geographic coordinates, the factor is applied directly as the zoom.
				source.setZoomF(factor);
			}
			else {
				// lung is half the view width in ground distance, in the units that
				// Geom.geoDistance uses in sitevent_ViewChanged.
				lung = source.getWidth() / factor / 2;
				
				xmed = source.getXMin() + (source.getXMax() - source.getXMin()) / 2;
				ymed = source.getYMin() + (source.getYMax() - source.getYMin()) / 2;

				System.out.println("xmed " + xmed);
				System.out.println("ymed " + ymed);

				new_xMax = Geom.geoCalculateLongitudeAtDistance(xmed, ymed, lung);

				System.out.println("new_xMax " + new_xMax);
				System.out.println("lung " + lung);
				
				// The returned x is turned into a half-width offset and mirrored around xmed. For
				// xmed 10 and a returned value of 10.5, the offset is 0.5, so x runs from 9.5 to
				// 10.5.
				new_xMax -= xmed;
				
				new_xMin = xmed - new_xMax;
				// The y range sent to ZoomW is fixed at 0.1 on either side of the centre.
				new_yMin = ymed - .1;
				new_xMax += xmed;
				new_yMax = ymed + .1;
				
				source.ZoomW(new_xMin, new_yMin, new_xMax, new_yMax);
			}
        }
	}


	public void setRealScreenWidth(double realWinWidth) {
		realPixelWidth = realWinWidth / Toolkit.getDefaultToolkit().getScreenSize().width;
		sitapplet_main source = getMainApplet();
		// The scale text is recomputed from the current view, using the new pixel width.
		if (source != null)
			sitevent_ViewChanged(source);
	}


	public void setRounding(double roundingValue) {
		this.rounding = roundingValue;
		sitapplet_main source = getMainApplet();
		if (source != null)
			sitevent_ViewChanged(source);
	}

	public void focusGained(FocusEvent e) {
	}
	public void focusLost(FocusEvent e) {
	}
}
