/*
 * Paints every layer within the current zoom into one Graphics, on the caller's thread or on a
 * background thread, and lets another thread cancel the pass between layers. Go starts a pass; run
 * draws layer by layer and commits the collected text after the last layer; StopProduce raises the
 * stop flag and waits for the thread reference to clear.
 */
package DbMAP.utils.drawing;

import DbMAP.sitapplet_main;

import java.awt.Graphics;

public class DbMAPlayerDrawer implements Runnable {
  /**
   * Non-null only while a background pass runs; run clears it on exit.
   */
  volatile Thread t = null;
  private volatile boolean stopRequested = false;
  private sitapplet_main applet;
  private Graphics graphics;
  private boolean skipText;
  private offscreenUpdater updater;

  public DbMAPlayerDrawer(sitapplet_main applet, Graphics g, boolean skipText, offscreenUpdater updater) {
    this.graphics = g;
    this.applet = applet;
    this.skipText = skipText;
    this.updater = updater;
  }

  public void Go(boolean synchronous) {
    stopRequested = false;
    if (synchronous)
      run();
    else {
      t = new Thread(this, "DbMAPlayerDrawer");
      t.start();
    }
  }

  // waits until the drawing thread has finished
  public void StopProduce() {
    // run checks the flag only between layers, so the wait lasts until the current layer's Draw
    // returns. After a synchronous Go, t is already null and the loop ends at once.
    stopRequested = true;
    try {
      while (t != null)
        Thread.sleep(1);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public boolean isRunning() {
    // Reports false once a pass has finished, because run sets the flag on exit.
    return ! stopRequested;
  }

  public boolean isStopping() {
    return stopRequested && t != null;
  }

  public void run() {
    try {
      applet.fireDrawing(graphics, true);
      TextDrawerBatch batch = null;
      // Text from all layers goes into one batch that is drawn after the last layer, so labels are
      // painted over every layer's shapes.
      if (! skipText)
        batch = new TextDrawerBatch(applet.canIUseJava2D());
      for (int i = 0; i < applet.NumOfSdoLayers && ! stopRequested; i++) {
        if (! applet.SDOLayer[i].OutOfZoom) {
          applet.firePaintProgress(i);
          applet.SDOLayer[i].Draw(graphics, applet, updater, batch);
        }
      }
      if (batch != null)
        batch.commit(graphics);
      applet.fireDrawing(graphics, false);
    } finally {
      // Clearing t ends the wait in StopProduce, also when a layer's Draw throws (a raster layer
      // whose image a view change clears while it loads).
      t = null;
      // Marks the pass as finished, so isRunning reports false afterwards.
      stopRequested = true;
    }
  }
}
