/*
 * Base for tool settings panels shown by MainWindow: preSave may refuse by returning false or
 * throwing SettingsException, and only then does save run.
 */
package com.xk72.charles.gui.settings;

import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public abstract class SettingsPanel extends JPanel {

	protected SettingsPanel() {
		// One column that wraps after each component, so each sits on its own row and fills the
		// width.
		super(new MigLayout("wrap", "[grow,fill]"));
	}

	public boolean preSave() {
		return true;
	}

	public abstract void save();

	public void setHelp(String text) {
		// The html prefix makes the label render the text as HTML, so help may contain markup.
		add(new JLabel("<html>" + text));
	}

}
