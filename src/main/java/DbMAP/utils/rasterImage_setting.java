/*
 * A small window for adjusting one raster layer of sitapplet_main, chosen by layerIndex in its
 * SDOLayer array. Sliders for brightness and contrast (-100 to 100) and opacity (0 to 100 percent)
 * only change their labels until Update applies them; the layer stores the applied values, and
 * setRasterImage receives only the change since the last applied values. Move switches the
 * applet's mouse operation to MO_DELTA_X_Y, and DeltaSelected shifts the layer's offset and image
 * corners by a given dx and dy. Reactivating the window reloads the sliders from the layer.
 */
package DbMAP.utils;

import DbMAP.sitapplet_main;

import java.awt.Button;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Scrollbar;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

 /*     ----------------------------------------------------------------------------------------------------------------
   +++ 	Synopsis  	: 	special window to interact with a raster image
   ---  -------------------------------------------------------------------------------------------------------------
*/

public class rasterImage_setting  extends Frame implements WindowListener, AdjustmentListener, ActionListener
{
	private sitapplet_main sitapplet;
	private int layerIndex;
	private int brightness=0;
	private int contrast=0;

	/**
	 * Set by Move and cleared by DeltaSelected; while set, closing the window puts the applet back
	 * to MO_ZOOM.
	 */
	private boolean moveMode=false;
		
	private Label brightnessLabel;
	private Label contrastLabel;
	private Label opacityLabel;
	private Scrollbar opacityBar;
	private Label deltaLabel;
	private Label statusLabel;

	private Scrollbar brightnessBar;
	private Scrollbar contrastBar;
	private Button updateButton;
	private Button moveButton;
	private Button resetBcButton;
	private Button resetDxDyButton;

	public rasterImage_setting(sitapplet_main caller, int index, Color bgdColor)
	{
		// store the caller program
		this.sitapplet=caller;
		this.layerIndex=index;
		
		setBackground(bgdColor);
		// The layer is looked up by this index on every event, so the index must stay valid while
		// the window is open.
		setTitle(" Layer: " + caller.SDOLayer[index].Name);
		setResizable(false);
		setVisible(true);
		setSize(200,280);
		
		brightnessLabel = new Label("");
        brightnessLabel.setBounds(5,30, 100,20);
        this.add(brightnessLabel);
		
		// get and store brightness's initial value
		int initialValue=caller.SDOLayer[index].Brightness;
		this.brightness=caller.SDOLayer[index].Brightness;
		// Visible amount 1 and maximum 101 give a usable range of -100 to 100.
		brightnessBar=new ScrollbarNew(Scrollbar.HORIZONTAL, initialValue, 1,-100, 101,100,15);
        brightnessBar.setBounds(5,50, 130, 15);
        this.add(brightnessBar);       
		brightnessLabel.setText("Brightness="+String.valueOf(initialValue));     
		
		contrastLabel = new Label("");
        contrastLabel.setBounds(5,70, 100,20);
        this.add(contrastLabel);

		// get and store contrast's initial value
		initialValue=caller.SDOLayer[index].Contrast;
		this.contrast=caller.SDOLayer[index].Contrast;		
				
		contrastBar=new ScrollbarNew(Scrollbar.HORIZONTAL, initialValue, 1,-100, 101,100,15);
        contrastBar.setBounds(5,90, 130, 15);
        this.add(contrastBar);       
		contrastLabel.setText("Contrast="+String.valueOf(initialValue));     
		
		opacityLabel = new Label("");
        opacityLabel.setBounds(5,110, 100,20);
        this.add(opacityLabel);
		
		// Opacity is held as a fraction and shown as a truncated percentage, e.g. 0.756 becomes
		// 75.
		opacityBar=new ScrollbarNew(Scrollbar.HORIZONTAL, (int)(caller.SDOLayer[index].Opacity*100), 1, 0, 101,100,15);
        opacityBar.setBounds(5,130, 130, 15);
        this.add(opacityBar);       
		opacityLabel.setText("Opacity="+String.valueOf((int)(caller.SDOLayer[index].Opacity*100)));     
				
		deltaLabel = new Label("");
        deltaLabel.setBounds(5,150, 200,20);
        this.add(deltaLabel);
		
		initialValue=caller.SDOLayer[index].Dx;
		// The offset is only displayed; it changes through DeltaSelected, not through a slider.
		deltaLabel.setText("Delta x/y="+String.valueOf(initialValue)+ "/" +String.valueOf(caller.SDOLayer[index].Dy));

		resetBcButton=new Button("Reset B/C");
		resetBcButton.setBounds(5,180, 90, 20);
		this.add(resetBcButton);		

		resetDxDyButton=new Button("Reset Dx/Dy");
		resetDxDyButton.setBounds(95,180, 90, 20);
		this.add(resetDxDyButton);		

		moveButton=new Button("Move");
		moveButton.setBounds(5,200, 90, 20);
		this.add(moveButton);		

		updateButton=new Button("Update");
		updateButton.setBounds(95,200, 90, 20);
		this.add(updateButton);
		
		statusLabel = new Label("");
        statusLabel.setBounds(5,230, 200,20);
        this.add(statusLabel);
		
		addWindowListener(this);
		brightnessBar.addAdjustmentListener(this);
		contrastBar.addAdjustmentListener(this);
		opacityBar.addAdjustmentListener(this);
		
		updateButton.addActionListener(this);
		moveButton.addActionListener(this);
		resetBcButton.addActionListener(this);
		resetDxDyButton.addActionListener(this);		
	}

