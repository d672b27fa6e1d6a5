/*
 * A modeless dialog for choosing a colour, either as a single RGB value or as an index into a
 * 256-entry palette whose entries can also be edited. The palette view is a grid of colorButton
 * swatches, optionally followed by a 'no colour' swatch; Modify swaps it for an RGB view with
 * three sliders and a preview, where each slider move rewrites singleColor and, in palette mode,
 * the selected entry of a private copy of the palette. Ok copies that copy back into the caller's
 * array and reports the index or colour through colorPickerListener.colorPicked with the request
 * id; Cancel or closing the window disposes it without a callback.
 */
package DbMAP.utils;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/*     ----------------------------------------------------------------------------------------------------------------
+++ Synopsis  	: 	window class to handle colors
---  -------------------------------------------------------------------------------------------------------------
*/

public class colorPicker extends Dialog implements WindowListener, ActionListener, AdjustmentListener
{
	
	/*-----------------------------------------------------------
 		private members
	-----------------------------------------------------------*/
	
	private final int width=220;
	private final int height=320;
    
	/**
	 * The position in this array is the palette index reported on Ok; it is set to null when no
	 * palette is given.
	 */
	private colorButton[] colorButtons = new colorButton[256];
	/**
	 * Swatch for 'no colour', selected when selectedIndex is -1; it is created only when the
	 * palette flag is set or no starting colour was found.
	 */
	private colorButton noneButton=null;


	/**
	 * -1 means no colour is chosen; otherwise it indexes Palette and colorButtons, and
	 * setRgbControls relies on it being valid whenever Palette is set.
	 */
	private int selectedIndex;
	private Button okButton;
	private Button cancelButton;
	private Button modifyButton;
	private colorPickerListener listener;
	private int requestId;

	/** Palette is a copy that the sliders edit; Ok writes it back into the caller's array. */
	Color[] Palette;
	/**
	 * The caller's own array, written only when Ok is pressed.
	 */
	private Color[] pickedPalette;
	/**
	 * Colour currently shown by the RGB view; in single-colour mode it is the value reported on
	 * Ok.
	 */
	Color singleColor;

	private Panel palettePanel;
	private Panel rgbPanel;

	/**
	 * True while the RGB view fills the dialog's centre; swapPanel toggles it.
	 */
	private boolean rgbMode;

	ScrollbarNew barRed;
	ScrollbarNew barGreen;
	ScrollbarNew barBlue;
	Label lblRed;
	Label lblGreen;
	Label lblBlue;

	colorButton previewButton;		

	private boolean hasNone=false;

	/*-----------------------------------------------------------
 		public constructors
	-----------------------------------------------------------*/

	public colorPicker(Frame parent, Color initialColor, colorPickerListener pickListener, int pickId, boolean palette)
	{
		super(parent);
		// Single-colour mode: no palette is passed, so the dialog opens straight on the RGB view
		// starting from initialColor.
		new_colorPicker (new Color(192,192,192), null, 0, pickListener, pickId, initialColor, palette,false);
	}

	public colorPicker(Dialog parent, Color initialColor, colorPickerListener pickListener, int pickId, boolean palette)
	{
		super(parent);
		new_colorPicker (new Color(192,192,192), null, 0, pickListener, pickId, initialColor, palette,false);
	}

	public colorPicker(Frame parent, Color initialColor, colorPickerListener pickListener, int pickId, boolean palette, boolean centred)
	{
		super(parent);
		new_colorPicker (new Color(192,192,192), null, 0, pickListener, pickId, initialColor, palette,centred);
	}

	public colorPicker(Dialog parent, Color initialColor, colorPickerListener pickListener, int pickId, boolean palette, boolean centred)
	{
		super(parent);
		new_colorPicker (new Color(192,192,192), null, 0, pickListener, pickId, initialColor, palette,centred);
	}
			
	public colorPicker(Frame parent, Color bgdColor, Color[] pickedColors, int absolutePickedIndex, colorPickerListener pickListener, int pickId, boolean palette)
	{
		  super(parent);
        // Palette mode: the starting colour is read from pickedColors at absolutePickedIndex
        // instead of being passed.
        new_colorPicker (bgdColor, pickedColors, absolutePickedIndex, pickListener, pickId, null, palette,false);
	}	

	public colorPicker(Dialog parent, Color bgdColor, Color[] pickedColors, int absolutePickedIndex, colorPickerListener pickListener, int pickId, boolean palette)
	{
		super(parent);
        new_colorPicker (bgdColor, pickedColors, absolutePickedIndex, pickListener, pickId, null, palette,false);
	}	

	/*-----------------------------------------------------------
 		private constructor implementation
	-----------------------------------------------------------*/
	
