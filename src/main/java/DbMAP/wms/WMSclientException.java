/*
 * Checked exception carrying only a message, thrown by the WMS client.
 */
package DbMAP.wms;

public class WMSclientException extends java.lang.Exception {
	public WMSclientException(String amessage) {
		super(amessage);
	}
}
