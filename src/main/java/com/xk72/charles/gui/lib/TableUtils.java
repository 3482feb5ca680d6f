/*
 * Column sizing helpers for a JTable: one sets a minimum width from the rendered content, the
 * other lets a column take the spare width.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;
import javax.swing.table.TableColumn;

public final class TableUtils {

	// Each column as wide as its header or widest cell, plus the margin
	public static void packColumns(JTable table, int[] columns, int margin) {
		for (int column : columns) {
			TableColumn c = table.getColumnModel().getColumn(column);
			// The header renderer is asked with row -1, the row used for headers, to measure the
			// header text.
			int width = table.getTableHeader().getDefaultRenderer().getTableCellRendererComponent(table, c.getHeaderValue(), false, false, -1, column)
					.getPreferredSize().width;
			// Each cell renderer is prepared as if for painting, so the measured width fits the
			// real text; the cost grows with the row count.
			for (int row = 0; row < table.getRowCount(); row++)
				width = Math.max(width, table.prepareRenderer(table.getCellRenderer(row, column), row, column).getPreferredSize().width);
			// A minimum rather than a preferred width, so the column can still grow; e.g. a widest
			// cell of 120 with margin 10 keeps it at least 130 pixels.
			c.setMinWidth(width + margin);
		}
	}

	public static void expandColumn(JTable table, int column) {
		// A preferred width of Short.MAX_VALUE, 32767, makes this column ask for all the width the
		// others leave.
		table.getColumnModel().getColumn(column).setPreferredWidth(Short.MAX_VALUE);
	}

}
