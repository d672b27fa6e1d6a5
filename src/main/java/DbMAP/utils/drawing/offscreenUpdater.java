/*
 * Runs a background thread that periodically refreshes a component from an offscreen image. It
 * either draws the image straight onto the component's Graphics or requests a repaint. The thread
 * starts in the constructor and loops until stopUpdate; suspend pauses refreshing without ending
 * it. doPaint and outside callers share a spin lock built on the synchronized tryLock and unlock.
 */
package DbMAP.utils.drawing;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

public class offscreenUpdater implements Runnable{
	private Component component=null;
	private Image offscreenImage=null;
	private volatile boolean stopped=false;
	private long interval=0;
	private Thread thread=null;
	private boolean paintDirectly=false;
	private volatile boolean suspended=false;
	boolean locked=false;
	
public offscreenUpdater(Component component,Image offscreenImage,long interval,boolean paintDirectly) {
	this.component=component;
	this.paintDirectly=paintDirectly;
	this.offscreenImage=offscreenImage;
	this.interval=interval;
	thread=new Thread(this,"offscreenUpdater");
	thread.start();
}
	public void suspend(boolean on) {
		this.suspended=on;
	
	}
	public void run() {
		if (this.component==null || this.offscreenImage==null)
			return;

		try {

			long lastRepaint=System.currentTimeMillis();
			while (!this.stopped) {
				// Sleeping comes first, so the first refresh is at least one interval after start.
				// stopped is rechecked after waking, so stopUpdate takes effect within about one
				// interval.
				Thread.sleep(this.interval);
				long now=System.currentTimeMillis();
				if (!this.stopped && now-lastRepaint>this.interval) {
					lastRepaint=now;					
					if (!this.stopped && !this.suspended)
						if (paintDirectly) {
							Graphics g=this.component.getGraphics();
							this.doPaint(g);
							g.dispose();
						} else
		     				this.component.repaint(1000);
				}
			}
		} catch(Exception e) {
			// Any exception, including an interrupted sleep, ends the thread.
			e.printStackTrace();
		}
		
	}
	/**
	 * Drawing holds the lock, and releases it also when drawing throws. The lock is not
	 * reentrant, so calling this while already holding it waits forever.
	 */
	public void doPaint(Graphics g) {
		this.lock();
		try {
			if (!this.stopped)
				g.drawImage(this.offscreenImage,0,0, null );
		} finally {
			this.unlock();
		}

	}
    public void stopUpdate() {
		this.stopped=true;
	}
    public void lock() {
        // Polls every 100 ms until tryLock succeeds; interruptions are ignored and polling
        // continues.
        while (!tryLock()) {
        	  try {
      	          Thread.sleep(100);
        	    } catch (InterruptedException e) {
        	 }		
        }
    }
  private synchronized boolean tryLock() {
    	if (locked) return false;
    	locked=true;
    	return true;
    }
  
  public synchronized void unlock() {
    	locked=false;
  }
  

}
