/*
 * Stand-in for the outside AWT table library (package tstuder.java.lib.component.table), which
 * no package registry serves. Only the members the project calls are here.
 */
package tstuder.java.lib.component.table;

import tstuder.java.lib.util.ColumnSortableVector;

/** A SimpleTableRow that a ColumnSortableVector can sort by any column. */
public class SimpleSortableTableRow extends SimpleTableRow implements ColumnSortableVector.Sortable {

	public SimpleSortableTableRow(String[] strings) {
		super(strings);
	}

	/** Numbers compare by value, other texts as strings; a missing cell sorts first. */
	public int compareTo(Object other, int column) {
		String a = column < getStrings().length ? getStrings()[column] : null;
		String[] o = ((SimpleTableRow) other).getStrings();
		String b = column < o.length ? o[column] : null;
		if (a == null || b == null) return (a == null ? 0 : 1) - (b == null ? 0 : 1);
		try {
			return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}
}
