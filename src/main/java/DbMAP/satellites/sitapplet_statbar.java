/*
 * Draws a status bar applet with up to two text lines: a coordinate or download line, and a status
 * line made of the current mouse-mode message plus a measurement text. init reads display
 * switches, decimals and units from applet parameters and replaces each label with a localized
 * string. Event methods called with the main applet (downloads, mouse moves, mode changes,
 * measurements) set text, message or message2, and each setter redraws at once through an
 * offscreen image. A non-empty custom message replaces the status line until it is cleared with
 * null or an empty string.
 */
package DbMAP.satellites;

import DbMAP.sitapplet_base;
import DbMAP.sitapplet_main;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;

public class sitapplet_statbar extends sitapplet_base {
    /**
     * Top line: download progress or mouse coordinates; it stays visible even while a custom
     * message is set.
     */
    private String text = ""; //Testo
    private String message = ""; // operation
    /**
     * Measurement text appended after message on the status line; hidden while a custom message is
     * set.
     */
    private String message2 = "";

    public String strConnecting = "Connecting to server...";
    public String strCompleted = "Completed";
    public String strDownloading = "Downloading:";
    public String strZoomW = "Zoom window mode";
    public String strDeltaXY = "Click and drag for distance";
    public String strPan = "Pan mode";
    public String strMeasure = "Measure mode";
    public String strNewObj = "Click to draw a new object";
    public String strNewPoint = "Click to add a point";
    public String strDelPoint = "Click to delete a point";
    public String strMovePoint = "Click to move a point";
    public String strMoveAll = "Click to move";
    public String strRotateAll = "Click/drag to rotate";
    public String strPickEntity = "Click an object";
    public String strDistance = "Distance:";
    public String strArea = " Area:";


    private boolean showCoords = true;
    private boolean showStatus = true;

    private Dimension lastSize;
    private Image offscreenImage;

    private boolean customMessageSet = false;
    private String customMessage = "";

    /**
     * Power of ten used to truncate measurements: the default 1000 keeps three decimals, and
     * numOfDecimals=2 gives 100.
     */
    private double decimalFactor = 1000;
    private String unitLen = "";
    private String unitArea = "";

    //**************************************************************************
    //* class METHODS
    //**************************************************************************
    public void init() {
        super.init();

        // Each line is shown unless its parameter is N in any case; a missing parameter keeps it
        // on.
        showCoords = !"N".equalsIgnoreCase(getParameter("showCoords"));
        showStatus = !"N".equalsIgnoreCase(getParameter("showStatus"));

        if (getParameter("numOfDecimals") != null) {
            try {
                // A non-numeric value throws and is ignored, leaving the factor at 1000.
                decimalFactor = Math.pow(10D, Integer.valueOf(getParameter("numOfDecimals")).intValue());
            } catch (NumberFormatException numberformatexception) {
            }
        }

        if (getParameter("unitOfMeasureLen") != null) {
            unitLen = getParameter("unitOfMeasureLen");
        }

        if (getParameter("unitOfMeasureArea") != null) {
            unitArea = getParameter("unitOfMeasureArea");
        }


        // The current English text is passed as the second argument to each lookup.
        strConnecting = getLocalizedString("sitapplet_statbar.connectiong", strConnecting);
        strCompleted = getLocalizedString("sitapplet_statbar.completed", strCompleted);
        strDownloading = getLocalizedString("sitapplet_statbar.downloading", strDownloading);

        strZoomW = getLocalizedString("sitapplet_statbar.zoomW", strZoomW);
        strDeltaXY = getLocalizedString("sitapplet_statbar.deltaXY", strDeltaXY);
        strPan = getLocalizedString("sitapplet_statbar.pan", strPan);
        strMeasure = getLocalizedString("sitapplet_statbar.measure", strMeasure);

        strNewObj = getLocalizedString("sitapplet_statbar.newObj", strNewObj);
        strNewPoint = getLocalizedString("sitapplet_statbar.newPoint", strNewPoint);
        strDelPoint = getLocalizedString("sitapplet_statbar.delPoint", strDelPoint);

        strMovePoint = getLocalizedString("sitapplet_statbar.movePoint", strMovePoint);
        strMoveAll = getLocalizedString("sitapplet_statbar.moveAll", strMoveAll);
        strRotateAll = getLocalizedString("sitapplet_statbar.rotateAll", strRotateAll);

        strPickEntity = getLocalizedString("sitapplet_statbar.pickEntity", strPickEntity);

        strDistance = getLocalizedString("sitapplet_statbar.distance", strDistance);
        strArea = getLocalizedString("sitapplet_statbar.area", strArea);
    }

