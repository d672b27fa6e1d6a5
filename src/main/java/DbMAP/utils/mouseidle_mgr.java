package DbMAP.utils;

import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

public class mouseidle_mgr implements Runnable, MouseMotionListener
{
	private final long defaultWait=1000;
	public volatile long MillisWait=defaultWait;	
	private volatile long lastTime;
	
	private mouseidleListener listener;

	// id passed back to the listener when the mouse gets idle
	private long id;
	
	volatile Thread theThread = null;
			
    public mouseidle_mgr(mouseidleListener caller, long id)
    {
    	listener=caller;
    	this.id=id;
    }
    
    public void startThread()
    {
		theThread = new Thread(this,"mouseidle_mgr");
        theThread.start();
    }
    
    public void stopThread()
    {
        // The loop sees within one sleep that it is no longer theThread and exits without firing
        // the event, also when startThread has made a new one meanwhile.
        theThread = null;
    }

    public void run()
    {
		lastTime=System.currentTimeMillis();
		// Polling every 800 ms means the event can come up to 800 ms late, so the default 1000 ms
		// wait fires after 1000 to 1800 ms. A negative wait never ends the loop.
		while(((System.currentTimeMillis()-lastTime)<MillisWait) || MillisWait<0)
		{
			if (theThread!=Thread.currentThread())
				return;	// exit immediately (disable event if must exit)
				
			try
			{
				if (theThread==Thread.currentThread())
					Thread.sleep(800);		   
			}
			catch (InterruptedException e)
			{
			}
		}
		
		if (theThread==Thread.currentThread())
    		listener.mouseidleEvent(this.id);
    }	
    
    public void ResetTime()
    {
    	lastTime= System.currentTimeMillis();
    }
    
	public void mouseDragged(MouseEvent e)
	{
		ResetTime();		
		MillisWait=defaultWait;
	}

	public void mouseMoved(MouseEvent e)
	{
		ResetTime();		
		MillisWait=defaultWait;
	}

}
