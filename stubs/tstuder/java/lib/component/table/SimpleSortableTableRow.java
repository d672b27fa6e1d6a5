/*
 * Stand-in for the outside AWT table library (package tstuder.java.lib.component.table), which
 * no package registry serves. Only the members the project calls are here.
 */
package tstuder.java.lib.component.table;

/** A SimpleTableRow of the results browser. */
public class SimpleSortableTableRow extends SimpleTableRow {

	public SimpleSortableTableRow(String[] strings) {
		super(strings);
	}
}