    public void update(Graphics g) {
        // Painting is skipped while the bar is off screen; update does not clear the area first
        // because paint fills the whole background itself.
        if (isShowing()) {
            paint(g);
        }
    }

    public void paint(Graphics g) {
        String coordText, statusText, measureText = "";
        Dimension size = getSize();
        // The offscreen buffer is recreated only when the component size changes, so repeated
        // redraws reuse the same image.
        if (lastSize == null || !lastSize.equals(size)) {
            offscreenImage = super.createImage(size.width, size.height);
            lastSize = size;
        }
        Graphics g2 = offscreenImage.getGraphics();
        if (g2 == null) return;

        int fontSize = 11;
        Font f = new Font("Verdana", Font.PLAIN, fontSize);
        Color c = g2.getColor();
        g2.setColor(getBackground());
        g2.fillRect(0, 0, getBounds().width, getBounds().height);
        g2.setColor(c);
        g2.setFont(f);
        // Text block height is 11 per visible line plus 3 of spacing when both lines show, e.g. 25
        // for two lines; it is used to centre the text vertically.
        int height = 0;
        if (showCoords) {
            height += fontSize;
        }
        if (showStatus) {
            height += fontSize;
        }
        if (showStatus && showCoords) {
            height += 3;
        }

        // A custom message replaces message and hides the measurement text, but the coordinate
        // line is still drawn.
        if (customMessageSet) {
            coordText = text;
            statusText = customMessage;
            measureText = "";
        } else {
            coordText = text;
            statusText = message;
            measureText = message2;
        }


        // Example: a bar 31 pixels high showing both lines starts at y=3, draws the coordinates at
        // baseline 14 and the status at baseline 28.
        int y = (getBounds().height - height) / 2;
        if (showCoords) {
            y += fontSize;
            g2.drawString(coordText, 5, y);
            y += 3;
        }
        if (showStatus) {
            y += fontSize;
            g2.drawString(statusText + " " + measureText, 5, y);
        }
        g2.dispose();
        g.drawImage(offscreenImage, 0, 0, this);

    }

    /**
     * Setters redraw immediately through getGraphics instead of repaint; when the component has no
     * graphics context yet the value is only stored and appears on the next paint.
     */
    public void setText(String s) {
        text = s;
        Graphics g = getGraphics();
        if (g != null) {
            update(g);
            g.dispose();
        }
    }

    public void setMessage(String s) {
        message = s;
        // While a custom message is shown the new text is stored but not drawn, because the status
        // line is showing the custom message.
        if (customMessageSet) {
            return;
        }
        Graphics g = getGraphics();
        if (g != null) {
            update(g);
            g.dispose();
        }
    }

    public void setMessage2(String s) {
        message2 = s;
        if (customMessageSet) {
            return;
        }
        Graphics g = getGraphics();
        if (g != null) {
            update(g);
            g.dispose();
        }
    }

    /*****************************
     *   EVENTI                  *
     *****************************/
    public void sitevent_DownloadStart(sitapplet_main applet, String url) {
        setText(strConnecting);

    }

    public void sitevent_DownloadEnd(sitapplet_main applet, String url, long length) {
        setText(strCompleted);
    }

