/*
 * Builds an editable JTable whose rows are beans and whose columns are bean properties found
 * through java.beans introspection, with Add and Remove buttons that change the row list. Cells
 * are read and written through each property's getter and setter by reflection, so edits land in
 * the bean objects themselves. setRows keeps the list it is given, so a caller that passes a
 * configuration's list sees edits there without copying back. Reflection failures are rethrown
 * unchecked.
 */
package com.xk72.charles.gui.lib;

import com.xk72.net.LocationPattern;

import java.awt.Container;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

// A table of beans, a column for each named property, with Add and Remove buttons; locations by default
public class LocationsTableHelper<T> implements EnableAwareComponent {

	private final Model model;
	private final JTable table;
	private final JButton bAdd = new JButton("Add"), bRemove = new JButton("Remove");

	@SuppressWarnings("unchecked")
	public LocationsTableHelper() {
		// Defaults to LocationPattern beans with enabled and location columns; the cast is
		// unchecked because only the caller knows T.
		this((Class<T>) LocationPattern.class, null, "enabled", "location");
	}

	public LocationsTableHelper(Class<T> type, TableConfigurator configurator, String... properties) {
		// Columns follow the order of the names given; a name without a matching getter and setter
		// on the type throws IllegalArgumentException before any table is built.
		PropertyDescriptor[] columns = new PropertyDescriptor[properties.length];
		try {
			for (int i = 0; i < columns.length; i++)
				columns[i] = new PropertyDescriptor(properties[i], type);
		} catch (IntrospectionException e) {
			throw new IllegalArgumentException(e);
		}
		model = new Model(columns);
		table = new JTable(model);
		// Runs after the model is set, so the configurator sees the real columns.
		if (configurator != null) configurator.configureTable(table);
		bAdd.addActionListener(e -> {
			// Needs a public no-argument constructor on the type; a new default bean is appended
			// to the current row list.
			model.rows.add(type.cast(invoke(() -> type.getConstructor().newInstance())));
			model.fireTableDataChanged();
		});
		bRemove.addActionListener(e -> {
			// With no selection getSelectedRow is -1 and nothing is removed; the view row is used
			// as the model index, which holds while the table is unsorted.
			if (table.getSelectedRow() >= 0) model.rows.remove(table.getSelectedRow());
			model.fireTableDataChanged();
		});
	}

	public Model getTableModel() {
		return model;
	}

	public void addTo(Container container) {
		// The "grow" constraint is a MigLayout one, so the container should use such a layout, as
		// SettingsPanel does.
		container.add(new JScrollPane(table), "grow");
		JPanel buttons = new JPanel();
		buttons.add(bAdd);
		buttons.add(bRemove);
		container.add(buttons);
	}

	public void setEnabled(boolean enabled) {
		table.setEnabled(enabled);
		bAdd.setEnabled(enabled);
		bRemove.setEnabled(enabled);
	}

	/**
	 * Any checked failure, including one thrown by a getter or setter, is wrapped in
	 * IllegalStateException.
	 */
	private static Object invoke(Callable<Object> call) {
		try {
			return call.call();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public class Model extends AbstractTableModel {

		private final PropertyDescriptor[] columns;
		/**
		 * Replaced by setRows with the caller's own list, not a copy.
		 */
		private List<T> rows = new ArrayList<>();

		Model(PropertyDescriptor[] columns) {
			this.columns = columns;
		}

		public List<T> getRows() {
			return rows;
		}

		public void setRows(List<T> rows) {
			this.rows = rows;
			fireTableDataChanged();
		}

		public int getRowCount() {
			return rows.size();
		}

		public int getColumnCount() {
			return columns.length;
		}

		public String getColumnName(int column) {
			return columns[column].getName();
		}

		// Boolean columns show check boxes; other types are made from the text typed
		public Class<?> getColumnClass(int column) {
			return columns[column].getPropertyType() == boolean.class ? Boolean.class : columns[column].getPropertyType();
		}

		/**
		 * Every cell can be edited; an edit goes through setValueAt to the property's setter.
		 */
		public boolean isCellEditable(int row, int column) {
			return true;
		}

		public Object getValueAt(int row, int column) {
			// Runs the column property's getter on that row's bean; e.g. column 1 of the default
			// table calls getLocation on the row.
			return invoke(() -> columns[column].getReadMethod().invoke(rows.get(row)));
		}

		public void setValueAt(Object value, int row, int column) {
			// Calls the column property's setter on that row's bean with the edited value; a
			// setter that throws ends up as IllegalStateException.
			invoke(() -> columns[column].getWriteMethod().invoke(rows.get(row), value));
		}

	}

}
