/*
 * Stand-in for the outside utility library (package tstuder.java.lib.util), which no package
 * registry serves. Only the members the project calls are here.
 */
package tstuder.java.lib.util;

import java.util.Vector;

/** The Vector of a table's rows. */
public class ColumnSortableVector extends Vector {

	public ColumnSortableVector() {
	}
}
