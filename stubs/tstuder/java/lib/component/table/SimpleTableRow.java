/*
 * Stand-in for the outside AWT table library (package tstuder.java.lib.component.table), which
 * no package registry serves. Only the members the project calls are here.
 */
package tstuder.java.lib.component.table;

/** A row holding its cells as texts. */
public class SimpleTableRow implements TableRow {
	private String[] strings;

	public SimpleTableRow(String[] strings) {
		this.strings = strings;
	}

	public String[] getStrings() {
		return strings;
	}
}
