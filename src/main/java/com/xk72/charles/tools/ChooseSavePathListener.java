/*
 * Lets the user pick a directory for the mirror panel's path field, starting from the path already
 * there.
 */
package com.xk72.charles.tools;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JFileChooser;

final class ChooseSavePathListener implements ActionListener {

	private final MirrorToolSettingsPanel panel;

	ChooseSavePathListener(MirrorToolSettingsPanel panel) {
		this.panel = panel;
	}

	public void actionPerformed(ActionEvent e) {
		JFileChooser chooser = new JFileChooser(panel.tfPath.getText());
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// Cancel leaves the field as it was.
		if (chooser.showOpenDialog(panel) == JFileChooser.APPROVE_OPTION) panel.tfPath.setText(chooser.getSelectedFile().getPath());
	}

}
