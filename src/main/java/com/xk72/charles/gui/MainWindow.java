/*
 * Starts the proxy from a configuration file and, when a display exists, opens a window listing
 * completed transactions under a Tools menu. The context starts on the main thread before any
 * Swing work, so the proxy runs headless too. Each tool becomes either an item that opens its
 * settings dialog or a checkbox that flips its enabled flag, reapplies the tool and saves the
 * configuration. The Map Local tool also gets an item that maps the selected transaction to a
 * chosen file or folder.
 */
package com.xk72.charles.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.AbstractTool;
import com.xk72.charles.tools.MapLocalTool;
import com.xk72.charles.tools.MapLocalTool.MapLocalConfiguration.MapLocalMapping;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

public class MainWindow {

	public static void main(String[] args) throws Exception {
		CharlesContext ctx = CharlesContext.getInstance();
		// The first argument names the configuration file; without one it is proxy-config.xml in
		// the user's home directory.
		ctx.start(args.length > 0 ? new File(args[0]) : new File(System.getProperty("user.home"), "proxy-config.xml"));
		// Headless runs skip the window and keep the proxy running; the window is built on the
		// event dispatch thread.
		if (!GraphicsEnvironment.isHeadless()) SwingUtilities.invokeLater(() -> show(ctx));
	}

	private static void show(CharlesContext ctx) {
		JFrame frame = new JFrame("Proxy");
		DefaultListModel<ProxyEvent> transactions = new DefaultListModel<>();
		JList<ProxyEvent> list = new JList<>(transactions);
		ctx.getProxyManager().getHandler().add(new ProxyAdapter() {
			public void transactionComplete(ProxyEvent event) {
				// Transactions may complete on other threads, so each is added to the list model
				// on the event dispatch thread.
				SwingUtilities.invokeLater(() -> transactions.addElement(event));
			}

			public int getOrder() {
				return 1000;
			}
		});
		JMenu menu = new JMenu("Tools");
		for (AbstractTool tool : ctx.getTools()) {
			JMenuItem item;
			if (tool.hasSettingsPanel()) {
				item = new JMenuItem(tool.getName());
				item.addActionListener(e -> showSettings(frame, tool));
			} else {
				// A tool without a settings panel must keep an EnabledToolConfiguration, or this
				// cast throws; the box starts from the saved flag.
				JMenuItem check = item = new JCheckBoxMenuItem(tool.getName(), ((EnabledToolConfiguration) tool.getConfiguration()).isToolEnabled());
				item.addActionListener(e -> {
					((EnabledToolConfiguration) tool.getConfiguration()).setToolEnabled(check.isSelected());
					// The tool is reapplied right after the flag changes, so its filter is added
					// or removed before the configuration is saved.
					tool.update();
					ctx.saveConfig();
				});
			}
			item.setAccelerator(tool.getAccelerator());
			menu.add(item);
			if (tool instanceof MapLocalTool) {
				JMenuItem mapLocal = new JMenuItem("Map Local…");
				mapLocal.addActionListener(e -> {
					JFileChooser chooser = new JFileChooser();
					chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
					// Does nothing unless a transaction is selected; its location becomes the
					// mapping's source and the chosen file or folder path its destination.
					if (list.getSelectedValue() != null && chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION)
						((MapLocalTool) tool).createMappingListener().handle(
								new MapLocalMapping(list.getSelectedValue().toLocation(), chooser.getSelectedFile().getPath()));
				});
				menu.add(mapLocal);
			}
		}
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		frame.setJMenuBar(bar);
		frame.add(new JScrollPane(list));
		frame.setSize(800, 500);
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setVisible(true);
	}

	// OK checks the panel and saves it; a refusal is shown and the dialog stays
	private static void showSettings(JFrame frame, AbstractTool tool) {
		SettingsPanel panel = tool.getSettingsPanel();
		JOptionPane pane = new JOptionPane(panel, JOptionPane.PLAIN_MESSAGE, JOptionPane.OK_CANCEL_OPTION);
		JDialog dialog = pane.createDialog(frame, tool.getName());
		// Shows the same dialog again and again until the user cancels or the panel accepts its
		// values.
		for (;;) {
			dialog.setVisible(true);
			// Cancel or closing the dialog leaves a value other than OK_OPTION, so nothing is
			// saved.
			if (!Integer.valueOf(JOptionPane.OK_OPTION).equals(pane.getValue())) return;
			try {
				// A false preSave reopens the dialog with no message; a SettingsException shows
				// its message first.
				if (panel.preSave()) {
					panel.save();
					return;
				}
			} catch (SettingsException e) {
				// The warning is owned by the dialog; the loop then shows the dialog again with
				// the entries still in the panel.
				JOptionPane.showMessageDialog(dialog, e.getMessage(), tool.getName(), JOptionPane.WARNING_MESSAGE);
			}
		}
	}

}