	private void new_colorPicker(Color bgdColor, Color[] pickedColors, int absolutePickedIndex, colorPickerListener pickListener, int pickId, Color color, boolean palette, boolean centred)
	{				
		int jj;

		hasNone=palette;
		singleColor=color;
		pickedPalette=pickedColors;
		// Slider edits go into this clone, so Cancel leaves the caller's palette untouched.
		Palette=(pickedColors==null)?null:(Color[])pickedColors.clone();
        
	   addWindowListener(this);
        
		this.listener = pickListener;		
		this.requestId = pickId;

		selectedIndex=absolutePickedIndex;
		setBackground(bgdColor);
		this.setTitle("Colors");

		this.setResizable(false);
		this.setLayout(new BorderLayout(0, 0));
		palettePanel = new Panel();

		// 26 rows by 10 columns give 260 cells: 256 swatches, one blank label after swatch 8, and
		// two blank labels plus the 'no colour' swatch.
		palettePanel.setLayout(new GridLayout(26, 10));

		if (Palette!=null)
		{
			for(jj = 0 ; jj < 256 ; jj ++)
			{
				// Only the caller's index starts selected; a null palette entry is drawn with the
				// banded look.
				colorButtons[jj] = new colorButton(absolutePickedIndex==jj);
				colorButtons[jj].setColor(Palette[jj]);
				palettePanel.add(colorButtons[jj]);
	
				// The blank label after swatch 8 shifts every later swatch by one cell in the
				// ten-column grid.
				if (jj==8)
				{
					Label separator = new Label("");
					palettePanel.add(separator);
				}
				
				colorButtons[jj].addActionListener(this);
			}
		}
		else
			colorButtons=null;
		
		add(palettePanel, BorderLayout.CENTER);

		if (Palette!=null && selectedIndex>=0)
			singleColor=Palette[selectedIndex];

		// prism controller - means no color object
		if (singleColor==null)
		{
			singleColor=Color.red;
			palette=true;
		}
		
		if (palette)
		{			
			noneButton=new colorButton(selectedIndex<0);
			noneButton.setColor(null);

			// add blank items - used only to display NoColor 
			palettePanel.add(new Label(""));
			palettePanel.add(new Label(""));
			
			palettePanel.add(noneButton);	
			noneButton.addActionListener(this);						
		}
							
		// create RGB panel
		
		rgbPanel=new Panel();
		rgbPanel.setLayout(new GridLayout(7, 1));
		
		lblRed=new Label("Red:"+Integer.toString( singleColor.getRed() ) );
		rgbPanel.add(lblRed);
		// With visible amount 1 and maximum 256, each slider's value runs 0 to 255, one colour
		// channel.
		rgbPanel.add(barRed=new ScrollbarNew(Scrollbar.HORIZONTAL, singleColor.getRed(),1, 0, 256,200,15));
		
		lblGreen=new Label("Green:"+Integer.toString( singleColor.getGreen() ) );
		rgbPanel.add(lblGreen);
		rgbPanel.add(barGreen=new ScrollbarNew(Scrollbar.HORIZONTAL, singleColor.getGreen(),1, 0, 256,200,15));
		
		lblBlue=new Label("Blue:"+Integer.toString( singleColor.getBlue() ) );
		rgbPanel.add(lblBlue);
		rgbPanel.add(barBlue=new ScrollbarNew(Scrollbar.HORIZONTAL, singleColor.getBlue(),1, 0, 256,200,15));

		previewButton=new colorButton();
		previewButton.setColor(singleColor);			
		rgbPanel.add(previewButton);		
		
		rgbMode=false;
	
		barRed.addAdjustmentListener(this);
		barGreen.addAdjustmentListener(this);
		barBlue.addAdjustmentListener(this);
				
		modifyButton = new Button("Modify");
		okButton = new Button("Ok");
		cancelButton = new Button("Cancel");
		Container buttonsPanel = new Panel();
		buttonsPanel.setLayout(new GridLayout(1, 3));

		buttonsPanel.add(modifyButton);
		buttonsPanel.add(okButton);
		buttonsPanel.add(cancelButton);

		this.add(buttonsPanel, BorderLayout.SOUTH);

		// set button listener
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		modifyButton.addActionListener(this);
		
		this.setSize(width, height);

		this.validate();
		
		// start straight with the RGB color panel when there is no palette
		if (Palette==null)
		{
			// Without a palette there is nothing to go back to, so Modify is disabled once the RGB
			// view is shown.
			swapPanel();
			modifyButton.setEnabled(false);
		}			

		if (centred)
		{
			// Centres the 220 by 320 dialog: on a 1024 by 768 screen it lands at (402, 224).
			Dimension screenSize=Toolkit.getDefaultToolkit().getScreenSize();
			this.setLocation(((screenSize.width/2)-(this.getWidth()/2)),((screenSize.height/2)-(this.getHeight()/2)));
		}
		// The dialog is modeless, so the constructor returns at once and the result arrives later
		// through the listener.
		this.setVisible(true);
	}

