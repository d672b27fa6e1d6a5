package DbMAP.utils;

import java.awt.Color;

/**
 * Receives the colour chosen in a colorPicker.
 **/
public interface colorPickerListener {

    /** Palette mode: colorIndex is the 0-based palette index. **/
    public void colorPicked(int pickId, int colorIndex);

    /** RGB mode. **/
    public void colorPicked(int pickId, Color color);
}
