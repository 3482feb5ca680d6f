/*
 * A panel that passes its enabled state on to each component it holds, so disabling it greys out
 * its contents.
 */
package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.LayoutManager;

import javax.swing.JPanel;

public class EnableAwareJPanel extends JPanel implements EnableAwareComponent {

	public EnableAwareJPanel(LayoutManager layout) {
		super(layout);
	}

	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		// Only direct children are set; deeper components change only when a child passes the
		// state on, as this class does.
		for (Component component : getComponents())
			component.setEnabled(enabled);
	}

}
