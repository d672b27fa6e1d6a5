/*
 * Stand-in for the outside utility library (package tstuder.java.lib.util), which no package
 * registry serves. Only the members the project and its table stand-in call are here.
 */
package tstuder.java.lib.util;

import java.util.Vector;

/** A Vector of rows that sorts itself by a column. */
public class ColumnSortableVector extends Vector {

	/** A row that compares itself with another row by one column. */
	public interface Sortable {
		int compareTo(Object other, int column);
	}

	public ColumnSortableVector() {
	}

	public synchronized void sort(int column, boolean ascending) {
		sort((a, b) -> (ascending ? 1 : -1) * ((Sortable) a).compareTo(b, column));
	}
}
