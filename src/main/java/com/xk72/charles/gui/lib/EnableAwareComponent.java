/*
 * Lets a component or helper be enabled or disabled as a whole, as EnableAwareJPanel and
 * LocationsTableHelper do.
 */
package com.xk72.charles.gui.lib;

public interface EnableAwareComponent {

	void setEnabled(boolean enabled);

}
