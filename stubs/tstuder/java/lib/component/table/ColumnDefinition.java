/*
 * Stand-in for the outside AWT table library (package tstuder.java.lib.component.table), which
 * no package registry serves. Only the members the project calls are here.
 */
package tstuder.java.lib.component.table;

/** One column of a Table: its title. The type and the last two arguments are not used. */
public class ColumnDefinition {
	String title;

	public ColumnDefinition(String title, int type, Object a, Object b) {
		this.title = title;
	}
}
