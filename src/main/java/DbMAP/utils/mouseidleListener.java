package DbMAP.utils;

/**
 * Receives the notice of mouseidle_mgr when the mouse rests.
 **/
public interface mouseidleListener {

    public void mouseidleEvent(long id);
}
