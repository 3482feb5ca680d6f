/*
 * Sizes the reverse proxies table's columns: TableUtils packs columns 1 and 3 and expands column 2
 * to take the remaining width.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.lib.TableConfigurator;
import com.xk72.charles.gui.lib.TableUtils;

import javax.swing.JTable;

final class ReverseProxiesTableConfigurator implements TableConfigurator {
	
	private ReverseProxiesTool.MySettingsPanel panel;
	private ReverseProxiesTool tool;
	
	ReverseProxiesTableConfigurator(ReverseProxiesTool.MySettingsPanel panel, ReverseProxiesTool tool) {
	}

	@Override
	public void configureTable(JTable table) {
		TableUtils.packColumns(table, new int[] { 1, 3 }, 5);
		TableUtils.expandColumn(table, 2);
	}
	
}
