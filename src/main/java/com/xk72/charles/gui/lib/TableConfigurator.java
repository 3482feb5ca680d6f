/*
 * Callback that LocationsTableHelper runs once on its new table, after the model is set.
 */
package com.xk72.charles.gui.lib;

import javax.swing.JTable;

public interface TableConfigurator {

	void configureTable(JTable table);

}
