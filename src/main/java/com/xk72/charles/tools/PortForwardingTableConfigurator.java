/*
 * Sizes the port forwarding table's columns for display: TableUtils packs columns 1, 2, 3 and 5
 * and expands column 4 to take the remaining width.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.TableConfigurator;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class PortForwardingTableConfigurator implements TableConfigurator {
	
	private PortForwardingTool.MySettingsPanel panel;
	private PortForwardingTool tool;
	
	PortForwardingTableConfigurator(PortForwardingTool.MySettingsPanel panel, PortForwardingTool tool) {
	}

	@Override
	public void configureTable(JTable table) {
		TableUtils.packColumns(table, new int[] { 1, 2, 3, 5 }, 5);
		TableUtils.expandColumn(table, 4);
	}
	
}
