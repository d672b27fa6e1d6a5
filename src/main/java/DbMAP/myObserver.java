/*
 * Repaints an image onto a given Graphics as it loads and whenever a canvas reports a refresh,
 * acting both as an AWT image observer and as a canvas listener.
 */
package DbMAP;

import DbMAP.rs.rsCanvas;
import DbMAP.rs.rsCanvasListener;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.ImageObserver;

class myObserver
    implements ImageObserver, rsCanvasListener {
    
    Graphics theGraphics = null;
    Image theImage = null;
    long lastTime = 0;

    public myObserver(Graphics g, Image i)
        {
            theGraphics = g;
            theImage = i;
            lastTime = System.currentTimeMillis();
        }
    
    public boolean imageUpdate (Image img, int infoflags, int x, int y, int width, int height){
        if((img != null) && ((infoflags & ImageObserver.SOMEBITS) != 0))
            {
                long currentTime = System.currentTimeMillis();
                // Limits partial redraws to at most one per 100 milliseconds while pixels arrive.
                if((currentTime - lastTime) > 100)
                    {
                        theGraphics.drawImage(img, 0, 0, this);
                        lastTime = currentTime;
                    }
            }
            // Returning false once all bits are in tells AWT to stop sending updates.
            if((infoflags & ALLBITS) != 0)
                return false;
            return true;
        }

    public void rsImageUpdate(rsCanvas c)
        {
        }

    public void rsClientRefreshed(rsCanvas c)
        {
            theGraphics.drawImage(theImage, 0, 0, null);
        }

}