	public void windowActivated(WindowEvent e)
	{
		brightnessLabel.setText("Brightness="+String.valueOf(sitapplet.SDOLayer[layerIndex].Brightness));     
		// Resets each slider to the layer's stored value, so slider moves not yet applied with
		// Update are lost when the window is reactivated.
		brightnessBar.setValues(sitapplet.SDOLayer[layerIndex].Brightness, 1, -100, 101);
		contrastLabel.setText("Contrast="+String.valueOf(sitapplet.SDOLayer[layerIndex].Contrast));     
		contrastBar.setValues(sitapplet.SDOLayer[layerIndex].Contrast, 1, -100, 101);
		opacityLabel.setText("Opacity="+String.valueOf((int)(sitapplet.SDOLayer[layerIndex].Opacity*100)));     		
		opacityBar.setValues((int)(sitapplet.SDOLayer[layerIndex].Opacity*100), 1, 0, 101);
	}

	public void windowClosed(WindowEvent e)
	{
	}

	public void windowClosing(WindowEvent e)
	{
	  // A pending move leaves the applet in the mouse operation set by the Move button, so it is
	  // switched to MO_ZOOM before closing.
	  if (moveMode)
	  	sitapplet.SetMouseOperation(sitapplet_main.MO_ZOOM, sitapplet_main.MOAF_NONE);
		this.dispose();
	}

	public void windowDeactivated(WindowEvent e)
	{
	}

	public void windowDeiconified(WindowEvent e)
	{
	}

	public void windowIconified(WindowEvent e)
	{
	}

	public void windowOpened(WindowEvent e)
	{
	}

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		if (e.getSource()==brightnessBar)
		{
			brightnessLabel.setText("Brightness="+String.valueOf(brightnessBar.getValue()));
			// Re-applies the same range with the current value; only the label changes, and the
			// layer is untouched until Update.
			brightnessBar.setValues(brightnessBar.getValue(), 1, -100, 101);	
		}
		
		if (e.getSource()==contrastBar)
		{
			contrastLabel.setText("Contrast="+String.valueOf(contrastBar.getValue()));
			contrastBar.setValues(contrastBar.getValue(), 1, -100, 101);	
		}