	/*-----------------------------------------------------------
 		public window listeners
	-----------------------------------------------------------*/
	
   	public void windowOpened(WindowEvent we)
   	{   	
   	}
   	
   	public void windowClosing(WindowEvent we)
   	{
      // Closing the window acts like Cancel: no callback, and palette edits are discarded.
      this.dispose();
   	}

   	public void windowClosed(WindowEvent we)
   	{
   	}

   	public void windowIconified(WindowEvent we)
   	{
   	}
   	
   	public void windowDeiconified(WindowEvent we)
   	{
   	}
   	
   	public void windowActivated(WindowEvent we)
   	{
   	}
   	
   	public void windowDeactivated(WindowEvent we)
   	{
   	}

	/*-----------------------------------------------------------
 		public action listeners
	-----------------------------------------------------------*/
	
	public void actionPerformed(ActionEvent e)
	{
		int jj;

		Object srcComp = e.getSource();

		if (srcComp == okButton)
		{
			// call the requester's function with the selected index
			if (Palette!=null)
			{
				// Copies every edited entry into the caller's array before notifying, so the
				// listener sees the new palette; selectedIndex may be -1 for 'no colour'.
				System.arraycopy(Palette,0,pickedPalette,0,Palette.length);
				listener.colorPicked(requestId,selectedIndex);
			}
			else
				listener.colorPicked(requestId,singleColor);
			
			dispose();
		}
		else
		if (srcComp == cancelButton)
		{
		  dispose();
		}
		else
		if (srcComp == modifyButton)
		{
			// The RGB view edits Palette[selectedIndex], so it is not opened while 'no colour' is
			// selected.
			if (selectedIndex>=0)
				swapPanel();
		}						
		else
		{
			// Any other source is a swatch; all are cleared and only the clicked one is
			// reselected, e.g. clicking swatch 12 leaves selectedIndex at 12.
			int oldIndex=selectedIndex;
			selectedIndex=-1;
		
			if (noneButton!=null)
				noneButton.setSelected(false);
				
			// deselect all the other buttons not clicked
			for(jj=0 ; jj<256 ; jj++)
			{
				if (colorButtons[jj]==srcComp)
				{
					colorButtons[jj].setSelected(true);
					selectedIndex=jj;
				}
				else
					colorButtons[jj].setSelected(false);
			}

			// selected index still negative 1 - set it to no color			
			if (selectedIndex==-1)
			{
				if (noneButton!=null)
					noneButton.setSelected(true);				
				selectedIndex=-1;
			}		
		}
		
	}

	/*-----------------------------------------------------------
 		public list listener event
	-----------------------------------------------------------*/

	public void adjustmentValueChanged(AdjustmentEvent e)
	{
		// The slider values 0..255 build the colour. In palette mode it replaces the selected
		// entry of the copy, which reaches the caller's palette only with Ok.
		singleColor=new Color(barRed.getValue(),barGreen.getValue(),barBlue.getValue());

		if (Palette!=null)
			Palette[selectedIndex]=singleColor;

		// Passing false refreshes labels, preview and swatch without writing back to the sliders
		// being dragged.
		setRgbControls(false);		
	}


	/*-----------------------------------------------------------
 		public methods
	-----------------------------------------------------------*/

	public void setRgbControls(boolean retrive)
	{
		// In palette mode the colour is reloaded from the selected entry, which
		// adjustmentValueChanged has just replaced.
		if (Palette!=null)
			singleColor=Palette[selectedIndex];
		
		lblRed.setText("Red:"+Integer.toString( singleColor.getRed() ) );
		lblGreen.setText("Green:"+Integer.toString( singleColor.getGreen() ) );
		lblBlue.setText("Blue:"+Integer.toString( singleColor.getBlue() ) );			

		previewButton.setColor(singleColor);			
	
		// Keeps the grid swatch in step with the edited entry, so returning to the palette view
		// shows the change.
		if (colorButtons!=null)
			colorButtons[selectedIndex].setColor(singleColor);

		// True only when entering the RGB view, so the sliders start at the current colour.
		if (retrive)
		{
			barRed.setValue(singleColor.getRed());
			barGreen.setValue(singleColor.getGreen());		
			barBlue.setValue(singleColor.getBlue());
		}
		
	}

	public void swapPanel()
	{
		if (rgbMode==false)
		{
			rgbMode=true;
			modifyButton.setLabel("Select");
			// The centre area holds one panel at a time; validate below lays the dialog out again
			// after the swap.
			remove(palettePanel);
			add(rgbPanel, BorderLayout.CENTER);
			setRgbControls(true);
		}
		else
		{
			rgbMode=false;
			modifyButton.setLabel("Modify");
			remove(rgbPanel);
			add(palettePanel, BorderLayout.CENTER);					
		}

		this.validate();
	}	

}
