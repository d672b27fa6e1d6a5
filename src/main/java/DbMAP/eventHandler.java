/*
 * Defines the callbacks a map applet uses to reach the applets that observe it. Every method
 * receives the firing sitapplet_main as diagram, so one handler can tell several maps apart. Most
 * methods are notifications with no result. The two custom load methods instead hand data back to
 * the map: the records of a layer, or an image.
 */
package DbMAP;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.MouseEvent;
import java.io.PipedOutputStream;

/**
 * Events that a sitapplet_main fires to its satellite applets.
 *
 * sitapplet_base implements every method with an empty body; an applet from outside this
 * package that wants the events of a map implements this interface.
 **/
public interface eventHandler {

    public void sitevent_LayerListChanged(sitapplet_main diagram);

    public void sitevent_ViewChanged(sitapplet_main diagram);

    public void sitevent_MouseMoved(sitapplet_main diagram, double x, double y);

    public void sitevent_MouseClicked(sitapplet_main diagram, double x, double y);

    public void sitevent_PickedEntity(sitapplet_main diagram, MouseEvent p, String value);

    public void sitevent_DownloadStart(sitapplet_main diagram, String label);

    public void sitevent_DownloadEnd(sitapplet_main diagram, String label, long Bytes);

    public void sitevent_DownloadProgress(sitapplet_main diagram, String label, long Bytes);

    public void sitevent_ToolTipChanged(sitapplet_main diagram, String text);

    public void sitevent_MouseOperationChanged(sitapplet_main diagram, int mouseOp, int mouseOpFlags);

    public void sitevent_DrawnEntityListChanged(sitapplet_main diagram);

    public void sitevent_DeltaSelected(sitapplet_main diagram, double dx, double dy);

    public void sitevent_Measure(sitapplet_main diagram, double distance, double directdist);

    public void sitevent_Painting(sitapplet_main diagram, Graphics g);

    public void sitevent_Drawing(sitapplet_main diagram, Graphics g, boolean drawingOnScreen);

    public void sitevent_PaintStart(sitapplet_main diagram);

    public void sitevent_PaintProgress(sitapplet_main diagram, int percentage);

    public void sitevent_PaintEnd(sitapplet_main diagram);

    /**
     * downloadThread hands fireCustomLayerLoad a pipe that is null unless the load is piped, and
     * it turns a null reply into an empty array, meaning nothing was loaded. If this method is
     * what that call reaches, progressSink may likewise be null, and bytes written into it reach
     * the map's reader before the load ends.
     */
    public byte[] sitevent_customLayerLoad(sitapplet_main diagram, String layerDef, String layerName,
                                           sitDisplist currentLayer, PipedOutputStream progressSink);

    public Image sitevent_customRasterLoad(sitapplet_main diagram, String imageFile, sitDisplist currentLayer,
                                           int width, int height, double x1, double y1, double x2, double y2);

    public void sitevent_Info(sitapplet_main diagram, sitDisplist layer, String info);
}