		if (e.getSource()==opacityBar)
		{
			opacityLabel.setText("Opacity="+String.valueOf(opacityBar.getValue()));
			opacityBar.setValues(opacityBar.getValue(), 1, 0, 101);	
		}
		
	}

	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==updateButton)
		{
			Image theImage=sitapplet.SDOLayer[layerIndex].getRasterImage();
			
			// compute the delta to apply
			int deltaBrightness=brightnessBar.getValue()-sitapplet.SDOLayer[layerIndex].Brightness;
			int deltaContrast=contrastBar.getValue()-sitapplet.SDOLayer[layerIndex].Contrast;

				sitapplet.SDOLayer[layerIndex].Brightness=brightnessBar.getValue();
				sitapplet.SDOLayer[layerIndex].Contrast=contrastBar.getValue();
				
				// Slider percent to fraction: 75 becomes 0.75.
				sitapplet.SDOLayer[layerIndex].Opacity=(opacityBar.getValue()/(float)100);
			
			// The image fetched above is passed back with only the changes, not the absolute
			// slider values.
			sitapplet.SDOLayer[layerIndex].setRasterImage(theImage,deltaBrightness,deltaContrast,sitapplet);
			sitapplet.redraw();
		} else
		if (e.getSource()==moveButton)
		{
			// Only the applet's mouse mode and this window's state change here; the offset changes
			// later in DeltaSelected.
			sitapplet.SetMouseOperation(sitapplet_main.MO_DELTA_X_Y, sitapplet_main.MOAF_NONE);
			this.moveMode=true;
			this.statusLabel.setText("Select a point and drag a line");
		} else
		if (e.getSource()==resetBcButton)
		{
			Image theImage=sitapplet.SDOLayer[layerIndex].getRasterImage();			

			// compute the delta to apply: the applied values, not the sliders' unapplied ones
			int deltaBrightness=-sitapplet.SDOLayer[layerIndex].Brightness;
			int deltaContrast=-sitapplet.SDOLayer[layerIndex].Contrast;

			// Zeroed after the deltas were taken, e.g. stored 20 gives a delta of -20 that brings
			// the layer back to 0.
			sitapplet.SDOLayer[layerIndex].Brightness=0;
			sitapplet.SDOLayer[layerIndex].Contrast=0;
			
			brightnessLabel.setText("Brightness="+String.valueOf(sitapplet.SDOLayer[layerIndex].Brightness));
			brightnessBar.setValues(sitapplet.SDOLayer[layerIndex].Brightness, 1, -100, 101);	

			contrastLabel.setText("Contrast="+String.valueOf(sitapplet.SDOLayer[layerIndex].Contrast));
			contrastBar.setValues(sitapplet.SDOLayer[layerIndex].Contrast, 1, -100, 101);	
			
			sitapplet.SDOLayer[layerIndex].setRasterImage(theImage,deltaBrightness,deltaContrast,sitapplet);
			sitapplet.redraw();
		} else
		if (e.getSource()==resetDxDyButton)
		{
			// Negating the current offset makes DeltaSelected bring Dx and Dy to zero and move the
			// image corners back by the same amounts; it also clears move mode and the status
			// text.
			DeltaSelected(-sitapplet.SDOLayer[layerIndex].Dx,-sitapplet.SDOLayer[layerIndex].Dy);
		}
	}
	
	public void DeltaSelected(double dx, double dy)
	{
		this.statusLabel.setText("");
		this.moveMode=false;			
		// The sum is truncated to int, e.g. Dx 5 plus 2.7 stores 7, while the four corner
		// coordinates of ri_img each get dx or dy added.
		sitapplet.SDOLayer[layerIndex].Dx=(int)(sitapplet.SDOLayer[layerIndex].Dx+dx);
		sitapplet.SDOLayer[layerIndex].Dy=(int)(sitapplet.SDOLayer[layerIndex].Dy+dy);
		sitapplet.SDOLayer[layerIndex].ri_img.imgx1+=dx;
		sitapplet.SDOLayer[layerIndex].ri_img.imgy1+=dy;
		sitapplet.SDOLayer[layerIndex].ri_img.imgx2+=dx;
		sitapplet.SDOLayer[layerIndex].ri_img.imgy2+=dy;
		
		// Redraws only after both the offset and the corners have moved, then shows the new
		// offset.
		sitapplet.redraw();
		
		deltaLabel.setText("Delta x/y="+String.valueOf(sitapplet.SDOLayer[layerIndex].Dx)+ "/" +String.valueOf(sitapplet.SDOLayer[layerIndex].Dy));
	}					
	
}
