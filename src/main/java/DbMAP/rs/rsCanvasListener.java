/*
 * rsCanvas calls these after a tile finishes loading and after each screen copy.
 */
package DbMAP.rs;

public interface rsCanvasListener {
	public void rsImageUpdate(rsCanvas cnv);
	public void rsClientRefreshed(rsCanvas cnv);
}
