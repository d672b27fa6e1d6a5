package DbMAP.satellites.utils;

import java.awt.event.MouseEvent;

/**
 * The applet that holds sitappletCommandButtons: it gets their clicks and shows their tooltips.
 **/
public interface sitappletCommandButtonContainer {

    public void buttonClicked(int id, MouseEvent e);

    /** setCurrentTooltip(0, 0, "") clears the tooltip. **/
    public void setCurrentTooltip(int x, int y, String text);
}
