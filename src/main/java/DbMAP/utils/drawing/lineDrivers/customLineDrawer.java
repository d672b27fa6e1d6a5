package DbMAP.utils.drawing.lineDrivers;

import java.awt.Graphics;

/**
 * A line style driver. A job is: beginJob, then for each passage p below
 * getNumPassagesRequired(): beginPassage(p), drawLine(p, ...) for every segment,
 * commitPassage(p); then endJob.
 **/
public interface customLineDrawer {

    public int getNumPassagesRequired();

    public void beginJob(boolean use2D, String style, String parameters, Graphics g);

    public void beginPassage(int passage, Graphics g);

    public void drawLine(int passage, Graphics g, int x1, int y1, int x2, int y2, int lineWidth);

    public void commitPassage(int passage, Graphics g);

    public void endJob(Graphics g);
}