    public void sitevent_DownloadProgress(sitapplet_main applet, String url, long length) {
        // Example: length 2048 gives 2.048, truncated to 2 Kb; the divisor is 1000, not 1024.
        setText(strDownloading + "(" + Double.valueOf("" + (length * 0.001)).intValue() + " Kb)...");
    }

    public void sitevent_MouseMoved(sitapplet_main applet, double x, double y) {
        // Mouse coordinates never overwrite the connecting or downloading text; once the Completed
        // text is shown they do.
        if (text.equals(strConnecting) || text.startsWith(strDownloading)) {
            return;
        }
        // Coordinates are truncated toward zero, e.g. 12.9 shows as 12 and -3.7 as -3.
        setText("" + "X: " + Double.valueOf("" + x).intValue() + " Y: " + Double.valueOf("" + y).intValue());
    }

    public void sitevent_MouseOperationChanged(sitapplet_main applet, int newOp, int newOpFlags) {
        // Both parts of the status line are cleared first, so a mode without its own message shows
        // an empty status.
        setMessage("");
        setMessage2("");
        if (newOp == sitapplet_main.MO_ZOOM) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strZoomW);
        } else if (newOp == sitapplet_main.MO_DELTA_X_Y) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strDeltaXY);
        } else if (newOp == sitapplet_main.MO_CENTER) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
            setMessage(strPan);
        } else if (newOp == sitapplet_main.MO_EDIT_DRAW) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strNewObj);
        } else if (newOp == sitapplet_main.MO_EDIT_INSERT) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strNewPoint);
        } else if (newOp == sitapplet_main.MO_EDIT_DELETE) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strDelPoint);
        } else if (newOp == sitapplet_main.MO_EDIT_MOVE) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strMovePoint);
        } else if (newOp == sitapplet_main.MO_EDIT_MOVEALL) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strMoveAll);
        } else if (newOp == sitapplet_main.MO_EDIT_ROTATEALL) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strRotateAll);
        } else if (newOp == sitapplet_main.MO_MEASURE) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
            setMessage(strMeasure);
        } else if (newOp == sitapplet_main.MO_PICKENTITY) {
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            setMessage(strPickEntity);
        } else {
            // Any other operation gets a crosshair cursor and no message.
            applet.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
        }
    }

    public void sitevent_Measure(sitapplet_main applet, double x, double y) {
        String s = "";
        // x is shown as the distance and y as the area; when both are zero the measurement text is
        // cleared.
        if (x != 0 || y != 0) {
            // Truncates toward zero to the configured decimals: with factor 1000, 12.34567 becomes
            // 12.345.
            double distance = (long) (x * decimalFactor) / decimalFactor;
            double area = (long) (y * decimalFactor) / decimalFactor;
            String distanceText = "" + distance + "";
            String areaText = "" + area + "";

            // With zero decimals the factor is 1, and the values print without the trailing .0
            // Java adds when printing a double.
            if (decimalFactor == 1) {
                distanceText = "" + (int) distance + "";
                areaText = "" + (int) area + "";
            }
            // Each part is shown only when positive, so a zero area leaves the distance alone.
            if (distance > 0) {
                s = s + " - " + strDistance;
                s = s + distanceText + " " + unitLen;
            }
            if (area > 0) {
                s = s + " " + strArea;
                s = s + areaText + " " + unitArea;
            }
        }
        setMessage2(s);
    }

    public void start() {
        super.start();
        sitapplet_main main = getMainApplet();
        if (main != null) {
            // Reapplies the main applet's current mouse mode so the cursor and message are right
            // from the start, not only after the next mode change.
            sitevent_MouseOperationChanged(main, main.getMouseOperation(), main.getMouseOperationAdditionalFlags());
        }
    }

    public void setCustomMessage(String s) {
        // Null or empty turns the custom message off, and the stored message and message2 show
        // again on the redraw below.
        if (s == null || s.equals("")) {
            customMessageSet = false;
            customMessage = "";
        } else {
            customMessageSet = true;
            customMessage = s;
        }
        Graphics g = getGraphics();
        if (g != null) {
            update(g);
            g.dispose();
        }
    }


}
