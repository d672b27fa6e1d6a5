/*
 * Stand-in for the outside AWT table library (package tstuder.java.lib.component.table), which
 * no package registry serves. Only the members the project calls are here.
 */
package tstuder.java.lib.component.table;

import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.SystemColor;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import tstuder.java.lib.util.ColumnSortableVector;

/**
 * A Panel listing rows under a title bar of column names. Pressing on a row selects it.
 * Scrollbars move the rows and the columns.
 */
public class Table extends Panel implements AdjustmentListener {
	private Vector columns;
	private ColumnSortableVector rows;
	private Titlebar titlebar = new Titlebar();
	private DataArea dataArea = new DataArea();
	private Scrollbar vbar = new Scrollbar(Scrollbar.VERTICAL);
	private Scrollbar hbar = new Scrollbar(Scrollbar.HORIZONTAL);
	private boolean showGrid = false;
	private Object selected = null;

	/** columns: a Vector of ColumnDefinition; rows: the (empty) storage of the rows. */
	public Table(Vector columns, ColumnSortableVector rows) {
		super(new BorderLayout());
		this.columns = columns;
		this.rows = rows;
		add(titlebar, BorderLayout.NORTH);
		add(dataArea, BorderLayout.CENTER);
		add(vbar, BorderLayout.EAST);
		add(hbar, BorderLayout.SOUTH);
		vbar.addAdjustmentListener(this);
		hbar.addAdjustmentListener(this);
		hbar.setUnitIncrement(10);
	}

	public void setShowGrid(boolean showGrid) {
		this.showGrid = showGrid;
		dataArea.repaint();
	}

	public DataArea getDataArea() {
		return dataArea;
	}

	public Titlebar getTitlebar() {
		return titlebar;
	}

	/** The selected row, or null. */
	public Object getSelectedObject() {
		return selected;
	}

	public void addRow(TableRow row) {
		synchronized (rows) {
			rows.addElement(row);
		}
		titlebar.repaint();
		dataArea.repaint();
	}

	public void adjustmentValueChanged(AdjustmentEvent e) {
		titlebar.repaint();
		dataArea.repaint();
	}

	private int rowHeight() {
		return getFontMetrics(getFont()).getHeight() + 2;
	}

	/** Each column fits its title and cells; when adjusting to fit, all share the visible width. */
	private int[] widths() {
		FontMetrics fm = getFontMetrics(getFont());
		int[] w = new int[columns.size()];
		int total = 0;
		synchronized (rows) {
			for (int c = 0; c < w.length; c++) {
				w[c] = fm.stringWidth(((ColumnDefinition) columns.elementAt(c)).title);
				for (int r = 0; r < rows.size(); r++) {
					String[] s = ((TableRow) rows.elementAt(r)).getStrings();
					if (c < s.length && s[c] != null) w[c] = Math.max(w[c], fm.stringWidth(s[c]));
				}
				w[c] += 8;
				total += w[c];
			}
		}
		if (titlebar.adjustToFit && total > 0) {
			for (int c = 0; c < w.length; c++) w[c] = w[c] * dataArea.getSize().width / total;
		}
		return w;
	}

	/** The title bar of the column names. */
	public class Titlebar extends Canvas {
		boolean adjustToFit = true;

		public void setAdjustToFit(boolean adjustToFit) {
			this.adjustToFit = adjustToFit;
			repaint();
			dataArea.repaint();
		}

		public Dimension getPreferredSize() {
			return new Dimension(0, rowHeight() + 4);
		}

		public void paint(Graphics g) {
			int[] w = widths();
			int h = getSize().height;
			int ascent = g.getFontMetrics().getAscent();
			for (int c = 0, x = -hbar.getValue(); c < w.length; x += w[c++]) {
				g.setColor(SystemColor.control);
				g.fill3DRect(x, 0, w[c], h, true);
				Graphics cell = g.create(x, 0, w[c] - 1, h);
				cell.setColor(SystemColor.controlText);
				cell.drawString(((ColumnDefinition) columns.elementAt(c)).title, 4, (h - rowHeight()) / 2 + ascent + 1);
				cell.dispose();
			}
		}
	}

	/** The rows; pressing on a row selects it. */
	public class DataArea extends Canvas {
		private Color gridColor = Color.lightGray;

		DataArea() {
			setBackground(Color.white);
			addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					int r = vbar.getValue() + e.getY() / rowHeight();
					if (r < rows.size()) selected = rows.elementAt(r);
					repaint();
				}
			});
		}

		public void setGridLinesColor(Color gridColor) {
			this.gridColor = gridColor;
			repaint();
		}

		public void paint(Graphics g) {
			int h = rowHeight();
			int[] w = widths();
			Dimension d = getSize();
			int visible = Math.max(1, d.height / h);
			int total = 0;
			for (int c = 0; c < w.length; c++) total += w[c];
			int ascent = g.getFontMetrics().getAscent();
			int y = 0;
			synchronized (rows) {
				vbar.setValues(vbar.getValue(), visible, 0, Math.max(visible, rows.size()));
				vbar.setBlockIncrement(visible);
				hbar.setValues(hbar.getValue(), d.width, 0, Math.max(d.width, total));
				for (int r = vbar.getValue(); r < rows.size() && y < d.height; r++, y += h) {
					Object row = rows.elementAt(r);
					g.setColor(getForeground());
					if (row == selected) {
						g.setColor(SystemColor.textHighlight);
						g.fillRect(0, y, d.width, h);
						g.setColor(SystemColor.textHighlightText);
					}
					String[] s = ((TableRow) row).getStrings();
					for (int c = 0, x = -hbar.getValue(); c < w.length; x += w[c++]) {
						if (c >= s.length || s[c] == null) continue;
						Graphics cell = g.create(x, y, w[c] - 1, h);
						cell.drawString(s[c], 4, ascent + 1);
						cell.dispose();
					}
					if (showGrid) {
						g.setColor(gridColor);
						g.drawLine(0, y + h - 1, d.width, y + h - 1);
					}
				}
			}
			if (showGrid) {
				g.setColor(gridColor);
				for (int c = 0, x = -hbar.getValue(); c < w.length; c++) {
					x += w[c];
					g.drawLine(x - 1, 0, x - 1, y);
				}
			}
		}
	}
}
