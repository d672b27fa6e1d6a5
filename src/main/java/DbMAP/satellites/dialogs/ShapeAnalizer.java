/*
 * Builds a modal AWT dialog holding a list and two buttons labelled Zoom and Pan, placed at fixed
 * pixel positions with no layout manager. The constructor stores the main applet reference,
 * registers the dialog as its own window listener and then builds the components. Closing the
 * window disposes the dialog, and the other window events do nothing.
 */
package DbMAP.satellites.dialogs;

import DbMAP.sitDisplist;
import DbMAP.sitapplet_main;

import java.awt.Button;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.List;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

public class ShapeAnalizer extends Dialog implements WindowListener {

    List list1 = new List();
    Button Zoom = new Button();
    Button Pan = new Button();
    sitapplet_main theMain;

    public ShapeAnalizer(Frame frame, String title, sitDisplist sdl, sitapplet_main m) {
        super(frame, title, true);
        theMain = m;
        addWindowListener(this);
        try {
            initComponents();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private java.awt.Container contentPane() {
        return this;
    }

    private void initComponents() throws Exception {
        this.setSize(new Dimension(403, 297));
        contentPane().setBackground(SystemColor.control);
        // With a null layout no sizing is done for the children, so each added component needs the
        // explicit bounds set below or it will not appear.
        contentPane().setLayout(null);
        list1.setBounds(new Rectangle(8, 26, 385, 203));
        Zoom.setLabel("Zoom");
        Zoom.setBounds(new Rectangle(8, 232, 77, 22));
        Pan.setBounds(new Rectangle(89, 232, 77, 22));
        Pan.setLabel("Pan");
        contentPane().add(list1, null);
        contentPane().add(Zoom, null);
        contentPane().add(Pan, null);

    }

    public void windowOpened(WindowEvent e) {
    }

    public void windowClosing(WindowEvent e) {
        // Disposing on the close request is what makes the window's close box work; without it the
        // dialog would stay open.
        dispose();
    }

    public void windowClosed(WindowEvent e) {
    }

    public void windowIconified(WindowEvent e) {
    }

    public void windowDeiconified(WindowEvent e) {
    }

    public void windowActivated(WindowEvent e) {
    }

    public void windowDeactivated(WindowEvent e) {
    }
}
