/*
 * Stand-in for the outside AWT table library (package tstuder.java.lib.component.table), which
 * no package registry serves. Only the members the project calls are here.
 */
package tstuder.java.lib.component.table;

/** A row of a Table: one text per column. */
public interface TableRow {
	String[] getStrings();
}
